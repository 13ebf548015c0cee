/*
 * Renders the app's home-screen widgets and drives their live timer and stopwatch displays.
 * drawWidgetContents works out the study day and loads that day's plans and the next stored
 * target. It then fills the caller's RemoteViews with a plan list, a countdown or a no-plan view,
 * depending on a widget type code. For type 3 it first hands control to onUpdateTimer or
 * onUpdateSW when the saved preferences mark one as running. Those two methods build and push
 * their own RemoteViews, and through callAlarm they re-arm a broadcast about a second later while
 * running, or cancel it once the timer runs out or is paused. The fields timer_use and
 * timer_no_use are shared by all three drawing methods, and each method sets them before reading
 * them.
 */
package jp.melvono.hiron.StudyManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.database.WidgetMsg;
import jp.melvono.hiron.StudyManager.database.WidgetMsgDataSource;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.StatusBar;
import jp.melvono.hiron.StudyManager.util.Vibragtor;

/**
 * Keeps no per-widget state: everything the drawing methods need arrives as parameters or comes
 * from MyPref and the databases, apart from the timer-container fields below.
 */
public class WidgetBaseProvider extends AppWidgetProvider {

    /**
     * Alarm ids for callAlarm: TIMER selects TimerBroadcastReceiver, and any other value selects
     * StopwatchBroadcastReceiver.
     */
    private static int TIMER = 1;
    private static int STOPWATCH = 2;

    /**
     * Container for the small target countdown strip; it is emptied and refilled on each non-timer
     * draw.
     */
    int madeato_id = R.id.madeato;
    /**
     * Of the two timer containers, timer_use is the one shown and timer_no_use the one hidden.
     * R.id.timer goes with the transparent styles and R.id.timer_white with the others; these
     * initial values are overwritten before they are read.
     */
    int timer_use = R.id.timer;
    int timer_no_use = R.id.timer_white;

