/*
 * Persists the app's settings and the running state of its timer and stopwatch as key/value pairs
 * in the default SharedPreferences, through static save and load helpers. Most helpers fetch the
 * preferences afresh, and writers commit synchronously before returning. The four timer and
 * stopwatch state writers then call updateAllWidgets on a new Widget. The stopwatch also keeps a
 * reference pair of boot-relative and wall-clock times, which loadStopwatchTime compares with the
 * current clocks to shift the stored time when they drift apart. Because keys are literal strings
 * repeated in each save and load pair, renaming a key in one method alone leaves its partner
 * reading the default.
 */
package jp.melvono.hiron.StudyManager.util;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import jp.melvono.hiron.StudyManager.Widget;
import jp.melvono.hiron.StudyManager.database.Account;
import jp.melvono.hiron.StudyManager.database.AccountDataSource;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;

import twitter4j.auth.AccessToken;

/**
 * Every member except setRestore is static, so callers use the class without an instance;
 * setRestore alone needs one.
 */
public class MyPref {
	
	/**
	 * Intent action sent by sendBroadcast; a receiver only gets it if it registers for this exact
	 * string.
	 */
	private static final String ACTION_REFLESH = "jp.melvono.hiron.StudyManager.ACTION_REFLESH";

	/**
	 * The key is built from the id, so each id has its own entry: id 3 is stored under "height3".
	 */
	public static void saveHeight(Context context,int id,int height){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("height"+String.valueOf(id), height);
		// commit writes to disk on the calling thread and returns success as a boolean, which this
		// method ignores.
		editor.commit();
	}
	
	public static int loadHeight(Context context,int id){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns -40 when no height has been saved for this id.
		int height = pref.getInt("height"+String.valueOf(id), -40);
		
		return height;
	}

	//タイマーの鳴動時間を保存
	public static void saveTimer(Context context,int timer){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Only the key "timer_default" is touched; loadTimer falls back to 60 when it was never
		// written.
		editor.putInt("timer_default", timer);
		editor.commit();
	}
	
	//鳴動時間を読み込む
	public static int loadTimer(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int timer = pref.getInt("timer_default", 60);
		
		return timer;
	}

	//鳴動ステータスを保存する
	public static void saveTimerStatus(Context context,int working){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Updates only the working flag and leaves the other timer_* keys as they are.
		editor.putInt("timer_working", working);
		
		// Committing before the widget update means any preference read made by updateAllWidgets
		// already sees the new value.
		editor.commit();

		Widget widget = new Widget();
		widget.updateAllWidgets(context);
	}
	
	//鳴動の情報を保存する
	public static void saveTimerStatus(Context context,long start,long stop,int reset,int working,Boolean status,long plan_id,int study_time,int subject_id,String study_memo,int start_date,String start_time){
		// All eleven values go through one editor and one commit, so they are stored together;
		// each loader below reads its key back with its own default.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("timer_start", start);
		editor.putLong("timer_stop", stop);
		editor.putInt("timer_reset", reset);
		editor.putInt("timer_working", working);
		editor.putBoolean("timer_status", status);
		editor.putLong("timer_plan_id", plan_id);
		editor.putInt("timer_study_time", study_time);
		editor.putInt("timer_subject_id", subject_id);
		editor.putString("timer_study_memo", study_memo);
		editor.putInt("timer_start_date", start_date);
		editor.putString("timer_start_time", start_time);
		
		editor.commit();

		// Runs after commit for the same reason as in the single-value overload.
		Widget widget = new Widget();
		widget.updateAllWidgets(context);
	}
	
	//スタートの日時を読み込む
	public static Long loadStartTime(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// getLong yields a primitive that is boxed here, so the result is never null; it is 0 when
		// no start has been saved.
		Long timer = pref.getLong("timer_start", 0);
		
		return timer;
	}

	//ストップの日時を読み込む
	public static Long loadStopTime(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Long timer = pref.getLong("timer_stop", 0);
		
		return timer;
	}
	
