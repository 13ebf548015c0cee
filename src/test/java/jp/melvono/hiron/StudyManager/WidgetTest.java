/*
 * Tests each home-screen widget end to end. Rows are stored first with target and plan, add
 * creates the widget and clicks through WidgetConfigure, and draw renders the last update to a
 * bitmap and fills its plan list from the list service. texts then flattens the result for
 * assertions. The shared widget and alarm shadows let tests fire the alarms the app schedules,
 * advance the clock, and check the intents that taps and timers start. Rows are stored before add,
 * because a widget shows what its last update read.
 */
package jp.melvono.hiron.StudyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.database.WidgetMsg;
import jp.melvono.hiron.StudyManager.database.WidgetMsgDataSource;
import jp.melvono.hiron.StudyManager.util.MyPref;

/**
 * The home-screen widgets, added as a launcher does: the widget is created, WidgetConfigure is
 * started with its id, and the drawn widget is read (and written to target/widget-*.png). The
 * launcher's part of the plan list (binding ListViewAppWidgetRemoteViewsService) is done here.
 * The app's clock is Robolectric's (instrumentedPackages), so the timer can reach its end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "jp.melvono.hiron.StudyManager")
public class WidgetTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		// Starts Robolectric's clock at the real current time, so the app's dates agree with
		// day(0) and with System.currentTimeMillis in the alarm checks.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Each update rebuilds the views rather than applying changes onto old ones, so getViewFor
		// shows only the latest update.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
	}

	/**
	 * Date key in yyyymmdd form for today plus the given number of days; Calendar rolls months, so
	 * 2024-06-28 plus 3 gives 20240701.
	 */
	static int day(int plus) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, plus);
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
	}

	/**
	 * Stores a countdown target and returns the stored row with its id, taken as the last entry of
	 * getAllDatas.
	 */
	private WidgetMsg target(String name, int date) {
		WidgetMsgDataSource ds = new WidgetMsgDataSource(context);
		ds.open();
		WidgetMsg m = new WidgetMsg();
		m.setTarget(name);
		m.setDate(date);
		ds.createData(m);
		List<WidgetMsg> all = ds.getAllDatas();
		ds.close();
		return all.get(all.size() - 1);
	}

	/**
	 * Adds a 09:00–10:00 plan for today under the first subject from getOne; memo may be null, as
	 * one test passes.
	 */
	private void plan(String memo) {
		SubjectDataSource s = new SubjectDataSource(context);
		s.open();
		int subject = s.getOne().getId();
		s.close();
		Time p = new Time();
		p.setSubjectId(subject);
		p.setStartDate(day(0));
		p.setEndDate(day(0));
		p.setStime("09:00");
		p.setEtime("10:00");
		p.setMemo(memo);
		TimeDataSource ds = new TimeDataSource(context);
		ds.open();
		ds.createPlan(p);
		ds.close();
	}

	/** Adds a widget and goes through WidgetConfigure; color is 0, R.id.white or R.id.black. */
	private int add(Class<? extends WidgetBaseProvider> provider, int type, int color) {
		// The id returned here is then given to WidgetConfigure, as a launcher does.
		int id = widgets.createWidget(provider, R.layout.widget4_listview);
		Activity config = Robolectric.buildActivity(WidgetConfigure.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// type is the id of a mode button. The tests expect both, plan, countdown and timer to be
		// saved as settings 0, 1, 2 and 3.
		config.findViewById(type).performClick();
		if (color != 0) {
			// A color is picked only after transparent mode is switched on; white is expected to
			// be saved as color 1.
			config.findViewById(R.id.trans_mode).performClick();
			config.findViewById(color).performClick();
		}
		config.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(config.isFinishing());
		return id;
	}

	/** The drawn widget, its plan list filled from the list service as the launcher would. */
	private View draw(int id, String name) throws Exception {
		View v = widgets.getViewFor(id);
		ListView list = v.findViewById(R.id.listview);
		// A RemoteViewsAdapter would need a launcher-bound service. The list is filled only when
		// it is shown, so widgets without a list skip this.
		if (list.getVisibility() == View.VISIBLE && list.getAdapter() instanceof RemoteViewsAdapter) {
			Intent bind = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
			// Builds ListViewAppWidgetRemoteViewsService with the widget's own intent and asks it
			// for the row factory directly.
			final RemoteViewsFactory rows = Robolectric.buildService(ListViewAppWidgetRemoteViewsService.class, bind).create().get()
					.onGetViewFactory(bind);
			// The factory is asked to load its data before any count or row is requested.
			rows.onDataSetChanged();
			list.setAdapter(new BaseAdapter() {
				public int getCount() { return rows.getCount(); }
				public Object getItem(int i) { return null; }
				public long getItemId(int i) { return rows.getItemId(i); }
				public View getView(int i, View old, ViewGroup parent) {
					RemoteViews row = rows.getViewAt(i);
					// Marks each row as a child of a widget collection before it is applied, as
					// for rows in a widget's list.
					row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
					return row.apply(context, parent);
				}
			});
		}
		// Lays the widget out at a fixed 320x160 so that the ListView creates child views, which
		// the tap test clicks.
		v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 320, 160);
		Bitmap bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
		// A solid background makes white text of transparent widgets visible in the saved PNG.
		bitmap.eraseColor(Color.rgb(60, 90, 130));
		v.draw(new Canvas(bitmap));
		// The target directory must exist; otherwise FileOutputStream throws and the test fails.
		FileOutputStream out = new FileOutputStream("target/widget-" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return v;
	}

	/** The visible texts of a drawn widget, one a line. */
	static String texts(View v) {
		// Hidden or gone views contribute nothing, nor do their children, so texts lists only what
		// a user would see.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Empty TextViews add no line; the rest are collected in depth-first order.
		String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void bothAndPlanWidgetsListTodaysPlans() throws Exception {
		target("期末試験", day(10));
		plan("単語テスト");
		int both = add(WidgetProvider4.class, R.id.both, 0);
		int plans = add(WidgetProvider2.class, R.id.plan, R.id.white);

		// Both widget: setting 0, not transparent. Plan widget: setting 1, transparent, white
		// saved as 1.
		assertEquals(0, WidgetConfigure.loadSettings(context, both));
		assertFalse(WidgetConfigure.isTransMode(context, both));
		assertEquals(1, WidgetConfigure.loadSettings(context, plans));
		assertTrue(WidgetConfigure.isTransMode(context, plans));
		assertEquals(1, WidgetConfigure.loadTransColor(context, plans));
		// Lines shown: title, countdown to the nearest target (10 days), then the plan row with
		// time, subject and memo.
		assertEquals("本日の勉強予定\n期末試験\nまで\nあと\n10\n日\n09:00～\n英語\n単語テスト\n", texts(draw(both, "both")));
		View drawn = draw(plans, "plan-white");
		assertEquals("本日の勉強予定\n09:00～\n英語\n単語テスト\n", texts(drawn));
		// The white choice is expected to color the title text.
		assertEquals(Color.WHITE, ((TextView) drawn.findViewById(R.id.widget_title)).getCurrentTextColor());
	}

	@Test
	public void tapsOpenTheCalendarAtTheStudyDay() throws Exception {
		plan(null);
		View drawn = draw(add(WidgetProvider4.class, R.id.both, 0), "tap");

		// The title and a list row both start WeekCalendarActivity with today's key. The title
		// sends widget_type 0, and a row sends widget_type 1, which opens the day's plans.
		drawn.findViewById(R.id.widget_title).performClick();
		Intent title = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ListView list = drawn.findViewById(R.id.listview);
		list.getChildAt(0).findViewById(R.id.timeTextView).performClick();
		Intent row = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		assertEquals(WeekCalendarActivity.class.getName(), title.getComponent().getClassName());
		assertEquals(day(0), title.getIntExtra("widget_start", 0));
		assertEquals(0, title.getIntExtra("widget_type", -1));
		assertEquals(WeekCalendarActivity.class.getName(), row.getComponent().getClassName());
		assertEquals(day(0), row.getIntExtra("widget_start", 0));
		assertEquals(1, row.getIntExtra("widget_type", -1));
	}

	@Test
	public void countdownWidgetShowsTheDaysLeftAndItsMessageAfterTheDate() throws Exception {
		target("中間試験", day(3));
		WidgetMsg exam = target("期末試験", day(10));
		int id = widgets.createWidget(WidgetProvider4.class, R.layout.widget4_listview);
		Activity config = Robolectric.buildActivity(WidgetConfigure.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		config.findViewById(R.id.countdown).performClick();
		ListView targets = config.findViewById(R.id.widget_list);
		// Picks the second target stored, the one stored as exam.
		targets.performItemClick(targets.getChildAt(1), 1, 1);
		config.findViewById(R.id.ok).performClick();

		assertEquals(2, WidgetConfigure.loadSettings(context, id));
		assertEquals(exam.getId(), WidgetConfigure.loadWidget(context, id));
		assertEquals("期末試験まで\n期末試験\nまで\nあと\n10\n日\n", texts(draw(id, "countdown")));

		// Moves the chosen target's date to yesterday, then fires the next scheduled alarm. The
		// redrawn widget is expected to show the target and a closing message instead of a count.
		exam.setDate(day(-1));
		WidgetMsgDataSource ds = new WidgetMsgDataSource(context);
		ds.open();
		ds.updateData(exam);
		ds.close();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Runs work posted by the alarm's receiver before the widget is read.
		ShadowLooper.idleMainLooper();
		assertEquals("期末試験\nお疲れ様でした！\n", texts(draw(id, "countdown-after")));
	}

	@Test
	public void wideTransparentCountdownHidesItsTitle() throws Exception {
		target("期末試験", day(10));
		int id = add(WidgetProvider4.class, R.id.countdown, R.id.white);
		// Compared with the opaque countdown, the transparent one is expected to drop its title
		// line.
		assertEquals("期末試験\nまで\nあと\n10\n日\n", texts(draw(id, "countdown-white")));
	}

	@Test
	public void targetListShowsEveryTargetWithoutScrolling() {
		target("中間試験", day(3));
		target("期末試験", day(10));
		target("模試", day(20));
		Activity config = Robolectric.buildActivity(WidgetConfigure.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgets.createWidget(WidgetProvider4.class, R.layout.widget4_listview))).setup().get();
		config.findViewById(R.id.countdown).performClick();
		// Lets the target list lay out before its children are counted.
		ShadowLooper.idleMainLooper();
		ListView targets = config.findViewById(R.id.widget_list);
		// All three targets are expected as rows, and the list cannot scroll further down.
		assertEquals(3, targets.getChildCount());
		assertFalse(targets.canScrollVertically(1));
	}

	@Test
	public void timerWidgetShowsTheRemainingTimeAndRingsAtTheEnd() throws Exception {
		int id = add(WidgetProvider4.class, R.id.timer, 0);
		assertEquals(3, WidgetConfigure.loadSettings(context, id));
		// study_time 1 is expected to show a remaining time of 01:00 once started.
		Activity timer = Robolectric.buildActivity(TimerActivity.class, new Intent().putExtra("study_time", 1)).setup().get();
		timer.findViewById(R.id.sw_start).performClick();
		assertEquals("タイマー動作中\n01\n:\n00\n", texts(draw(id, "timer")));

		// Moves the clock past the end, then hands the next alarm's intent straight to
		// TimerBroadcastReceiver, as a fired alarm would.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
		new TimerBroadcastReceiver().onReceive(context, shadowOf(tick.operation).getSavedIntent());
		assertEquals("タイマー終了\n00\n:\n00\n", texts(draw(id, "timer-end")));
		Intent alarm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The end of the timer is expected to start MusicPlayerActivity with action 1.
		assertEquals(MusicPlayerActivity.class.getName(), alarm.getComponent().getClassName());
		assertEquals(1, alarm.getIntExtra("action", 0));

		Activity second = Robolectric.buildActivity(WidgetConfigure.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgets.createWidget(WidgetProvider2.class, R.layout.widget4_listview))).setup().get();
		// A WidgetProvider2 widget offers no timer mode.
		assertEquals(View.GONE, second.findViewById(R.id.timer).getVisibility());
	}

	@Test
	public void dailyAlarmIsSetAtTheUpdateHourAndCancelledWithTheWidget() {
		// With update hour 5, the daily alarm is expected to be RTC_WAKEUP, repeating daily at
		// 05:00:05, within the next 24 hours, and aimed at WidgetUpdateReceiver.
		MyPref.saveUpdateHour(context, 5);
		int id = add(WidgetProvider2.class, R.id.plan, 0);

		ShadowAlarmManager.ScheduledAlarm daily = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(daily.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, daily.type);
		assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
		assertEquals("05:00:05", String.format("%02d:%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)));
		assertTrue(daily.triggerAtTime > System.currentTimeMillis() && daily.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
		assertEquals(WidgetUpdateReceiver.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());

		// Sends the deletion broadcast to the provider as the system would; afterwards no alarms
		// remain.
		widgets.getAppWidgetProviderFor(id).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
