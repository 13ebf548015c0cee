/*
 * Runs a stopwatch for a study session and turns the elapsed time into a study record. Every
 * start, stop, restore and reset calls saveStopWatchStatus, which writes the chronometer base, the
 * paused elapsed time, a working flag and the running state to MyPref, so onCreate can rebuild a
 * session that was left running or paused. The shared fields splittime, chronometer_running and
 * the static record carry that state between the button handlers. Saving stops the clock, converts
 * the paused elapsed time to minutes and opens a dialog for subject, memo, rating and a
 * previous-day option, then hands the record to UpdatePlan and clears the saved session.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.gui.MyDialog;
import jp.melvono.hiron.StudyManager.gui.SubjectListAdapter;
import jp.melvono.hiron.StudyManager.gui.TaskIcon;
import jp.melvono.hiron.StudyManager.util.DateTimeDBFormat;
import jp.melvono.hiron.StudyManager.util.MyAdMob;
import jp.melvono.hiron.StudyManager.util.MyPref;
import jp.melvono.hiron.StudyManager.util.StatusBar;
import jp.melvono.hiron.StudyManager.util.Tweet;
import jp.melvono.hiron.StudyManager.util.UpdatePlan;

import twitter4j.TwitterException;

public class StopwatchActivity extends Activity {

    /**
     * Plan the session belongs to; -1 means none, and it is only forwarded to the timer or manual
     * screens when positive.
     */
    private long _plan_id = -1;
    private int _subject_id = 0;
    /**
     * Minutes handed on to the timer and manual-input screens; it is replaced from the intent, or
     * from MyPref.loadTimer, in onCreate.
     */
    private int _study_time = 60;
    private String _study_memo= null;
    private Chronometer chronometer;
    /**
     * Tracks whether the chronometer is ticking, so the save handler knows whether it must stop it
     * before reading splittime.
     */
    private Boolean chronometer_running = false;
    /**
     * Elapsed milliseconds frozen at the last pause; the next start subtracts it from the clock so
     * timing resumes where it stopped.
     */
    private Long splittime = (long) 0;
    /**
     * The record being built; its start date and time are filled on the first start and read back
     * when the session is saved or restored.
     */
    static Time record;

    int select_subject_id = 0;
    View dialog_layout = null;
    /**
     * Minute value seen on the previous tick, passed to StatusBar.stopwatchCheck; -1 means no tick
     * has been seen since a reset or a new screen.
     */
    private static int prev_min = -1;
    /**
     * Holds the subject picker dialog so its list click handler can dismiss it.
     */
    MyDialog dialog_win = null;
    MyAdMob myAdMob = null;

    static Button chronometer_start;
    static Button chronometer_stop;
    static TextView im_date;
    static TextView im_time;
    static long startDate;
    static long stopDate;
    static List<Subject> list_datas;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The orientation lock is only lifted when the portrait preference returns true; otherwise
        // the manifest setting applies.
        if (MyPref.loadPortrait(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stopwatch);

        setTitle(getString(R.string.app_name)+":"+
                getString(R.string.timer)+":"+getString(R.string.pager_title_timer1));
        // タイマーAct→ストップウォッチActの場合
        Intent intent = getIntent();
        // Extras arrive when this screen is opened from the timer or manual-input screens; a saved
        // running session overrides them further down.
        _subject_id = intent.getIntExtra("subject_id", 0);
        _study_time = intent.getIntExtra("study_time", MyPref.loadTimer(this));
        _study_memo = intent.getStringExtra("study_memo");
        _plan_id = intent.getLongExtra("plan_id", -1);
        // A fresh record with zero minutes; a restored session refills its start date and time
        // from MyPref.
        record = new Time();
        record.setTotalTime(0);

        chronometer = findViewById(R.id.chronometer);
        prev_min = -1;

        // The tick listener that feeds StatusBar.stopwatchCheck is only attached when
        // Widget.existType3 returns false.
        if (!(new Widget()).existType3(this)) {
            chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
            {
                @Override
                public void onChronometerTick(Chronometer arg0)
                {
                    long time = SystemClock.elapsedRealtime()-chronometer.getBase();
                    // 経過時間を時・分・秒に分ける。
                    // Splits the elapsed time into whole hours, minutes and seconds, e.g. 3725000
                    // ms gives h=1, m=2, s=5.
                    double sec = time / 1000.0;
                    double hour = sec / 60 / 60;
                    int h = (int)Math.floor(hour);
                    sec = sec - (h*60*60);
                    double min = sec / 60;
                    int m = (int)Math.floor(min);
                    sec = sec - (m*60);
                    int s = (int)Math.floor(sec);

                    (new StatusBar()).stopwatchCheck(StopwatchActivity.this,prev_min,h,m,s);
                    // Stored after the call so the next tick can compare the new minute with this
                    // one.
                    prev_min = m;
                }
            });
        }

        chronometer_start = findViewById(R.id.chronometer_start);
        chronometer_stop = findViewById(R.id.chronometer_stop);
        chronometer_start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The start date and time are set only when none is kept (a new or reset stopwatch),
                // so pausing and resuming keeps the original start.
                if (record.getStartDate() < 0) {
                    Calendar cal = Calendar.getInstance();
                    String syear = String.format("%1$04d", cal.get(Calendar.YEAR));
                    String smonth = String.format("%1$02d", cal.get(Calendar.MONTH) + 1);
                    String sday = String.format("%1$02d", cal.get(Calendar.DAY_OF_MONTH));
                    String date = syear + smonth + sday;
                    record.setStartDate(Integer.parseInt(date));

                    String h = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
                    String m = String.format(":%02d", cal.get(Calendar.MINUTE));
                    record.setStime(h + m);
                }
                (findViewById(R.id.show_other)).setVisibility(View.INVISIBLE);
                checkOffScreen(true);
                startChronometer();
                chronometer_start.setVisibility(View.GONE);
                chronometer_stop.setVisibility(View.VISIBLE);

                // ツイート
                try {
                    (new Tweet()).tweet(StopwatchActivity.this,record,false);
                } catch (TwitterException e) {
                    // A Twitter failure is ignored so it never blocks starting the stopwatch.
                    ;
                }
            }
        });

        chronometer_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopChronometer records the elapsed time in splittime before the buttons swap
                // back.
                stopChronometer();
                chronometer_start.setVisibility(View.VISIBLE);
                chronometer_stop.setVisibility(View.GONE);
            }
        });

        // 前回のタイマー動作状態をチェック
        Long savedBase = MyPref.loadStopwatchTime(this);
        // A working flag of 1 means an earlier session was saved and not yet recorded or reset, so
        // it is rebuilt with its subject, memo, plan and start time.
        int work = MyPref.loadStopwatchWorking(this);
        if (work == 1) {
            (findViewById(R.id.show_other)).setVisibility(View.INVISIBLE);
            checkOffScreen(true);
            _subject_id = MyPref.loadStopwatchSubjectId(this);
            _study_memo = MyPref.loadStopwatchStudyMemo(this);
            _plan_id = MyPref.loadStopwatchPlanId(this);
            record.setStartDate(MyPref.loadStopwatchStartDate(this));
            record.setStime(MyPref.loadStopwatchStartTime(this));

            // When it was running, the saved base is still a valid elapsedRealtime value, so the
            // clock continues and counts the time spent away.
            if (MyPref.loadStopwatchStatus(this)) {
                continueChronometer(savedBase,true);
                chronometer_start.setVisibility(View.GONE);
                chronometer_stop.setVisibility(View.VISIBLE);
            } else {
                // When it was paused, the stored base is 0, so a new base is built from the saved
                // split time; for example a split of 90000 ms shows 1:30 and stays frozen.
                splittime = MyPref.loadStopwatchSplitTime(this);
                continueChronometer(SystemClock.elapsedRealtime()-splittime,false);
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StopwatchActivity.this,R.style.DialogCustomTheme);
            alertDialogBuilder.setTitle("確認");
            alertDialogBuilder.setMessage("ストップウォッチが動作中です。\n" +"続行しますか？");
            // Continuing leaves the restored state as it is.
            alertDialogBuilder.setPositiveButton("続行", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Cancelling throws away the restored session and returns the screen to its starting
            // layout.
            alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ボタンが最初の状態になるためリセットする。
                    resetChronometer();
                    chronometer_start.setVisibility(View.VISIBLE);
                    chronometer_stop.setVisibility(View.GONE);
                    (findViewById(R.id.show_other)).setVisibility(View.VISIBLE);
                }
            });
            // ダイアログを表示
            alertDialogBuilder.create().show();
        }

        Button reset = findViewById(R.id.chronometer_reset);

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation is asked only while the saved status says the clock is running; a
                // paused or idle stopwatch resets at once.
                if (MyPref.loadStopwatchStatus(StopwatchActivity.this)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StopwatchActivity.this,R.style.DialogCustomTheme);
                    alertDialogBuilder.setTitle("確認");
                    alertDialogBuilder.setMessage("リセットしますか？");
                    alertDialogBuilder.setPositiveButton("リセット", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetChronometer();
                            chronometer_start.setVisibility(View.VISIBLE);
                            chronometer_stop.setVisibility(View.GONE);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("続行", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // ダイアログを表示
                    alertDialogBuilder.create().show();
                } else {
                    resetChronometer();
                    chronometer_start.setVisibility(View.VISIBLE);
                    chronometer_stop.setVisibility(View.GONE);
                }
            }
        });

        Button save = findViewById(R.id.chronometer_save);
        final View.OnClickListener save_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // タイマーを止める
                if (chronometer_running) {
                    stopChronometer();
                    chronometer_start.setVisibility(View.VISIBLE);
                    chronometer_stop.setVisibility(View.GONE);
                }
                int total_minutes;
                // Minutes come from splittime, which holds the final elapsed time once the clock
                // is stopped; 150000 ms gives 2 when truncated and 3 when rounded, and 29999 ms
                // gives 0 either way.
                if (!MyPref.isSWroundValue(StopwatchActivity.this)) {
                    //切り捨て
                    total_minutes = (int) (splittime/60/1000);
                } else {
                    //四捨五入
                    total_minutes = (int) (splittime/60.0/1000 + 0.5);
                }

                // Zero minutes, including a stopwatch never started, only shows a toast and
                // records nothing.
                if (total_minutes <= 0) {
                    Toast.makeText(StopwatchActivity.this, getString(R.string.time_is_zero), Toast.LENGTH_LONG).show();
                } else {
                    record.setTotalTime(total_minutes);
                    // ダイアログ表示
                    show_dialog();
                }
            }
        };
        // With the long-tap preference the save action needs a long press and a short tap does
        // nothing; otherwise an ordinary tap saves.
        if (MyPref.loadLongTapFinish(this)) {
            save.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    save_listener.onClick(view);
                    return true;
                }
            });
        } else {
            save.setOnClickListener(save_listener);
        }

        CheckBox stop_offscreen = findViewById(R.id.stop_offscreen);
        // The checkbox starts from the saved preference and applies the keep-screen-on flag at
        // once when it is set.
        if (MyPref.loadStopOffScreen(this)) {
            stop_offscreen.setChecked(true);
            setOffScreen(true);
        }
        // Toggling changes the window flag right away and stores the choice for checkOffScreen and
        // later visits.
        stop_offscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stop_offscreen.isChecked()) {
                    setOffScreen(true);
                    MyPref.saveStopOffScreen(StopwatchActivity.this,true);
                } else {
                    setOffScreen(false);
                    MyPref.saveStopOffScreen(StopwatchActivity.this,false);
                }

            }
        });
        // The ad view is created here and released in onDestroy.
        myAdMob = new MyAdMob();
        myAdMob.show(this, (android.widget.LinearLayout)findViewById(R.id.AdMob));
    }

    // スタートボタンの処理
    private void startChronometer() {
        // Subtracting splittime continues a paused run: paused at 90000 ms, the base becomes now
        // minus 90000 and the display resumes at 1:30; for a fresh or reset stopwatch splittime is
        // 0.
        long base = SystemClock.elapsedRealtime() - splittime;
        saveStopWatchStatus(base,0, 1, true);
        chronometer.setBase(SystemClock.elapsedRealtime() - splittime);
        chronometer.start();
        chronometer_running = true;
    }

    /**
     * base is a Chronometer base on the elapsedRealtime clock, not a duration.
     */
    private void continueChronometer(Long base,Boolean running) {
        // The base is applied as given; when not running the display freezes at now minus base.
        chronometer.setBase(base);
        if (running) {
            chronometer.start();
        } else {
            chronometer.stop();
        }
        chronometer_running = running;
        saveStopWatchStatus(base,splittime, 1, running);
    }

    /**
     * Stopping saves a base of 0 with the split time, which is why a paused restore in onCreate
     * rebuilds the base from splittime.
     */
    private void stopChronometer() {
        chronometer.stop();
        // 一時停止後、開始を押したときに一時停止した時間分ずれるので、ここでの時間も保持する。
        splittime = SystemClock.elapsedRealtime() - chronometer.getBase();
        chronometer_running = false;
        saveStopWatchStatus(0,splittime, 1, false);
    }

    private void resetChronometer() {
        chronometer.stop();
        // Setting the base to now makes the display read zero.
        chronometer.setBase(SystemClock.elapsedRealtime());
        splittime = (long) 0;
        record.setStartDate(-1); // 未開始に戻し、次の開始で開始日時を取り直す
        chronometer_running = false;
        // Working flag 0 tells the next onCreate and the back key that no session is pending.
        saveStopWatchStatus(0,splittime, 0, false);
        (new StatusBar()).cancel(this);
        prev_min = -1;
    }

    // 記録用のダイアログを表示する。
    public void show_dialog() {
        // The inflated layout is kept in the dialog_layout field because setSubjectIcon and the
        // record button look up views in it.
        LayoutInflater factory = LayoutInflater.from(this); //android.viewをインフレートするときはこの通りに
        dialog_layout = factory.inflate(R.layout.spinner_dialog,
                (ViewGroup) findViewById(R.id.spinner_dialog), false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogCustomTheme);
        builder.setView(dialog_layout);
        builder.setTitle(getString(R.string.select_subject));

        // 科目の初期値を設定する。
        select_subject_id = _subject_id;
        // The session's subject is looked up first; if it no longer exists, dataSource.getOne is
        // used and its id becomes the selection, and with no subjects at all no icon is shown.
        Subject subject = null;
        SubjectDataSource dataSource = new SubjectDataSource(this);
        dataSource.open();
        subject = dataSource.getSubjectInfo(select_subject_id);
        if (subject == null) {
            subject = dataSource.getOne();
            if (subject != null) {
                select_subject_id = subject.getId();
            }
        }
        dataSource.close();
        if (subject != null) {
            setSubjectIcon(subject);
        }

        RatingBar raitingbar = dialog_layout.findViewById(R.id.rating);
        final EditText memoview = dialog_layout.findViewById(R.id.memo);

        if (_study_memo != null) {
            memoview.setText(_study_memo);
        }

        final TextView ttime = dialog_layout.findViewById(R.id.result_minute);
        ttime.setText(String.valueOf(record.getTotalTime()));

        // Start time is stored as HH:mm, so the part before the colon is the hour; the
        // previous-day option only appears for starts before 06:00.
        String[] splithours = record.getStime().split(":");
        int hours = Integer.parseInt(splithours[0]);
        if (hours < 6) {
            (dialog_layout.findViewById(R.id.before_day)).setVisibility(View.VISIBLE);
        } else {
            (dialog_layout.findViewById(R.id.before_day)).setVisibility(View.GONE);
        }



        builder.setPositiveButton("記録", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Minutes are read back from the dialog text rather than from record, so this
                // value is what gets saved.
                record.setTotalTime(Long.valueOf(ttime.getText().toString()));
                record.setSubjectId(select_subject_id);
                record.setMemo(memoview.getText().toString());
                // Rating is cast to int, so a half step such as 3.5 is stored as 3.
                record.setRating((int)raitingbar.getRating());
                record.setDone(1);

                Calendar cal = Calendar.getInstance();
                int beforeHours = 0;

                // The previous-day option shifts both the end day and the start day back one day
                // and adds 24 to their hours, so 01:30 becomes 25:30 on the earlier date.
                if (((CheckBox)dialog_layout.findViewById(R.id.before_day)).isChecked()) {
                    // チェックされていた場合には、日付を-1する。
                    cal.add(Calendar.DAY_OF_MONTH, -1);
                    beforeHours = 24;

                    Calendar starcal = Calendar.getInstance();
                    starcal.set(DateTimeDBFormat.getStartYear(record),
                            DateTimeDBFormat.getStartMonth(record)-1,
                            DateTimeDBFormat.getStartDay(record));
                    // 開始日付も-1する。24時間を足す。
                    starcal.add(Calendar.DAY_OF_MONTH, -1);
                    String syear = String.format("%1$04d", starcal.get(Calendar.YEAR));
                    String smonth = String.format("%1$02d", starcal.get(Calendar.MONTH)+1);
                    String sday = String.format("%1$02d", starcal.get(Calendar.DAY_OF_MONTH));
                    String date = syear + smonth +sday;
                    record.setStartDate(Integer.parseInt(date));

                    // 時刻は24足す。
                    String[] stime_parts = record.getStime().split(":");
                    // The hour keeps growing past 23 on purpose, so the session stays on the
                    // earlier day in 24-plus hour form.
                    int shifted_hour = Integer.parseInt(stime_parts[0]) + 24;
                    String h = String.format(""+"%02d",shifted_hour);
                    String time = h+":"+stime_parts[1];
                    record.setStime(time);
                }

                // today_date is built from cal, which is already one day back when the
                // previous-day option is checked.
                String syear = String.format("%1$04d", cal.get(Calendar.YEAR));
                String smonth = String.format("%1$02d", cal.get(Calendar.MONTH)+1);
                String sday = String.format("%1$02d", cal.get(Calendar.DAY_OF_MONTH));
                String date = syear + smonth + sday;
                int today_date = Integer.parseInt(date);

                // A start date before today means the session crossed midnight, so the end is
                // stored on the start date with an hour beyond 23.
                if (record.getStartDate() < today_date) {
                    // 開始日付が当日と異なる場合終了日付は当日になる。
                    Calendar startcal = Calendar.getInstance();
                    startcal.set(DateTimeDBFormat.getStartYear(record),
                            DateTimeDBFormat.getStartMonth(record)-1,
                            DateTimeDBFormat.getStartDay(record),
                            cal.get(Calendar.HOUR_OF_DAY),
                            cal.get(Calendar.MINUTE));
                    // startcal gets the start day with the current hour and minute, so the
                    // difference counts whole days; its seconds and milliseconds come from a later
                    // getInstance call, and the extra 5 seconds keep an exact 24 hours from
                    // truncating to 23.
                    long diff = cal.getTimeInMillis() - startcal.getTimeInMillis() + 1000*5;
                    int hour_diff = (int)(diff/(1000*60*60));
                    record.setEndDate(record.getStartDate());
                    // Started the day before and ending at 02:10, hour_diff is 24, so the end time
                    // is 26:10 on the start date.
                    String h = String.format(""+"%02d",cal.get(Calendar.HOUR_OF_DAY)+hour_diff);
                    String m = String.format(":%02d",cal.get(Calendar.MINUTE));
                    record.setEtime(h+m);
                } else {
                    // Same-day sessions end today; after the previous-day shift both dates match,
                    // so this branch adds the 24 hours through beforeHours.
                    record.setEndDate(today_date);
                    String h = String.format(""+"%02d",cal.get(Calendar.HOUR_OF_DAY)+beforeHours);
                    String m = String.format(":%02d",cal.get(Calendar.MINUTE));
                    record.setEtime(h+m);
                }

                // 計画からの場合には計画を更新する。
                (new UpdatePlan()).updatePlan(StopwatchActivity.this, record, _plan_id);

                (new StatusBar()).cancel(StopwatchActivity.this);
                // The session is finished, so the saved state is cleared with working flag 0
                // before the final tweet and widget refresh.
                startDate = 0;
                stopDate = 0;
                saveStopWatchStatus(0,0, 0, false);
                try {
                    (new Tweet()).tweet(StopwatchActivity.this,record,true);
                } catch (TwitterException e) {
                    ;
                }
                (new Widget()).updateAllWidgets(StopwatchActivity.this);
                // Closing here means a stopwatch that was recorded cannot be restored by the next
                // onCreate.
                finish();
            }
        });

        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling the record dialog asks whether to discard the session; continuing
                // keeps the stopwatch paused with its time.
                show_dialog2();
            }
        });
        builder.create().show();
    }

    /**
     * Adds a coloured icon for the subject to the dialog's plan_subject area; tapping it opens the
     * subject picker.
     */
    void setSubjectIcon(Subject subject) {
        LinearLayout layout = dialog_layout.findViewById(R.id.plan_subject);
        TaskIcon ti = new TaskIcon();
        ti.add(StopwatchActivity.this,layout,subject.getName(),subject.getColor()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectSubject(view);
            }
        });
    }

    // 科目選択用
    public void onSelectSubject(View view) {

        LayoutInflater factory = LayoutInflater.from(this); //android.viewをインフレートするときはこの通りに
        View dialog_layout_input = factory.inflate(R.layout.subject_select_dialog, (ViewGroup) findViewById(R.id.subject_select_dialog), false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.DialogCustomTheme);
        builder.setView(dialog_layout_input);
        builder.setTitle(getString(R.string.SpinnerPrompt));

        SubjectDataSource dataSource = new SubjectDataSource(this);
        dataSource.open();
        // The subject list is read once when the picker opens, so the list positions match the
        // adapter.
        final List<Subject> subjects = dataSource.getSubjectList();
        dataSource.close();

        // リストにDBのデータを流し込む
        final SubjectListAdapter adapter = new SubjectListAdapter(this,subjects,false);
        ListView listview = dialog_layout_input.findViewById(R.id.list);
        listview.setAdapter(adapter);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setItemsCanFocus(false);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // クリックされたアイテムを取得します。
                Subject item = subjects.get(position);
                // The choice is held in select_subject_id and only written to the record when the
                // record button is pressed.
                select_subject_id = item.getId();
                setSubjectIcon(item);
                dialog_win.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog_win = new MyDialog(dialog);
        dialog_win.show();
    }

    /**
     * Confirms leaving without recording; ending resets the stopwatch, which clears the saved
     * session before the screen closes.
     */
    public void show_dialog2() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.DialogCustomTheme);
        alertDialogBuilder.setTitle("終了してもよろしいですか？");
        alertDialogBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetChronometer();
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton("続行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // ダイアログを表示
        alertDialogBuilder.create().show();
    }

    /**
     * The plan, subject, memo and start date and time are saved with every change, so a restore
     * can rebuild the whole session; widgets are refreshed each time as well.
     */
    private void saveStopWatchStatus(long base, long splittime,int work,Boolean status) {
        MyPref.saveStopwatchStatus(this,base,splittime,work,status,_plan_id,
                _subject_id,_study_memo,record.getStartDate(),record.getStime());

        (new Widget()).updateAllWidgets(this);
    }

    /**
     * Switching to the timer or manual-input screen passes the current subject, minutes and memo
     * on, and stores the chosen mode in MyPref before closing this screen.
     */
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.show_timer)
        {
            // Intentのインスタンス生成
            Intent intent = new Intent(this, TimerActivity.class);
            intent.putExtra("subject_id", _subject_id);
            intent.putExtra("study_time", _study_time);
            intent.putExtra("study_memo", _study_memo);
            // The plan id is only added when positive, so the next screen's default of -1 applies
            // otherwise.
            if (_plan_id > 0) {
                intent.putExtra("plan_id", _plan_id);
            }
            startActivity(intent);
            MyPref.saveTimerMode(this, 1);
            finish();
        }
        else if (id == R.id.show_input_manual)
        {
            // Intentのインスタンス生成
            Intent intent = new Intent(this, InputManualActivity.class);
            intent.putExtra("subject_id", _subject_id);
            intent.putExtra("study_time", _study_time);
            intent.putExtra("study_memo", _study_memo);
            if (_plan_id > 0) {
                intent.putExtra("plan_id", _plan_id);
            }
            startActivity(intent);
            MyPref.saveTimerMode(this, 2);
            finish();
        }
    }

    /**
     * The window flag is only changed when the keep-screen-on preference is enabled.
     */
    private void checkOffScreen(Boolean status) {
        if (MyPref.loadStopOffScreen(this)) {
            setOffScreen(status);
        }
    }

    // OffScreenを設定。
    private void setOffScreen(Boolean status) {
        // FLAG_KEEP_SCREEN_ON keeps the display from turning off while this window is visible.
        if (status) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDestroy() {
        checkOffScreen(true);
        // The ad view is only released when one was created.
        if (myAdMob != null) {
            myAdMob.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        (new Widget()).updateAllWidgets(this);
        // Widgets are refreshed whenever the screen loses focus so they match the latest saved
        // state.
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key asks before leaving only while a session is saved as working; otherwise it
        // cancels the status bar notification and leaves.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            int work = MyPref.loadStopwatchWorking(this);
            if (work != 1) {
                // 終了するのでキャンセルする。
                (new StatusBar()).cancel(this);
                return super.onKeyDown(keyCode, event);
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,R.style.DialogCustomTheme);
            alertDialogBuilder.setTitle(getString(R.string.confirm));
            alertDialogBuilder.setMessage(getString(R.string.finish_now));
            alertDialogBuilder.setPositiveButton(getString(R.string.finish), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaving keeps the saved session with working flag 1, so the next visit
                    // restores it; only the notification is cleared.
                    Toast.makeText(StopwatchActivity.this, "ストップウォッチ" + getString(R.string.continue_message), Toast.LENGTH_LONG).show();
                    (new StatusBar()).cancel(StopwatchActivity.this);
                    (new Widget()).updateAllWidgets(StopwatchActivity.this);
                    finish();
                }
            });

            alertDialogBuilder.setNegativeButton(getString(R.string.cancel_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.create().show();
            // Returning true consumes the back press so the screen stays open until the dialog is
            // answered.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
