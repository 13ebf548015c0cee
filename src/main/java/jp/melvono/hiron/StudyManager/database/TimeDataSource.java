/*
 * Wraps the SQLite table "time", which holds study plans and finished study records, and turns its
 * rows into Time objects, totals, averages and date bounds. The constructor only builds the
 * helper, and open() must run before any query method, since those methods all read the database
 * field it sets. Most readers build SQL text from their int arguments, walk the cursor from the
 * first row until it is after the last, and map each row through cursorToValue. Rows with done = 0
 * act as plans covering sdate..edate, optionally limited by a week value, while rows with done = 1
 * are finished records whose ttime values are summed.
 */
package jp.melvono.hiron.StudyManager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.StudyManager.util.DateTimeDBFormat;
import jp.melvono.hiron.StudyManager.util.MyWeek;

public class TimeDataSource {

	// Database fields
	private SQLiteDatabase database;
	/**
	 * Created once in the constructor; open, close and checkNullColumn all go through it.
	 */
	private MySQLiteHelper dbHelper;
	/**
	 * The order here matches the indexes cursorToValue reads (0 is _id, 14 is spare_str), so
	 * reordering this array breaks the mapping; queries using select * feed the same method and
	 * depend on the table's own column order lining up in the same way.
	 */
	private String[] allColumns = { "_id", "subject_id", "sdate", "edate",
			"week", "stime", "etime", "ttime", "done", "memo", "notify",
			"notify_id", "weight", "spare_int", "spare_str" };

