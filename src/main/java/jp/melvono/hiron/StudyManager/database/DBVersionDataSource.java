/*
 * Keeps the dbversion table of applied version names and forwards backup restore and update-script
 * runs to MySQLiteHelper. open must come first, because every method uses the database it sets,
 * including the two that pass it on to the helper.
 */
package jp.melvono.hiron.StudyManager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DBVersionDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = {
			MySQLiteHelper.DBVERSION_COLUMN_ID,
			MySQLiteHelper.DBVERSION_COLUMN_VERSION
	};

	public DBVersionDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		// As in the other data sources, an open failure is swallowed and database stays unchanged.
		try {
			database = dbHelper.getWritableDatabase();
		} catch(SQLException e) {
		}
		return;
	}

	public void close() {
		dbHelper.close();
	}

	public void restoreBackup(String path) throws IOException {
		// The helper reads the file at path before dropping any table, so an unreadable path
		// throws here with the data untouched.
		dbHelper.restoreBackup(database, path);
		return;
	}

	public void updateDB() throws IOException {
		// Runs each script in the sql/update asset folder whose file name is not yet in dbversion.
		dbHelper.updateSql(database, "sql/update");
		return;
	}

	public DBVersion createDBVersion(String version) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.DBVERSION_COLUMN_VERSION, version);
		// The id that insert returns selects the new row, so the returned DBVersion carries its
		// assigned id.
		long insertId = database.insert(MySQLiteHelper.TABLE_DBVERSION, null, values);
		Cursor cursor = database.query(
				MySQLiteHelper.TABLE_DBVERSION,
				allColumns,
				MySQLiteHelper.DBVERSION_COLUMN_ID + " = " + insertId,
				null, null, null, null);
		if(cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		DBVersion newDBVersion = cursorToDBVersion(cursor);
		cursor.close();
		return newDBVersion;
	}

	public List<DBVersion> getAllVersions() {
		List<DBVersion> dbversions = new ArrayList<DBVersion>();
		Cursor cursor = database.query(
				MySQLiteHelper.TABLE_DBVERSION,
				allColumns,
				null,
				null,
				null,
				null,
				MySQLiteHelper.DBVERSION_COLUMN_ID
				);
		if(cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while(! cursor.isAfterLast()) {
			DBVersion version = cursorToDBVersion(cursor);
			dbversions.add(version);
			cursor.moveToNext();
		}
		cursor.close();
		return dbversions;
	}

	/**
	 * Returns true when at least one row's version equals name, since moveToFirst is false on an
	 * empty result.
	 */
	public Boolean existDBVersion(String name) {
		Boolean result = false;
		String query = "select * from " + MySQLiteHelper.TABLE_DBVERSION + " where " + MySQLiteHelper.DBVERSION_COLUMN_VERSION + " = ?";
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(name) });
		if(cursor == null) {
			return result;
		}
		if(cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	private DBVersion cursorToDBVersion(Cursor cursor) {
		DBVersion version = new DBVersion();
		version.setId(cursor.getLong(0));
		version.setVersion(cursor.getString(1));
		return version;
	}
}
