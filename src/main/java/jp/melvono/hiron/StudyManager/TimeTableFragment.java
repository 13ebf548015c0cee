/*
 * Builds a seven-day timetable from the fragment arguments year, month (1-based) and day, with one
 * column per day listing plans and records as tappable rows. A Calendar steps one day at a time.
 * For each day, the column lists the entries TimeDataSource reports as carried over from the
 * previous day, then that day's own entries sorted by start time. Day headers open
 * PlanEditActivity for that date and rows open it for the entry's id. Both data sources stay open
 * for the whole build and are closed before the view is returned.
 */
package jp.melvono.hiron.StudyManager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.MyWeek;

/**
 * 時間割：1週間の各日に、予定と記録を開始時刻の順に並べる。前日から日付をまたいだ予定と記録は
 * その日の先頭に置く。
 */
public final class TimeTableFragment extends Fragment {
    /**
     * Entry i is the header for the i-th day from the start date; the header's parent LinearLayout
     * receives that day's rows.
     */
    private static final int[] DAY_ID = { R.id.textView0, R.id.textView1, R.id.textView2,
            R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6 };
    /**
     * Indexed by week - 1, so getMySpinnerWeek must give 1..7 with 1 = 月.
     */
    private static final String[] WEEK = { "月", "火", "水", "木", "金", "土", "日" };

    public static TimeTableFragment newInstance() {
        return new TimeTableFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle saveInstanceState) {
        View v = inflater.inflate(R.layout.week_calendar, group, false);
        Calendar cal = Calendar.getInstance();
        cal.set(getArguments().getInt("year"), getArguments().getInt("month") - 1, getArguments().getInt("day"));
        // Steps back one day so the first carry-over lookup is for the day before the start date;
        // the loop's first add brings cal back to the start date.
        cal.add(Calendar.DAY_OF_MONTH, -1);

        TimeDataSource tds = new TimeDataSource(getActivity());
        tds.open();
        SubjectDataSource sds = new SubjectDataSource(getActivity());
        sds.open();
        // Seeds the carry-over list for the first column; later columns get theirs at the end of
        // the previous pass.
        List<Time> yesterday = tds.getYesterdaysPlansForTimeTable(toDate(cal), MyWeek.getMySpinnerWeek(cal));
        for (int i = 0; i < 7; i++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            int week = MyWeek.getMySpinnerWeek(cal);
            // Final copies so the header's click listener keeps this pass's date.
            final int year = cal.get(Calendar.YEAR);
            final int month = cal.get(Calendar.MONTH) + 1;
            final int day = cal.get(Calendar.DAY_OF_MONTH);
            TextView tv = (TextView) v.findViewById(DAY_ID[i]);
            tv.setText(year + "/" + month + "/" + day + "(" + WEEK[week - 1] + ")");
            // 7 (日) is red and 6 (土) is blue.
            tv.setTextColor(week == 7 ? Color.RED : week == 6 ? Color.BLUE : Color.BLACK);
            LinearLayout parent = (LinearLayout) tv.getParent();
            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), PlanEditActivity.class);
                    intent.putExtra("year", year);
                    intent.putExtra("month", month);
                    intent.putExtra("day", day);
                    startActivity(intent);
                }
            });

            List<Time> today = tds.getTodaysPlansForTimeTable(toDate(cal), week);
            // Plain string comparison orders zero-padded "HH:MM" times correctly; an unpadded
            // "9:00" would sort after "10:00".
            Collections.sort(today, new Comparator<Time>() {
                @Override
                public int compare(Time a, Time b) {
                    return a.getStime().compareTo(b.getStime());
                }
            });
            // Carried-over entries go in after the sort, so they always head the column in the
            // order the query returned them.
            today.addAll(0, yesterday);
            for (Time t : today) {
                parent.addView(row(t, sds.getSubjectInfo(t.getSubjectId())));
            }
            // Fetched with the current day, to be prepended in the next day's column.
            yesterday = tds.getYesterdaysPlansForTimeTable(toDate(cal), week);
        }
        sds.close();
        tds.close();
        return v;
    }

    /**
     * Same yyyymmdd packing as GraphLineActivity.calFormat.
     */
    private static int toDate(Calendar cal) {
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH);
    }

    // 1件の予定・記録：時刻、科目（色付き）、勉強時間。タップで編集
    private TextView row(final Time t, Subject s) {
        TextView tv = new TextView(getActivity());
        // A null subject leaves only the times shown.
        String text = t.getStime() + "〜" + t.getEtime() + " " + (s == null ? "" : s.getName());
        if (t.getDone() == 1) {
            // Only records (done = 1) show the minutes studied.
            text += " " + t.getTotalTime() + "分";
        }
        tv.setText(text);
        tv.setPadding(12, 4, 6, 4);
        // A negative color number means no color, so the row keeps the default look.
        if (s != null && s.getColor() >= 0) {
            tv.setBackgroundResource(ColorResource.getDrawable(s.getColor()));
            tv.setTextColor(ColorResource.getTextColor(s.getColor()));
        }
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PlanEditActivity.class);
                // The long id is narrowed to int for the extra.
                intent.putExtra("id", (int) t.getId());
                startActivity(intent);
            }
        });
        return tv;
    }
}