	//リセットの日時を読み込む
	public static int loadTimerResetTime(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0, like most other timer_* keys.
		int reset = pref.getInt("timer_reset", 0);
		
		return reset;
	}
	//ステータスを読み込む
	public static int loadTimerWorking(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to -1 rather than 0, so a timer whose state was never saved reads as -1.
		int working = pref.getInt("timer_working", -1);
		
		return working;
	}
	//ステータスを読み込む
	public static Boolean loadTimerStatus(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when nothing has been saved.
		Boolean status = pref.getBoolean("timer_status", true);
		
		return status;
	}
	//プランIDを読み込む
	public static Long loadTimerPlanId(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Long plan_id = pref.getLong("timer_plan_id", 0);
		
		return plan_id;
	}
	//勉強時間を読み込む
	public static int loadTimerStudyTime(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int study_time = pref.getInt("timer_study_time", 0);
		
		return study_time;
	}	
	//科目IDを読み込む
	public static int loadTimerSubjectId(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int subject_id = pref.getInt("timer_subject_id", 0);
		
		return subject_id;
	}	
	//勉強メモを読み込む
	public static String loadTimerStudyMemo(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no memo is stored; Android treats putting a null string as a removal,
		// so saving a null memo also leads here to null.
		String study_memo = pref.getString("timer_study_memo", null);
		
		return study_memo;
	}	
	//startDateを読み込む
	public static int loadTimerStartDate(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int start_date = pref.getInt("timer_start_date", 0);
		
		return start_date;
	}	
	//starttimeを読み込む
	public static String loadTimerStartTime(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Null when no start time string has been saved, as with the memo.
		String start_time = pref.getString("timer_start_time", null);
		
		return start_time;
	}	
	
	//ストップウォッチの情報を保存する
	public static void saveStopwatchStatus(Context context,long time,long splittime,int working,Boolean status,long plan_id,int subject_id,String study_memo,int start_date,String start_time){

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Exactly one of the two time keys is written: status true stores sw_time, false stores
		// sw_splittime, and the other keeps its previous value.
		if(status){
			editor.putLong("sw_time", time);
		}
		else{
			editor.putLong("sw_splittime", splittime);
		}
		editor.putInt("sw_working", working);
		editor.putBoolean("sw_status", status);
		editor.putLong("sw_plan_id", plan_id);
		editor.putInt("sw_subject_id", subject_id);
		editor.putString("sw_study_memo", study_memo);
		editor.putInt("sw_start_date", start_date);
		editor.putString("sw_start_time", start_time);
		
		// All fields written above land in one commit, before the widgets are updated.
		editor.commit();

		Widget widget = new Widget();
		widget.updateAllWidgets(context);
	}
	//ストップウォッチのステータスを更新
	public static void saveStopwatchStatus(Context context,int working){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Only the working value is changed here; the time and split keys are left alone.
		editor.putInt("sw_working", working);
		
		//基準時刻が未保存なら現在時刻を保存
		Long now_elapsed = SystemClock.elapsedRealtime();
		Long date = new Date().getTime();
		
		// -1 is the marker for "no reference saved yet"; any saved elapsed time is non-negative.
		Long elapsedRealtime = pref.getLong("elapsedRealtime",-1);
		
		if(elapsedRealtime < 0){
			// resetStopwatchTime commits the two reference keys through its own editor; they are
			// different keys from the working value, so both writes persist.
			MyPref.resetStopwatchTime(context, now_elapsed, date);
		}
		
		// This commit stores the working value after the reference pair may already have been
		// committed.
		editor.commit();

		Widget widget = new Widget();
		widget.updateAllWidgets(context);
	}

	//ストップウォッチの時間を取得し、時計のずれが大きい場合は補正する
	public static Long loadStopwatchTime(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Reference boot-relative time saved by resetStopwatchTime, or -1 if none.
		Long elapsedRealtime = pref.getLong("elapsedRealtime",-1);
		Long now_elapsed = SystemClock.elapsedRealtime();
		// Reference wall-clock time in milliseconds saved alongside it, or -1 if none.
		Long elapsedRealtimeDate = pref.getLong("elapsedRealtimeDate",-1);
		Long date = new Date().getTime();
		
		// Rearranged, drift is (now_elapsed - elapsedRealtime) - (date - elapsedRealtimeDate): how
		// much further the boot clock moved than the wall clock since the reference. Example:
		// reference 1,000,000 / 5,000,000, now 1,060,000 / 5,030,000 gives 4,000,000 + 1,060,000 -
		// 5,030,000 = 30,000 ms.
		Long drift = (elapsedRealtimeDate-elapsedRealtime)+now_elapsed-date;
		
		Long time = pref.getLong("sw_time", 0);
		
		// With no reference date, drift has no meaning, so a reference is recorded from the
		// current clocks and sw_time is returned unchanged.
		if(elapsedRealtimeDate < 0){
			MyPref.resetStopwatchTime(context, now_elapsed, date);
		}
		else{
			//エラー数値かどうかを調べる
			if(Math.abs(drift) > 10000){
				// In the example above, 30,000 ms is added to sw_time, and the reference moves to
				// now so the same gap is not added again on the next call.
				time = time + drift;
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("sw_time", time);
				editor.putLong("elapsedRealtime", now_elapsed);
				editor.putLong("elapsedRealtimeDate", date);
				editor.commit();
			}
		}
		// Returns the possibly corrected sw_time; 0 if no time was ever saved.
		return time;
	}

