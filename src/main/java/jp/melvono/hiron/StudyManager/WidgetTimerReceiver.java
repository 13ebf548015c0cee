/*
 * Receiver that runs the version-up check when this app's package is replaced and then, for any
 * broadcast it gets, refreshes the widget timers.
 */
package jp.melvono.hiron.StudyManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.melvono.hiron.StudyManager.util.VersionUp;

public class WidgetTimerReceiver extends BroadcastReceiver {

	//  1.バージョンアップ時の更新処理
	//  2.タイマーの更新のみ
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String act = intent.getAction();
			String packString = intent.getDataString();
			if (Intent.ACTION_PACKAGE_REPLACED.equals(act)) {
				// The data string may be the bare package name or "package:" plus it; a replace of
				// another package returns early, with no timer refresh.
				if (!packString.equals(context.getPackageName()) && !packString.equals("package:" + context.getPackageName())) {
					return;
				}
				VersionUp vu = new VersionUp();
				vu.checkVersionUp(context);
			}
		} catch (Exception e) {
		}
		// Runs for every action, including after an exception above has been swallowed.
		new Widget().updateAllTimers(context);
	}

}
