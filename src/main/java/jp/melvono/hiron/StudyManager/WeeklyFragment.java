/*
 * Builds one week of the study calendar. onCreateView reads a start date and start_week from the
 * fragment arguments, inflates the week layout and walks seven consecutive days from that date.
 * For each day, moveTodaysPosition highlights the row if it is the current date, setDayPlan writes
 * the label with holiday colouring, and drawPlan loads that day's plans from TimeDataSource and
 * SubjectDataSource and appends one row per plan. _v is the inflated root that every lookup goes
 * through, and height builds up a pixel estimate of the rows above today so the ScrollView can
 * jump there.
 */
package jp.melvono.hiron.StudyManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.melvono.hiron.StudyManager.database.Subject;
import jp.melvono.hiron.StudyManager.database.SubjectDataSource;
import jp.melvono.hiron.StudyManager.database.Time;
import jp.melvono.hiron.StudyManager.database.TimeDataSource;
import jp.melvono.hiron.StudyManager.util.Holiday;

/**
 * Created through newInstance. Its arguments Bundle must carry the int keys year, month (1-based),
 * day and start_week before the view is created.
 */
public final class WeeklyFragment extends Fragment {

    private static final String KEY_CONTENT = "PlanFragment:Content";
    /**
     * Root view set in onCreateView; getPagerView hands it out and returns null until that has
     * run.
     */
    private View _v;
    int _year;
    int _month;
    int _day;
    int _start_week;
    /**
     * Estimated pixel offset of rows drawn so far; drawPlan adds to it only while heightCount is
     * true.
     */
    int height = 0;
    /**
     * Starts true and is cleared by moveTodaysPosition once today is reached at a row other than
     * the first, which freezes height.
     */
    Boolean heightCount = true;

    RadioButton checked_radiobutton;
    ProgressDialog progressDialog;

    ArrayList<Integer> tag_list_id;
    ArrayList<String> tag_list;
    ArrayList<Integer> person_list_id;
    ArrayList<String> person_list;

    public static WeeklyFragment newInstance() {
        return new WeeklyFragment();
    }

    public View getPagerView() {
        return _v;
    }