	//基準となる経過時間と日時を保存する
	public static void resetStopwatchTime(Context context,Long elapsedRealtime,Long elapsedRealtimeDate){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Both values are written in one commit, so a reader never sees one reference without the
		// other from this call.
		editor.putLong("elapsedRealtime", elapsedRealtime);
		editor.putLong("elapsedRealtimeDate",elapsedRealtimeDate);
		editor.commit();

	}
	
	//ラップタイムを読み込む
	public static Long loadStopwatchSplitTime(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0 when no split time has been saved.
		Long splittime = pref.getLong("sw_splittime", 0);
		
		return splittime;
	}
	//ワーキングを読み込む
	public static int loadStopwatchWorking(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to -1, matching the timer's working default.
		int working = pref.getInt("sw_working", -1);
		
		return working;
	}
	//ステータスを読み込む
	public static Boolean loadStopwatchStatus(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, like the timer status.
		Boolean status = pref.getBoolean("sw_status", true);
		
		return status;
	}
	//プランIDを読み込む
	public static Long loadStopwatchPlanId(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0 when no plan id was saved.
		Long plan_id = pref.getLong("sw_plan_id", 0);
		
		return plan_id;
	}	
	//科目IDを読み込む
	public static int loadStopwatchSubjectId(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int subject_id = pref.getInt("sw_subject_id", 0);
		
		return subject_id;
	}	
	//勉強メモを読み込む
	public static String loadStopwatchStudyMemo(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Null when no memo is stored.
		String study_memo = pref.getString("sw_study_memo", null);
		
		return study_memo;
	}	
	//startDateを読み込む
	public static int loadStopwatchStartDate(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int start_date = pref.getInt("sw_start_date", 0);
		
		return start_date;
	}	
	//starttimeを読み込む
	public static String loadStopwatchStartTime(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String start_time = pref.getString("sw_start_time", null);
		
		return start_time;
	}	
	//画面ロックの状態を保存する
	public static void saveUnlock(Context context,Boolean unlock){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Written under the key "timer_unlock"; loadUnlock reads the same key and defaults to
		// false.
		editor.putBoolean("timer_unlock", unlock);
	
		editor.commit();
	}

	//画面ロックの状態を取得
	public static Boolean loadUnlock(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean unlock = pref.getBoolean("timer_unlock", false);
		
		return unlock;
	}	

	//画面オフ時に停止するかを保存する
	public static void saveStopOffScreen(Context context,Boolean stop_offscreen){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("stop_offscreen", stop_offscreen);
	
		editor.commit();
	}

	//画面オフ時に停止するかを取得
	public static Boolean loadStopOffScreen(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when the option was never saved.
		Boolean stop_offscreen = pref.getBoolean("stop_offscreen", false);
		
		return stop_offscreen;
	}	

	//ストップウォッチの秒以下を四捨五入
	public static void saveSWroundValue(Context context,Boolean roundvalue){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("sw_round_value", roundvalue);
	
		editor.commit();
	}

	//ストップウォッチの秒以下を四捨五入
	public static Boolean isSWroundValue(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when the option was never saved.
		Boolean roundvalue = pref.getBoolean("sw_round_value", false);
		
		return roundvalue;
	}	
	
	//縦画面か横画面か
	public static void savePortrait(Context context,Boolean portrait){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("portrait", portrait);
	
		editor.commit();
	}

	//縦画面か横画面か
	public static Boolean loadPortrait(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false when never saved.
		Boolean porttrait = pref.getBoolean("portrait", false);
		
		return porttrait;
	}		
	

