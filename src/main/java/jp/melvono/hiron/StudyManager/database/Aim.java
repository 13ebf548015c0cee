/*
 * Plain holder linking a subject and a term to a target value; GraphLineActivity reads getValue as
 * hours and treats a missing row as target 0.
 */
package jp.melvono.hiron.StudyManager.database;

/**
 * 科目と学期ごとの目標時間。subjectId が -1 なら全科目。
 */
public class Aim {
	private int id;
	private int subjectId;
	private int termId;
	private int value;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}

	public int getTermId() {
		return termId;
	}

	public void setTermId(int termId) {
		this.termId = termId;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
