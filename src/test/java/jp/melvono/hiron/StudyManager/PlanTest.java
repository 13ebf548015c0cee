/*
 * Robolectric tests for study plans: making them from the week calendar or from a date, editing
 * and deleting them in PlanEditActivity's pager, their reminder alarms and notifications, and the
 * study records and timer reached from the same editor. Helpers build editor intents, fill the
 * last (new) page of the pager as a user would, save and check that the editor finished, and read
 * plans back through TimeDataSource. Alarms and notifications are checked through Robolectric's
 * shadow AlarmManager and NotificationManager, and a few tests stop and restart the calendar
 * around edits.
 */
package jp.melvono.hiron.StudyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PlanFragmentAdapter;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyWeek;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlanTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	/**
	 * Index 0 is unused, so weekday d from 1 to 7 picks WEEK[d], the checkbox for that day in the
	 * week dialog.
	 */
	private static final int[] WEEK = { 0, R.id.week1, R.id.week2, R.id.week3, R.id.week4, R.id.week5, R.id.week6, R.id.week7 };

	// The page a pager shows now
	private static View page(FragmentActivity activity, int pager) {
		int item = ((ViewPager) activity.findViewById(pager)).getCurrentItem();
		// Pager fragments are found by the tag android:switcher:<pager id>:<position> that
		// FragmentPagerAdapter gives them; the lookup returns null until the fragment has been
		// added.
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":" + item);
		return f.getView();
	}

	private static String text(View v) {
		// Each TextView adds its text plus a space, and only LinearLayouts are walked into; a row
		// holding "07:05〜08:00" and "計算" gives "07:05〜08:00 計算 ".
		String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
		if (v instanceof LinearLayout) {
			for (int i = 0; i < ((LinearLayout) v).getChildCount(); i++) {
				s += text(((LinearLayout) v).getChildAt(i));
			}
		}
		return s;
	}

	private Intent day(Calendar c) {
		// Month goes in as 1 to 12, from Calendar's 0-based month plus one.
		return new Intent(context, PlanEditActivity.class).putExtra("year", c.get(Calendar.YEAR))
				.putExtra("month", c.get(Calendar.MONTH) + 1).putExtra("day", c.get(Calendar.DAY_OF_MONTH));
	}

	private Intent plan(long id) {
		// The id travels as an int extra.
		return new Intent(context, PlanEditActivity.class).putExtra("id", (int) id);
	}

	private static int key(Calendar c) {
		// Same yyyymmdd form as the database, for example 20240610.
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Opens the editor as {@code open} asks and fills its last (new) page as a user would:
	 * weekday 1..7 (Mon..Sun) is the only day ticked in the week dialog, 0 leaves it untouched;
	 * notify null leaves the reminder off. Returns the page.
	 */
	private View fill(Intent open, String memo, String sh, String sm, String eh, String em, int weekday, String notify) {
		// Each call builds a fresh editor from the intent.
		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, open).setup().get();
		ViewPager pager = (ViewPager) edit.findViewById(R.id.plan_edit_pager);
		// The new plan is the last page, after any existing ones; idling lets its fragment be
		// created before page() looks it up.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		ShadowLooper.idleMainLooper();
		View v = page(edit, R.id.plan_edit_pager);
		((EditText) v.findViewById(R.id.plan_title)).setText(memo);
		if (weekday > 0) {
			// Opens the week dialog; every box is set, so only the given day stays ticked.
			v.findViewById(R.id.plan_week).performClick();
			AlertDialog week = ShadowAlertDialog.getLatestAlertDialog();
			for (int d = 1; d <= 7; d++) {
				((CheckBox) week.findViewById(WEEK[d])).setChecked(d == weekday);
			}
			week.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// The time check is clicked before the start and end fields are typed.
		v.findViewById(R.id.plan_time_check).performClick();
		((EditText) v.findViewById(R.id.edit_hour_start)).setText(sh);
		((EditText) v.findViewById(R.id.edit_minute_start)).setText(sm);
		((EditText) v.findViewById(R.id.edit_hour_end)).setText(eh);
		((EditText) v.findViewById(R.id.edit_minute_end)).setText(em);
		if (notify != null) {
			// The notify check is clicked before the minutes are typed.
			v.findViewById(R.id.plan_notify_check).performClick();
			((EditText) v.findViewById(R.id.plan_notify)).setText(notify);
		}
		return v;
	}

	private static void save(View page) {
		page.findViewById(R.id.plan_regist).performClick();
		ShadowLooper.idleMainLooper();
		// A finishing editor means the save was accepted.
		assertTrue(((PlanEditActivity) page.getContext()).isFinishing());
	}

	private List<Time> plans(Calendar c) {
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		// Plans for that date together with its weekday number, in the order getTodaysPlans
		// returns them.
		List<Time> list = ds.getTodaysPlans(key(c), MyWeek.getMySpinnerWeek(c));
		ds.close();
		return list;
	}

	private Time row(long id) {
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		Time t = ds.getTime(id);
		ds.close();
		return t;
	}

	private static Calendar nextYear() {
		// Plans on this date lie a year after today.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, 1);
		return c;
	}

	@Test
	public void twoPlansMadeFromTheCalendarShowThereAndInThePagerAndDeletingOneLeavesTheOther() {
		ActivityController<WeekCalendarActivity> calendar = Robolectric.buildActivity(WeekCalendarActivity.class).setup();
		((View) page(calendar.get(), R.id.calendar_pager).findViewById(R.id.textView3).getParent()).performClick();
		Intent open = shadowOf(calendar.get()).getNextStartedActivity();
		Calendar c = Calendar.getInstance();
		c.set(open.getIntExtra("year", 0), open.getIntExtra("month", 0) - 1, open.getIntExtra("day", 0));
		int weekday = MyWeek.getMySpinnerWeek(c);

		// The calendar is stopped while the editor works and is restarted afterwards, so the
		// restarted screen shows what was saved.
		calendar.pause().stop();
		save(fill(open, "単語", "18", "0", "19", "30", weekday, null));
		save(fill(open, "計算", "7", "5", "8", "0", weekday, null));
		calendar.restart().resume();
		ShadowLooper.idleMainLooper();

		List<Time> stored = plans(c);
		assertEquals(2, stored.size());
		// 計算 was saved second but comes first in the returned list, since its 07:05 start is
		// earlier; the typed "7" and "5" come back zero-padded.
		Time early = stored.get(0);
		assertEquals("計算 07:05 08:00", early.getMemo() + " " + early.getStime() + " " + early.getEtime());
		// Week is 10 plus one bit per ticked day; for example weekday 3 gives 10 + 4 = 14.
		assertEquals(10 + (1 << (weekday - 1)), early.getWeek());
		assertEquals(key(c), early.getStartDate());
		assertEquals(key(c), early.getEndDate());
		View row = (View) page(calendar.get(), R.id.calendar_pager).findViewById(R.id.textView3).getParent();
		assertTrue(text(row), text(row).matches(".*07:05〜08:00 .*計算 .*18:00〜19:30 .*単語 .*"));

		row.performClick();
		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class,
				shadowOf(calendar.get()).getNextStartedActivity()).setup().get();
		// Three pages for two plans: the last one is the page fill uses for a new plan.
		assertEquals(3, ((ViewPager) edit.findViewById(R.id.plan_edit_pager)).getAdapter().getCount());
		View first = page(edit, R.id.plan_edit_pager);
		assertEquals("計算", ((EditText) first.findViewById(R.id.plan_title)).getText().toString());
		calendar.pause().stop();
		// Deletion asks for confirmation, and the positive button carries it out.
		first.findViewById(R.id.plan_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		calendar.restart().resume();
		ShadowLooper.idleMainLooper();

		stored = plans(c);
		assertEquals(1, stored.size());
		assertEquals("単語", stored.get(0).getMemo());
		row = (View) page(calendar.get(), R.id.calendar_pager).findViewById(R.id.textView3).getParent();
		// The day row keeps 単語's times and no longer shows 計算.
		assertTrue(text(row), text(row).contains("18:00〜19:30") && !text(row).contains("計算"));
	}

	@Test
	public void editingAndDeletingAPlanChangeTheDatabaseAndCancelItsAlarm() {
		Calendar c = nextYear();
		save(fill(day(c), "英単語", "9", "0", "10", "0", 0, "15"));
		save(fill(day(c), "計算", "20", "0", "21", "0", 0, "5"));
		// Each plan with a reminder schedules one alarm.
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		// Plans come back with the 09:00 one first and the 20:00 one second.
		long english = plans(c).get(0).getId();
		long maths = plans(c).get(1).getId();

		// edit: a later end and the reminder off
		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, plan(english)).setup().get();
		View v = page(edit, R.id.plan_edit_pager);
		((EditText) v.findViewById(R.id.edit_hour_end)).setText("11");
		// Clicking the notify check on a plan whose reminder is on turns the reminder off.
		v.findViewById(R.id.plan_notify_check).performClick();
		v.findViewById(R.id.plan_regist).performClick();
		Time t = row(english);
		// A reminder turned off is stored as -1 for both notify and its id, and its alarm is gone.
		assertEquals("09:00 11:00 -1 -1", t.getStime() + " " + t.getEtime() + " " + t.getNotify() + " " + t.getNotifyId());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		edit = Robolectric.buildActivity(PlanEditActivity.class, plan(maths)).setup().get();
		page(edit, R.id.plan_edit_pager).findViewById(R.id.plan_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(null, row(maths));
		// Deleting cancels the remaining alarm too.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void aReminderPostsANotificationThatOpensThePlanEvenAfterItIsDeleted() {
		Calendar c = nextYear();
		save(fill(day(c), "英単語", "9", "0", "10", "0", 0, "15"));
		long id = plans(c).get(0).getId();
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		Calendar at = (Calendar) c.clone();
		at.set(Calendar.HOUR_OF_DAY, 8);
		at.set(Calendar.MINUTE, 44);
		at.set(Calendar.SECOND, 30);
		// 15 minutes before 09:00 is 08:45; being within 60 s of 08:44:30 accepts any trigger from
		// 08:43:30 to 08:45:30.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - at.getTimeInMillis()) < 60000);

		// Sends the broadcast the alarm would have fired, then idles so the receiver runs.
		context.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted with the plan's id as its own id.
		Notification n = shadowOf(nm).getNotification((int) id);
		// The title names the subject and the minutes set for the reminder.
		assertEquals("まもなく英語の勉強開始15分前です。", n.extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, tap).setup().get();
		View v = page(edit, R.id.plan_edit_pager);
		assertEquals("英単語", ((EditText) v.findViewById(R.id.plan_title)).getText().toString());

		// the notification stays after the plan is deleted; tapping it opens an empty editor
		v.findViewById(R.id.plan_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		edit = Robolectric.buildActivity(PlanEditActivity.class, tap).setup().get();
		// With the plan gone, the pager has no pages at all.
		assertEquals(0, ((ViewPager) edit.findViewById(R.id.plan_edit_pager)).getAdapter().getCount());
	}

	@Test
	public void aReminderFiresOnlyOnThePlansWeekdaysAndBootReArmsIt() {
		Calendar today = Calendar.getInstance();
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Ticks only tomorrow's weekday and then sets the end date to tomorrow, so the plan spans
		// today and tomorrow.
		View v = fill(day(today), "英単語", "12", "0", "13", "0", MyWeek.getMySpinnerWeek(tomorrow), "10");
		((EditText) v.findViewById(R.id.edit_year_end)).setText(String.valueOf(tomorrow.get(Calendar.YEAR)));
		((EditText) v.findViewById(R.id.edit_month_end)).setText(String.valueOf(tomorrow.get(Calendar.MONTH) + 1));
		((EditText) v.findViewById(R.id.edit_day_end)).setText(String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)));
		save(v);

		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// This two-day plan gets an alarm that repeats every day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		context.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fired today, whose weekday is not ticked, the alarm posts nothing.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		alarms.cancel(alarm.operation);
		// The boot broadcast must schedule the alarm again after the old one was cancelled.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		ScheduledAlarm again = shadowOf(alarms).getNextScheduledAlarm();
		// filterEquals compares the two intents without their extras.
		assertTrue(shadowOf(again.operation).getSavedIntent().filterEquals(shadowOf(alarm.operation).getSavedIntent()));
	}

	@Test
	public void aRecordOpenedByIdSavesItsNewMinutesAndRating() {
		Time r = new Time();
		r.setSubjectId(2);
		r.setStartDate(20240610);
		r.setEndDate(20240610);
		r.setStime("09:00");
		r.setEtime("09:40");
		r.setTotalTime(40);
		r.setDone(1);
		r.setRating(3);
		r.setWeek(12); // a weekday mask left on the record
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		long id = ds.createPlan(r).getId();
		ds.close();

		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, plan(id)).setup().get();
		// A done record opens with a title ending in :勉強記録 and its minutes field filled.
		assertTrue(edit.getTitle().toString().endsWith(":勉強記録"));
		View v = page(edit, R.id.plan_edit_pager);
		EditText minutes = (EditText) v.findViewById(R.id.total_time);
		assertEquals("40", minutes.getText().toString());
		minutes.setText("55");
		((RatingBar) v.findViewById(R.id.rating)).setRating(4);
		v.findViewById(R.id.plan_regist).performClick();

		Time t = row(id);
		// Minutes and rating change, while done and both dates keep their stored values.
		assertEquals("55 4 1 20240610 20240610", t.getTotalTime() + " " + t.getRating() + " " + t.getDone() + " "
				+ t.getStartDate() + " " + t.getEndDate());
	}

	@Test
	public void pagesBeforeAPlanListIsGivenOpenNewPlans() {
		// The editor here only provides the fragment manager for the adapter built below.
		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, plan(0)).setup().get();
		PlanFragmentAdapter adapter = new PlanFragmentAdapter(edit.getSupportFragmentManager());
		adapter.setDate(2024, 6, 10, null, 1);
		// With no plan list given, the first page's plan argument is -1.
		assertEquals(-1, adapter.getItem(0).getArguments().getInt("plan"));
	}

	/** A database left with no subject of its own, as a restored one may be: the editor still opens and saves. */
	@Test
	public void withNoSubjectLeftANewPlanOpensAndSaves() {
		SubjectDataSource subjects = new SubjectDataSource(context);
		subjects.open();
		// Deletes each subject that getAllSubject(false) returns.
		for (Subject subject : subjects.getAllSubject(false)) {
			subjects.deleteSubject(subject.getId(), context);
		}
		subjects.close();
		Calendar c = nextYear();
		// A new plan still saves and reads back with its memo.
		save(fill(day(c), "英単語", "9", "0", "10", "0", 0, null));
		assertEquals("英単語", plans(c).get(0).getMemo());
	}

	@Test
	public void startTimerPassesTheMinutesBetweenTypedStartAndEnd() {
		Calendar c = nextYear();
		save(fill(day(c), "英単語", "9", "0", "10", "0", 0, null));
		PlanEditActivity edit = Robolectric.buildActivity(PlanEditActivity.class, plan(plans(c).get(0).getId())).setup().get();
		View v = page(edit, R.id.plan_edit_pager);
		((EditText) v.findViewById(R.id.edit_minute_start)).setText("50");
		((EditText) v.findViewById(R.id.edit_minute_end)).setText("5");
		// 09:50 to 10:05 gives 15 minutes.
		v.findViewById(R.id.start_timer).performClick();
		Intent timer = shadowOf(edit).getNextStartedActivity();
		assertEquals(TimerActivity.class.getName(), timer.getComponent().getClassName());
		assertEquals(15, timer.getIntExtra("study_time", 0));
		assertEquals("英単語", timer.getStringExtra("study_memo"));

		// an end before the start runs past midnight
		((EditText) v.findViewById(R.id.edit_hour_start)).setText("23");
		((EditText) v.findViewById(R.id.edit_minute_start)).setText("30");
		((EditText) v.findViewById(R.id.edit_hour_end)).setText("1");
		((EditText) v.findViewById(R.id.edit_minute_end)).setText("15");
		v.findViewById(R.id.start_timer).performClick();
		// 23:30 to 01:15 the next day is 30 + 60 + 15 = 105 minutes.
		assertEquals(105, shadowOf(edit).getNextStartedActivity().getIntExtra("study_time", 0));
	}

	@Test
	public void aLongPressOnADayOpensOnlyANewPlan() {
		WeekCalendarActivity calendar = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		View row = (View) page(calendar, R.id.calendar_pager).findViewById(R.id.textView2).getParent();
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Holds the press 100 ms past the long-press timeout before lifting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		ShadowLooper.idleMainLooper();
		// The only activity started is the new-plan editor; no second intent follows from a click
		// on release.
		assertTrue(shadowOf(calendar).getNextStartedActivity().getBooleanExtra("new", false));
		assertEquals(null, shadowOf(calendar).getNextStartedActivity());
	}
}