    /**
     * getInt yields 0 for a missing key, so absent arguments give year 0 and take the restart
     * branch below. The view is still built after that call; drawPlan repeats the range check and
     * draws no plans for such a year.
     */
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup group, Bundle saveInstanceState) {

        // 引数から年月日の情報を取得する。
        _year = getArguments().getInt("year");
        _month = getArguments().getInt("month");
        _day = getArguments().getInt("day");
        _start_week = getArguments().getInt("start_week");
        if (_year < 1000 || _year > 9999) {
            ((WeekCalendarActivity) getActivity()).restart();
        }
        if (saveInstanceState != null) {
            if (saveInstanceState.containsKey(KEY_CONTENT)) {
            }
        }

        _v = inflater.inflate(R.layout.week_calendar, group, false);

        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so month 4 from the arguments is stored as 3. The time
        // of day stays at the current time, and only the date fields are compared later.
        cal.set(_year, (_month - 1), _day);

        Boolean substitute_next = false;
        // Seeds the flag that setDayPlan passes from day to day. No earlier day of this week is
        // drawn to set it, so it is taken from Holiday for the first shown date.
        substitute_next = Holiday.isSubstituteHoliday(cal);

        // The seven row labels in display order. Each one's parent LinearLayout is the container
        // that receives that day's plan rows.
        int[] day_id = {R.id.textView0,
                R.id.textView1, R.id.textView2, R.id.textView3,
                R.id.textView4, R.id.textView5, R.id.textView6};
        // The names run Monday to Sunday and then Monday to Saturday again, so i + start_week (at
        // most 12) stays in range for start_week 0..6; the colors line up with the names.
        String[] week_names = {
                getString(R.string.monday),
                getString(R.string.tuesday),
                getString(R.string.wednesday),
                getString(R.string.thursday),
                getString(R.string.friday),
                getString(R.string.saturday),
                getString(R.string.sunday),
                getString(R.string.monday),
                getString(R.string.tuesday),
                getString(R.string.wednesday),
                getString(R.string.thursday),
                getString(R.string.friday),
                getString(R.string.saturday)
        };
        // Index 5 (Saturday) is blue and index 6 (Sunday) is red. Weekday holidays are turned red
        // later in setDayPlan.
        int[] week_colors = {
                Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
                Color.BLACK, Color.BLUE, Color.RED,
                Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
                Color.BLACK, Color.BLUE
        };

        // Names are picked by row position plus _start_week, not from cal. For example, with
        // start_week 2 the first row is labelled Wednesday, so the start date must fall on that
        // weekday. cal moves forward one day after each row.
        for (int i = 0; i < 7; i++) {
            // This runs before setDayPlan, so when today is reached, height holds only the rows
            // drawn for the days before it.
            moveTodaysPosition(cal, day_id[i], i);
            // Each call's return value becomes the next call's substitute flag, which carries a
            // Sunday holiday forward into the following days.
            substitute_next = setDayPlan(cal, day_id[i], week_names[i + _start_week], week_colors[i + _start_week], substitute_next);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return _v;
    }

    /**
     * Compares year, month and date of cal with the current date. Both MONTH values are
     * zero-based, so no adjustment is needed. On a match, the row is shaded.
     */
    private void moveTodaysPosition(final Calendar cal, int day_id, int order_day) {
        Calendar today_cal = Calendar.getInstance();
        int t_year = today_cal.get(Calendar.YEAR);
        int t_month = today_cal.get(Calendar.MONTH);
        int t_date = today_cal.get(Calendar.DATE);

        if (cal.get(Calendar.YEAR) == t_year &&
                cal.get(Calendar.MONTH) == t_month &&
                cal.get(Calendar.DATE) == t_date) {
            TextView tv = (TextView) _v.findViewById(day_id);
            LinearLayout l = (LinearLayout) tv.getParent();
            l.setBackgroundResource(R.color.main_background3);
            // Today in the first row needs no scroll. Clearing heightCount here stops today's and
            // later rows from adding to height. Because post runs the scroll after onCreateView
            // returns, scrollBy uses the value frozen for the earlier days.
            if (order_day > 0) {
                heightCount = false;
                final ScrollView scrollView = (ScrollView) _v.findViewById(R.id.hScroll);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollBy(0, height);
                    }
                });
            }
        }
    }

    /**
     * Writes the date label for cal and draws its plans. Returns true when a holiday falls on
     * Sunday, and also keeps a flag passed in through a following holiday, so the next day that is
     * not a holiday is labelled as a substitute holiday. The flag is cleared once it is used.
     */
    private Boolean setDayPlan(final Calendar cal, int day_id, String week_name, int week_color, Boolean substitute_next) {
        TextView tv = (TextView) _v.findViewById(day_id);
        int year, month, day, w;
        String holiday;
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        w = cal.get(Calendar.DAY_OF_WEEK);
        // Holds the holiday name, or null on an ordinary day. The name is appended to the label in
        // the else branch.
        holiday = Holiday.isHoliday(year, month, day);
        tv.setTextColor(week_color);
        if (Holiday.isHoliday(year, month, day) == null) {
            if (substitute_next) {
                // Example: month 5, day 6 labels as "<year>/5/6(<name>)休日". Month and day are not
                // zero-padded.
                tv.setText(year + "/" + month + "/" + day + "(" + week_name + ")" + "休日");
                tv.setTextColor(Color.RED);
                substitute_next = false;
            } else {
                tv.setText(year + "/" + month + "/" + day + "(" + week_name + ")");
            }
        } else {
            tv.setText(year + "/" + month + "/" + day + "(" + week_name + ")" + holiday);
            tv.setTextColor(Color.RED);
            if (w == Calendar.SUNDAY) {
                substitute_next = true;
            }
        }

        // 月曜=1 … 日曜=7 に変換
        if (w == Calendar.SUNDAY) w = 8;
        // Calendar gives SUNDAY=1, MONDAY=2 … SATURDAY=7. Raising Sunday to 8 lets one decrement
        // map Monday 2→1 and Sunday 8→7, which is the numbering getTodaysPlans receives.
        w--;
        drawPlan(_v.getContext(), day_id, year, month, day, w);
        return substitute_next;
    }

    /**
     * Sets the day row's tap handlers, removes any earlier plan rows, then rebuilds one row per
     * plan from the database and adds to height. month is 1-based and w runs from 1 (Monday) to 7
     * (Sunday).
     */
    private void drawPlan(final Context con, int day_id, final int year,
                          final int month, final int day, int w) {

        // Leaves the row without listeners or plans for years outside four digits. This also keeps
        // the %4d date below at exactly eight digits.
        if (year < 1000 || year > 9999) return;

        TextView tv = (TextView) _v.findViewById(day_id);
        final LinearLayout parent = (LinearLayout) tv.getParent();
        parent.setClickable(true);
        // The row tag holds the day of the month as a string. Every long-press handler in this
        // method parses it back to fill the "day" extra.
        parent.setTag(String.valueOf(day));
        // A tap on the day row opens PlanEditActivity for that date. A long press sends the same
        // date with "new" set to true.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int d = Integer.parseInt((String) v.getTag());
                Intent intent = new Intent(con, PlanEditActivity.class);
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                intent.putExtra("day", d);
                ((Activity) con).startActivity(intent);
            }
        });

        parent.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int d = Integer.parseInt((String) v.getTag());
                Intent intent = new Intent(con, PlanEditActivity.class);
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                intent.putExtra("day", d);
                intent.putExtra("new", true);
                ((Activity) con).startActivity(intent);
                return true;
            }
        });

        // Removes every child tagged "PLAN" one at a time, so redrawing the same row does not
        // stack duplicate plan rows.
        View v = parent.findViewWithTag("PLAN");
        while (v != null) {
            parent.removeView(v);
            v = parent.findViewWithTag("PLAN");
        }

        // ディスプレイの幅を取得
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) con).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);
        int d_width = metrics.widthPixels;
        // The time column takes 5/16 of the screen width, rounded down. For example, 1080 px gives
        // 5400 / 16 = 337.
        int width = d_width * 5 / 16;

        // Star size of 15 dp in pixels. At density 3.0 this is 45 px.
        int star_size = (int) (metrics.density * 15);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams params2_04 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params2_04.setMargins(0, 0, 0, 0);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                star_size, star_size);

        LinearLayout.LayoutParams params1_04 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left margin of width plus star_size indents the detail block under the name when a long
        // name forces it onto its own line.
        params1_04.setMargins(width + star_size, 0, 0, 5);

        LinearLayout.LayoutParams params1_02 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params1_02.setMargins(0, 0, 0, 10);

        // If either data source fails to open, the method returns with only the label and the day
        // listeners in place.
        TimeDataSource tds = new TimeDataSource(con);
        try {
            tds.open();
        } catch (Exception e) {
            return;
        }

        SubjectDataSource sds = new SubjectDataSource(con);
        try {
            sds.open();
        } catch (Exception e) {
            return;
        }

        int date = 0;
        // Encodes the date as eight digits, year then zero-padded month and day. Month 4 and day 9
        // end in "0409", which parses to a single int key.
        String form = "%4d%02d%02d";
        try {
            date = Integer.parseInt(String.format(form, year, month, day));
        } catch (NumberFormatException e) {
            Calendar cal = Calendar.getInstance();
            int d_year, d_month, d_day;
            d_year = cal.get(Calendar.YEAR);
            d_month = cal.get(Calendar.MONTH) + 1;
            d_day = cal.get(Calendar.DAY_OF_MONTH);
            date = Integer.parseInt(String.format(form, d_year, d_month, d_day));
        }

        // Plans come from the date key and the weekday number. tds is closed at once because the
        // list is already loaded, while sds stays open for the per-plan subject lookups and is
        // closed at the end.
        List<Time> tl = tds.getTodaysPlans(date, w);
        tds.close();

        for (int j = 0; j < tl.size(); j++) {
            Time t = tl.get(j);
            Subject s = sds.getSubjectInfo(t.getSubjectId());
            // Plans whose subject lookup returns null get no row. They still count in tl.size()
            // when height is updated after the loop.
            if (s != null) {
                LinearLayout ll = new LinearLayout(con);
                ll.setTag("PLAN");

                TextView time_text = new TextView(con);
                time_text.setTextColor(Color.BLACK);
                time_text.setGravity(Gravity.CENTER_HORIZONTAL);
                time_text.setTextSize(12);
                String stime = t.getStime();
                // The time range is shown only when a start time exists. Otherwise the empty label
                // still takes up the fixed-width column.
                if (stime != null && stime.length() > 0)
                    time_text.setText(stime + "〜" + t.getEtime());
                // The tag holds the plan id. A tap opens PlanEditActivity for that plan, while a
                // long press falls back to the row's day tag to start a new plan.
                time_text.setTag(String.valueOf(t.getId()));
                time_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = Integer.parseInt((String) v.getTag());
                        Intent intent = new Intent(con, PlanEditActivity.class);
                        intent.putExtra("id", id);
                        ((Activity) con).startActivity(intent);
                    }
                });
                time_text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int d = Integer.parseInt((String) parent.getTag());
                        Intent intent = new Intent(con, PlanEditActivity.class);
                        intent.putExtra("year", year);
                        intent.putExtra("month", month);
                        intent.putExtra("day", d);
                        intent.putExtra("new", true);
                        ((Activity) con).startActivity(intent);
                        return true;
                    }
                });
                ll.addView(time_text, params1);

                ImageView mark_status = new ImageView(con);
                LinearLayout.LayoutParams mark_status_params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                mark_status_params.setMargins(0, 5, 0, 5);
                // Done value 0 shows the plan mark; any other value shows the time mark.
                if (t.getDone() == 0) {
                    mark_status.setImageDrawable(con.getResources().getDrawable(R.drawable.mark_plan));
                } else {
                    mark_status.setImageDrawable(con.getResources().getDrawable(R.drawable.mark_time));
                }
                ll.addView(mark_status, mark_status_params);

                TextView name = new TextView(con);
                name.setText(s.getName());
                int color = s.getColor();
                // A negative colour index means no background drawable and larger text. Otherwise
                // ColorResource maps the index to a background.
                if (color < 0) {
                    name.setTextSize(16);
                } else {
                    name.setBackgroundResource(ColorResource.getDrawable(color));
                }
                // Listed indices get white text; every other index, negative ones included, gets
                // black.
                switch (color) {
                    case 0:
                    case 6:
                    case 7:
                    case 8:
                    case 14:
                    case 15:
                    case 16:
                    case 18:
                        name.setTextColor(Color.WHITE);
                        break;
                    default:
                        name.setTextColor(Color.BLACK);
                        break;
                }
                name.setGravity(Gravity.LEFT);
                name.setPadding(6, 2, 6, 2);

                name.setTag(String.valueOf(t.getId()));
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = Integer.parseInt((String) v.getTag());
                        Intent intent = new Intent(con, PlanEditActivity.class);
                        intent.putExtra("id", id);
                        ((Activity) con).startActivity(intent);
                    }
                });
                name.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int d = Integer.parseInt((String) parent.getTag());
                        Intent intent = new Intent(con, PlanEditActivity.class);
                        intent.putExtra("year", year);
                        intent.putExtra("month", month);
                        intent.putExtra("day", d);
                        intent.putExtra("new", true);
                        ((Activity) con).startActivity(intent);
                        return true;
                    }
                });
                ll.addView(name, params2_04);

                LinearLayout ll2 = new LinearLayout(con);
                ll2.setOrientation(LinearLayout.VERTICAL);
                ll2.setGravity(Gravity.LEFT);
                // The detail block carries the plan id too, so tapping the rating or memo area
                // edits the same plan.
                ll2.setTag(String.valueOf(t.getId()));
                ll2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = Integer.parseInt((String) v.getTag());
                        Intent intent = new Intent(con, PlanEditActivity.class);
                        intent.putExtra("id", id);
                        ((Activity) con).startActivity(intent);
                    }
                });

                ll2.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int d = Integer.parseInt((String) parent.getTag());
                        Intent intent = new Intent(con, PlanEditActivity.class);
                        intent.putExtra("year", year);
                        intent.putExtra("month", month);
                        intent.putExtra("day", d);
                        intent.putExtra("new", true);
                        ((Activity) con).startActivity(intent);
                        return true;
                    }
                });

                if (t.getRating() > 0) {
                    LinearLayout ll3 = new LinearLayout(con);
                    ll3.setPadding(12, 2, 6, 0);
                    // Adds one star image per rating point.
                    for (int i = 0; i < t.getRating(); i++) {
                        ImageView iv = new ImageView(con);
                        iv.setImageResource(R.drawable.star);
                        ll3.addView(iv, params3);
                    }
                    // Each star line adds 22 px to the height estimate while it is still counting.
                    if (heightCount) {
                        height = height + 22;
                    }
                    ll2.addView(ll3, params2);
                }

                String str = "";

                if (t.getTotalTime() > 0) {
                    // The minutes value is followed by 分 and a newline, so any memo starts on the
                    // next line. This line also adds 22 px to the estimate.
                    str = str + String.valueOf(t.getTotalTime()) + "分\n";
                    if (heightCount) {
                        height = height + 22;
                    }
                }

                if (t.getMemo() != null) {
                    if (t.getMemo().length() > 0) {
                        str = str + t.getMemo();
                    }
                }

                if (str.length() > 0) {
                    TextView memo = new TextView(con);
                    memo.setText(str);
                    memo.setTextColor(Color.BLACK);
                    memo.setPadding(12, 2, 6, 2);
                    ll2.addView(memo, params2_04);
                }

                // Names longer than 7 characters put the detail block on its own indented line
                // under the name row. Shorter names keep it beside the name inside the same row.
                int name_limit = 7;

                if (s.getName().length() > name_limit) {
                    parent.addView(ll);
                    parent.addView(ll2, params1_04);
                } else {
                    ll.addView(ll2, params2);
                    parent.addView(ll, params1_02);
                }
            }
        }
        if (heightCount) {
            // Adds 40 px per returned plan plus 80 px per day. For example, three plans with one
            // star each add 3×22 + 3×40 + 80 = 266.
            height = height + (tl.size() * 40) + 80;
        }
        sds.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is added to the saved state, so the fragment relies entirely on its arguments
        // when recreated.
        super.onSaveInstanceState(outState);
    }

}
