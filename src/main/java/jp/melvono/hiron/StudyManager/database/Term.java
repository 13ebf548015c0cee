/*
 * Plain holder for a term: id, display name (empty by default) and yyyymmdd start and end days,
 * which GraphLineActivity splits with / and %.
 */
package jp.melvono.hiron.StudyManager.database;

/**
 * 学期。開始と終了は yyyymmdd。
 */
public class Term {
	private int id;
	private String name = "";
	private int start;
	private int end;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