	//列の開始を何曜日にするか
	public static void saveWeekStart(Context context,int week){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("WeekStart", week);
	
		editor.commit();
	}

	//列の開始を何曜日にするか
	public static int loadWeekStart(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0 when no week start was saved.
		int week = pref.getInt("WeekStart", 0);
		
		return week;
	}		
	
	//達成度を表示する科目を保存
	public static void saveAchievement(Context context,int achievement){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("achievement_subject", achievement);
	
		editor.commit();
	}

	//達成度を表示する科目を読み込む
	public static int loadAchievement(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to -1 when no subject was chosen.
		int subject_id = pref.getInt("achievement_subject", -1);
		
		return subject_id;
	}		

	//グラフのフォントサイズを変更して保存
	public static Boolean saveGraphFont(Context context,float font){
		
		int FONT_SIZE_MAX = 20;
		int FONT_SIZE_MIN = 10;
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		// The cast requires context to be an Activity; any other Context throws ClassCastException
		// here.
		Activity activity = (Activity)context;
		Display disp = activity.getWindowManager().getDefaultDisplay();
		disp.getMetrics(outMetrics);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		// loadGraphFont defaults to 30, so the fallback below runs only when a negative size was
		// stored.
		int result = loadGraphFont(context);
		if(result < 0) result = (int) (10 * outMetrics.density);
		// The step is scaled by density/1.5 and truncated toward zero. Example: density 2.0,
		// stored 30, font 2 gives 30 + (int)2.67 = 32, inside the 20 to 40 range, so 32 is saved;
		// font -1 gives -(int)1.33 = -1.
		result = result + (int)(font * outMetrics.density/1.5);
		
		//サイズを調整
		if(result > FONT_SIZE_MAX * outMetrics.density){
			Toast.makeText(context, "これ以上大きくできません。", Toast.LENGTH_SHORT).show();
			return false;
		}
		else if(result < FONT_SIZE_MIN * outMetrics.density){
			Toast.makeText(context, "これ以上小さくできません。", Toast.LENGTH_SHORT).show();
			return false;
		}
		editor.putInt("graph_fontsize", result);	
		
		// Reached only when the new size is in range; the method then returns true.
		editor.commit();
		
		return true;
	}
	//グラフのフォントサイズを読み込む
	public static int loadGraphFont(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int font = pref.getInt("graph_fontsize", 30);
		
		return font;
	}			

	//タイマーモードを読み込む
	public static int loadTimerMode(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 1 when no mode was saved.
		int mode = pref.getInt("timer_mode",1);
		
		return mode;
	}			

	//タイマーモードを保存する
	public static void saveTimerMode(Context context,int mode){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("timer_mode",mode);
		editor.commit();
	}			

	//アカウントの状態を読み込む
	public static int loadAccount(Context context){
		
		// Defaults to -1; only a positive cached value skips the data source.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int account = pref.getInt("account",-1);
		if(account > 0){
			return account;
		}
		else{
			AccountDataSource mAccountDs = new AccountDataSource();
			// If the data source cannot be opened, -1 is returned and nothing is cached.
			if(mAccountDs.open() == null){
				return -1;
			}
			Account at = mAccountDs.getAccountStatus("sample.user"); 
			
			// Only status 2 can be cached; other statuses are returned without being written.
			if(at.getStatus() == 2){
				// Milliseconds are divided down to minutes since the epoch, and a fixed constant
				// is subtracted; the result fits an int.
				int dif = (int)((Calendar.getInstance().getTime().getTime()/1000/60) - 22824350);
				int temp = dif - at.getTime();
				
				// When the computed minutes exceed the account's stored time, status 2 is cached,
				// so later calls return it at once and the toast is shown only this once.
				if(temp > 0){
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("account",at.getStatus());
					editor.commit();
					Toast.makeText(context, "広告を完全に削除しました", Toast.LENGTH_LONG).show();
				}
			}
			// Returns the data source status whether or not it was cached.
			return at.getStatus();
		}
	}			
	
	/**
	 * Writes the same two keys as saveOAuthToken, so loadOAuthToken reads values from either
	 * writer.
	 */
	public static void saveTweetParam(Context context,String token,String token_secret){
	
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("oauth_token", token);
		editor.putString("oauth_token_secret", token_secret);

		editor.commit();
	}

