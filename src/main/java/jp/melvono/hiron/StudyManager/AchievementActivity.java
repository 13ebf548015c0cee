/*
 * Shows study time totals and goal achievement for today, the current week, the current month and
 * either the whole period or the current term. showList reads terms, subjects, aims and recorded
 * times from their data sources, fills the summary text views, then builds one map per subject
 * plus a combined row for subject id -1 and hands them to AchievementAdapter. Rows with no time
 * and no goal are dropped unless the launching Intent sets show_all_subject. Graph buttons open
 * GraphLineActivity in modes 1 to 3, and a result carrying action 3 or 4 rebuilds the list.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.melvono.hiron.StudyManager.database.Aim;
import jp.melvono.hiron.StudyManager.database.AimDataSource;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Term;
import jp.melvono.hiron.StudyManager.database.TermDataSource;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.gui.AchievementAdapter;
import jp.melvono.hiron.StudyManager.util.MyAction;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.MyWeek;

public class AchievementActivity extends Activity {
	List<Term> terms_list;
	AchievementAdapter adapter;
	List<Map<String, String>> values;
	Boolean show_all_subject = false;
    MyAdMob myAdMob = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//画面の向きを固定しない
        if (MyPref.loadPortrait(this)) {
        	// When the preference is false this call is skipped and the requested orientation is
        	// left untouched.
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

		setContentView(R.layout.achievelist);
        Intent intent = getIntent();
        show_all_subject = intent.getBooleanExtra("show_all_subject",false);
        this.setTitle(this.getString(R.string.app_name)+":達成度");
        
		// showList must run after setContentView because it looks up the list and text views of
		// that layout.
		showList();
        this.myAdMob = new MyAdMob();
        this.myAdMob.show(this, (LinearLayout)this.findViewById(R.id.AdMob));
	}

	@Override
	public void onDestroy() {
		// The helper is null only if onCreate stopped before creating it.
		if(this.myAdMob != null){
	      	myAdMob.destroy();
		}
		super.onDestroy();
	}
	
	private void showList() {
		//日時情報
		Calendar day = Calendar.getInstance();
		int year = day.get(Calendar.YEAR);
		int month = day.get(Calendar.MONTH) + 1;
		int today = day.get(Calendar.DAY_OF_MONTH);

		//参照する日時
		int currentday = Integer.parseInt(String.format("%4d%02d%02d", year, month, today));
		// Day keys are yyyyMMdd integers, so a pair of keys bounds a numeric range of days.
		int current_month_start = Integer.parseInt(String.format("%4d%02d01", year, month));
		// The month end always uses day 31, which is at or after the last real day of any month.
		int current_month_end = Integer.parseInt(String.format("%4d%02d31", year, month));
		
		int start_week = MyPref.loadWeekStart(this);
		int mycalendar = MyWeek.getMyCalendarWeek(day);
		// Moves day back to the current week's start by the same rule the weekly adapters use, so
		// the week totals match their pages.
		if (mycalendar < start_week) {
			day.add(Calendar.DAY_OF_MONTH, (start_week - mycalendar - 7));
		}
		else {
			day.add(Calendar.DAY_OF_MONTH, (start_week - mycalendar));
		}
		int year2 = day.get(Calendar.YEAR);
		int month2 = day.get(Calendar.MONTH) + 1;
		int today2 = day.get(Calendar.DAY_OF_MONTH);
		int week_start = Integer.parseInt(String.format("%4d%02d%02d", year2, month2, today2));
		// sstart defaults to the configured start date and end to today; both are replaced by the
		// current term's bounds when one is found.
		int sstart = MyPref.loadStartDate(this);
		int end = getToday();
		// Six days after the week start is the week's last day, so week_start to week_end spans
		// seven days.
		day.add(Calendar.DAY_OF_MONTH, 6);
		year2 = day.get(Calendar.YEAR);
		month2 = day.get(Calendar.MONTH) + 1;
		today2 = day.get(Calendar.DAY_OF_MONTH);
		int week_end = Integer.parseInt(String.format("%4d%02d%02d", year2, month2, today2));
		
		Term now_category = null;
		int category_index = -1;
		int totaly_aim = 0;

		TermDataSource termSource = new TermDataSource(this);
		termSource.open();
		terms_list = termSource.getAllData();
		if (terms_list != null && terms_list.size() > 0) {
			//現在時のカテゴリを取得する
			Term now_cat = termSource.getTodaysTerm(end);
			if (now_cat != null) {
				// The term found for today is matched by id in terms_list so category_index holds
				// its list position; it stays -1 when no term covers today.
				for (int i = 0; i < terms_list.size(); i++) {
					Term cat = terms_list.get(i);	
					if (cat.getId() == now_cat.getId()) {
						now_category = cat;
						category_index = i;
						sstart = now_category.getStart();
						end = now_category.getEnd();
						break;
					}
				}
			}
		}
		
		termSource.close();

		SubjectDataSource subjectSource = new SubjectDataSource(this);
		subjectSource.open();
		
		AimDataSource aimSource = new AimDataSource(this);
		aimSource.open();

		TimeDataSource timeSource = new TimeDataSource(this);
		timeSource.open();

		//日内合計
		int daytotal = timeSource.getTodaysTotalTimes(currentday);

		//週間合計
		int weektotal = timeSource.getTotalSumTimes(week_start, week_end);

		//月間合計
		int monthtotal = timeSource.getTotalSumTimes(current_month_start, current_month_end);

		//全期間合計
		int totalday = timeSource.getTotalSumTimes(sstart);
		
		//日内合計
		TextView dayamount = (TextView) findViewById(R.id.day_value);
		dayamount.setText(String.valueOf(daytotal));

		//週間合計
		TextView weektotaly = (TextView) findViewById(R.id.week_value);
		weektotaly.setText(String.valueOf(weektotal));
		//月間合計
		TextView monthtotaly = (TextView) findViewById(R.id.month_value);
		// The month total is shown in hours with one decimal, so 90 minutes shows as 1.5, while
		// day and week stay in minutes.
		monthtotaly.setText(String.format("%.1f", (float)monthtotal/60));

		//対象全体
		
		if (category_index < 0) {
			// No active term: the total shown counts from sstart onward with no end bound.
			TextView totaly = (TextView) findViewById(R.id.total_value);
			totaly.setText(String.format("%.1f", (float)totalday/60));
			TextView totaltitle = (TextView) findViewById(R.id.total_title);
			totaltitle.setText("全期間の勉強時間:");
		}
		else {
			// With an active term the total is recomputed between the term's start and end,
			// replacing the open-ended value.
			totalday = timeSource.getTotalSumTimes(sstart, end);
			TextView totaly = (TextView) findViewById(R.id.total_value);
			totaly.setText(String.format("%.1f", (float)totalday/60));
			TextView totaltitle = (TextView) findViewById(R.id.total_title);
			String cat_title = now_category.getName()+"の勉強時間:";
			totaltitle.setText(cat_title);
		}

		//項目ごとの達成度
		List<HashMap<String, String>> list = subjectSource.getAimSubjectList(false, false);
		
		// values is a field so onActivityResult can clear it before showList refills it.
		values = new ArrayList<Map<String, String>>();
		for (int i = 0; i < list.size(); i++) {
			// prepare turns true once the subject has any recorded time or any positive goal; it
			// decides whether the row is listed.
			Boolean prepare = false;
			HashMap<String, String> item = list.get(i);
			//Subject
			item.put("subject", item.get("name"));
			//Subject ID
			int subject_id = Integer.parseInt(item.get("id"));

			Subject subject = subjectSource.getSubjectInfo(subject_id);
			//日間
			int daytotal2 = timeSource.getTodaysTotalTimes(currentday, subject_id);
			item.put("day", String.valueOf(daytotal2));
			if (daytotal2 > 0) {
				prepare = true;
			}
			// Goals are in hours and times in minutes, so the goal is scaled by 60: a 1.5-hour
			// daily aim with 45 minutes done leaves 90 - 45 = 45 minutes.
			int day_remain = (int)(subject.getDaylyAim() * 60.0) - daytotal2;
			item.put("daily_time", String.valueOf(day_remain));
			//日間達成度
			if (subject.getDaylyAim() > 0) {
				// Reaching or passing the goal caps the figure at 100; otherwise 45 of 90 minutes
				// gives (int)(4500 / 90.0) = 50.
				if (day_remain <= 0) {
					item.put("daily_achievement", "100");
				}
				else {
					item.put("daily_achievement",String.valueOf((int)(daytotal2*100/(subject.getDaylyAim()*60.0))));
				}
				prepare = true;
			}
			else {
				item.put("daily_achievement", "");
			}
			//週間
			int weektotaly2 = timeSource.getSumTimes(week_start, week_end, subject_id);
			item.put("week", String.valueOf(weektotaly2));
			if (weektotaly2 > 0) {
				prepare = true;
			}
			// Same scaling as the daily goal: a 5-hour weekly aim with 240 minutes done leaves 300
			// - 240 = 60 minutes.
			int week_remain = (int)(subject.getWeeklyAim() * 60.0) - weektotaly2;
			item.put("weekly_time", String.valueOf(week_remain));
			//週間達成度
			if (subject.getWeeklyAim() > 0) {
				if (week_remain <= 0) {
					item.put("weekly_achievement", "100");
				}
				else {
					item.put("weekly_achievement",String.valueOf((int)(weektotaly2*100/(subject.getWeeklyAim()*60.0))));
				}
				prepare = true;
			}
			else {
				item.put("weekly_achievement", "");
			}
			//月間
			int monthtotaly2 = timeSource.getSumTimes(current_month_start, current_month_end, subject_id);
			item.put("month", String.format("%.1f", (double)monthtotaly2/60));
			if (monthtotaly2 > 0) {
				prepare = true;
			}
			// Monthly remaining time stays in hours: a 10-hour aim with 300 minutes done leaves 10
			// - 5.0 = 5.0.
			float month_remain = subject.getMonthlyAim() - (float)monthtotaly2/60;
			item.put("monthly_time", String.format("%.1f", month_remain));
			//月間達成度
			if (subject.getMonthlyAim() > 0) {
				if (month_remain <= 0) {
					item.put("monthly_achievement", "100");
				}
				else {
					// Integer arithmetic truncates the percentage: 300 * 100 / 10 / 60 = 50.
					item.put("monthly_achievement",String.valueOf(monthtotaly2*100/subject.getMonthlyAim()/60));
				}
				prepare = true;
			}
			else {
				item.put("monthly_achievement", "");
			}
			//達成済み時間
			int totaly2 = timeSource.getSubjectSumTimes(subject_id, sstart, end);
			item.put("total", String.format("%.1f", (double)totaly2/60));
			if (totaly2 > 0) {
				prepare = true;
			}

			if (category_index < 0) {
				item.put("subject_title", "時間,全期間");
			}
			else {
				String title = "時間,"+now_category.getName();
				item.put("subject_title",title);
			}
			
			// Without any terms the subject's own total aim applies; with an active term the aim
			// stored for this subject and term is used, or 0 when none exists.
			if (terms_list == null || terms_list.size() == 0 ) {
				//カテゴリをつかっていないので全期間
				totaly_aim = subject.getTotalyAim();
				item.put("madeato_title","全期間の目標");
			}
			else if (category_index >= 0) {
				//該当のカテゴリのもの
				Aim aim = aimSource.getData(subject.getId(), now_category.getId());
				if (aim != null) {
					totaly_aim = aim.getValue();
					String title = now_category.getName()+"の目標";
					item.put("madeato_title",title);
				}
				else {
					totaly_aim = 0;
				}
			}
			
			// Totals are compared in hours: 120 minutes against a 4-hour aim leaves 2.0 hours and
			// gives 120 * 100 / 4 / 60 = 50 percent.
			if (totaly_aim > 0) {
				float totaly_remain = totaly_aim - (float)totaly2/60;
				item.put("totaly_time", String.format("%.1f", totaly_remain));
				if (totaly_remain <= 0) {
					item.put("totaly_achievement", "100");
				}
				else {
					item.put("totaly_achievement", String.valueOf(totaly2*100/totaly_aim/60));
				}
				prepare = true;
			}
			else {
				item.put("totaly_achievement", "");
			}

			// Either every row is listed, or only rows that prepare marked.
			if (showAllSubject()) {
				values.add(item);
			} else {
				if (prepare) {
					values.add(item);
				}
			}
		}
		
		//全体
		Subject subject = subjectSource.getSubjectInfo(-1);
		// The row for subject id -1 reuses the overall day, week, month and period totals computed
		// above instead of querying per subject.
		if(subject != null){
			//Subject
			HashMap<String,String> item = new HashMap<String,String>();
			item.put("subject", subject.getName());
			//Subject ID
			item.put("id", "-1");
			Boolean prepare = false;
			float aim_daily = subject.getDaylyAim();
			item.put("day", String.valueOf(daytotal));
			if (daytotal > 0) {
				prepare = true;
			}
			int day_remain = (int)(aim_daily * 60.0) - daytotal;
			item.put("daily_time", String.valueOf(day_remain));
			//日間達成度
			if (aim_daily > 0) {
				if (day_remain <= 0) {
					item.put("daily_achievement", "100");
				}
				else {
					item.put("daily_achievement",String.valueOf((int)(daytotal*100/(aim_daily*60.0))));
				}
				prepare = true;
			}
			else {
				item.put("daily_achievement", "");
			}
			//週間合計
			float aim_weekly = subject.getWeeklyAim();
			item.put("week", String.valueOf(weektotal));
			if (weektotal > 0) {
				prepare = true;
			}
			int week_remain = (int)(aim_weekly * 60.0) - weektotal;
			item.put("weekly_time", String.valueOf(week_remain));
			//週間達成度
			if (aim_weekly > 0) {
				if (week_remain <= 0) {
					item.put("weekly_achievement", "100");
				}
				else {
					item.put("weekly_achievement",String.valueOf((int)(weektotal*100/(aim_weekly*60.0))));
				}
				prepare = true;
			}
			else {
				item.put("weekly_achievement", "");
			}
			//月間
			int aim_monthly = subject.getMonthlyAim();
			item.put("month", String.format("%.1f", (double)monthtotal/60));
			if (monthtotal > 0) {
				prepare = true;
			}
			float month_remain = aim_monthly - (float)monthtotal/60;
			item.put("monthly_time", String.format("%.1f", month_remain));
			//月間達成度
			if (aim_monthly > 0) {
				if (month_remain <= 0) {
					item.put("monthly_achievement", "100");
				}
				else {
					item.put("monthly_achievement",String.valueOf(monthtotal*100/aim_monthly/60));
				}
				prepare = true;
			}
			else {
				item.put("monthly_achievement", "");
			}
			//max達成度
			int max = 0;
			// With no active term the combined goal is the subject's total aim; otherwise it is
			// the aim stored for id -1 and the term, and 0 leaves the achievement blank.
			if (category_index < 0) {
				//全期間
				max = subject.getTotalyAim();
			}
			else {
				//該当期間
				Aim aim = aimSource.getData(-1, now_category.getId());
				if (aim != null) {
					max = aim.getValue();
				}
				else {
					max = 0;
				}
			}
			item.put("total", String.format("%.1f", (double)totalday/60));
			if (totalday > 0) {
				prepare = true;
			}
			float totaly_remain = max - (float)totalday/60;
			item.put("totaly_time", String.format("%.1f", totaly_remain));
			if (max > 0) {
				if (totaly_remain <= 0) {
					item.put("totaly_achievement", "100");
				}
				else {
					item.put("totaly_achievement", String.valueOf(totalday*100/max/60));
				}
				prepare = true;
			}
			else {
				item.put("totaly_achievement", "");
			}
			if (category_index < 0) {
				item.put("subject_title", "時間,全期間");
				item.put("madeato_title","全期間の目標");
			}
			else {
				String title = "時間,"+now_category.getName();
				item.put("subject_title", title);
				title = now_category.getName()+"の目標";
				item.put("madeato_title",title);
			}
			
			if (showAllSubject()) {
				values.add(item);
			} else {
				if (prepare) {
					values.add(item);
				}
			}
		}
		

		// A new adapter is built on each call, so a rebuild from onActivityResult replaces the old
		// one.
		adapter = new AchievementAdapter(this, values);

		ListView listView = (ListView) findViewById(R.id.list);				

		listView.setAdapter(adapter);

		// The three sources opened for the rows are closed here; termSource was already closed
		// after the term lookup.
		subjectSource.close();	
		aimSource.close();	
		timeSource.close();	
	}
	
	//本日の日付(yyyyMMdd)
	private int getToday() {
		Calendar day = Calendar.getInstance();
		int year = day.get(Calendar.YEAR);
		int month = day.get(Calendar.MONTH) + 1;
		int today = day.get(Calendar.DAY_OF_MONTH);

		// Uses the same yyyyMMdd packing as currentday in showList.
		return Integer.parseInt(String.format("%4d%02d%02d", year, month, today));
	}
	
	public Boolean showAllSubject() {
		return this.show_all_subject;
	}
	
	@Override
	public void onActivityResult(int request_code, int result_code, Intent intent) {
		int action = 0;
		switch (result_code) {
		// Only a RESULT_OK result is inspected; a missing action extra reads as -1 and rebuilds
		// nothing.
		case RESULT_OK:
			Bundle extras = intent.getExtras();
			action = extras.getInt("action", -1);
			// Actions 3 and 4 clear values and rebuild every row from the database.
			if (action == 3 || action == 4) {
				//リストを作り直す
				values.clear();
				showList();
			}
			break;
		default:
			break;
		}
	}

	public void onClickWeekly(View v) {
		//日間/週間/月間/全期間上下表示切り替え処理
		MyPref.setWeeklyUpDown(this, 0);
		MyPref.setMonthlyUpDown(this, 0);
		MyPref.setTotalyUpDown(this, 0);
		Intent i = new Intent(this, GraphLineActivity.class);
    	i.putExtra("mode",1);
		startActivityForResult(i, MyAction.ACTIVITY_CREATE);
	}

	public void onClickMonthly(View v) {
		//日間/週間/月間/全期間上下表示切り替え処理
		MyPref.setWeeklyUpDown(this, 0);
		MyPref.setMonthlyUpDown(this, 0);
		MyPref.setTotalyUpDown(this, 0);
		Intent i = new Intent(this, GraphLineActivity.class);
    	i.putExtra("mode",2);
		startActivityForResult(i, MyAction.ACTIVITY_CREATE);
	}

	public void onClickPeriod(View v) {
		//日間/週間/月間/全期間上下表示切り替え処理
		MyPref.setWeeklyUpDown(this, 0);
		MyPref.setMonthlyUpDown(this, 0);
		MyPref.setTotalyUpDown(this, 0);
		Intent i = new Intent(this, GraphLineActivity.class);
    	i.putExtra("mode",3);
		startActivityForResult(i, MyAction.ACTIVITY_CREATE);
	}
}
