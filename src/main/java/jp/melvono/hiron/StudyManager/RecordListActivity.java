/*
 * Lists study records under a bar of filter buttons: one for all subjects and one for each
 * subject. subject_id holds the current filter, with -1 meaning all. Button clicks change it and
 * reload through setList, onRestart reloads with it, and the clear menu passes it to the delete.
 * Tapping a row reads the record id from the row and opens PlanEditActivity for that single
 * record.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.gui.RecordListAdapter;
import jp.melvono.hiron.StudyManager.util.MyAction;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;

public class RecordListActivity extends Activity {
	
	/**
	 * -1 selects every subject. A subject button sets it to that subject's id.
	 */
	int subject_id = -1;
	RecordListAdapter adapter = null;
	int action = 0;
	MyAdMob myAdMob = null;
	List<Map<String, String>> times;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (MyPref.loadPortrait(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
		setContentView(R.layout.record_list);
		
		setTitle(getString(R.string.app_name) + ":勉強記録一覧");
		
		setButtonBar();
		setList(subject_id);
		
		ListView lv = (ListView)findViewById(R.id.record_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int index,
			                        long id) {
				//idでDB取得
				TextView tv = (TextView)view.findViewById(R.id.time_id);
				// The row's time_id text holds the record id. PlanEditActivity receives it as "id"
				// and loads just that record.
				int timeId = Integer.parseInt(tv.getText().toString());
				
				Intent intent = new Intent(RecordListActivity.this, PlanEditActivity.class);
				intent.putExtra("id", timeId);
				
				startActivityForResult(intent, MyAction.ACTIVITY_CREATE);
			}
		});
		
		//広告作成
		myAdMob = new MyAdMob();
		myAdMob.show(this, (LinearLayout) findViewById(R.id.AdMob));
		
	}
	
	@Override
	public void onDestroy() {
		//広告終了
		if (myAdMob != null) {
			myAdMob.destroy();
		}
		super.onDestroy();
	}
	
	private void setList(int id) {
		//科目でtimeのリストを取り出してリストビューにセット
		TimeDataSource d = new TimeDataSource(this);
		d.open();
		// A new adapter is built on every call, so times and adapter always match the latest query
		// for the given filter.
		times = d.getRecord(id, 1, 0, 0);
		d.close();
		
		//リストビューとデータをマッピング
		adapter = new RecordListAdapter(this, times);
		
		ListView listView = (ListView)findViewById(R.id.record_list);
		
		listView.setAdapter(adapter);
	}
	
	public void setButtonBar() {
		LinearLayout bar = (LinearLayout)findViewById(R.id.button_bar);
		bar.removeAllViews();
		
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Sizes are scaled by scaledDensity. With scaledDensity 2.0, the 30-unit height becomes 60
		// px and the 15-unit side padding becomes 30 px.
		LinearLayout.LayoutParams btnparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(30 * outMetrics.scaledDensity));
		btnparam.setMargins(0, 2, 1, 2);
		
		TextView btn;
		btn = new TextView(this);
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(16);
		btn.setPadding((int)(15 * outMetrics.scaledDensity), 0, (int)(15 * outMetrics.scaledDensity), 0);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The all-subjects button reloads only when a subject filter is active, so
				// repeated taps do nothing.
				if (subject_id != -1) {
					subject_id = -1;
					setList(subject_id);
				}
			}
		});
		btn.setBackgroundResource(R.drawable.color20);
		btn.setTextColor(Color.rgb(255, 69, 0));
		
		btn.setText("全科目表示");
		bar.addView(btn, btnparam);
		
		SubjectDataSource d_subject = new SubjectDataSource(this);
		d_subject.open();
		List<Subject> subjects = d_subject.getAllSubject(false);
		d_subject.close();
		
		for (int i = 0; i < subjects.size(); i++) {
			Subject s = subjects.get(i);
			btn = new TextView(this);
			btn.setGravity(Gravity.CENTER);
			btn.setTextSize(16);
			btn.setPadding((int)(15 * outMetrics.scaledDensity), 0, (int)(15 * outMetrics.scaledDensity), 0);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag set below stores the subject id as a string, and it is parsed back
					// here to compare with the current filter.
					int id = Integer.valueOf(v.getTag().toString());
					if (id != subject_id) {
						subject_id = id;
						setList(subject_id);
					}
				}
			});
			btn.setText(s.getName());
			btn.setTag(String.valueOf(s.getId()));
			int color = s.getColor();
			// A negative colour keeps the default background.
			if (color >= 0) {
				btn.setBackgroundResource(ColorResource.getDrawable(color));
			}
			// Colours 0, 6, 7, 8, 14, 15, 16 and 18 get white text and all others black. For
			// example, colour 15 gives white and colour 3 gives black.
			if (color == 0 ||
					color == 18 || color == 6 || color == 7 || color == 8) {
				btn.setTextColor(Color.WHITE);
			} else {
				switch (color) {
				case 14:
				case 15:
				case 16:
					btn.setTextColor(Color.WHITE);
					break;
				default:
					btn.setTextColor(Color.BLACK);
					break;
				}
			}
			bar.addView(btn, btnparam);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onRestart() {
		// adapter is null only before the first setList. Reloading here makes changes made in
		// PlanEditActivity show when the list returns.
		if (adapter != null) {
			setList(subject_id);
			adapter.notifyDataSetChanged();
		}
		super.onRestart();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_clear_plan:
			final Context context = this;
			AlertDialog.Builder a_builder;
			a_builder = new AlertDialog.Builder(context, R.style.DialogCustomTheme);
			a_builder.setTitle("勉強記録の一括削除");
			
			a_builder.setMessage("表示中の勉強記録を全て削除してよろしいですか？");
			a_builder.setPositiveButton("削除する", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					TimeDataSource d = new TimeDataSource(context);
					d.open();
					// The current filter goes to clearRecode. The filter then resets to all
					// subjects, and the buttons are rebuilt so the bar matches the remaining
					// subjects.
					d.clearRecode(subject_id);
					d.close();
					if (adapter != null) {
						subject_id = -1;
						setList(subject_id);
						setButtonBar();
					}
				}
			});
			a_builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					//Cancel
				}
			});
			AlertDialog a_dialog;
			a_dialog = a_builder.create();
			a_dialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}
	
}
