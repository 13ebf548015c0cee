/*
 * Plain holder for a subject row and its study targets in hours. Daily and weekly targets are
 * floats, while monthly and whole-term targets are ints, so those two hold whole hours only. name
 * starts as an empty string, so display code that never calls setName gets "" rather than null.
 */
package jp.melvono.hiron.StudyManager.database;

/**
 * 科目。id が -1 の行は全科目の目標を持つ。目標は時間単位。
 */
public class Subject {
	private int id;
	private String name = "";
	private float daylyAim;
	private float weeklyAim;
	private int monthlyAim;
	private int totalyAim;
	private int priority;
	/**
	 * Screens color a subject's text only when this is 0 or more; otherwise they use default
	 * colors.
	 */
	private int color; // 色の番号 0〜19、負の値は色なし
	private int backColor;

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

	public float getDaylyAim() {
		return daylyAim;
	}

	public void setDaylyAim(float daylyAim) {
		this.daylyAim = daylyAim;
	}

	public float getWeeklyAim() {
		return weeklyAim;
	}

	public void setWeeklyAim(float weeklyAim) {
		this.weeklyAim = weeklyAim;
	}

	public int getMonthlyAim() {
		return monthlyAim;
	}

	public void setMonthlyAim(int monthlyAim) {
		this.monthlyAim = monthlyAim;
	}

	public int getTotalyAim() {
		return totalyAim;
	}

	public void setTotalyAim(int totalyAim) {
		this.totalyAim = totalyAim;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}
}
