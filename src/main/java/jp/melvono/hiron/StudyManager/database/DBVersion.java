/*
 * Plain holder for one applied update script: row id plus its file name.
 */
package jp.melvono.hiron.StudyManager.database;

/**
 * 適用済みの更新スクリプトのファイル名。
 */
public class DBVersion {
	private long id;
	private String version;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