    /**
     * ウィジェットの内容を描画する
     */
    public void drawWidgetContents(Context context, RemoteViews remoteViews, int view_id, AppWidgetManager appWidgetManager, int appWidgetId,
                                   int noPlanLayout, int madeatoLayout, int type, int msg_id, Boolean trans_mode, int trans_color){

        // trans_mode picks the transparent container R.id.timer, otherwise R.id.timer_white, and
        // the other one is hidden at once. type is a code: 3 may show a running timer or
        // stopwatch, 0 and 3 show the countdown strip plus plans, 2 shows the target chosen by
        // msg_id, and 1 shows plans only.
        if (!trans_mode) {
            timer_use = R.id.timer_white;
            timer_no_use = R.id.timer;
        } else {
            timer_use = R.id.timer;
            timer_no_use = R.id.timer_white;
        }
        remoteViews.setViewVisibility(timer_no_use, View.GONE);
        TimeDataSource timeDataSource = new TimeDataSource(context);
        SubjectDataSource subjectDataSource = new SubjectDataSource(context);
        // The time source is opened first; if the subject source then fails to open, the time
        // source is closed before returning. In both failure cases nothing is pushed to the
        // widget.
        try {
            timeDataSource.open();
        } catch (SQLException e) {
            return;
        }
        try {
            subjectDataSource.open();
        } catch (SQLException e) {
            timeDataSource.close();
            return;
        }

        Calendar calendar = Calendar.getInstance();

        /* 今日の勉強データ取得 */
        if( calendar.get(Calendar.HOUR_OF_DAY) < MyPref.loadUpdateHour(context)){
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        // today is the study day packed as a YYYYMMDD integer, so comparing it with stored target
        // dates is a plain integer comparison.
        int today = Integer.parseInt(String.format("%4d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)));

        // Converts Calendar's Sunday=1..Saturday=7 into Monday=1..Sunday=7: Sunday becomes 8 and
        // then 7, and Monday (2) becomes 1.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.SUNDAY) dayOfWeek = 8;
        int week = dayOfWeek - 1;
        List<Time> times = timeDataSource.getTodaysPlansOnly(today, week);

        // Only the time source is closed here. The subject source stays open because the pre-ICS
        // plan loop looks up subjects; each explicit return after this point closes it.
        timeDataSource.close();

        /* 画面をタッチした時に開くアプリ指定 */
        Intent intent = new Intent(context, WeekCalendarActivity.class);
        intent.putExtra("widget_start", today);
        intent.putExtra("widget_type",type);
        // Using appWidgetId as the request code keeps a separate PendingIntent for each widget.
        // Without it, FLAG_UPDATE_CURRENT would overwrite another widget's widget_start and
        // widget_type extras, because Intent equality ignores extras.
        PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The same tap target is attached to every area the later branches may show, because which
        // of them ends up visible depends on the type and the data.
        remoteViews.setOnClickPendingIntent(R.id.widget_calendar, pending);
        remoteViews.setOnClickPendingIntent(R.id.widget_fill_calendar, pending);
        remoteViews.setOnClickPendingIntent(R.id.madeato, pending);
        remoteViews.setOnClickPendingIntent(R.id.timer, pending);
        remoteViews.setOnClickPendingIntent(R.id.timer_white, pending);
        remoteViews.setOnClickPendingIntent(R.id.widget_title, pending);


        // visible becomes true only when onUpdateTimer or onUpdateSW has drawn and pushed its own
        // RemoteViews. In that case the rest of this method is skipped and remoteViews is never
        // pushed.
        Boolean visible = false;
        remoteViews.setViewVisibility(R.id.widget_title, View.VISIBLE);
        if (trans_mode) {
            if (trans_color == 1)
                remoteViews.setTextColor(R.id.widget_title, context.getResources().getColor(R.color.main_background));
        }
        // A timer flagged 1 is drawn before a stopwatch is checked. A flag of 0 means a run has
        // ended: its alarm is cancelled (run false), the title is reset and the status is saved as
        // -1. Because the branches are chained, at most one of the two 0 branches runs per draw.
        if(type == 3) {
            try {
                int timer = MyPref.loadTimerWorking(context);
                int sw = MyPref.loadStopwatchWorking(context);
                if (timer == 1) {
                    // active is false here, so this redraw attaches no timer tap intent and starts
                    // no alarm sound even if the time has run out. prev_min -1 marks that no
                    // earlier minute is known.
                    visible = onUpdateTimer(context, appWidgetManager, appWidgetId, view_id,
                            MyPref.loadStartTime(context), MyPref.loadTimerStatus(context), false, trans_color, -1);
                } else if (sw == 1) {
                    visible = onUpdateSW(context, appWidgetManager, appWidgetId, view_id,
                            MyPref.loadStopwatchTime(context), MyPref.loadStopwatchStatus(context), false, trans_color, -1);
                }
                else if (timer == 0) {
                    callAlarm(context, TIMER, appWidgetId, remoteViews, view_id, 0, false, -1, trans_color, -1);
                    remoteViews.setTextViewText(R.id.widget_title, context.getString(R.string.todays_plan));
                    MyPref.saveTimerStatus(context, -1);
                }
                else if(sw == 0) {
                    callAlarm(context, STOPWATCH, appWidgetId, remoteViews, view_id, 0, false, -1, trans_color, -1);
                    remoteViews.setTextViewText(R.id.widget_title, context.getString(R.string.todays_plan));
                    MyPref.saveStopwatchStatus(context, -1);
                }
                else {
                    remoteViews.setTextViewText(R.id.widget_title, context.getString(R.string.todays_plan));
                }
            } catch (Exception e) {
                // Any failure while reading preferences or drawing the timer closes the subject
                // source and ends the draw without pushing remoteViews.
                subjectDataSource.close();
                return;
            }
        }

        if( visible == false) {

            // Hides both timer containers and shows the countdown strip, undoing an earlier timer
            // draw that hid the plan areas.
            remoteViews.setViewVisibility(timer_use,View.GONE);
            remoteViews.setViewVisibility(timer_no_use,View.GONE);
            remoteViews.setViewVisibility(madeato_id,View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                remoteViews.setViewVisibility(R.id.listview, View.VISIBLE);
            }
            // Removes children added by an earlier draw, so the strip is not stacked twice when
            // the same views are updated again.
            remoteViews.removeAllViews(madeato_id);
            if (type == 0 || type == 3) {
                RemoteViews remoteViews3;
                try {

                    WidgetMsgDataSource widgetMsgDataSource = new WidgetMsgDataSource(context);
                    widgetMsgDataSource.open();
                    widgetMsgDataSource.check();
                    WidgetMsg msg = widgetMsgDataSource.getNaxtData(today);
                    widgetMsgDataSource.close();

                    // The strip is filled only when the next stored target falls on the study day
                    // or later. With no target, or one already past, madeato stays visible but
                    // empty.
                    if (msg != null && msg.getDate() >= today) {
                        Calendar calendar_to = Calendar.getInstance();
                        calendar_to.set(Calendar.YEAR, Integer.parseInt(String.valueOf(msg.getDate()).substring(0, 4)));
                        calendar_to.set(Calendar.MONTH, Integer.parseInt(String.valueOf(msg.getDate()).substring(4, 6)) - 1);
                        calendar_to.set(Calendar.DATE, Integer.parseInt(String.valueOf(msg.getDate()).substring(6, 8)));
                        long to = calendar_to.getTime().getTime();
                        long from = calendar.getTime().getTime();
                        // Whole days from the study day to the target. calendar_to keeps the
                        // current time of day with only year, month and day replaced, so the gap
                        // is close to a whole number of days and the cast truncates it. A target
                        // three days ahead gives 3, and a target on the study day gives 0.
                        int diff = (int) ((to - from) / 1000.0 / 60 / 60 / 24);
                        int layoutResId = R.layout.widget_madeato_small;
                        if (trans_mode) {
                            layoutResId = R.layout.widget_madeato_tsmall;
                        }
                        // The tsmall layout is the transparent variant of the strip.
                        remoteViews3 = new RemoteViews(context.getPackageName(), layoutResId);
                        remoteViews3.setTextViewText(R.id.target, msg.getTarget());
                        remoteViews3.setTextViewText(R.id.date, String.valueOf(diff));
                        if (trans_mode) {
                            // trans_color 1 turns the strip's texts white and gives the day count
                            // the main_background colour; other values keep the layout's colours.
                            if (trans_color == 1) {
                                remoteViews3.setTextColor(R.id.target, Color.WHITE);
                                remoteViews3.setTextColor(R.id.date, context.getResources().getColor(R.color.main_background));
                                remoteViews3.setTextColor(R.id.widget_message1, Color.WHITE);
                                remoteViews3.setTextColor(R.id.widget_message2, Color.WHITE);
                                remoteViews3.setTextColor(R.id.widget_message3, Color.WHITE);
                            }
                        }
                        remoteViews.addView(madeato_id, remoteViews3);
                    }
                } catch (Exception e) {
                    subjectDataSource.close();
                    return;
                }
            }
            // Clears both plan containers for the same reason as the strip: each draw adds its
            // children again from scratch.
            remoteViews.removeAllViews(R.id.widget_calendar);
            remoteViews.removeAllViews(R.id.widget_fill_calendar);
            // The fill area is always used for type 2, and for types 0 and 3 only when the study
            // day has no plans. Otherwise the plan branches further down are used.
            if (type == 2 || ((type == 0 || type == 3) && times.size() == 0)) {
                try {
                    WidgetMsgDataSource widgetMsgDataSource = new WidgetMsgDataSource(context);
                    widgetMsgDataSource.open();
                    widgetMsgDataSource.check();
                    WidgetMsg msg = null;
                    // Type 2 shows the target saved under this widget's msg_id; the other types
                    // show the next target from today on.
                    if(type == 2){
                        msg = widgetMsgDataSource.getData(msg_id);
                    }else{
                        msg = widgetMsgDataSource.getNaxtData(today);
                    }
                    widgetMsgDataSource.close();

                    // A missing target, or one dated before today, counts as having nothing to
                    // count down to.
                    if (msg == null || msg.getDate() < today) {
                        // For type 2, the title and fill text set apart a past target (its name
                        // plus a closing message) from no target at all (a generic title plus a
                        // prompt to set a date).
                        if(type == 2){
                            RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), noPlanLayout);
                            if(msg != null){
                                remoteViews.setTextViewText(R.id.widget_title, msg.getTarget());
                                remoteViews2.setTextViewText(R.id.timeTextView, "お疲れ様でした！");
                            }else {
                                remoteViews.setTextViewText(R.id.widget_title, "勉強時間管理");
                                remoteViews2.setTextViewText(R.id.timeTextView, "試験日を設定\nしてください");
                            }
                            remoteViews.addView(R.id.widget_fill_calendar, remoteViews2);
                            // Showing the fill area hides both the plan container and the list, so
                            // only one of them is visible.
                            remoteViews.setViewVisibility(R.id.widget_fill_calendar, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.widget_calendar, View.GONE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                remoteViews.setViewVisibility(R.id.listview, View.GONE);
                            }
                        }else{
                            // The other types fall back to the caller's no-plan layout. In
                            // transparent mode the title is hidden; otherwise it gets the generic
                            // text.
                            RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), noPlanLayout);
                            remoteViews.addView(R.id.widget_fill_calendar, remoteViews2);
                            remoteViews.setViewVisibility(R.id.widget_fill_calendar, View.VISIBLE);
                            remoteViews.setViewVisibility(R.id.widget_calendar, View.GONE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                remoteViews.setViewVisibility(R.id.listview, View.GONE);
                            }
                            if (trans_mode) {
                                remoteViews.setViewVisibility(R.id.widget_title, View.INVISIBLE);
                            } else {
                                remoteViews.setTextViewText(R.id.widget_title, "勉強時間管理");
                            }
                        }
                    } else {
                        RemoteViews remoteViews2;
                        // In transparent mode WidgetProvider4 (recognised by the widget_noplan2t
                        // layout it passes) gets its title hidden, so the target text shows only in
                        // the child view.
                        if (trans_mode && noPlanLayout == R.layout.widget_noplan2t) {
                            remoteViews.setViewVisibility(R.id.widget_title, View.INVISIBLE);
                        } else {

                            if (msg.getDate() >= today) {
                                remoteViews.setTextViewText(R.id.widget_title, msg.getTarget() + "まで");
                            }

                        }
                        // madeatoLayout is the caller's countdown layout. It receives the target
                        // name and a day count computed the same way as for the strip.
                        remoteViews2 = new RemoteViews(context.getPackageName(), madeatoLayout);
                        remoteViews2.setTextViewText(R.id.target, msg.getTarget());


                        Calendar calendar_to = Calendar.getInstance();
                        calendar_to.set(Calendar.YEAR, Integer.parseInt(String.valueOf(msg.getDate()).substring(0, 4)));
                        calendar_to.set(Calendar.MONTH, Integer.parseInt(String.valueOf(msg.getDate()).substring(4, 6)) - 1);
                        calendar_to.set(Calendar.DATE, Integer.parseInt(String.valueOf(msg.getDate()).substring(6, 8)));

                        long to = calendar_to.getTime().getTime();
                        long from = calendar.getTime().getTime();

                        // The same truncated whole-day difference is used: a target ten days after
                        // the study day yields 10.
                        int diff = (int) ((to - from) / 1000.0 / 60 / 60 / 24);
                        remoteViews2.setTextViewText(R.id.date, String.valueOf(diff));
                        if (trans_mode) {
                            if (trans_color == 1) {
                                remoteViews2.setTextColor(R.id.target, Color.WHITE);
                                remoteViews2.setTextColor(R.id.widget_message1, Color.WHITE);
                                remoteViews2.setTextColor(R.id.date, context.getResources().getColor(R.color.main_background));
                                remoteViews2.setTextColor(R.id.widget_message2, Color.WHITE);
                                remoteViews2.setTextColor(R.id.widget_message3, Color.WHITE);
                            }
                        }
                        remoteViews.addView(R.id.widget_fill_calendar, remoteViews2);
                        remoteViews.setViewVisibility(R.id.widget_fill_calendar, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_calendar, View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            remoteViews.setViewVisibility(R.id.listview, View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // A database or parse failure here ends the draw without pushing. substring
                    // throws if a stored date has fewer than eight digits.
                    subjectDataSource.close();
                    return;
                }
            } else if (type == 1 && times.size() == 0) {

                // Type 1 with no plans shows only the no-plan layout; no target lookup is made.
                RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), noPlanLayout);

                remoteViews.addView(R.id.widget_fill_calendar, remoteViews2);
                remoteViews.setViewVisibility(R.id.widget_fill_calendar, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_calendar, View.GONE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    remoteViews.setViewVisibility(R.id.listview, View.GONE);
                }
                if (trans_mode) {
                    remoteViews.setViewVisibility(R.id.widget_title, View.INVISIBLE);
                }
            } else {
                // From ICS on, plans are shown through a collection adapter.
                // ListViewAppWidgetRemoteViewsService receives the style, study day and weekday as
                // extras, so the plans loaded above serve here only for the emptiness checks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    remoteViews.setViewVisibility(R.id.listview, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.widget_fill_calendar, View.GONE);
                    Intent listintent = new Intent(context, ListViewAppWidgetRemoteViewsService.class);
                    listintent.putExtra("trans_mode", trans_mode);
                    listintent.putExtra("trans_color", trans_color);
                    listintent.putExtra("today", today);
                    listintent.putExtra("week", week);
                    // Putting the extras into the data URI makes intents with different extras
                    // compare unequal, because Intent equality ignores extras but includes data.
                    // Without it, the system could reuse an adapter built for another widget or
                    // another day.
                    listintent.setData(Uri.parse(listintent.toUri(Intent.URI_INTENT_SCHEME)));
                    remoteViews.setRemoteAdapter(R.id.listview, listintent);
                    // Asks the host to reload the list, so a new study day or edited plans show up
                    // instead of cached rows.
                    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listview);
                    Intent intent2 = new Intent(context, WeekCalendarActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The row click template uses -appWidgetId as its request code, so it does not
                    // collide with the header PendingIntent created above for the same activity
                    // with appWidgetId.
                    remoteViews.setPendingIntentTemplate(R.id.listview, PendingIntent.getActivity(context, -appWidgetId, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
                } else {
                    // Before ICS there is no collection adapter, so each plan becomes a child view
                    // of widget_calendar. Plans whose subject is not found are skipped.
                    for (int i = 0; i < times.size(); i++) {
                        Time t = times.get(i);
                        RemoteViews remoteViews2;
                        int color;
                        Subject s = subjectDataSource.getSubjectInfo(t.getSubjectId());
                        if (s != null) {
                            try {
                                color = s.getColor();
                                int resId;
                                // A plan with a non-empty memo uses the full plan layout; one
                                // without a memo uses the _wrap variant.
                                if (t.getMemo() != null && t.getMemo().length() > 0) {
                                    resId = trans_mode ? R.layout.widget_plan_tcolor : R.layout.widget_plan_color;
                                } else {
                                    resId = trans_mode ? R.layout.widget_plan_tcolor_wrap : R.layout.widget_plan_color_wrap;
                                }
                                remoteViews2 = new RemoteViews(context.getPackageName(), resId);
                                // ColorResource maps the subject colour to a view id inside the
                                // plan layout. That view is made visible and carries the subject
                                // name.
                                int res = ColorResource.getPlanView(color);
                                remoteViews2.setViewVisibility(res, View.VISIBLE);
                                // The start time gets a trailing 〜 only when one is set; otherwise
                                // the layout's default text stays.
                                if (t.getStime().length() > 0)
                                    remoteViews2.setTextViewText(R.id.timeTextView, t.getStime() + "〜");
                                remoteViews2.setTextViewText(R.id.memoTextView, t.getMemo());
                                remoteViews2.setTextViewText(res, s.getName());
                                // trans_color 2 recolours the time and memo texts with
                                // main_forground.
                                if (trans_color == 2) {
                                    remoteViews2.setTextColor(R.id.timeTextView, context.getResources().getColor(R.color.main_forground));
                                    remoteViews2.setTextColor(R.id.memoTextView, context.getResources().getColor(R.color.main_forground));
                                }
                                remoteViews.addView(R.id.widget_calendar, remoteViews2);
                                remoteViews.setViewVisibility(R.id.widget_calendar, View.VISIBLE);
                                remoteViews.setViewVisibility(R.id.widget_fill_calendar, View.GONE);
                            } catch (Exception e) {
                                // A failure on any row ends the whole draw, including rows already
                                // added, and nothing is pushed.
                                subjectDataSource.close();
                                return;
                            }
                        }
                    }
                }
                // The plans title is set only when there are plans; otherwise the title keeps
                // whatever the earlier steps gave it.
                if (times.size() > 0) {
                    remoteViews.setTextViewText(R.id.widget_title, "本日の勉強予定");
                }
            }

            // Pushes everything built above in one update. This point is reached only when no
            // timer or stopwatch took over.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
        subjectDataSource.close();
        return;
    }


    /**
     * Draws the countdown timer into a new RemoteViews for view_id, swapping the plan areas for
     * the timer container, and pushes it itself. It then re-arms or cancels the one-second tick
     * through callAlarm. run tells whether the time left is measured from now or from the saved
     * stop time. active, when true, attaches the tap intent and starts the alarm sound on expiry;
     * drawWidgetContents passes false. The method returns true whenever it finishes, which makes
     * drawWidgetContents skip its own drawing.
     */
    public Boolean onUpdateTimer(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int view_id, long end_time,
                              Boolean run, Boolean active, int trans_color, int prev_min) {

        int remain;
        remain = 0;
        int timerres;
        // The style follows trans_color, not trans_mode: any positive value picks the transparent
        // timer layout and container.
        if (trans_color > 0) {
            timer_use = R.id.timer;
            timer_no_use = R.id.timer_white;
            timerres = R.layout.widget_ttimer;
        } else {
            timer_use = R.id.timer_white;
            timer_no_use = R.id.timer;
            timerres = R.layout.widget_timer;
        }
        // The RemoteViews is built from scratch, so anything set on the caller's views in
        // drawWidgetContents, such as tap intents, is not part of this update.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), view_id); // レイアウトXMLを設定
        RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), timerres); // レイアウトXMLを設定
        // Both containers are emptied before the digits are added, so the previous tick's digits
        // do not pile up.
        remoteViews.removeAllViews(timer_use);
        remoteViews.removeAllViews(timer_no_use);
        remoteViews.setViewVisibility(timer_use, View.VISIBLE);
        remoteViews.setViewVisibility(timer_no_use, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_calendar, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_fill_calendar, View.GONE);
        remoteViews.setViewVisibility(R.id.madeato, View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            remoteViews.setViewVisibility(R.id.listview, View.GONE);
        }
        if (trans_color == 1) {
            remoteViews.setTextColor(R.id.widget_title, context.getResources().getColor(R.color.main_background));
        } else if (trans_color == 2) {
            remoteViews2.setTextColor(R.id.hour, context.getResources().getColor(R.color.main_forground));
            remoteViews2.setTextColor(R.id.hour_coron, context.getResources().getColor(R.color.main_forground));
            remoteViews2.setTextColor(R.id.minute, context.getResources().getColor(R.color.main_forground));
            remoteViews2.setTextColor(R.id.minute_coron, context.getResources().getColor(R.color.main_forground));
            remoteViews2.setTextColor(R.id.second, context.getResources().getColor(R.color.main_forground));
        }
        long time;

        if (run) {
            time = System.currentTimeMillis();
            // end_time is the timer's end time in wall-clock ms, so remain is the time left.
            // When paused, the saved stop time replaces "now". The int cast limits this to about
            // 24.8 days.
            remain = (int) (end_time - time);
        } else {
            time = MyPref.loadStopTime(context);
            remain = (int) (end_time - time);
        }

        if (active) {
            Intent intentS = new Intent(context, WeekCalendarActivity.class);
            intentS.putExtra("widget_start", 1);
            intentS.putExtra("widget_type", 3);
            PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intentS, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(timer_use, pending);
        }
        // When the remaining time goes negative, the display stops at 00 00 and a notification is
        // posted. The tick is cancelled by passing run false, so no further tick is scheduled from
        // here.
        if (remain < 0) {
            if (active) {
                musicOn(context, appWidgetId);
            }
            remoteViews2.setTextViewText(R.id.minute, "00");
            remoteViews2.setTextViewText(R.id.second, "00");
            remoteViews.addView(timer_use, remoteViews2);
            remoteViews.setTextViewText(R.id.widget_title, "タイマー終了");

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            callAlarm(context, TIMER, appWidgetId, remoteViews, view_id, end_time, false, 0, trans_color, -1);
            StatusBar statusBar = new StatusBar();
            statusBar.show(context, TimerActivity.class, 0, "タイマー", "終了！お疲れ様でした。");

        } else if (remain >= 0) {

            // Splits the milliseconds left into hours, minutes and seconds with integer division:
            // 3,725,000 ms gives 1 h, 2 min and 5 s. The hour and its colon are filled only when
            // at least one hour is left, so shorter times show as mm:ss.
            int hour = remain / 1000 / 60 / 60;
            int minute = (remain - hour * 60 * 60 * 1000) / 1000 / 60;
            int second = (remain - hour * 60 * 60 * 1000 - minute * 60 * 1000) / 1000;

            if (hour > 0) {
                remoteViews2.setTextViewText(R.id.hour, String.valueOf(hour));
                remoteViews2.setTextViewText(R.id.hour_coron, ":");
            }
            remoteViews2.setTextViewText(R.id.minute, String.format("%1$02d", minute));
            remoteViews2.setTextViewText(R.id.second, String.format("%02d", second));
            remoteViews.addView(timer_use, remoteViews2);

            remoteViews.setTextViewText(R.id.widget_title, "タイマー動作中");

            StatusBar statusBar = new StatusBar();
            // StatusBar receives the previous tick's minute (prev_min, or -1 when unknown) and the
            // current time parts. The current minute is passed on below as the next tick's
            // prev_min.
            statusBar.timerCheck(context, prev_min, hour, minute, second);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // If run is false, the timer is paused and callAlarm cancels the tick instead of
            // re-arming it.
            callAlarm(context, TIMER, appWidgetId, remoteViews, view_id, end_time, run, remain, trans_color, minute);
        }
        return true;
    }

