/*
 * Receiver that redraws all widgets on any broadcast it receives, whatever its action.
 */
package jp.melvono.hiron.StudyManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context c, Intent intent) {
		new Widget().updateAllWidgets(c);
	}
}
