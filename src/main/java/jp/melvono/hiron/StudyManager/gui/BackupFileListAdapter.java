package jp.melvono.hiron.StudyManager.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.melvono.hiron.StudyManager.R;
import jp.melvono.hiron.StudyManager.util.FileInfo;

//バックアップファイル選択の一覧（1 上へ、2 フォルダ、3 ファイル、9 新規作成、10 Google Drive）
public class BackupFileListAdapter extends ArrayAdapter<FileInfo> {

	public BackupFileListAdapter(Context context, ArrayList<FileInfo> objects) {
		super(context, R.layout.list_row_line, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_line, parent, false);
		}

		FileInfo item = getItem(position);
		String name = item.filename;
		// フォルダは名前の後ろに「/」を付ける
		if(item.type == 2) {
			name = name + "/";
		}
		((TextView)convertView).setText(name);

		return convertView;
	}
}
