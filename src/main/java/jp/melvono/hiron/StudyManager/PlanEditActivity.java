/*
 * Opens a pager of plan editor pages for one date or for one stored record. An id above 0 loads
 * that single record. The "new" flag gives an empty list, and otherwise the day's plans are
 * loaded, or only its plans when plan_only is 1. The list, the date and the new_page flag go to
 * PlanFragmentAdapter, and a circle indicator follows the pager.
 */
package jp.melvono.hiron.StudyManager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicatorForTab;
import com.viewpagerindicator.PlanFragmentAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyAction;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.MyWeek;

public class PlanEditActivity extends FragmentActivity {
	
	PlanFragmentAdapter mAdapter;
	ViewPager mPager;
	PageIndicatorForTab mIndicator;
	MyAdMob myAdMob = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//自動回転できるようにセッティング
		if (MyPref.loadPortrait(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		//起動時にキーボードを隠す
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.plan_edit_pager);
		
		String title = getString(R.string.app_name);
		
		Intent intent = getIntent();
		Calendar cal = Calendar.getInstance();
		int year = intent.getIntExtra("year", cal.get(Calendar.YEAR));
		int month = intent.getIntExtra("month", cal.get(Calendar.MONTH) + 1);
		int day = intent.getIntExtra("day", cal.get(Calendar.DAY_OF_MONTH));
		//１つだけ表示
		int plan_only = intent.getIntExtra("plan_only", 0);
		//直接指定
		int id = intent.getIntExtra("id", 0);
		//新規作成
		Boolean isNew = intent.getBooleanExtra("new", false);
		
		int dayCount;
		// The month extra is 1-based, so 1 is subtracted for Calendar's 0-based months: month 3,
		// day 5 sets the fourth month index 2, day 5.
		cal.set(year, month - 1, day);
		// dayCount, derived from the chosen date, is passed with the numeric date to both day
		// queries.
		dayCount = MyWeek.getMySpinnerWeek(cal);
		
		List<Time> times = null;
		// The data source is opened once and closed after every branch has read from it.
		TimeDataSource dt = new TimeDataSource(this);
		dt.open();
		
		int new_page = 1;
		
		if (id > 0) {
			times = new ArrayList<Time>();
			// A missing id (e.g. a reminder of a deleted plan) leaves the list empty and the title
			// falls back to "plan".
			Time t = dt.getTime(id);
			if (t != null) times.add(t);
			if (t != null && t.getDone() > 0) {
				setTitle(title + ":勉強記録");
			} else {
				setTitle(title + ":勉強予定");
			}
			new_page = 0;
		} else {
			if (isNew == true) {
				times = new ArrayList<Time>();
			} else {
				// The date becomes a yyyymmdd number, year*10000 + month*100 + day. For example,
				// month 4 and day 7 end the number in 0407.
				int today = Integer.parseInt(String.format("%4d%02d%02d", year, month, day));
				
				if (plan_only == 1) {
					Toast.makeText(this, "本日の勉強予定があります", Toast.LENGTH_LONG).show();
					// new_page 0 adds no new-plan page (a single record or a plan-only list); 1
					// adds one (the full day list or a new entry).
					new_page = 0;
					times = dt.getTodaysPlansOnly(today, dayCount);
				} else {
					times = dt.getTodaysPlans(today, dayCount);
				}
			}
			setTitle(title + ":" + getString(R.string.plan_edit_title_before) + year + "/" + month + "/" + day + getString(R.string.plan_edit_title_after));
		}
		
		dt.close();
		
		//ページャーとデータをマッピング
		mAdapter = new PlanFragmentAdapter(getSupportFragmentManager());
		// The adapter gets its data before it is attached to the pager, so the first pages built
		// already see it.
		mAdapter.setDate(year, month, day, times, new_page);
		
		mPager = (ViewPager)findViewById(R.id.plan_edit_pager);
		mPager.setAdapter(mAdapter);
		
		mIndicator = (CirclePageIndicator)findViewById(R.id.circle_indicator);
		// The indicator is bound after the pager has its adapter, so it can read the page count.
		mIndicator.setViewPager(mPager);
		
		//広告作成
		myAdMob = new MyAdMob();
		// The ad is placed in the AdMob layout and released in onDestroy.
		myAdMob.show_imobile(this, (LinearLayout) findViewById(R.id.AdMob));
	}
	
	@Override
	public void onDestroy() {
		if (myAdMob != null) {
			myAdMob.destroy();
		}
		super.onDestroy();
	}
	
	//設定ボタンを押したときの動作
	public void onClick_goto_setting(View v) {
		Intent intent = new Intent(this, SettingActivity.class);
		startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
	}
	
}
