/*
 * Plain holder for a purchase record of another app: id, name, a status where 2 means ads removed,
 * and a time value.
 */
package jp.melvono.hiron.StudyManager.database;

/**
 * 別アプリの購入情報。status 2 は広告の削除。
 */
public class Account {
	private int id;
	private String name;
	private int status;
	private int time;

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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
