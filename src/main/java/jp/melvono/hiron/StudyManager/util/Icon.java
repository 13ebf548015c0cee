/*
 * Returns the launcher icon whatever minute count is passed.
 */
package jp.melvono.hiron.StudyManager.util;

import jp.melvono.hiron.StudyManager.R;

/**
 * 経過時間の通知に使う小さなアイコン
 */
public class Icon {
	public int getIcon(int minute) {
		return R.drawable.ic_launcher;
	}
}
