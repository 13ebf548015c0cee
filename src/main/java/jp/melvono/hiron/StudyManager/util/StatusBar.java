/*
 * Posts and removes a single status-bar notification showing elapsed stopwatch or remaining timer
 * time. The check methods turn an hour/minute/second value into a Japanese message and call show
 * only when the minute differs from the caller's previous minute. show builds a notification that
 * opens the given activity, using the minute as the icon index. Both stopwatch and timer post
 * under notification ID 0, so each new post replaces the last one and cancel removes it.
 */
package jp.melvono.hiron.StudyManager.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import jp.melvono.hiron.StudyManager.StopwatchActivity;
import jp.melvono.hiron.StudyManager.TimerActivity;

public class StatusBar {
	
	public StatusBar(){
	}

	public void stopwatchCheck(Context context, int prevMinute, int hour, int minute, int second) {
		
		// minute is also the icon index, so no notification is posted while the value is unchanged.
		if (prevMinute == minute) return;						//前と同じ値の場合表示しない
		// Zero hours and zero minutes shows the start message. Example: hour=2, minute=0 gives
		// "2時間経過", since minutes outside 1–59 add only "経過".
		if (!(hour < 1 && minute < 1)) {
			String tmp = "";
			if (hour > 0) {
				tmp += String.valueOf(hour) + "時間";
			}
			String time = "";
			if (minute < 60 && minute > 0) {
				time = String.format("%02d", minute) + "分経過";					//表示用の時間の編集
			} else {
				time = "経過";
			}
			tmp += time;
			show(context, StopwatchActivity.class, minute, "ストップウォッチ", tmp);
		} else {
			show(context, StopwatchActivity.class, minute, "ストップウォッチ", "スタート！");
		}
	}

	public void timerCheck(Context context, int prevMinute, int hour, int minute, int second) {

		if (prevMinute == minute) return;						//前と同じ値の場合表示しない
		// Remaining seconds above 1 keep the countdown message at 0 hours 0 minutes: hour=0,
		// minute=0, second=30 gives "残り01分を切りました"; otherwise the finish message is posted.
		if (!(hour < 1 && minute < 1) || second > 1 ) {
			String time1 = "残り";
			if (hour > 0) {
				time1 += String.valueOf(hour) + "時間";
			}
			String time2 = "";
			if (59 > minute) {
				// The minute is shown one higher because it reads as remaining time falling under
				// that mark. Example: hour=1 and minute=29 gives "残り1時間30分を切りました".
				time2 = String.format("%02d", minute + 1) + "分を切りました";	//表示用の時間の編集
			} else {
				// When minute is 59 or more, the message rounds up to the next whole hour.
				time1 = "残り" + String.valueOf(hour + 1) + "時間";
				time2 = "を切りました";				
			}
			new StatusBar().show(context, TimerActivity.class, minute, "タイマー", time1 + time2);
		} else {
			new StatusBar().show(context, TimerActivity.class, minute, "タイマー", "終了！お疲れ様でした。");
		}
	}
	
	
	@SuppressWarnings("deprecation")
	public void show(Context context, Class<?> cls, int icon, String title, String text) {
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per activity class,
        // updating it rather than adding another.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        // From API 26 the builder takes a channel ID, which must match the channel created below
        // before notify.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        	//※ここでChannelIDを設定する必要がある 
        	builder = new Notification.Builder(context, "10000");
        } else {
        	builder = new Notification.Builder(context);
        }
		builder.setSmallIcon(new Icon().getIcon(icon));				//アイコンの取得
		builder.setContentTitle(title)
			.setContentText(text)
	    	.setAutoCancel(false)
	    	.setSound(null)
	    	.setContentIntent(contentIntent);
        //通知領域に表示する文字列を渡す
        //タップされたら指定のアクティビティを開く
		
		NotificationManager notificationManager;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// The channel uses low importance and no vibration, so the minute-by-minute updates
			// make no sound; it is created on every call so it exists before notify.
			NotificationChannel channel = new NotificationChannel("10000", "時間経過通知", NotificationManager.IMPORTANCE_LOW);
			channel.enableLights(true);
			channel.setLightColor( Color.RED );
			channel.enableVibration(false);
	        notificationManager.createNotificationChannel(channel);	}
        Notification notify = builder.build();
        notificationManager.notify(0,notify);

	}

	public void cancel(Context context) {
		NotificationManager notificationManager;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
	}
}
