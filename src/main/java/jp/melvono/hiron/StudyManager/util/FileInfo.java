/*
 * A mutable pair of a name and a caller-defined row type.
 */
package jp.melvono.hiron.StudyManager.util;

/**
 * ファイル選択の一覧の1行。type は呼び出し元ごとの種類（上へ、フォルダ、ファイルなど）。
 */
public class FileInfo {
	public String filename;
	public int type;
}