	public TimeDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		// Any earlier handle is closed before a writable one is fetched; an SQLException from
		// either step is caught here, so callers never see one from this method, and if the fetch
		// fails the field keeps its previous reference.
		if (database != null)
			try {
				database.close();
			} catch (SQLException e) {
			}
		;
		try {
			database = dbHelper.getWritableDatabase();
		} catch (SQLException e) {
		}
		;
	}

	public void close() {
		// Closes through the helper; the database field itself is left holding its reference.
		dbHelper.close();
	}

	public void checkNullColumn() {
		// Hands this class's handle and the table name to the helper, so open must have run first.
		dbHelper.checkNullColumn(database, "time");
	}

	// データを全件チェックします
	public List<Time> getAllTimes() {
		List<Time> times = new ArrayList<Time>();

		Cursor cursor = database.query("time", allColumns, null, null, null,
				null, "_id");
		// A null cursor gives null rather than an empty list, so callers have to handle both.
		if (cursor == null) {
			return null;
		}

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list comes back.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			times.add(time);
			cursor.moveToNext();
		}
		cursor.close();
		return times;
	}

	// データ(subject_id)を全件チェックします
	public List<Time> getAllTimesBySubjectId() {
		List<Time> times = new ArrayList<Time>();

		// Same full read as getAllTimes, only sorted by subject_id instead of _id.
		Cursor cursor = database.query("time", allColumns, null, null, null,
				null, "subject_id");
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			times.add(time);
			cursor.moveToNext();
		}
		cursor.close();
		return times;
	}

	// 指定IDのカラムデータを全件チェックします
	public List<String> getString(int id, String column) {
		List<String> strings = new ArrayList<String>();
		String value = "";

		// With a positive id the row's own value goes first and value keeps the last one read;
		// otherwise a blank entry leads the list. The column name is pasted into the SQL text, so
		// it must be a real column of time.
		if (id > 0) {
			String query = "select " + column + " from time where  _id = " + id;
			Cursor cursor = database.rawQuery(query, null);
			if (cursor == null) {
				return null;
			}
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				value = cursor.getString(0);
				strings.add(value);
				cursor.moveToNext();
			}
			cursor.close();
		} else {
			strings.add("");
		}
		// Lists every other distinct value of the column, excluding the one already added.
		// Example: row 5 has "A" and other rows hold "B", "A" and "" gives ["A", "B"]. NULL never
		// passes the <> test, so the loop below only has to drop empty strings.
		String query = "select " + column + " from time where  " + column
				+ " <> " + DatabaseUtils.sqlEscapeString(value) + " group by "
				+ column + " order by _id desc ";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String string = cursor.getString(0);
			if (string.length() > 0) {
				strings.add(string);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return strings;
	}

	// プランレコードを作成します
	public Time createPlan(Time time) {
		// createPlan and updatePlan write the same fourteen columns; spare_int holds the rating
		// and spare_str the notify count, and cursorToValue reads them back into those same
		// properties.
		ContentValues values = new ContentValues();
		values.put("subject_id", time.getSubjectId());
		values.put("sdate", time.getStartDate());
		values.put("edate", time.getEndDate());
		values.put("week", time.getWeek());
		values.put("stime", time.getStime());
		values.put("etime", time.getEtime());
		values.put("ttime", time.getTotalTime());
		values.put("done", time.getDone());
		values.put("memo", time.getMemo());
		values.put("notify", time.getNotify());
		values.put("notify_id", time.getNotifyId());
		values.put("weight", time.getWeight());
		values.put("spare_int", time.getRating());
		values.put("spare_str", time.getNotifyCount());

		long insertId = database.insert("time", null, values);
		// The new row is read back so the returned Time carries the generated _id along with the
		// stored values.
		Cursor cursor = database.query("time", allColumns, "_id = " + insertId,
				null, null, null, null);
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		Time newTime = cursorToValue(cursor);
		cursor.close();
		return newTime;
	}

	// プランレコードを更新します
	public void updatePlan(Time time) {
		ContentValues values = new ContentValues();
		values.put("subject_id", time.getSubjectId());
		values.put("sdate", time.getStartDate());
		values.put("edate", time.getEndDate());
		values.put("week", time.getWeek());
		values.put("stime", time.getStime());
		values.put("etime", time.getEtime());
		values.put("ttime", time.getTotalTime());
		values.put("done", time.getDone());
		values.put("memo", time.getMemo());
		values.put("notify", time.getNotify());
		values.put("notify_id", time.getNotifyId());
		values.put("weight", time.getWeight());
		values.put("spare_int", time.getRating());
		values.put("spare_str", time.getNotifyCount());

		// The id is bound as an argument; when no row matches, nothing changes and no error is
		// raised.
		String[] whereArgs = { String.valueOf(time.getId()) };
		database.update("time", values, "_id = ?", whereArgs);

	}

	// IDからタイムレコードを取得します。無ければnull
	public Time getTime(long _id) {
		String query = "select * from time where _id = " + _id;
		Cursor cursor = database.rawQuery(query, null);
		// Any exception, including a null cursor, falls through to the null return, as does an id
		// with no row.
		try {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				Time time = cursorToValue(cursor);
				cursor.close();
				return time;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		return null;
	}

	// 指定日の科目ごとの合計タイムを取得します
	public List<Time> getTodaysTimes(int date) {
		List<Time> times = new ArrayList<Time>();
		// Yields one Time per subject for that date, built from done rows only, with totalTime set
		// to the summed ttime and every other field left at the Time defaults. Example: subject 3
		// with done rows of 30 and 45 gives one Time with total 75.
		String query = "select subject_id,sdate, SUM(ttime) from time where sdate = "
				+ date
				+ " and done = 1 group by sdate , subject_id order by sdate";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = new Time();
			time.setSubjectId(cursor.getInt(0));
			time.setStartDate(cursor.getInt(1));
			time.setTotalTime(cursor.getLong(2));
			times.add(time);
			cursor.moveToNext();
		}
		cursor.close();
		return times;
	}

	// 科目平均評価を取得します
	public int getRatingAve(int sdate, int edate, int subject_id) {
		// The average is scaled by 100 so the fraction survives getInt, then divided back and
		// rounded: ratings 3 and 4 give 350, then 3.5, then 4. Both bounds test the row's own
		// dates, so only rows wholly inside the range count; rows rated 0 are skipped, and
		// subject_id ≤ 0 means all subjects.
		String query = "select AVG(100*spare_int) from time where sdate >= "
				+ sdate + " and edate <= " + edate + " and done = 1"
				+ ((subject_id > 0) ? " and subject_id = " + subject_id : "")
				+ " and spare_int > 0";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return 0;
		}
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int result = Math.round((float) (cursor.getInt(0)) / 100);
			cursor.close();
			return result;
		}
		cursor.close();
		return 0;
	}

	// 科目が使用中か判定します
	public int getActiveSubject(int subject_id) {
		// An aggregate always returns one row, so moveToLast succeeds; a positive count of rows
		// with a non-null ttime means the subject is still referenced.
		String query = "select COUNT(ttime) from time where subject_id = "
				+ subject_id;
		int result = 0;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}
		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// 指定日の合計タイムを取得します。無ければ0
	public int getTodaysTotalTimes(int date) {
		int result = 0;
		// Sums ttime over done rows started on that date.
		String query = "select SUM(ttime) from time where sdate = " + date
				+ " and done = 1";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}
		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// 指定日の合計タイムを取得します。無ければ0
	public int getTodaysTotalTimes(int date, int subject_id) {
		int result = 0;
		// Same as the one-argument overload, narrowed to one subject.
		String query = "select SUM(ttime) from time where sdate = " + date
				+ " and subject_id = " + subject_id + " and done = 1";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}
		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// 指定notify_idのプランレコードを取得します。無ければnull
	public Time getNotify(int notify_id) {
		// If several rows share the notify_id, only the first one the cursor returns is given
		// back.
		String query = "select * from time where notify_id = " + notify_id;
		Cursor cursor = database.rawQuery(query, null);
		try {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				Time time = cursorToValue(cursor);
				cursor.close();
				return time;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		return null;
	}

	// 指定日のプランリストを取得します
	public List<Time> getTodaysPlans(int date,int week) {
		List<Time> times = new ArrayList<Time>();
		// Two passes: pending plans whose range covers the date, then done records started that
		// day, appended after. Each pass is sorted by stime, but the joined list is not re-sorted.
		// An SQLException keeps whatever was collected so far.
		try {
		// プラン取得
		String query = "select * from time where sdate <= " + date
				+ " and edate >= " + date + " and done = 0 "
				+ " order by stime";
		Cursor cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			// A week of 0 means the plan applies every day; otherwise MyWeek.isWeek decides
			// against the caller's week value.
			if (time.getWeek() == 0 || MyWeek.isWeek(time.getWeek(), week) ){
				times.add(time);
			}
			cursor.moveToNext();
		}
		cursor.close();

		// Doneレコードを取得
		query = "select * from time where sdate = " + date
				+ " and done = 1 "
				+ " order by stime";
		cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			times.add(cursorToValue(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		} catch (SQLException e) {
		}
		return times;
	}

	// 前日からの持越しプランリストを取得します（タイムテーブル用）
	public List<Time> getYesterdaysPlansForTimeTable(int date,int week) {
		List<Time> times = new ArrayList<Time>();
		try {
		// プラン取得
		String query = "select * from time where sdate <= " + date
				+ " and edate >= " + date + " and etime > 24 and done = 0 ";
		Cursor cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			if (time.getWeek() == 0 || MyWeek.isWeek(time.getWeek(), week) ){
				times.add(time);
			}
			cursor.moveToNext();
		}
		cursor.close();

		// Doneレコードを取得
		query = "select * from time where edate = " + date
				+ " and etime > 24 and done = 1 ";
		cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			times.add(cursorToValue(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		} catch (SQLException e) {
		}
		return times;
	}

	// 指定日のプランリストを取得します(タイムテーブル用)
	public List<Time> getTodaysPlansForTimeTable(int date,int week) {
		List<Time> times = new ArrayList<Time>();
		try {
		// プラン取得
		String query = "select * from time where sdate <= " + date
				+ " and edate >= " + date + " and done = 0 ";
		Cursor cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			if (time.getWeek() == 0 || MyWeek.isWeek(time.getWeek(), week) ){
				times.add(time);
			}
			cursor.moveToNext();
		}
		cursor.close();

		// Doneレコードを取得
		query = "select * from time where sdate = " + date
				+ " and done = 1 ";
		cursor = database.rawQuery(query, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			times.add(cursorToValue(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		} catch (SQLException e) {
		}
		return times;
	}

	// 指定日のプランリストを取得します
	public List<Time> getTodaysPlansOnly(int date,int week) {
		List<Time> times = new ArrayList<Time>();
		// Only the pending pass of getTodaysPlans; a null cursor gives null instead of an empty
		// list.
		String query = "select * from time where sdate <= " + date
				+ " and edate >= " + date + " and done = 0 "
				+ " order by stime";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			if (time.getWeek() == 0 || MyWeek.isWeek(time.getWeek(), week) ){
				times.add(time);
			}
			cursor.moveToNext();
		}
		cursor.close();
		return times;
	}

	// 期間内のタイムを科目ごとに取得します
	public List<Time> getSumTimes(int sdate, int edate) {
		List<Time> times = new ArrayList<Time>();
		// sdate is not grouped, so each result's start date comes from one of that subject's rows
		// rather than a fixed one, and the ordering uses that value.
		String query = "select subject_id,sdate,SUM(ttime) from time where sdate >= "
				+ sdate
				+ " and sdate <= "
				+ edate
				+ " and done = 1 group by subject_id order by sdate";
		Cursor cursor = database.rawQuery(query, null);

		if (cursor == null) {
			return null;
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = new Time();
			time.setSubjectId(cursor.getInt(0));
			time.setStartDate(cursor.getInt(1));
			time.setTotalTime(cursor.getLong(2));
			times.add(time);
			cursor.moveToNext();
		}
		cursor.close();
		return times;
	}

	// 期間内の科目タイムを取得します
	public int getSumTimes(int sdate, int edate, int subject_id) {
		// Only sdate is bounded here, so a record ending after edate still counts if it started
		// inside the range.
		String query = "select SUM(ttime) from time where sdate >= " + sdate
				+ " and sdate <= " + edate + " and subject_id = " + subject_id
				+ " and done = 1";
		int result = 0;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}

		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// 期間内の科目タイムを取得します
	public int getTotalSumTimes(int sdate, int edate) {
		// Same range test as getSumTimes above, over all subjects.
		String query = "select SUM(ttime) from time where sdate >= " + sdate
				+ " and sdate <= " + edate + " and done = 1";
		int result = 0;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}

		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// 科目の科目タイムを取得します
	public int getSubjectSumTimes(int subject_id, int sdate, int edate) {
		String sdate_str = "";
		String edate_str = "";
		// A bound of 0 or less drops that bound; subject_id ≥ 0 filters by subject, so only a
		// negative id means all. Example: (-1, 0, 0) runs "select SUM(ttime) from time where done
		// = 1", the total of every record.
		if (sdate > 0) {
			sdate_str = " and sdate >= " + sdate;
		}
		if (edate > 0) {
			edate_str = " and edate <= " + edate;
		}
		String condition = sdate_str + edate_str;

		String query = "select SUM(ttime) from time where done = 1"
				+ ((subject_id >= 0) ? (condition + " and subject_id = " + subject_id)
						: condition);
		int result = 0;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}

		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// 科目のタイムを取得します
	public List<Time> getSubjectTimes(int subject_id) {
		List<Time> times = new ArrayList<Time>();
		// Returns both pending and done rows of the subject.
		String query = "select * from time where subject_id = " + subject_id;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			times.add(time);
			cursor.moveToNext();
		}
		cursor.close();
		return times;
	}

	// 全科目のタイム合計を取得します
	public int getTotalSumTimes(int sdate) {
		String sdate_str = "";
		// sdate ≤ 0 gives the all-time total of done rows.
		if (sdate > 0) {
			sdate_str = " and sdate >= " + sdate;
		}

		String query = "select SUM(ttime) from time where done = 1"
				+ ((sdate_str.length() > 0) ? sdate_str : "");
		int result = 0;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}

		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// 実施済記録の存在チェックをします
	public Boolean existRecord() {
		// Fetches all done rows, but only whether a first row exists decides the result.
		String query = "select * from time where done = 1";
		Cursor cursor = database.rawQuery(query, null);
		Boolean result = false;

		if (cursor == null) {
			return result;
		}

		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			result = true;
			cursor.close();
			return result;
		}
		cursor.close();
		return result;
	}

	// 実施済記録を取得します。科目IDを0にするとすべての科目を取得
	public List<Map<String, String>> getRecord(int subject_id, int sort,
			int sno, int eno) {
		// sort=1 の時、降順ソート
		List<Map<String, String>> records = new ArrayList<Map<String, String>>();

		String condition = "";
		// subject_id ≤ 0 keeps all subjects; any sort other than 1 leaves the order to SQLite.
		if (subject_id > 0) {
			condition = " and subject_id = " + subject_id;
		}

		String query = "select * from time where done = 1" + condition;
		String order = "";
		if (sort == 1) {
			order = " order by sdate desc,stime desc";
			query += order;
		}

		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return records;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Map<String, String> map = new HashMap<String, String>();
			Time time = cursorToValue(cursor);
			map.put("time_id", String.valueOf(time.getId()));
			map.put("subject_id", String.valueOf(time.getSubjectId()));
			map.put("date", DateTimeDBFormat.getDate(time));
			// Start and end are joined with 〜 and minutes get a 分 suffix, so 90 becomes "90分".
			map.put("time", time.getStime() + "〜" + time.getEtime());
			map.put("total_time", String.valueOf(time.getTotalTime()) + "分");
			map.put("memo", time.getMemo());
			// An unrated record stores null under "rating", so callers can tell it from a real
			// value.
			if (time.getRating() > 0) {
				map.put("rating", String.valueOf(time.getRating()));
			} else {
				map.put("rating", null);
			}

			records.add(map);
			cursor.moveToNext();
		}
		cursor.close();
		return records;
	}

	// 実施済記録の最小日付を取得します。無ければ0
	public int getMinRecord() {
		int result = 0;
		// Earliest start date among done rows; getMaxRecord below is the matching upper bound.
		String query = "select MIN(sdate) from time where done = 1";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}
		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// 実施済記録の最大日付を取得します。無ければ0
	public int getMaxRecord() {
		int result = 0;
		String query = "select MAX(sdate) from time where done = 1";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return result;
		}
		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// per_date以降の実施日を日付単位に取得します
	public List<Integer> getCountDate(int per_date) {
		List<Integer> days = new ArrayList<Integer>();
		// Grouping by sdate makes count(distinct sdate) 1 in every group, so the list holds one 1
		// per distinct done date from per_date on, and its size is the day count: three dates give
		// [1, 1, 1].
		String query = "select count(distinct sdate) from time where done = 1  and sdate >= "
				+ per_date + " group by sdate";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return days;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			days.add(cursor.getInt(0));
			cursor.moveToNext();
		}
		cursor.close();
		return days;
	}

	// timeテーブルから最小の日付を取得します
	public int getMinDate() {
		int result = 0;
		try {
			Cursor mCursor;
			// Covers pending and done rows alike; any exception leaves the result at 0.
			mCursor = database.rawQuery("select min(sdate) from time", null);
			if (mCursor == null) {
				return result;
			}
			if (mCursor.moveToLast()) {
				result = mCursor.getInt(0);
			}
			mCursor.close();
		} catch (Exception e) {
		}
		return result;
	}

	// timeテーブルから最大の日付を取得します
	public int getMaxDate() {
		// The -1 default is only kept when the cursor is null or has no row.
		int result = -1;
		Cursor mCursor;
		mCursor = database.rawQuery("select max(sdate) from time", null);
		if (mCursor == null) {
			return result;
		}
		if (mCursor.moveToLast()) {
			result = mCursor.getInt(0);
		}
		mCursor.close();
		return result;
	}

	// 一番大きいNOTIFY IDを取得します
	public int getMaxNotifyId() {
		int result = -1;
		Cursor mCursor;
		// With max() as the only aggregate, SQLite takes the bare spare_str from the row holding
		// the largest notify_id, so the result is that row's id plus its extra alarms. Example:
		// max 12 with count "3" gives 14; a null or empty count leaves 12, and a non-numeric count
		// makes Integer.valueOf throw out of this method.
		mCursor = database.rawQuery(
				"select max(notify_id),spare_str from time", null);
		if (mCursor == null) {
			return result;
		}
		if (mCursor.moveToLast()) {
			result = mCursor.getInt(0);
			String notifyCount = mCursor.getString(1);
			int alarmCount = 0;
			if (notifyCount != null && (!"".equals(notifyCount))) {
				alarmCount = Integer.valueOf(notifyCount);
			}
			if (alarmCount > 1) {
				result += alarmCount - 1;
			}
		}
		mCursor.close();
		return result;
	}

	// 指定IDのタイムレコードを削除します。
	public void deleteTime(long id) {
		database.delete("time", "_id = " + id, null);
	}

	// 指定科目の実行済タイムレコードを削除します。
	// id=0 の時は全部
	public void clearRecode(int id) {
		// Only done rows are removed, so pending plans survive; an id of 0 or less clears every
		// subject.
		String where = "";
		if (id > 0) {
			where = " and subject_id = " + id;
		}
		database.delete("time", "done = 1" + where, null);
	}

	// 指定月のタイムリストを取得します
	public List<Time> getThisMonthPlans(int sdate, int edate) {
		List<Time> times = new ArrayList<Time>();
		// Overlap test: a row starting on or before edate and ending on or after sdate matches.
		// For range 10..20, a row 5..12 matches and a row 21..25 does not. Pending and done rows
		// both come back, heaviest weight first.
		String query = "select * from time where sdate <= " + edate
				+ " and edate >= " + sdate
				+ " order by weight desc";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			times.add(time);
			cursor.moveToNext();
		}
		cursor.close();
		return times;
	}

	// アラームをセットしているプランを取得します
	public List<Time> getNotifyPlans() {
		List<Time> times = new ArrayList<Time>();
		// Rows with notify_id ≥ 0 are treated as having an alarm; negative ids are left out.
		String query = "select * from time where notify_id >= 0";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return null;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Time time = cursorToValue(cursor);
			times.add(time);
			cursor.moveToNext();
		}
		cursor.close();
		return times;
	}

	// 最大の科目を取得します
	public int getMaxSubjectId() {
		// Looks only at subject ids used in time rows.
		String query = "select max(subject_id) from time";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return -1;
		}
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int result = cursor.getInt(0);
			cursor.close();
			return result;
		}
		cursor.close();
		return -1;
	}

	// 1日の最大数を取得します
	public int getMaxTime(int flag) {
		// The inner query sums ttime per date, or per date and subject when flag is 1, and the
		// outer picks the largest; pending rows count too. Example: subject 1 with 60 and 30 and
		// subject 2 with 50 on one date gives 90 with flag 1, otherwise 140.
		String query = "select max(daysum) from (select sum(ttime) as daysum from time group by sdate";

		if (flag == 1)
			query += "," + "subject_id";

		query += ")";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return -1;
		}
		int result = -1;
		if (cursor.moveToLast()) {
			result = cursor.getInt(0);
		}
		cursor.close();
		return result;
	}

	// タイムレコードから日時・科目データを取得します
	private Time cursorToValue(Cursor cursor) {
		// get Table data
		Time time = new Time();
		// [id,subject_id,sdate,edate,week,stime,etime,ttime,done,memo,notify,
		// notify_id,weight,spare_int,spare_str]
		try {
			// Reads by position, so the cursor's columns must follow allColumns; an exception is
			// swallowed and returns the Time filled up to the column that failed.
			time.setId(cursor.getLong(0));
			time.setSubjectId(cursor.getInt(1));
			time.setStartDate(cursor.getInt(2));
			time.setEndDate(cursor.getInt(3));
			time.setWeek(cursor.getInt(4));
			time.setStime(cursor.getString(5));
			time.setEtime(cursor.getString(6));
			time.setTotalTime(cursor.getLong(7));
			time.setDone(cursor.getInt(8));
			time.setMemo(cursor.getString(9));
			time.setNotify(cursor.getInt(10));
			time.setNotifyId(cursor.getInt(11));
			time.setWeight(cursor.getInt(12));
			time.setRating(cursor.getInt(13));
			time.setNotifyCount(cursor.getString(14));

		} catch (Exception e) {
		}
		return time;
	}

}
