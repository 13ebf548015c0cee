/*
 * Lists backup file choices with FileListAdapter's rows unchanged, so only rows of type 2 gain a
 * trailing slash.
 */
package jp.melvono.hiron.StudyManager.gui;

import android.content.Context;

import java.util.ArrayList;

import jp.melvono.hiron.StudyManager.util.FileInfo;

//バックアップファイル選択の一覧（1 上へ、2 フォルダ、3 ファイル、9 新規作成、10 Google Drive）：行は音楽ファイルの一覧と同じ
public class BackupFileListAdapter extends FileListAdapter {

	public BackupFileListAdapter(Context context, ArrayList<FileInfo> objects) {
		super(context, objects);
	}
}
