/*
 * Configuration screen for one home-screen widget: it reads the widget id from the launching
 * intent, lets the user pick a display type, a transparent mode with a colour and, for the
 * countdown type, a message row from the database. OK saves these choices in shared preferences
 * under keys suffixed with the widget id, redraws the widgets and sets that widget's alarm. The
 * static save, load and delete helpers are what WidgetProvider2 and WidgetProvider4 read when they
 * draw. Only one timer widget may exist, so the timer choice is hidden once any widget of either
 * provider stores type 3.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import jp.melvono.hiron.StudyManager.database.WidgetMsg;
import jp.melvono.hiron.StudyManager.database.WidgetMsgDataSource;
import jp.melvono.hiron.StudyManager.gui.WidgetListAdapter;
import jp.melvono.hiron.StudyManager.util.WidgetTimer;

public class WidgetConfigure extends Activity {
	private static final String PREFS_NAME = "jp.melvono.hiron.StudyManager";
	private static final String PREF_PREFIX_KEY = "prefix_";
	private static final String PREF_WIDGET_KEY = "widget_";

	/**
	 * Id of the chosen message row, -1 until the list sets it; being static, it keeps its value
	 * across launches of this activity for the life of the process.
	 */
	private static int msg_id = -1;
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A configure activity that ends with RESULT_CANCELED makes the widget host drop the new
		// widget, so leaving by Back before OK discards it.
		setResult(RESULT_CANCELED);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.widget_config);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// The result carries the widget id so the host knows which widget the cancel applies
			// to.
			setResult(RESULT_CANCELED, resultValue);
		}

		// Without a valid id there is no widget to configure, so the activity is closed.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		((RadioGroup)findViewById(R.id.widget_type)).setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radio = (RadioButton)findViewById(checkedId);
				// Only the countdown type shows a message, so the list and its label are visible
				// just for that choice.
				if( radio.getId() == R.id.countdown ) {
					((TextView)findViewById(R.id.list_message)).setVisibility(View.VISIBLE);
					((LinearLayout)findViewById(R.id.layout_list)).setVisibility(View.VISIBLE);
				} else {
					((TextView)findViewById(R.id.list_message)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.layout_list)).setVisibility(View.GONE);
				}
			}
		});

		((CheckBox)findViewById(R.id.trans_mode)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RadioGroup group = (RadioGroup)findViewById(R.id.trans_color);
						CheckBox  mode   = (CheckBox)v;
						// The colour choice only applies in transparent mode, so it is shown only
						// while the box is checked.
						if( mode.isChecked() ) group.setVisibility(View.VISIBLE);
						else                   group.setVisibility(View.GONE);
					} 
				}
		);
		((Button)findViewById(R.id.ok)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishConfigure();
					}
				}
		);

		final WidgetMsgDataSource ds = new WidgetMsgDataSource(this);
		ds.open();
		final List<WidgetMsg> listData = ds.getAllData();
		ds.close();

		// With no message rows the countdown type has nothing to show, so its option is hidden.
		if( listData==null || listData.size()==0 ) {
			((RadioButton)findViewById(R.id.countdown)).setVisibility(View.GONE);
		} else {
			final WidgetListAdapter adapter = new WidgetListAdapter(this, listData);
			final ListView list = (ListView)findViewById(R.id.widget_list);
			list.setAdapter(adapter);
			list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			// The first row starts checked and msg_id matches it, so pressing OK without
			// touching the list saves a valid entry.
			list.setItemChecked(0, true);
			msg_id = listData.get(0).getId(); 

			list.setOnItemClickListener(
				      new AdapterView.OnItemClickListener() {
				        @Override
				        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				        	// The adapter was built from listData, so a row position is also the
				        	// index into listData.
				        	msg_id = listData.get(position).getId();
				        }
				      });
			fitListViewHeight(list, adapter);
		}

		// タイマーは１つまで
		Boolean timer_used = false;
		// Scans WidgetProvider4 widgets first and only falls through to WidgetProvider2 widgets
		// when none of the first set is a timer.
		AppWidgetManager widgetManager4 = AppWidgetManager.getInstance(this);
		final int[] appWidgetIds = widgetManager4.getAppWidgetIds(new ComponentName(this, WidgetProvider4.class));
		for (int appWidgetId : appWidgetIds) {
			int type = WidgetConfigure.loadSettings(WidgetConfigure.this, appWidgetId);
			// 3 is the code finishConfigure stores for the timer option.
			if( type == 3 ) {
				((RadioButton)findViewById(R.id.timer)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.message2)).setVisibility(View.GONE);
				timer_used = true;
				break;
			}
		}
		if( !timer_used ) {
			AppWidgetManager widgetManager2 = AppWidgetManager.getInstance(this);
			final int[] appWidgetIds2 = widgetManager2.getAppWidgetIds(new ComponentName(this, WidgetProvider2.class));
			for (int appWidgetId : appWidgetIds2) {
				int type = WidgetConfigure.loadSettings(WidgetConfigure.this, appWidgetId);
				if( type == 3 ) {
					((RadioButton)findViewById(R.id.timer)).setVisibility(View.GONE);
					((TextView)findViewById(R.id.message2)).setVisibility(View.GONE);
					break;
				}
			}
		}
	}

	/**
	 * Maps the radio buttons to a type code: both gives 0, plan 1, countdown 2, timer 3, and 0 if
	 * none of them is checked. The colour is 0 when not transparent, 2 for black and 1 for any
	 * other transparent choice.
	 */
	private void finishConfigure() {
		int type = 0;
		int color = 0;
		if( !((RadioButton)findViewById(R.id.both)).isChecked() ) {
			if(((RadioButton)findViewById(R.id.plan)).isChecked()) type = 1;
			else if(((RadioButton)findViewById(R.id.countdown)).isChecked()) type = 2;
			else if(((RadioButton)findViewById(R.id.timer)).isChecked()) type = 3;
		}

		Boolean trans = false;
		if( ((CheckBox)findViewById(R.id.trans_mode)).isChecked() ) {
			trans = true;
			if( ((RadioButton)findViewById(R.id.black)).isChecked() ) {
				color = 2;
			} else {
				color = 1;
			}
		}

		// Settings are saved before the redraw so that the providers read the new values for this
		// widget.
		saveSettings(this, mAppWidgetId, type, trans, color, msg_id);
		new Widget().updateAllWidgets(this);

		WidgetTimer timer = new WidgetTimer();
		timer.setAlarm(this, mAppWidgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		resultValue.putExtra("TYPE", 3);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	/**
	 * Writes four keys per widget; for widget 7 they are "prefix_7" (type), "widget_7" (message
	 * id), "trans_mode_7" and "trans_color_7". commit writes synchronously, so a read right after
	 * sees the values.
	 */
	static void saveSettings(Context context, int appWidgetId, int type, Boolean trans, int color, int widget) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.putInt(PREF_PREFIX_KEY + appWidgetId, type);
		prefs.putInt(PREF_WIDGET_KEY + appWidgetId, widget);
		prefs.putBoolean("trans_mode" + "_" + appWidgetId, trans);
		prefs.putInt("trans_color" + "_"+ appWidgetId, color);
		prefs.commit();
	}

	/**
	 * Removes the same four keys that saveSettings writes; keys that were never written are simply
	 * absent.
	 */
	public static void deleteWidget(Context context, int appWidgetId) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		prefs.remove(PREF_WIDGET_KEY + appWidgetId);
		prefs.remove(PREF_PREFIX_KEY + appWidgetId);
		prefs.remove("trans_mode" + "_" + appWidgetId);
		prefs.remove("trans_color" + "_" + appWidgetId);
		prefs.commit();
	}

	/**
	 * Returns the stored type code, or 0 for a widget that was never configured.
	 */
	static int loadSettings(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_PREFIX_KEY + appWidgetId, 0);
	}

	/**
	 * Returns the stored message id, or 0 when none was saved.
	 */
	public static int loadWidget(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_WIDGET_KEY + appWidgetId, 0);
	}

	/**
	 * Defaults to false, so an unconfigured widget draws with the opaque layouts.
	 */
	static Boolean isTransMode(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean("trans_mode" + "_" + appWidgetId, false);
	}

	/**
	 * Defaults to 0, the same code finishConfigure stores when transparent mode is off.
	 */
	static int loadTransColor(Context context, int appWidgetId) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt("trans_color" + "_"+ appWidgetId, 0);
	}

	// 全行が入るようにListViewの高さを設定
	void fitListViewHeight(ListView myListView, WidgetListAdapter adapter) {
	  if (adapter == null) return;
	  int totalHeight = 0;
	  for (int i = 0; i < adapter.getCount(); i++) {
	    // A null convertView makes the adapter build a fresh row for each position, so every row
	    // is measured on its own.
	    View listItem = adapter.getView(i, null, myListView);
	    // A spec of 0 equals MeasureSpec UNSPECIFIED with size 0, so each row reports its natural
	    // height.
	    listItem.measure(0, 0); 
	    totalHeight += listItem.getMeasuredHeight();
	  }
	  ViewGroup.LayoutParams params = myListView.getLayoutParams();
	  // Sizes the list to show every row without scrolling, e.g. three rows of 40px with a 2px
	  // divider give 120 + 2*2 = 124.
	  params.height = totalHeight  + myListView.getDividerHeight() * (adapter.getCount() - 1);
	  myListView.setLayoutParams(params);
	}

}