    /**
     * Stopwatch counterpart of onUpdateTimer, with the same layout, colour and tap handling. It
     * counts up and has no end state. start_time must be on the SystemClock.elapsedRealtime base,
     * because it is subtracted from it. While paused, the saved split time in milliseconds is
     * shown instead.
     */
    public Boolean onUpdateSW(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int view_id, long start_time,
                              Boolean run, Boolean active, int trans_color, int prev_min) {

        int remain;
        remain = 0;
        int timerres;
        if (trans_color > 0) {
            timer_use = R.id.timer;
            timer_no_use = R.id.timer_white;
            timerres = R.layout.widget_ttimer;
        } else {
            timer_use = R.id.timer_white;
            timer_no_use = R.id.timer;
            timerres = R.layout.widget_timer;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), view_id); // レイアウトXMLを設定
        RemoteViews remoteViews2 = new RemoteViews(context.getPackageName(), timerres); // レイアウトXMLを設定
        remoteViews.removeAllViews(timer_use);
        remoteViews.removeAllViews(timer_no_use);
        remoteViews.setViewVisibility(timer_use, View.VISIBLE);
        remoteViews.setViewVisibility(timer_no_use, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_calendar, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_fill_calendar, View.GONE);
        remoteViews.setViewVisibility(R.id.madeato, View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            remoteViews.setViewVisibility(R.id.listview, View.GONE);
        }
        if (trans_color == 1) {
            remoteViews.setTextColor(R.id.widget_title, context.getResources().getColor(R.color.main_background));
        } else if (trans_color == 2) {
            remoteViews2.setTextColor(R.id.hour, context.getResources().getColor(R.color.main_forground));
            remoteViews2.setTextColor(R.id.hour_coron, context.getResources().getColor(R.color.main_forground));
            remoteViews2.setTextColor(R.id.minute, context.getResources().getColor(R.color.main_forground));
            remoteViews2.setTextColor(R.id.minute_coron, context.getResources().getColor(R.color.main_forground));
            remoteViews2.setTextColor(R.id.second, context.getResources().getColor(R.color.main_forground));
        }
        if (active) {
            Intent intent = new Intent(context, WeekCalendarActivity.class);
            intent.putExtra("widget_start", 1);
            intent.putExtra("widget_type", 3);
            PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(timer_use, pending);
        }
        int time;
        if (run) {
            // Elapsed whole seconds; the cast truncates any fraction.
            time = (int) ((SystemClock.elapsedRealtime() - start_time) / 1000.0);
        } else {
            time = (int) (MyPref.loadStopwatchSplitTime(context) / 1000.0);
        }

