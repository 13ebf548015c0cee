package jp.melvono.hiron.StudyManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a timer tick broadcast and passes the extras carried in its intent straight to
 * Widget.updateTimer; prev_splittime holds the timer's end time.
 */
public class TimerBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
				// Missing extras fall back to 0, the widget4 layout and -1 for prev_min. A new
				// Widget is made for each broadcast, so only these extras carry state between
				// ticks.
				long prevSplitTime = intent.getLongExtra("prev_splittime",0);
				int appWidgetId = intent.getIntExtra("appWidgetId",0);
				int viewId = intent.getIntExtra("view_id",R.layout.widget4);
				int transColor = intent.getIntExtra("trans_color",0);
				int prevMin = intent.getIntExtra("prev_min",-1);
				(new Widget()).updateTimer(context,appWidgetId,viewId,prevSplitTime,transColor,prevMin);
		}
}
