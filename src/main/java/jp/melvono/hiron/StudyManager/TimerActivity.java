/*
 * Runs a countdown study timer and records the finished session. Settings come from the launching
 * intent, and the timer state is mirrored to MyPref through saveTimerStatus so that a later
 * onCreate can resume a countdown that was running or paused. A LoopEngine handler calls
 * updateTimer about once a second while its isUpdate flag is set. When the countdown ends or save
 * is pressed, stopTimer writes the elapsed minutes into record. show_dialog then gathers the
 * subject, memo, rating and an optional previous-day shift before passing the record to UpdatePlan
 * and finishing. Static fields such as endTime, pauseTime, timer_minutes, record and loopEngine
 * carry the timer state between listeners, the handler and the dialogs.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.gui.MyDialog;
import jp.melvono.hiron.StudyManager.gui.SubjectListAdapter;
import jp.melvono.hiron.StudyManager.gui.TaskIcon;
import jp.melvono.hiron.StudyManager.util.DateTimeDBFormat;
import jp.melvono.hiron.StudyManager.util.Music;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.Sound;
import jp.melvono.hiron.StudyManager.util.StatusBar;
import jp.melvono.hiron.StudyManager.util.Tweet;
import jp.melvono.hiron.StudyManager.util.UpdatePlan;
import jp.melvono.hiron.StudyManager.util.Vibragtor;

import twitter4j.TwitterException;

public class TimerActivity extends Activity {

	// システム
	private Boolean timer_widget = false;
	/**
	 * Passed to StatusBar.timerCheck as the minute shown on the previous tick. It is set to -1
	 * whenever a fresh display begins: in onCreate and after a new time is picked.
	 */
	private static int prev_min = -1; // 前回ステータスバーに反映した分

	// インテントからの情報
	private long _plan_id = -1; // 計画画面から起動した場合の情報
	/**
	 * 0 when the intent carries no subject. show_dialog then falls back to the first subject in
	 * the database.
	 */
	private int _subject_id = 0;
	/**
	 * Replaced in onCreate by the intent's study_time, which defaults to the stored timer length
	 * from MyPref.loadTimer.
	 */
	private int _study_time = 60;
	private String _study_memo = null;

	// ロック系
	PowerManager.WakeLock wakelock = null;
	/**
	 * Created only by unlock_screen. reset_unlock_screen re-enables it only when a wake lock has
	 * also been created.
	 */
	KeyguardManager.KeyguardLock klock = null;

	// GUI系
	static Button sw_start, sw_stop, sw_save;
	/**
	 * show_timer_dialog parses the hour and minute text back into integers to seed its TimePicker.
	 * These views must therefore only ever hold plain digits.
	 */
	static TextView timer_h, timer_m, timer_s;
	static TextView im_date, im_time;
	/**
	 * The session row being built. The start date and time are set on the first start or restored
	 * from preferences, and the total minutes are written by LoopEngine.stopTimer.
	 */
	static Time record;
	AlertDialog alertDialog;

	// タイマー設定時間（分）
	static int timer_minutes = 60;

	// 時間系
	static List<Subject> list_datas;
	/**
	 * Guards show_dialog against opening twice. show_dialog sets it, and the start, stop, reset,
	 * display-tap and save handlers clear it.
	 */
	Boolean show_dialog_status = false;
	/**
	 * Subject picked in the save dialog. It starts as _subject_id, or as the first subject's id
	 * when that id is not found.
	 */
	int select_subject_id = 0;
	/**
	 * 0 means no countdown is set up. handleMessage ends the loop on 0, and the start button then
	 * begins a fresh countdown instead of resuming.
	 */
	static long endTime;
	/**
	 * Wall-clock time of the last pause. On resume, endTime is pushed later by the time since this
	 * moment.
	 */
	static long pauseTime;
	View dialog_layout = null;
	/**
	 * Holds the subject picker so that its item-click handler can dismiss it.
	 */
	MyDialog dialog_win = null;

	// 普通のサウンド再生用
	private static Music music = null;

	/**
	 * Created in onCreate and released in onDestroy.
	 */
	MyAdMob myAdMob = null;

	// 更新用のハンドラ
	static LoopEngine loopEngine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 端末固定の都合、setContentViewの前に設定
		if (MyPref.loadPortrait(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.timer);
		// When true, the end-of-timer sound, vibration and notification in updateTimer are
		// skipped, and stopSound sends action 2 to MusicPlayerActivity instead of stopping music.
		timer_widget = new Widget().existType3(TimerActivity.this);
		prev_min = -1;

		setTitle(getString(R.string.app_name)
				+ ":" + getString(R.string.timer)
				+ ":" + getString(R.string.pager_title_timer2));

		// subject_idチェック
		Intent intent = getIntent();
		// Intent defaults: subject 0, study time from the stored timer length, no memo, and plan
		// -1. onClick forwards plan_id only when it is positive.
		_subject_id = intent.getIntExtra("subject_id", 0);

		_study_time = intent.getIntExtra("study_time", MyPref.loadTimer(this));

		_study_memo = intent.getStringExtra("study_memo");

		_plan_id = intent.getLongExtra("plan_id", -1);

		// 1回めの場合のみタイマーセット
		timer_minutes = _study_time;

		// ＭＰ３を使用？
		String mpath = MyPref.loadMusicPath(TimerActivity.this);
		// When an MP3 alarm is configured, only the media volume is checked. A silent stream shows
		// a toast, and the returned flag is not used here.
		if (mpath != null && mpath.length() > 0) {
			checkMusicVolume(TimerActivity.this);
		} else {
			// 効果音の確認
			Sound.soundCheck(TimerActivity.this);
		}

		// The total starts at 0. timer_finish(true) refuses to open the save dialog while the
		// total is 0 or less.
		record = new Time();
		record.setTotalTime(0);

		// A new handler is made for each onCreate and stored in the static field that every
		// handler and dialog uses.
		loopEngine = new LoopEngine();

		timer_h = (TextView) findViewById(R.id.sw_hour);
		// Example: _study_time 90 displays hours "1" and minutes "30".
		timer_h.setText(String.valueOf(_study_time / 60));
		timer_m = (TextView) findViewById(R.id.sw_min);
		timer_m.setText(String.format("%1$02d", _study_time % 60));
		timer_s = (TextView) findViewById(R.id.sw_sec);

		// ボタンの処理
		sw_start = (Button) findViewById(R.id.sw_start);
		sw_stop = (Button) findViewById(R.id.sw_stop);
		sw_save = (Button) findViewById(R.id.sw_save);

		sw_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button bt = (Button) findViewById(R.id.sw_volume);
				bt.setVisibility(View.GONE);

				// timer_minutes becomes 0 when a countdown reaches its end. Start and stop stay
				// inert until a new time is picked in show_timer_dialog.
				if (timer_minutes == 0) {
					return;
				}
				show_dialog_status = false;

				// A zero endTime means a fresh start. Otherwise a paused countdown resumes.
				if (endTime == 0) {
					// 他の表示を隠す
					LinearLayout ll = (LinearLayout) findViewById(R.id.show_other);
					ll.setVisibility(View.INVISIBLE);
					checkOffScreen(true);
					PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
					// Any earlier wake lock is released before the field is replaced, so the field
					// never drops a held lock.
					if (wakelock != null) {
						wakelock.release();
					}
					wakelock = power.newWakeLock(
							PowerManager.PARTIAL_WAKE_LOCK, "StudyManager");
					wakelock.acquire();
					Calendar cal = Calendar.getInstance();
					// Builds the start date as an eight-digit year-month-day integer and the start
					// time as "HH:mm". show_dialog later splits the time on ':'.
					String date = String
							.format("%1$04d", cal.get(Calendar.YEAR))
							+ String.format("%1$02d",
									cal.get(Calendar.MONTH) + 1)
							+ String.format("%1$02d",
									cal.get(Calendar.DAY_OF_MONTH));
					record.setStartDate(Integer.parseInt(date));
					String sT = String.format("%1$02d",
							cal.get(Calendar.HOUR_OF_DAY))
							+ String.format(":%1$02d",
									cal.get(Calendar.MINUTE));
					record.setStime(sT);

					// endTime holds the absolute end time in epoch millis.
					// Example: timer_minutes 25 at 10:00:00 gives an end of 10:25:00. The 0 value means
					// "not started", which the start branch and handleMessage both test.
					endTime = (System.currentTimeMillis() + timer_minutes * 60
							* 1000);
				} else if (pauseTime > 0) {
					// Resuming shifts the end by the pause length. Example: paused at 10:10:00 and
					// resumed at 10:12:00, so the end moves two minutes later.
					endTime += (System.currentTimeMillis() - pauseTime);
				}

				// Working flag 1 and running true let a later onCreate, which tests
				// loadTimerWorking and loadTimerStatus, restart the countdown from the stored end
				// time.
				MyPref.saveTimerStatus(TimerActivity.this, endTime, 0,
						timer_minutes, 1, true, _plan_id, _study_time, _subject_id,
						_study_memo, record.getStartDate(), record.getStime());

				// startTimer runs the first tick at once, which then schedules the following
				// ticks.
				loopEngine.startTimer();

				sw_start.setVisibility(View.GONE);
				sw_stop.setVisibility(View.VISIBLE);
				sw_save.setClickable(true);

				// Posts a start notice (flag false). Twitter failures are ignored.
				try {
					new Tweet().tweet(TimerActivity.this, record, false);
				} catch (TwitterException e) {
					// メッセージ通知は必要でない
				}
			}
		});

		sw_stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (timer_minutes == 0) {
					return;
				}
				show_dialog_status = false;

				// The pause moment is taken before stopTimer, which also recalculates the elapsed
				// minutes in record.
				pauseTime = System.currentTimeMillis();
				loopEngine.stopTimer();

				sw_start.setVisibility(View.VISIBLE);
				sw_stop.setVisibility(View.GONE);

				MyPref.saveTimerStatus(TimerActivity.this, endTime, pauseTime,
						timer_minutes, 1, false, _plan_id, _study_time, _subject_id,
						_study_memo, record.getStartDate(), record.getStime());
			}
		});

		// 動作状態の判定
		Long savedEndTime = MyPref.loadStartTime(TimerActivity.this);
		int working = MyPref.loadTimerWorking(this);
		// Working 1 means an earlier instance left a session behind. Its settings replace the
		// intent values read above.
		if (working == 1) {
			int savedMinutes = MyPref.loadTimerResetTime(this);
			// 他の表示を隠す
			LinearLayout ll = (LinearLayout) findViewById(R.id.show_other);
			ll.setVisibility(View.INVISIBLE);
			checkOffScreen(true);

			// 全部設定
			_study_time = MyPref.loadTimerStudyTime(TimerActivity.this);
			_subject_id = MyPref.loadTimerSubjectId(TimerActivity.this);
			_study_memo = MyPref.loadTimerStudyMemo(TimerActivity.this);
			_plan_id = MyPref.loadTimerPlanId(TimerActivity.this);
			timer_minutes = savedMinutes;
			record.setStartDate(MyPref.loadTimerStartDate(TimerActivity.this));
			String sT = MyPref.loadTimerStartTime(TimerActivity.this);
			record.setStime(sT);
			endTime = savedEndTime;

			// Running branch: updateTimer refreshes the display first. If the end passed while
			// away, it does the finish handling and sets timer_minutes to 0, so the loop is not
			// restarted.
			if (MyPref.loadTimerStatus(this)) {
				updateTimer();
				if (timer_minutes > 0) {
					loopEngine.startTimer();
				}

				sw_start.setVisibility(View.GONE);
				sw_stop.setVisibility(View.VISIBLE);
				sw_save.setClickable(true);
			} else {
				// 継続非稼働中はstopTimer()相当
				pauseTime = MyPref.loadStopTime(TimerActivity.this);
				// For a saved pause, the end is shifted by the time since the pause only for the
				// one display update. endTime is then restored below, and the saved pauseTime is
				// kept for the next resume.
				endTime += (System.currentTimeMillis() - pauseTime);
				// stopTimer here uses the shifted end, so the recorded total counts only time
				// before the pause. Example: 60 minutes paused with 40 left, reopened 5 minutes
				// later, gives a shifted remainder of 40 and a total of 20.
				loopEngine.stopTimer();
				updateTimer();
			}
			// The saved end time is restored. This undoes the paused branch's shift, which was only
			// for the display. The running branch never changed it.
			endTime = savedEndTime;

			// 継続確認ダイアログ
			if (show_dialog_status == false) {
				AlertDialog.Builder ad = new AlertDialog.Builder(
						TimerActivity.this, R.style.DialogCustomTheme);
				ad.setTitle("確認");
				ad.setMessage("タイマーが動作中です。\n続行しますか？");
				ad.setPositiveButton("続行",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});
				ad.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								show_dialog_status = false;

								pauseTime = System.currentTimeMillis();
								loopEngine.stopTimer();

								sw_start.setVisibility(View.VISIBLE);
								sw_stop.setVisibility(View.GONE);

								LinearLayout ll = (LinearLayout) findViewById(R.id.show_other);
								ll.setVisibility(View.VISIBLE);

								MyPref.saveTimerStatus(TimerActivity.this, 0, 0,
										0, 0, true, _plan_id, _study_time,
										_subject_id, _study_memo,
										record.getStartDate(),
										record.getStime());

							}
						});
				AlertDialog alert = ad.create();
				alert.show();
			}
		}

		// リセットボタン
		Button bt_reset = (Button) findViewById(R.id.sw_reset);
		// Stops the loop only if it is ticking, disables save and opens the time picker. Picking a
		// time clears endTime, so the next start is fresh.
		bt_reset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show_dialog_status = false;

				pauseTime = System.currentTimeMillis();
				if (loopEngine != null && loopEngine.isUpdate == true) {
					loopEngine.stopTimer();
				}

				sw_start.setVisibility(View.VISIBLE);
				sw_stop.setVisibility(View.GONE);
				sw_save.setClickable(false);
				show_timer_dialog();
			}
		});

		// タイマー表示部のタップ
		LinearLayout ll_sw = (LinearLayout) findViewById(R.id.sw_layout);
		// Same as reset, except stopTimer is called even when already stopped, which recomputes
		// the recorded total from the current endTime.
		ll_sw.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show_dialog_status = false;
				pauseTime = System.currentTimeMillis();
				loopEngine.stopTimer();
				sw_start.setVisibility(View.VISIBLE);
				sw_stop.setVisibility(View.GONE);
				sw_save.setClickable(false);
				show_timer_dialog();
			}
		});

		Button bt_save = (Button) findViewById(R.id.sw_save);
		final View.OnClickListener save_listener = new View.OnClickListener() {
			public void onClick(View v) {
				show_dialog_status = false;
				timer_finish(true);
			}
		};
		// With long-tap finishing, the isClickable check keeps the same gating that setClickable
		// gives a plain click: reset and display tap disable it, and start re-enables it.
		if (MyPref.loadLongTapFinish(this)) {
			bt_save.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					if (v.isClickable()) {
						save_listener.onClick(v);
					}
					return true;
				}
			});
		} else {
			bt_save.setOnClickListener(save_listener);
		}

		final CheckBox stop_offscreen = (CheckBox) findViewById(R.id.stop_offscreen);
		// The keep-screen-on preference is applied at startup and rewritten each time the checkbox
		// is toggled.
		if (MyPref.loadStopOffScreen(TimerActivity.this)) {
			stop_offscreen.setChecked(true);
			setOffScreen(true);
		}
		stop_offscreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (stop_offscreen.isChecked()) {
					setOffScreen(true);
					MyPref.saveStopOffScreen(TimerActivity.this, true);
				} else {
					setOffScreen(false);
					MyPref.saveStopOffScreen(TimerActivity.this, false);
				}
			}
		});

		// ＡｄＭｏｂ
		{
			myAdMob = new MyAdMob();
			LinearLayout ll = (LinearLayout) findViewById(R.id.AdMob);
			myAdMob.show(TimerActivity.this, ll);
		}
	}

	public void updateTimer() {
		Long dT = (endTime - System.currentTimeMillis());
		// At or past the end time the timer stops once. The loop runs updateTimer only while
		// isUpdate is set, and stopTimer clears it; onCreate's direct call starts the loop only
		// when time is left. So the finish handling happens a single time.
		if (dT <= 0) {
			// 終了時の処理
			loopEngine.stopTimer();
			// Zeroed only after stopTimer, which reads timer_minutes. The reverse order would
			// record a total of 0 instead of the full length.
			timer_minutes = 0;
			if (dT < 0) {
				dT = (long) 0; // マイナスの場合は0として表示
			}

			// The loop was just stopped, so timer_finish skips its pause-saving step. Mode false
			// opens the save dialog without the zero-total check.
			timer_finish(false);

			if (timer_widget == false) {
				// Held in a static so that stopSound can stop the alarm later from the dialogs.
				music = prepareSound(this); // ユーザー設定を確認
				if (music == null) {
					Sound.pon(this);
				} else {
					music.start();
				}

				new Vibragtor(this).vibrate();

				new StatusBar().show(TimerActivity.this,
						TimerActivity.class, // タイマー画面に戻りたいので
						0,
						"タイマー", "終了！お疲れ様でした。");
			}
			unlock_screen();
		}

		// Splits the remaining milliseconds. Example: 5,025,000 ms gives 1 hour, then 1,425,000 ms
		// left, which is 23 minutes and 45 seconds.
		int iT_hh = (int) (dT / 1000 / 60 / 60);
		Long dT2 = (dT - (iT_hh * 60 * 60 * 1000));
		int iT_mm = (int) (dT2 / 1000 / 60);
		int iT_ss = (int) (dT2 / 1000 % 60);

		timer_h.setText(String.valueOf(iT_hh));
		timer_m.setText(String.format("%1$02d", iT_mm));
		timer_s.setText(String.format("%1$02d", iT_ss));

		if (timer_widget == false) {
			new StatusBar().timerCheck(TimerActivity.this,
					prev_min, iT_hh, iT_mm, iT_ss);
			prev_min = iT_mm;
		}
	}

	/**********************************************************
	 * @category タイマー処理
	 */
	private void unlock_screen() {
		// Wakes and unlocks only when the unlock preference is on and the keep-screen-on option is
		// off. A full wake lock that turns the screen on replaces the partial one.
		if (MyPref.loadUnlock(TimerActivity.this) == false) {
			return;
		}
		if (MyPref.loadStopOffScreen(this) == true) {
			return;
		}
		// OFFを解除
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (wakelock != null) {
			wakelock.release();
		}
		wakelock = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "StudyManager");
		wakelock.acquire();

		// ロック解除
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		klock = km.newKeyguardLock("StudyManager");
		klock.disableKeyguard();
	}

	private void reset_unlock_screen() {
		// Undoes unlock_screen. The keyguard is re-enabled only inside the wake-lock check, and
		// klock is null unless unlock_screen ran.
		if (wakelock != null) {
			wakelock.release();
			if (klock != null) {
				klock.reenableKeyguard();
			}
		}
	}

	// 画面消灯防止オプション
	private void checkOffScreen(Boolean mode) {
		// Changes the window flag only when the preference is on. With it off, setOffScreen is
		// never reached from here.
		if (MyPref.loadStopOffScreen(TimerActivity.this) == true) {
			setOffScreen(mode);
		}
	}

	private void setOffScreen(Boolean mode) {
		if (mode) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**********************************************************
	 * @category 内部アクティビティ系処理
	 */

	public void timer_finish(Boolean mode) {
		// タイマー動作中でstopを押さずにsaveした場合の終了処理
		if (loopEngine != null && loopEngine.isUpdate == true) {
			// Save pressed while running: the timer is paused first so the total is current, and
			// the status is saved with working 0 so it will not be resumed.
			pauseTime = System.currentTimeMillis();
			loopEngine.stopTimer();
			sw_start.setVisibility(View.VISIBLE);
			sw_stop.setVisibility(View.GONE);

			MyPref.saveTimerStatus(TimerActivity.this, endTime, pauseTime,
					timer_minutes, 0, false, _plan_id, _study_time, _subject_id,
					_study_memo, record.getStartDate(), record.getStime());
		}
		// 時間が0分の場合はダイアログを記動させない
		if (record.getTotalTime() <= 0 && mode == true) {
			Toast.makeText(TimerActivity.this,
					getString(R.string.time_is_zero), Toast.LENGTH_LONG).show();
			return;
		}
		show_dialog();
	}

	public void show_dialog() {
		// Returns while a save dialog from an earlier call is still open, which prevents
		// duplicates from updateTimer and button presses.
		if (show_dialog_status == true) {
			return;
		}
		show_dialog_status = true;

		LayoutInflater factory = LayoutInflater.from(TimerActivity.this);
		dialog_layout = factory.inflate(R.layout.spinner_dialog,
				(ViewGroup) findViewById(R.id.spinner_dialog), false);
		AlertDialog.Builder builder = new AlertDialog.Builder(TimerActivity.this, R.style.DialogCustomTheme);
		builder.setView(dialog_layout);
		builder.setTitle(getString(R.string.select_subject));
		// mp3操作
		String tmpPath = MyPref.loadMusicPath(TimerActivity.this);
		// The mute icon appears only when an MP3 alarm is configured. It stops the music without
		// closing the dialog.
		if (tmpPath != null && tmpPath.length() > 0) {
			ImageView img_silent = (ImageView) dialog_layout
					.findViewById(R.id.silent);
			img_silent.setVisibility(View.VISIBLE);
			img_silent.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					stopSound();
				}
			});
		}

		// 科目をセット
		Subject _subject = null;
		select_subject_id = _subject_id;
		SubjectDataSource db = new SubjectDataSource(TimerActivity.this);
		db.open();
		// If the stored subject id is not found, the first subject is used. With no subjects, no
		// icon is added and select_subject_id keeps its value.
		_subject = db.getSubjectInfo(select_subject_id);
		if (_subject == null) {
			_subject = db.getOne();
			if (_subject != null) {
				select_subject_id = _subject.getId();
			}
		}
		db.close();
		if (_subject != null) {
			setSubjectIcon(_subject);
		}

		RatingBar raitingbar = (RatingBar) dialog_layout
				.findViewById(R.id.rating);
		EditText memoview = (EditText) dialog_layout.findViewById(R.id.memo);
		if (_study_memo != null) {
			memoview.setText(_study_memo);
		}
		final TextView ttime = (TextView) dialog_layout
				.findViewById(R.id.result_minute);
		ttime.setText(String.valueOf(record.getTotalTime()));
		// 6時以前の場合のみ有効に
		if (Integer.parseInt(record.getStime().split(":")[0]) < 6) {
			final CheckBox before_day = (CheckBox) dialog_layout
					.findViewById(R.id.before_day);
			before_day.setVisibility(View.VISIBLE);
		} else {
			final CheckBox before_day = (CheckBox) dialog_layout
					.findViewById(R.id.before_day);
			before_day.setVisibility(View.GONE);
		}

		builder.setPositiveButton("記録", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The minute figure is parsed back from the dialog text, so the text must stay a
				// plain integer.
				record.setTotalTime(Long.valueOf(ttime.getText().toString()));
				record.setSubjectId(select_subject_id);
				record.setMemo(memoview.getText().toString());
				record.setRating((int) raitingbar.getRating());
				record.setDone(1);

				Calendar cal = Calendar.getInstance();
				int add = 0;
				// The previous-day option moves the start date back one day and adds 24 to the
				// hours. Example: start 01:30 becomes "25:30" on the prior date, and the end hour
				// also gets 24 added.
				if (((CheckBox) dialog_layout.findViewById(R.id.before_day))
						.isChecked()) {
					cal.add(Calendar.DAY_OF_MONTH, -1);
					add = 24;

					// 日付の付け替え
					Calendar cal2 = Calendar.getInstance();
					cal2.set(DateTimeDBFormat.getStartYear(record),
							DateTimeDBFormat.getStartMonth(record) - 1,
							DateTimeDBFormat.getStartDay(record));
					cal2.add(Calendar.DAY_OF_MONTH, -1);
					String start_date = String.format("%1$04d",
							cal2.get(Calendar.YEAR))
							+ String.format("%1$02d",
									cal2.get(Calendar.MONTH) + 1)
							+ String.format("%1$02d",
									cal2.get(Calendar.DAY_OF_MONTH));
					record.setStartDate(Integer.parseInt(start_date));

					String[] ss = record.getStime().split(":");
					int hour = Integer.parseInt(ss[0]);
					hour += 24;
					String time2 = String.format("%1$02d", hour);
					time2 += ":" + ss[1];
					record.setStime(time2);
				}

				String date1 = String.format("%1$04d", cal.get(Calendar.YEAR))
						+ String.format("%1$02d", cal.get(Calendar.MONTH) + 1)
						+ String.format("%1$02d", cal.get(Calendar.DAY_OF_MONTH));
				// The session started on an earlier date. Both dates are kept equal, and the end
				// hour grows by the whole hours between the start day at the current clock time
				// and now. Example: started at 23:00, ended at 00:40, gives "24:40".
				if (record.getStartDate() < Integer.parseInt(date1)) {
					// 昨日の１１時からだったが、今日停止した等
					Calendar cal2 = Calendar.getInstance();
					cal2.set(DateTimeDBFormat.getStartYear(record),
							DateTimeDBFormat.getStartMonth(record) - 1,
							DateTimeDBFormat.getStartDay(record),
							cal.get(Calendar.HOUR_OF_DAY),
							cal.get(Calendar.MINUTE));
					// cal2 takes its seconds and milliseconds from an instance created after cal,
					// so the gap is slightly under a whole number of hours. The extra 5 s stops
					// integer division from dropping an hour.
					long diff = (cal.getTimeInMillis() - cal2.getTimeInMillis() + 5000);
					diff /= (1000 * 60 * 60);
					int hour = (int) diff;
					record.setEndDate(record.getStartDate()); // 開始・終了の同一化
					String time2 = String.format("%1$02d",
							(cal.get(Calendar.HOUR_OF_DAY) + hour));
					time2 += String.format(":%1$02d", cal.get(Calendar.MINUTE));
					record.setEtime(time2);
				} else {
					record.setEndDate(Integer.parseInt(date1)); // beforeDayが0でも影響を受けない
					String time2 = String.format("%1$02d",
							(cal.get(Calendar.HOUR_OF_DAY) + add));
					time2 += String.format(":%1$02d", cal.get(Calendar.MINUTE));
					record.setEtime(time2);
				}

				// 計画の同期チェック
				new UpdatePlan().updatePlan(TimerActivity.this, record, _plan_id);

				// 各種終了処理
				stopSoundAndStatusBar();
				// The handler is dropped and a zeroed status is saved with working 0, so the next
				// onCreate starts fresh.
				loopEngine = null;
				MyPref.saveTimerStatus(TimerActivity.this, 0, 0, 0, 0, false,
						_plan_id, _study_time, _subject_id, _study_memo,
						record.getStartDate(), record.getStime());
				try {
					new Tweet().tweet(TimerActivity.this, record, true);
				} catch (TwitterException e) {
					// メッセージ通知は必要でない
				}
				new Widget().updateAllWidgets(TimerActivity.this);

				TimerActivity.this.finish();
			}
		});

		builder.setNegativeButton("キャンセル",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// show_dialog_status stays true here. If the user chooses to continue in
						// the confirm dialog, show_dialog will not reopen until a button handler
						// clears the flag.
						show_dialog2();
					}
				});

		// Only the two buttons can close the dialog, so a session is always either recorded or
		// explicitly abandoned.
		builder.setCancelable(false);
		builder.create().show();
	}

	void setSubjectIcon(Subject _subject) {
		// Adds a tappable icon for the subject to the save dialog. Tapping it opens the subject
		// picker.
		LinearLayout ll = (LinearLayout) dialog_layout.findViewById(R.id.plan_subject);
		TaskIcon ti = new TaskIcon();
		View view = ti.add(TimerActivity.this, ll, _subject.getName(), _subject.getColor());
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSelectSubject(v);
			}
		});
	}

	/** 科目選択ダイアログを表示する */
	public void onSelectSubject(View view) {
		LayoutInflater factory = LayoutInflater.from(TimerActivity.this);
		View subject_select_dialog = factory.inflate(
				R.layout.subject_select_dialog,
				(ViewGroup) findViewById(R.id.subject_select_dialog), false);
		AlertDialog.Builder builder = new AlertDialog.Builder(TimerActivity.this, R.style.DialogCustomTheme);
		builder.setView(subject_select_dialog);
		builder.setTitle(getString(R.string.SpinnerPrompt));

		// 科目データの取得
		SubjectDataSource db = new SubjectDataSource(this);
		db.open();
		// Reads the subject list once. The click handler indexes this same list by the list
		// position.
		final List<Subject> subjects = db.getSubjectList();
		db.close();

		SubjectListAdapter adapter = new SubjectListAdapter(TimerActivity.this,
				subjects, false);
		ListView listView = (ListView) subject_select_dialog
				.findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Subject ss = subjects.get(position);
				// Updates the chosen subject and its icon. Nothing is written to the database
				// until the save dialog's record button.
				select_subject_id = ss.getId();
				setSubjectIcon(ss);
				dialog_win.dismiss();
			}
		});
		AlertDialog dia = builder.create();
		dialog_win = new MyDialog(dia);
		dialog_win.show();
	}

	public void show_dialog2() {
		// Confirms leaving without recording. Exiting stops the sound, clears the saved status and
		// finishes, and continuing only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(TimerActivity.this, R.style.DialogCustomTheme);
		builder.setTitle("終了してもよろしいですか？");
		builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				stopSoundAndStatusBar();

				loopEngine = null;
				MyPref.saveTimerStatus(TimerActivity.this, 0, 0, 0, 0, false,
						_plan_id, _study_time, _subject_id, _study_memo,
						record.getStartDate(), record.getStime());

				finish();
			}
		});
		builder.setNegativeButton("続行", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.create().show();
	}

	private void show_timer_dialog() {

		// timepicker_dialog.xml の inflate
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.timepicker_dialog,
				(ViewGroup) findViewById(R.id.timepicker_dialog), false);

		// ダイアログの設定
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		alertDialogBuilder.setView(layout);

		TimePicker time = (TimePicker) layout.findViewById(R.id.time_picker);
		time.setIs24HourView(true);
		time.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		// Seeded from the displayed remaining time, so after a pause the picker starts at the time
		// left.
		time.setCurrentHour(Integer.parseInt(timer_h.getText().toString()));
		time.setCurrentMinute(Integer.parseInt(timer_m.getText().toString()));

		// タイマーの保存ボタンがクリックされたときの処理
		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 親Activity のTextView にタイマーの時刻を反映
						TimePicker time2 = (TimePicker) layout.findViewById(R.id.time_picker);
						int S_hour = time2.getCurrentHour();
						int S_minute = time2.getCurrentMinute();
						// Example: 1 hour and 30 minutes gives timer_minutes 90. The value is also
						// saved as the default timer length.
						timer_minutes = 60 * S_hour + S_minute;
						// Clearing the end time makes the next start button press begin a fresh
						// countdown from timer_minutes.
						endTime = 0;

						timer_h.setText(String.valueOf(S_hour));
						timer_m.setText(String.format("%1$02d", S_minute));
						timer_s.setText("00");

						MyPref.saveTimer(TimerActivity.this, timer_minutes);

						// Saved with working 0, so a new time is not treated as a session to
						// resume.
						MyPref.saveTimerStatus(TimerActivity.this, endTime,
								pauseTime, timer_minutes, 0, false, _plan_id,
								_study_time, _subject_id, _study_memo,
								record.getStartDate(), record.getStime());

						new StatusBar().cancel(TimerActivity.this);
						prev_min = -1;
					}
				});

		// ダイアログを表示
		alertDialogBuilder.create().show();
	}

	/**********************************************************
	 * @category インテント処理
	 */
	public void onClick(View v) {
		Intent intent;
		// Switches to manual input or the stopwatch, forwarding the same subject, time and memo.
		// The saved mode (2 or 0) records which screen was chosen before this one finishes.
		switch (v.getId()) {
		case R.id.show_input_manual:
			intent = new Intent(this, InputManualActivity.class);
			intent.putExtra("subject_id", _subject_id);
			intent.putExtra("study_time", _study_time);
			intent.putExtra("study_memo", _study_memo);
			if (_plan_id > 0) {
				intent.putExtra("plan_id", _plan_id);
			}

			startActivity(intent);
			MyPref.saveTimerMode(this, 2);
			finish();
			break;
		case R.id.show_stopwatch:
			intent = new Intent(this, StopwatchActivity.class);
			intent.putExtra("subject_id", _subject_id);
			intent.putExtra("study_time", _study_time);
			intent.putExtra("study_memo", _study_memo);
			if (_plan_id > 0) {
				intent.putExtra("plan_id", _plan_id);
			}

			startActivity(intent);
			MyPref.saveTimerMode(this, 0);
			finish();
			break;
		}
	}

	/** *********************************************************
	 * @category アクティビティ処理
	 */
	public void beforeFinish() {
		// The static timer fields outlive the activity, so they are cleared here. Otherwise a new
		// instance in the same process would see a stale endTime and resume instead of starting
		// fresh.
		if (loopEngine != null) {
			loopEngine.stopTimer();
		}
		endTime = 0;
		pauseTime = 0;

		reset_unlock_screen();
		checkOffScreen(false);

		new Widget().updateAllWidgets(TimerActivity.this);
	}

	@Override
	protected void onDestroy() {
		beforeFinish();
		if (myAdMob != null) {
			myAdMob.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Widgets are refreshed each time the screen leaves the foreground.
		new Widget().updateAllWidgets(TimerActivity.this);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a session is saved as working, Back asks first. Finishing keeps the saved status,
		// so reopening the timer resumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (MyPref.loadTimerWorking(this) != 1) {
				new StatusBar().cancel(this);
				return super.onKeyDown(keyCode, event);
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(TimerActivity.this, R.style.DialogCustomTheme);
			ad.setTitle(getString(R.string.confirm));
			ad.setMessage(getString(R.string.finish_now));
			ad.setPositiveButton(getString(R.string.finish),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Toast.makeText(
									TimerActivity.this,
									"タイマー"
											+ getString(R.string.continue_message),
									Toast.LENGTH_LONG).show();

							stopSoundAndStatusBar();
							finish();
						}
					});
			ad.setNegativeButton(getString(R.string.cancel_continue),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			ad.setCancelable(true);
			AlertDialog alert = ad.create();
			alert.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**********************************************************
	 * @category mp3処理
	 */
	public static Music prepareSound(Context ctx) {
		// ユーザー設定を確認
		String tmpPath = MyPref.loadMusicPath(ctx);
		if (tmpPath != null && tmpPath.length() > 0) {
			// ＭＰ３が有効の場合の処理
			StringBuilder filePath = new StringBuilder();
			filePath.append(Environment.getExternalStorageDirectory().getPath())
					.append(tmpPath);
			return new Music(filePath.toString());
		}
		return null;
	}

	// アラーム停止＋ステータスバークリア
	private void stopSoundAndStatusBar() {
		stopSound();

		new StatusBar().cancel(TimerActivity.this);
	}

	private void stopSound() {
		// With the timer widget present, the music is stopped through MusicPlayerActivity with
		// action 2. Otherwise the static player is stopped, if one was prepared.
		if (timer_widget == false) {
			if (music != null) {
				music.stop();
			}
		} else {
			Intent intent = new Intent(TimerActivity.this,
					MusicPlayerActivity.class);
			intent.putExtra("action", 2);
			startActivity(intent);
		}
	}

	/**********************************************************
	 * @category サウンド処理
	 */
	public void onClick_Volume(View v) {
		// Volume help dialog: one button plays the test sound, one opens the system sound
		// settings, and cancel closes the dialog through the alertDialog field.
		LayoutInflater factory = LayoutInflater.from(TimerActivity.this);
		View timer_volume = factory.inflate(R.layout.timer_volume,
				(ViewGroup) findViewById(R.id.timer_volume), false);
		AlertDialog.Builder builder = new AlertDialog.Builder(TimerActivity.this, R.style.DialogCustomTheme);
		builder.setView(timer_volume);
		builder.setTitle("音量確認");
		builder.setMessage("音量設定する場合は「メディア音量」を調節してください");

		Button but;
		but = (Button) timer_volume.findViewById(R.id.pon);
		but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Sound.pon(TimerActivity.this);
			}
		});

		but = (Button) timer_volume.findViewById(R.id.setting);
		but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_SOUND_SETTINGS);
				startActivity(intent);
			}
		});

		but = (Button) timer_volume.findViewById(R.id.cancel);
		but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		builder.setCancelable(true);
		alertDialog = builder.create();
		alertDialog.show();
	}

	private Boolean checkMusicVolume(Context ctx) {
		// 音量確認
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// A zero media volume shows a toast and returns false. The alarm sound itself is still
		// played at finish regardless of this result.
		if (am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
			Toast.makeText(ctx,
					ctx.getString(R.string.silent_mode), Toast.LENGTH_LONG)
					.show();
			return false;
		}
		return true;
	}

	/**********************************************************
	 * @category ループ処理
	 */
	class LoopEngine extends Handler {
		/**
		 * True while ticks should continue. reset and timer_finish read it to tell whether the
		 * countdown is running.
		 */
		public boolean isUpdate;

		public void startTimer() {
			this.isUpdate = true;
			// Calls the handler directly so the display updates immediately, not one second later.
			this.handleMessage(new Message());
		}

		public void stopTimer() {
			// Pending messages are not removed here. The next queued tick sees isUpdate false and
			// does not reschedule, which ends the loop.
			this.isUpdate = false;
			long _r = endTime - System.currentTimeMillis();
			// Elapsed minutes are timer_minutes minus the remaining minutes, with the remainder rounded
			// up. Example: timer_minutes 60 with 30.5 minutes left gives 60 - 31 = 29 minutes. If the
			// end time has passed, the remainder counts as 0 and the full timer_minutes counts.
			_r = (long) (timer_minutes - (Math.ceil(Math.max(_r, 0) / 60.0 / 1000.0)));
			record.setTotalTime(_r);
		}

		@Override
		public void handleMessage(Message msg) {
			// Clears any queued tick so that at most one stays pending, even when startTimer runs
			// while a tick is already waiting.
			removeMessages(0);
			// An unset countdown ends the loop without touching the display.
			if (endTime == 0) {
				this.isUpdate = false;
				return;
			}

			if (this.isUpdate) {
				updateTimer();
				this.sendMessageDelayed(this.obtainMessage(0), 1000);
			}
		}
	}
}
