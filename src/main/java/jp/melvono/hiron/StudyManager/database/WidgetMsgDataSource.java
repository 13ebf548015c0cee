/*
 * Reads and writes countdown targets in the widget table through MySQLiteHelper. Callers open(),
 * run calls, then close(). Every read goes through query, which maps each cursor row into a
 * WidgetMsg in the order the SQL asks for. Writes build their columns with toValues, which never
 * includes the id, so the id only picks the row in updates and deletes.
 */
package jp.melvono.hiron.StudyManager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * ウィジェットのカウントダウン目標（widget テーブル）のデータベース操作
 */
public class WidgetMsgDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;

	public WidgetMsgDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		try {
			database = dbHelper.getWritableDatabase();
		} catch(SQLException e) {
		}
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * widget テーブルが無ければ作成します。
	 */
	public void check() throws SQLException {
		// Looks the table up by name in sqlite_master; moveToFirst is true only when a row exists.
		Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE name = ?",
				new String[] { MySQLiteHelper.TABLE_WIDGET });
		boolean exist = cursor.moveToFirst();
		cursor.close();
		if (!exist) {
			database.execSQL(MySQLiteHelper.DATABASE_CREATE4);
		}
	}

	public void checkNullColumn() {
		dbHelper.checkNullColumn(database, MySQLiteHelper.TABLE_WIDGET);
	}

	public void createData(WidgetMsg value) {
		// The id is not written, so the table supplies it.
		database.insert(MySQLiteHelper.TABLE_WIDGET, null, toValues(value));
	}

	public void updateData(WidgetMsg value) {
		// Matches on the object's id; if no row has that id, nothing changes.
		database.update(MySQLiteHelper.TABLE_WIDGET, toValues(value),
				MySQLiteHelper.WIDGET_COLUMN_ID + " = ?", new String[] { String.valueOf(value.getId()) });
	}

	public void deleteData(long id) {
		database.delete(MySQLiteHelper.TABLE_WIDGET,
				MySQLiteHelper.WIDGET_COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
	}

	/**
	 * 指定されたIDの目標を返します。無ければnull
	 */
	public WidgetMsg getData(int id) {
		List<WidgetMsg> datas = query(MySQLiteHelper.WIDGET_COLUMN_ID + " = ?", new String[] { String.valueOf(id) }, null);
		return datas.isEmpty() ? null : datas.get(0);
	}

	/**
	 * 指定された日以降で最も近い目標を返します。無ければnull
	 */
	public WidgetMsg getNaxtData(int today) {
		// Works because yyyymmdd ints order the same way as dates: the first row with date >=
		// today, ascending, is the nearest target on or after today.
		List<WidgetMsg> datas = query(MySQLiteHelper.WIDGET_COLUMN_DATE + " >= ?", new String[] { String.valueOf(today) },
				MySQLiteHelper.WIDGET_COLUMN_DATE + " asc");
		return datas.isEmpty() ? null : datas.get(0);
	}

	/**
	 * すべての目標を日付の昇順で返します。
	 */
	public List<WidgetMsg> getAllData() {
		return query(null, null, MySQLiteHelper.WIDGET_COLUMN_DATE + " asc");
	}

	/**
	 * すべての目標をIDの順で返します。
	 */
	public List<WidgetMsg> getAllDatas() {
		// Orders by the id column with SQLite's default ascending order.
		return query(null, null, MySQLiteHelper.WIDGET_COLUMN_ID);
	}

	private List<WidgetMsg> query(String selection, String[] args, String orderBy) {
		List<WidgetMsg> datas = new ArrayList<WidgetMsg>();
		Cursor cursor = database.query(MySQLiteHelper.TABLE_WIDGET,
				new String[] { MySQLiteHelper.WIDGET_COLUMN_ID, MySQLiteHelper.WIDGET_COLUMN_TARGET, MySQLiteHelper.WIDGET_COLUMN_DATE },
				selection, args, null, null, orderBy);
		// On an empty result moveToFirst fails and isAfterLast is already true, so an empty list
		// is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			WidgetMsg value = new WidgetMsg();
			// Column indexes follow the projection order above: id, target, date.
			value.setId(cursor.getInt(0));
			value.setTarget(cursor.getString(1));
			value.setDate(cursor.getInt(2));
			datas.add(value);
			cursor.moveToNext();
		}
		cursor.close();
		return datas;
	}

	private ContentValues toValues(WidgetMsg value) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.WIDGET_COLUMN_TARGET, value.getTarget());
		values.put(MySQLiteHelper.WIDGET_COLUMN_DATE, value.getDate());
		return values;
	}
}
