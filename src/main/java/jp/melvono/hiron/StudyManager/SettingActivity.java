/*
 * Runs the settings screen as five swipeable pages in a ViewFlipper, covering subjects with their
 * study-time aims, terms (named date ranges), dated widget messages, tweet options, and other
 * on/off preferences. Each page has a set-up method that wires its listeners and a clearInput
 * method that resets its form and reloads its list from a data source. A list position of -1 means
 * the add button creates a new row; any other position means it updates that row. clearInput
 * reloads the terms and rebuilds the per-term aim fields, which selectSubject, saveSubject and the
 * aim dialog all index in step with terms. The action field carries a recompute code back to the
 * caller on the back key; in single-subject mode, entered through the start_subject_id extra,
 * saving finishes the screen with code 3.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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
import jp.melvono.hiron.StudyManager.database.WidgetMsg;
import jp.melvono.hiron.StudyManager.database.WidgetMsgDataSource;
import jp.melvono.hiron.StudyManager.gui.MyDialog;
import jp.melvono.hiron.StudyManager.gui.SubjectListAdapter;
import jp.melvono.hiron.StudyManager.gui.TermListAdapter;
import jp.melvono.hiron.StudyManager.gui.WidgetListAdapter;
import jp.melvono.hiron.StudyManager.util.MyAction;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.StringUtil;

/**
 * All page state lives in these fields, so the listeners created in the set-up methods read
 * whatever the latest clearInput or selection left in them.
 */
public class SettingActivity extends Activity {
	/**
	 * Wrapper around the open colour-grid dialog. setColor dismisses it once a colour cell is
	 * tapped; it stays null until the grid has been opened once.
	 */
	MyDialog dialog_win;
	SubjectListAdapter ladapter;
	WidgetListAdapter ladapter2;
	TermListAdapter ladapter3;
	/**
	 * Recompute code sent back in the result Intent on the back key. It stays 0 when nothing is
	 * saved, becomes 3 after a subject save or delete, and becomes 4 after a term change; the last
	 * call wins, so a term edit made after a subject edit reports 4.
	 */
	private int action = 0;
	// 科目画面
	int start_subject_id = -9;
	/**
	 * X coordinate recorded on ACTION_DOWN and compared on ACTION_UP to detect a swipe.
	 */
	float posX;
	/**
	 * Colour swatch that setColor repaints; it is reassigned whenever the form is reset or filled.
	 */
	TextView select_view;
	/**
	 * Selected positions in the subject, widget-message and term lists. -1 means no selection, so
	 * the matching add button inserts a new row.
	 */
	int list_select_item  = -1;
	int list_select_item2  = -1;
	int list_select_item3  = -1;
	/**
	 * Row lists backing the three adapters; the selected positions above index into these.
	 */
	List<Subject> list_datas;
	List<WidgetMsg> list_datas2;
	List<Term> list_datas3;
	/**
	 * Reloaded in clearInput. Its order defines the column index shared by total_aim_view and
	 * hour_view.
	 */
	ArrayList<Term> terms;
	/**
	 * addAimView rebuilds this with one entry per term. When there are no terms it is left as it
	 * was and is not read.
	 */
	EditText[] total_aim_view;// 期間ごとの目標時間を入力するviewの配列
	// 目標勉強時間設定ダイアログ
	View aim_dialog;
	/**
	 * Per-term hour labels inside the aim dialog, index i matching terms and total_aim_view.
	 */
	TextView[] hour_view;
	// ウィジェット自動更新間隔
	TextView update_hour;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the portrait preference is set, the requested orientation is switched to
		// unspecified; otherwise it is left unchanged.
		if(MyPref.loadPortrait(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		//ソフトキーボード非表示で開始
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.settings);
		setTitle(getString(R.string.app_name)+":"+getString(R.string.setting));
		// This must run before the page extra is applied, because it assigns the viewflipper field
		// used on the next lines.
		setViewFlipper(this);

		Intent intent=getIntent();
		// The "page" extra picks the starting child; the default 0 opens the subject page.
		int page = intent.getIntExtra("page", 0);
		viewflipper.setDisplayedChild(page);

		// setSubject ends with clearInput, which loads terms and builds total_aim_view, so it must
		// come before selectSubject writes into those fields below.
		setSubject();
		// ひとつの科目のみ編集
		start_subject_id = intent.getIntExtra("start_subject_id", -9);
		// A subject id in the extra puts the screen into single-subject mode: the form is filled
		// and the aim dialog opens at once, and its OK button saves and finishes.
		if(start_subject_id > -9) {
			SubjectDataSource dataSource = new SubjectDataSource(this);
			dataSource.open();
			Subject data = dataSource.getSubjectInfo(start_subject_id);
			dataSource.close();
			if(data != null) {
				selectSubject(data);
				show_aim_dialog();
			} else {
				// If the subject no longer exists, the screen falls back to normal list mode.
				start_subject_id = -9;
			}
		}
		// The remaining pages are wired after the subject page; their order does not matter to one
		// another.
		setTerm();
		setWidget();
		setTwitter();
		setEtc();
	}

