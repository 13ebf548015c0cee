/*
 * Drives the calendar, timer, stopwatch, manual-entry, plan-edit, settings and music-player
 * screens through Robolectric controllers, as a user would. It checks what they leave in the time
 * table, notifications, toasts, dialogs, wake locks, media players and a local status server. The
 * helpers share the routine steps: click and press act and then idle the main looper; next moves
 * to the screen an intent started; back returns to the calendar and gathers its texts; rows and
 * plan read and seed the table. Simulated time is moved in whole seconds with idle, and every wait
 * is counted against countdown and stopwatch lengths.
 */
package jp.melvono.hiron.StudyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.Tweet;

import standin.TwitterServer;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The timer, stopwatch and manual entry screens, run as a user would. The app's clock is
 * Robolectric's (instrumentedPackages), so a countdown reaches its end when the looper is idled;
 * native graphics make a shown Chronometer tick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "jp.melvono.hiron.StudyManager")
public class TimerTest {
	/**
	 * Application context shared by the data sources, the preference writes and the system-service
	 * lookups below.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Advances the main looper's clock by the given seconds and runs everything due in that span,
	 * which is how countdowns and chronometers reach their next ticks.
	 */
	private static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	/**
	 * Encodes a day as year*10000 + month*100 + day, the form compared with Time start and end
	 * dates. Calendar's MONTH is zero-based, hence the +1, and add rolls over month and year ends,
	 * so today(1) on the last day of a month gives the first day of the next.
	 */
	private static int today(int addDays) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, addDays);
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
	}

	/**
	 * A fresh data source is opened and closed for each read, so the result holds whatever the
	 * activities have committed; the assertions rely on the order getAllTimes returns.
	 */
	private List<Time> rows() {
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		List<Time> all = ds.getAllTimes();
		ds.close();
		return all;
	}

	/**
	 * Seeds a 09:00–10:00 plan for subject id 3 over the given yyyymmdd dates and returns the
	 * object createPlan gives back, whose id is later passed to PlanEditActivity.
	 */
	private Time plan(int sdate, int edate, String memo) {
		Time t = new Time();
		t.setSubjectId(3);
		t.setStartDate(sdate);
		t.setEndDate(edate);
		t.setStime("09:00");
		t.setEtime("10:00");
		t.setMemo(memo);
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		t = ds.createPlan(t);
		ds.close();
		return t;
	}

	/**
	 * Notifications still posted through the shadow notification manager; an empty list means the
	 * app has cancelled them.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Idling after the click lets the dialogs, handlers and activity starts it posts take effect
	 * before the next assertion.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The most recent dialog shown by any screen; the cast fails if it is not an AlertDialog.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the activity the given one started last; the starter is stopped, or destroyed when finishing. */
	private static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) throws Exception {
		// Read before the starter is torn down; if nothing was started, the intent is null and
		// getComponent below throws.
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		// A finishing starter is destroyed, while one that stays on the back stack is only
		// stopped, so it can be restarted later, as back does with the calendar.
		if (from.get().isFinishing()) {
			from.pause().stop().destroy();
		} else {
			from.pause().stop();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * The screen opened here is not fixed: one test asserts that it is the stopwatch after a
	 * stopwatch session.
	 */
	private static ActivityController<? extends Activity> fromMenu(ActivityController<WeekCalendarActivity> calendar) throws Exception {
		shadowOf(calendar.get()).clickMenuItem(R.id.menu_timer);
		return next(calendar);
	}

	/** Back on the calendar after a session screen has finished: the texts it shows. */
	private static String back(ActivityController<WeekCalendarActivity> calendar, ActivityController<? extends Activity> session) {
		// The session screen must already have finished by itself before the calendar comes back.
		assertTrue(session.get().isFinishing());
		session.pause().stop().destroy();
		// restart then resume brings the stopped calendar back to the foreground the way the
		// lifecycle does after a screen above it closes.
		calendar.restart().resume();
		ShadowLooper.idleMainLooper();
		StringBuilder texts = new StringBuilder();
		// Every TextView's text is followed by '|', so callers can match a whole label such as
		// "|2分\n過去問|" without hitting part of a longer one.
		collect(calendar.get().getWindow().getDecorView(), texts);
		return texts.toString();
	}

	private static void collect(View v, StringBuilder texts) {
		// Unlike print in Start, invisible views are collected too.
		if (v instanceof TextView) {
			texts.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	/** The media players the app makes from now on, each holding half a second of sound. */
	private static List<ShadowMediaPlayer> players() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every data source reports 500 ms of sound and no preparation delay, so players can be
		// prepared and started without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The listener is static: each player created after this call adds its shadow to the list,
		// in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	@Test
	public void countdownFromTheCalendarRingsAndRecordsItsMinutesForTheChosenSubject() throws Exception {
		int today = today(0);
		MyPref.saveVibrator(context, true);
		List<ShadowMediaPlayer> players = players();
		ActivityController<WeekCalendarActivity> calendar = Robolectric.buildActivity(WeekCalendarActivity.class).setup();
		ActivityController<? extends Activity> session = fromMenu(calendar);
		TimerActivity timer = (TimerActivity) session.get();

		// Tapping the time area opens a picker; 0 h 2 min sets a two-minute countdown.
		click(timer, R.id.sw_layout);
		TimePicker picker = dialog().findViewById(R.id.time_picker);
		picker.setHour(0);
		picker.setMinute(2);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		click(timer, R.id.sw_start);
		// After 61 of 120 seconds, 59 remain, which the screen shows as 00:59 and the notification
		// reports as under one minute left.
		idle(61);
		assertEquals("残り01分を切りました", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(TimerActivity.class.getName(), shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("00:59", ((TextView) timer.findViewById(R.id.sw_min)).getText() + ":" + ((TextView) timer.findViewById(R.id.sw_sec)).getText());
		// Another 60 s brings the total to 121 s, past the end, so the end notification,
		// vibration, the pon sound and the record dialog are expected.
		idle(60);

		assertEquals("終了！お疲れ様でした。", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(R.raw.pon, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		AlertDialog record = dialog();
		// The minutes offered for recording are the countdown length, 2.
		assertEquals("2", ((TextView) record.findViewById(R.id.result_minute)).getText().toString());
		((ViewGroup) record.findViewById(R.id.plan_subject)).getChildAt(0).performClick();
		ListView subjects = dialog().findViewById(R.id.list);
		subjects.performItemClick(null, 1, 0);
		type(record.getWindow().getDecorView(), R.id.memo, "過去問");
		press(record, AlertDialog.BUTTON_POSITIVE);

		assertEquals(1, rows().size());
		Time saved = rows().get(0);
		assertEquals(2, saved.getSubjectId());
		assertEquals(2, saved.getTotalTime());
		assertEquals(1, saved.getDone());
		assertEquals(today, saved.getStartDate());
		// Saving the record leaves no notification behind.
		assertEquals(0, notifications().size());
		// The calendar shows the new record's minutes and memo in one label.
		assertTrue(back(calendar, session).contains("|2分\n過去問|"));
	}

	@Test
	public void stopwatchAndManualEntryOpenedFromTheCalendarEachAddARecordItShows() throws Exception {
		ActivityController<WeekCalendarActivity> calendar = Robolectric.buildActivity(WeekCalendarActivity.class).setup();
		ActivityController<? extends Activity> session = fromMenu(calendar);
		// This button on the first session screen starts the stopwatch screen.
		click(session.get(), R.id.show_stopwatch);
		session = next(session);
		click(session.get(), R.id.chronometer_start);
		// 3 min 10 s elapsed gives the three-minute notification.
		idle(3 * 60 + 10);
		assertEquals("03分経過", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		click(session.get(), R.id.chronometer_stop);
		// The minute idled after stop is not counted: the record still offers 3.
		idle(60);
		click(session.get(), R.id.chronometer_save);
		assertEquals("3", ((TextView) dialog().findViewById(R.id.result_minute)).getText().toString());
		type(dialog().getWindow().getDecorView(), R.id.memo, "ノート");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, notifications().size());
		assertTrue(back(calendar, session).contains("|3分\nノート|"));

		// After a stopwatch session, the same menu item opens StopwatchActivity.
		session = fromMenu(calendar);
		assertTrue(session.get() instanceof StopwatchActivity);
		click(session.get(), R.id.show_input_manual);
		session = next(session);
		Activity manual = session.get();
		// 1 h and 15 min give the 75 minutes asserted below.
		type(manual.getWindow().getDecorView(), R.id.edit_hour, "1");
		type(manual.getWindow().getDecorView(), R.id.edit_minute, "15");
		((ViewGroup) manual.findViewById(R.id.show_date_time)).getChildAt(0).performClick();
		type(manual.getWindow().getDecorView(), R.id.edit_hour_start, "7");
		type(manual.getWindow().getDecorView(), R.id.edit_minute_start, "0");
		type(manual.getWindow().getDecorView(), R.id.edit_hour_end, "8");
		type(manual.getWindow().getDecorView(), R.id.edit_minute_end, "15");
		type(manual.getWindow().getDecorView(), R.id.memo, "音読");
		click(manual, R.id.im_save);
		// The manual record shows its typed time range on the calendar.
		assertTrue(back(calendar, session).contains("|07:00〜08:15|"));

		List<Time> rows = rows();
		assertEquals(2, rows.size());
		assertEquals(3, rows.get(0).getTotalTime());
		// Subject id 1, although no subject was picked in the stopwatch's record dialog.
		assertEquals(1, rows.get(0).getSubjectId());
		assertEquals("ノート", rows.get(0).getMemo());
		assertEquals(75, rows.get(1).getTotalTime());
		assertEquals(today(0), rows.get(1).getStartDate());
		assertEquals("07:00", rows.get(1).getStime());
		assertEquals("08:15", rows.get(1).getEtime());
		assertEquals("音読", rows.get(1).getMemo());
	}

	@Test
	public void aSessionStartedFromAPlanReplacesAOneDayPlanAndMovesALongerPlanOn() throws Exception {
		// One plan covers only today; the other runs from today to nine days on.
		Time oneDay = plan(today(0), today(0), "単語");
		Time tenDays = plan(today(0), today(9), "長文");
		// With timer mode 2 saved, start_timer leads to a screen whose edit_hour is prefilled with
		// 1, the plan's 09:00–10:00 length.
		MyPref.saveTimerMode(context, 2);
		for (Time plan : new Time[] { oneDay, tenDays }) {
			Intent edit = new Intent(context, PlanEditActivity.class).putExtra("id", (int) plan.getId());
			ActivityController<? extends Activity> session = Robolectric.buildActivity(PlanEditActivity.class, edit).setup();
			click(session.get(), R.id.start_timer);
			session = next(session);
			assertEquals("1", ((EditText) session.get().findViewById(R.id.edit_hour)).getText().toString());
			click(session.get(), R.id.im_save);
			assertTrue(session.get().isFinishing());
		}

		List<Time> rows = rows();
		// Three rows: the one-day plan became the done record in place, and the ten-day plan kept
		// its id but now starts tomorrow, with a new done row for today holding its memo.
		assertEquals(3, rows.size());
		assertEquals(oneDay.getId(), rows.get(0).getId());
		assertEquals(1, rows.get(0).getDone());
		assertEquals(60, rows.get(0).getTotalTime());
		assertEquals(3, rows.get(0).getSubjectId());
		assertEquals("単語", rows.get(0).getMemo());
		assertEquals(tenDays.getId(), rows.get(1).getId());
		assertEquals(0, rows.get(1).getDone());
		assertEquals(today(1), rows.get(1).getStartDate());
		assertEquals(today(9), rows.get(1).getEndDate());
		assertEquals(1, rows.get(2).getDone());
		assertEquals(today(0), rows.get(2).getStartDate());
		assertEquals("長文", rows.get(2).getMemo());
	}

	@Test
	public void aZeroLengthSessionIsRefusedWithTheCodesMessage() {
		String zero = context.getString(R.string.time_is_zero);
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		// Saving before any countdown brings only the zero-time toast, with no record dialog.
		click(timer, R.id.sw_save);
		assertEquals(zero, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
		click(stopwatch, R.id.chronometer_start);
		// 50 seconds is under one minute, so the stopwatch is refused as zero too.
		idle(50);
		click(stopwatch, R.id.chronometer_save);
		// Toast counts add up across the three screens in this test: 2 here, then 3.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(zero, ShadowToast.getTextOfLatestToast());

		InputManualActivity manual = Robolectric.buildActivity(InputManualActivity.class).setup().get();
		type(manual.getWindow().getDecorView(), R.id.edit_hour, "0");
		// Hour 0 with an empty minute field also counts as zero; the screen stays open and writes
		// nothing.
		type(manual.getWindow().getDecorView(), R.id.edit_minute, "");
		click(manual, R.id.im_save);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(zero, ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(manual.isFinishing());
		assertEquals(0, rows().size());
	}

	/** A database left with no subject of its own, as a restored one may be: both record dialogs still open and save. */
	@Test
	public void withNoSubjectLeftTheStopwatchAndTimerStillOpenTheirRecordDialogs() {
		SubjectDataSource subjects = new SubjectDataSource(context);
		subjects.open();
		// Deletes each subject that getAllSubject(false) returns, leaving the record dialogs with
		// no subject to offer.
		for (Subject subject : subjects.getAllSubject(false)) {
			subjects.deleteSubject(subject.getId(), context);
		}
		subjects.close();
		StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
		click(stopwatch, R.id.chronometer_start);
		// 2 min 10 s is recorded as 2 minutes, the first row asserted below.
		idle(2 * 60 + 10);
		click(stopwatch, R.id.chronometer_save);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		TimerActivity.endTime = 0; // a timer an earlier test left running is held in a static, unlike its cleared settings
		// A study_time extra of 1 sets a one-minute countdown, which 61 s of idling passes.
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, new Intent(context, TimerActivity.class).putExtra("study_time", 1)).setup().get();
		click(timer, R.id.sw_start);
		idle(61);
		assertEquals("1", ((TextView) dialog().findViewById(R.id.result_minute)).getText().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, rows().size());
		assertEquals(2, rows().get(0).getTotalTime());
		assertEquals(1, rows().get(1).getTotalTime());
	}

	@Test
	public void withLongPressChosenInTheSettingsOnlyALongPressOnSaveFinishesAStopwatchSession() {
		// The long-tap setting is chosen on a settings screen built only for this click.
		Robolectric.buildActivity(SettingActivity.class).setup().get().findViewById(R.id.longtap_yes).performClick();
		StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
		click(stopwatch, R.id.chronometer_start);
		idle(2 * 60 + 10);
		click(stopwatch, R.id.chronometer_save);
		// A plain click on save no longer opens the record dialog.
		assertNull(ShadowDialog.getLatestDialog());
		// A long click opens it, and it offers the 2 whole minutes elapsed.
		stopwatch.findViewById(R.id.chronometer_save).performLongClick();
		assertEquals("2", ((TextView) dialog().findViewById(R.id.result_minute)).getText().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, rows().get(0).getTotalTime());
	}

	/** A 2-minute countdown started, then left with Back and its 終了 after 30 seconds. */
	private void startAndLeaveATimer() {
		Intent intent = new Intent(context, TimerActivity.class).putExtra("study_time", 2);
		ActivityController<TimerActivity> timer = Robolectric.buildActivity(TimerActivity.class, intent).setup();
		click(timer.get(), R.id.sw_start);
		idle(30);
		// Back is sent straight to onKeyDown; the positive button of the dialog that follows
		// leaves with the countdown still running, shown by the toast and the finishing screen.
		timer.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("タイマーは計測を続けています。", ShadowToast.getTextOfLatestToast());
		assertTrue(timer.get().isFinishing());
		timer.pause().stop().destroy();
		// The screen's destruction leaves no notification posted.
		assertEquals(0, notifications().size());
	}

	@Test
	public void aTimerLeftRunningAndOpenedAgainKeepsItsEndAndRecordsItsLength() {
		startAndLeaveATimer();
		// The countdown is 60 s into 120 when the timer is reopened without a study_time extra,
		// and it asks whether to continue.
		idle(30);
		ActivityController<TimerActivity> again = Robolectric.buildActivity(TimerActivity.class).setup();
		assertEquals("タイマーが動作中です。\n続行しますか？", shadowOf(dialog()).getMessage().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// 58 s more makes 118 s, still before the end, so minutes read 00 and the latest dialog is
		// the dismissed continue prompt.
		idle(58);
		assertFalse(dialog().isShowing());
		assertEquals("00", ((TextView) again.get().findViewById(R.id.sw_min)).getText().toString());
		// 3 s more passes 120 s; the record dialog offers the original 2 minutes.
		idle(3);
		assertEquals("2", ((TextView) dialog().findViewById(R.id.result_minute)).getText().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		again.pause().stop().destroy();

		startAndLeaveATimer();
		// Second round: reopened 5 minutes after leaving, well past the end, the record dialog
		// shows at once and still offers 2, not the time that has passed.
		idle(5 * 60);
		again = Robolectric.buildActivity(TimerActivity.class).setup();
		assertEquals("2", ((TextView) dialog().findViewById(R.id.result_minute)).getText().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		again.pause().stop().destroy();
		assertEquals(2, rows().size());
		assertEquals(2, rows().get(0).getTotalTime());
		assertEquals(2, rows().get(1).getTotalTime());
	}

	@Test
	public void backOnARunningTimerOrStopwatchAsksAndKeepsTheScreenOpen() {
		Intent intent = new Intent(context, TimerActivity.class).putExtra("study_time", 2);
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
		click(timer, R.id.sw_start);
		StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
		click(stopwatch, R.id.chronometer_start);
		for (Activity screen : new Activity[] { timer, stopwatch }) {
			// Back arrives as a real down and up pair through dispatchKeyEvent; a running session
			// asks for confirmation and stays open.
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			ShadowLooper.idleMainLooper();
			assertTrue(dialog().isShowing());
			assertEquals("計測中です。終了しますか？", shadowOf(dialog()).getMessage().toString());
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void musicChosenInTheSettingsRingsAtTheEndUntilTheRecordDialogSilencesIt() {
		// The saved path is relative; the data-source check below expects it under external
		// storage.
		MyPref.saveMusicInfo(context, "/Music/alarm.mp3", "alarm.mp3");
		List<ShadowMediaPlayer> players = players();
		Intent intent = new Intent(context, TimerActivity.class).putExtra("study_time", 1);
		ActivityController<TimerActivity> timer = Robolectric.buildActivity(TimerActivity.class, intent).setup();
		click(timer.get(), R.id.sw_start);
		idle(61);

		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(Environment.getExternalStorageDirectory().getPath() + "/Music/alarm.mp3"),
				players.get(0).getDataSource());
		// isReallyPlaying follows the shadow's simulated playback, which the 500 ms media info
		// lets start.
		assertTrue(players.get(0).isReallyPlaying());
		View silent = dialog().findViewById(R.id.silent);
		assertEquals(View.VISIBLE, silent.getVisibility());
		// The silent button in the record dialog ends the player, leaving it in the END state.
		silent.performClick();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		timer.pause().stop().destroy();
	}

	@Test
	public void aTimerReopenedAfterItsEndRingsOnceAndTheRecordDialogSilencesIt() {
		MyPref.saveMusicInfo(context, "/Music/alarm.mp3", "alarm.mp3");
		List<ShadowMediaPlayer> players = players();
		startAndLeaveATimer();
		idle(5 * 60);
		ActivityController<TimerActivity> again = Robolectric.buildActivity(TimerActivity.class).setup();
		// Reopening after the end makes exactly one player, so the alarm rings only once.
		assertEquals(1, players.size());
		dialog().findViewById(R.id.silent).performClick();
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		again.pause().stop().destroy();
	}

	@Test
	public void aFreshStartAndTheUnlockAtTheEndReleaseTheWakeLockHeldBefore() {
		Intent intent = new Intent(context, TimerActivity.class).putExtra("study_time", 2);
		ActivityController<TimerActivity> timer = Robolectric.buildActivity(TimerActivity.class, intent).setup();
		click(timer.get(), R.id.sw_start);
		// The lock held for the first start.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		click(timer.get(), R.id.sw_layout);
		TimePicker picker = dialog().findViewById(R.id.time_picker);
		picker.setHour(0);
		picker.setMinute(1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// The countdown is changed to one minute and started again.
		click(timer.get(), R.id.sw_start);
		PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
		// The fresh start releases the earlier lock and holds a new one.
		assertFalse(first.isHeld());
		assertTrue(partial.isHeld());

		// With unlock saved, the end at 61 s releases the countdown's lock and leaves another
		// lock, now the latest, held.
		MyPref.saveUnlock(context, true);
		idle(61);
		assertFalse(partial.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		timer.pause().stop().destroy();
	}

	@Test
	public void aStopwatchRunningSinceYesterdayCancelledAndStartedAgainRecordsTodaysStart() {
		// Seeds saved stopwatch state marked as running since 22:00 yesterday, so opening the
		// screen asks whether to continue.
		MyPref.saveStopwatchStatus(context, SystemClock.elapsedRealtime(), 0, 1, true, -1, 1, "", today(-1), "22:00");
		StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
		assertEquals("ストップウォッチが動作中です。\n続行しますか？", shadowOf(dialog()).getMessage().toString());
		// Declining and starting again gives a record dated today, not the seeded day.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		click(stopwatch, R.id.chronometer_start);
		idle(3 * 60);
		click(stopwatch, R.id.chronometer_save);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(today(0), rows().get(0).getStartDate());
	}

	@Test
	public void theAlarmPlayerAskedToPlayTwiceStopsBothMusicsWhenAskedToStop() {
		MyPref.saveMusicInfo(context, "/Music/alarm.mp3", "alarm.mp3");
		List<ShadowMediaPlayer> players = players();
		// Two MusicPlayerActivity screens with action 1 each make a player, and one with action 2
		// must stop both.
		for (int action : new int[] { 1, 1, 2 }) {
			Robolectric.buildActivity(MusicPlayerActivity.class, new Intent(context, MusicPlayerActivity.class).putExtra("action", action)).setup();
		}
		assertEquals(2, players.size());
		for (ShadowMediaPlayer player : players) {
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
	}

	@Test
	public void withTweetingOnAndATokenSavedAStopwatchSessionTweetsItsStartAndItsEnd() throws Exception {
		TwitterServer server = new TwitterServer();
		try {
			server.configure();
			Twitter twitter = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(Tweet.CONSUMER_KEY)
					.setOAuthConsumerSecret(Tweet.CONSUMER_SECRET).build()).getInstance();
			RequestToken request = twitter.getOAuthRequestToken("studymanager://twitter");
			// The authorization URL is opened without following redirects so that the verifier can
			// be cut from the Location header, dropping everything up to oauth_verifier=.
			HttpURLConnection approve = (HttpURLConnection) new URL(request.getAuthorizationURL()).openConnection();
			approve.setInstanceFollowRedirects(false);
			String verifier = approve.getHeaderField("Location").replaceFirst(".*oauth_verifier=", "");
			// The access token obtained from the server is saved where the app reads it for
			// tweeting.
			MyPref.saveOAuthToken(context, twitter.getOAuthAccessToken(request, verifier));
			MyPref.saveTweetParam(context, true, true, true, null);

			StopwatchActivity stopwatch = Robolectric.buildActivity(StopwatchActivity.class).setup().get();
			click(stopwatch, R.id.chronometer_start);
			// The start status arrives asynchronously, so it is polled for rather than idled.
			waitFor(server, 1);
			idle(5 * 60);
			click(stopwatch, R.id.chronometer_save);
			type(dialog().getWindow().getDecorView(), R.id.memo, "英単語");
			press(dialog(), AlertDialog.BUTTON_POSITIVE);
			waitFor(server, 2);

			// Statuses are matched by pattern because they begin with the current clock time, as
			// h:mm or hh:mm.
			assertTrue(server.statuses.get(0), server.statuses.get(0).matches("\\d{1,2}:\\d\\d 勉強なう。\n#勉強時間管理"));
			// The end status carries the subject, the memo typed in the dialog and the 5 minutes.
			assertTrue(server.statuses.get(1), server.statuses.get(1).matches("\\d{1,2}:\\d\\d 英語\\(英単語\\)の勉強を5分したなう。\n#勉強時間管理"));
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop();
		}
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s of real time, since statuses arrive
	 * asynchronously; it then requires exactly count statuses, so an extra one also fails.
	 */
	private static void waitFor(TwitterServer server, int count) throws InterruptedException {
		for (int i = 0; i < 100 && server.statuses.size() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, server.statuses.size());
	}
}
