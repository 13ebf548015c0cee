/*
 * Lets the user record a study session by hand. onCreate fills the form with today's date, the
 * current time as both start and end, and the study length and memo passed in the intent, and
 * looks up a subject in SubjectDataSource. The date, start/end time and study length can each be
 * changed through a picker dialog whose OK button writes back into the same EditText fields, so
 * the save handler reads everything from those fields. Saving validates the times and the date,
 * copies everything into the shared inputTime record, hands it to UpdatePlan with the plan ID,
 * tries to tweet it, refreshes widgets and closes. Other buttons switch to the stopwatch or timer
 * screen, forwarding the intent values, or reveal the date/time editing area.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.gui.CustomTimePicker;
import jp.melvono.hiron.StudyManager.gui.MyDialog;
import jp.melvono.hiron.StudyManager.gui.SubjectListAdapter;
import jp.melvono.hiron.StudyManager.gui.TaskIcon;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.Tweet;
import jp.melvono.hiron.StudyManager.util.UpdatePlan;

import twitter4j.TwitterException;

//マニュアル入力画面
public class InputManualActivity extends Activity {

	/**
	 * Static, so every instance of this screen shares it. onCreate replaces it with a fresh Time,
	 * and the date dialog and the save handler both write into it.
	 */
	static Time inputTime;							// 時間情報の入れ物
	/**
	 * All four pickers are created anew each time show_time_dialog runs. They are kept in fields
	 * so the dialog's OK handler and the start pickers' listeners can reach them, and they are
	 * null until that dialog is first opened.
	 */
	CustomTimePicker startHour;						// 開始時間
	CustomTimePicker startMinute;					// 開始分
	CustomTimePicker endHour;						// 終了時間
	CustomTimePicker endMinute;						// 終了分

	/**
	 * Start hours above 23, such as 25, pass the save check, and the start hour picker offers 0 to
	 * 29.
	 */
	private static final int HOUR_LIMIT = 29;		// 開始時刻（時）の上限

	int action = 0;									// 0以外なら戻るキーで終了確認

	/**
	 * Stays -1 unless the intent supplies plan_id. onClick forwards it only when it is positive.
	 */
	private long _plan_id = -1;						// 計画ID

	// インテントで渡される項目
	private int _study_time = 60;					// 勉強時間
	/**
	 * Kept as received even when that subject turns out to be missing. The subject actually saved
	 * is select_subject_id.
	 */
	private int _subject_id = 0;					// 科目ID
	private String _study_memo = null;				// 勉強のメモ

	int select_subject_id = 0;						// 選択した科目を保持

	MyAdMob myAdMob = null;							// AdMob広告

	MyDialog dialog_win = null;						// ダイアログウィンドウ

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// 画面の向きを固定しない
		if (MyPref.loadPortrait(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		// ソフトキーボードを表示しないようにする
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.input_manual);

		// SET TITLE　タイトルのセット
		setTitle(getString(R.string.app_name) + ":" + getString(R.string.timer) + ":" + getString(R.string.pager_title_timer3));

		// GET INTENT　インテントからデータを取得
		Intent intent = getIntent();
		// Each extra has a default: subject 0, study time from the saved timer preference, memo
		// null and plan -1.
		_subject_id = intent.getIntExtra("subject_id", 0);
		_study_time = intent.getIntExtra("study_time", MyPref.loadTimer(this));
		_study_memo = intent.getStringExtra("study_memo");
		_plan_id = intent.getLongExtra("plan_id", -1);

		// 時間
		inputTime = new Time();
		// Total time starts at 0 and is only set by the save handler, after a non-zero length has
		// been confirmed.
		inputTime.setTotalTime(0);

		// 現在時刻の読み込み
		Calendar cl = Calendar.getInstance();

		// 現在の日付を登録
		String str_date = "";
		// Builds yyyyMMdd as an int, e.g. 1970, month 1, day 1 gives 19700101. Every place on this
		// screen gives start and end the same date.
		str_date += String.format("%1$04d", cl.get(Calendar.YEAR));
		str_date += String.format("%1$02d", cl.get(Calendar.MONTH) + 1);
		str_date += String.format("%1$02d", cl.get(Calendar.DAY_OF_MONTH));

		inputTime.setStartDate(Integer.parseInt(str_date));
		inputTime.setEndDate(Integer.parseInt(str_date));

		// 開始時刻と終了時刻
		EditText edit_hour_start = (EditText) findViewById(R.id.edit_hour_start);
		EditText edit_minute_start = (EditText) findViewById(R.id.edit_minute_start);
		EditText edit_hour_end = (EditText) findViewById(R.id.edit_hour_end);
		EditText edit_minute_end = (EditText) findViewById(R.id.edit_minute_end);

		// Hour and minute are zero-padded because show_time_dialog may later cut HH and mm out of
		// these HH:mm strings by fixed offsets.
		String _hour = String.format("%1$02d", cl.get(Calendar.HOUR_OF_DAY));
		String _minute = String.format("%1$02d", cl.get(Calendar.MINUTE));

		edit_hour_start.setText(_hour);
		edit_minute_start.setText(_minute);
		edit_hour_end.setText(_hour);
		edit_minute_end.setText(_minute);

		inputTime.setStime(_hour + ":" + _minute);
		inputTime.setEtime(_hour + ":" + _minute);

		// 日付
		EditText edit_year = (EditText) findViewById(R.id.edit_year);
		EditText edit_month = (EditText) findViewById(R.id.edit_month);
		EditText edit_day = (EditText) findViewById(R.id.edit_day);

		// Unlike the stored date, these fields are unpadded, so month 3 shows as 3.
		edit_year.setText(String.valueOf(cl.get(Calendar.YEAR)));
		edit_month.setText(String.valueOf(cl.get(Calendar.MONTH) + 1));
		edit_day.setText(String.valueOf(cl.get(Calendar.DAY_OF_MONTH)));

		// 時間
		EditText edit_hour = (EditText) findViewById(R.id.edit_hour);
		final EditText edit_minute = (EditText) findViewById(R.id.edit_minute);

		// Splits minutes into hours and a two-digit minute, e.g. 65 becomes 1 and 05.
		edit_hour.setText(String.valueOf(_study_time / 60));
		edit_minute.setText(String.format("%1$02d", _study_time % 60));

		// NOTE 勉強時間は59分までの制限
		edit_minute.addTextChangedListener(new TextWatcher() {

			// 入力テキスト変更後
			@Override
			public void afterTextChanged(Editable s) {

				// If the new text exceeds 59, the last typed digit is dropped, so 75 becomes 7.
				// setText fires this watcher again, and that pass stops once the value is 59 or
				// less.
				String min = edit_minute.getText().toString();

				if(min.length() > 0) {
					if(Integer.valueOf(min) > 59) {

						String new_min = min.substring(0, min.length()-1);
						edit_minute.setText(new_min);
					}
				}

				return;
			}

			// 入力テキスト変更前
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// 入力テキスト変更時
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// 科目
		select_subject_id = _subject_id;

		SubjectDataSource dataSource_subject = new SubjectDataSource(this);
		dataSource_subject.open();

		// If the passed ID has no subject, any one subject is taken instead. If no subject exists
		// at all, select_subject_id keeps the passed ID and no icon is added.
		Subject subject = dataSource_subject.getSubjectInfo(select_subject_id);

		// 現在選択されている科目が存在しない場合（科目を削除した場合）
		if(subject == null) {

			// ひとつ科目を取得
			subject = dataSource_subject.getOne();
			if(subject != null) {
				select_subject_id = subject.getId();
			}
		}

		dataSource_subject.close();

		// ボタンのアイコンを更新
		if(subject != null) {
			setSubjectIcon(subject);
		}

		// メモ
		if (_study_memo != null) {

			EditText edit_memo = (EditText) findViewById(R.id.memo);
			edit_memo.setText(_study_memo);
		}

		// 保存ボタンのイベント
		Button btn_save = (Button) findViewById(R.id.im_save);

		// Validates in this order: start/end time, then date, then study length. Each failure
		// shows a toast and returns before anything reaches UpdatePlan, so a rejected save leaves
		// the screen open for correction.
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 開始時刻と終了時刻
				String str_hour_start = ((EditText) findViewById(R.id.edit_hour_start)).getText().toString();
				String str_minute_start = ((EditText) findViewById(R.id.edit_minute_start)).getText().toString();
				String str_hour_end = ((EditText) findViewById(R.id.edit_hour_end)).getText().toString();
				String str_minute_end = ((EditText) findViewById(R.id.edit_minute_end)).getText().toString();

				// With an empty start hour the whole time check is skipped, and inputTime keeps
				// the start and end it already holds.
				if (str_hour_start.length() > 0) {

					int _hour_start = 0;
					int _minute_start = 0;
					int _minute_end = 0;

					try {

						_hour_start = Integer.valueOf(str_hour_start);
						_minute_start = Integer.valueOf(str_minute_start);
						_minute_end = Integer.valueOf(str_minute_end);

						if (str_hour_end.length() > 0) {
							// Parsed only so that a non-numeric end hour throws into the catch
							// below; the value is read again further down.
							Integer.valueOf(str_hour_end);
						}

						// Start hour is bounded only above, and minutes must be 0 to 59. The end
						// hour gets no upper check here.
						if (_hour_start > HOUR_LIMIT || _minute_start >= 60) {

							Toast.makeText(InputManualActivity.this, "開始時刻を確認してください", Toast.LENGTH_LONG).show();

							return;

						} else if (_minute_end >= 60) {

							Toast.makeText(InputManualActivity.this, "終了時刻を確認してください", Toast.LENGTH_LONG).show();

							return;
						}

						// Joins hour and zero-padded minute into one number so times compare
						// numerically. 9:30 gives 930 and 10:05 gives 1005, while start 10:00
						// (1000) against end 9:59 (959) is rejected. An empty end hour throws here
						// and is reported by the catch.
						String start = String.format("%d%02d", Integer.valueOf(str_hour_start), Integer.valueOf(str_minute_start));

						String end = String.format("%d%02d", Integer.valueOf(str_hour_end), Integer.valueOf(str_minute_end));

						// 開始時刻と終了時刻の整合性を確認
						if (Integer.valueOf(start) > Integer.valueOf(end)) {

							Toast.makeText(InputManualActivity.this, "開始時刻と終了時刻を確認してください", Toast.LENGTH_LONG).show();

							return;
						}

					} catch (Exception e) {

						Toast.makeText(InputManualActivity.this, "開始時刻または終了時刻を確認してください", Toast.LENGTH_LONG).show();

						return;
					}

					// Reaching here means every part parsed, so the times are stored zero-padded
					// as HH:mm, e.g. 9 and 5 become 09:05.
					String stime = String.format("%02d:%02d", Integer.valueOf(str_hour_start), Integer.valueOf(str_minute_start));
					String etime = String.format("%02d:%02d", Integer.valueOf(str_hour_end), Integer.valueOf(str_minute_end));

					inputTime.setStime(stime);
					inputTime.setEtime(etime);
				}

				// Any failure below returns before these defaults are used.
				int val_year = 1970;
				int val_month = 1;
				int val_day = 1;
				String str_date = "";

				try {
					// 日付
					String str_year = ((EditText) findViewById(R.id.edit_year)).getText().toString();
					String str_month = ((EditText) findViewById(R.id.edit_month)).getText().toString();
					String str_day = ((EditText) findViewById(R.id.edit_day)).getText().toString();

					val_year = Integer.valueOf(str_year);
					val_month = Integer.valueOf(str_month);
					val_day = Integer.valueOf(str_day);

					str_date = String.format("%1$04d/", val_year);
					str_date += String.format("%1$02d/", val_month);
					str_date += String.format("%1$02d", val_day);

					// 日付が有効か確認
					SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
					// Non-lenient parsing rejects impossible dates such as month 2, day 30,
					// instead of rolling them over into the next month.
					fmt.setLenient(false);

					try {
						fmt.parse(str_date);

					} catch (ParseException pe) {
						// 例外処理
						Toast.makeText(InputManualActivity.this, "日付を確認してください", Toast.LENGTH_LONG).show();

						return;
					}

				} catch (Exception e) {

					Toast.makeText(InputManualActivity.this, "日付を確認してください", Toast.LENGTH_LONG).show();

					return;
				}

				// 保存用の日付に変換
				String db_date = String.format("%1$04d", val_year);
				db_date += String.format("%1$02d", val_month);
				db_date += String.format("%1$02d", val_day);

				inputTime.setStartDate(Integer.valueOf(db_date));
				inputTime.setEndDate(inputTime.getStartDate());

				// 勉強時間を登録
				EditText hour_edit = (EditText) findViewById(R.id.edit_hour);
				EditText minute_edit = (EditText) findViewById(R.id.edit_minute);

				String str_hour = hour_edit.getText().toString();
				String str_minute = minute_edit.getText().toString();

				int hour = 0;
				int minute = 0;

				// An empty hour or minute counts as 0. For example, 1 hour and 30 minutes gives
				// 90, while an empty or zero pair gives 0 and is refused.
				if (str_hour.length() > 0) {
					hour = Integer.valueOf(hour_edit.getText().toString());
				}

				if (str_minute.length() > 0) {
					minute = Integer.valueOf(minute_edit.getText().toString());
				}

				// 勉強時間をセット
				int total_time = hour * 60 + minute;

				if (total_time == 0) {

					Toast.makeText(InputManualActivity.this, getString(R.string.time_is_zero), Toast.LENGTH_LONG).show();

					return;
				}

				// time is the same object as the static inputTime, so these setters change that
				// shared record.
				Time time = inputTime;

				time.setTotalTime(total_time);
				time.setSubjectId(select_subject_id);

				EditText memo = (EditText) findViewById(R.id.memo);

				// メモを登録
				if (memo != null && memo.getText() != null) {
					time.setMemo(memo.getText().toString());
				} else {
					time.setMemo("");
				}

				// 評価
				RatingBar ratingbar = (RatingBar)findViewById(R.id.rating);

				// The rating is truncated to an int, so a half star is dropped.
				time.setRating((int) ratingbar.getRating());

				// Marked done before it is handed on, since this screen records a finished
				// session.
				time.setDone(1);

				// UPDATE PLAN
				UpdatePlan updatePlan = new UpdatePlan();

				// Receives the filled record together with _plan_id, which is -1 when the intent
				// carried no plan.
				updatePlan.updatePlan(InputManualActivity.this, time, _plan_id);

				// TWEET
				try {
					Tweet tweet = new Tweet();
					tweet.tweet(InputManualActivity.this, time, true);

				} catch (TwitterException e) {
					// ツイートに失敗しても保存は続ける
				}

				// ウィジェットの表示を更新
				Widget widget = new Widget();
				// Runs after UpdatePlan and the tweet attempt; the screen then closes.
				widget.updateAllWidgets(InputManualActivity.this);

				finish();
			}
		});

		// 項目一覧を生成
		setEditTextList(_plan_id);

		// AdMobの表示
		myAdMob = new MyAdMob();
		// The ad goes into the AdMob layout and is released in onDestroy.
		myAdMob.show(this, (LinearLayout) findViewById(R.id.AdMob));
	}

	// Activityを終了するとき
	@Override
	public void onDestroy() {

		// AdMobを終了
		if (myAdMob != null) {
			// myAdMob is null only if onCreate never reached the ad setup.
			myAdMob.destroy();
		}

		super.onDestroy();
	}

	/**
	 * ボタンのサブジェクトアイコンをセットする
	 * @param subject
	 * 1．科目名
	 * 2．色
	 */
	void setSubjectIcon(Subject subject) {

		// Adds a TaskIcon with the subject's name and colour to plan_subject and makes it open the
		// subject chooser, so the icon both shows the current choice and is the way to change it.
		LinearLayout layout = (LinearLayout) findViewById(R.id.plan_subject);

		TaskIcon taskIcon = new TaskIcon();

		View imageLayout = taskIcon.add(this, layout, subject.getName(), subject.getColor());

		imageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectSubject(v);
			}
		});
	}

	/**
	 * 科目選択ダイアログを表示
	 */
	public void onSelectSubject(View v) {

		// ダイアログ
		LayoutInflater inflater = LayoutInflater.from(this);
		// Lists every subject read from SubjectDataSource. Picking one updates select_subject_id,
		// adds its icon and closes the dialog.
		final View layout = inflater.inflate(R.layout.subject_select_dialog, (ViewGroup) findViewById(R.id.subject_select_dialog), false);

		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.DialogCustomTheme);
		builder.setView(layout);

		builder.setTitle(getString(R.string.SpinnerPrompt));

		SubjectDataSource dataSource = new SubjectDataSource(this);
		dataSource.open();
		final List<Subject> subjects = dataSource.getSubjectList();
		dataSource.close();

		SubjectListAdapter adapter = new SubjectListAdapter(this, subjects, false);

		// ListViewにadapterをセット
		ListView listView = (ListView) layout.findViewById(R.id.list);

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	// 1つだけ選択できる
		listView.setItemsCanFocus(false);

		// リスナーを登録
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Subject subject = subjects.get(position);

				select_subject_id = subject.getId();

				setSubjectIcon(subject);

				// dialog_win is assigned before show, so it is already set by the time an item can
				// be clicked.
				dialog_win.dismiss();
			}
		});

		AlertDialog dialog = builder.create();

		dialog_win = new MyDialog(dialog);

		dialog_win.show();
	}

	/**
	 * 日付を変更
	 * @param v
	 * 日付編集領域
	 */
	public void onClick_im_date(View v) {
		// Passes the shared inputTime so the OK button can write the picked date into it directly.
		show_date_dialog(inputTime);
	}

	/**
	 * ダイアログから日付を取得
	 * @param time
	 * 時間情報の入れ物
	 */
	private void show_date_dialog(Time time) {

		// ダイアログ
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.datepicker_dialog, (ViewGroup) findViewById(R.id.datepicker_dialog), false);

		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.DialogCustomTheme);
		builder.setView(layout);

		// 日付
		final DatePicker datepicker = (DatePicker) layout.findViewById(R.id.date_picker);
		// Blocks descendant focus so the picker's inner fields do not take keyboard focus.
		datepicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		EditText edit_year = (EditText) findViewById(R.id.edit_year);
		final EditText edit_month = (EditText) findViewById(R.id.edit_month);
		final EditText edit_day = (EditText) findViewById(R.id.edit_day);

		// 年月日をセット
		String str_year = edit_year.getText().toString();
		String str_month = edit_month.getText().toString();
		String str_day = edit_day.getText().toString();

		// The picker starts from the fields' date only when all three are filled and numeric;
		// otherwise the exception is ignored and the picker keeps its own initial date. The month
		// is shifted to the picker's 0-based form.
		try {
			if (str_year.length() > 0 && str_month.length() > 0 && str_day.length() > 0) {

				int val_year = Integer.valueOf(str_year);
				int val_month = Integer.valueOf(str_month);
				int val_day = Integer.valueOf(str_day);

				datepicker.updateDate(val_year, val_month - 1, val_day);
			}

		} catch (Exception e) {
		}

		// 完了ボタン
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Writes the picked date back to the fields, which the save handler re-reads and
				// re-validates, and also stores it in the record's start and end date as yyyyMMdd.
				edit_year.setText(String.valueOf(datepicker.getYear()));
				edit_month.setText(String.valueOf(datepicker.getMonth() + 1));
				edit_day.setText(String.valueOf(datepicker.getDayOfMonth()));

				String db_date = String.format("%1$04d", datepicker.getYear());
				db_date += String.format("%1$02d", datepicker.getMonth() + 1);
				db_date += String.format("%1$02d", datepicker.getDayOfMonth());

				// 日付を更新
				time.setStartDate(Integer.parseInt(db_date));
				time.setEndDate(Integer.parseInt(db_date));
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * 開始時刻or完了時刻を変更
	 * @param v
	 */
	public void onClick_im_time(View v) {
		show_time_dialog();
	}

	/**
	 * 開始時刻、完了時刻をダイアログから取得
	 */
	private void show_time_dialog() {

		// ダイアログ
		LayoutInflater inflater = LayoutInflater.from(this);
		// Opens start and end pickers seeded from the four time fields, falling back to
		// inputTime's HH:mm strings when a pair is blank. OK writes all four picker values back to
		// the fields, zero-padded.
		final View layout = inflater.inflate(R.layout.plan_edit_time_dialog, (ViewGroup) findViewById(R.id.plan_edit_time_dialog), false);

		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.DialogCustomTheme);
		builder.setView(layout);

		// 完了ボタンクリック
		builder.setPositiveButton("OK",	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// 開始時刻と終了時刻
				EditText edit_hour_start = (EditText) findViewById(R.id.edit_hour_start);
				EditText edit_minute_start = (EditText) findViewById(R.id.edit_minute_start);
				EditText edit_hour_end = (EditText) findViewById(R.id.edit_hour_end);
				EditText edit_minute_end = (EditText) findViewById(R.id.edit_minute_end);

				edit_hour_start.setText(String.format("%1$02d", startHour.getVal()));
				edit_minute_start.setText(String.format("%1$02d", startMinute.getVal()));
				edit_hour_end.setText(String.format("%1$02d", endHour.getVal()));
				edit_minute_end.setText(String.format("%02d", endMinute.getVal()));

				return;
			}
		});

		// 変更前の各時刻
		String startHour_text = ((EditText) findViewById(R.id.edit_hour_start)).getText().toString();
		String startMinute_text = ((EditText) findViewById(R.id.edit_minute_start)).getText().toString();
		String endHour_text = ((EditText) findViewById(R.id.edit_hour_end)).getText().toString();
		String endMinute_text = ((EditText) findViewById(R.id.edit_minute_end)).getText().toString();

		// 各時刻がセットされていないとき
		if(inputTime != null) {
			if (startHour_text.length() == 0 && startMinute_text.length() == 0) {
				if(inputTime.getStime().length() > 0) {
					// Fixed offsets assume the HH:mm form, e.g. 09:05 gives 09 and 05.
					startHour_text = inputTime.getStime().substring(0, 2);
					startMinute_text = inputTime.getStime().substring(3, 5);
				}
			}

			if (endHour_text.length() == 0 && endMinute_text.length() == 0) {
				if(inputTime.getEtime().length() > 0) {
					endHour_text = inputTime.getEtime().substring(0, 2);
					endMinute_text = inputTime.getEtime().substring(3, 5);
				}
			}
		}

		/**
		 * 開始時刻
		 */

		// TimePicker
		LinearLayout startPicker = (LinearLayout) layout.findViewById(R.id.startPicker);

		// hour
		startHour = new CustomTimePicker(this);
		startHour.setTitle("開始時刻：");
		startHour.setRange(0, HOUR_LIMIT);

		// Changing the start hour or minute copies the value to the matching end picker, so the
		// end follows the start until it is changed on its own.
		startHour.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(CustomTimePicker picker, int val) {
				endHour.setValue(val);
			}
		});

		startPicker.addView(startHour);

		// minute
		startMinute = new CustomTimePicker(this);
		startMinute.setRange(0, 59);

		startMinute.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(CustomTimePicker picker, int val) {
				endMinute.setValue(val);
			}
		});

		startPicker.addView(startMinute);

		/**
		 * 完了時刻
		 */

		// TimePicker
		endHour = new CustomTimePicker(this);
		endHour.setTitle("終了時刻：");

		// 既存の終了時刻が上限を超えていればその値まで選べるようにする
		try {
			// If the existing end hour is above the limit, e.g. 31, the range grows to 0 to 31 so
			// that value can still be shown. A blank or non-numeric hour falls back to 0 to 29.
			if(Integer.parseInt(endHour_text) > HOUR_LIMIT) {
				endHour.setRange(0, Integer.parseInt(endHour_text));

			} else {
				endHour.setRange(0, HOUR_LIMIT);
			}

		} catch(Exception e) {
			endHour.setRange(0, HOUR_LIMIT);
		}

		endHour.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(CustomTimePicker picker, int val) {
				// 処理なし
			}
		});

		LinearLayout endPicker = (LinearLayout) layout.findViewById(R.id.endPicker);

		endPicker.addView(endHour);

		// minute
		endMinute = new CustomTimePicker(this);
		endMinute.setRange(0, 59);

		endMinute.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(CustomTimePicker picker, int val) {
				// 処理なし
			}
		});

		endPicker.addView(endMinute);

		// 各時刻がセットされているとき
		if (startHour_text.length() > 0 && startMinute_text.length() > 0) {
			// End values are set after the start values. Even if the start pickers' listeners copy
			// values across here, the end pickers finish with their own saved values.
			startHour.setValue(Integer.parseInt(startHour_text));
			startMinute.setValue(Integer.parseInt(startMinute_text));
		}

		if (endHour_text.length() > 0 && endMinute_text.length() > 0) {
			endHour.setValue(Integer.parseInt(endHour_text));
			endMinute.setValue(Integer.parseInt(endMinute_text));
		}

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * 勉強時間を変更
	 * @param v
	 */
	public void onClick_im_studytime(View v) {
		show_studytime_dialog();
	}

	/**
	 * 勉強時間を取得
	 */
	private void show_studytime_dialog() {

		// ダイアログ
		LayoutInflater inflater = LayoutInflater.from(this);
		final View layout = inflater.inflate(R.layout.timepicker_dialog, (ViewGroup) findViewById(R.id.timepicker_dialog), false);

		AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, R.style.DialogCustomTheme);
		builder.setView(layout);

		// 各フレームの作成
		final TimePicker picker = (TimePicker) layout.findViewById(R.id.time_picker);

		// A 24-hour clock picker is used for the study length in hours and minutes, so its hour
		// range also bounds what this dialog can pick.
		picker.setIs24HourView(true);
		picker.setDescendantFocusability(picker.FOCUS_BLOCK_DESCENDANTS);

		// 時間と分の編集領域
		final EditText edit_hour = (EditText) findViewById(R.id.edit_hour);
		final EditText edit_minute = (EditText) findViewById(R.id.edit_minute);

		// 時間
		if (edit_hour.getText().toString().length() > 0) {
			// An empty field starts the picker at 0.
			picker.setCurrentHour(Integer.valueOf(edit_hour.getText().toString()));

		} else {
			picker.setCurrentHour(0);
		}

		// 分
		if (edit_minute.getText().toString().length() > 0) {
			picker.setCurrentMinute(Integer.valueOf(edit_minute.getText().toString()));

		} else {
			picker.setCurrentMinute(0);
		}

		// 完了ボタン
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				TimePicker picker = (TimePicker) layout.findViewById(R.id.time_picker);

				int _hour = picker.getCurrentHour();
				int _minute = picker.getCurrentMinute();

				// The hour is written unpadded and the minute padded, matching the format onCreate
				// uses.
				edit_hour.setText(String.valueOf(_hour));

				edit_minute.setText(String.format("%02d", _minute));
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * 現在記録されている「項目」をスピナーに表示
	 * @param plan_id
	 * 計画ID
	 */
	private void setEditTextList(long plan_id) {

		// 時間情報を取得
		TimeDataSource dataSource_time = new TimeDataSource(this);
		dataSource_time.open();

		// The long plan ID is cast to int for this query.
		List<String> memos = dataSource_time.getString((int) plan_id, "memo");

		dataSource_time.close();

		// Spinnerオブジェクトの取得
		final Spinner spinner = (Spinner) findViewById(R.id.plan_title_list);

		// 項目が1つの場合は非表示に
		if (memos.size() == 1) {

			// スピナーを非表示
			spinner.setVisibility(View.GONE);

			// A single entry leaves nothing to choose, so the spinner is hidden and no listener is
			// set. Any other count, including none, keeps it shown.
			return;
		}

		// ArrayAdapterのインスタンス生成
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_button, memos);
		adapter.setDropDownViewResource(R.layout.spinner_list);

		// spinnerにadapterを適用
		spinner.setAdapter(adapter);
		// 最初の選択はリスナーの登録前に済ませ、渡されたメモを上書きしない
		spinner.setSelection(0, false);

		// スピナー上で値が選択された時のリスナーを登録
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int position, long id) {

				// メモ欄にスピナーで選択された文字を表示
				EditText editMemo = (EditText) findViewById(R.id.memo);
				// Choosing an entry replaces the whole memo text with it.
				editMemo.setText(spinner.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
				// 処理なし
			}
		});
	}

	/**
	 * タイマーまたはストップウォッチに切り替え
	 * @param v
	 */
	public void onClick(View v) {

		// Both cases forward the values received in the intent, not what the user has edited. Each
		// passes plan_id only when it is positive, stores the chosen mode in preferences and
		// closes this screen.
		switch (v.getId()) {
			// ストップウォッチ表示
			case R.id.show_stopwatch:

				// SHOW_STOPWATCH
				Intent intent_stopwatch = new Intent(this, StopwatchActivity.class);

				intent_stopwatch.putExtra("subject_id", _subject_id);
				intent_stopwatch.putExtra("study_time", _study_time);
				intent_stopwatch.putExtra("study_memo", _study_memo);

				// 計画から開いたか
				if(_plan_id > 0) {
					intent_stopwatch.putExtra("plan_id", _plan_id);
				}

				startActivity(intent_stopwatch);

				MyPref.saveTimerMode(this, 0);	// 0:ストップウォッチ表示モード
				finish();

				break;

			// タイマー表示
			case R.id.show_timer:

				// SHOW_TIMER
				Intent intent_timer = new Intent(this, TimerActivity.class);

				intent_timer.putExtra("subject_id", _subject_id);
				intent_timer.putExtra("study_time", _study_time);
				intent_timer.putExtra("study_memo", _study_memo);

				// 計画から開いたか
				if(_plan_id > 0) {
					intent_timer.putExtra("plan_id", _plan_id);
				}

				startActivity(intent_timer);

				MyPref.saveTimerMode(this, 1);	// 1:タイマー表示モード
				finish();

				break;

			default:
				break;
		}
	}

	/**
	 * 日付・時刻の編集画面を表示
	 * @param v
	 */
	public void onClick_showDateTime(View v) {

		LinearLayout showLayout = (LinearLayout) findViewById(R.id.show_date_time);
		LinearLayout editLayout = (LinearLayout) findViewById(R.id.edit_date_time);

		// Shows the editable date/time area in place of the read-only summary; nothing here
		// switches back.
		editLayout.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
	}

	/**
	 * Backキーを処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// 戻るキーの場合
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With action at 0 the back key behaves normally. Any other value asks first, and
			// confirming refreshes widgets before closing.
			if (action == 0) {
				// 通常通り動作
				return super.onKeyDown(keyCode, event);

			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.DialogCustomTheme);

				dialog.setTitle(getString(R.string.confirm));
				dialog.setMessage(getString(R.string.finish_now));

				dialog.setPositiveButton(getString(R.string.finish), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// ウィジェットの表示を更新
						Widget widget = new Widget();
						widget.updateAllWidgets(InputManualActivity.this);

						finish();
					}
				});

				dialog.setNegativeButton(getString(R.string.cancel_continue), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

				dialog.setCancelable(true);
				dialog.create().show();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
}
