/*
 * Draws a cumulative study-hours line graph for a week, a month or a term, picked by the "mode"
 * extra, next to a straight line that rises to the target. drawGraph finds the first day, the
 * number of days and the target. It then reads each day's total through TimeDataSource, adds it to
 * a running sum, and hands the sums, day labels and target to the nested LineView before
 * invalidating it. The prev and next buttons go through upDown, which records the move with MyPref
 * and redraws. drawGraph takes the period offset back from MyPref's getWeeklyDiff, getMonthlyDiff
 * and getTotalyDiff calls.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Aim;
import jp.melvono.hiron.StudyManager.database.AimDataSource;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Term;
import jp.melvono.hiron.StudyManager.database.TermDataSource;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.MyWeek;

/**
 * 達成度の折れ線グラフ。mode 1:週 2:月 3:期間（期間がなければ全期間）。
 * 日ごとの勉強時間を積み上げた線と、期間の目標までの線を描く。前へ・次へで期間を移す。
 */
public class GraphLineActivity extends Activity {
	/**
	 * Also indexes the title array in onCreate, so a value outside 0..3 throws there; upDown and
	 * drawGraph treat every value other than 1 and 2 as term mode.
	 */
	int mode = 1;
	LineView lineView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyPref.loadPortrait(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.graph_line);
		mode = getIntent().getIntExtra("mode", 1);
		String[] titles = { "", "週間", "月間", "期間" };
		setTitle(getString(R.string.app_name) + ":" + titles[mode] + "グラフ");

