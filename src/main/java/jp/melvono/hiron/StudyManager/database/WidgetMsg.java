/*
 * Plain holder for a countdown target: id, target text (empty by default) and a yyyymmdd day.
 */
package jp.melvono.hiron.StudyManager.database;

/**
 * ウィジェットのカウントダウン目標。日付は yyyymmdd。
 */
public class WidgetMsg {
	private int id;
	private String target = "";
	private int date;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}
}
