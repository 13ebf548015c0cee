/*
 * Receives a broadcast and registers again, with AlarmManager, every notification alarm the
 * database holds. onReceive stops early only when a package-replaced broadcast names another
 * package. Otherwise setAllAlarm reads the notify plans through TimeDataSource and passes each one
 * to setAlarm. setAlarm parses the plan's eight-digit dates and "h:mm" start time into Calendars
 * and builds an intent for AlarmBroadcastReceiver with title, stop and id extras. It then sets a
 * one-shot alarm when the start and end dates are equal, or a daily repeating alarm when they
 * differ.
 */
package jp.melvono.hiron.StudyManager.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.AlarmBroadcastReceiver;
import jp.melvono.hiron.StudyManager.R;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;

public class WakeUp extends BroadcastReceiver {
	@Override
	public void onReceive(Context mContext, Intent mIntent) {
    	// data is dereferenced only for package-replaced broadcasts; any exception here, such as a
    	// null data string, is swallowed and the alarms are still reset.
    	try {
			// パッケージ情報を取得
			String packageName = mContext.getPackageName();

			// ツールに関する情報を取得
			String action = mIntent.getAction();
			String data = mIntent.getDataString();

			// パッケージ置換時、自パッケージでなければ即終了する
			if (Intent.ACTION_PACKAGE_REPLACED.equals(action) && !data.equals("package:" + packageName)) {
				return;
			}
		} catch (Exception e) {
			// 特に何もしない
		}

		// アラームを再設定する
		setAllAlarm(mContext);
	}
	
	/**
	 * 現在のアラーム情報（DB登録内）を全て取得し、1件毎にアラームを登録する処理
	 * @param mContext
	 */
	public static void setAllAlarm(Context mContext) {
		// アラーム情報をDBから取得
		TimeDataSource timeds = new TimeDataSource(mContext);
		timeds.open();
		// The source is closed before the loop because setAlarm opens its own TimeDataSource for
		// plans that have no notify id.
		List<Time> times = timeds.getNotifyPlans();
		timeds.close();
		for(int i=0;i<times.size();i++) {
			// 1件ずつアラートを設定する
			setAlarm(mContext, times.get(i));
		}
	}
	
