/*
 * Handles the alarm broadcasts that remind the user of timetable entries and plans. onReceive
 * loads the plan record named by the intent's id and posts a notification through
 * showNewNotification when the record's week value is 0 or MyWeek.isWeek accepts today. Once
 * today's yyyymmdd number reaches the intent's stop value, it rebuilds the alarm's PendingIntent
 * and cancels the alarm, whether or not a notification was shown. checkSetting, called with an
 * Activity, reports whether the OS lets the app notify, and opens the system settings screen when
 * it does not.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;

import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyWeek;
import jp.melvono.hiron.StudyManager.util.Sound;

//時間割&予定:リマインダーブロードキャストレシーバー
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // アラームからタイトルとIDを取得
        String title = intent.getStringExtra("title");
        int id = intent.getIntExtra("id", 0);
        // The stop value is compared as a yyyymmdd integer. When the extra is absent it defaults
        // to 0, and since today is always positive, the alarm is then cancelled on its first
        // firing.
        int lastDate = intent.getIntExtra("stop", 0);
        // 通知表示
        String time = "";
        Boolean notify = false;
        Calendar calender = Calendar.getInstance();
        // The hour is space-padded to two characters and the minute zero-padded, with a trailing
        // space, so 9:05 becomes " 9:05 ". This string prefixes the notification text.
        time = String.format("%2d:%02d ",
                calender.get(Calendar.HOUR_OF_DAY),
                calender.get(Calendar.MINUTE));
        // Calendar.MONTH is zero-based, hence the +1. Padding month and day to two digits makes
        // the number grow with the date (a month index of 2 becomes "03"), so the >= test against
        // lastDate works as a date comparison.
        int today = Integer.parseInt(String.format("%4d%02d%02d",
                calender.get(Calendar.YEAR),
                calender.get(Calendar.MONTH) + 1,
                calender.get(Calendar.DAY_OF_MONTH)));
        // 現在日時を取得
        int week = calender.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Moving Sunday to 8 and then
        // subtracting 1 gives Monday 1 through Saturday 6, and Sunday 7.
        if (Calendar.SUNDAY == week)
            week = 8;
        week -= 1;
        // プランを取得
        TimeDataSource data = new TimeDataSource(context);
        // The data source is opened only for this lookup. If getNotify yields null, no
        // notification is shown, but the stop check below still runs.
        data.open();
        Time time_data = data.getNotify(id);
        data.close();
        // 通知を表示する
        if (time_data != null) {
            // A stored week of 0 means every day; any other value is matched against today's 1–7
            // index by MyWeek.isWeek.
            if (time_data.getWeek() == 0 || MyWeek.isWeek(time_data.getWeek(), week))
                notify = true;
            if (notify) {
                showNewNotification(context, title, time_data, time);
            }
        }
        // 最終日を過ぎている場合、自動削除する
        if (today >= lastDate) {
            // AlarmManager.cancel matches by request code and Intent.filterEquals, which compares
            // the type among other fields. The type and request code are both set to the id so the
            // rebuilt PendingIntent equals one registered the same way.
            intent.setType(String.valueOf(id));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // アラームを解除する
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * The plan id, cast to int, serves as both the PendingIntent request code and the notification
     * id. Each plan therefore gets its own tap target opening PlanEditActivity, and a later
     * reminder for the same plan replaces the earlier one. FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing PendingIntent.
     */
    public void showNewNotification(Context context, String title, Time time, String clock){
        // PendingIntentを作成
        Intent intent = new Intent(context, PlanEditActivity.class);
        intent.putExtra("id", (int) time.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) time.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notice;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This channel id must equal the one created below and the one read in
            // isNotificationEnabled.
            notice = new Notification.Builder(context,"10001");
        }else{
            // バイブレーションとサウンドを鳴らす
            Sound.pinpon(context);
            notice = new Notification.Builder(context);
        }
        notice.setSmallIcon(R.drawable.ic_launcher);
        notice.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        notice.setContentTitle(title)
                .setContentText(clock+context.getString(R.string.app_name)+"による通知でした。")
                .setAutoCancel(false)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset its importance, lights or
            // vibration. Changes to these values therefore only take effect where the channel does
            // not exist yet.
            NotificationChannel channel = new NotificationChannel("10001","予定通知",NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});
            notificationManager.createNotificationChannel(channel);
        }
        // Notificationの表示
        notificationManager.notify((int)time.getId(), notice.build());
    }

    //OSのプッシュ通知設定確認用メソッド
    public Boolean checkSetting(Activity activity,Context context){
        // Returns isNotificationEnabled's result unchanged. On false it also shows a toast and
        // opens the settings screen; on true it shows a confirmation toast.
        Boolean flag = isNotificationEnabled(activity,context);
        if(!flag){
            Toast.makeText(context, "通知設定がOFFです", Toast.LENGTH_LONG).show();
            //PUSH通知がOFFなので設定画面へ誘導する
            showSetting(activity,context);
        }else{
            Toast.makeText(context, "通知設定しました", Toast.LENGTH_LONG).show();
        }
        return flag;
    }

    /**
     * Starts from true, so notifications count as enabled below Android N, where no check is made,
     * and whenever a lookup throws. On O and later, the app-wide switch is checked first, then the
     * channel's importance. A channel that does not exist yet leaves the app-wide result in place.
     */
    private boolean isNotificationEnabled(Activity activity,Context context) {
        boolean flg = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                NotificationManager manager = activity.getSystemService(NotificationManager.class);
                flg = manager.areNotificationsEnabled();
                if (flg) {
                    NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("10001");
                    if (channel != null) {
                        flg = (channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
                    }
                }
            } catch (Exception e) {
                flg = true;
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                flg = activity.getSystemService(NotificationManager.class).areNotificationsEnabled();
            } catch (Exception e) {
                flg = true;
            }
        }
        return flg;
    }
    //OSの通知設定画面を開く
    private  void showSetting(Activity activity,Context context){
        Intent intent = new Intent();
        // app_package and app_uid are the extras read by settings screens before Android O;
        // android.provider.extra.APP_PACKAGE is Settings.EXTRA_APP_PACKAGE, used from O on.
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.putExtra("app_package", activity.getPackageName());
        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Reached when no activity handles the notification-settings action; opens the app's
            // details page instead.
            context.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
