/*
 * Widget provider that redraws each of its widgets from the settings WidgetConfigure stored for
 * that id, picking the main layout by API level and transparency and handing all drawing to
 * drawWidgetContents in the base provider. On deletion it cancels each removed widget's alarm,
 * refreshes the remaining timers and then runs the base deletion handling.
 */
package jp.melvono.hiron.StudyManager;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import jp.melvono.hiron.StudyManager.util.WidgetTimer;

public class WidgetProvider2 extends WidgetBaseProvider {
	// 起動時などの更新
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			int type = WidgetConfigure.loadSettings(context, appWidgetId);
			int msgId =  WidgetConfigure.loadWidget(context, appWidgetId);
			Boolean trans = WidgetConfigure.isTransMode(context, appWidgetId);
			int color = WidgetConfigure.loadTransColor(context, appWidgetId);
			int layout = R.layout.widget4;
			// From API 14 the list-view variant of the layout is used.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				layout = R.layout.widget4_listview;
			}
			int no_res = R.layout.widget_noplan;
			int at_res = R.layout.widget_madeato;
			// Transparent mode swaps the main layout and both fallback layouts for their
			// transparent versions; the colour code is passed on separately.
			if( trans ) {
				layout = R.layout.widget4t;
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
					layout = R.layout.widget4t_listview;
				}
				no_res = R.layout.widget_noplant;
				at_res = R.layout.widget_madeatot;
			}
			RemoteViews views = new RemoteViews(context.getPackageName(), layout);

			drawWidgetContents(context, views, layout, appWidgetManager, appWidgetId, no_res, at_res, type, msgId, trans, color);
		}
	}

	// 削除時のタイマー処理
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			WidgetTimer timer = new WidgetTimer();
			timer.deleteAlarm(context, appWidgetId);
		}
		// Timers are refreshed after the alarms of the removed widgets are cancelled.
		new Widget().updateAllTimers(context);
		super.onDeleted(context, appWidgetIds);
	}
}
