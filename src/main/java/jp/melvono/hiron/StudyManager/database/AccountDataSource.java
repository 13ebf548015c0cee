/*
 * Reads and writes rows of the account table in a SQLite file opened straight from a fixed
 * absolute path, not through MySQLiteHelper. open must succeed before any other method, because
 * each one uses the database field it sets. When the file is missing, open returns null and leaves
 * that field unset. Rows become Account objects through cursorToValue, which reads by position and
 * so relies on the id, name, status, time column order.
 */
package jp.melvono.hiron.StudyManager.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class AccountDataSource {
	private static String DB_PATH  =
		"/data/data/jp.melvono.hiron.Premium/databases/data.db";
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order here fixes the positions cursorToValue reads: 0 id, 1 name, 2 status, 3 time.
	 */
	private String[] allColumns = {
			MySQLiteHelper.ACCOUNT_COLUMN_ID,
			MySQLiteHelper.ACCOUNT_COLUMN_NAME,
			MySQLiteHelper.ACCOUNT_COLUMN_STATUS,
			MySQLiteHelper.ACCOUNT_COLUMN_TIME,
	};

	public SQLiteDatabase open() {
		File db = new File(DB_PATH);
		// A missing file gives null rather than letting SQLite create an empty database at this
		// path.
		if(! db.exists()) {
			return null;
		}
		database = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		return database;
	}

	public void close() {
		dbHelper.close();
	}

	public Account createAccount(Account account) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.ACCOUNT_COLUMN_NAME, account.getName());
		values.put(MySQLiteHelper.ACCOUNT_COLUMN_STATUS, account.getStatus());
		values.put(MySQLiteHelper.ACCOUNT_COLUMN_TIME, account.getTime());
		// The row id that insert returns is used to read the row back, so the returned Account
		// carries the id the database assigned.
		long insertId = database.insert(MySQLiteHelper.TABLE_ACCOUNT, null, values);

		Cursor cursor = database.query(
				MySQLiteHelper.TABLE_ACCOUNT,
				allColumns,
				MySQLiteHelper.ACCOUNT_COLUMN_ID + " = " + insertId,
				null, null, null, null);
		if(cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		Account newAccount = cursorToValue(cursor);
		cursor.close();
		return newAccount;
	}

	/**
	 * The row is picked by account.getId(), and name, status and time are all overwritten with the
	 * object's values.
	 */
	public void updateAccount(Account account) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.ACCOUNT_COLUMN_NAME, account.getName());
		values.put(MySQLiteHelper.ACCOUNT_COLUMN_STATUS, account.getStatus());
		values.put(MySQLiteHelper.ACCOUNT_COLUMN_TIME, account.getTime());
		String [] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(account.getId());
		database.update(
			MySQLiteHelper.TABLE_ACCOUNT,
			values,
			MySQLiteHelper.ACCOUNT_COLUMN_ID + " = ?",
			whereArgs
			);
	}

	public Account getAccountStatus(String key) {
		Account account = null;
		String query = "select * from " + MySQLiteHelper.TABLE_ACCOUNT + " where " + MySQLiteHelper.ACCOUNT_COLUMN_NAME + " = ?";
		// The key goes in as a bound argument, so any text matches literally against the name
		// column.
		Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(key) });
		if(cursor == null) {
			return account;
		}
		cursor.moveToFirst();
		// The break makes the loop run at most once: the first row whose name equals key is
		// returned, or null when none does.
		while(! cursor.isAfterLast()) {
			account = cursorToValue(cursor);
			break;
		}
		cursor.close();

		return account;

	}

	public void deleteAccount(long id) {
		database.delete(
			MySQLiteHelper.TABLE_ACCOUNT,
			MySQLiteHelper.ACCOUNT_COLUMN_ID + " = "  + id,
			null
			);
	}

	private Account cursorToValue(Cursor cursor) {
		Account key = new Account();
		key.setId(cursor.getInt(0));
		key.setName(cursor.getString(1));
		key.setStatus(cursor.getInt(2));
		key.setTime(cursor.getInt(3));
		return key;
	}
}
