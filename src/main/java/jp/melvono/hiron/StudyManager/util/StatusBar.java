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

	public void stopwatchCheck(Context context, int o_id, int st, int ot, int flg) {
		
		// ot is also the icon index, so no notification is posted while the value is unchanged.
		if (o_id == ot) return;						//前と同じ値の場合表示しない
		if (!(st < 1 && ot < 1)) {
			String tmp = "";
			if (st > 0) {
				tmp += String.valueOf(st) + "時間";
			}
			String time = "";
			if (ot < 60 && ot > 0) {
				time = String.format("%02d", ot) + "分経過";					//表示用の時間の編集
			} else {
				time = "経過";
			}
			tmp += time;
			show(context, StopwatchActivity.class, ot, "ストップウォッチ", tmp);
		} else {
			show(context, StopwatchActivity.class, ot, "ストップウォッチ", "スタート！");
		}
	}

	public void timerCheck(Context context, int o_id, int st, int ot, int flg) {

		if (o_id == ot) return;						//前と同じ値の場合表示しない
		if (!(st < 1 && ot < 1) || flg > 1 ) {
			String time1 = "残り";
			if (st > 0) {
				time1 += String.valueOf(st) + "時間";
			}
			String time2 = "";
			if (59 > ot) {
				// The minute is shown one higher because it reads as remaining time falling under
				// that mark. Example: st=1 and ot=29 gives "残り1時間30分を切りました".
				time2 = String.format("%02d", ot + 1) + "分を切りました";	//表示用の時間の編集
			} else {
				// When ot is 59 or more, the message rounds up to the next whole hour.
				time1 = "残り" + String.valueOf(st + 1) + "時間";
				time2 = "を切りました";				
			}
			new StatusBar().show(context, TimerActivity.class, ot, "タイマー", time1 + time2);
		} else {
			new StatusBar().show(context, TimerActivity.class, ot, "タイマー", "終了！お疲れ様でした。");
		}
	}
	
	
	@SuppressWarnings("deprecation")
	public void show(Context context, Class<?> cls, int icon, String title, String time2) {
		Intent intent = new Intent(context, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder m_makenotification;
        // On SDK 26 and above, the builder's channel id must match the channel created below, or
        // the notification is not shown.
        if(android.os.Build.VERSION.SDK_INT >= 26){
        	//※ここでChannelIDを設定する必要がある 
        	m_makenotification = new Notification.Builder(context, "10000");
        } else {
        	m_makenotification = new Notification.Builder(context);
        }
		m_makenotification.setSmallIcon(new Icon().getIcon(icon));				//アイコンの取得
		m_makenotification.setContentTitle(title)
			.setContentText(time2)
	    	.setAutoCancel(false)
	    	.setSound(null)
	    	.setContentIntent(contentIntent);
        //通知領域に表示する文字列を渡す
        //タップされたら指定のアクティビティを開く
		
		NotificationManager notMagnament;
		notMagnament = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if(android.os.Build.VERSION.SDK_INT >= 26){
			NotificationChannel channel = new NotificationChannel("10000", "時間経過通知", NotificationManager.IMPORTANCE_LOW);
			channel.enableLights(true);
			channel.setLightColor( Color.RED );
			channel.enableVibration(false);
	        notMagnament.createNotificationChannel(channel);	}
        Notification notify = m_makenotification.build();
        // Id 0 means each call replaces the previous notification instead of stacking.
        notMagnament.notify(0,notify);

	}

	public void cancel(Context context) {
		NotificationManager notMagnament;
		notMagnament = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		int SthID = 0;
		notMagnament.cancel(SthID);
	}
}