	/**
	 * 1件のアラーム情報をもとにアラーム登録する処理
	 * @param mContext
	 * @param plan アラーム情報
	 */
	public static void setAlarm(Context mContext, Time plan) {
		// 現在時刻と比較して過去の場合は登録しない
		Calendar now = Calendar.getInstance();
		Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();
		// If parsing fails, the exception is swallowed and every field not yet set keeps the
		// current time, so the comparisons below still run on those values.
		try {
			String sDate = String.valueOf(plan.getStartDate());
			String[] sTime = String.valueOf(plan.getStime()).split(":");
			// Dates are read as yyyymmdd digits with a 1-based month, hence the month-1 when the
			// Calendar is set.
			int s_year = Integer.parseInt(sDate.substring(0, 4));
			int s_month = Integer.parseInt(sDate.substring(4, 6));
			int s_day = Integer.parseInt(sDate.substring(6, 8));
			int s_hour = Integer.parseInt(sTime[0]);
			int s_min = Integer.parseInt(sTime[1]);
			startTime.set(s_year, s_month-1, s_day);
			// Hours of 24 to 47 are allowed: "25:30" becomes 1:30 on the day after the start date.
			if(s_hour < 24) {
				// 0:00 ～ 23:59 の場合
				startTime.set(Calendar.HOUR_OF_DAY,s_hour);
			} else {
				// 24:00 ～ 47:59 の場合(開始日時を1日ずらして設定する)
				startTime.add(Calendar.DAY_OF_MONTH,1);
				startTime.set(Calendar.HOUR_OF_DAY,(s_hour-24));
			}
			startTime.set(Calendar.MINUTE,s_min);
			// The alarm fires the notify minutes and 30 seconds early. The seconds are never set, so
			// they come from the clock: 9:00 with notify 10 gives 8:49:30 plus the current second.
			startTime.add(Calendar.MINUTE, (-1 * plan.getNotify()));
			startTime.add(Calendar.SECOND, -30);
			
			String eDate = String.valueOf(plan.getEndDate());
			int e_year = Integer.parseInt(eDate.substring(0, 4));
			int e_month = Integer.parseInt(eDate.substring(4, 6));
			int e_day = Integer.parseInt(eDate.substring(6, 8));
			endTime.set(e_year, e_month-1, e_day);
			// The unshifted hour is used here; with the default lenient Calendar, 25 rolls over to
			// 1:00 on the following day.
			endTime.set(Calendar.HOUR_OF_DAY,s_hour);
			endTime.set(Calendar.MINUTE,s_min);
		} catch (Exception e) {
			// 処理なし
		}

		Intent alarm_intent = new Intent(mContext, AlarmBroadcastReceiver.class);
		
		SubjectDataSource subjectds = new SubjectDataSource(mContext);
		subjectds.open();
		Subject subjectItems = subjectds.getSubjectInfo(plan.getSubjectId());
		subjectds.close();
		
		if (plan.getNotify() == 0) {
			alarm_intent.putExtra("title", mContext.getString(R.string.wakeup_message1) + subjectItems.getName() + mContext.getString(R.string.wakeup_message2));
		} else {
			alarm_intent.putExtra("title", mContext.getString(R.string.wakeup_message1) + subjectItems.getName() + mContext.getString(R.string.wakeup_message3) + plan.getNotify() + mContext.getString(R.string.wakeup_message4));
		}
		alarm_intent.putExtra("stop", plan.getEndDate());

		// 通知IDの存在チェック
		int alarmId = plan.getNotifyId();
		// A negative id means none is assigned yet; the next id is the stored maximum plus one, so
		// a maximum of 4 gives 5.
		if(alarmId < 0) {
			// DB登録データにない場合は、通知ID作成と更新
			TimeDataSource timedb = new TimeDataSource(mContext);
			timedb.open();
			int maxAlarmId = timedb.getMaxNotifyId();
			alarmId = maxAlarmId + 1;
			plan.setNotifyId(alarmId);
			timedb.close();
		}
		// The id is both the PendingIntent request code and the intent type, so under
		// Intent.filterEquals each plan's alarm is distinct and FLAG_CANCEL_CURRENT replaces only
		// its own earlier alarm.
		alarm_intent.putExtra("id", alarmId);
		// 通知IDをTypeにも設定する
		alarm_intent.setType(String.valueOf(alarmId));

		// With equal dates the alarm fires once, and only if its time is still ahead.
		if(plan.getStartDate() == plan.getEndDate()) {
			// 繰り返し設定がない場合
			if(startTime.compareTo(now) > 0) {
	    		// 現在日時より未来の場合のみ
				 PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, alarmId, alarm_intent, PendingIntent.FLAG_CANCEL_CURRENT); 	     	// Getting a reference to the System Service ALARM_SERVICE     	
				 ((AlarmManager)mContext.getSystemService( Context.ALARM_SERVICE )).set (AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pendingIntent);

				 plan.setNotifyCount("1");
			}
		} else {
			// 繰り返し設定がある場合
			if(endTime.compareTo(now) > 0) {
	    		// 終了日時が現在日時よりも未来の場合のみ
	    		// 開始日時-通知時間が現在時刻よりも過去の場合
				if(startTime.compareTo(now) < 0) {
				    // カレンダー日付を開始日時から現在日付に変更
					startTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
					// The start is moved to today's date at the same clock time. For example, at
					// 10:00 an 8:49 alarm has already passed today, so the first trigger is
					// tomorrow at 8:49, and it then repeats daily.
					if(startTime.compareTo(now) < 0) {
						// 上記処理で現在になってもまだ現在日時より過去の場合、1日先に設定
						startTime.add(Calendar.DATE,+1);
					}
				}

				// 登録
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, alarmId, alarm_intent, PendingIntent.FLAG_CANCEL_CURRENT); 				 ((AlarmManager)mContext.getSystemService( Context.ALARM_SERVICE )).setRepeating (AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
				 plan.setNotifyCount("1");
			}
		}
	}
}
