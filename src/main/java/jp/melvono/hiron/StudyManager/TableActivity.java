/*
 * Shows an Android table of recorded study minutes per subject, one row per day, over a week, a
 * month or a stored term. Radio buttons choose the span (period) and whether cells show raw
 * minutes or a percentage of an aim (datatype). Prev/next buttons move weekCal, monthCal or
 * termIndex and redraw. drawTable rebuilds the whole TableLayout on each call from the time,
 * subject and aim data sources, reading the calendar and term fields that getTerm and getLastDay
 * fill in; terms are loaded once and cached, and spans over 30 days are drawn after a short delay
 * behind a spinner dialog.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Aim;
import jp.melvono.hiron.StudyManager.database.AimDataSource;
import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Term;
import jp.melvono.hiron.StudyManager.database.TermDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.MyWeek;

//集計
public class TableActivity extends Activity {

	/**
	 * Static and shared: dispAllData creates it and DispHandler dismisses it after the delayed
	 * redraw.
	 */
	private static ProgressDialog progressDialog; // 進行ダイアログ
	Calendar weekCal; // 表示週
	Calendar monthCal; // 表示月
	Calendar termCal; // 表示期間
	/**
	 * Null until getTerm runs; drawTable unboxes it only for period 2, and every path that sets
	 * period 2 calls getTerm before drawing.
	 */
	Boolean isTerm; // 期間設定が設定されているか
	int period = 0; // 0:週 1:月 2:期間
	int datatype = 0; // 0:時間、1:達成度
	/**
	 * Cached by getTerm on first use; termIndex indexes into it, and a higher index is reached
	 * with the prev button.
	 */
	List<Term> terms = null;
	int termIndex = 0;
	/**
	 * Inclusive day count of the selected term, computed by getLastDay and used by drawTable as
	 * the row count; -1 until first computed.
	 */
	int termLastDay = -1;
	MyAdMob myAdMob = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyPref.loadPortrait(this)){
			// 画面の向きを固定しない
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		setContentView(R.layout.table);

    	setTitle(getString(R.string.app_name) + ":記録時間集計表");

		// 週
		weekCal = Calendar.getInstance();
		// Moves weekCal back to the configured week start by pref − calw, minus 7 more when calw
		// is below pref; e.g. calw 1 and pref 3 gives 3 − 1 − 7 = −5 days, calw 3 and pref 1 gives
		// −2.
		int weekstart_pref = MyPref.loadWeekStart(this);
		int calw = MyWeek.getMyCalendarWeek(weekCal);
		if(calw < weekstart_pref){
			weekCal.add(Calendar.DATE, weekstart_pref - calw - 7);
		}else{
			weekCal.add(Calendar.DATE, weekstart_pref - calw);
		}
		
		// 月
		monthCal = Calendar.getInstance();

		// 期間
		termCal = Calendar.getInstance();

        // period and datatype start at 0, so the first table is the current week in raw minutes.
        drawTable();

		// AdMob表示
		this.myAdMob = new MyAdMob();
		this.myAdMob.show(this, (LinearLayout)findViewById(R.id.AdMob));

	}
	
	@Override
	public void onDestroy() {
		// AdMob廃棄
		if (this.myAdMob != null) {
			this.myAdMob.destroy();
		}
		super.onDestroy();
	}
	
	// 期間ボタンの変更設定
	public void periodChanged(View view) {
		// ボタンが実際に選択されたかどうかを調べる
		boolean checked = ((RadioButton) view).isChecked();

		// 選択されたボタンによって、切り替え処理を行う
		switch (view.getId()) {
		// Each case redraws only when the selection really changes the period, so re-tapping the
		// checked button does nothing.
		case R.id.weekly:
			if (checked) {
				if (period != 0) {
					period = 0;
					// Term mode may have hidden an arrow at either end of the term list, so both
					// are shown again for week and month views.
					resetButton();
					TextView textView = (TextView)findViewById(R.id.term_name);
					textView.setText("");
					drawTable();
				}
			}
			break;
		case R.id.monthly:
			if (checked) {
				if (period != 1) {
					period = 1;
					resetButton();
					TextView textView = (TextView) findViewById(R.id.term_name);
					textView.setText("");
					drawTable();
				}
			}
			break;
		case R.id.all:
			if (checked) {
		    	if(period != 2){
					period = 2;
		    		// dispAllData loads or reuses the terms, updates the arrows and term name,
		    		// then draws.
		    		dispAllData();
		    	}
			}
			break;
		default:
			// An unknown id resets period to 0 without redrawing.
			period = 0;
		}

	}

	// 全期間データ表示
	public void dispAllData(){
		// 期間データを取得
		getTerm();
		// Terms longer than 30 days produce many rows, so the draw is deferred behind a spinner;
		// shorter ones draw at once.
		if(termLastDay > 30){
			// 31日以上は非同期で表示
			// 進捗ダイアログ
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // くるくる
	        progressDialog.setMessage("しばらくお待ちください");
	        progressDialog.setCancelable(true);
	        progressDialog.show();
	
	        // ハンドラを使って非同期に画面表示
	        Handler handler = new Handler();
	        // The Handler belongs to the main thread, so DispHandler also runs there; the 100 ms
	        // delay gives the dialog a chance to appear before the long drawTable call.
	        handler.postDelayed(new DispHandler(), 100);
		}else{
			// 30日までなら同期実施
			setTermButton();
	        drawTable();
		}
	}
	
	// ハンドラクラス
    class DispHandler implements Runnable{

		/**
		 * Same steps as the synchronous branch of dispAllData, followed by closing the spinner.
		 */
		public void run() {

			setTermButton();
	        drawTable();

	        // ダイアログ消す
			progressDialog.dismiss();
		}
    }
    
	private void getTerm(){
		// Loading and choosing the starting term happen only once; later calls keep the cached
		// list and the termIndex set by prev/next.
		if(terms == null){
			// 期間設定・・日付設定、レコードがあるか判定
			TermDataSource ds = new TermDataSource(this);
			ds.open();
			terms = ds.getAllData();
			ds.close();
			if(terms == null){
				terms = new ArrayList<Term>();
			}
			isTerm = true;
			// With no stored terms, one synthetic term named 全期間 is built from the start-date
			// preference to the latest record, and isTerm false makes drawTable use each subject's
			// total aim instead of per-term aims.
			if(terms.size() == 0){
				isTerm = false;
				TimeDataSource ds2 = new TimeDataSource(this);
				ds2.open();
				int startdate = MyPref.loadStartDate(this);
				int enddate = ds2.getMaxRecord();
				ds2.close();
				Term t = new Term();
				t.setName("全期間");
				t.setStart(startdate);
				t.setEnd(enddate);
				terms.add(t);
			}
			// The initial term is the one getTodaysTerm returns for today, matched in the list by
			// id; if none matches, index 0 is kept.
			termIndex = 0;
			Calendar cal = Calendar.getInstance();
			// Today as an eight-digit year-month-day number, the same form calFormat produces.
			String today = String.format("%4d%02d%02d", cal.get(Calendar.YEAR), 
							cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
			ds = new TermDataSource(this);
			ds.open();
			Term t = ds.getTodaysTerm(Integer.valueOf(today));
			ds.close();
			if(t != null){
				for(int i=0; i < terms.size(); i++){
					if(terms.get(i).getId() == t.getId()){
						termIndex = i;
						break;
					}
				}
			}
		}
		// Runs on every call so termCal and termLastDay follow the current termIndex.
		getLastDay();
	}
	
	/**
	 * 時間と達成度の変更設定
	 * 
	 * @param view
	 */
	public void datatypeChanged(View view) {
		// ボタンが実際に選択されたかどうかを調べる
		boolean checked = ((RadioButton) view).isChecked();

		// 選択されたボタンによって、切り替え処理を行う
		switch (view.getId()) {
		case R.id.rawdata:
			if (checked) {
				if (datatype != 0) {
					datatype = 0;
					drawTable();
				}
			}
			break;
		// Achievement mode is allowed only if the subject source returns at least one subject with
		// an aim.
		case R.id.achievement:
			if (checked) {
				if (datatype != 1) {
					// 設定より目標時間を設定しているか
					SubjectDataSource ds = new SubjectDataSource(this);
					ds.open();
					List<HashMap<String, String>> list = ds.getAimSubjectList(true, true);
					ds.close();
					if(list == null || list.size() == 0){
						// 設定してない場合、戻す
						RadioGroup rg = (RadioGroup) findViewById(R.id.datatype);
						// Puts the selection back on raw data; datatype is still 0, so no redraw
						// is needed.
						rg.check(R.id.rawdata);

						Toast.makeText(
								this,
								"「設定」より目標時間を\n設定してください",
								Toast.LENGTH_LONG
								).show();

					}else{
						datatype = 1;
						drawTable();
					}
				}
			}
			break;
		default:
			period = 0;
		}

	}

	private void getLastDay(){

		// 最終日
		String dates = String.valueOf(terms.get(termIndex).getEnd());
		// Term ends are eight-digit year-month-day integers; anything shorter, such as an unset 0,
		// is replaced by today.
		if(dates.length() < 8){
			// データがある日で処理
			dates = getToday();
		}
		int year = Integer.parseInt(dates.substring(0, 4));
		int month = Integer.parseInt(dates.substring(4, 6));
		int day = Integer.parseInt(dates.substring(6, 8));
		Calendar lastCal = Calendar.getInstance();
		lastCal.set(year, month - 1, day);
		
		// 開始日（未設定なら最終日を使う）
		String startDates = String.valueOf(terms.get(termIndex).getStart());
		// Without a valid start the end date is reused, so the term becomes a single day.
		if(startDates.length() >= 8){
			dates = startDates;
		}
        year = Integer.parseInt(dates.substring(0, 4));
        month = Integer.parseInt(dates.substring(4, 6));
        day = Integer.parseInt(dates.substring(6, 8));
        termCal.set(year, month - 1, day);

        // 期間
        Long termdays = ( lastCal.getTime().getTime() - termCal.getTime().getTime() ) / 1000L / 60L / 60L / 24L + 1;
        termLastDay = termdays.intValue();

	}
	
	// 今日
	private String getToday(){
		// Returns an eight-digit year-month-day string for getLastDay to parse.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);

		return String.format("%4d%02d%02d", year, month, day);
	}
	
	// 期間ボタンのリセット
	private void resetButton(){
		Button button = (Button) findViewById(R.id.next_button);
		button.setVisibility(View.VISIBLE);
		button = (Button) findViewById(R.id.prev_button);
		button.setVisibility(View.VISIBLE);
	}
	
	// 期間ボタンの変更設定
	private void setTermButton(){

		// prev moves to a higher index, so it is shown only while one exists; next decrements, so
		// it is shown only above 0.
		if(terms.size() - 1 > termIndex){
			Button button = (Button) findViewById(R.id.prev_button);
			button.setVisibility(View.VISIBLE);
		}else{
			Button button = (Button) findViewById(R.id.prev_button);
			button.setVisibility(View.INVISIBLE);
		}
		if(termIndex > 0){
			Button button = (Button) findViewById(R.id.next_button);
			button.setVisibility(View.VISIBLE);
		}else{
			Button button = (Button) findViewById(R.id.next_button);
			button.setVisibility(View.INVISIBLE);
		}
		// The term name label is filled only in term mode.
		if(period == 2){
			TextView textView = (TextView)findViewById(R.id.term_name);
			textView.setText(terms.get(termIndex).getName());
		}else{
			TextView textView = (TextView)findViewById(R.id.term_name);
			textView.setText("");
		}
	}

	/**
	 * 前へボタン押下
	 * 
	 * @param view
	 */
	public void onClickPrev(View view) {

		// Weeks step by 7 days and months by one month; the term branch returns early because
		// dispAllData does its own drawing.
		if (period == 0) {
			weekCal.add(Calendar.DATE, -7);
		} else if (period == 1) {
			monthCal.add(Calendar.MONTH, -1);
		} else {
			
			// The button was hidden at the last index by setTermButton, which keeps termIndex
			// inside the list.
			termIndex++;

			dispAllData();
			return;
		}

		drawTable();

	}

	/**
	 * 次へボタン押下
	 * 
	 * @param view
	 */
	public void onClickNext(View view) {

		if (period == 0) {
			weekCal.add(Calendar.DATE, 7);
		} else if (period == 1) {
			monthCal.add(Calendar.MONTH, 1);
		} else {
			
			// Mirror of onClickPrev; next is hidden at index 0, so termIndex stays non-negative.
			termIndex--;

			dispAllData();
			return;
		}

		drawTable();

	}
	
	// 表作成
	private void drawTable() {
        
		// DB接続
		TimeDataSource calds = new TimeDataSource(this);
		calds.open();

		// 表示開始日付設定
		Calendar cal = Calendar.getInstance();
		// Row count: 7 for a week, the month's length, or termLastDay for a term.
		int days = 7;
		if(period == 0){
			cal.set(weekCal.get(Calendar.YEAR),weekCal.get(Calendar.MONTH), weekCal.get(Calendar.DATE));
		}else if(period == 1){
			int year = monthCal.get(Calendar.YEAR);
			int month = monthCal.get(Calendar.MONTH);
			// The month length is read before monthCal is moved to day 1.
			days = monthCal.getActualMaximum(Calendar.DATE);
			// Keeping monthCal on day 1 means adding or subtracting a month never rolls over from
			// a 31st into the following month.
			monthCal.set(year, month, 1);
	        cal.set(year, month, 1);
		}else if(period == 2){
			cal.set(termCal.get(Calendar.YEAR),termCal.get(Calendar.MONTH), termCal.get(Calendar.DATE));
			days = this.termLastDay;
		}

		
		TableLayout tableLayout = (TableLayout) findViewById(R.id.frame);
		// The table is rebuilt from scratch on every call.
		tableLayout.removeAllViews();

		// サブジェクトエリア
		SubjectDataSource dataSource = new SubjectDataSource(this);
		dataSource.open();

		// 目標時間エリア
		AimDataSource aimDS = new AimDataSource(this);
		aimDS.open();

		// サブジェクト一覧を取得
		ArrayList<Subject> subjectList = dataSource.getActiveSubject(this);
		
		// 合計用配列
		int[] totals = new int[subjectList.size()];
		float[] aims = new float[subjectList.size()];
		for(int i=0; i<subjectList.size(); i++){
			totals[i] = 0;
			if(datatype == 1){
				// 目標計算
				Subject subject = subjectList.get(i);
				if(period == 0){
					// In achievement mode the aim (hours) is multiplied by 0.6 before division, so
					// minutes/(aim*0.6) is the percentage of the aim reached: a 10 h aim gives 6,
					// and 120 minutes shows as 120/6 = 20.0 (%).
					aims[i] = subject.getWeeklyAim() * 0.6f;
				}else if(period == 1){
					aims[i] = subject.getMonthlyAim() * 0.6f;
				}else{
					// Real terms use a per-subject, per-term aim; a missing aim gives 0, which
					// hides that subject's column in achievement mode.
					if(this.isTerm){
						Aim aim = aimDS.getData(subject.getId(), this.terms.get(this.termIndex).getId());
						if(aim == null){
							aims[i] = 0;
						}else{
							aims[i] = aim.getValue() * 0.6f;
						}
					}else{
						aims[i] = subject.getTotalyAim() * 0.6f;
					}
				}
			}else{
				// Raw mode divides by nothing, and the non-zero value keeps every subject column
				// visible.
				aims[i] = 1.0f;
			}
		}
		
		// 目標合計
		float aimTotal = 0f;
		if(datatype == 1){
			// Id -1 is used here and in aimDS.getData for the all-subjects aim that drives the
			// total column.
			Subject subject = dataSource.getSubjectInfo(-1);
			if(period == 0){
				aimTotal = subject.getWeeklyAim() * 0.6f;
			}else if(period == 1){
				aimTotal = subject.getMonthlyAim() * 0.6f;
			}else{
				if(this.isTerm){
					Aim aim = aimDS.getData(-1, this.terms.get(this.termIndex).getId());
					if(aim == null){
						aimTotal = 0;
					}else{
						aimTotal = aim.getValue() * 0.6f;
					}
				}else{
					aimTotal = subject.getTotalyAim() * 0.6f;
				}
			}
		}

		aimDS.close();

        // サブジェクト行
		addSubjectHeader(subjectList, aims, aimTotal, tableLayout);
        
        // 結果行
		TableRow row3 = new TableRow(this);
		row3.setPadding(2, 0, 1, 2);
		LinearLayout layout = addLinearLayout(Gravity.CENTER,row3);
		LinearLayout[] subjectLayout = new LinearLayout[subjectList.size()];
		for (int i=0; i < subjectList.size(); i++) {
			// In achievement mode subjects with no aim get no cell, leaving null entries in
			// subjectLayout; the filling loop skips those same indexes.
			if(this.datatype == 0 || aims[i] > 0){
				subjectLayout[i] = addLinearLayout(Gravity.RIGHT,row3);
			}
		}
		LinearLayout totalLayout = addLinearLayout(Gravity.RIGHT,row3);

        // 列追加
        tableLayout.addView(row3);
        
		// データエリア (一列)
        int startDate = calFormat(cal);
        int lastDate = startDate;
		for(int n=0; n < days; n++){

			TableRow row = new TableRow(this);
			row.setPadding(2, 0, 1, 0);
	        addTextView(calDispFormat(cal), Gravity.CENTER, row, Color.BLACK);

			// データ取得
			lastDate = calFormat(cal);
			// Records for this day only.
			List<Time> times = calds.getTodaysTimes(lastDate);

			// 初期化
			String[] cellData = new String[subjectList.size()];
			for(int i=0; i<subjectList.size(); i++){
				cellData[i] = "";
			}
			int subtotal = 0;
			for(int i=0; i < times.size(); i++){
				Time record = times.get(i);
				for(int j=0; j < subjectList.size(); j++){

					// Only positive times count; totals keeps running across days, so an
					// achievement cell shows progress to date, e.g. an aim divisor of 6 with 60
					// minutes on day one shows 10.0 and 30 more on day two shows 15.0.
					if(subjectList.get(j).getId() == record.getSubjectId() && record.getTotalTime() > 0){
						totals[j] = totals[j] + (int)record.getTotalTime();
						subtotal = subtotal + (int)record.getTotalTime();
						if(this.datatype == 0){
							cellData[j] = String.valueOf(record.getTotalTime());
						}else{
							if(aims[j] > 0){
								cellData[j] = String.format("%.1f", totals[j]/aims[j]);
							}else{
								cellData[j] = "";
							}
						}
					}
				}
			}

			// サブジェクト
			for(int i=0; i< subjectList.size(); i++){
				// Uses the same non-zero aim filter as addSubjectHeader, so cells line up with the
				// header.
				if(aims[i] != 0){
					addTextView(cellData[i], Gravity.RIGHT, row, Color.BLACK);
				}
			}
			// 合計
	        if(this.datatype == 0){
				if (subtotal > 0) {
					// Day total in minutes with hours, e.g. 90 minutes shows as 90(1.5H).
					addTextView(subtotal + "(" + String.format("%.1f", subtotal/60f) + "H)", Gravity.RIGHT, row, Color.BLACK);
				}else{
					addTextView("", Gravity.RIGHT, row, Color.BLACK);
				}
	        }else{
				// Achievement totals use the running sum of all subjects against the all-subject
				// aim; with no aim the cell is omitted, as is its header.
				if (aimTotal > 0) {
					float total = 0f;
					for(int i=0; i < subjectList.size(); i++){
						total += totals[i];
					}
					addTextView(String.format("%.1f", total/aimTotal), Gravity.RIGHT, row, Color.BLACK);
				}
	        }

	        // 列追加
	        tableLayout.addView(row);
	        
			// Advances one day; Calendar carries across month and year ends.
			cal.add(Calendar.DATE, 1);
		}
        
		// 下側のサブジェクト行
		addSubjectHeader(subjectList, aims, aimTotal, tableLayout);

		//  Rating取得
        int ratings = calds.getRatingAve(startDate, lastDate, -1);

		// 結果データ行表示
		if(this.datatype == 0){
			if(ratings > 0){
				// Star count -1 draws one star with the 平均 label instead of a row of stars.
				addTextViewWithStarOnly("合計\n　", Gravity.CENTER,layout,-1);
			}else{
				addTextViewOnly("合計\n　", Gravity.CENTER,layout,Color.BLACK);
			}
		}else{
			addTextViewOnly("結果", Gravity.CENTER,layout,Color.BLACK);
		}


		// Sum of the positive per-subject totals for the overall raw total cell.
		int total = 0;
		for(int n=0; n < subjectList.size(); n++){
			if(this.datatype == 0){
				if(ratings > 0){
					// Star count for this subject's average rating over the same date range.
					int r = calds.getRatingAve(startDate, lastDate, subjectList.get(n).getId());
					if(totals[n] > 0){
						total += totals[n];
						float dec = totals[n] / 60f;
						addTextViewWithStarOnly(totals[n] + "\n" + String.format("%.1f", dec) + "H", Gravity.RIGHT,subjectLayout[n],r);
					}else{
						// Zero stars still adds the empty star strip, so cells keep the same
						// height as those with stars.
						addTextViewWithStarOnly("　\n　", Gravity.RIGHT,subjectLayout[n],0);
					}
				}else{
					if(totals[n] > 0){
						total += totals[n];
						float dec = totals[n] / 60f;
						addTextViewOnly(totals[n] + "\n" + String.format("%.1f", dec) + "H", Gravity.RIGHT,subjectLayout[n],Color.BLACK);
					}else{
						addTextViewOnly("　\n　", Gravity.RIGHT,subjectLayout[n],Color.BLACK);
					}
				}
			}else{
				// 達成率計算
				if(aims[n] > 0){
					if(totals[n] > 0){
						addTextViewOnly(String.format("%.1f", totals[n]/aims[n]), Gravity.RIGHT,subjectLayout[n],Color.BLACK);
					}else{
						addTextViewOnly("　", Gravity.RIGHT,subjectLayout[n],Color.BLACK);
					}
				}
				
			}
		}
		if(this.datatype == 0){
			if(total > 0){
				float dec = total / 60.0f;
				String str = total + "\n" + String.format("%.1f", dec) + "H";
				if(ratings > 0){
					addTextViewWithStarOnly(str, Gravity.RIGHT,totalLayout,ratings);
				}else{
					addTextViewOnly(str, Gravity.RIGHT,totalLayout,Color.BLACK);
				}
			}else{
				if(ratings > 0){
					addTextViewWithStarOnly("　\n　", Gravity.RIGHT,totalLayout,0);
				}else{
					addTextViewOnly("　\n　", Gravity.RIGHT,totalLayout,Color.BLACK);
				}
			}
		}else{
			// 達成率計算
			if(aimTotal > 0){
				float total2 = 0f;
				for(int i=0; i < subjectList.size(); i++){
					total2 += totals[i];
				}
				// Same overall percentage as the last daily row, since totals already hold the
				// sums for the full range.
				addTextViewOnly(String.format("%.1f", total2/aimTotal), Gravity.RIGHT,totalLayout,Color.BLACK);
			}
		}

		// Subject and time sources stay open for the whole draw because getRatingAve is queried
		// after the loop.
		dataSource.close();
		// データベースを閉じます
		calds.close();

	}

	/**
	 * サブジェクトヘッダー追加
	 * @param subjectList サブジェクトリスト
	 * @param aims 目標サブジェクト別
	 * @param aimTotal 目標合計
	 * @param tableLayout 記録時間集計表
	 */
	private void addSubjectHeader(ArrayList<Subject> subjectList, float[] aims, 
			float aimTotal, TableLayout tableLayout) {

		// サブジェクト行
		TableRow row2 = new TableRow(this);
        // The leading blank cell sits above the date column.
        row2.setPadding(2, 1, 1, 2);
        addTextView(" ", Gravity.CENTER, row2, Color.BLACK);
		for (int i = 0; i < subjectList.size(); i++) { // 列要素を追加
			Subject subject = subjectList.get(i);
			// Columns are added only for non-zero aims, matching the data cells in drawTable.
			if(aims[i] != 0){
				TextView textView = new TextView(this);
				textView.setTextSize(16f);
				textView.setGravity(Gravity.CENTER);
				textView.setPadding(3, 1, 3, 1);
				textView.setText(subject.getName());
				int bc = subject.getColor();
				// A non-negative color index picks a background drawable through ColorResource;
				// the listed indexes get white text and the rest get black.
				if(bc >= 0){
					textView.setBackgroundResource(ColorResource.getDrawable(bc));
				}
				switch(bc){
				case 0:
				case 6:
				case 7:
				case 8:
				case 14:
				case 15:
				case 16:
				case 18:
					textView.setTextColor(Color.WHITE);
					break;
				default:
					textView.setTextColor(Color.BLACK);
					break;
				}

				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setGravity(Gravity.CENTER);
				linearLayout.setBackgroundResource(R.drawable.table_back);

				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lparams.setMargins(2, 1, 2, 1);

				linearLayout.addView(textView,lparams);

				row2.addView(linearLayout);

			}
		}
		
		// 全科目合計行
		if(this.datatype == 0 || aimTotal > 0.0f){
			// The total header appears only when drawTable also draws a total column.
			addTextView("全科目合計", Gravity.TOP|Gravity.CENTER_HORIZONTAL, row2,Color.rgb(0xFF, 0x45, 0x00));
		}

		tableLayout.addView(row2);

	}

	/**
	 * テキストビュー追加
	 * @param msg メッセージ
	 * @param gravity 表示位置
	 * @param linearLayout リニアレイアウト
	 * @param textColor 文字色
	 */
	private void addTextViewOnly(String msg, int gravity,
			LinearLayout linearLayout,int textColor) {
		// Same styling as addTextView, but added to a vertical LinearLayout so results-row cells
		// can stack inside one table column.
		TextView textView = new TextView(this);
		textView.setTextSize(16f);
		textView.setText(msg);
		textView.setTextColor(textColor);
		textView.setBackgroundResource(R.drawable.table_back);
		textView.setGravity(gravity);
		textView.setPadding(10, 2, 10, 2);

		linearLayout.addView(textView);

	}

	/**
	 * テキストビュー追加
	 * @param msg メッセージ
	 * @param gravity 表示位置
	 * @param row 行
	 * @param textColor 文字色
	 */
	private void addTextView(String msg, int gravity,
			TableRow row,int textColor) {
		TextView textView = new TextView(this);
		textView.setTextSize(16f);
		textView.setText(msg);
		textView.setTextColor(textColor);
		textView.setBackgroundResource(R.drawable.table_back);
		textView.setGravity(gravity);
		textView.setPadding(10, 2, 10, 2);

		row.addView(textView);

	}

	/**
	 * 評価用テキストビュー追加
	 * @param msg
	 * @param gravity
	 * @param row 行
	 * @param star 星の数
	 */
	private void addTextViewWithStar(String msg, int gravity,
			TableRow row,int star) {

		// Builds a vertical pair of text over a 31-pixel strip of 10-pixel-wide star images, then
		// adds it to the row.
		LinearLayout vLayout = new LinearLayout(this);
		vLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams vlParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(this);
		textView.setTextSize(16f);
		textView.setText(msg);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundResource(R.drawable.table_back);
		textView.setGravity(gravity);
		textView.setPadding(14, 2, 14, 0);

		vLayout.addView(textView,vlParams);

		vlParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				31);
		LinearLayout.LayoutParams plParams = new LinearLayout.LayoutParams(
				10,
				LinearLayout.LayoutParams.FILL_PARENT);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundResource(R.drawable.table_back);
		linearLayout.setGravity(Gravity.CENTER);

		// A negative count draws one star labelled 平均; otherwise the count gives the number of
		// stars, and 0 leaves the strip empty.
		if(star < 0){
			// 合計
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.star);
			linearLayout.addView(iv,plParams);
			TextView textView2 = new TextView(this);
			textView2.setTextSize(12f);
			textView2.setText("平均");
			textView2.setTextColor(Color.BLACK);
			textView2.setBackgroundResource(R.drawable.table_back);
			linearLayout.addView(textView2);
		}else{
			for(int i=0; i < star; i++){
				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.star);
				linearLayout.addView(iv,plParams);
			}
		}

		vLayout.addView(linearLayout,vlParams);

		row.addView(vLayout);

	}

	/**
	 * 評価用テキストビュー追加
	 * @param msg
	 * @param gravity
	 * @param linearLayout
	 * @param star 星の数
	 */
	private void addTextViewWithStarOnly(String msg, int gravity,
			LinearLayout linearLayout,int star) {

		// Same text-over-stars layout as addTextViewWithStar, but both parts go straight into an
		// existing layout.
		LinearLayout.LayoutParams vlParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView textView = new TextView(this);
		textView.setTextSize(16f);
		textView.setText(msg);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundResource(R.drawable.table_back);
		textView.setGravity(gravity);
		textView.setPadding(14, 2, 14, 0);

		linearLayout.addView(textView,vlParams);

		vlParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				31);
		LinearLayout.LayoutParams plParams = new LinearLayout.LayoutParams(
				10,
				LinearLayout.LayoutParams.FILL_PARENT);

		LinearLayout linearLayout2 = new LinearLayout(this);
		linearLayout2.setBackgroundResource(R.drawable.table_back);
		linearLayout2.setGravity(Gravity.CENTER);

		// Negative means the overall average (one star plus 平均); otherwise draws that many stars.
		if(star < 0){
			// 合計
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.star);
			linearLayout2.addView(iv,plParams);
			TextView textView2 = new TextView(this);
			textView2.setTextSize(12f);
			textView2.setText("平均");
			textView2.setTextColor(Color.BLACK);
			textView2.setBackgroundResource(R.drawable.table_back);
			linearLayout2.addView(textView2);
		}else{
			for(int i=0; i < star; i++){
				ImageView iv = new ImageView(this);
				iv.setImageResource(R.drawable.star);
				linearLayout2.addView(iv,plParams);
			}
		}

		linearLayout.addView(linearLayout2,vlParams);

	}

	/**
	 * リニアレイアウト追加
	 * @param gravity 表示位置
	 * @param row 行
	 * @return リニアレイアウト
	 */
	private LinearLayout addLinearLayout(int gravity,TableRow row){
		// Returns an empty vertical container already attached to the row, so the caller can fill
		// it after later rows are built.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		row.addView(layout);

		return layout;

	}

	/**
	 * カレンダー日付を整数型日付に変換
	 * 
	 * @param cal
	 *設定したい日時を入れたカレンダー
	 * @return 整数型日付
	 */
	private int calFormat(Calendar cal) {
		// Zero-padded year, month and day joined and parsed, giving year × 10000 + month × 100 +
		// day; the fifth day of month index 2 ends in 0305.
		String k = String.format("%1$04d", cal.get(Calendar.YEAR)) + 
			String.format("%1$02d", cal.get(Calendar.MONTH) + 1) + 
			String.format("%1$02d", cal.get(Calendar.DATE));
		return Integer.parseInt(k);
	}

	/**
	 * カレンダー日付を表示型日付に変換
	 * 
	 * @param cal
	 *設定したい日時を入れたカレンダー
	 * @return 表示型日付
	 */
	private String calDispFormat(Calendar cal) {
		// Slash-separated year/month/day shown in the date column.
		StringBuffer ret = new StringBuffer();
		ret.append(String.format("%1$04d/", cal.get(Calendar.YEAR)));
		ret.append(String.format("%1$02d/", cal.get(Calendar.MONTH) + 1));
		ret.append(String.format("%1$02d", cal.get(Calendar.DATE)));

		return ret.toString();
	}

}
