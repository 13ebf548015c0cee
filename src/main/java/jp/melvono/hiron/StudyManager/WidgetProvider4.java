/*
 * Widget provider that redraws each of its widgets from the settings WidgetConfigure stored for
 * that id and hands the drawing to drawWidgetContents in the base provider. The main layouts match
 * WidgetProvider2; only the layouts passed as no_res and at_res differ. On deletion it cancels
 * each removed widget's alarm, refreshes the remaining timers and then runs the base deletion
 * handling.
 */
package jp.melvono.hiron.StudyManager;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import jp.melvono.hiron.StudyManager.util.WidgetTimer;

public class WidgetProvider4 extends WidgetBaseProvider {
	// 起動時などの更新
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			int type = WidgetConfigure.loadSettings(context, appWidgetId);
			int msgId =  WidgetConfigure.loadWidget(context, appWidgetId);
			int color =  WidgetConfigure.loadTransColor(context, appWidgetId);
			Boolean trans = WidgetConfigure.isTransMode(context, appWidgetId);
			int layout = R.layout.widget4;
			// From API 14 the list-view variant of the layout is used.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
				layout = R.layout.widget4_listview;
			}
			int no_res = R.layout.widget_noplan2;
			int at_res = R.layout.widget_madeato2;
			// Transparent mode swaps the main layout and both fallback layouts for their
			// transparent versions.
			if( trans ) {
				layout = R.layout.widget4t;
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
					layout = R.layout.widget4t_listview;
				}
				no_res = R.layout.widget_noplan2t;
				at_res = R.layout.widget_madeato2t;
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