		lineView = new LineView(this);
		// Set before the first draw because LineView sizes its margins, tick labels and label
		// thinning from this value.
		lineView.fontSize = MyPref.loadGraphFont(this);
		((FrameLayout) findViewById(R.id.graph)).addView(lineView);
		drawGraph();
	}

	public void onClickPrev(View view) {
		upDown(-1);
	}

	public void onClickNext(View view) {
		upDown(1);
	}

	/**
	 * updown is -1 for prev and +1 for next; only the MyPref setter for the current mode is
	 * touched, so the other modes keep their own position.
	 */
	private void upDown(int updown) {
		if (mode == 1) {
			MyPref.setWeeklyUpDown(this, updown);
		} else if (mode == 2) {
			MyPref.setMonthlyUpDown(this, updown);
		} else {
			MyPref.setTotalyUpDown(this, updown);
		}
		drawGraph();
	}

	/**
	 * Rebuilds the whole graph on each call; both buttons are made visible first, and only the
	 * term branch hides them again.
	 */
	private void drawGraph() {
		Calendar cal = Calendar.getInstance();
		// today as a yyyymmdd int, compared numerically with each plotted day so days after today
		// get no point.
		int today = calFormat(cal);
		int days;
		float aim;
		String name = "";
		View prev = findViewById(R.id.prev_button);
		View next = findViewById(R.id.next_button);
		prev.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);

		SubjectDataSource subjectSource = new SubjectDataSource(this);
		subjectSource.open();
		// The id -1 subject carries the all-subject targets used for the week, month and no-term
		// cases.
		Subject all = subjectSource.getSubjectInfo(-1);
		subjectSource.close();

		if (mode == 1) {
			// 週の始まりは AchievementActivity と同じ
			int weekStart = MyPref.loadWeekStart(this);
			int calw = MyWeek.getMyCalendarWeek(cal);
			// Moves back to the latest week-start day, then by whole weeks: with weekStart 0 and
			// calw 3 the shift is -3; with weekStart 2 and calw 0 it is 2-0-7 = -5, never a move
			// forward.
			cal.add(Calendar.DATE, (calw < weekStart ? weekStart - calw - 7 : weekStart - calw)
					+ 7 * MyPref.getWeeklyDiff(this));
			days = 7;
			aim = all.getWeeklyAim();
		} else if (mode == 2) {
			// Setting day 1 before adding months makes the range start on the first of the target
			// month; days is then that month's length, e.g. 30 or 31.
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.MONTH, MyPref.getMonthlyDiff(this));
			days = cal.getActualMaximum(Calendar.DATE);
			aim = all.getMonthlyAim();
		} else {
			TermDataSource termSource = new TermDataSource(this);
			termSource.open();
			List<Term> terms = termSource.getAllData();
			Term now = termSource.getTodaysTerm(today);
			termSource.close();
			int start;
			int end;
			if (terms == null || terms.size() == 0) {
				// 期間の設定がなければ開始日から今日まで
				name = "全期間";
				start = MyPref.loadStartDate(this);
				end = today;
				// A start of 0 or less means no saved start date, so the range falls back to the
				// single day today.
				if (start <= 0) {
					start = today;
				}
				aim = all.getTotalyAim();
				prev.setVisibility(View.INVISIBLE);
				next.setVisibility(View.INVISIBLE);
			} else {
				// 期間は開始日の新しい順。前へで古い（大きい）index へ
				int index = 0;
				// If no term covers today, now is null and index stays 0, the newest term.
				for (int i = 0; now != null && i < terms.size(); i++) {
					if (terms.get(i).getId() == now.getId()) {
						index = i;
					}
				}
				// A prev press moves to a larger index, which is an older term.
				index -= MyPref.getTotalyDiff(this);
				Term term = terms.get(index);
				name = term.getName();
				start = term.getStart();
				end = term.getEnd();
				AimDataSource aimSource = new AimDataSource(this);
				aimSource.open();
				Aim a = aimSource.getData(-1, term.getId());
				aimSource.close();
				aim = a == null ? 0 : a.getValue();
				// prev hides at the oldest term (last index) and next at the newest (index 0).
				if (index >= terms.size() - 1) {
					prev.setVisibility(View.INVISIBLE);
				}
				if (index <= 0) {
					next.setVisibility(View.INVISIBLE);
				}
			}
			// Splits yyyymmdd into year, zero-based month and day; the time of day is left as the
			// current time, the same as in last.
			cal.set(start / 10000, start / 100 % 100 - 1, start % 100);
			Calendar last = Calendar.getInstance();
			last.set(end / 10000, end / 100 % 100 - 1, end % 100);
			// Both calendars share the current time of day, so the gap is a whole number of days;
			// rounding absorbs a daylight-saving hour. Equal start and end give 0 + 1 = 1 day, and
			// the 1st to the 10th gives 9 + 1 = 10.
			days = Math.max(1, (int) Math.round((last.getTimeInMillis() - cal.getTimeInMillis()) / 86400000.0) + 1);
		}

		// Taken before the loop, because the loop moves cal forward.
		String first = calDispFormat(cal);
		lineView.days = days;
		lineView.aim = aim;
		lineView.labels = new String[days];
		float[] points = new float[days];
		int count = 0;
		float sum = 0f;
		TimeDataSource timeSource = new TimeDataSource(this);
		timeSource.open();
		// Each pass labels the day, adds that day's total divided by 60 to the running sum, and
		// stores the sum. For example, 90 and 30 give points 1.5 and 2.0.
		for (int i = 0; i < days; i++) {
			lineView.labels[i] = String.valueOf(cal.get(Calendar.DATE));
			int date = calFormat(cal);
			// 今日より先は線を引かない
			if (date <= today) {
				sum += timeSource.getTodaysTotalTimes(date) / 60f;
				points[i] = sum;
				// count ends one past the last day not after today, so a current period draws only
				// up to today.
				count = i + 1;
			}
			cal.add(Calendar.DATE, 1);
		}
		timeSource.close();
		// The loop leaves cal one day past the range; stepping back makes the end label show the
		// last day.
		cal.add(Calendar.DATE, -1);
		lineView.points = Arrays.copyOf(points, count);

		((TextView) findViewById(R.id.period)).setText(name + (name.length() > 0 ? "\n" : "")
				+ first + "〜" + calDispFormat(cal));
		((TextView) findViewById(R.id.graph_total)).setText(String.format("勉強時間(青) %.1f時間", sum)
				+ (aim > 0 ? String.format("　目標(赤) %.1f時間", aim) : "　目標なし"));
		// Repaints with the new fields through LineView.onDraw.
		lineView.invalidate();
	}

	/**
	 * Packs a date as yyyymmdd, e.g. year*10000 + month*100 + day with month made 1-based.
	 */
	private int calFormat(Calendar cal) {
		return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DATE);
	}

	private String calDispFormat(Calendar cal) {
		return String.format("%04d/%02d/%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DATE));
	}

	// 折れ線グラフ：横軸は日、縦軸は時間
	static class LineView extends View {
		/**
		 * Number of slots on the x axis; points may be shorter than this.
		 */
		int days = 7;
		float aim = 0f;
		float[] points = new float[0]; // 各日までの合計時間（今日まで）
		String[] labels = new String[0]; // 日付（日）
		/**
		 * Text size in pixels for tick and date labels; also used for the margins.
		 */
		float fontSize = 30f;

		LineView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(fontSize);
			float max = aim;
			for (float p : points) {
				max = Math.max(max, p);
			}
			// Leaves about 10% headroom rounded up to a whole hour: 9.5 becomes ceil(10.45) = 11;
			// a max of 0 becomes 1 so y() never divides by zero.
			max = max <= 0 ? 1 : (float) Math.ceil(max * 1.1f);
			// The left margin fits the widest tick label, which is the one for max.
			float left = paint.measureText(String.format("%.1f", max)) + fontSize / 2;
			float right = getWidth() - fontSize * 1.5f;
			float top = fontSize;
			float bottom = getHeight() - fontSize * 2;

			// 目盛り
			paint.setTextAlign(Paint.Align.RIGHT);
			// Five gridlines, at 0, 1/4, 1/2, 3/4 and all of max, each with its value
			// right-aligned left of the axis.
			for (int k = 0; k <= 4; k++) {
				float y = bottom - (bottom - top) * k / 4;
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(left, y, right, y, paint);
				paint.setColor(Color.BLACK);
				canvas.drawText(String.format("%.1f", max * k / 4), left - fontSize / 4, y + fontSize / 3, paint);
			}
			paint.setTextAlign(Paint.Align.CENTER);
			// 日付が重ならないように間引く
			int step = Math.max(1, (int) Math.ceil((paint.measureText("00") + fontSize / 2) * days / (right - left)));
			// step thins the date labels so they don't overlap: a label 45 px wide, 31 days and a
			// 600 px plot give ceil(2.3) = 3, so every third day is labelled.
			for (int i = 0; i < days; i += step) {
				canvas.drawText(labels[i], x(i + 1, left, right), bottom + fontSize * 1.2f, paint);
			}
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawLine(left, bottom, right, bottom, paint);

			// 目標までの線
			paint.setStrokeWidth(3f);
			if (aim > 0) {
				paint.setColor(Color.RED);
				// A straight pace line from zero at the origin to the target at the last day's x.
				canvas.drawLine(left, bottom, right, y(aim, max, top, bottom), paint);
			}
			// 勉強時間の合計の線
			paint.setColor(Color.BLUE);
			// The blue line starts at the origin, so the first segment rises to day 1's total.
			float px = left;
			float py = bottom;
			for (int i = 0; i < points.length; i++) {
				float nx = x(i + 1, left, right);
				float ny = y(points[i], max, top, bottom);
				canvas.drawLine(px, py, nx, ny, paint);
				canvas.drawCircle(nx, ny, 5f, paint);
				px = nx;
				py = ny;
			}
		}

		/**
		 * Day 0 maps to left and day days maps to right, so day i+1 sits at the right end of slot
		 * i.
		 */
		private float x(int day, float left, float right) {
			return left + (right - left) * day / days;
		}

		/**
		 * 0 maps to bottom and max maps to top; larger values go up.
		 */
		private float y(float value, float max, float top, float bottom) {
			return bottom - (bottom - top) * value / max;
		}
	}
}
