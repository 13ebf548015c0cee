/*
 * Robolectric tests that drive the report screens (the totals table, the achievement list, the
 * line graphs and the record list) against one seeded week, and check the strings and points those
 * screens show. Before each test the setup saves a week start six days back, writes day, week,
 * month and total aims for the overall row and both subjects, and stores two records a day for the
 * last seven days. Tests that need a term call term() first, so the term and its aims exist before
 * the screen is built. Helpers read the table's totals row, find a view by its exact text, and
 * read one TextView of a row.
 */
package jp.melvono.hiron.StudyManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.melvono.hiron.StudyManager.database.Aim;
import jp.melvono.hiron.StudyManager.database.AimDataSource;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Term;
import jp.melvono.hiron.StudyManager.database.TermDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.MyWeek;

/**
 * The three report screens of the main menu, with a week of records ending today: 英語 (id 1)
 * studies 30, 40, ... 90 minutes on the days today-6 ... today, 数学 (id 2) 60 minutes a day.
 * The week starts six days ago, so "this week" is exactly those seven days.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	/**
	 * The Robolectric application, shared by every data source and MyPref call here, so the seeded
	 * rows are what the screens read.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Packs today plus offset days into a yyyymmdd integer. Calendar.add carries across month and
	 * year ends, and dividing the result by 100 leaves year and month, which the monthly check
	 * uses to tell whether a day falls in this month.
	 */
	static int date(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
	}

	@Before
	public void aWeekOfRecordsAndAims() {
		// Saving the week that starts six days back makes the current week exactly today-6 through
		// today, the span the records cover.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -6);
		MyPref.saveWeekStart(context, MyWeek.getMyCalendarWeek(c));
		SubjectDataSource s = new SubjectDataSource(context);
		s.open();
		// id, day, week, month, term/total aims in hours
		float[][] aims = { { -1, 4, 20, 60, 150 }, { 1, 2, 10, 20, 100 }, { 2, 1.5f, 5, 10, 50 } };
		// Row id -1 holds the all-subjects aims that the achievement test shows as 全科目: its 4-hour
		// day aim gives 240 minutes, so 150 done leaves 90. Monthly and total aims are cast to
		// int; the values are whole, so nothing is lost.
		for (float[] a : aims) {
			Subject x = s.getSubjectInfo((int) a[0]);
			x.setDaylyAim(a[1]);
			x.setWeeklyAim(a[2]);
			x.setMonthlyAim((int) a[3]);
			x.setTotalyAim((int) a[4]);
			s.updateSubject(x);
		}
		s.close();
		TimeDataSource t = new TimeDataSource(context);
		t.open();
		// Day d (0..6) sits at date(d-6). 英語 runs 30, 40, ... 90 minutes, rated d % 4, with memo
		// "メモd" on even days, so today's 英語 has 90 minutes, 2 stars and "メモ6". 数学 gets 60 unrated
		// minutes every day. Each subject totals 420 minutes for the week.
		for (int d = 0; d < 7; d++) {
			t.createPlan(record(1, date(d - 6), 30 + 10 * d, d % 4, d % 2 == 0 ? "メモ" + d : ""));
			t.createPlan(record(2, date(d - 6), 60, 0, ""));
		}
		t.close();
	}

	/**
	 * Builds a finished one-day record with a fixed 09:00-10:00 span. The reports count the
	 * minutes passed in, which is why today's 英語 shows 90 although its clock span is one hour.
	 */
	static Time record(int subject, int date, int minutes, int rating, String memo) {
		Time r = new Time();
		r.setSubjectId(subject);
		r.setStartDate(date);
		r.setEndDate(date);
		r.setStime("09:00");
		r.setEtime("10:00");
		r.setTotalTime(minutes);
		r.setDone(1);
		r.setRating(rating);
		r.setMemo(memo);
		return r;
	}

	/**
	 * Stores a term, then takes its id back through getTodaysTerm(start), so the new term must be
	 * the one covering its own start date; the tests keep terms from overlapping. It then stores a
	 * term aim in hours for the overall row (-1) and for 英語 (1).
	 */
	void term(String name, int start, int end, int overallAim, int englishAim) {
		TermDataSource ds = new TermDataSource(context);
		ds.open();
		Term t = new Term();
		t.setName(name);
		t.setStart(start);
		t.setEnd(end);
		ds.createData(t);
		int id = ds.getTodaysTerm(start).getId();
		ds.close();
		AimDataSource aims = new AimDataSource(context);
		aims.open();
		for (int[] a : new int[][] { { -1, overallAim }, { 1, englishAim } }) {
			Aim aim = new Aim();
			aim.setSubjectId(a[0]);
			aim.setTermId(id);
			aim.setValue(a[1]);
			aims.createData(aim);
		}
		aims.close();
	}

	/** The table's totals row after its label: one cell per subject column, then the overall. */
	static List<String> results(Activity a) {
		// Child 0 of the frame table is passed over, so child 1 is the totals row. Index 0 of that
		// row is its label, hence the loop starting at 1, and each cell keeps its text in its
		// first child.
		ViewGroup row = (ViewGroup) ((TableLayout) a.findViewById(R.id.frame)).getChildAt(1);
		List<String> cells = new ArrayList<String>();
		for (int i = 1; i < row.getChildCount(); i++) {
			cells.add(((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(0)).getText().toString());
		}
		return cells;
	}

	/**
	 * Depth-first search returning the first TextView, buttons included, whose text equals the
	 * given string exactly, or null if none matches.
	 */
	static View withText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void eachMenuItemOpensItsScreen() {
		Activity main = Robolectric.buildActivity(WeekCalendarActivity.class).setup().get();
		int[] items = { R.id.menu_table, R.id.menu_achievement, R.id.menu_record_list };
		Class<?>[] screens = { TableActivity.class, AchievementActivity.class, RecordListActivity.class };
		for (int i = 0; i < items.length; i++) {
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// screen its own click started.
			shadowOf(main).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void tableTotalsAndPercentagesMatchTheRecords() {
		// The term runs from three days ago to 30 days ahead, 34 days counting both ends, with
		// aims of 20 hours overall and 10 for 英語.
		term("前期", date(-3), date(30), 20, 10);
		Activity a = Robolectric.buildActivity(TableActivity.class).setup().get();
		// Cells show minutes over hours: 420 minutes / 60 = 7.0H per subject, and 840 = 14.0H
		// overall.
		assertEquals(Arrays.asList("420\n7.0H", "420\n7.0H", "840\n14.0H"), results(a));

		// 目標に対する%: 420 / 600, 420 / 300, 840 / 1200 minutes
		a.findViewById(R.id.achievement).performClick();
		// Percentages are not capped: 数学's 420 minutes against a 300-minute aim show 140.0.
		assertEquals(Arrays.asList("70.0", "140.0", "70.0"), results(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.prev_button).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.next_button).getVisibility());
		a.findViewById(R.id.prev_button).performClick();
		// The week before holds no records; subject cells then show a full-width space while the
		// overall cell shows 0.0.
		assertEquals(Arrays.asList("　", "　", "0.0"), results(a));
		a.findViewById(R.id.next_button).performClick();
		assertEquals(Arrays.asList("70.0", "140.0", "70.0"), results(a));

		// this month holds the days of the week that fall in it
		int english = 0;
		int math = 0;
		for (int d = 0; d < 7; d++) {
			// Comparing yyyymmdd / 100 matches year and month, so days of the week that fall in
			// the previous month are left out of the sums.
			if (date(d - 6) / 100 == date(0) / 100) {
				english += 30 + 10 * d;
				math += 60;
			}
		}
		// Monthly aims are 20, 10 and 60 hours, that is 1200, 600 and 3600 minutes, so the
		// percentages are minutes / 12, / 6 and / 36. With the whole week in this month that gives
		// 35.0, 70.0 and 23.3.
		a.findViewById(R.id.monthly).performClick();
		assertEquals(Arrays.asList(String.format("%.1f", english / 12f), String.format("%.1f", math / 6f),
				String.format("%.1f", (english + math) / 36f)), results(a));
		// Switching back to raw data keeps the monthly span, so the overall cell shows this
		// month's minutes and their hours.
		a.findViewById(R.id.rawdata).performClick();
		assertEquals(String.format("%d\n%.1fH", english + math, (english + math) / 60f), results(a).get(2));

		// the term (34 days, drawn after the wait dialog) from three days ago; 数学 has no term aim
		a.findViewById(R.id.all).performClick();
		// The term view is drawn after a wait dialog, so the main looper is run forward 200 ms
		// before anything is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("前期", text(a.getWindow().getDecorView(), R.id.term_name));
		// Only date(-3) through today fall in the term: 英語 60+70+80+90 = 300, 数学 4 x 60 = 240, 540
		// together.
		assertEquals(Arrays.asList("300\n5.0H", "240\n4.0H", "540\n9.0H"), results(a));
		a.findViewById(R.id.achievement).performClick();
		// 300 of 10 hours (600 minutes) is 50.0, and 540 of 20 hours (1200 minutes) is 45.0. The
		// row holds just two cells here.
		assertEquals(Arrays.asList("50.0", "45.0"), results(a));
	}

	@Test
	public void achievementRowsShowMinutesAndShareOfEachAim() {
		Activity a = Robolectric.buildActivity(AchievementActivity.class).setup().get();
		View screen = a.getWindow().getDecorView();
		// Today's minutes are 90 + 60 = 150 and the week's are 840; the all-time 840 minutes are
		// shown in hours as 14.0.
		assertEquals("150", text(screen, R.id.day_value));
		assertEquals("840", text(screen, R.id.week_value));
		assertEquals("14.0", text(screen, R.id.total_value));

		ListView list = (ListView) a.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		// One row per subject plus the 全科目 row.
		assertEquals(3, adapter.getCount());
		// Worked rows: 英語 today is 90 of a 120-minute aim, leaving 30 at 75%. 数学 is 60 of 90,
		// which is 66.7 shown as 66%, so shares are cut down, not rounded. 数学's 420 of 300 weekly
		// minutes shows 達成 and is held at 100%. Period values are hours against the total aim,
		// e.g. 14.0 of 150 leaves 136.0 at 9%.
		String[][] rows = {
				// subject, today, left, %, week, left, %, period, left, %
				{ "英語", "90", "30", "75%", "420", "180", "70%", "7.0", "93.0", "7%" },
				{ "数学", "60", "30", "66%", "420", "達成", "100%", "7.0", "43.0", "14%" },
				{ "全科目", "150", "90", "62%", "840", "360", "70%", "14.0", "136.0", "9%" } };
		int[] ids = { R.id.subject, R.id.day, R.id.daily_time, R.id.daily_achievement, R.id.week,
				R.id.weekly_time, R.id.weekly_achievement, R.id.total, R.id.totaly_time, R.id.totaly_achievement };
		// Passing the previous row back as convertView checks that a reused row is fully rebound.
		View row = null;
		for (int i = 0; i < rows.length; i++) {
			row = adapter.getView(i, row, list);
			String[] shown = new String[ids.length];
			for (int k = 0; k < ids.length; k++) {
				shown[k] = text(row, ids[k]);
			}
			assertArrayEquals(rows[i], shown);
			// No term is stored in this test, and each row titles its period column 全期間 in hours.
			assertEquals("全期間\n(時間)", text(row, R.id.period_title));
		}
	}

	@Test
	public void weekGraphAddsUpItsDaysAndMovesWithPrevAndNext() {
		Activity a = Robolectric.buildActivity(AchievementActivity.class).setup().get();
		// Clicking the 週間グラフ text starts the graph screen with mode 1; the graph is then built
		// from that intent.
		withText(a.getWindow().getDecorView(), "週間グラフ").performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("mode", 0));
		GraphLineActivity g = Robolectric.buildActivity(GraphLineActivity.class, intent).setup().get();
		// Cumulative hours of both subjects. Day d adds 90 + 10d minutes, so the running totals
		// 90, 190, 300, 420, 550, 690 and 840 minutes become 1.5, 3.17, 5, 7, 9.17, 11.5 and 14
		// hours. The aim of 20 is the overall weekly aim.
		float[] week = { 1.5f, 3.17f, 5f, 7f, 9.17f, 11.5f, 14f };
		assertArrayEquals(week, g.lineView.points, 0.01f);
		assertEquals(20f, g.lineView.aim, 0f);

		g.findViewById(R.id.prev_button).performClick();
		// The previous week has no records, so its seven points are all zero.
		assertArrayEquals(new float[7], g.lineView.points, 0f);
		g.findViewById(R.id.next_button).performClick();
		assertArrayEquals(week, g.lineView.points, 0.01f);
		// Past the current week the graph has no points, and the saved weekly offset reads 1 after
		// one prev and two next clicks.
		g.findViewById(R.id.next_button).performClick();
		assertEquals(0, g.lineView.points.length);
		assertEquals(1, MyPref.getWeeklyDiff(context));
	}

	@Test
	public void termGraphShowsTheTermsAndMovesBetweenThem() {
		// 前期 ends four days ago and 後期 starts three days ago, so the terms meet without overlap
		// and 後期 is the current one.
		term("前期", date(-20), date(-4), 30, 0);
		term("後期", date(-3), date(30), 20, 0);
		Activity a = Robolectric.buildActivity(AchievementActivity.class).setup().get();
		withText(a.getWindow().getDecorView(), "期間グラフ").performClick();
		GraphLineActivity g = Robolectric.buildActivity(GraphLineActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		// 後期 up to today: 60+70+80+90 and 4 x 60 minutes
		assertArrayEquals(new float[] { 2f, 4.17f, 6.5f, 9f }, g.lineView.points, 0.01f);
		// 後期 spans 34 days, but its points stop at today, hence only four.
		assertEquals(34, g.lineView.days);
		assertEquals(20f, g.lineView.aim, 0f);
		// No term starts after 後期, so next is hidden.
		assertEquals(View.INVISIBLE, g.findViewById(R.id.next_button).getVisibility());

		g.findViewById(R.id.prev_button).performClick();
		// 前期 spans date(-20) to date(-4), 17 days. Its last point adds the three seeded days
		// inside it, 30+40+50 and 3 x 60 minutes, 300 minutes or 5 hours.
		assertEquals(17, g.lineView.days);
		assertEquals(5f, g.lineView.points[16], 0.01f);
		// The aim follows the shown term, 30 hours for 前期; no earlier term exists, so prev is
		// hidden.
		assertEquals(30f, g.lineView.aim, 0f);
		assertEquals(View.INVISIBLE, g.findViewById(R.id.prev_button).getVisibility());
		assertEquals(View.VISIBLE, g.findViewById(R.id.next_button).getVisibility());
	}

	@Test
	public void recordListShowsTheChosenSubjectAndClearsIt() {
		Activity a = Robolectric.buildActivity(RecordListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.record_list);
		// Seven days times two subjects.
		assertEquals(14, list.getAdapter().getCount());

		// The subject buttons sit in button_bar; pressing 数学 narrows the list to its seven
		// records.
		withText(a.findViewById(R.id.button_bar), "数学").performClick();
		ListAdapter adapter = list.getAdapter();
		assertEquals(7, adapter.getCount());
		for (int i = 0; i < 7; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals("数学", text(row, R.id.subject));
			assertEquals("60分", text(row, R.id.total_time));
		}
		View first = adapter.getView(0, null, list);
		// The first row opens the plan editor with the record's id, and that record starts today,
		// so the list puts the newest record first.
		list.performItemClick(first, 0, 0);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(PlanEditActivity.class.getName(), edit.getComponent().getClassName());
		TimeDataSource t = new TimeDataSource(context);
		t.open();
		assertEquals(date(0), t.getTime(edit.getIntExtra("id", -1)).getStartDate());
		t.close();

		// The clear item asks for confirmation. After the positive button is pressed and the
		// looper runs, only 数学's records are gone.
		shadowOf(a).clickMenuItem(R.id.menu_clear_plan);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		t.open();
		assertEquals(0, t.getRecord(2, 1, 0, 0).size());
		assertEquals(7, t.getRecord(1, 1, 0, 0).size());
		t.close();
		// The list reloads to the seven 英語 records that remain.
		assertEquals(7, list.getAdapter().getCount());
	}

	@Test
	public void recycledRecordRowShowsItsOwnMemoAndStars() {
		Activity a = Robolectric.buildActivity(RecordListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.record_list);
		ListAdapter adapter = list.getAdapter();
		// Each scan keeps the last match. The 数学 row has no memo and rating 0; today's 英語 row has
		// "メモ6" and rating 2.
		int plain = -1; // 数学: no memo, no rating
		int rated = -1; // today's 英語: "メモ6", 2 stars
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (text(row, R.id.memo).equals("メモ6")) {
				rated = i;
			} else if (text(row, R.id.subject).equals("数学")) {
				plain = i;
			}
		}
		// The returned views are ignored, so the test relies on getView filling the passed row in
		// place. Binding 英語 shows its memo and two stars, and binding 数学 again must clear those
		// stars.
		View row = adapter.getView(plain, null, list);
		adapter.getView(rated, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.memo).getVisibility());
		assertEquals(2, ((LinearLayout) row.findViewById(R.id.rating)).getChildCount());
		adapter.getView(plain, row, list);
		assertEquals(0, ((LinearLayout) row.findViewById(R.id.rating)).getChildCount());
	}
}