	// 科目設定
	private void setSubject() {
		// Tapping the swatch opens a grid of 20 colour cells, and the tapped cell's index becomes
		// the subject colour.
		TextView tv = (TextView)findViewById(R.id.subject_color_view);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// 色選択ダイアログ
				select_view = (TextView)((View)v.getParent().getParent()).findViewById(R.id.subject_color_view);
				LayoutInflater factory = LayoutInflater.from(v.getContext());
				final View textEntryView = factory.inflate(R.layout.color_select_dialog, (ViewGroup)v.findViewById(R.id.color_select_dialog),false);
				AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext(), R.style.DialogCustomTheme);
				alert.setView(textEntryView);
				alert.setTitle(getString(R.string.setting_color_select));
				// Each cell passes its own index, 0 to 19, which setColor hands to ColorResource
				// and stores as text in the hidden subject_color view.
				setListener(textEntryView,R.id.color0,0);
				setListener(textEntryView,R.id.color1,1);
				setListener(textEntryView,R.id.color2,2);
				setListener(textEntryView,R.id.color3,3);
				setListener(textEntryView,R.id.color4,4);
				setListener(textEntryView,R.id.color5,5);
				setListener(textEntryView,R.id.color6,6);
				setListener(textEntryView,R.id.color7,7);
				setListener(textEntryView,R.id.color8,8);
				setListener(textEntryView,R.id.color9,9);
				setListener(textEntryView,R.id.color10,10);
				setListener(textEntryView,R.id.color11,11);
				setListener(textEntryView,R.id.color12,12);
				setListener(textEntryView,R.id.color13,13);
				setListener(textEntryView,R.id.color14,14);
				setListener(textEntryView,R.id.color15,15);
				setListener(textEntryView,R.id.color16,16);
				setListener(textEntryView,R.id.color17,17);
				setListener(textEntryView,R.id.color18,18);
				setListener(textEntryView,R.id.color19,19);
				AlertDialog dialog = alert.create();
				// Kept in a field so that setColor can close the dialog after a pick.
				dialog_win = new MyDialog(dialog);
				dialog_win.show();
			}
		});

		// This start-date link is visible only when no terms exist, because addAimView hides it
		// otherwise.
		tv = (TextView)findViewById(R.id.setting_total_start);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				//開始日ダイアログ
				show_total_date_dialog();
			}
		});

		Button btn = (Button)findViewById(R.id.subject_add);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// saveSubject shows its own toast and returns false when the name or priority is
				// empty; in that case nothing is written and the form stays as it is.
				Boolean result = saveSubject();
				if(!result) {
					return;
				}
				Toast.makeText(SettingActivity.this, "登録しました", Toast.LENGTH_SHORT).show();
				// Widgets are refreshed after every subject save so they show the new data.
				Widget app = new Widget();
				app.updateAllWidgets(SettingActivity.this);
				// 再集計
				setAction(3);
				// 編集終了
				if(start_subject_id > -9) {
					// In single-subject mode the caller gets action 3 and the screen closes.
					// Otherwise the form returns to add mode and the keyboard is hidden.
					Intent intent = new Intent();
					intent.putExtra("action", 3);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					clearInput();
					//自動で閉じる
					InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow((findViewById(R.id.subject_name)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

			}
		});

		btn = (Button)findViewById(R.id.subject_del);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// list_datas also holds the entry loaded with hasNone, so a size of 2 leaves only
				// one other subject, and deletion is refused.
				int size = list_datas.size();
				if (size <= 2) {
					Toast.makeText(SettingActivity.this, "これ以上削除できません", Toast.LENGTH_LONG).show();
					return;
				}
				// Deletion goes through a confirmation dialog because it removes all data tied to
				// the subject.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this, R.style.DialogCustomTheme);
				alertDialogBuilder.setTitle("確認");
				alertDialogBuilder.setMessage("この科目に関するすべてのデータが消えますが、削除してもよろしいですか？");
				alertDialogBuilder.setPositiveButton("削除",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteSubject();
						}
					});
				alertDialogBuilder.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		// clearInput fills the list and aim columns before the item listener is attached.
		clearInput();
		final ListView listview = findViewById(R.id.subject_list);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setItemsCanFocus(false);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a row leaves single-subject mode, so later saves and deletes use
				// list_select_item instead of the id from the extra.
				start_subject_id = -9;
				list_select_item = position;
				Subject data = list_datas.get(position);
				selectSubject(data);
            }
        });
	}

	//科目削除
	private void deleteSubject() {
		// The target id comes from start_subject_id in single-subject mode, from the selected row
		// otherwise, or is -1 when nothing is selected.
		int id;
		if(start_subject_id > -9) {
			id = start_subject_id;
		} else {
			if(list_select_item < 0) {
				id = -1;
			} else {
				Subject data = list_datas.get(list_select_item);
				id =data.getId();
			}
		}
		// Only positive ids are deleted. The toast, widget refresh and recompute code below still
		// run for other ids.
		if(id > 0) {
			// Aim rows for the subject are removed first, then the subject itself together with
			// its study data.
			AimDataSource aimDataSource = new AimDataSource(this);
			aimDataSource.open();
			aimDataSource.deleteSubjectData(id);// この科目に関する目標データ削除
			aimDataSource.close();
			SubjectDataSource dataSource = new SubjectDataSource(this);
			dataSource.open();
			dataSource.deleteSubject(id,this);// この科目に関する勉強データ削除
			dataSource.close();
		}
		// Code after this point mirrors the save path: widgets refresh, action becomes 3, and the
		// screen either finishes or resets.
		Toast.makeText(this, "削除しました", Toast.LENGTH_SHORT).show();
		Widget app = new Widget();
		app.updateAllWidgets(this);
		// 再集計
		setAction(3);
		// 編集終了
		if(start_subject_id > -9) {
			Intent intent = new Intent();
			intent.putExtra("action", 3);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			clearInput();
		}

	}
	/**
	 * Click handler bound from the layout; it opens the two-picker dialog for the term's start and
	 * end dates.
	 */
	public void onClick_editDate(View v) {
		show_date_dialog();
	}
	// 期間設定
	private void setTerm() {
		// These date fields are captured as finals so both the add button and the list selection
		// can read and write them.
		final EditText edit_year_start = (EditText)findViewById(R.id.edit_year_start);
		final EditText edit_month_start = (EditText)findViewById(R.id.edit_month_start);
		final EditText edit_day_start = (EditText)findViewById(R.id.edit_day_start);
		final EditText edit_year_end = (EditText)findViewById(R.id.edit_year_end);
		final EditText edit_month_end = (EditText)findViewById(R.id.edit_month_end);
		final EditText edit_day_end = (EditText)findViewById(R.id.edit_day_end);
		Button btn = (Button)findViewById(R.id.term_add);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// A term is built from its name plus start and end dates taken from six numeric
				// fields.
				Term term = new Term();
				EditText et = (EditText)findViewById(R.id.term_name);
				String name=et.getText().toString();
				if(name.length() == 0) {
					Toast.makeText(SettingActivity.this, "期間名を入力してください", Toast.LENGTH_LONG).show();
					return;
				}
				term.setName(name);
				Integer start,end;
				try {
					// 開始日
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

					// Integer.valueOf throws NumberFormatException on empty or non-numeric text,
					// which the outer catch turns into a generic date toast.
					Integer year = Integer.valueOf(edit_year_start.getText().toString());
					Integer month = Integer.valueOf(edit_month_start.getText().toString());
					Integer day = Integer.valueOf(edit_day_start.getText().toString());
					// The date is rebuilt with zero padding for strict parsing; year 2024, month
					// 3, day 5 gives "2024/03/05".
					String sdate = String.format("%1$04d/", year) + String.format("%1$02d/",month) + String.format("%1$02d",day);

					// With lenient parsing off, impossible dates are rejected instead of rolled
					// over; "2023/02/30" throws ParseException rather than becoming March 2.
					sdf.setLenient(false);
					try {
						sdf.parse(sdate);
					}
					catch (ParseException px) {
						Toast.makeText(SettingActivity.this, "開始日を確認してください", Toast.LENGTH_LONG).show();
						return;
					}
					// The date is packed as a yyyymmdd integer; 2024, 3, 5 becomes 20240305.
					// Because the packed form keeps date order, a plain integer comparison orders
					// the dates.
					start = Integer.parseInt(String.format("%4d%02d%02d",year,month,day));

					// 終了日
					year = Integer.valueOf(edit_year_end.getText().toString());
					month = Integer.valueOf(edit_month_end.getText().toString());
					day = Integer.valueOf(edit_day_end.getText().toString());
					sdate = String.format("%1$04d/", year) + String.format("%1$02d/",month) + String.format("%1$02d",day);

					sdf.setLenient(false);
					try {
						sdf.parse(sdate);
					}
					catch (ParseException px) {
						Toast.makeText(SettingActivity.this, "終了日を確認してください", Toast.LENGTH_LONG).show();
						return;
					}
					end = Integer.parseInt(String.format("%4d%02d%02d",year,month,day));

					// Ordering works on the packed integers; for example 20240401 > 20240331
					// rejects a start of April 1 with an end of March 31.
					if (start > end) {
						Toast.makeText(SettingActivity.this, "開始日が終了日より後になっています", Toast.LENGTH_LONG).show();
						return;
					}
				} catch(Exception e) {
					// This catches any failure in the block above, including the number parsing.
					Toast.makeText(SettingActivity.this, "日付を確認してください", Toast.LENGTH_LONG).show();
					return;
				}
				term.setStart(start);
				term.setEnd(end);
				TermDataSource dataSource = new TermDataSource(SettingActivity.this);
				dataSource.open();
				// With no selected term a new row is created, and the user is reminded to set aims
				// on the subject page. Otherwise the selected term's id is reused so that
				// updateData replaces that row.
				if(list_select_item3 < 0) {
					dataSource.createData(term);
					Toast.makeText(SettingActivity.this, "「科目設定」で目標時間を設定してください。", Toast.LENGTH_LONG).show();
				} else {
					Term existTerm = list_datas3.get(list_select_item3);
					term.setId(existTerm.getId());

					dataSource.updateData(term);
					Toast.makeText(SettingActivity.this, "登録しました。", Toast.LENGTH_SHORT).show();
				}
				// 再集計
				setAction(4);
				dataSource.close();
				// clearInput reloads the terms itself, so the subject aim columns are rebuilt from
				// the changed term list.
				clearInput3();
				clearInput();
				//自動で閉じる
				InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow((findViewById(R.id.term_name)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		// Term deletion also goes through a confirmation dialog.
		btn = (Button)findViewById(R.id.term_del);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this, R.style.DialogCustomTheme);
				alertDialogBuilder.setTitle("確認");
				alertDialogBuilder.setMessage("削除してもよろしいですか？");
				alertDialogBuilder.setPositiveButton("削除",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteTerm();
						}
					});
				alertDialogBuilder.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		// The first fill of the term list and date fields with today's date.
		clearInput3();
		ListView listview = findViewById(R.id.term_list);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setItemsCanFocus(false);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stored dates are yyyymmdd integers split by substring. parseInt drops leading
				// zeros, so 20240305 fills "2024", "3" and "5".
				list_select_item3 = position;
				Term data = list_datas3.get(position);
				((EditText)findViewById(R.id.term_name)).setText(data.getName());
				// If a stored value is too short for these substrings, the exception is swallowed
				// and the fields keep their previous text.
				try {
					edit_year_start.setText(String.valueOf(Integer.parseInt(String.valueOf(data.getStart()).substring(0, 4))));
					edit_month_start.setText(String.valueOf(Integer.parseInt(String.valueOf(data.getStart()).substring(4, 6))));
					edit_day_start.setText(String.valueOf(Integer.parseInt(String.valueOf(data.getStart()).substring(6, 8))));
					edit_year_end.setText(String.valueOf(Integer.parseInt(String.valueOf(data.getEnd()).substring(0, 4))));
					edit_month_end.setText(String.valueOf(Integer.parseInt(String.valueOf(data.getEnd()).substring(4, 6))));
					edit_day_end.setText(String.valueOf(Integer.parseInt(String.valueOf(data.getEnd()).substring(6, 8))));
				} catch(Exception e) {
				}
				((Button)findViewById(R.id.term_add)).setText("修正");

				((Button)findViewById(R.id.term_del)).setVisibility(View.VISIBLE);
            }
        });
	}

	// 期間削除
	private void deleteTerm() {
		// Nothing is deleted without a selection, but the toast, recompute code and reloads still
		// run.
		if(list_select_item3 >= 0) {
			Term data = list_datas3.get(list_select_item3);
			int id =data.getId();
			// Aims tied to the term go first, then the term row.
			AimDataSource aimDataSource = new AimDataSource(this);
			aimDataSource.open();
			aimDataSource.deleteTermData(id);// この期間に関する目標データ削除
			aimDataSource.close();
			// After removal, calcTotalAim rewrites every subject's total so it no longer includes
			// the deleted term's hours.
			TermDataSource dataSource = new TermDataSource(this);
			dataSource.open();
			dataSource.deleteData(id);
			dataSource.close();
			// 全期間的目標時間を再集計
			calcTotalAim();
		}
		// Both forms are then reset: clearInput3 reloads the term list, and clearInput rebuilds
		// the aim columns without the deleted term.
		Toast.makeText(this, "削除しました", Toast.LENGTH_SHORT).show();
		// 再集計
		setAction(4);
		clearInput3();
		clearInput();
	}
	/**
	 * Fills the subject form from a row. Subjects with a negative id hide the name, priority and
	 * colour rows and the delete button, so only their aims can be edited.
	 */
	private void selectSubject(Subject data) {
		((EditText)findViewById(R.id.subject_name)).setText(data.getName());
		((EditText)findViewById(R.id.subject_priority)).setText(String.valueOf(data.getPriority()));
		((TextView)findViewById(R.id.subject_color)).setText(String.valueOf(data.getColor()));
		// The swatch is repainted from the stored colour index, just as setColor does after a
		// pick.
		select_view = (TextView)findViewById(R.id.subject_color_view);
		select_view.setTextColor(ColorResource.getTextColor(data.getColor()));
		select_view.setBackgroundResource(ColorResource.getColor(data.getColor()));
		if(data.getId() < 0) {
			((TableRow)findViewById(R.id.parent_name)).setVisibility(View.INVISIBLE);
			((TableRow)findViewById(R.id.parent_priority)).setVisibility(View.INVISIBLE);
			((TableRow)findViewById(R.id.parent_color_view)).setVisibility(View.INVISIBLE);
			((Button)findViewById(R.id.subject_del)).setVisibility(View.GONE);
		} else {
			((TableRow)findViewById(R.id.parent_name)).setVisibility(View.VISIBLE);
			((TableRow)findViewById(R.id.parent_priority)).setVisibility(View.VISIBLE);
			((TableRow)findViewById(R.id.parent_color_view)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.subject_del)).setVisibility(View.VISIBLE);
		}
		((EditText)findViewById(R.id.subject_dayly_aim)).setText(String.valueOf(data.getDaylyAim()));
		((EditText)findViewById(R.id.subject_weekly_aim)).setText(String.valueOf(data.getWeeklyAim()));
		((EditText)findViewById(R.id.subject_monthly_aim)).setText(String.valueOf(data.getMonthlyAim()));
		// With terms, each column is filled from the aim stored for this subject and that term, or
		// "0" when none exists. This relies on total_aim_view having been built from the same
		// terms list. Without terms, the single total field is filled from the subject instead.
		if(terms != null && terms.size() != 0) {
			AimDataSource aimDataSource = new AimDataSource(this);
			aimDataSource.open();
			for(int i = 0; i < terms.size(); i++) {
				Aim aim = aimDataSource.getData(data.getId(), terms.get(i).getId());
				if(aim != null) {
					total_aim_view[i].setText(String.valueOf(aim.getValue()));
				} else {
					total_aim_view[i].setText("0");
				}
			}
			aimDataSource.close();
		} else {
			((EditText)findViewById(R.id.subject_totaly_aim)).setText(String.valueOf(data.getTotalyAim()));
		}
		// The add button is relabelled for editing; clearInput switches it back.
		Button btn = (Button)findViewById(R.id.subject_add);
		btn.setText("修正");
	}
	//科目追加、修正
	private Boolean saveSubject() {
		// Builds a Subject from the form, resolves its id, stores the per-term aims, and then
		// writes the subject. It returns false only when the name or priority is empty.
		Subject data = new Subject();
		String name=((EditText)findViewById(R.id.subject_name)).getText().toString();
		if(name.length() == 0) {
			Toast.makeText(SettingActivity.this, getString(R.string.no_name), Toast.LENGTH_LONG).show();
			return false;
		}
		data.setName(name);
		String priority_s=((EditText)findViewById(R.id.subject_priority)).getText().toString();
		if(priority_s.length() == 0) {
			Toast.makeText(SettingActivity.this, getString(R.string.no_priority), Toast.LENGTH_LONG).show();
			return false;
		}
		// Only emptiness is checked for priority; the text is parsed directly.
		int priority = Integer.parseInt(priority_s);
		data.setPriority(priority);
		int color;
		String color_s = ((TextView)findViewById(R.id.subject_color)).getText().toString();
		// The colour comes from the hidden text view that setColor, selectSubject and clearInput
		// keep in step with the swatch.
		color = Integer.parseInt(color_s);
		data.setColor(color);
		// Calling setColor here repaints the swatch and dismisses the colour dialog if one is
		// still referenced.
		setColor(SettingActivity.this, Integer.parseInt(color_s));

		// Daily and weekly aims are decimal hours, as written by the aim dialog (1.5 means 1 h 30
		// min). Empty or unparsable text becomes 0.
		String dayly_aim_s = ((EditText)findViewById(R.id.subject_dayly_aim)).getText().toString();
		if(dayly_aim_s.length() == 0)  {
			data.setDaylyAim(0);
		} else {
			try {
				data.setDaylyAim(Float.parseFloat(dayly_aim_s));
			} catch (NumberFormatException nfe) {
				data.setDaylyAim(0);
			}
		}
		String weekly_aim_s = ((EditText)findViewById(R.id.subject_weekly_aim)).getText().toString();
		if(weekly_aim_s.length() == 0) {
			data.setWeeklyAim(0);
		} else {
			try {
				data.setWeeklyAim(Float.parseFloat(weekly_aim_s));
			} catch (NumberFormatException nfe) {
				data.setWeeklyAim(0);
			}
		}
		String monthly_aim_s = ((EditText)findViewById(R.id.subject_monthly_aim)).getText().toString();
		if(monthly_aim_s.length() == 0) {
			data.setMonthlyAim(0);
		} else {
			try {
				// The monthly aim is parsed as an integer, so text such as "12.5" fails here and
				// is stored as 0.
				data.setMonthlyAim(Integer.parseInt(monthly_aim_s));
			} catch (NumberFormatException nfe) {
				data.setMonthlyAim(0);
			}
		}
		// The single total field exists only without terms; with terms, the total is the sum
		// computed further down.
		if(terms == null || terms.size() == 0) {
			String totaly_aim_s = ((EditText)findViewById(R.id.subject_totaly_aim)).getText().toString();
			if(totaly_aim_s.length() == 0) {
				data.setTotalyAim(0);
			} else {
				try {
					data.setTotalyAim(Integer.parseInt(totaly_aim_s));
				} catch (NumberFormatException nfe) {
					data.setTotalyAim(0);
				}
			}
		}

		// The data source stays open until the end, because a new subject must be inserted first
		// to get an id that the aim rows can refer to.
		SubjectDataSource dataSource = new SubjectDataSource(this);
		dataSource.open();
		// The id comes from start_subject_id in single-subject mode, from a fresh insert when
		// nothing is selected, or from the selected row. In every case updateSubject below writes
		// the full record, including the total.
		if(start_subject_id > -9) {
			data.setId(start_subject_id);
		} else {
			if(list_select_item < 0) {
				Subject newData = dataSource.createSubject(data);
				data.setId(newData.getId());
			} else {
				Subject data2 = list_datas.get(list_select_item);
				data.setId(data2.getId());
			}
		}
		// Each term column either stores an aim or deletes it. Empty or non-numeric text deletes
		// the aim. A number is stored and added to the total; for example, columns "10", "" and
		// "5" give a total of 15 and remove the middle term's aim.
		if(terms != null && terms.size() > 0) {
			// 全期間的目標時間
			AimDataSource mAimDataSource = new AimDataSource(this);
			mAimDataSource.open();
			int totaltime = 0;
			for(int i = 0; i < terms.size(); i++) {
				String value = total_aim_view[i].getText().toString();

				int subject_id = data.getId();
				if(value.length() == 0) {
					// 空の場合は削除
					mAimDataSource.deleteData(subject_id,terms.get(i).getId());
				} else {
					try {
						Aim aim = new Aim();
						aim.setSubjectId(subject_id);
						aim.setTermId(terms.get(i).getId());
						aim.setValue(Integer.valueOf(value));
						mAimDataSource.createData(aim);
						totaltime += Integer.valueOf(value);
					} catch (NumberFormatException nfe) {
						mAimDataSource.deleteData(subject_id,terms.get(i).getId());
					}
				}
			}
			mAimDataSource.close();
			// 全期間の時間を保存
			data.setTotalyAim(totaltime);
		}
		// This single update writes the name, priority, colour and all aims, including the total
		// computed above.
		dataSource.updateSubject(data);
		dataSource.close();
		return true;
	}

	// 全期間的目標時間を集計する
	private void calcTotalAim() {
		// For every subject returned by getAimSubjectList, the total aim is replaced with the sum
		// of its per-term aims from AimDataSource.
		SubjectDataSource dataSource = new SubjectDataSource(this);
		dataSource.open();
		// Each row is a string map, so the id is read from the "id" key and parsed.
		List<HashMap<String, String>> subject = dataSource.getAimSubjectList(true, true);
		AimDataSource aimDataSource = new AimDataSource(this);
		aimDataSource.open();
		for(int i = 0; i < subject.size(); i++) {
			int id=Integer.valueOf(subject.get(i).get("id"));
			// その科目の合計値
			int total = aimDataSource.getSubjectSum(id);
			// The full record is reloaded so that only the total changes when it is written back.
			Subject data = dataSource.getSubjectInfo(id);
			data.setTotalyAim(total);
			dataSource.updateSubject(data);
		}
		aimDataSource.close();
		dataSource.close();
	}

	/**
	 * Click handler bound from the layout; it opens the date picker for the widget message.
	 */
	public void onClick_editDateWidget(View v) {
		show_widget_date_dialog();
	}
	private void setWidget() {
		update_hour = (TextView)findViewById(R.id.update_hour);
		// The current update interval is shown from preferences; the steppers change only the
		// label until onClick_UpdateHour saves it.
		update_hour.setText(String.valueOf(MyPref.loadUpdateHour(this)));

		final EditText edit_year = (EditText)findViewById(R.id.edit_year);
		final EditText edit_month = (EditText)findViewById(R.id.edit_month);
		final EditText edit_day = (EditText)findViewById(R.id.edit_day);
		Button btn = (Button)findViewById(R.id.widget_add);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// A widget message is a target text plus a date stored as a yyyymmdd integer.
				WidgetMsg msg = new WidgetMsg();
				EditText et = (EditText)findViewById(R.id.widget_target);
				String target = et.getText().toString();
				if(target.length() == 0) {
					Toast.makeText(SettingActivity.this, getString(R.string.widget_target_msg), Toast.LENGTH_LONG).show();
					return;
				}
				msg.setTarget(target);
				// 日付
				SimpleDateFormat sdf;
				Integer year,month,day;
				try {
					sdf = new SimpleDateFormat("yyyy/MM/dd");

					// The same strict date check as the term form: non-numeric fields or
					// impossible dates stop the save with a toast.
					year = Integer.valueOf(edit_year.getText().toString());
					month = Integer.valueOf(edit_month.getText().toString());
					day = Integer.valueOf(edit_day.getText().toString());
					String sdate = String.format("%1$04d/", year) + String.format("%1$02d/",month) + String.format("%1$02d",day);
					sdf.setLenient(false);
					try {
						sdf.parse(sdate);
					}
					catch (ParseException px) {
						Toast.makeText(SettingActivity.this, "日付を確認してください", Toast.LENGTH_LONG).show();
						return;
					}
				} catch(Exception e) {
					Toast.makeText(SettingActivity.this, "日付を確認してください", Toast.LENGTH_LONG).show();
					return;
				}
				// Every path that reaches here has assigned year, month and day. 2024, 12, 1 is
				// stored as 20241201.
				msg.setDate(Integer.valueOf(String.format("%1$04d",year) + String.format("%1$02d",month) + String.format("%1$02d",day)));
				WidgetMsgDataSource dataSource = new WidgetMsgDataSource(SettingActivity.this);
				dataSource.open();
				// The selection decides between insert and update, as it does for terms.
				if(list_select_item2 < 0) {
					dataSource.createData(msg);
				} else {
					WidgetMsg row = list_datas2.get(list_select_item2);
					msg.setId(row.getId());
					dataSource.updateData(msg);
				}
				dataSource.close();
				Toast.makeText(SettingActivity.this, "登録しました", Toast.LENGTH_SHORT).show();
				// Resetting reloads the list and sets the date fields back to today before the
				// widgets refresh.
				clearInput2();
				Widget app = new Widget();
				app.updateAllWidgets(SettingActivity.this);
				//自動で閉じる
				InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow((findViewById(R.id.widget_target)).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		// Deleting a message asks for confirmation first.
		btn = (Button)findViewById(R.id.widget_del);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this, R.style.DialogCustomTheme);
				alertDialogBuilder.setTitle("確認");
				alertDialogBuilder.setMessage("削除してもよろしいですか？");
				alertDialogBuilder.setPositiveButton("削除",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							deleteWieget();
						}
					});
				alertDialogBuilder.setNegativeButton("キャンセル",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		clearInput2();
		ListView listview = findViewById(R.id.widget_list);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setItemsCanFocus(false);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A selected row fills the form; its packed date is split the same way as a term's,
			// and failures are ignored.
			list_select_item2 = position;
			WidgetMsg row = list_datas2.get(position);
			((EditText)findViewById(R.id.widget_target)).setText(row.getTarget());
			try {
				edit_year.setText(String.valueOf(Integer.parseInt(String.valueOf(row.getDate()).substring(0, 4))));
				edit_month.setText(String.valueOf(Integer.parseInt(String.valueOf(row.getDate()).substring(4, 6))));
				edit_day.setText(String.valueOf(Integer.parseInt(String.valueOf(row.getDate()).substring(6, 8))));
			} catch(Exception e) {
			}
			((Button)findViewById(R.id.widget_add)).setText("修正");
			((Button)findViewById(R.id.widget_del)).setVisibility(View.VISIBLE);
        }
		});
	}
	/**
	 * Deletes the selected message, if any. The toast, form reset and widget refresh run either
	 * way.
	 */
	private void deleteWieget() {
		if(list_select_item2 >= 0) {
			WidgetMsgDataSource dataSource = new WidgetMsgDataSource(this);
			dataSource.open();
			WidgetMsg row = list_datas2.get(list_select_item2);
			dataSource.deleteData(row.getId());
			dataSource.close();
		}
		Toast.makeText(this, "削除しました", Toast.LENGTH_SHORT).show();
		clearInput2();
		Widget app = new Widget();
		app.updateAllWidgets(this);
	}
	/**
	 * A stored OAuth token decides the wording: with none, the button offers to authenticate;
	 * otherwise the explanation says authentication is done.
	 */
	private void setTwitter() {
		if(MyPref.loadOAuthToken(this) == null) {
			((Button)findViewById(R.id.tweetLogin)).setText("認証する");
		} else {
			((TextView)findViewById(R.id.tweetLogin_explain)).setText("認証済みです。");
		}
		// These checkboxes and the tag field are read again in onKeyDown, which saves them all on
		// back.
		final CheckBox before = (CheckBox)findViewById(R.id.before);
		final CheckBox after = (CheckBox)findViewById(R.id.after);
		final CheckBox memo = (CheckBox)findViewById(R.id.memo);
		final CheckBox add_tag = (CheckBox)findViewById(R.id.add_tag);
		final EditText tag = (EditText)findViewById(R.id.tag);
		final LinearLayout tag_parent = (LinearLayout)findViewById(R.id.tag_parent);
		// タグをロード
		String etag = MyPref.getTweetTag(this);
		// A saved tag means the add-tag box is checked.
		if(etag.length() > 0) {
			// A non-empty saved tag turns on the add-tag box and shows the tag field.
			add_tag.setChecked(true);
			tag_parent.setVisibility(View.VISIBLE);
			tag.setText(etag);
		}
		before.setChecked(MyPref.getTweetBefore(this));
		after.setChecked(MyPref.getTweetAfter(this));
		memo.setChecked(MyPref.getTweetMemo(this));
		// Each of the three boxes saves all four values together, so a checkbox click also stores
		// whatever tag text is typed at that moment.
		before.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyPref.saveTweetParam(SettingActivity.this, before.isChecked(),after.isChecked(),memo.isChecked(), tag.getText().toString());
            }
		});
		after.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyPref.saveTweetParam(SettingActivity.this, before.isChecked(),after.isChecked(),memo.isChecked(), tag.getText().toString());
            }
		});
		memo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MyPref.saveTweetParam(SettingActivity.this, before.isChecked(),after.isChecked(),memo.isChecked(), tag.getText().toString());
            }
		});
		// Unchecking hides the field and clears the tag text; the empty tag is stored by the next
		// save, on a checkbox click or on back.
		add_tag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					tag_parent.setVisibility(View.VISIBLE);
				} else {
					tag_parent.setVisibility(View.INVISIBLE);
					tag.setText("");
				}
			}
		});

		// The login activity's result arrives in onActivityResult under the request code
		// MyAction.ACTIVITY_CREATE.
		Button btn = (Button)findViewById(R.id.tweetLogin);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				//ツイッター認証画面起動
				Intent intent = new Intent(SettingActivity.this, TwitterLogin.class);
				startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
            }
		});
	}
	private void setEtc() {
		// Each radio group mirrors one boolean preference. The initial check is made before the
		// listener is attached, so setting it does not write the preference back.
		final RadioGroup unlock = (RadioGroup) findViewById(R.id.unlock);
		Boolean isUnlock =  MyPref.loadUnlock(this);
		if(!isUnlock) {
			unlock.check(R.id.unlock_no);
		} else {
			unlock.check(R.id.unlock_yes);
		}
		unlock.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				if (checkedId == R.id.unlock_no) {
					MyPref.saveUnlock(SettingActivity.this, false);
				} else if (checkedId == R.id.unlock_yes) {
					MyPref.saveUnlock(SettingActivity.this, true);
				}
			}
		});
		// The same pattern repeats for the remaining preferences: load, check the matching button,
		// then save on every change.
		final RadioGroup stop_offscreen = (RadioGroup) findViewById(R.id.stop_offscreen);
		Boolean isStopOffScreen =  MyPref.loadStopOffScreen(this);
		if(!isStopOffScreen) {
			stop_offscreen.check(R.id.stop_offscreen_no);
		} else {
			stop_offscreen.check(R.id.stop_offscreen_yes);
		}
		stop_offscreen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				if (checkedId == R.id.stop_offscreen_no) {
					MyPref.saveStopOffScreen(SettingActivity.this, false);
				} else if (checkedId == R.id.stop_offscreen_yes) {
					MyPref.saveStopOffScreen(SettingActivity.this, true);
				}
			}
		});
		final RadioGroup sw_round_value = (RadioGroup) findViewById(R.id.sw_round_value);
		Boolean isSWroundValue =  MyPref.isSWroundValue(this);
		if(!isSWroundValue) {
			sw_round_value.check(R.id.sw_round_value_no);
		} else {
			sw_round_value.check(R.id.sw_round_value_yes);
		}
		sw_round_value.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				if (checkedId == R.id.sw_round_value_no) {
					MyPref.saveSWroundValue(SettingActivity.this, false);
				} else if (checkedId == R.id.sw_round_value_yes) {
					MyPref.saveSWroundValue(SettingActivity.this, true);
				}
			}
		});
		final RadioGroup portrait = (RadioGroup) findViewById(R.id.portrait);
		Boolean isPortrait =  MyPref.loadPortrait(this);
		if(!isPortrait) {
			portrait.check(R.id.portrait_no);
		} else {
			portrait.check(R.id.portrait_yes);
		}
		portrait.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				if (checkedId == R.id.portrait_no) {
					MyPref.savePortrait(SettingActivity.this, false);
				} else if (checkedId == R.id.portrait_yes) {
					MyPref.savePortrait(SettingActivity.this, true);
				}
			}
		});
		final RadioGroup vibrator = (RadioGroup) findViewById(R.id.vibrator);
		Boolean isVibrator =  MyPref.loadVibrator(this);
		if(!isVibrator) {
			vibrator.check(R.id.vibrator_no);
		} else {
			vibrator.check(R.id.vibrator_yes);
		}
		vibrator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				if (checkedId == R.id.vibrator_no) {
					MyPref.saveVibrator(SettingActivity.this, false);
				} else if (checkedId == R.id.vibrator_yes) {
					MyPref.saveVibrator(SettingActivity.this, true);
				}
			}
		});

		// 音楽選択 ファイルリスト
		final TextView tv_music = (TextView)findViewById(R.id.music);
		// Tapping the music label builds a FileList with this label; nothing else happens here.
		tv_music.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new FileList(SettingActivity.this, tv_music);
            }
		});
		String music_s = MyPref.loadMusicPath(this);
		// With a saved path, the filename is shown underlined, and the full path is kept in the
		// view's tag.
		if(!(music_s == null || music_s.length() == 0)) {
			tv_music.setText(Html.fromHtml("<u>"+MyPref.loadMusicFilename(this)+"</u>"));
			// 音楽ファイルのパスを保持するためにタグにパスを入れておく
			tv_music.setTag(music_s);
		}

		// The last preference group follows the same load, check and listen pattern as the others.
		final RadioGroup longtap_finish = (RadioGroup) findViewById(R.id.longtap_finish);
		Boolean isLongTapFinish =  MyPref.loadLongTapFinish(this);
		if(!isLongTapFinish) {
			longtap_finish.check(R.id.longtap_no);
		} else {
			longtap_finish.check(R.id.longtap_yes);
		}
		longtap_finish.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) { 
				if (checkedId == R.id.longtap_no) {
					MyPref.saveLongTapFinish(SettingActivity.this, false);
				} else if (checkedId == R.id.longtap_yes) {
					MyPref.saveLongTapFinish(SettingActivity.this, true);
				}
			}
		});
	}
	/**
	 * Returns the subject page to add mode. It reloads terms, rebuilds the aim columns, and
	 * reloads the subject list, including the entry requested through hasNone. Both subject and
	 * term changes call it.
	 */
	public void clearInput() {
		list_select_item = -1;
		((EditText)findViewById(R.id.subject_name)).setText("");
		((EditText)findViewById(R.id.subject_priority)).setText("1");
		((TextView)findViewById(R.id.subject_color)).setText("0");
		// The default colour index 0 is shown, matching the "0" written to the hidden colour
		// field.
		select_view = (TextView)findViewById(R.id.subject_color_view);
		select_view.setTextColor(ColorResource.getTextColor(0));
		select_view.setBackgroundResource(ColorResource.getColor(0));
		// 期間データを再取得
		TermDataSource dds = new TermDataSource(this);
		// Terms are fetched again here, so every caller sees aim columns for the current term
		// list.
		dds.open();
		dds.existcheck();
		terms = dds.getAllData();
		dds.close();
		// This must follow the terms reload, because addAimView sizes total_aim_view from terms.
		addAimView();
		((TableRow)findViewById(R.id.parent_name)).setVisibility(View.VISIBLE);
		((TableRow)findViewById(R.id.parent_priority)).setVisibility(View.VISIBLE);
		((TableRow)findViewById(R.id.parent_color_view)).setVisibility(View.VISIBLE);
		Button btn = (Button)findViewById(R.id.subject_add);
		btn.setText("追加");
		((Button)findViewById(R.id.subject_del)).setVisibility(View.GONE);

		// The adapter is rebuilt around a fresh list, so positions picked later index the data
		// shown.
		SubjectDataSource dataSource = new SubjectDataSource(this);
		dataSource.open();
		Boolean hasNone = true;// 「なし」のデータも取得
		list_datas = dataSource.getAllSubject(hasNone);
		dataSource.close();
		ladapter = new SubjectListAdapter(this, list_datas, hasNone);
		ListView listview =findViewById(R.id.subject_list);
		listview.setAdapter(ladapter);
	}
	// 目標の時間と分の表示を追加
	private void addAimView() {
		// Rebuilds the aim table from scratch: one header row and one value row, then one column
		// per term, or a single total column when there are no terms.
		TableLayout aim_parent = (TableLayout)findViewById(R.id.aim_parent);
		aim_parent.removeAllViews();
		// ヘッダ
		View view = getLayoutInflater().inflate(R.layout.setting_subject_aim_header_default, null);
		aim_parent.addView(view);
		// 数値
		View addView = getLayoutInflater().inflate(R.layout.setting_subject_aim_value_default, null);
		aim_parent.addView(addView);

		// Without terms, the single inflated field carries the id subject_totaly_aim, which
		// selectSubject, saveSubject and show_aim_dialog find through findViewById. The start-date
		// link is shown in this case.
		if(terms == null || terms.size() == 0) {
			TableRow T_row1 = (TableRow)view.findViewById(R.id.subject_aim_header);
			View V_Row1 = getLayoutInflater().inflate(R.layout.setting_subject_aim_header, null);
			T_row1.addView(V_Row1);

			TableRow T_row = (TableRow)addView.findViewById(R.id.subject_aim_value);
			View V_Row = getLayoutInflater().inflate(R.layout.setting_subject_aim_value, null);
			T_row.addView(V_Row);
			((TextView)findViewById(R.id.setting_total_start)).setVisibility(View.VISIBLE);
		} else {
			// With terms, every column repeats that id, so the fields are reached through
			// total_aim_view by index instead of by id lookup.
			total_aim_view = new EditText[terms.size()];
			for(int i = 0; i < terms.size(); i++) {
				TableRow T_row1 = (TableRow)view.findViewById(R.id.subject_aim_header);
				View V_Row1 = getLayoutInflater().inflate(R.layout.setting_subject_aim_header, null);
				TextView tv = (TextView)V_Row1.findViewById(R.id.header_name);
				// Header text is cut by StringUtil.limit with a limit of 3.
				String limit_name = StringUtil.limit(terms.get(i).getName(),3);
				tv.setText(limit_name);
				T_row1.addView(V_Row1);

				TableRow T_row = (TableRow)addView.findViewById(R.id.subject_aim_value);
				View V_Row = getLayoutInflater().inflate(R.layout.setting_subject_aim_value, null);
				// Each value cell is tagged "TERM" plus the term id.
				V_Row.setTag("TERM"+String.valueOf(terms.get(i).getId()));
				EditText et = (EditText)V_Row.findViewById(R.id.subject_totaly_aim);
				total_aim_view[i] = et;
				T_row.addView(V_Row);
			}
			((TextView)findViewById(R.id.setting_total_start)).setVisibility(View.GONE);
		}
	}
	/**
	 * Resets the widget-message form to add mode with today's date and reloads its list.
	 */
	public void clearInput2() {
		list_select_item2 = -1;
		((EditText)findViewById(R.id.widget_target)).setText("");
		final EditText edit_year = (EditText)findViewById(R.id.edit_year);
		final EditText edit_month = (EditText)findViewById(R.id.edit_month);
		final EditText edit_day = (EditText)findViewById(R.id.edit_day);
		Calendar c = Calendar.getInstance();
		edit_year.setText(String.valueOf(c.get(Calendar.YEAR)));
		// Calendar.MONTH counts from 0, so 1 is added; January shows as "1".
		edit_month.setText(String.valueOf(c.get(Calendar.MONTH) + 1));
		edit_day.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));

		Button btn = (Button)findViewById(R.id.widget_add);
		btn.setText("追加");
		((Button)findViewById(R.id.widget_del)).setVisibility(View.GONE);

		WidgetMsgDataSource dataSource = new WidgetMsgDataSource(this);
		dataSource.open();
		list_datas2 = dataSource.getAllData();
		dataSource.close();
		ladapter2 = new WidgetListAdapter(this, list_datas2);
		ListView listview = findViewById(R.id.widget_list);
		listview.setAdapter(ladapter2);
	}
	/**
	 * Resets the term form to add mode, with today in both date rows, and reloads the term list.
	 */
	public void clearInput3() {
		list_select_item3 = -1;
		((EditText)findViewById(R.id.term_name)).setText("");
		final EditText edit_year_start = (EditText)findViewById(R.id.edit_year_start);
		final EditText edit_month_start = (EditText)findViewById(R.id.edit_month_start);
		final EditText edit_day_start = (EditText)findViewById(R.id.edit_day_start);
		final EditText edit_year_end = (EditText)findViewById(R.id.edit_year_end);
		final EditText edit_month_end = (EditText)findViewById(R.id.edit_month_end);
		final EditText edit_day_end = (EditText)findViewById(R.id.edit_day_end);
		Calendar c = Calendar.getInstance();
		edit_year_start.setText(String.valueOf(c.get(Calendar.YEAR)));
		edit_month_start.setText(String.valueOf(c.get(Calendar.MONTH) + 1));
		edit_day_start.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
		edit_year_end.setText(String.valueOf(c.get(Calendar.YEAR)));
		edit_month_end.setText(String.valueOf(c.get(Calendar.MONTH) + 1));
		edit_day_end.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));

		Button btn = (Button)findViewById(R.id.term_add);
		btn.setText("追加");
		((Button)findViewById(R.id.term_del)).setVisibility(View.GONE);

		TermDataSource dataSource = new TermDataSource(this);
		dataSource.open();
		list_datas3 = dataSource.getAllData();
		dataSource.close();
		ladapter3 = new TermListAdapter(this, list_datas3);
		ListView listview = findViewById(R.id.term_list);
		listview.setAdapter(ladapter3);
	}
	/**
	 * Opens a date picker seeded from the widget date fields, and writes the picked date back on
	 * OK.
	 */
	private void show_widget_date_dialog() {
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.datepicker_dialog, (ViewGroup) findViewById(R.id.datepicker_dialog),false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		alert.setView(textEntryView);
		final DatePicker picker = (DatePicker)textEntryView.findViewById(R.id.date_picker);
		// Blocking descendant focus keeps the picker's inner text fields from taking focus.
		picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		final EditText edit_year = (EditText)findViewById(R.id.edit_year);
		final EditText edit_month = (EditText)findViewById(R.id.edit_month);
		final EditText edit_day = (EditText)findViewById(R.id.edit_day);
		// If any field is not a number, the picker keeps its own initial date.
		try {
			Integer year=Integer.valueOf(edit_year.getText().toString());
			// The picker's months count from 0, so 1 is subtracted here and added back in the OK
			// handler; March is typed as 3 and passed as 2.
			Integer month=Integer.valueOf(edit_month.getText().toString())-1;
			Integer day=Integer.valueOf(edit_day.getText().toString());
			picker.init(year,month,day,null);
		} catch(Exception e) {
		}
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				Integer year = picker.getYear();
				Integer month = picker.getMonth() + 1;
				Integer day = picker.getDayOfMonth();
				edit_year.setText(String.valueOf(year));
				edit_month.setText(String.valueOf(month));
				edit_day.setText(String.valueOf(day));
			}
		});
		alert.create().show();
	}
	/**
	 * Edits the overall start date, which is stored in preferences as a yyyymmdd integer and
	 * offered only when no terms exist.
	 */
	private void show_total_date_dialog() {
		//開始日ダイアログ
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.total_start_date_dialog, (ViewGroup) findViewById(R.id.total_start_date_dialog),false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		alert.setView(textEntryView);
		final DatePicker picker = (DatePicker)textEntryView.findViewById(R.id.date_picker);
		picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		Integer start_date_i = MyPref.loadStartDate(this);
		// A positive stored value is split into parts; 20240401 gives 2024, 4 and 1, and the month
		// is passed to the picker as 3. Otherwise the picker starts at today.
		if(start_date_i > 0 ) {
			String start_date = String.valueOf(start_date_i);
			Integer start_year_i=Integer.parseInt(start_date.substring(0, 4));
			Integer start_month_i=Integer.parseInt(start_date.substring(4, 6));
			Integer start_day_i=Integer.parseInt(start_date.substring(6, 8));
			picker.init(start_year_i,start_month_i-1,start_day_i,null);
		} else {
			Calendar date = Calendar.getInstance();
			Integer start_year_i = date.get(Calendar.YEAR);
			Integer start_month_i = date.get(Calendar.MONTH);
			Integer start_day_i = date.get(Calendar.DAY_OF_MONTH);
			picker.init(start_year_i,start_month_i,start_day_i,null);
		}

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				// 開始日
				Integer year = picker.getYear();
				Integer month = picker.getMonth() + 1;
				Integer day = picker.getDayOfMonth();
				// Zero-padded parts make the integer sortable; 2024, 4, 1 is saved as 20240401.
				String start = String.format("%1$04d",year) + String.format("%1$02d",month) + String.format("%1$02d",day);
				//保存
				MyPref.saveStartDate(SettingActivity.this, Integer.valueOf(start));
			}
		});
		alert.create().show();
	}
	/**
	 * Picks a term's start and end in one dialog and copies them into the six term fields only if
	 * the start is not after the end.
	 */
	private void show_date_dialog() {
		// 日付ダイアログ
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.plan_edit_date_dialog, (ViewGroup) findViewById(R.id.plan_edit_date_dialog),false);

		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		alert.setView(textEntryView);
		final EditText edit_year_start = (EditText)findViewById(R.id.edit_year_start);
		final EditText edit_month_start = (EditText)findViewById(R.id.edit_month_start);
		final EditText edit_day_start = (EditText)findViewById(R.id.edit_day_start);
		final EditText edit_year_end = (EditText)findViewById(R.id.edit_year_end);
		final EditText edit_month_end = (EditText)findViewById(R.id.edit_month_end);
		final EditText edit_day_end = (EditText)findViewById(R.id.edit_day_end);
		final DatePicker start_picker = (DatePicker)textEntryView.findViewById(R.id.plan_date_picker1);
		final DatePicker end_picker = (DatePicker)textEntryView.findViewById(R.id.plan_date_picker2);
		start_picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		end_picker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		// The positive button gets no listener here and a custom one after show(), so a failed
		// check can return without the dialog closing.
		alert.setPositiveButton("OK", null);// 入力チェックするため、nullに設定
		try {
			Integer year=Integer.valueOf(edit_year_start.getText().toString());
			Integer month=Integer.valueOf(edit_month_start.getText().toString())-1;
			Integer day=Integer.valueOf(edit_day_start.getText().toString());
			// Changing the start date moves the end picker to the same date. The end picker is
			// re-initialised with a null listener, so it has no handler of its own.
			start_picker.init(year,month,day,new DatePicker.OnDateChangedListener() {
				public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
					end_picker.init(year,monthOfYear,dayOfMonth,null);
				}
			});

			year=Integer.valueOf(edit_year_end.getText().toString());
			month=Integer.valueOf(edit_month_end.getText().toString())-1;
			day=Integer.valueOf(edit_day_end.getText().toString());
			end_picker.init(year,month,day,null);
		} catch(Exception e) {
		}
		// getButton returns the positive button only after the dialog is shown, so show() must
		// come first.
		final AlertDialog dialog = alert.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 開始日
				Integer year = start_picker.getYear();
				Integer month = start_picker.getMonth() + 1;
				Integer day = start_picker.getDayOfMonth();
				String start = String.format("%04d%02d%02d", year, month, day);

				// 終了日
				year = end_picker.getYear();
				month = end_picker.getMonth() + 1;
				day = end_picker.getDayOfMonth();
				String end = String.format("%04d%02d%02d", year, month, day);

				// Both dates are compared as packed yyyymmdd integers; an end before the start
				// shows a toast and keeps the dialog open.
				if (Integer.valueOf(start) > Integer.valueOf(end)) {
					Toast.makeText(SettingActivity.this, "終了日が開始日より前です。\nもう一度やり直してください。", Toast.LENGTH_LONG).show();
					return;
				}
				edit_year_start.setText(String.valueOf(start_picker.getYear()));
				edit_month_start.setText(String.valueOf(start_picker.getMonth() + 1));
				edit_day_start.setText(String.valueOf(start_picker.getDayOfMonth()));
				edit_year_end.setText(String.valueOf(end_picker.getYear()));
				edit_month_end.setText(String.valueOf(end_picker.getMonth() + 1));
				edit_day_end.setText(String.valueOf(end_picker.getDayOfMonth()));

				// The dialog is closed manually here, because the custom listener replaced the
				// default close-on-click.
				dialog.dismiss();
			}
		});
	}
	/**
	 * Binds one colour cell in the grid to its index.
	 */
	private void setListener(View textEntryView, int id, final int no) {
		TextView tv = (TextView)textEntryView.findViewById(id);
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setColor(v.getContext(), no);
            }
		});
	}
	/**
	 * Repaints select_view and stores the index in the hidden colour field that saveSubject reads.
	 * It also closes the colour dialog when one is referenced.
	 */
	private void setColor(Context context, int no) {
		select_view.setTextColor(ColorResource.getTextColor(no));
		select_view.setBackgroundResource(ColorResource.getColor(no));
		((TextView)findViewById(R.id.subject_color)).setText(String.valueOf(no));
		if(dialog_win != null) {
			dialog_win.dismiss();
		}
	}
	@Override
	protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
		// Results other than RESULT_OK are ignored, including a cancelled login.
		if (resultcode != RESULT_OK) {
			return;
		}
		super.onActivityResult(requestcode, resultcode, intent);
		((Button)findViewById(R.id.tweetLogin)).setText("再認証する");
		// auth_result defaults to false when the extra is absent. On failure, saveTweetParam is
		// called with null for both values; either way the button now offers to authenticate
		// again.
		boolean res = intent.getExtras().getBoolean("auth_result", false);
		if(!res) {
			Toast.makeText(this, "認証失敗！", Toast.LENGTH_SHORT).show();
			MyPref.saveTweetParam(this, null, null);
		} else {
			((TextView)findViewById(R.id.tweetLogin_explain)).setText("認証済みです。");
			Toast.makeText(this, "認証に成功しました", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Only records the code; it reaches the caller when onKeyDown builds the result on back.
	 */
	public void setAction(int num) {
		action = num;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, the tweet options are saved, picking up tag edits made without a checkbox
		// click, and the result is set before super handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CheckBox before = (CheckBox)findViewById(R.id.before);
			CheckBox after = (CheckBox)findViewById(R.id.after);
			CheckBox memo = (CheckBox)findViewById(R.id.memo);
			EditText tag = (EditText)findViewById(R.id.tag);
			// 戻る時実行
			MyPref.saveTweetParam(this, before.isChecked(),after.isChecked(),memo.isChecked(), tag.getText().toString());
			Intent intent = new Intent();
			intent.putExtra("action", action);
			setResult(RESULT_OK, intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	//ViewFlipper
	ViewFlipper viewflipper;
	/**
	 * Animations are loaded once and swapped in before each flip, so the slide direction matches
	 * the swipe direction.
	 */
	Animation left_in;
	Animation right_in;
	Animation left_out;
	Animation right_out;

	/**
	 * Wires swipe paging on the flipper using the four animations.
	 */
	private void setViewFlipper(Activity activity) {
		viewflipper = (ViewFlipper) activity.findViewById(R.id.viewflipper);
		// 画面に定義したアニメーションをロード
		left_in = AnimationUtils.loadAnimation(activity, R.anim.left_in);
		right_in = AnimationUtils.loadAnimation(activity, R.anim.right_in);
		left_out = AnimationUtils.loadAnimation(activity, R.anim.left_out);
		right_out = AnimationUtils.loadAnimation(activity, R.anim.right_out);
		viewflipper.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					posX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					// A horizontal move of more than 30 pixels counts as a swipe. For example,
					// down at x=200 and up at x=150 gives 50, so the next page slides in from the
					// right; a move of -50 shows the previous page.
					if (posX - event.getX() > 30) {//right
						// スワイプを認識部分
						// アニメーションをセットしてflip
						viewflipper.setInAnimation(right_in);
						viewflipper.setOutAnimation(left_out);
						viewflipper.showNext();
					} else if (posX - event.getX() < -30) {//left
						// スワイプを認識部分
						// アニメーションをセットしてflip
						viewflipper.setInAnimation(left_in);
						viewflipper.setOutAnimation(right_out);
						viewflipper.showPrevious();
					}
					break;
				}
				// Returning true consumes every touch, so the flipper keeps receiving the events
				// needed to see ACTION_UP.
				return true;
			}
		});
	}
	/**
	 * Tab buttons jump straight to children 0 to 4, in the same order as the pages.
	 */
	public void onClickTab(View view) {
		switch(view.getId()) {
		case R.id.tab1:
			viewflipper.setDisplayedChild(0);
			break;
		case R.id.tab2:
			viewflipper.setDisplayedChild(1);
			break;
		case R.id.tab3:
			viewflipper.setDisplayedChild(2);
			break;
		case R.id.tab4:
			viewflipper.setDisplayedChild(3);
			break;
		case R.id.tab5:
			viewflipper.setDisplayedChild(4);
			break;
		}
	}
	/**
	 * Click handler bound from the layout; it opens the aim dialog for the subject currently in
	 * the form.
	 */
	public void onClickAimDialog(View v) {
		show_aim_dialog();
	}
	/**
	 * Opens the aim editor prefilled from the form fields. On OK, the values are written back to
	 * the form, and in single-subject mode the subject is saved immediately.
	 */
	private void show_aim_dialog() {
		// 目標時間の設定
		LayoutInflater factory = LayoutInflater.from(this);
		aim_dialog = factory.inflate(R.layout.aim_dialog, (ViewGroup)findViewById(R.id.aim_dialog),false);
		AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogCustomTheme);
		alert.setView(aim_dialog);

		// The current subject name, if any, is prefixed to the dialog title.
		String name=((EditText)findViewById(R.id.subject_name)).getText().toString();
		if(name.length() > 0) {
			name += "の";
		}
		alert.setTitle(name+"目標勉強時間設定");

		String dayly_aim_s = ((EditText)findViewById(R.id.subject_dayly_aim)).getText().toString();
		if(dayly_aim_s.length() > 0)  {
			// A decimal-hour aim is split into hours and whole minutes; 1.5 gives 1 and
			// (int)(0.5*60) = 30.
			Double aim_f=Double.valueOf(dayly_aim_s);
			int hour_i= (int)Math.floor(aim_f);
			Double minut_f = aim_f - hour_i;

			TextView tv = (TextView)aim_dialog.findViewById(R.id.day_hour);
			TextView tv2 = (TextView)aim_dialog.findViewById(R.id.day_min);
			tv.setText(String.valueOf(hour_i));
			tv2.setText(String.valueOf((int)(minut_f*60)));
		}
		String weekly_aim_s = ((EditText)findViewById(R.id.subject_weekly_aim)).getText().toString();
		if(weekly_aim_s.length() > 0) {
			Double aim_f=Double.valueOf(weekly_aim_s);
			int hour_i= (int)Math.floor(aim_f);
			Double minut_f = aim_f - hour_i;

			TextView tv = (TextView)aim_dialog.findViewById(R.id.week_hour);
			TextView tv2 = (TextView)aim_dialog.findViewById(R.id.week_min);
			tv.setText(String.valueOf(hour_i));
			tv2.setText(String.valueOf((int)(minut_f*60.0)));
		}
		String monthly_aim_s = ((EditText)findViewById(R.id.subject_monthly_aim)).getText().toString();
		if(monthly_aim_s.length() > 0) {
			TextView tv = (TextView)aim_dialog.findViewById(R.id.month_hour);
			tv.setText(monthly_aim_s);
		}
		// With terms, the single total row is hidden and one row per term is added, each seeded
		// from the matching total_aim_view entry.
		if(terms != null && terms.size() != 0) {
			((LinearLayout)aim_dialog.findViewById(R.id.total)).setVisibility(View.GONE);
			LinearLayout ll= (LinearLayout)aim_dialog.findViewById(R.id.parent);
			hour_view = new TextView[terms.size()];
			for(int i = 0; i < terms.size(); i++) {
				View v3 = getLayoutInflater().inflate(R.layout.aim_term, null);
				TextView tv = (TextView)v3.findViewById(R.id.title);
				tv.setText(terms.get(i).getName()+"の目標時間：");
				tv = (TextView)v3.findViewById(R.id.hour);
				hour_view[i] = tv;
				hour_view[i].setText(total_aim_view[i].getText());
				Button btn = (Button)v3.findViewById(R.id.btn_up);
				// The loop index is stored as text in the button's tag, because the listener
				// cannot capture the changing loop variable; the tag tells the shared handler
				// which hour_view to change.
				btn.setTag(String.valueOf(i));
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						try {
							int i = Integer.valueOf(v.getTag().toString());
							String hour_s = hour_view[i].getText().toString();
							int aim_i=Integer.valueOf(hour_s);
							aim_i++;
							hour_view[i].setText(String.valueOf(aim_i));
						} catch(Exception e) {
						}
					}
				});
				btn = (Button)v3.findViewById(R.id.btn_down);
				btn.setTag(String.valueOf(i));
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						try {
							int i = Integer.valueOf(v.getTag().toString());
							String hour_s = hour_view[i].getText().toString();
							int aim_i=Integer.valueOf(hour_s);
							// Term hours stop at 0 and have no upper limit here; non-numeric text
							// is ignored.
							if(aim_i > 0 ) {
								aim_i--;
								hour_view[i].setText(String.valueOf(aim_i));
							}
						} catch(Exception e) {
						}
					}
				});
				ll.addView(v3);
			}
		} else {
			String totaly_aim_s = ((EditText)findViewById(R.id.subject_totaly_aim)).getText().toString();
			if(totaly_aim_s.length() > 0) {
				TextView tv = (TextView)aim_dialog.findViewById(R.id.total_hour);
				tv.setText(totaly_aim_s);
			}
		}
		// On OK, the dialog values go back into the form fields that saveSubject parses, in the
		// same units it expects.
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { 
				DecimalFormat df = new DecimalFormat("#.#");
				df.setMaximumFractionDigits(3);
				TextView tv = (TextView)aim_dialog.findViewById(R.id.day_hour);
				TextView tv2 = (TextView)aim_dialog.findViewById(R.id.day_min);
				// Minutes become thousandths of an hour, rounded up: 20 min gives 20/0.06 =
				// 333.33, ceil 334, so 0.334 h. Rounding up means reopening the dialog gives
				// (int)(0.334*60) = 20 again; 0.333 would give 19. The DecimalFormat then prints
				// at most three decimals, for example "2.334".
				Double dayly_hour=Double.valueOf(tv.getText().toString())+Math.ceil(Double.valueOf(tv2.getText().toString())/0.06)/1000;
				((EditText)findViewById(R.id.subject_dayly_aim)).setText(df.format(new BigDecimal(dayly_hour)));

				tv = (TextView)aim_dialog.findViewById(R.id.week_hour);
				tv2 = (TextView)aim_dialog.findViewById(R.id.week_min);
				// The weekly hours use the same minute conversion as the daily ones.
				Double weekly_hour=Double.valueOf(tv.getText().toString())+Math.ceil(Double.valueOf(tv2.getText().toString())/0.06)/1000;
				((EditText)findViewById(R.id.subject_weekly_aim)).setText(df.format(new BigDecimal(weekly_hour)));

				tv = (TextView)aim_dialog.findViewById(R.id.month_hour);
				((EditText)findViewById(R.id.subject_monthly_aim)).setText(tv.getText().toString());

				// Per-term hours are copied back by index; the total row is used only when there
				// are no terms.
				if(terms != null && terms.size() != 0) {
					for(int i = 0; i < terms.size(); i++) {
						total_aim_view[i].setText(hour_view[i].getText().toString());
					}
				} else {
					tv = (TextView)aim_dialog.findViewById(R.id.total_hour);
					((EditText)findViewById(R.id.subject_totaly_aim)).setText(tv.getText().toString());
				}

				// In single-subject mode OK saves at once, ignores saveSubject's result, and
				// returns action 3 to the caller.
				if(start_subject_id > -9) {
					saveSubject();
					// 編集終了
					Intent intent = new Intent();
					intent.putExtra("action", 3);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		alert.create().show();
	}
	/**
	 * The daily hour steps up by one and stops at 23.
	 */
	public void onClick_up_btn_day_hour(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.day_hour);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		// Values at 23 or above are left unchanged.
		if(aim_i < 23) {
			aim_i++;
			tv.setText(String.valueOf(aim_i));
		}
	}
	public void onClick_down_btn_day_hour(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.day_hour);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		if(aim_i > 0) {
			aim_i--;
			tv.setText(String.valueOf(aim_i));
		}
	}
	/**
	 * Snaps the daily minutes up to the next multiple of 5 and wraps from 55 to 0; 17 becomes 20
	 * and 55 becomes 0.
	 */
	public void onClick_up_btn_day_min(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.day_min);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		// Values outside 0 to 54, including negatives and 55 or more, fall through to the else
		// branch and become "0".
		if(0 <= aim_i && aim_i < 5) {
			tv.setText("5");
		} else if(5 <= aim_i && aim_i < 10) {
			tv.setText("10");
		} else if(10 <= aim_i && aim_i < 15) {
			tv.setText("15");
		} else if(15 <= aim_i && aim_i < 20) {
			tv.setText("20");
		} else if(20 <= aim_i && aim_i < 25) {
			tv.setText("25");
		} else if(25 <= aim_i && aim_i < 30) {
			tv.setText("30");
		} else if(30 <= aim_i && aim_i < 35) {
			tv.setText("35");
		} else if(35 <= aim_i && aim_i < 40) {
			tv.setText("40");
		} else if(40 <= aim_i && aim_i < 45) {
			tv.setText("45");
		} else if(45 <= aim_i && aim_i < 50) {
			tv.setText("50");
		} else if(50 <= aim_i && aim_i < 55) {
			tv.setText("55");
		} else {
			tv.setText("0");
		}
	}
	/**
	 * Snaps the daily minutes down to the previous multiple of 5 and wraps from 0 to 55; 17
	 * becomes 15, 20 becomes 15, and 0 becomes 55.
	 */
	public void onClick_down_btn_day_min(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.day_min);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		// Anything not in 1 to 55 lands in the else branch and becomes "55".
		if(0 < aim_i && aim_i <= 5) {
			tv.setText("0");
		} else if(5 < aim_i && aim_i <= 10) {
			tv.setText("5");
		} else if(10 < aim_i && aim_i <= 15) {
			tv.setText("10");
		} else if(15 < aim_i && aim_i <= 20) {
			tv.setText("15");
		} else if(20 < aim_i && aim_i <= 25) {
			tv.setText("20");
		} else if(25 < aim_i && aim_i <= 30) {
			tv.setText("25");
		} else if(30 < aim_i && aim_i <= 35) {
			tv.setText("30");
		} else if(35 < aim_i && aim_i <= 40) {
			tv.setText("35");
		} else if(40 < aim_i && aim_i <= 45) {
			tv.setText("40");
		} else if(45 < aim_i && aim_i <= 50) {
			tv.setText("45");
		} else if(50 < aim_i && aim_i <= 55) {
			tv.setText("50");
		} else {
			tv.setText("55");
		}
	}
	/**
	 * The weekly hour steps up by one and stops at 167.
	 */
	public void onClick_up_btn_week_hour(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.week_hour);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		// Values at 167 or above are left unchanged.
		if(aim_i < 167) {
			aim_i++;
			tv.setText(String.valueOf(aim_i));
		}
	}
	public void onClick_down_btn_week_hour(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.week_hour);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		if(aim_i > 0) {
			aim_i--;
			tv.setText(String.valueOf(aim_i));
		}
	}
	/**
	 * The weekly minute steps follow the same snap-to-5 rules and wrap-around as the daily ones.
	 */
	public void onClick_up_btn_week_min(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.week_min);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		if(0 <= aim_i && aim_i < 5) {
			tv.setText("5");
		} else if(5 <= aim_i && aim_i < 10) {
			tv.setText("10");
		} else if(10 <= aim_i && aim_i < 15) {
			tv.setText("15");
		} else if(15 <= aim_i && aim_i < 20) {
			tv.setText("20");
		} else if(20 <= aim_i && aim_i < 25) {
			tv.setText("25");
		} else if(25 <= aim_i && aim_i < 30) {
			tv.setText("30");
		} else if(30 <= aim_i && aim_i < 35) {
			tv.setText("35");
		} else if(35 <= aim_i && aim_i < 40) {
			tv.setText("40");
		} else if(40 <= aim_i && aim_i < 45) {
			tv.setText("45");
		} else if(45 <= aim_i && aim_i < 50) {
			tv.setText("50");
		} else if(50 <= aim_i && aim_i < 55) {
			tv.setText("55");
		} else {
			tv.setText("0");
		}
	}
	/**
	 * Stepping down works like the daily version: 0 wraps to 55.
	 */
	public void onClick_down_btn_week_min(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.week_min);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		if(0 < aim_i && aim_i <= 5) {
			tv.setText("0");
		} else if(5 < aim_i && aim_i <= 10) {
			tv.setText("5");
		} else if(10 < aim_i && aim_i <= 15) {
			tv.setText("10");
		} else if(15 < aim_i && aim_i <= 20) {
			tv.setText("15");
		} else if(20 < aim_i && aim_i <= 25) {
			tv.setText("20");
		} else if(25 < aim_i && aim_i <= 30) {
			tv.setText("25");
		} else if(30 < aim_i && aim_i <= 35) {
			tv.setText("30");
		} else if(35 < aim_i && aim_i <= 40) {
			tv.setText("35");
		} else if(40 < aim_i && aim_i <= 45) {
			tv.setText("40");
		} else if(45 < aim_i && aim_i <= 50) {
			tv.setText("45");
		} else if(50 < aim_i && aim_i <= 55) {
			tv.setText("50");
		} else {
			tv.setText("55");
		}
	}
	/**
	 * The monthly hour steps up by one and stops at 743.
	 */
	public void onClick_up_btn_month_hour(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.month_hour);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		// Values at 743 or above are left unchanged.
		if(aim_i < 743) {
			aim_i++;
			tv.setText(String.valueOf(aim_i));
		}
	}
	/**
	 * The monthly hour steps down by one and stops at 0.
	 */
	public void onClick_down_btn_month_hour(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.month_hour);
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		if(aim_i > 0) {
			aim_i--;
			tv.setText(String.valueOf(aim_i));
		}
	}
	/**
	 * The total steps to the next multiple of 5 above the current value, using integer division.
	 */
	public void onClick_up_btn_total_hour(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.total_hour);
		// 5の倍数の一番近い数値にする
		String aim_s = tv.getText().toString();
		// For example, 12 becomes 12/5*5 = 10 and then 15; 10 becomes 15.
		int aim_i=Integer.valueOf(aim_s);
		aim_i = aim_i / 5;
		aim_i *= 5;
		aim_i += 5;// 5の倍数を加算する
		tv.setText(String.valueOf(aim_i));
	}
	/**
	 * The total steps to the next multiple of 5 below the current value.
	 */
	public void onClick_down_btn_total_hour(View v) {
		TextView tv = (TextView)aim_dialog.findViewById(R.id.total_hour);
		// 5の倍数の一番近い数値にする
		String aim_s = tv.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		// Adding 4 before the integer division rounds up to a multiple of 5; 12 gives 16/5*5 = 15,
		// and subtracting 5 leaves 10.
		aim_i += 4;
		aim_i /= 5;
		aim_i *= 5;
		// When rounding gives 0 the label is left as it is, so the total never goes below 0.
		if(aim_i > 0) {
			aim_i -= 5;
			tv.setText(String.valueOf(aim_i));
		}
	}
	/**
	 * The widget update interval steps up by one and stops at 6.
	 */
	public void onClick_up_update_hour(View v) {
		String aim_s = update_hour.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		// Values at 6 or above are left unchanged.
		if(aim_i < 6) {
			aim_i++;
			update_hour.setText(String.valueOf(aim_i));
		}
	}
	/**
	 * The widget update interval steps down by one and stops at 0.
	 */
	public void onClick_down_update_hour(View v) {
		String aim_s = update_hour.getText().toString();
		int aim_i=Integer.valueOf(aim_s);
		if(aim_i > 0) {
			aim_i--;
			update_hour.setText(String.valueOf(aim_i));
		}
	}
	/**
	 * The interval is saved only here, and widgets are refreshed at once so they pick up the new
	 * interval.
	 */
	public void onClick_UpdateHour(View v) {
		// 保存
		MyPref.saveUpdateHour(this, Integer.valueOf(update_hour.getText().toString()));
		// 再計算
		Widget app = new Widget();
		// A Widget instance is created just to call updateAllWidgets with this activity as the
		// context, as the other save paths do.
		app.updateAllWidgets(this);
		Toast.makeText(this, "登録しました", Toast.LENGTH_SHORT).show();
	}
}
