/*
 * Reads and writes rows of the subject table through a SQLite handle from MySQLiteHelper, turning
 * each row into a Subject with cursorToValue. Callers must call open before any other method,
 * because every query and write uses the database field that open sets; close releases the helper
 * afterwards. Several list queries drop the row with _id 0 and sort by priority ascending, while
 * getAllSubject(true) and getAimSubjectList with all true keep that row. getActiveSubject and
 * deleteSubject each open their own TimeDataSource to read or remove time rows for a subject.
 */
package jp.melvono.hiron.StudyManager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 教科情報のデータベース操作
 */
public class SubjectDataSource {
	/**
	 * Set by open and shared by every query and write; it stays null until open succeeds.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
    /**
     * This order fixes the indexes cursorToValue reads: 0 is _id, 1 name, 2 to 5 the four aims, 6
     * priority, 7 color and 8 backcolor. The select * queries depend on the table's own columns
     * coming back in this same order.
     */
    private String[] allColumns = { "_id",
    		"name",
    		"d_aim",
    		"w_aim",
    		"m_aim",
    		"t_aim",
    		"priority",
    		"color",
    		"backcolor",
    		"spare_int",
    		"spare_str"};
	public SubjectDataSource(Context context) {
	    // Only the helper is created here; no connection exists until open is called.
	    dbHelper = new MySQLiteHelper(context);
	}
	/**
	 * 教科情報のデータベース操作
	 * @param なし
	 * @return なし
	 * 処理内容：
	 * 処理内容：データベースをオープンします。
	 */	
	public void open() throws SQLException {
		// A handle left from an earlier open is closed first. Exceptions from either step are
		// swallowed, so if getWritableDatabase throws, database keeps whatever value it had
		// before.
		try{
			if(database != null){
		    	database.close();
		    }
		}catch (SQLException e){
			
		}
		try{
			database = dbHelper.getWritableDatabase();	
		}catch (SQLException e){
			
		}
	}
	/**
	 * 教科情報のデータベース操作
	 * @param なし
	 * @return なし
	 * 処理内容：
	 * 処理内容：データベースをクローズします。
	 */
	public void close() {
	    // Closes through the helper rather than the field, and the field keeps its reference
	    // afterwards.
	    dbHelper.close();
	}
	/**
	 * 教科情報のデータベース操作
	 * @param なし
	 * @return なし
	 * 処理内容：
	 * 処理内容：教科テーブルのNULL 列をチェックします。
	 */
	public void checkNullColumn(){
		// Passes the handle from open and the table name subject to the helper.
		dbHelper.checkNullColumn(database, "subject");
	}
	/**
	 * 教科情報のデータベース操作
	 * @param Subject value
	 * @return Subject
	 * 処理内容：
	 * 処理内容：教科情報をデータベースに追加します。
	 */
	public Subject createSubject(Subject value) {
	    // spare_int and spare_str are not set, and _id is left for SQLite to assign.
	    ContentValues values = new ContentValues();
	    values.put("name", value.getName());
	    values.put("d_aim", value.getDaylyAim());
	    values.put("w_aim", value.getWeeklyAim());
	    values.put("m_aim", value.getMonthlyAim());
	    values.put("t_aim", value.getTotalyAim());
	    values.put("priority",  value.getPriority());
	    values.put("color",  value.getColor());
	    values.put("backcolor",  value.getBackColor());
	    // The row is read back by the returned id so the result carries the assigned _id. If no
	    // row matches, cursorToValue's catch returns a Subject that holds only default values.
	    long insertId = database.insert("subject", null, values);
	    Cursor cursor = database.query("subject",allColumns, 
	    		"_id = " + insertId, null, null, null, null);
	    if (cursor == null) {
	    	return null;
	    }
	    cursor.moveToFirst();
	    Subject subject = cursorToValue (cursor);
	    cursor.close();
	    return subject;
	}
	/**
	 * 教科情報のデータベース操作
	 * @param Subject subject
	 * @return なし
	 * 処理内容：
	 * 処理内容：教科情報をデータベースで更新します。
	 */
	public void updateSubject(Subject subject) {
	    ContentValues values = new ContentValues();
	    values.put("name", subject.getName());
	    values.put("d_aim", subject.getDaylyAim());
	    values.put("w_aim", subject.getWeeklyAim());
	    values.put("m_aim", subject.getMonthlyAim());
	    values.put("t_aim", subject.getTotalyAim());
	    values.put("priority",  subject.getPriority());
	    values.put("color",  subject.getColor());
	    values.put("backcolor",  subject.getBackColor());
	    // The row is matched by id through a bound argument, so an id with no row updates nothing.
	    String[] whereArgs = {String.valueOf(subject.getId())};
	    database.update("subject", values,
	        "_id = ?", whereArgs);
	}
	/**
	 * 教科情報のデータベース操作
	 * @param なし
	 * @return List<Subject> subjects
	 * 処理内容：
	 * 処理内容：全ての教科情報をリストで返す。
	 */
	public List<Subject> getAllSubjects() {
	    List<Subject> subjects = new ArrayList<Subject>();
	    // There is no filter and rows are sorted by _id, so the row with _id 0 is included.
	    Cursor cursor = database.query("subject",
	        allColumns, null, null, null, null, "_id");
	    if (cursor == null) {
	    	return null;
	    }
	    cursor.moveToFirst();
	    // The loop reads each row until the cursor passes the last one; an empty table gives an
	    // empty list.
	    while (!cursor.isAfterLast()) {
	    	Subject subject = cursorToValue(cursor);
	    	subjects.add(subject);
	    	cursor.moveToNext();
	    }
	    cursor.close();
	    return subjects;
	}
	/**
	 * 教科情報のデータベース操作
	 * @param boolean: all IDが0の教科も読み込むか否かを示す。falseの場合は、IDが0より大きい教科だけを返す。
	 * @return Subjectのリスト
	 * 処理内容：
	 * 処理内容：全教科の情報を返します。
	 */
	public ArrayList<Subject> getAllSubject(Boolean all) {
		ArrayList<Subject> subjects = new ArrayList<Subject>();
		String sql = "select * from subject";
		// With all false, the row with _id 0 is dropped; for example, ids 0, 1 and 2 give only 1
		// and 2, in priority order.
		if(!all){
			sql += " where _id > 0";
		  
		}
		sql += " order by priority asc";
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Subject subject = cursorToValue(cursor);
				subjects.add(subject);
				cursor.moveToNext();
		    }
			cursor.close();
			return subjects;
		}
	}
	/**
	 * 教科情報のデータベース操作
	 * @param Context context
	 * @return Subjectのリスト
	 * 処理内容：
	 * 処理内容：アクティブな教科の情報を返します。
	 */
	public ArrayList<Subject> getActiveSubject(Context context) {
		ArrayList<Subject> subjects = new ArrayList<Subject>();
		String sql = "select * from subject";
		sql += " where _id > 0 ";
		sql += " order by priority asc";
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			// The time source is opened once before the loop and closed after it, since it is
			// queried for every row.
			TimeDataSource dataSource = new TimeDataSource(context);
			dataSource.open();
			while (!cursor.isAfterLast()) {
				Subject subject = cursorToValue(cursor);
				// A subject is kept only when the time source returns a value above 0 for its id.
				if(dataSource.getActiveSubject(subject.getId()) >0){
					subjects.add(subject);
				}
				cursor.moveToNext();
		    }
			dataSource.close();
			cursor.close();
			return subjects;
		}
	}
	/**
	 * 教科情報のデータベース操作
	 * @param なし
	 * @return Subjectのリスト
	 * 処理内容：
	 * 処理内容：全教科の情報を返します。
	 */
	public ArrayList<Subject> getSubjectList() {
		ArrayList<Subject> list = new ArrayList<Subject>();
		// This returns the same rows in the same order as getAllSubject(false).
		String sql = "select * from subject";
		sql += " where _id > 0 ";
		sql += " order by priority asc";
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Subject subject = cursorToValue(cursor);
				list.add(subject);
				cursor.moveToNext();
		    }
			cursor.close();
			return list;  		
		}
	}
	/**
	 * 教科情報のデータベース操作
	 * @param なし
	 * @return  Subject
	 * 処理内容：
	 * 処理内容：先頭の教科の情報を返す。
	 */
	public Subject getOne() {
		// Gives the subject with the smallest priority value among ids above 0, or null when there
		// is none.
		String sql = "select * from subject";
		sql += " where _id > 0 ";
		sql += " order by priority asc";
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
			Subject subject = cursorToValue(cursor);
		    cursor.close();
			return subject;
			} else {
			    cursor.close();
			    return null;
			}	
		}
	}
	/**
	 * 教科情報のデータベース操作
	 * @param Boolean aimsubject: 目標の設定されているものだけを取得
	 * @param Boolean all: 科目のIDが0の投げ勉も取得
	 * @return List<HashMap<String, String>>
	 * 処理内容：
	 * 処理内容：教科のID、名前、色を格納したList<HashMap<String, String>>型を返す。
	 */
	public List<HashMap<String, String>> getAimSubjectList(Boolean aimsubject,Boolean all) {
		List<HashMap<String, String>> subjects = new ArrayList<HashMap<String, String>>();
		String where = "";
		// The aim filter keeps rows where any of the four aims is above 0. The id filter then
		// either joins it with and or starts the where clause itself. For example, aimsubject true
		// and all false give " where (d_aim >0 or ... t_aim >0 ) and _id > 0".
		if(aimsubject)
			where += " where (d_aim >0  or "
				+ "w_aim >0  or "
				+ "m_aim >0  or "
				+ "t_aim >0 )";
		if(!all){
			if(where.length()>0) {
				where += " and _id > 0";
			}else{
				where += " where _id > 0";
			}
		}
		String sql = "select * from subject" + where + " order by priority asc";
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				HashMap<String, String> subject = new HashMap<String, String>();
				Subject value = cursorToValue(cursor);
				subject.put("id", String.valueOf(value.getId()));
				subject.put("name", value.getName());
				// Ids and colors are stored as decimal strings, so callers parse them back; a
				// color of -1 (no color) is kept as "-1".
				subject.put("color", String.valueOf(value.getColor()));	
				subjects.add(subject);
				cursor.moveToNext();
		    }
			cursor.close();
			return subjects;
		}
	}
	
	/**
	 * 教科情報のデータベース操作
	 * @param int SubjectID
	 * @return int SubjectColor
	 * 処理内容：
	 * 処理内容：教科のIDを指定して、教科の色を取得する。
	 */
	public int getColor(int id) {
		// Returns -1 when no row has the id; the int id is appended as a plain number.
		String sql = "select * from subject where _id = " + id ; 
		Cursor cursor = database.rawQuery(sql, null);
		if(cursor == null){
			return -1;
		}else{
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				Subject value = cursorToValue(cursor);		    
				cursor.close();
				return value.getColor ();
			} else {
				cursor.close();
				return -1;
			}	
		}
	}
	
	
	/**
	 * 教科情報のデータベース操作
	 * @param なし
	 * @return int 現在登録済のID の最大値を返します。
	 * 処理内容：
	 * 処理内容：教科のIDの最大値を返します。
	 */
	public int getMaxId() {
		// max returns one row even for an empty table, holding NULL, so in that case the value
		// comes from getInt on NULL rather than from the fallback 1 below.
		String query = "select max(_id) from subject";
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null){
			return 1;
	    }else{
		    cursor.moveToFirst();
		    if (!cursor.isAfterLast()) {
		    	int value = cursor.getInt(0);
		    	cursor.close();
		    	return value;
		    }else{
		    	cursor.close();
		    	return 1;
		    }
	    }
	}
	/**
	 * 教科情報のデータベース操作
	 * @param int targetID
	 * @return Subject 
	 * 処理内容：
	 * 処理内容：指定されたIDに該当する情報を返します。
	 */
	public Subject getSubjectInfo(int target) {
		// Any exception while querying or reading gives null, the same as when no row matches.
		try {
			String query = "select * from subject where _id = " + target;
			Cursor cursor = database.rawQuery(query, null);
			if(cursor == null){
				return null;
			}else{
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					Subject subject = cursorToValue(cursor);
					cursor.close();
					return subject;
				} else {
				    cursor.close();
				    return null;
				}
		    }
		}catch(Exception e){
			return null;
		}
	}
	/**
	 * 教科情報のデータベース操作
	 * @param int subjectId
	 * @param Context context
	 * @return なし
	 * 処理内容：
	 * 処理内容：IDによる指定されたデータを、その教科の時間データと共に削除します。
	 */
    public void deleteSubject(int subjectId,Context context) {
    	// The subject's time rows are deleted one at a time through TimeDataSource, from the end
    	// of the list backward. The time source is then closed, and the subject row is removed by
    	// id last.
    	TimeDataSource timedatabase = new TimeDataSource(context);
	    timedatabase.open();
	    
	    List<Time> times = timedatabase.getSubjectTimes(subjectId);
	    for(int mm = times.size() - 1; mm >= 0; mm -- ){
	    	timedatabase.deleteTime(times.get(mm).getId());
	    }
	    timedatabase.close();
    	database.delete("subject", "_id"
	         + " = " +subjectId, null);
    }
    /**
     * 時間データが存在する教科のIDを優先度順に返します。
     */
    public List<Integer> getSubject() {
    	List<Integer> list = new ArrayList<Integer>();
    	// The correlated exists subquery keeps subjects that have at least one time row whose
    	// subject_id matches. The _id 0 row is included when it has times.
    	String query = "select _id from subject where exists ( select * from "
    			+ "time where subject._id=time.subject_id"
    			+ ") order by priority";
    	Cursor cursor = database.rawQuery(query, null);
    	if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(cursor.getInt(0));
				cursor.moveToNext();
		    }
			cursor.close();
			return list;  		
		}
    }
    /**
     * 教科情報のデータベース操作
     * @param Cursor cursor
     * @return Subject
     * 処理内容：
     * カーソルを読み出して、教科情報を返します。
     */
    private Subject cursorToValue(Cursor cursor) {
		// Fields are read by column index, with aims 2 and 3 as float and 4 and 5 as int. If a
		// read throws, for example on an empty cursor, the subject is returned with the fields set
		// so far and defaults for the rest.
		Subject subject = new Subject();
		try{
			subject.setId(cursor.getInt(0));
			subject.setName(cursor.getString(1));
			subject.setDaylyAim(cursor.getFloat(2));
			subject.setWeeklyAim(cursor.getFloat(3));
			subject.setMonthlyAim(cursor.getInt(4));
			subject.setTotalyAim(cursor.getInt(5));
			subject.setPriority(cursor.getInt(6));
			subject.setColor(cursor.getInt(7));
			subject.setBackColor(cursor.getInt(8));
		}catch (Exception e){
			return subject;
		}
		return subject;
	}
}
