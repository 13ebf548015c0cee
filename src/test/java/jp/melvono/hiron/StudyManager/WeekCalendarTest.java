/*
 * Tests the week calendar screen under Robolectric. Rows are written straight into the database
 * with addTime, then WeekCalendarActivity is built. The day rows of the pager's current page are
 * read back as text through page and rowText. Menu items and widget extras are checked through the
 * intents the activity starts, and where an action restarts the screen the test builds a new
 * activity from the started intent.
 */
package jp.melvono.hiron.StudyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;

import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WeekCalendarTest {
	private final Calendar today = Calendar.getInstance();
	/**
	 * Date key in yyyymmdd form. MONTH is zero-based, hence the +1; for example, 2024-06-10 gives
	 * 2024*10000 + 6*100 + 10 = 20240610.
	 */
	private final int todayKey = today.get(Calendar.YEAR) * 10000 + (today.get(Calendar.MONTH) + 1) * 100
			+ today.get(Calendar.DAY_OF_MONTH);

	/**
	 * Adds a row dated today.
	 */
	private void addTime(int subject, String stime, String etime, long minutes, int done) {
		addTime(todayKey, subject, stime, etime, minutes, done);
	}

	/**
	 * Writes one row whose start and end date are both the given key. The tests use done 0 for
	 * plans and done 1 for finished records with minutes. Each call opens and closes its own data
	 * source, so the rows are stored before the activity is built and reads them.
	 */
	private void addTime(int date, int subject, String stime, String etime, long minutes, int done) {
		Time t = new Time();
		t.setSubjectId(subject);
		t.setStartDate(date);
		t.setEndDate(date);
		t.setStime(stime);
		t.setEtime(etime);
		t.setTotalTime(minutes);
		t.setDone(done);
		TimeDataSource ds = new TimeDataSource(RuntimeEnvironment.getApplication());
		ds.open();
		ds.createPlan(t);
		ds.close();
	}

	/**
	 * The seven day-label views of a page in display order; textView0 holds the first day of the
	 * shown week.
	 */
	private static final int[] DAYS = { R.id.textView0, R.id.textView1, R.id.textView2, R.id.textView3,
			R.id.textView4, R.id.textView5, R.id.textView6 };

	/**
	 * Builds a day label without zero padding, such as 2024/6/1. Callers append "(", so the label
	 * for 2024/6/1 can't match one that starts 2024/6/10.
	 */
	private static String label(Calendar day) {
		return day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH);
	}

	// The page the pager shows now
	private static View page(WeekCalendarActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.calendar_pager);
		Fragment f = activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.calendar_pager + ":" + pager.getCurrentItem());
		return f.getView();
	}

	/**
	 * Flattens a row depth-first: each TextView adds its text plus one space, a LinearLayout adds
	 * its children in order, and other views add nothing. The trailing space explains why the
	 * time-table pattern ends with a space.
	 */
	private static String rowText(View row) {
		StringBuilder sb = new StringBuilder();
		if (row instanceof TextView) {
			sb.append(((TextView) row).getText()).append(' ');
		} else if (row instanceof LinearLayout) {
			for (int i = 0; i < ((LinearLayout) row).getChildCount(); i++) {
				sb.append(rowText(((LinearLayout) row).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void showsThisWeekWithTodaysPlanAndRecordAndSwipesToTheNext() {
		addTime(1, "09:00", "10:00", 0, 0);
		addTime(2, "19:00", "19:45", 45, 1);
		WeekCalendarActivity activity = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		// Runs tasks posted to the main looper during setup, so the pager's page exists before it
		// is read.
		ShadowLooper.idleMainLooper();

		View week = page(activity);
		String all = "";
		String todayRow = null;
		for (int i = 0; i < 7; i++) {
			TextView day = (TextView) week.findViewById(DAYS[i]);
			all += day.getText() + "\n";
			if (day.getText().toString().startsWith(label(today) + "(")) {
				// The label's parent is taken as the whole row, so the text holds the label
				// followed by that day's entries.
				todayRow = rowText((View) day.getParent());
			}
		}
		// The message lists all seven labels, so a failure shows which week was drawn.
		assertTrue(all, todayRow != null);
		// The plan (done 0) is expected with its time span and subject; the record (done 1) is
		// also expected with its 45 minutes.
		assertTrue(todayRow, todayRow.contains("09:00〜10:00") && todayRow.contains("英語"));
		assertTrue(todayRow, todayRow.contains("19:00〜19:45") && todayRow.contains("数学") && todayRow.contains("45分"));

		ViewPager pager = (ViewPager) activity.findViewById(R.id.calendar_pager);
		String first = ((TextView) week.findViewById(R.id.textView0)).getText().toString();
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		ShadowLooper.idleMainLooper();
		String next = ((TextView) page(activity).findViewById(R.id.textView0)).getText().toString();
		Calendar monday = (Calendar) today.clone();
		// Moves to next Monday. DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 is the
		// number of days since Monday. On a Monday (2) that is 0, giving +7; on a Sunday (1) it is
		// 6, giving +1. The test thus expects the default week to start on Monday.
		monday.add(Calendar.DAY_OF_MONTH, -((today.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 7);
		assertTrue(first + " -> " + next, next.startsWith(label(monday) + "("));
	}

	@Test
	public void menuTimerOpensTheScreenOfTheTimerMode() {
		WeekCalendarActivity activity = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		// With the timer mode left at its default, the timer item opens TimerActivity; after mode
		// 0 is saved it opens StopwatchActivity.
		shadowOf(activity).clickMenuItem(R.id.menu_timer);
		assertEquals(TimerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		MyPref.saveTimerMode(activity, 0);
		shadowOf(activity).clickMenuItem(R.id.menu_timer);
		assertEquals(StopwatchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetExtrasOpenTheDaysPlansOrTheRunningClock() {
		addTime(1, "09:00", "10:00", 0, 0);
		// The test expects type 1 with a yyyymmdd key to open PlanEditActivity in plan-only mode,
		// with the day of month passed as "day".
		Intent fromList = new Intent().putExtra("widget_start", todayKey).putExtra("widget_type", 1);
		WeekCalendarActivity activity = Robolectric.buildActivity(WeekCalendarActivity.class, fromList).setup().get();
		Intent plan = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlanEditActivity.class.getName(), plan.getComponent().getClassName());
		assertEquals(1, plan.getIntExtra("plan_only", 0));
		assertEquals(today.get(Calendar.DAY_OF_MONTH), plan.getIntExtra("day", 0));

		// a countdown widget opens no plans
		Intent fromCountdown = new Intent().putExtra("widget_start", todayKey).putExtra("widget_type", 2);
		activity = Robolectric.buildActivity(WeekCalendarActivity.class, fromCountdown).setup().get();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// With timer status 1 saved, type 3 is expected to open TimerActivity.
		MyPref.saveTimerStatus(activity, 1);
		Intent fromClock = new Intent().putExtra("widget_start", 1).putExtra("widget_type", 3);
		activity = Robolectric.buildActivity(WeekCalendarActivity.class, fromClock).setup().get();
		assertEquals(TimerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void timeTableOrdersTheDayByStartTimeAfterLastNightsCarryOver() {
		Calendar yesterday = (Calendar) today.clone();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		int yesterdayKey = yesterday.get(Calendar.YEAR) * 10000 + (yesterday.get(Calendar.MONTH) + 1) * 100
				+ yesterday.get(Calendar.DAY_OF_MONTH);
		addTime(3, "13:00", "14:00", 0, 0);
		addTime(2, "07:30", "08:00", 30, 1);
		// Yesterday's record ends at 25:00, past midnight. The test expects it at the head of
		// today's row, before today's entries in start order.
		addTime(yesterdayKey, 4, "23:30", "25:00", 90, 1);
		addTime(yesterdayKey, 5, "10:00", "11:00", 60, 1);
		WeekCalendarActivity activity = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		// The time-table item finishes this activity and starts another; the test builds that one
		// from the started intent, as the system would.
		shadowOf(activity).clickMenuItem(R.id.menu_time_table);
		assertTrue(activity.isFinishing());
		activity = Robolectric.buildActivity(WeekCalendarActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();

		View week = page(activity);
		String todayRow = null;
		for (int id : DAYS) {
			TextView day = (TextView) week.findViewById(id);
			if (day.getText().toString().startsWith(label(today) + "(")) {
				todayRow = rowText((View) day.getParent());
			}
		}
		// The pattern is anchored only at the end, so the day label may come first. Only the two
		// done records carry minutes, and the 国語 plan has none.
		assertTrue(todayRow, todayRow.matches(".*23:30〜25:00 理科 90分 07:30〜08:00 数学 30分 13:00〜14:00 国語 "));
	}

	@Test
	public void weekStartChosenFromTheMenuStartsTheCalendarOnThatDay() {
		WeekCalendarActivity activity = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.menu_week_start);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// 0 = 月曜日 … 6 = 日曜日
		shadowOf(dialog).clickOnItem(6);
		assertEquals(6, MyPref.loadWeekStart(activity));
		activity = Robolectric.buildActivity(WeekCalendarActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		String first = ((TextView) page(activity).findViewById(R.id.textView0)).getText().toString();
		assertTrue(first, first.endsWith("(日)"));
	}
}
