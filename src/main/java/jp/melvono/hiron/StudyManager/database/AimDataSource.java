/*
 * Stores target values keyed by a subject id and a term id in the aim table, using a database
 * obtained from MySQLiteHelper. open must run before the query and write methods, because they all
 * use the database field it fills. createData works as insert-or-update: it looks up the subject
 * and term pair with getData and rewrites the existing row instead of adding a second one. Lists
 * and single rows are built by cursorToValue, which reads columns by position.
 */
package jp.melvono.hiron.StudyManager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AimDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = {
			MySQLiteHelper.AIM_COLUMN_ID,
			MySQLiteHelper.AIM_COLUMN_SUBJECT_ID,
			MySQLiteHelper.AIM_COLUMN_TERM_ID,
			MySQLiteHelper.AIM_COLUMN_VALUE,
	};

	public AimDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		// A failure to open is caught here, so callers get no exception and database keeps
		// whatever it held before.
		try {
			database = dbHelper.getWritableDatabase();
		} catch(SQLException e) {
		}
		return;
	}

	public void close() {
		dbHelper.close();
	}

	public void checkNullColumn() {
		// Replaces nulls with empty strings in the aim table's text columns, through the helper.
		dbHelper.checkNullColumn(database, "aim");
	}

	public List<Aim> getAllDatas() {
		Cursor cursor = database.query(
				MySQLiteHelper.TABLE_AIM,
				allColumns,
				null, null, null, null,
				MySQLiteHelper.AIM_COLUMN_ID
				);
		if(cursor == null) {
			return null;
		}

		List<Aim> lstDatas = new ArrayList<Aim>();
		cursor.moveToFirst();
		while(! cursor.isAfterLast()) {
			Aim data = cursorToValue(cursor);
			lstDatas.add(data);
			cursor.moveToNext();
		}

		cursor.close();
		return lstDatas;
	}

	public void createData(Aim data) {
		// Example: a row with subject 3, term 2 and value 10 exists; createData with subject 3,
		// term 2 and value 15 changes that row to 15 and inserts nothing.
		Aim old_data = getData(data.getSubjectId(), data.getTermId());
		if(old_data != null) {
			old_data.setValue(data.getValue());
			updateData(old_data);
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.AIM_COLUMN_SUBJECT_ID, data.getSubjectId());
		values.put(MySQLiteHelper.AIM_COLUMN_TERM_ID, data.getTermId());
		values.put(MySQLiteHelper.AIM_COLUMN_VALUE, data.getValue());
		database.insert(MySQLiteHelper.TABLE_AIM, null, values);
		}

	public void updateData(Aim data) {
		ContentValues values = new ContentValues();
		// The id is written back with the same value the where clause matches, so the row keeps
		// its id.
		values.put(MySQLiteHelper.AIM_COLUMN_ID, data.getId());
		values.put(MySQLiteHelper.AIM_COLUMN_SUBJECT_ID, data.getSubjectId());
		values.put(MySQLiteHelper.AIM_COLUMN_TERM_ID, data.getTermId());
		values.put(MySQLiteHelper.AIM_COLUMN_VALUE, data.getValue());
		String [] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(data.getId());
		database.update(
			MySQLiteHelper.TABLE_AIM,
			values,
			MySQLiteHelper.AIM_COLUMN_ID + " = ?",
			whereArgs
			);
	}

	public Aim getData(int id) {
		Aim data = null;
		String query = "select * from " + MySQLiteHelper.TABLE_AIM + " where " + MySQLiteHelper.AIM_COLUMN_ID + " = " + id;
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null) {
			return data;
		}

		cursor.moveToFirst();
		// The break limits the loop to one pass, giving the first row with this id or null when
		// there is none.
		while(! cursor.isAfterLast()) {
			data = cursorToValue(cursor);
			break;
		}

		cursor.close();
		return data;
	}

	public Aim getData(int subject_id, int term_id) {
		Aim data = null;
		String query = "select * from " + MySQLiteHelper.TABLE_AIM
				+ " where " + MySQLiteHelper.AIM_COLUMN_SUBJECT_ID + " = " + subject_id
				+ " and " + MySQLiteHelper.AIM_COLUMN_TERM_ID + " = " + term_id;
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null) {
			return data;
		}

		cursor.moveToFirst();
		while(! cursor.isAfterLast()) {
			data = cursorToValue(cursor);
			break;
		}

		cursor.close();
		return data;
	}

	public int getSubjectSum(int subject_id) {
		int result = 0;
		// Adds up value over every term of one subject: rows holding 10 and 20 give 30.
		String query = "select sum(value) from " + MySQLiteHelper.TABLE_AIM
				+ " where " + MySQLiteHelper.AIM_COLUMN_SUBJECT_ID + " = " + subject_id;
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null) {
			return result;
		}

		cursor.moveToFirst();
		while(! cursor.isAfterLast()) {
			result = cursor.getInt(0);
			break;
		}

		cursor.close();
		return result;
	}

	public List<Aim> getTermData(int term_id) {
		// No ORDER BY is given, so the list's order is whatever SQLite returns; a term with no
		// rows yields an empty list.
		String query = "select * from " + MySQLiteHelper.TABLE_AIM + " where " + MySQLiteHelper.AIM_COLUMN_TERM_ID + " = " + term_id;
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null) {
			return null;
		}

		List<Aim> lstDatas = new ArrayList<Aim>();
		cursor.moveToFirst();
		while(! cursor.isAfterLast()) {
			Aim data = cursorToValue(cursor);
			lstDatas.add(data);
			cursor.moveToNext();
		}

		cursor.close();
		return lstDatas;
	}

	public void deleteData(long id) {
		database.delete(
			MySQLiteHelper.TABLE_AIM,
			MySQLiteHelper.AIM_COLUMN_ID + " = "  + id,
			null
			);
	}

	/**
	 * Removes only the row for this subject and term pair; deleteSubjectData and deleteTermData
	 * remove every row for one side of the key.
	 */
	public void deleteData(int subject_id, int term_id) {
		database.delete(
			MySQLiteHelper.TABLE_AIM,
			MySQLiteHelper.AIM_COLUMN_SUBJECT_ID + " = "  + subject_id
			+ " and "
			+ MySQLiteHelper.AIM_COLUMN_TERM_ID + " = " + term_id,
			null
			);
	}

	public void deleteSubjectData(int subject_id) {
		database.delete(
			MySQLiteHelper.TABLE_AIM,
			MySQLiteHelper.AIM_COLUMN_SUBJECT_ID + " = "  + subject_id,
			null
			);
	}

	public void deleteTermData(int term_id) {
		database.delete(
			MySQLiteHelper.TABLE_AIM,
			MySQLiteHelper.AIM_COLUMN_TERM_ID + " = "  + term_id,
			null
			);
	}

	private Aim cursorToValue(Cursor cursor) {
		Aim data = new Aim();
		// Columns 0 to 3 are read as id, subject, term and value, which matches both allColumns
		// and the column order of the aim table. If a read throws, the exception is dropped and
		// the remaining fields keep Aim's defaults.
		try {
			data.setId(cursor.getInt(0));
			data.setSubjectId(cursor.getInt(1));
			data.setTermId(cursor.getInt(2));
			data.setValue(cursor.getInt(3));
		} catch(Exception e) {
		}
		return data;
	}
}
