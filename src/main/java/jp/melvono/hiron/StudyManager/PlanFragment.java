/*
 * Lets the user edit one study plan, or one finished study record, in a form, then save, copy or
 * delete it. onCreateView reads the date and an optional record id from the fragment arguments and
 * loads that record through TimeDataSource into _plan. It then fills the form and wires its
 * buttons and dialogs. The form's EditTexts and the tag on the plan_week TextView hold the working
 * state: the date, time and weekday dialogs write into them, and getPlanData reads them back,
 * validates them and builds a fresh Time. plan_regist and plan_copy store that Time and set or
 * cancel alarms, and plan_delete cancels alarms and removes the row. A null _plan means a new
 * plan, while _plan.getDone() == 1 turns the form into a record with one date, a total time and a
 * rating.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import jp.melvono.hiron.StudyManager.util.DateTimeDBFormat;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.MyWeek;
import jp.melvono.hiron.StudyManager.util.WakeUp;

/**
 * Every other member reaches its widgets through _v, so none of them may run before onCreateView
 * has inflated the layout.
 */
public final class PlanFragment extends Fragment {
	
	/**
	 * Bundle key that onCreateView looks for in the saved state.
	 */
	private static final String KEY_CONTENT = "PlanFragment:Content";
	/**
	 * Highest start hour accepted for a done record, both in the time dialog's start picker and in
	 * getPlanData's check; plans are held to 23.
	 */
	private static final int HOUR_LIMIT = 29;

	/**
	 * Root view inflated in onCreateView; every findViewById and every Context in this class comes
	 * from it.
	 */
	private View _v;
	/**
	 * Record loaded by the "plan" argument; it stays null for a new plan, and its getDone() value
	 * picks between plan and record mode throughout.
	 */
	Time _plan;
	/**
	 * A value of 0 hides the new_explain view in onCreateView.
	 */
	int _new_page;

	/**
	 * _year/_month/_day are the argument date used as both start and end for a new plan;
	 * select_subject_id is the chosen subject, set by setSpinner or the subject dialog and saved
	 * with the plan or handed to the timer.
	 */
	int _year, _month, _day, select_subject_id = 0;

	RadioButton checked_radiobutton;
	ProgressDialog progressDialog;

	/**
	 * Kept so the subject list's click handler can dismiss the dialog that onSelectSubject opened.
	 */
	MyDialog dialog_win = null;
	/**
	 * Rebuilt on each show_time_dialog call; the dialog's OK handler reads their values back into
	 * the four time fields.
	 */
	CustomTimePicker startHour, startMinute, endHour, endMinute;

	ArrayList<String> tag_list;
	ArrayList<Integer> tag_list_id;
	ArrayList<String> subject_list;
	ArrayList<Integer> subject_list_id;

	/**
	 * No arguments are attached here, and onCreateView reads year, month, day, new_page and plan
	 * from getArguments(), so the caller must set a Bundle with those keys before the fragment is
	 * shown.
	 */
	public static PlanFragment newInstance() {
		return new PlanFragment();
	}
	
	/**
	 * Returns null until onCreateView has run.
	 */
	public View getPagerView() {
		return _v;
	}

