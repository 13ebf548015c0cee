/*
 * Hosts a ViewPager of week pages, either calendar pages or timetable pages according to the
 * "time_table" extra, and opens the other screens from the options menu. On a fresh start it jumps
 * to the starting page, runs the version check, and may open a follow-up screen. With start 1 and
 * type 3 that is the running timer or stopwatch; with a yyyymmdd start it is the plan editor when
 * that day has plans. Changing the week start or switching views calls reload, which restarts this
 * activity.
 */
package jp.melvono.hiron.StudyManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.TimeTableAdapter;
import com.viewpagerindicator.WeeklyFragmentAdapter;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.MyWeek;
import jp.melvono.hiron.StudyManager.util.VersionUp;

/**
 * 起動画面：週ごとのカレンダー（または時間割）をページで表示し、メニューから各画面を開く。
 */
public class WeekCalendarActivity extends FragmentActivity {
	private ViewPager mPager;
	/**
	 * Chooses the adapter and is carried over by reload.
	 */
	private boolean mTimeTable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_pager);
		mPager = (ViewPager) findViewById(R.id.calendar_pager);

		// ウィジェットからは学習日 yyyymmdd、タイマー表示からは 1 が届く
		Intent intent = getIntent();
		int start = intent.getIntExtra("widget_start", 0);
		int type = intent.getIntExtra("widget_type", -1);
		mTimeTable = intent.getBooleanExtra("time_table", false);
		Calendar date = Calendar.getInstance();
		// 0 (no extra) and 1 both leave date at today.
		if (start > 1) {
			date.set(start / 10000, start / 100 % 100 - 1, start % 100);
		}
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH) + 1;
		int day = date.get(Calendar.DAY_OF_MONTH);
		int weekStart = MyPref.loadWeekStart(this);
		if (mTimeTable) {
			TimeTableAdapter adapter = new TimeTableAdapter(getSupportFragmentManager());
			adapter.setDate(year, month, day, weekStart, 0, 0);
			mPager.setAdapter(adapter);
		} else {
			WeeklyFragmentAdapter adapter = new WeeklyFragmentAdapter(getSupportFragmentManager());
			adapter.setDate(year, month, day, weekStart, 0, 0);
			mPager.setAdapter(adapter);
		}
		// 画面の回転では、ページャーが表示中のページを復元する
		if (savedInstanceState != null) {
			// Returning here skips setCurrentItem, the version check and the follow-up screens, so
			// those run only on a fresh start.
			return;
		}
		mPager.setCurrentItem(WeeklyFragmentAdapter.PAGE_MARGIN / 2);

		new VersionUp().checkVersionUp(this);
		// Opens the timer when its flag is 1, otherwise the stopwatch when that flag is 1,
		// otherwise nothing.
		if (start == 1 && type == 3) {
			if (MyPref.loadTimerWorking(this) == 1) {
				startActivity(new Intent(this, TimerActivity.class));
			} else if (MyPref.loadStopwatchWorking(this) == 1) {
				startActivity(new Intent(this, StopwatchActivity.class));
			}
		} else if (start > 1 && (type == 0 || type == 1 || type == 3)) {
			TimeDataSource tds = new TimeDataSource(this);
			tds.open();
			// The plan editor opens only when this day has at least one plan; plan_only = 1 is
			// passed along with the date.
			List<Time> plans = tds.getTodaysPlansOnly(start, MyWeek.getMySpinnerWeek(date));
			tds.close();
			if (plans != null && plans.size() > 0) {
				Intent plan = new Intent(this, PlanEditActivity.class);
				plan.putExtra("year", year);
				plan.putExtra("month", month);
				plan.putExtra("day", day);
				plan.putExtra("plan_only", 1);
				startActivity(plan);
			}
		}
	}

	// 他の画面で変わったデータを表示し直す（各ページのビューが作り直される）
	@Override
	protected void onRestart() {
		super.onRestart();
		// Makes the pager rebuild its pages so data changed in other screens shows up.
		mPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * 年が範囲外のページが作られたときに、今日の週で表示し直す
	 */
	void restart() {
		reload(mTimeTable);
	}

	// ページのフラグメントは作られたときの日付と週の始まりを持ち続けるので、画面ごと作り直す
	private void reload(boolean timeTable) {
		finish();
		// The new intent carries only time_table, so start is 0: the new screen opens on today's
		// week with no follow-up screens.
		startActivity(new Intent(this, WeekCalendarActivity.class).putExtra("time_table", timeTable));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.calendar_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_timer:
			// PlanFragment の開始と同じく 0 ストップウォッチ、2 手動入力、それ以外はタイマー
			switch (MyPref.loadTimerMode(this)) {
			case 0:
				startActivity(new Intent(this, StopwatchActivity.class));
				break;
			case 2:
				startActivity(new Intent(this, InputManualActivity.class));
				break;
			default:
				startActivity(new Intent(this, TimerActivity.class));
				break;
			}
			return true;
		case R.id.menu_time_table:
			reload(!mTimeTable);
			return true;
		case R.id.menu_table:
			startActivity(new Intent(this, TableActivity.class));
			return true;
		case R.id.menu_achievement:
			startActivity(new Intent(this, AchievementActivity.class));
			return true;
		case R.id.menu_record_list:
			startActivity(new Intent(this, RecordListActivity.class));
			return true;
		case R.id.menu_week_start:
			String[] weeks = { "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日", "日曜日" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
			builder.setTitle("週の始まり");
			// The checked row is the saved week start; the chosen index 0..6 (月曜日..日曜日) is saved,
			// and the screen is rebuilt so the pages use it.
			builder.setSingleChoiceItems(weeks, MyPref.loadWeekStart(this), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyPref.saveWeekStart(WeekCalendarActivity.this, which);
					dialog.dismiss();
					reload(mTimeTable);
				}
			});
			builder.create().show();
			return true;
		case R.id.menu_setting:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		case R.id.menu_backup:
			startActivity(new Intent(this, BackupActivity.class));
			return true;
		case R.id.menu_bbs:
			startActivity(new Intent(this, BBSActivity.class));
			return true;
		case R.id.menu_help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
