/*
 * Shows a day's plans as rows in a home-screen widget list. The service reads the display settings
 * and the date from the intent extras and hands them to a new factory. The factory's
 * onDataSetChanged loads the day's plans into the shared plans list, which getCount and getViewAt
 * then read. Each row looks up its plan's subject to pick a coloured text view for the subject
 * name, and adds the memo, the start time and a click intent.
 */
package jp.melvono.hiron.StudyManager;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;

public class ListViewAppWidgetRemoteViewsService extends RemoteViewsService {
	
	private static final String LOG_TAG = "HIRON";
	
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Log.v(LOG_TAG, "RemoteViewsFactory#onGetViewFactory() : Hello");
		
		ListViewAppWidgetRemoteViewsFactory factory = new ListViewAppWidgetRemoteViewsFactory();
		// Missing extras fall back to plain mode, a transparent colour, and 0 for today and week.
		// setData is called only here, so these values stay fixed for the factory's whole life.
		factory.setData(intent.getBooleanExtra("trans_mode", false),
				intent.getIntExtra("trans_color", Color.TRANSPARENT),
				intent.getIntExtra("today", 0),
				intent.getIntExtra("week", 0)
				);
		
		Log.v("TRANS", "RemoteViewsFactory#onGetViewFactory() : Bye");
		return factory;
	}
	
	/**
	 * ListViewのアダプタ
	 *
	 */
	class ListViewAppWidgetRemoteViewsFactory implements RemoteViewsFactory {
		
		/**
		 * Each onDataSetChanged replaces this list. getCount treats a null list as empty.
		 */
		private List<Time> plans = new ArrayList<Time>();
		private Boolean trans_mode = false;
		private int trans_color = Color.TRANSPARENT;
		int today;
		int week;
		
		public void setData(Boolean trans_mode, int trans_color, int today, int week) {
			Log.v("TRANS", "RemoteViewsFactory#setData() : Hello");
			this.trans_mode = trans_mode;
			this.trans_color = trans_color;
			this.today = today;
			this.week = week;
			Log.v("TRANS", "RemoteViewsFactory#setData() : Bye");
		}
		
		@Override
		public void onCreate() {
		}
		
		@Override
		public void onDataSetChanged() {
			//指定した日付の予定を抽出
			plans.clear();
			TimeDataSource datasource = new TimeDataSource(getApplicationContext());
			datasource.open();
			// today and week go straight to getTodaysPlansOnly, and the returned list replaces the
			// cleared one.
			plans = datasource.getTodaysPlansOnly(today, week);
			datasource.close();
			
		}
		
		@Override
		public void onDestroy() {
		}
		
		@Override
		public int getCount() {
			return plans != null ? plans.size() : 0;
		}
		
		@Override
		public RemoteViews getViewAt(int position) {
			int resId;
			// trans_mode picks one of two layouts. Both need the memo, time and planTextView0 to
			// planTextView19 ids used below.
			if (trans_mode) {
				resId = R.layout.widget_plan_listview_tcolor;
			} else {
				resId = R.layout.widget_plan_listview_color;
			}
			RemoteViews remoteView = new RemoteViews(getApplicationContext().getPackageName(), resId);
			// A position past the end of the list returns the bare layout with nothing filled in.
			if (plans.size() > position) {
				Time time = plans.get(position);
				if (time.getMemo() != null && time.getMemo().length() > 0) {
					remoteView.setViewVisibility(R.id.memoLayout, View.VISIBLE);
				} else {
					remoteView.setViewVisibility(R.id.memoLayout, View.GONE);
				}
				
				// The subject is read once per row, opening and closing its data source each time.
				SubjectDataSource d_subject = new SubjectDataSource(getApplicationContext());
				d_subject.open();
				Subject subject = d_subject.getSubjectInfo(time.getSubjectId());
				d_subject.close();
				
				if (subject != null) {
					// Any exception in this block is dropped, and the row is returned as far as it
					// was filled.
					try {
						// ColorResource.getPlanView maps the subject's colour to one of the plan
						// text views, and that view receives the subject name.
						int vId = ColorResource.getPlanView(subject.getColor());
						remoteView.setTextViewText(vId, subject.getName());
						// A plan stored without a memo (null) gets no memo text, as above.
						if (time.getMemo() != null && time.getMemo().length() > 0) {
							remoteView.setTextViewText(R.id.memoTextView, time.getMemo());
							remoteView.setViewVisibility(R.id.memoTextView, View.VISIBLE);
						}
						// All twenty plan views are hidden first and only vId is shown afterwards,
						// so each row shows a single coloured name. Reversing these two steps
						// would hide the name.
						resetViewVisibility(remoteView);
						remoteView.setViewVisibility(vId, View.VISIBLE);
						
						// An empty start time leaves the time view with its layout text. Otherwise
						// a trailing "～" is added to mark a start time.
						if (time.getStime().length() > 0) {
							remoteView.setTextViewText(R.id.timeTextView, time.getStime() + "～");
						}
						
						// Only trans_color 2 switches the time and memo text to main_forground.
						// Any other value, including the TRANSPARENT default, keeps the layout
						// colours.
						switch (trans_color) {
						case 2:
							remoteView.setTextColor(R.id.timeTextView,
									getApplicationContext().getResources().getColor(R.color.main_forground));
							remoteView.setTextColor(R.id.memoTextView,
									getApplicationContext().getResources().getColor(R.color.main_forground));
							break;
						default:
							break;
						}
						// The fill-in intent carries today's date and widget_type 1. RemoteViews
						// merges it into the click template set on the list, and tapping the memo,
						// the time or the name all send the same extras.
						Intent intent = new Intent();
						intent.putExtra("widget_start", today);
						intent.putExtra("widget_type", 1);
						remoteView.setOnClickFillInIntent(R.id.memoTextView, intent);
						remoteView.setOnClickFillInIntent(R.id.timeTextView, intent);
						remoteView.setOnClickFillInIntent(vId, intent);
						
						Log.v("TEST", "getViewAt:" + time.getId());
						
					} catch (Exception e) {
						
					}
				}
			}
			
			return remoteView;
		}
		
		private void resetViewVisibility(RemoteViews remoteView) {
			remoteView.setViewVisibility(R.id.planTextView0, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView1, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView2, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView3, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView4, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView5, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView6, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView7, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView8, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView9, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView10, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView11, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView12, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView13, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView14, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView15, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView16, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView17, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView18, View.GONE);
			remoteView.setViewVisibility(R.id.planTextView19, View.GONE);
		}
		
		@Override
		public RemoteViews getLoadingView() {
			// Returning null lets the widget host show its default loading view.
			return null;
		}
		
		@Override
		public int getViewTypeCount() {
			// Every row of one factory uses the same layout, because trans_mode is fixed, so one
			// view type is enough.
			return 1;
		}
		
		/**
		 * The position doubles as the id, so ids shift when the list changes; hasStableIds()
		 * therefore reports false.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
	}
}