	public static void saveOAuthToken(Context con, AccessToken AccToken) {
		
		SharedPreferences pref = 
			PreferenceManager.getDefaultSharedPreferences(con);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("oauth_token", AccToken.getToken());
		editor.putString("oauth_token_secret", AccToken.getTokenSecret());
		editor.commit();
	}
	
	static public AccessToken loadOAuthToken(Context con) {
		SharedPreferences pref = 
			PreferenceManager.getDefaultSharedPreferences(con);
		String token = pref.getString("oauth_token", null);
		String tokenSecret = pref.getString("oauth_token_secret", null);
		AccessToken ac = null;
		// Returns null unless both token and secret are stored; a half-stored pair yields no
		// token.
		if(token != null && tokenSecret != null){
			ac = new AccessToken(token, tokenSecret);
		}
		return ac;
	}	
	
	public static void saveTweetParam(Context context,Boolean before,Boolean after,Boolean memo,String tag){
	
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		
		// A null flag removes its key, so the matching getter falls back to false.
		if(before == null){
			editor.remove("tweet_before");
		}
		else{
			editor.putBoolean("tweet_before", before);
		}
		if(after == null){
			editor.remove("tweet_after");
		}
		else{
			editor.putBoolean("tweet_after", after);
		}
		if(memo == null){
			editor.remove("tweet_memo");
		}
		else{
			editor.putBoolean("tweet_memo", memo);
		}
		// The null check comes first so length() is never called on null; a null or empty tag
		// removes the key, and getTweetTag then returns "".
		if(tag == null || tag.length() == 0){
			editor.remove("tweet_tag");
		}
		else{
			editor.putString("tweet_tag", tag);
		}
		
		editor.commit();
	}

	public static String getTweetTag(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string, not null, when no tag is stored.
		String tag = pref.getString("tweet_tag", "");
		return tag;
	}
	
	public static Boolean getTweetBefore(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Each tweet flag getter defaults to false when its key is absent.
		Boolean before = pref.getBoolean("tweet_before", false);
		return before;
	}
	
	public static Boolean getTweetAfter(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean after = pref.getBoolean("tweet_after", false);
		return after;
	}
	
	public static Boolean getTweetMemo(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean memo = pref.getBoolean("tweet_memo", false);
		return memo;
	}
	
	public static int loadStartDate(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		int start_date = pref.getInt("start_date", -1);
		
		// With no saved date, the earliest record from TimeDataSource is used; it is not stored,
		// so each such call opens the data source again.
		if(start_date < 0){
			TimeDataSource mTimeDS = new TimeDataSource(context);
			// open must come before getMinRecord, and close follows so the source is released
			// after the single query.
			mTimeDS.open();
			start_date = mTimeDS.getMinRecord();
			mTimeDS.close();
		}
		return start_date;
	}

	public static void saveStartDate(Context context,int start_date){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Any value saved here, even 0, stops the fallback, since only negative values trigger it.
		editor.putInt("start_date", start_date);
	
		editor.commit();
	}

	//プランの作成時の デフォルト時間を保存する
	public static void savePlanDefault(Context context,String start,String end){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Both strings are stored as given; their format is not checked here.
		editor.putString("plan_start", start);
		editor.putString("plan_end", end);
		
		editor.commit();
	}
	
	//プランの作成時の デフォルト時間を読み込む
	public static String loadPlanDefaultStart(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to "20:00" when no start has been saved.
		String start = pref.getString("plan_start", "20:00");
		
		return start;
	}			
	//プランの作成時の デフォルト時間を読み込む
	public static String loadPlanDefaultEnd(Context context){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to "21:00" when no end has been saved.
		String end = pref.getString("plan_end", "21:00");
		
		return end;
	}		
	
	//選択された科目のIDを保存する
		public static void savePlanDefaultSubject(Context context,int subject_id){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("plan_default_subject", subject_id);
			
			editor.commit();
		}		

		//選択された科目のIDを読み込む
		public static int loadPlanDefaultSubject(Context context){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to 0 when no subject was saved.
			int subject_id = pref.getInt("plan_default_subject", 0);
			
			return subject_id;
		}		
		
		//勉強の終了を長押しで行うか、一度ボタンを押すことで行うとかを保存する
		public static void saveLongTapFinish(Context context,Boolean longtap){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("longtap_finish", longtap);
			
			editor.commit();
		}		