	/**
	 * Builds the form in a fixed order: load _plan, fill the memo, date, subject and week fields,
	 * restore times and notify settings, switch the layout to new, plan or record mode, then
	 * attach the button handlers.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_CONTENT)) {
			}
		}

		_v = inflater.inflate(R.layout.plan_edit, container, false);

		// Bundle.getInt returns 0 for a missing key, so an absent "plan" means no record is loaded
		// and the form opens as a new plan.
		_year = getArguments().getInt("year");
		_month = getArguments().getInt("month");
		_day = getArguments().getInt("day");
		_new_page = getArguments().getInt("new_page");
		int plan_id = getArguments().getInt("plan");
		
		// If the database cannot be opened, break setup skips all filling and wiring, and the bare
		// inflated layout is returned.
		setup: {
			if (plan_id > 0) {
				TimeDataSource db = new TimeDataSource(_v.getContext());
				try {
					db.open();
				} catch (Exception e) {
					Toast.makeText(_v.getContext(), _v.getContext().getString(R.string.memory_error), Toast.LENGTH_LONG).show();
					break setup;
				}
				_plan = db.getTime(plan_id);
				db.close();
			}

			// A new plan needs a four-digit argument year; otherwise the host activity is told to
			// finish, though this method still goes on to fill the form.
			if ((_year < 1000 || _year > 9999) && _plan == null) {
				((Activity) _v.getContext()).finish();
			}
	
			// setSpinner also writes the week tag on plan_week, which show_week_dialog and
			// getPlanData parse as an integer, so it must run before either can be used.
			setEditTextList(plan_id);
			setTitle();
			setDate();
			setSpinner();
	
			final CheckBox time_check = (CheckBox) _v.findViewById(R.id.plan_time_check);
			// Stored times have the form "HH:MM", as getPlanData writes them; a part lands in the
			// fields only when splitting on ':' yields at least two pieces.
			if (_plan != null && _plan.getStime() != null && _plan.getStime().length() > 0) {
				((LinearLayout) _v.findViewById(R.id.start_time)).setVisibility(View.VISIBLE);
				((LinearLayout) _v.findViewById(R.id.end_time)).setVisibility(View.VISIBLE);
				EditText edit_hour_start = (EditText) _v.findViewById(R.id.edit_hour_start);
				EditText edit_minute_start = (EditText) _v.findViewById(R.id.edit_minute_start);
				EditText edit_hour_end = (EditText) _v.findViewById(R.id.edit_hour_end);
				EditText edit_minute_end = (EditText) _v.findViewById(R.id.edit_minute_end);
				time_check.setChecked(true);
				String[] start_parts = _plan.getStime().split(":");
				if (start_parts.length > 1) {
					edit_hour_start.setText(start_parts[0]);
					edit_minute_start.setText(start_parts[1]);
				}
				String[] end_parts = _plan.getEtime().split(":");
				if (end_parts.length > 1) {
					edit_hour_end.setText(end_parts[0]);
					edit_minute_end.setText(end_parts[1]);
				}
				((TableRow) _v.findViewById(R.id.plan_notify_group)).setVisibility(View.VISIBLE);
			}
			// Unchecking clears the four time fields, so getPlanData sees an empty start hour and
			// saves no time; setNotifyCkeck then hides the notify row and sets its value to -1.
			time_check.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						((LinearLayout) _v.findViewById(R.id.start_time)).setVisibility(View.VISIBLE);
						((LinearLayout) _v.findViewById(R.id.end_time)).setVisibility(View.VISIBLE);
						setNotifyCkeck(true);
					} else {
						((LinearLayout) _v.findViewById(R.id.start_time)).setVisibility(View.INVISIBLE);
						((LinearLayout) _v.findViewById(R.id.end_time)).setVisibility(View.INVISIBLE);
						((EditText) _v.findViewById(R.id.edit_hour_start)).setText("");
						((EditText) _v.findViewById(R.id.edit_minute_start)).setText("");
						((EditText) _v.findViewById(R.id.edit_hour_end)).setText("");
						((EditText) _v.findViewById(R.id.edit_minute_end)).setText("");
						setNotifyCkeck(false);
					}
				}
			});
	
			// A stored notify value of 0 or more means a notification is set, so the checkbox is
			// ticked and the value is shown.
			CheckBox notify_check = (CheckBox) _v.findViewById(R.id.plan_notify_check);
			if (_plan != null && _plan.getNotify() >= 0) {
				notify_check.setChecked(true);
				TextView plan_notify_text = (TextView) _v.findViewById(R.id.plan_notify_text);
				EditText plan_notify = (EditText) _v.findViewById(R.id.plan_notify);
				plan_notify_text.setVisibility(View.VISIBLE);
				plan_notify.setVisibility(View.VISIBLE);
				plan_notify.setText(String.valueOf(_plan.getNotify()));
			}
			// The text written here is what getPlanData parses as notify: ticking puts in 10 and
			// unticking puts in -1, and plan_regist only sets an alarm for values of 0 or more.
			notify_check.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TextView plan_notify_text = (TextView) _v.findViewById(R.id.plan_notify_text);
					EditText plan_notify = (EditText) _v.findViewById(R.id.plan_notify);
					if (((CheckBox) v).isChecked()) {
						plan_notify_text.setVisibility(View.VISIBLE);
						plan_notify.setVisibility(View.VISIBLE);
						plan_notify.setText("10");
					} else {
						plan_notify_text.setVisibility(View.INVISIBLE);
						plan_notify.setVisibility(View.INVISIBLE);
						plan_notify.setText("-1");
					}
				}
			});
			
			// The explanation view is shown only when the caller passed a non-zero new_page; a new
			// plan hides it again just below.
			if (_new_page == 0) {
				_v.findViewById(R.id.new_explain).setVisibility(View.GONE);
			}
	
			// Three layouts: a new plan hides copy and timer; a done record hides copy, timer,
			// notify, weekdays, end date and the time checkbox, shows total time and rating, and
			// forces notify to -1 so saving never sets an alarm; any other plan keeps the default
			// layout.
			if (_plan == null) {
				((Button) _v.findViewById(R.id.plan_copy)).setVisibility(View.GONE);
				_v.findViewById(R.id.new_explain).setVisibility(View.GONE);
				((TextView) _v.findViewById(R.id.plan_time_text)).setText(getString(R.string.new_plan));
				((TextView) _v.findViewById(R.id.plan_title)).setHint(getString(R.string.hint_memo));
				((Button) _v.findViewById(R.id.start_timer)).setVisibility(View.GONE);
				((LinearLayout) _v.findViewById(R.id.plan_edit)).setBackgroundColor(Color.WHITE);
			} else if (_plan.getDone() == 1) {
				((Button) _v.findViewById(R.id.plan_copy)).setVisibility(View.GONE);
				((TableRow) _v.findViewById(R.id.plan_notify_group)).setVisibility(View.GONE);
				((EditText) _v.findViewById(R.id.plan_notify)).setText("-1");
				((Button) _v.findViewById(R.id.start_timer)).setVisibility(View.GONE);
				((ImageView) _v.findViewById(R.id.plan_time_mark)).setImageDrawable(_v.getContext().getResources().getDrawable(R.drawable.mark_time));
				((TextView) _v.findViewById(R.id.plan_time_text)).setText(getString(R.string.record));
				((EditText) _v.findViewById(R.id.total_time)).setText(String.valueOf(_plan.getTotalTime()));
				((TableRow) _v.findViewById(R.id.total_time_parent)).setVisibility(View.VISIBLE);
				((LinearLayout) _v.findViewById(R.id.plan_week_parent)).setVisibility(View.GONE);
				((CheckBox) _v.findViewById(R.id.plan_time_check)).setVisibility(View.GONE);
				((TextView) _v.findViewById(R.id.plan_date_start_title)).setText(getString(R.string.input_date));
				((TableRow) _v.findViewById(R.id.plan_date_end_parent)).setVisibility(View.GONE);
				((TableRow) _v.findViewById(R.id.rating_parent)).setVisibility(View.VISIBLE);
				((RatingBar) _v.findViewById(R.id.rating)).setRating(_plan.getRating());
			}
			
			((Button) _v.findViewById(R.id.plan_regist)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// plan_regist returns 1 after saving and -1 when getPlanData rejects the
					// input; only on success are widgets refreshed and the activity closed, so bad
					// input leaves the form open with its toast.
					if (plan_regist() > 0) {
						Widget widget = new Widget();
						widget.updateAllWidgets((Activity) _v.getContext());
						((Activity) _v.getContext()).finish();
					}
				}
			});

			((Button) _v.findViewById(R.id.plan_copy)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Saves the current form as a new row even when an existing plan is open; the
					// original is left unchanged.
					if (plan_copy() > 0) {
						Widget widget = new Widget();
						widget.updateAllWidgets((Activity) _v.getContext());
						((Activity) _v.getContext()).finish();
					}
				}
			});

			((Button) _v.findViewById(R.id.start_timer)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String start_hour = ((EditText) _v.findViewById(R.id.edit_hour_start)).getText().toString();
					String start_minute = ((EditText) _v.findViewById(R.id.edit_minute_start)).getText().toString();
					String end_hour = ((EditText) _v.findViewById(R.id.edit_hour_end)).getText().toString();
					String end_minute = ((EditText) _v.findViewById(R.id.edit_minute_end)).getText().toString();
					
					// Stays 0 unless all four time fields hold text.
					int study_time = 0;
					if (start_hour.length() > 0 && start_minute.length() > 0 && end_hour.length() > 0 && end_minute.length() > 0) {
						// Times are compared as H*100+M, e.g. 9:05 gives 905 and 23:30 gives 2330.
						// An end below the start is taken as crossing midnight and adds 24 hours.
						if (Integer.parseInt(end_hour) * 100 + Integer.parseInt(end_minute) >= Integer.parseInt(start_hour) * 100 + Integer.parseInt(start_minute)) {
							// Minutes between the two times, e.g. 9:30 to 11:00 gives 660 - 570 =
							// 90.
							study_time = Integer.parseInt(end_hour) * 60 + Integer.parseInt(end_minute) - Integer.parseInt(start_hour) * 60 - Integer.parseInt(start_minute);
						} else {
							// Across midnight 1440 minutes are added, e.g. 23:00 to 1:00 gives 60
							// + 1440 - 1380 = 120.
							study_time = Integer.parseInt(end_hour) * 60 + 60 * 24 + Integer.parseInt(end_minute) - Integer.parseInt(start_hour) * 60 - Integer.parseInt(start_minute);
						}
					}
	
					Intent intent = null;
					// Mode 0 opens the stopwatch and 2 the manual input screen; any other value,
					// including 1, falls to default and opens TimerActivity.
					int timer_set = MyPref.loadTimerMode(_v.getContext());
					switch (timer_set) {
					case 0:
						intent = new Intent(_v.getContext(), StopwatchActivity.class);
						break;
					default:
						intent = new Intent(_v.getContext(), TimerActivity.class);
						break;
					case 2:
						intent = new Intent(_v.getContext(), InputManualActivity.class);
						break;
					}
					intent.putExtra("subject_id", select_subject_id);
					intent.putExtra("study_time", study_time);
					intent.putExtra("study_memo", ((EditText) _v.findViewById(R.id.plan_title)).getText().toString());
					// plan_id is sent only for an existing plan; a new one has no row to refer to.
					if (_plan != null) {
						intent.putExtra("plan_id", _plan.getId());
					}
					startActivity(intent);
					((Activity) _v.getContext()).finish();
				}
			});
	
			((Button) _v.findViewById(R.id.plan_delete)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Deletion happens only after confirmation in notify_delete.
					notify_delete();
				}
			});
		}
		
		return _v;
	}
	
	/**
	 * メモの選択肢のドロップダウンリスト
	 */
	private void setEditTextList(int id) {
		// Fills the memo drop-down with the strings db.getString returns for this id and the
		// "memo" column; choosing an entry copies it into plan_title.
		TimeDataSource db = new TimeDataSource(getActivity());
		db.open();
		List<String> name = db.getString(id, "memo");
		Spinner spinner = (Spinner) _v.findViewById(R.id.plan_title_list);

		// With exactly one entry the spinner is hidden; an empty list takes the else branch and
		// gets an empty adapter.
		if (name.size() == 1) {
			spinner.setVisibility(View.GONE);
		} else {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(_v.getContext(), R.layout.spinner_button, name);
			adapter.setDropDownViewResource(R.layout.spinner_list);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		        @SuppressWarnings("rawtypes") public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		        	((EditText) _v.findViewById(R.id.plan_title)).setText(parent.getSelectedItem().toString());
		        }
		        @SuppressWarnings("rawtypes") public void onNothingSelected(AdapterView parent) {}
			});
		}

		db.close();
	}

	/**
	 * メモを表示する
	 */
	private void setTitle() {
		// Fills the memo only when the loaded plan has a non-empty one; a new plan keeps the hint
		// set in onCreateView.
		if (_plan != null && _plan.getMemo() != null && _plan.getMemo().length() > 0) {
			((EditText) _v.findViewById(R.id.plan_title)).setText(_plan.getMemo());
		}
	}

	/**
	 * 年月日の表示とクリックリスナー
	 */
	private void setDate() {
		// Fills the start and end date fields from the stored plan or from the argument date, then
		// points all date, time and weekday controls at their dialogs.
		EditText start_year = (EditText) _v.findViewById(R.id.edit_year_start);
		EditText start_month = (EditText) _v.findViewById(R.id.edit_month_start);
		EditText start_day = (EditText) _v.findViewById(R.id.edit_day_start);

		EditText end_year = (EditText) _v.findViewById(R.id.edit_year_end);
		EditText end_month = (EditText) _v.findViewById(R.id.edit_month_end);
		EditText end_day = (EditText) _v.findViewById(R.id.edit_day_end);
		
		// If a DateTimeDBFormat getter throws, the fields after it stay empty, and getPlanData
		// later rejects the date with a toast.
		try {
			if (_plan != null) {
				start_year.setText(String.valueOf(DateTimeDBFormat.getStartYear(_plan)));
				start_month.setText(String.valueOf(DateTimeDBFormat.getStartMonth(_plan)));
				start_day.setText(String.valueOf(DateTimeDBFormat.getStartDay(_plan)));
				end_year.setText(String.valueOf(DateTimeDBFormat.getEndYear(_plan)));
				end_month.setText(String.valueOf(DateTimeDBFormat.getEndMonth(_plan)));
				end_day.setText(String.valueOf(DateTimeDBFormat.getEndDay(_plan)));
			} else {
				start_year.setText(String.valueOf(_year));
				start_month.setText(String.valueOf(_month));
				start_day.setText(String.valueOf(_day));
				end_year.setText(String.valueOf(_year));
				end_month.setText(String.valueOf(_month));
				end_day.setText(String.valueOf(_day));
			}
		} catch (Exception e) {}

		((ImageView) _v.findViewById(R.id.week_edit_mark)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The weekday mark and the weekday text both open the same dialog.
				show_week_dialog();
			}
		});
		
		((TextView) _v.findViewById(R.id.plan_week)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				show_week_dialog();
			}
		});

		((TextView) _v.findViewById(R.id.edit_date_text_start)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The start text, end text and date mark all open one dialog that edits both dates
				// together.
				show_date_dialog();
			}
		});
		((TextView) _v.findViewById(R.id.edit_date_text_end)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				show_date_dialog();
			}
		});
		((ImageView) _v.findViewById(R.id.edit_date_mark)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				show_date_dialog();
			}
		});

		((TextView) _v.findViewById(R.id.edit_time_text_start)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both time texts and the time mark open one dialog that edits start and end
				// together.
				show_time_dialog();
			}
		});
		((TextView) _v.findViewById(R.id.edit_time_text_end)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				show_time_dialog();
			}
		});
		((ImageView) _v.findViewById(R.id.edit_time_mark)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				show_time_dialog();
			}
		});
	}

	
	/**
	 * 科目と曜日の選択
	 */
	private void setSpinner() {
		//科目表示
		select_subject_id = MyPref.loadPlanDefaultSubject(_v.getContext());
		// The stored plan's subject overrides the saved default subject.
		if (_plan != null) {
			select_subject_id = _plan.getSubjectId();
		}

		SubjectDataSource subject_db = new SubjectDataSource(_v.getContext());
		subject_db.open();
		Subject subject = subject_db.getSubjectInfo(select_subject_id);
		// If the chosen id is not among the stored subjects, the first one that getOne returns is
		// used; with no subjects at all, no icon is drawn and select_subject_id keeps its value.
		if (subject == null) {
			//登録済みの科目の中に指定IDがない場合
			subject = subject_db.getOne();
			if (subject != null) {
				select_subject_id = subject.getId();
			}
		}
		subject_db.close();
		if (subject != null) {
			setSubjectIcon(subject);
		}
		
		if (_plan != null) {
			// A new plan starts at 0, which setWeekValue shows as no weekday set.
			setWeekValue(_plan.getWeek());
		} else {
			setWeekValue(0);
		}
	}
	
	/**
	 * Draws the chosen subject's name and colour into plan_subject through TaskIcon; tapping the
	 * icon reopens the subject choice.
	 */
	void setSubjectIcon(Subject subject) {
		LinearLayout content = (LinearLayout) _v.findViewById(R.id.plan_subject);
		TaskIcon task_icon = new TaskIcon();
		task_icon.add(_v.getContext(), content, subject.getName(), subject.getColor()).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectSubject(v);
			}
		});
	}

	/**
	 * 科目選択肢ダイアログ
	 */
	public void onSelectSubject(View v) {
		// Lists every stored subject in a single-choice dialog; a tap stores its id in
		// select_subject_id, redraws the icon and closes the dialog.
		LayoutInflater li = LayoutInflater.from(_v.getContext());
		View dialognView = li.inflate(R.layout.subject_select_dialog, (ViewGroup) _v.findViewById(R.id.subject_select_dialog), false);
		AlertDialog.Builder dialog = new AlertDialog.Builder(_v.getContext(), R.style.DialogCustomTheme);
		dialog.setView(dialognView);
		dialog.setTitle(getString(R.string.SpinnerPrompt));

		SubjectDataSource db = new SubjectDataSource(_v.getContext());
		db.open();
		final List<Subject> values = db.getSubjectList();
		db.close();

		SubjectListAdapter adapter = new SubjectListAdapter(_v.getContext(), values, false);
		ListView select_listview = (ListView) dialognView.findViewById(R.id.list);
		select_listview.setAdapter(adapter);
		select_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		select_listview.setItemsCanFocus(false);

		select_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Subject subject = values.get(position);
				select_subject_id = subject.getId();
				setSubjectIcon(subject);
				// dialog_win is assigned before show(), so it is set by the time a row can be
				// tapped.
				dialog_win.dismiss();
			}
		});

		AlertDialog adlg = dialog.create();
		dialog_win = new MyDialog(adlg);
		dialog_win.show();
	}

	/**
	 * 
	 * 曜日の選択
	 * 
	 */
	private void show_week_dialog() {
		// The boxes start from the bitmask in the plan_week tag; 0 ticks all seven, because
		// setWeekValue stores 0 both for no day and for all seven days.
		final LayoutInflater li = LayoutInflater.from(getActivity());
		final View layout = li.inflate(R.layout.plan_edit_week_dialog, (ViewGroup) _v.findViewById(R.id.plan_edit_week_dialog), false);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.DialogCustomTheme);
		dialog.setView(layout);

		int week = Integer.parseInt(((TextView) _v.findViewById(R.id.plan_week)).getTag().toString());
		if (week == 0 || MyWeek.isWeek(week, 1))
			((CheckBox) layout.findViewById(R.id.week1)).setChecked(true);
		if (week == 0 || MyWeek.isWeek(week, 2))
			((CheckBox) layout.findViewById(R.id.week2)).setChecked(true);
		if (week == 0 || MyWeek.isWeek(week, 3))
			((CheckBox) layout.findViewById(R.id.week3)).setChecked(true);
		if (week == 0 || MyWeek.isWeek(week, 4))
			((CheckBox) layout.findViewById(R.id.week4)).setChecked(true);
		if (week == 0 || MyWeek.isWeek(week, 5))
			((CheckBox) layout.findViewById(R.id.week5)).setChecked(true);
		if (week == 0 || MyWeek.isWeek(week, 6))
			((CheckBox) layout.findViewById(R.id.week6)).setChecked(true);
		if (week == 0 || MyWeek.isWeek(week, 7))
			((CheckBox) layout.findViewById(R.id.week7)).setChecked(true);

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// MyWeek.getWeekValue packs the seven ticks into one value, and setWeekValue turns
				// it back into the shown text and tags.
				int week = MyWeek.getWeekValue(
						((CheckBox) layout.findViewById(R.id.week1)).isChecked(),
						((CheckBox) layout.findViewById(R.id.week2)).isChecked(),
						((CheckBox) layout.findViewById(R.id.week3)).isChecked(),
						((CheckBox) layout.findViewById(R.id.week4)).isChecked(),
						((CheckBox) layout.findViewById(R.id.week5)).isChecked(),
						((CheckBox) layout.findViewById(R.id.week6)).isChecked(),
						((CheckBox) layout.findViewById(R.id.week7)).isChecked());
				setWeekValue(week);
			}
		});
		AlertDialog adlg = dialog.create();
		adlg.show();
	}
	
	/**
	 * 曜日の表示処理
	 */
	private void setWeekValue(int week) {
		// Sets three things: the visible text, the plan_week tag (the mask, or 0 for none or all),
		// and the plan_week_parent tag with the count of days; for example, days 1 and 3 build
		// "月,水,", the trailing comma is cut to "月,水", and the count tag is "2".
		String week_str = "";
		int tag = 0;

		if (MyWeek.isWeek(week, 1)) {
			week_str += "月,";
			tag++;
		}
		if (MyWeek.isWeek(week, 2)) {
			week_str += "火,";
			tag++;
		}
		if (MyWeek.isWeek(week, 3)) {
			week_str += "水,";
			tag++;
		}
		if (MyWeek.isWeek(week, 4)) {
			week_str += "木,";
			tag++;
		}
		if (MyWeek.isWeek(week, 5)) {
			week_str += "金,";
			tag++;
		}
		if (MyWeek.isWeek(week, 6)) {
			week_str += "土,";
			tag++;
		}
		if (MyWeek.isWeek(week, 7)) {
			week_str += "日,";
			tag++;
		}
		// Each selected day adds two characters (e.g. "月,"), so the string passes 12 only when all
		// seven days are chosen (14 characters). That case and no day at all both show "指定なし"
		// with tag 0.
		if (week_str.length() == 0 || week_str.length() > 12) {
			((TextView) _v.findViewById(R.id.plan_week)).setText("指定なし");
			((TextView) _v.findViewById(R.id.plan_week)).setTag(0);
		} else {
			((TextView) _v.findViewById(R.id.plan_week)).setText(week_str.substring(0, week_str.length() - 1));
			((TextView) _v.findViewById(R.id.plan_week)).setTag(Integer.toString(week));
		}
		((LinearLayout) _v.findViewById(R.id.plan_week_parent)).setTag(Integer.toString(tag));
	}
	
	/**
	 * 
	 * 日付の選択
	 */
	private void show_date_dialog() {
		// Shows two DatePickers filled from the date fields; only a valid range is written back,
		// and anything else keeps the dialog open with a toast.
		final LayoutInflater li = LayoutInflater.from(getActivity());
		final View layout = li.inflate(R.layout.plan_edit_date_dialog, (ViewGroup) _v.findViewById(R.id.plan_edit_date_dialog), false);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.DialogCustomTheme);
		dialog.setView(layout);

		final DatePicker start_picker = (DatePicker) layout.findViewById(R.id.plan_date_picker1);
		final DatePicker end_picker = (DatePicker) layout.findViewById(R.id.plan_date_picker2);
		
		//キーボード表示を無効にする
		start_picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		// Blocking focus on the pickers' children keeps the soft keyboard from opening over them.
		end_picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		
		// A done record has one date, so the end picker is hidden; getPlanData ignores the end
		// fields for such records anyway.
		if (_plan != null && _plan.getDone() == 1) {
			end_picker.setVisibility(View.GONE);
			((TextView) layout.findViewById(R.id.plan_date_picker2_title)).setVisibility(View.GONE);
			((TextView) layout.findViewById(R.id.plan_date_picker1_title)).setText("学習日:");
		}

		//１つ目のDatePickerの初期値を設定
		final EditText start_year = (EditText) _v.findViewById(R.id.edit_year_start);
		final EditText start_month = (EditText) _v.findViewById(R.id.edit_month_start);
		final EditText start_day = (EditText) _v.findViewById(R.id.edit_day_start);
		String year = start_year.getText().toString();
		String month = start_month.getText().toString();
		String day = start_day.getText().toString();
		// DatePicker months count from 0, so the field month is lowered by one; empty or
		// non-numeric fields leave the picker at its default.
		if (year.length() > 0 && month.length() > 0 && day.length() > 0) {
			try {
				start_picker.init(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day), new DatePicker.OnDateChangedListener() {
					
					//DatePickerが回転した時に呼ばれる
					@Override
					public void onDateChanged(final DatePicker view, final int year, final int month, final int day) {
						//開始年月日DatePickerと同期させる
						end_picker.init(year, month, day, null);
					}
				}); // 年月日の設定とリスナー登録
			} catch (Exception e) {}
		}
		
		//２つ目のDatePickerの初期値を設定
		final EditText end_year = (EditText) _v.findViewById(R.id.edit_year_end);
		final EditText end_month = (EditText) _v.findViewById(R.id.edit_month_end);
		final EditText end_day = (EditText) _v.findViewById(R.id.edit_day_end);
		year = end_year.getText().toString();
		month = end_month.getText().toString();
		day = end_day.getText().toString();
		if (year.length() > 0 && month.length() > 0 && day.length() > 0) {
			try {
				// The end picker is set after the start picker, so it shows the stored end date
				// when the dialog opens; after that, any change to the start date resets the end
				// date to match it.
				end_picker.init(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day), null); // 年月日の設定
			} catch (Exception e) {}
		}
		
		// A null listener is used here and the real handler is attached after show(), because the
		// button from getButton is only available once the dialog is shown, and replacing its
		// click handler stops the dialog from closing on its own.
		dialog.setPositiveButton("OK", null);
		
		final AlertDialog adlg = dialog.create();
		adlg.show();
		
		Button btn = adlg.getButton(AlertDialog.BUTTON_POSITIVE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int year, month, day;
				
				year = start_picker.getYear();
				month = start_picker.getMonth() + 1;
				day = start_picker.getDayOfMonth();
				// Dates become yyyyMMdd numbers, so a plain integer compare orders them, e.g.
				// month 1 day 31 gives ...0131, below month 2 day 1 at ...0201.
				String start_date = String.format("%04d" + "%02d" + "%02d", year, month, day);

				year = end_picker.getYear();
				month = end_picker.getMonth() + 1;
				day = end_picker.getDayOfMonth();
				String end_date = String.format("%04d" + "%02d" + "%02d", year, month, day);
				
				//開始日付と終了日付の比較
				if (Integer.valueOf(start_date) > Integer.valueOf(end_date)) {
					Toast.makeText(_v.getContext(), "終了日が開始日より前です。\nもう一度やり直してください。", Toast.LENGTH_LONG).show();
				} else {
					// The fields get unpadded numbers, e.g. month 3 as "3", which getPlanData
					// parses back with Integer.valueOf.
					start_year.setText(String.valueOf(start_picker.getYear()));
					start_month.setText(String.valueOf(start_picker.getMonth() + 1));
					start_day.setText(String.valueOf(start_picker.getDayOfMonth()));
					end_year.setText(String.valueOf(end_picker.getYear()));
					end_month.setText(String.valueOf(end_picker.getMonth() + 1));
					end_day.setText(String.valueOf(end_picker.getDayOfMonth()));
					adlg.dismiss();
				}
			}
		});
	}
	
	/**
	 * 
	 * 時刻の選択
	 * 
	 */
	private void show_time_dialog() {
		// Builds four CustomTimePickers whose starting values come from, in order, the form
		// fields, the stored plan times, or the saved default times; OK writes zero-padded values
		// back and resets the notify controls.
		final LayoutInflater li = LayoutInflater.from(getActivity());
		final View layout = li.inflate(R.layout.plan_edit_time_dialog, (ViewGroup) _v.findViewById(R.id.plan_edit_time_dialog), false);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.DialogCustomTheme);
		dialog.setView(layout);

		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				EditText edit_hour_start = (EditText) _v.findViewById(R.id.edit_hour_start);
				EditText edit_minute_start = (EditText) _v.findViewById(R.id.edit_minute_start);
				EditText edit_hour_end = (EditText) _v.findViewById(R.id.edit_hour_end);
				EditText edit_minute_end = (EditText) _v.findViewById(R.id.edit_minute_end);

				edit_hour_start.setText(String.format("%1$02d", startHour.getVal()));
				edit_minute_start.setText(String.format("%1$02d", startMinute.getVal()));
				edit_hour_end.setText(String.format("%1$02d", endHour.getVal()));
				edit_minute_end.setText(String.format("%02d", endMinute.getVal()));

				setNotifyCkeck(true);
			}
		});
		
		// Start hours go up to 23 for a plan and up to HOUR_LIMIT for a done record.
		int hour_limit = 23;
		if (_plan != null && _plan.getDone() == 1) {
			hour_limit = HOUR_LIMIT;
		}
		String start_hour_str = ((EditText) _v.findViewById(R.id.edit_hour_start)).getText().toString();
		String start_minute_str = ((EditText) _v.findViewById(R.id.edit_minute_start)).getText().toString();

		String end_hour_str = ((EditText) _v.findViewById(R.id.edit_hour_end)).getText().toString();
		String end_minute_str = ((EditText) _v.findViewById(R.id.edit_minute_end)).getText().toString();
		
		if (_plan != null) {
			// The substrings take "HH" and "MM" from the "HH:MM" form that getPlanData stores.
			if (start_hour_str.length() == 0 && start_minute_str.length() == 0 && _plan.getStime().length() > 0) {
				start_hour_str = _plan.getStime().substring(0, 2);
				start_minute_str = _plan.getStime().substring(3, 5);
			}
			if (end_hour_str.length() == 0 && end_minute_str.length() == 0 && _plan.getEtime().length() > 0) {
				end_hour_str = _plan.getEtime().substring(0, 2);
				end_minute_str = _plan.getEtime().substring(3, 5);
			}
		}
		if (start_hour_str.length() == 0 && start_minute_str.length() == 0) {
			// Saved defaults are split on ':' the same way, and are used only when the fields and
			// the stored plan give no time.
			String[] str = MyPref.loadPlanDefaultStart(_v.getContext()).split(":");
			start_hour_str = str[0];
			start_minute_str = str[1];
		}
		if (end_hour_str.length() == 0 && end_minute_str.length() == 0) {
			String[] str = MyPref.loadPlanDefaultEnd(_v.getContext()).split(":");
			end_hour_str = str[0];
			end_minute_str = str[1];
		}

		LinearLayout time_layout = (LinearLayout) layout.findViewById(R.id.startPicker);
		startHour = new CustomTimePicker(getActivity()); // 時ピッカー
		startHour.setTitle("開始時刻：");
		startHour.setRange(0, hour_limit);
		// Moving the start hour or minute copies the new value into the end picker, so the end
		// starts out equal to the start.
		startHour.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(CustomTimePicker picker, int newVal) {
				endHour.setValue(newVal);
			}
		});
		time_layout.addView(startHour);

		startMinute = new CustomTimePicker(getActivity()); // 分ピッカー
		startMinute.setRange(0, 59);
		startMinute.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(CustomTimePicker picker, int newVal) {
				endMinute.setValue(newVal);
			}
		});
		time_layout.addView(startMinute); // レイアウトに分ピッカー追加

		endHour = new CustomTimePicker(getActivity()); // 時ピッカー
		endHour.setTitle("終了時刻：");
		try {
			// The end hour normally ranges 0 to 29, widened to the stored end hour when that is
			// larger, so an existing value is never out of range.
			if (Integer.parseInt(end_hour_str) > 29) {
				endHour.setRange(0, Integer.parseInt(end_hour_str));
			} else {
				endHour.setRange(0, 29);
			}
		} catch (Exception e) {
			endHour.setRange(0, 29);
		}
		endHour.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(CustomTimePicker picker, int newVal) {
			}
		});
		time_layout = (LinearLayout) layout.findViewById(R.id.endPicker);
		time_layout.addView(endHour); // レイアウトに時ピッカー追加

		endMinute = new CustomTimePicker(getActivity()); // 分ピッカー
		endMinute.setRange(0, 59);
		endMinute.setOnChangeListener(new CustomTimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(CustomTimePicker picker, int newVal) {
			}
		});
		time_layout.addView(endMinute); // レイアウトに分ピッカー追加
		
		// End values are applied after start values, so the stored end time is what the end
		// pickers show when the dialog opens.
		if (start_hour_str.length() > 0 && start_minute_str.length() > 0) {
			startHour.setValue(Integer.parseInt(start_hour_str));
			startMinute.setValue(Integer.parseInt(start_minute_str));
		}

		if (end_hour_str.length() > 0 && end_minute_str.length() > 0) {
			endHour.setValue(Integer.parseInt(end_hour_str));
			endMinute.setValue(Integer.parseInt(end_minute_str));
		}

		AlertDialog adlg = dialog.create();
		adlg.show();
	}
	
	/**
	 * 
	 * 開始時間と通知設定のチェックと、通知時間フィールドを無効にする
	 * 
	 */
	private void setNotifyCkeck(Boolean time_set) {
		// Records keep their notify settings untouched. For plans, false hides the notify row, and
		// true shows the row with the box unticked; either way notify is set to -1, so any time
		// change turns notification off until the user ticks it again.
		if (_plan != null && _plan.getDone() == 1) {//実績データなら変更しない
			return;
		}
		
		CheckBox notify_check = (CheckBox) _v.findViewById(R.id.plan_notify_check);
		TextView plan_notify_text = (TextView) _v.findViewById(R.id.plan_notify_text);
		TableRow plan_notify_group = (TableRow) _v.findViewById(R.id.plan_notify_group);
		EditText plan_notify = (EditText) _v.findViewById(R.id.plan_notify);

		if (time_set == false) {
			plan_notify_group.setVisibility(View.GONE);
			plan_notify.setText("-1");
		} else {
			notify_check.setChecked(false);
			plan_notify_group.setVisibility(View.VISIBLE);
			plan_notify_text.setVisibility(View.INVISIBLE);
			plan_notify.setVisibility(View.INVISIBLE);
			plan_notify.setText("-1");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Returns -1 with no change if getPlanData rejects the form. Otherwise it sets an alarm for
	 * notify values of 0 or more, or cancels the old alarms and clears the notify id; it then
	 * inserts a new plan or updates the loaded one by its id, and returns 1.
	 */
	private int plan_regist() {
		Time plan = getPlanData();
		if (plan == null) {
			return -1;
		}

		int notify_count = 0;
		if (_plan != null) {
			notify_count = Integer.valueOf(_plan.getNotifyCount());
		}
		int old_notify_id = plan.getNotifyId();
		// After WakeUp.setAlarm, checkSetting is called to check the device alarm settings against
		// the host activity.
		if (plan.getNotify() >= 0) {
			WakeUp.setAlarm(_v.getContext(), plan);
			//アラーム設定有効チェック
			AlarmBroadcastReceiver ar = new AlarmBroadcastReceiver();
			ar.checkSetting(getActivity(), _v.getContext());
		} else {
			if (old_notify_id >= 0) {
				Intent intent = new Intent(_v.getContext(), AlarmBroadcastReceiver.class);
				// AlarmManager.cancel only matches a PendingIntent built from an equal intent
				// (same class and type) with the same request code, so the old notify id is used
				// as both the type and the request code.
				intent.setType(String.valueOf(old_notify_id));
				try {
					// A count above 1 means several alarms were registered with consecutive
					// request codes, and each one is cancelled through cancelAlarms.
					if (notify_count > 1) {
						cancelAlarms(intent, old_notify_id, notify_count);
					} else {
						PendingIntent pendingIntent = PendingIntent.getBroadcast(_v.getContext(), old_notify_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager alarmManager = (AlarmManager)_v.getContext().getSystemService(Service.ALARM_SERVICE);
						alarmManager.cancel(pendingIntent);
					}
				} catch (Exception e) {}
				plan.setNotifyId(-1);
			}
		}
		
		TimeDataSource db = new TimeDataSource(getActivity());
		db.open();
		if (_plan == null) {
			db.createPlan(plan);
		} else {
             // Copying the loaded id is what makes updatePlan overwrite this row rather than
             // another.
             plan.setId(_plan.getId());
			db.updatePlan(plan);
		}
		db.close();
		Toast.makeText(_v.getContext(), _v.getContext().getString(R.string.regist_done), Toast.LENGTH_LONG).show();
		return 1;
	}

	/**
	 * Builds a Time from the form as getPlanData does and always inserts it as a new row; the
	 * notify id is cleared before setAlarm, so the copy does not reuse the original's notify id.
	 */
	private int plan_copy() {
		Time plan = getPlanData();
		if (plan == null) {
			return -1;
		}
		
		if (plan.getNotify() >= 0) {
			plan.setNotifyId(-1);
			WakeUp.setAlarm(_v.getContext(), plan);
			//アラーム設定有効チェック
			AlarmBroadcastReceiver ar = new AlarmBroadcastReceiver();
			ar.checkSetting(getActivity(), _v.getContext());
		}
		
		TimeDataSource db = new TimeDataSource(getActivity());
		db.open();
		db.createPlan(plan);
		db.close();
		Toast.makeText(_v.getContext(), _v.getContext().getString(R.string.regist_done), Toast.LENGTH_LONG).show();
		return 1;
	}

	/**
	 * Validates the form and returns a new Time, or null after a toast. Dates must be real
	 * calendar days and in order, the weekdays must fall inside a range shorter than a week, times
	 * must be in range and in order, and notify comes from its text field. The subject is saved as
	 * the new default on each call.
	 */
	private Time getPlanData() {
		int start_date, end_date;
		String start_time = "", end_time = "";

		String memo = ((EditText) _v.findViewById(R.id.plan_title)).getText().toString();

		Calendar start_calendar, end_calendar;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			int year = Integer.valueOf(((EditText) _v.findViewById(R.id.edit_year_start)).getText().toString());
			int month = Integer.valueOf(((EditText) _v.findViewById(R.id.edit_month_start)).getText().toString());
			int day = Integer.valueOf(((EditText) _v.findViewById(R.id.edit_day_start)).getText().toString());
			
			String date = String.format("%1$04d/", year) + String.format("%1$02d/", month) + String.format("%1$02d", day);
			// Strict parsing rejects days that do not exist, such as day 30 of month 2, which
			// lenient parsing would roll into the next month.
			format.setLenient(false);
			try {
				format.parse(date);
			} catch (ParseException e) {
				Toast.makeText(_v.getContext(), "日付を確認してください", Toast.LENGTH_LONG).show();
				return null;
			}
			
			start_date = Integer.parseInt(String.format("%4d%02d%02d", year, month, day));
			start_calendar = Calendar.getInstance();
			start_calendar.set(year, month - 1, day);
			
			// A done record stores a single day, so its end date equals its start date and no end
			// calendar is built.
			if (_plan != null && _plan.getDone() == 1) {
				end_calendar = null;
				end_date = start_date;
			} else {
				year = Integer.valueOf(((EditText) _v.findViewById(R.id.edit_year_end)).getText().toString());
				month = Integer.valueOf(((EditText) _v.findViewById(R.id.edit_month_end)).getText().toString());
				day = Integer.valueOf(((EditText) _v.findViewById(R.id.edit_day_end)).getText().toString());
				date = String.format("%1$04d/", year) + String.format("%1$02d/", month) + String.format("%1$02d", day);
				format.setLenient(false);
				try {
					format.parse(date);
				} catch (ParseException e) {
					Toast.makeText(_v.getContext(), "終了日を確認してください", Toast.LENGTH_LONG).show();
					return null;
				}
				
		     	end_date = Integer.parseInt(String.format("%4d%02d%02d", year, month, day));
		     	end_calendar = Calendar.getInstance();
		    	end_calendar.set(year, month - 1, day);
		    	if (start_date > end_date) {
					Toast.makeText(_v.getContext(), "開始日が終了日より後になっています", Toast.LENGTH_LONG).show();
					return null;
		    	}
			}
		} catch (Exception e) {
			Toast.makeText(_v.getContext(), "日付を確認してください", Toast.LENGTH_LONG).show();
			return null;
		}

		//曜日チェック
		int week = Integer.parseInt(((TextView) _v.findViewById(R.id.plan_week)).getTag().toString());
		// For a done record the week row is hidden, so the tag stays at the plan's stored value,
		// and it has no end_calendar: the weekday check is for plans only.
		if (week > 0 && end_calendar != null) {
			// The day span comes from the millisecond difference, since both calendars share the
			// current time of day; only spans under 7 days are checked, because a whole week
			// contains every weekday.
			long diff = (end_calendar.getTimeInMillis() - start_calendar.getTimeInMillis()) / 86400000;
			if (diff < 7) {//日付の範囲が7日以内ならチェック
				// e.g. a span from day 1 to day 3 of the week with only day 6 chosen contains no
				// chosen weekday and is rejected.
				if (MyWeek.existPlan(week, MyWeek.getMySpinnerWeek(start_calendar), MyWeek.getMySpinnerWeek(end_calendar)) == false) {
					Toast.makeText(_v.getContext(), "指定した期間内に\n指定した曜日はありません", Toast.LENGTH_LONG).show();
					return null;
				}
			}
		}

		String start_hour_str = ((EditText) _v.findViewById(R.id.edit_hour_start)).getText().toString();
		String start_minute_str = ((EditText) _v.findViewById(R.id.edit_minute_start)).getText().toString();

		String end_hour_str = ((EditText) _v.findViewById(R.id.edit_hour_end)).getText().toString();
		String end_minute_str = ((EditText) _v.findViewById(R.id.edit_minute_end)).getText().toString();
		
		// Times are saved only when a start hour is typed; missing minutes become 0, and a missing
		// end hour becomes the start hour.
		if (start_hour_str.length() > 0) {//開始時刻の入力があるなら
			int hour_limit = 23;
			if (_plan != null && _plan.getDone() == 1) {
				hour_limit = HOUR_LIMIT;
			}
			int start_hour, start_minute, end_hour, end_minute;
			try {
				start_hour = Integer.valueOf(start_hour_str);
				if (start_minute_str.length() > 0) {
					start_minute = Integer.valueOf(start_minute_str);
				} else {
					start_minute = 0;
				}
				if (end_minute_str.length() > 0) {
					end_minute = Integer.valueOf(end_minute_str);
				} else {
					end_minute = 0;
				}
				if (end_hour_str.length() > 0) {
					end_hour = Integer.valueOf(end_hour_str);
				} else {
					end_hour = start_hour;
				}
				if (start_hour > hour_limit || start_minute >= 60) {
					Toast.makeText(_v.getContext(), "開始時刻を確認してください", Toast.LENGTH_LONG).show();
					return null;
				} else if (end_minute >= 60) {
					Toast.makeText(_v.getContext(), "終了時刻を確認してください", Toast.LENGTH_LONG).show();
					return null;
				}
				
				String start_hhmm = String.format("%d%02d", Integer.valueOf(start_hour_str), start_minute);
				String end_hhmm = String.format("%d%02d", end_hour, end_minute);
				// Times compare as H*100+M, so the start may not come after the end; an end past
				// midnight is typed with an hour of 24 or more, e.g. 23:00 to 25:00 gives 2300 ≤
				// 2500 and passes.
				if (Integer.valueOf(start_hhmm) > Integer.valueOf(end_hhmm)) {
					Toast.makeText(_v.getContext(), "開始時刻と終了時刻を確認してください", Toast.LENGTH_LONG).show();
					return null;
				}
			} catch (Exception e) {
				Toast.makeText(_v.getContext(), "開始時刻または終了時刻を確認してください", Toast.LENGTH_LONG).show();
				return null;
			}		

			// Both times are normalised to "HH:MM", the form that onCreateView and
			// show_time_dialog read back.
			start_time = String.format("%02d:%02d", Integer.valueOf(start_hour_str), start_minute);
			end_time = String.format("%02d:%02d", end_hour, end_minute);
			//過去データの登録では、デフォルト時刻は変更しない
			if (_plan == null || _plan.getDone() != 1) {
				MyPref.savePlanDefault(_v.getContext(), start_time, end_time);//デフォルト開始時刻・終了時刻として取っておく
			}
		}
		// An empty field gives 0, and plan_regist treats 0 like any value of 0 or more and sets an
		// alarm; unticking the box writes -1 instead.
		String notify_str = ((TextView) _v.findViewById(R.id.plan_notify)).getText().toString();
		int notify = 0;
		if (notify_str.length() > 0) {
			notify = Integer.parseInt(notify_str);//通知時間を取得
		}

		MyPref.savePlanDefaultSubject(_v.getContext(), select_subject_id);

		// This is a difference of yyyyMMdd numbers, not of days: days 10 to 12 of one month give
		// 2, but month 1 day 31 to month 2 day 1 gives 70. It is stored as the weight.
		int diff = end_date - start_date;

		int done = 0;
		int notify_id = -1;
		int rating = 0;
		long total_time = 0;
		// A new plan gets done 0, notify id -1, rating 0 and total time 0; an existing one keeps
		// its done flag and notify id, and takes the rating bar's value even when the bar is
		// hidden.
		if (_plan != null) {
			notify_id = _plan.getNotifyId();
			done = _plan.getDone();
			rating = (int) ((RatingBar) _v.findViewById(R.id.rating)).getRating();
			if (_plan.getDone() == 1) {//達成済みトータル時間
				try {
					// A total time that is not a number is left at 0.
					total_time = Long.parseLong(((EditText) _v.findViewById(R.id.total_time)).getText().toString());
				} catch (Exception e) {}
			}
		}

		Time plan = new Time();
		plan.setDone(done);
		plan.setMemo(memo);
		plan.setStartDate(start_date);
		plan.setEndDate(end_date);
		plan.setWeek(week);
		plan.setStime(start_time);
		plan.setEtime(end_time);
		plan.setTotalTime(total_time);
		plan.setSubjectId(select_subject_id);
		plan.setNotify(notify);
		plan.setNotifyId(notify_id);
		plan.setWeight(diff);
		plan.setRating(rating);
		return plan;
	}

	/**
	 * Asks for confirmation; on confirm it deletes the plan, refreshes all widgets and closes the
	 * activity, while cancel just closes the dialog.
	 */
	private void notify_delete() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(_v.getContext(), R.style.DialogCustomTheme);
		builder.setTitle(getString(R.string.confirm));
		builder.setMessage(getString(R.string.delete_confirm));
			
		builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				plan_delete();
				Widget widget = new Widget();
				widget.updateAllWidgets((Activity) _v.getContext());
				((Activity) _v.getContext()).finish();
		    }
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    }
		});
		builder.setCancelable(true);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Cancels notify_count alarms with request codes old_notify_id to old_notify_id + notify_count
	 * - 1, e.g. id 40 with count 3 cancels 40, 41 and 42.
	 */
	private void cancelAlarms(Intent intent, int old_notify_id, int notify_count) {
		for (int i = 0; i < notify_count; i++) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(_v.getContext(), old_notify_id + i, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager)_v.getContext().getSystemService(Service.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}
	
	/**
	 * For a new plan there is no row, so nothing is cancelled or deleted. Otherwise it cancels the
	 * plan's alarms the same way plan_regist does, deletes the row by id and refreshes the
	 * widgets.
	 */
	private void plan_delete() {
		if (_plan == null) {
			return;
		}
		int notify_id = _plan.getNotifyId();
		if (notify_id >= 0) {
			Intent intent = new Intent(_v.getContext(), AlarmBroadcastReceiver.class);
			intent.setType(String.valueOf(notify_id));
			try {
				//notify_countが2以上なら繰り返しアラームなので個数分キャンセルする
				int notify_count = Integer.valueOf(_plan.getNotifyCount());
				if (notify_count > 1) {
					cancelAlarms(intent, notify_id, notify_count);
				} else {
					PendingIntent pendingIntent = PendingIntent.getBroadcast(_v.getContext(), notify_id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
					AlarmManager alarmManager = (AlarmManager)_v.getContext().getSystemService(Service.ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);
				}
			} catch (Exception e) {}
		}
		
		TimeDataSource db = new TimeDataSource(getActivity());
		db.open();
		db.deleteTime(_plan.getId());
		db.close();
		Toast.makeText(_v.getContext(), _v.getContext().getString(R.string.delete_done), Toast.LENGTH_LONG).show();
		Widget widget = new Widget();
		widget.updateAllWidgets(_v.getContext());
	}
	
	/**
	 * Reads a TextView's text in the "yyyy年MM月dd日" pattern into a Calendar; text that does not
	 * match throws ParseException to the caller.
	 */
	private static class ParseDate {
		public static Calendar getDate(TextView tv) throws ParseException {
			SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
			Calendar cal = Calendar.getInstance();
			cal.setTime(format.parse(tv.getText().toString()));
			return cal;
		}
	}
}
