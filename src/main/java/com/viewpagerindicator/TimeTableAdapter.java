/*
 * Pages a ViewPager through weeks, giving each TimeTableFragment the first day of its week and the
 * chosen week start. setDate snaps the given date back to the latest week-start day and sizes the
 * pager. getCurrentDate then maps each position to a week offset from that anchor, and getItem
 * passes that date on.
 */
package com.viewpagerindicator;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Calendar;

import jp.melvono.hiron.StudyManager.TimeTableFragment;
import jp.melvono.hiron.StudyManager.util.MyWeek;

public class TimeTableAdapter extends FragmentPagerAdapter {
    private int mCount = CONTENT.length;
    protected static final String[] CONTENT = new String[] { "new", };
    int _year;
    int _month;
    int _day;
    int _start_week;
    int _page_before;
    public static final int PAGE_MARGIN = 200;
    
    public TimeTableAdapter(FragmentManager fm) {
        super(fm);
    }
    
    public void setDate(int year, int month, int date, int start_week, int page_before, int page_after) {
    	_start_week = start_week;
		Calendar day = Calendar.getInstance();
		day.set(year, month-1, date);
		int weekday = MyWeek.getMyCalendarWeek (day);
		// Snaps back to the week start: with start_week 1 and weekday 3 the date moves 1 - 3 = -2
		// days; with weekday 0 it moves 1 - 0 - 7 = -6 days, into the previous week.
		if (weekday < start_week) {
			day.add(Calendar.DAY_OF_MONTH, (start_week 
					- weekday - 7));
		}
		else {
			day.add(Calendar.DAY_OF_MONTH, (start_week 
					- weekday));
		}
		_year = day.get(Calendar.YEAR);
		_month = day.get(Calendar.MONTH) + 1;
		_day = day.get(Calendar.DAY_OF_MONTH);
		_page_before = page_before;
		
		// PAGE_MARGIN adds 200 pages around the anchor, so the pager holds page_before + 200 +
		// page_after weeks.
		mCount = _page_before + PAGE_MARGIN + page_after;
    }

    @Override
    public Fragment getItem(int position) {
    	Calendar week_start = getCurrentDate(position);
        Fragment frg = TimeTableFragment.newInstance();
		Bundle args = new Bundle();
		args.putInt("year", week_start.get(Calendar.YEAR));
		args.putInt("month", week_start.get(Calendar.MONTH) + 1);
		args.putInt("day", week_start.get(Calendar.DAY_OF_MONTH));
		args.putInt("start_week", _start_week);
		frg.setArguments(args);
        return  frg;
    }
    
    public Calendar getCurrentDate(int position) {
    	Calendar day = Calendar.getInstance();
		day.set(_year, _month-1, _day);
		// Position PAGE_MARGIN / 2 + _page_before (100 when _page_before is 0) shows the anchor
		// week; each step shifts seven days, so position 98 is two weeks earlier.
		day.add(Calendar.DAY_OF_MONTH, (position - PAGE_MARGIN / 2 - _page_before) * 7);
    	return day;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
