/*
 * Reads stopwatch widget values from the received intent's extras and passes them to
 * updateStopwatch on a new Widget instance.
 */
package jp.melvono.hiron.StudyManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StopwatchBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
				long prevSplitTime = intent.getLongExtra("prev_splittime",0);
				int appWidgetId = intent.getIntExtra("appWidgetId",0);
				// Falls back to the widget4 layout when the intent carries no view_id.
				int viewId = intent.getIntExtra("view_id",R.layout.widget4);
				int transColor = intent.getIntExtra("trans_color",0);
				// A missing prev_min reads as -1.
				int prevMin = intent.getIntExtra("prev_min",-1);
				(new Widget()).updateStopwatch(context,appWidgetId,viewId,prevSplitTime,transColor,prevMin);
		}
}
