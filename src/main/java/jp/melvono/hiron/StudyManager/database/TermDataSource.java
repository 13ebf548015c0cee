package jp.melvono.hiron.StudyManager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 学期情報のデータベース操作
 */
public class TermDataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { 
			"_id",
			"name",
			"start",
			"end" };
	public TermDataSource(Context context) {
	    dbHelper = new MySQLiteHelper(context);
	}
	/**
	 * 学期情報のデータベース操作
	 * @param なし
	 * @return なし
	 * 処理内容：
	 * データベースを読み出します。
	 */
	public void open() throws SQLException {
		// An open failure is swallowed, leaving database null if no earlier open succeeded, so
		// later queries fail with a null reference.
		try{
			database = dbHelper.getWritableDatabase();	
		}catch(SQLException e){
			
		}
		
	}
	/**
	 * 学期情報のデータベース操作
	 * @param なし
	 * @return なし
	 * 処理内容：
	 * 学期テーブルの存在チェックを行い、無ければ追加する。
	 */
	public void existcheck() throws SQLException {
		// sqlite_master is queried by name alone, so any schema object named term, not only a
		// table, counts as present.
		String query = "SELECT name FROM sqlite_master WHERE name='term'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor == null) {
			return; 
		}else {
			cursor.moveToFirst();
			// No row means term does not exist yet, so it is added through the helper on this same
			// open handle; the cursor is closed first.
			if (cursor.isAfterLast()) {
				cursor.close();
				dbHelper.addTable(database);
				return; 
			}
			cursor.close();
			return; 
		}
	}
	/**
	 * 学期情報のデータベース操作
	 * @param なし
	 * @return なし
	 * 処理内容：
	 * データベースを閉じます。
	 */
	public void close() {
	    dbHelper.close();
	}
	/**
	 * 学期情報のデータベース操作
	 * @param なし
	 * @return なし
	 * 処理内容：
	 * 学期テーブルのNULL 列をチェックします。
	 */
	public void checkNullColumn(){
		dbHelper.checkNullColumn(database, "term");
	}
	/**
	 * 学期情報のデータベース操作
	 * @param Term value
	 * @return なし
	 * 処理内容：
	 * 指定された情報をデータベースに登録します。
	 */
	public void createData( Term value) {
	    ContentValues values = new ContentValues();
	    values.put("name", value.getName());
	    values.put("start", value.getStart());
	    values.put("end",  value.getEnd());
	    database.insert("term", null, values);
	}
	/**
	 * 学期情報のデータベース操作
	 * @param Term value
	 * @return なし
	 * 処理内容：
	 * 指定された情報をデータベースで更新します。
	 */
	public void updateData( Term value){
		ContentValues values = new ContentValues();
	    // _id is written with the same value used in the where clause, so the row keeps its key.
	    values.put("_id", value.getId());
	    values.put("name", value.getName());
	    values.put("start", value.getStart());
	    values.put("end", value.getEnd());
	    String[] whereArgs = {String.valueOf(value.getId())};
	    database.update("term", values,
	        "_id = ?", whereArgs);
	}
	/**
	 * 学期情報のデータベース操作
	 * @param int キー
	 * @return Term 
	 * 処理内容：
	 * 指定されたIDに該当する情報を返します。
	 */
	public Term getData(int target) {
		String query = "select * from term where _id = " + target;
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				Term value = cursorToValue(cursor);
				cursor.close();
				return value;
			} else {
			    cursor.close();
			    return null;
			}	
		}
	}
	/**
	 * 学期情報のデータベース操作
	 * @param int date
	 * @return Term 
	 * 処理内容：
	 * 指定された値が開始から終了の間に含まれる学期を返します。
	 */
	public Term getTodaysTerm(int date) {
		// A term is matched when date lies within start and end, both ends included. When several
		// terms overlap, the one with the earliest start is returned.
		String query = "select * from term where start <= " + date + " and end >= " + date + " order by start asc ";
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				Term value = cursorToValue(cursor);
				cursor.close();
				return value;
			} else {
			    cursor.close();
			    return null;
			}	
		}
		
	}
	/**
	 * 学期情報のデータベース操作
	 * @param なし
	 * @return ArrayList<Term> 
	 * 処理内容：
	 * すべてのデータを開始の降順でリストで返します。
	 */
	public ArrayList<Term> getAllData() {
		ArrayList<Term> datas = new ArrayList<Term>();
		String query = "select * from term order by start desc ";
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Term value = cursorToValue(cursor);
				datas.add(value);
				cursor.moveToNext();
		    }
			cursor.close();
			return datas;  		
		}
	}
	/**
	 * 学期情報のデータベース操作
	 * @param long  dataId
	 * @return  なし
	 * 処理内容：
	 * 指定されたIDに該当するデータをデータベースから削除します。
	 */
    public void deleteData(long dataId) {
		database.delete("term", "_id"
		     + " = " + dataId, null);
	}
    /**
     * 学期情報のデータベース操作
     * @param int date
     * @return ArrayList<Term> 
     * 処理内容：
     * 開始が指定された値以前のデータを開始の降順でリストで返します。
     */
    public ArrayList<Term> getPastData(int date) {
		ArrayList<Term> datas = new ArrayList<Term>();
		// Only the start is compared, so a term still in progress is included alongside finished
		// ones. Results are newest start first.
		String query = "select * from term where start <= "  + date + " order by start desc ";
		Cursor cursor = database.rawQuery(query, null);
		if(cursor == null){
			return null;
		}else{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Term value = cursorToValue(cursor);
				datas.add(value);
				cursor.moveToNext();
		    }
			cursor.close();
			return datas;  		
		}
	}
    
    /**
     * 学期情報のデータベース操作
     * @param Cursor cursor
     * @return Term
     * 処理内容：
     * カーソルを読み出して、情報を返します。
     */
    private Term cursorToValue(Cursor cursor) {
		// Columns are read by position in the order _id, name, start, end. start and end are
		// stored as int, matching the int time values compared in the queries. Any read failure
		// returns the partly filled Term.
		Term value = new Term();
		try{
			value.setId(cursor.getInt(0));
			value.setName(cursor.getString(1));
			value.setStart(cursor.getInt(2));
			value.setEnd(cursor.getInt(3));
		}catch (Exception e){
			return value;
		}
		return value;
	}
}