		//勉強の終了を長押しで行うか、一度ボタンを押すことで行うとかを読み込む
		public static Boolean loadLongTapFinish(Context context){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to false, meaning the long-press setting is off until saved.
			Boolean longtap = pref.getBoolean("longtap_finish", false);
			
			return longtap;
		}		

		//ボタンを押したときのバイブレータを設定
		public static void saveVibrator(Context context,Boolean vibrator){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("vibrator", vibrator);
			
			editor.commit();
		}		

		//ボタンを押したときのバイブレータを設定
		public static Boolean loadVibrator(Context context){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to false when never saved.
			Boolean vibrator = pref.getBoolean("vibrator", false);
			
			return vibrator;
		}	

		//音の保存場所を保存しておく
		public static void saveMusicInfo(Context context,String music_path,String music_filename){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			// A null path or file name removes its key, so the loaders below return null for it.
			if(music_path == null){
				editor.remove("music_path");
			}
			else{
				editor.putString("music_path", music_path);
			}
			if(music_filename == null){
				editor.remove("music_filename");
			}
			else{
				editor.putString("music_filename", music_filename);
			}
			editor.commit();
		}	
		
		public static String loadMusicPath(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String music_path = pref.getString("music_path", null);
			return music_path;
		}
		
		public static String loadMusicFilename(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String music_filename = pref.getString("music_filename", null);
			return music_filename;
		}
		
	public static void saveMusicDir(Context context,String music_dir){
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			// Unlike saveMusicInfo, there is no explicit null check; Android treats a null string
			// as a removal anyway.
			editor.putString("music_dir", music_dir);
			editor.commit();
	}	
	
	public static String loadMusicDir(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String music_dir = pref.getString("music_dir", null);
			return music_dir;
	}
	
	public static void saveUpdateHour(Context context,int update_hour){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("update_hour", update_hour);
		editor.commit();
	}	

	public static int loadUpdateHour(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0 when no hour was saved.
		int update_hour = pref.getInt("update_hour", 0);
		return update_hour;
	}
	
	public static void saveUserAndPass(Context context,String user,String pass){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Both values are stored as given in one commit; the loaders return an empty string when a
		// key is absent.
		editor.putString("upload_user", user);
		editor.putString("upload_password", pass);
		editor.commit();
	}	
	
	public static String loadUser(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String user = pref.getString("upload_user", "");
		return user;
	}
	
	public static String loadPassword(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String password = pref.getString("upload_password", "");
		return password;
	}
	
	//SharedPreferencesをバックアップ
	public static void setBackup(Context context){
		// Only tells the backup service that this package's data changed; the backup itself runs
		// later on the system's schedule.
		BackupManager.dataChanged(context.getPackageName());
	}	
	//SharedPrefernecesを復元
	public void setRestore(Context context){
		@SuppressWarnings("deprecation")
		BackupManager mBackup = new BackupManager(context);
		// Each observer callback only calls super, so the restore outcome and error code are not
		// acted on here.
		mBackup.requestRestore(new RestoreObserver(){
			@Override
			public void restoreFinished(int error){
				super.restoreFinished(error);
			}
			@Override
			public void restoreStarting(int numPackages){
				super.restoreStarting(numPackages);
			}
			@Override
			public void onUpdate(int nowBeingRestored, String currentPackage){
				super.onUpdate(nowBeingRestored,currentPackage);
		}
		});
		
	}
	
	public static void sendBroadcast(Context context){
		// The intent carries only the action and no extras; receivers must look up whatever state
		// they need themselves.
		Intent intent = new Intent(ACTION_REFLESH);
		context.sendBroadcast(intent);
	}

	public static void saveBarGraphMode(Context context,int mode){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("bar_graph_mode", mode);
		editor.commit();
	}	

	public static int loadBarGraphMode(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 1 when no mode was saved.
		int mode = pref.getInt("bar_graph_mode", 1);
		return mode;
	}
	
	public static void saveLineGraphMode(Context context,int mode){
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("line_graph_mode", mode);
		editor.commit();
	}	

	public static int loadLineGraphMode(Context context){


		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 1, like the bar graph mode.
		int mode = pref.getInt("line_graph_mode", 1);
		return mode;
	}

	//棒グラフのタイプを保存
	public static void setBarGraphType(Context context,int type){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("bar_graph_type", type);
		editor.commit();
	}
	
