package jp.melvono.hiron.StudyManager.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.melvono.hiron.StudyManager.WidgetConfigure;
import jp.melvono.hiron.StudyManager.WidgetUpdateReceiver;

/**
 * ウィジェットの各種情報の処理クラス
 */
public class WidgetTimer {
	/**
	 * アラームを設定する処理
	 * 
	 * @param mContext
	 * @param mAppWidgetId
	 */
	public void setAlarm(Context mContext, int mAppWidgetId) {
		// A msg_id of 0 means the widget has no saved configuration, so no alarm is set.
		int msg_id = WidgetConfigure.loadWidget(mContext, mAppWidgetId);
		// ウィジェットが未登録の場合、処理を終了する
		if(msg_id == 0) return;

		// ウィジェットを更新するアラームを設定する
		PendingIntent pendingIntent = getPendingAlarmIntent(mContext, mAppWidgetId);
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

		// アラームする時刻を指定する
		Calendar calendar = Calendar.getInstance();
		// 設定からアラーム時刻を取得
		int hour = MyPref.loadUpdateHour(mContext); // アラーム時刻
		// 現在時刻を取得
		int now = calendar.get(Calendar.HOUR_OF_DAY);
		// アラーム時刻と比較して、設定時刻を決定する
		calendar.setTimeInMillis(System.currentTimeMillis());
		// At or after the update hour, the alarm goes to tomorrow: hour 6 at 6:30 gives 6:00:05
		// the next day.
		if(now >= hour) {
			// 現在時刻の方が進んでいる場合は翌日設定する
			calendar.add(Calendar.DAY_OF_YEAR , +1);
		}
		// アラーム時刻を設定する
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		// These are octal literals, equal to 0 and 5; the alarm lands five seconds past the hour.
		calendar.set(Calendar.MINUTE, 00);
		calendar.set(Calendar.SECOND, 05);

		// アラームを設定する
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	/**
	 * アラームを削除する処理
	 * 
	 * @param mContext
	 * @param mAppWidgetId
	 */
	public void deleteAlarm(Context mContext, int mAppWidgetId) {
		// アラームの設定を解除する
		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getPendingAlarmIntent(mContext, mAppWidgetId);
		// Cancelling needs the same widget id request code and intent as when it was set; the
		// PendingIntent itself is then cancelled too.
		alarmManager.cancel(pendingIntent);
		pendingIntent.cancel();

		// DBからウィジェットの設定を削除する
		WidgetConfigure.deleteWidget(mContext, mAppWidgetId);
	}

	/**
	 * ＜private＞ PendingIntentを取得
	 * 
	 * @param mContext
	 *            コンテキスト
	 * @param mAppWidgetId
	 *            ウィジェットID
	 * @return PendingIntent
	 */
	private PendingIntent getPendingAlarmIntent(Context mContext, int mAppWidgetId) {
		// Intent をセットする
		Intent intent = new Intent(mContext, WidgetUpdateReceiver.class);
		// The widget id as request code gives one alarm per widget, and FLAG_CANCEL_CURRENT
		// replaces any earlier PendingIntent for that widget.
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// ウィジェットIDをセットしてIntentを作成する
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

		// PendingIntentを作成する
		return PendingIntent.getBroadcast(mContext, mAppWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
