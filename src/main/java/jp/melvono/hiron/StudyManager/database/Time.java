/*
 * Plain holder for one plan or record row, shared by the timetable, the graph totals and the plan
 * editor. Dates are yyyymmdd ints and times are strings. TimeTableFragment sorts them as text, so
 * they must stay zero-padded.
 */
package jp.melvono.hiron.StudyManager.database;

/**
 * 勉強予定（done = 0）と勉強記録（done = 1）の1件。日付は yyyymmdd、時刻は "HH:MM"、totalTime は分。
 */
public class Time {
	private long id;
	private int subjectId;
	/**
	 * Defaults to -1 so a new instance is unstarted until a date is set.
	 */
	private int startDate = -1; // 負の値は未開始
	private int endDate;
	private int week; // 0 = 毎日、1..7 = 曜日、10 + ビット = 複数の曜日
	private String stime = "";
	private String etime = "";
	/**
	 * Minutes; TimeTableFragment shows it only when done is 1.
	 */
	private long totalTime;
	private int done;
	private String memo = "";
	private int notify = -1; // 開始何分前に通知するか、-1 = 通知なし
	private int notifyId = -1; // アラームの要求コード、-1 = なし
	private int weight;
	private int rating; // 0 = 評価なし、1..5
	/**
	 * Kept as a string even though it holds a count.
	 */
	private String notifyCount = "0"; // 登録したアラームの数

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public int getStartDate() {
		return startDate;
	}

	public void setStartDate(int startDate) {
		this.startDate = startDate;
	}

	public int getEndDate() {
		return endDate;
	}

	public void setEndDate(int endDate) {
		this.endDate = endDate;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public String getStime() {
		return stime;
	}

	public void setStime(String stime) {
		this.stime = stime;
	}

	public String getEtime() {
		return etime;
	}

	public void setEtime(String etime) {
		this.etime = etime;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public int getDone() {
		return done;
	}

	public void setDone(int done) {
		this.done = done;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public int getNotify() {
		return notify;
	}

	public void setNotify(int notify) {
		this.notify = notify;
	}

	public int getNotifyId() {
		return notifyId;
	}

	public void setNotifyId(int notifyId) {
		this.notifyId = notifyId;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getNotifyCount() {
		return notifyCount;
	}

	public void setNotifyCount(String notifyCount) {
		this.notifyCount = notifyCount;
	}
}
