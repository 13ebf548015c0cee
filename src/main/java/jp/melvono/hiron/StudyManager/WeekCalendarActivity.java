package jp.melvono.hiron.StudyManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
	// ページの基準日（この日を含む週が PAGE_MARGIN / 2 のページ）
	private Calendar mDate;
	private boolean mTimeTable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_pager);
		mPager = (ViewPager) findViewById(R.id.calendar_pager);

		// ウィジェットからは学習日 yyyymmdd、タイマー表示からは 1 が届く
		Intent intent = getIntent();
		int start = intent.getIntExtra("widget_start", 0);
		int type = intent.getIntExtra("widget_type", -1);
		mDate = Calendar.getInstance();
		if (start > 1) {
			mDate.set(start / 10000, start / 100 % 100 - 1, start % 100);
		}
		int page = WeeklyFragmentAdapter.PAGE_MARGIN / 2;
		if (savedInstanceState != null) {
			mTimeTable = savedInstanceState.getBoolean("time_table");
			page = savedInstanceState.getInt("page", page);
		}
		showPager(page);
		if (savedInstanceState != null) {
			return;
		}

		new VersionUp().checkVersionUp(this);
		if (start == 1 && type == 3) {
			if (MyPref.loadTimerWorking(this) == 1) {
				startActivity(new Intent(this, TimerActivity.class));
			} else if (MyPref.loadStopwatchWorking(this) == 1) {
				startActivity(new Intent(this, StopwatchActivity.class));
			}
		} else if (start > 1 && (type == 0 || type == 1 || type == 3)) {
			TimeDataSource tds = new TimeDataSource(this);
			tds.open();
			List<Time> plans = tds.getTodaysPlansOnly(start, MyWeek.getMySpinnerWeek(mDate));
			tds.close();
			if (plans != null && plans.size() > 0) {
				Intent plan = new Intent(this, PlanEditActivity.class);
				plan.putExtra("year", mDate.get(Calendar.YEAR));
				plan.putExtra("month", mDate.get(Calendar.MONTH) + 1);
				plan.putExtra("day", mDate.get(Calendar.DAY_OF_MONTH));
				plan.putExtra("plan_only", 1);
				startActivity(plan);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("time_table", mTimeTable);
		outState.putInt("page", mPager.getCurrentItem());
	}

	// 他の画面で変わったデータを表示し直す
	@Override
	protected void onRestart() {
		super.onRestart();
		showPager(mPager.getCurrentItem());
	}

	/**
	 * 年が範囲外のページが作られたときに、今日の週で表示し直す
	 */
	void restart() {
		mPager.post(new Runnable() {
			@Override
			public void run() {
				mDate = Calendar.getInstance();
				showPager(WeeklyFragmentAdapter.PAGE_MARGIN / 2);
			}
		});
	}

	/**
	 * ページャーのフラグメントを捨てて、基準日と週の始まりから作り直す
	 */
	private void showPager(int page) {
		FragmentManager fm = getSupportFragmentManager();
		mPager.setAdapter(null);
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment f : fm.getFragments()) {
			ft.remove(f);
		}
		ft.commitNow();

		int year = mDate.get(Calendar.YEAR);
		int month = mDate.get(Calendar.MONTH) + 1;
		int day = mDate.get(Calendar.DAY_OF_MONTH);
		int weekStart = MyPref.loadWeekStart(this);
		if (mTimeTable) {
			TimeTableAdapter adapter = new TimeTableAdapter(fm);
			adapter.setDate(year, month, day, weekStart, 0, 0);
			mPager.setAdapter(adapter);
		} else {
			WeeklyFragmentAdapter adapter = new WeeklyFragmentAdapter(fm);
			adapter.setDate(year, month, day, weekStart, 0, 0);
			mPager.setAdapter(adapter);
		}
		mPager.setCurrentItem(page, false);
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
			mTimeTable = !mTimeTable;
			showPager(mPager.getCurrentItem());
			return true;
		case R.id.menu_week_start:
			String[] weeks = { "月曜日", "火曜日", "水曜日", "木曜日", "金曜日", "土曜日", "日曜日" };
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
			builder.setTitle("週の始まり");
			builder.setSingleChoiceItems(weeks, MyPref.loadWeekStart(this), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MyPref.saveWeekStart(WeekCalendarActivity.this, which);
					dialog.dismiss();
					showPager(mPager.getCurrentItem());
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
		case R.id.menu_help:
			startActivity(new Intent(this, HelpActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