	public static int getBarGraphType(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 1 when no type was saved.
		int type = pref.getInt("bar_graph_type", 1);
		return type;
	}
	//折れ線グラフのタイプを保存
	public static void setLineGraphType(Context context,int type){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("line_graph_type", type);
		editor.commit();
	}
	
	public static int getLineGraphType(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 1 when no type was saved.
		int type = pref.getInt("line_graph_type", 1);
		return type;
	}
	
	//折れ線グラフの値を保存 週間
	public static void setMaxLineWeekly(Context context,float value){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putFloat("max_line_weekly", value);
		editor.commit();
	}
	
	public static float getMaxLineWeekly(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to 0 when no weekly maximum was saved.
		float value = pref.getFloat("max_line_weekly", 0);
		return value;
	}
		//折れ線グラフの値を保存 月間
		public static void setMaxLineMonthly(Context context,float value){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			editor.putFloat("max_line_monthly", value);
			editor.commit();
		}
		
		public static float getMaxLineMonthly(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to 0 when no monthly maximum was saved.
			float value = pref.getFloat("max_line_monthly", 0);
			return value;
		}
			//折れ線グラフの値を保存 期間 
			public static void setMaxLinePeriod(Context context,float value){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = pref.edit();
				editor.putFloat("max_line_period", value);
				editor.commit();
			}
			
			public static float getMaxLinePeriod(Context context){
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				// Defaults to 0 when no period maximum was saved.
				float value = pref.getFloat("max_line_period", 0);
				return value;
			}
			
		public static void setDailyUpDown(Context context,int updown){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			
			// A nonzero updown is added to the running daily_diff, while 0 resets it. Example:
			// diff 3 and updown -1 stores 2; a later updown 0 stores 0.
			int diff = 0;
			if(updown != 0){
				diff = pref.getInt("daily_diff", 0);
			}
			editor.putInt("daily_diff", diff+updown);
			// The last step is kept separately from the running total.
			editor.putInt("daily_updown", updown);
			editor.commit();
			
		}	

		public static int getDailyDiff(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Running total built up by setDailyUpDown; 0 if never set.
			int dif = pref.getInt("daily_diff", 0);
			return dif;
		}
		
		public static int getDailyUpDown(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int updown = pref.getInt("daily_updown", 0);
			return updown;
		}		
		
		public static void setWeeklyUpDown(Context context,int updown){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			
			int diff = 0;
			// Follows the same rule as the daily version: nonzero adds to weekly_diff, zero clears
			// it.
			if(updown != 0){
				diff = pref.getInt("weekly_diff", 0);
			}
			
			editor.putInt("weekly_diff", diff+updown);
			editor.putInt("weekly_updown", updown);
			editor.commit();
			
		}
		
		public static int getWeeklyDiff(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int dif = pref.getInt("weekly_diff", 0);
			return dif;
		}
		
		public static int getWeeklyUpDown(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int updown = pref.getInt("weekly_updown", 0);
			return updown;
		}			
		
		public static void setMonthlyUpDown(Context context,int updown){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			
			int diff = 0;
			// Same rule again for monthly_diff: nonzero adds, zero clears.
			if(updown != 0){
				diff = pref.getInt("monthly_diff", 0);
			}
			
			editor.putInt("monthly_diff", diff+updown);
			editor.putInt("monthly_updown", updown);
			editor.commit();
			
		}
		
		public static int getMonthlyDiff(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int dif = pref.getInt("monthly_diff", 0);
			return dif;
		}
		
		public static int getMonthlyUpDown(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int updown = pref.getInt("monthly_updown", 0);
			return updown;
		}			

		public static void setTotalyUpDown(Context context,int updown){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = pref.edit();
			
			int diff = 0;
			// Same rule again for totaly_diff: nonzero adds, zero clears.
			if(updown != 0){
				diff = pref.getInt("totaly_diff", 0);
			}
			
			editor.putInt("totaly_diff", diff+updown);
			editor.putInt("totaly_updown", updown);
			editor.commit();
			
		}
		
		public static int getTotalyDiff(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			int dif = pref.getInt("totaly_diff", 0);
			return dif;
		}
		
		public static int getTotalyUpDown(Context context){
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// Last step stored by setTotalyUpDown; 0 if never set.
			int updown = pref.getInt("totaly_updown", 0);
			return updown;
		}		
}
