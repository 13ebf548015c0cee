/*
 * Defines the names of all tables and columns, builds the six tables, and runs SQL scripts bundled
 * as assets. On first creation, onCreate makes the tables, runs every script under sql, then runs
 * those under sql/update. updateSql skips any update script whose file name is already in the
 * version column of dbversion. restoreBackup rebuilds every table except account from a backup
 * file and then reruns one bundled script. All scripts go through readFile and are split on
 * semicolons, skipping fragments of ten characters or fewer.
 */
package jp.melvono.hiron.StudyManager.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * As a SQLiteOpenHelper, onCreate runs when data.db does not yet exist, and onUpgrade runs when
 * DATABASE_VERSION is above the version stored in the file.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {
	public static final String TABLE_DBVERSION = "dbversion";
	public static final String DBVERSION_COLUMN_ID = "_id";
	public static final String DBVERSION_COLUMN_VERSION = "version";

	public static final String TABLE_TIME = "time";
	public static final String TIME_COLUMN_ID = "_id";
	public static final String TIME_COLUMN_SUBJECT_ID = "subject_id";
	public static final String TIME_COLUMN_START_DATE = "sdate";
	public static final String TIME_COLUMN_END_DATE = "edate";
	public static final String TIME_COLUMN_WEEK = "week";
	public static final String TIME_COLUMN_START_TIME = "stime";
	public static final String TIME_COLUMN_END_TIME = "etime";
	public static final String TIME_COLUMN_TOTALTIME = "ttime";
	public static final String TIME_COLUMN_DONE = "done";
	public static final String TIME_COLUMN_MEMO = "memo";
	public static final String TIME_COLUMN_NOTIFY = "notify";
	public static final String TIME_COLUMN_NOTIFY_ID = "notify_id";
	public static final String TIME_COLUMN_WEIGHT = "weight";
	/**
	 * The rating and notify-count values live in the time table's spare_int and spare_str columns,
	 * so these two names point at those columns.
	 */
	public static final String TIME_COLUMN_RATING = "spare_int";
	public static final String TIME_COLUMN_NOTIFY_COUNT = "spare_str";

	public static final String TABLE_SUBJECT = "subject";
	public static final String SUBJECT_COLUMN_ID = "_id";
	public static final String SUBJECT_COLUMN_NAME = "name";
	public static final String SUBJECT_COLUMN_DAYLY_AIM = "d_aim";
	public static final String SUBJECT_COLUMN_WEEKLY_AIM = "w_aim";
	public static final String SUBJECT_COLUMN_TOTAL_AIM = "t_aim";
	public static final String SUBJECT_COLUMN_MONTHLY_AIM = "m_aim";
	public static final String SUBJECT_COLUMN_PRIORITY = "priority";
	public static final String SUBJECT_COLUMN_COLOR = "color";
	public static final String SUBJECT_COLUMN_BACKCOLOR = "backcolor";
	public static final String SUBJECT_COLUMN_SPARE_INT = "spare_int";
	public static final String SUBJECT_COLUMN_SPARE_STR = "spare_str";

	public static final String TABLE_WIDGET = "widget";
	public static final String WIDGET_COLUMN_ID = "_id";
	public static final String WIDGET_COLUMN_TARGET = "target";
	public static final String WIDGET_COLUMN_DATE = "date";
	public static final String WIDGET_COLUMN_SPARE_INT = "spare_int";
	public static final String WIDGET_COLUMN_SPARE_STR = "spare_str";

	public static final String TABLE_ACCOUNT = "account";
	public static final String ACCOUNT_COLUMN_ID = "_id";
	public static final String ACCOUNT_COLUMN_NAME = "name";
	public static final String ACCOUNT_COLUMN_STATUS = "status";
	public static final String ACCOUNT_COLUMN_TIME = "time";
	public static final String ACCOUNT_COLUMN_SPARE_INT = "spare_int";
	public static final String ACCOUNT_COLUMN_SPARE_STR = "spare_str";

	public static final String TABLE_TERM = "term";
	public static final String TERM_COLUMN_ID = "_id";
	public static final String TERM_COLUMN_NAME = "name";
	public static final String TERM_COLUMN_START = "start";
	public static final String TERM_COLUMN_END = "end";
	public static final String TERM_COLUMN_SPARE_INT = "spare_int";
	public static final String TERM_COLUMN_SPARE_STR = "spare_str";

	public static final String TABLE_AIM = "aim";
	public static final String AIM_COLUMN_ID = "_id";
	/**
	 * Aim columns are named subject and term, not subject_id as in the time table.
	 */
	public static final String AIM_COLUMN_SUBJECT_ID = "subject";
	public static final String AIM_COLUMN_TERM_ID = "term";
	public static final String AIM_COLUMN_VALUE = "value";
	public static final String AIM_COLUMN_SPARE_INT = "spare_int";
	public static final String AIM_COLUMN_SPARE_STR = "spare_str";

	public static final String DATABASE_NAME = "data.db";
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CREATE1 =
			"create table "
					+ TABLE_DBVERSION + "( "
					+ DBVERSION_COLUMN_ID
					+ " integer primary key autoincrement, "
					+ DBVERSION_COLUMN_VERSION + " text not null);";

	private static final String DATABASE_CREATE2 =
			"create table "
					+ TABLE_TIME + "( "
					+ TIME_COLUMN_ID
					+ " integer primary key autoincrement, "
					+ TIME_COLUMN_SUBJECT_ID + " integer, "
					+ TIME_COLUMN_START_DATE + " integer, "
					+ TIME_COLUMN_END_DATE + " integer, "
					+ TIME_COLUMN_WEEK + " integer, "
					+ TIME_COLUMN_START_TIME + " text default '', "
					+ TIME_COLUMN_END_TIME + " text default '', "
					+ TIME_COLUMN_TOTALTIME + " integer, "
					+ TIME_COLUMN_DONE + " integer, "
					+ TIME_COLUMN_MEMO + " text default '', "
					+ TIME_COLUMN_NOTIFY + " integer, "
					+ TIME_COLUMN_NOTIFY_ID + " integer, "
					+ TIME_COLUMN_WEIGHT + " integer, "
					+ TIME_COLUMN_RATING + " integer, "
					+ TIME_COLUMN_NOTIFY_COUNT + " text default '');";

	/**
	 * In the created subject table m_aim comes before t_aim, the reverse of the constant order
	 * above; any code reading this table by position must follow the create order.
	 */
	private static final String DATABASE_CREATE3 =
			"create table "
					+ TABLE_SUBJECT + "( "
					+ SUBJECT_COLUMN_ID
					+ " integer primary key autoincrement, "
					+ SUBJECT_COLUMN_NAME + " text default '', "
					+ SUBJECT_COLUMN_DAYLY_AIM + " real, "
					+ SUBJECT_COLUMN_WEEKLY_AIM + " real, "
					+ SUBJECT_COLUMN_MONTHLY_AIM + " integer, "
					+ SUBJECT_COLUMN_TOTAL_AIM + " integer, "
					+ SUBJECT_COLUMN_PRIORITY + " integer, "
					+ SUBJECT_COLUMN_COLOR + " integer, "
					+ SUBJECT_COLUMN_BACKCOLOR + " integer, "
					+ SUBJECT_COLUMN_SPARE_INT + " integer, "
					+ SUBJECT_COLUMN_SPARE_STR + " text default '');";

	public static final String DATABASE_CREATE4 =
			"create table "
					+ TABLE_WIDGET + "( "
					+ WIDGET_COLUMN_ID
					+ " integer primary key autoincrement, "
					+ WIDGET_COLUMN_TARGET + " text default '', "
					+ WIDGET_COLUMN_DATE + " integer, "
					+ WIDGET_COLUMN_SPARE_INT + " integer, "
					+ WIDGET_COLUMN_SPARE_STR + " text default '');";

	private static final String DATABASE_CREATE5 =
			"create table "
					+ TABLE_TERM + "( "
					+ TERM_COLUMN_ID
					+ " integer primary key autoincrement, "
					+ TERM_COLUMN_NAME + " text not null, "
					+ TERM_COLUMN_START + " integer, "
					+ TERM_COLUMN_END + " integer, "
					+ TERM_COLUMN_SPARE_INT + " integer default 0, "
					+ TERM_COLUMN_SPARE_STR + " text default '');";

	public static final String DATABASE_CREATE6 =
			"create table "
					+ TABLE_AIM + "( "
					+ AIM_COLUMN_ID
					+ " integer primary key autoincrement, "
					+ AIM_COLUMN_SUBJECT_ID + " integer, "
					+ AIM_COLUMN_TERM_ID + " integer, "
					+ AIM_COLUMN_VALUE + " integer default 0, "
					+ AIM_COLUMN_SPARE_INT + " integer default 0, "
					+ AIM_COLUMN_SPARE_STR + " text default '');";

	private Context mContext;

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * Creates only the term and aim tables; since the statements lack if not exists, running this
	 * where either table already exists makes execSQL throw.
	 */
	public void addTable(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE5);
		database.execSQL(DATABASE_CREATE6);
	}

	public void checkNullColumn(SQLiteDatabase database, String table_name) {
		Cursor c = database.rawQuery("PRAGMA table_info(" + table_name + ");", null);
		c.moveToFirst();
		String type = null;
		while (!c.isAfterLast()) {
			type = c.getString(2);
			// Only a declared type written exactly as lowercase text matches, which is how every
			// text column in the create statements above is written. For example, a null spare_str
			// in aim becomes ''.
			if ("text".equals(type)) {
				String columnName = c.getString(1);
				database.execSQL(
					"update " + table_name + " set " + columnName + "='' where " + columnName + " is null;");
			}
			c.moveToNext();
		}
		c.close();
		return;
	}

	/**
	 * The tables are created before the scripts run because the scripts work on them, and
	 * updateSql reads dbversion to decide what to skip; an IOException is printed, so table
	 * creation still stands.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE1);
		db.execSQL(DATABASE_CREATE2);
		db.execSQL(DATABASE_CREATE3);
		db.execSQL(DATABASE_CREATE4);
		db.execSQL(DATABASE_CREATE5);
		db.execSQL(DATABASE_CREATE6);
		try {
			execSql(db, "sql");
			updateSql(db, "sql/update");
		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the whole creation path again, including the create table statements and every asset
	 * script.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	private void execSql(SQLiteDatabase db, String path) throws IOException {
		AssetManager assetManager = mContext.getResources().getAssets();
		try {
			String[] fileNames = assetManager.list(path);
			for (int i = 0; i < fileNames.length; i++) {
				String fullpath = path + "/" + fileNames[i];
				String body = readFile(assetManager.open(fullpath));
				// A plain split on ';' means no statement may hold a semicolon inside a string
				// literal.
				String[] sql = body.split(";");
				for (int k = 0; k < sql.length; k++) {
					// The length check drops empty or whitespace-only fragments, such as the line
					// break after the last semicolon.
					if (sql[k].length() > 10) {
						db.execSQL(sql[k]);
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return;
	}

	public void updateSql(SQLiteDatabase db, String path) throws IOException {
		AssetManager assetManager = mContext.getResources().getAssets();
		try {
			String[] fileNames = assetManager.list(path);
			for (int i = 0; i < fileNames.length; i++) {
				// Compares the bare file name, not the full asset path, against the version
				// column.
				if (!existDBVersion(db, fileNames[i])) {
					String fullpath = path + "/" + fileNames[i];
					String body = readFile(assetManager.open(fullpath));
					String[] sql = body.split(";");
					for (int k = 0; k < sql.length; k++) {
						if (sql[k].length() > 10) {
							db.execSQL(sql[k]);
						}
					}
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			// Unlike execSql and adddata, a read error is printed and then passed on to the
			// caller.
			throw e;
		}
		return;
	}

	private Boolean existDBVersion(SQLiteDatabase db, String name) {
		Boolean result = false;
		String query = "select * from " + TABLE_DBVERSION + " where " + DBVERSION_COLUMN_VERSION + " = ?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(name) });
		if(cursor == null) {
			return result;
		}
		if(cursor.moveToFirst()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Runs the single asset script sql/<name>; a missing or unreadable file is printed rather than
	 * thrown.
	 */
	public void adddata(SQLiteDatabase db, String name) throws IOException {
		AssetManager assetManager = mContext.getResources().getAssets();
		try {
			String path = "sql/" + name;
			String body = readFile(assetManager.open(path));
			String[] sql = body.split(";");
			for (int i = 0; i < sql.length; i++) {
				if (sql[i].length() > 10) {
					db.execSQL(sql[i]);
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Reads the backup file, then drops and recreates every table except account before loading it;
	 * a file that cannot be read throws and leaves the tables as they were.
	 */
	public void restoreBackup(SQLiteDatabase db, String path) throws IOException {
		try {
			// The file is read in full before anything is dropped.
			String body2 = readFile(new FileInputStream(path));
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DBVERSION);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBJECT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGET);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TERM);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_AIM);
			db.execSQL(DATABASE_CREATE1);
			db.execSQL(DATABASE_CREATE2);
			db.execSQL(DATABASE_CREATE3);
			db.execSQL(DATABASE_CREATE4);
			db.execSQL(DATABASE_CREATE5);
			db.execSQL(DATABASE_CREATE6);
			String[] sql2 = body2.split(";");
			// Each statement runs in its own try, so a failing statement is skipped and the rest
			// of the backup still loads.
			for (int i = 0; i < sql2.length; i++) {
				if (sql2[i].length() > 10) {
					try {
						db.execSQL(sql2[i]);
					} catch(Exception e) {
					}
				}
			}
			// After the backup is loaded, the bundled adddata140.sql update script runs again;
			// these statements are not wrapped in a try, so one failure stops the rest.
			AssetManager assetManager = mContext.getResources().getAssets();
			String path2 = "sql/update/" + "adddata140.sql";
			String body = readFile(assetManager.open(path2));
			String[] sql = body.split(";");
			for (int i = 0; i < sql.length; i++) {
				if (sql[i].length() > 10) {
					db.execSQL(sql[i]);
				}
			}
		} catch(IOException e) {
			throw e;
		}
	}

	private String readFile(InputStream is) throws IOException {
		BufferedReader reader = null;
		try {
			// The stream is decoded as Shift_JIS, and lines are rejoined with a line feed, so the
			// body ends with one and CR LF line ends become LF.
			reader = new BufferedReader(new InputStreamReader(is, "SJIS"));
			String buffer = "", body = "";
			while((buffer = reader.readLine()) != null) {
				body += buffer + "\n";
			}
			return body;
		} finally {
			if (reader != null) {
				// Closing the reader also closes the wrapped stream, so callers passing a fresh
				// stream need not close it.
				reader.close();
			}
		}
	}
}