        // For 3,725 s, hour is 1, remain is 125, minute is 2 and second is 5. remain is therefore
        // the seconds past the last whole hour, and it is the value callAlarm tests for being
        // non-negative.
        int hour = (int) Math.floor(time / 60.0 / 60.0);
        // 時間を除いた残りの秒数
        remain = time - hour * 60 * 60;
        int minute = (int) Math.floor(remain / 60.0);
        int second = remain - minute * 60;

        if (hour > 0) {
            remoteViews2.setTextViewText(R.id.hour, String.valueOf(hour));
            remoteViews2.setTextViewText(R.id.hour_coron, ":");
        }
        remoteViews2.setTextViewText(R.id.minute, String.format("%02d", minute));
        remoteViews2.setTextViewText(R.id.second, String.format("%02d", second));
        remoteViews.addView(timer_use, remoteViews2);
        remoteViews.setTextViewText(R.id.widget_title, "ストップウォッチ動作中");

        StatusBar statusBar = new StatusBar();
        statusBar.stopwatchCheck(context, prev_min, hour, minute, second);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        // Unlike the timer, the value passed as prev_splittime is the start time itself, so each
        // tick recomputes from the same origin.
        callAlarm(context, STOPWATCH, appWidgetId, remoteViews, view_id, start_time, run, remain, trans_color, minute);
        return true;
    }

    /**
     * trans_color is forwarded to the receiver under that key. prev_time is the timer end time or
     * the stopwatch start.
     */
    private void callAlarm(Context context, int alarm_id, int appWidgetId, RemoteViews remoteViews, int view_id, long prev_time, Boolean run, int remain, int trans_color, int prev_min) {

        Intent intent;
        if (alarm_id == TIMER) {
            intent = new Intent(context, TimerBroadcastReceiver.class);
        } else {
            intent = new Intent(context, StopwatchBroadcastReceiver.class);
        }
        // Only a running display with a non-negative remain is re-armed; every other call cancels.
        // The extras carry the widget id, layout, style and last minute to the receiver.
        if (run && remain >= 0) {
            intent.putExtra("prev_splittime", prev_time);
            intent.putExtra("appWidgetId", appWidgetId);
            intent.putExtra("view_id", view_id);
            intent.putExtra("trans_color", trans_color);
            intent.putExtra("prev_min", prev_min);
            // With request code 0 and FLAG_CANCEL_CURRENT, each receiver class has at most one
            // pending tick. Building this PendingIntent cancels the previous one for that
            // receiver, whichever widget scheduled it.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            long firstTime = System.currentTimeMillis();
            // The next tick is set 990 ms ahead, so the display advances about once a second.
            firstTime += 990;
            // setAlarmClock from Lollipop and setExact on KitKat keep the tick exact, because
            // plain set became inexact from KitKat on. RTC alarms use wall-clock time and do not
            // wake the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(firstTime, null), sender);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    am.setExact(AlarmManager.RTC, firstTime, sender);
                } else {
                    am.set(AlarmManager.RTC, firstTime, sender);
                }
            }

        } else {
            // Intent equality ignores extras, so this PendingIntent matches the one scheduled for
            // the same receiver, and that alarm is cancelled.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }

    }

    /**
     * Starts MusicPlayerActivity with action 1 and then vibrates. FLAG_ACTIVITY_NEW_TASK is needed
     * because starting an activity from a non-Activity context requires it.
     */
    public void musicOn(Context context, int appWidgetId) {
        Intent intent = new Intent(context, MusicPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("action", 1);
        context.startActivity(intent);
        Vibragtor vibragtor = new Vibragtor(context);
        vibragtor.vibrate();
    }
}
