/*
 * Supplies a ViewPager with one PlanFragment per stored plan plus extra pages, passing each
 * fragment the chosen date and a plan id in its argument Bundle. setDate must run before paging so
 * that getCount and the list read by getItem agree.
 */
package com.viewpagerindicator;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import jp.melvono.hiron.StudyManager.PlanFragment;
import jp.melvono.hiron.StudyManager.database.Time;

public class PlanFragmentAdapter extends FragmentPagerAdapter {
    /**
     * Starts at 1, the length of CONTENT, so a pager attached before setDate shows one page with
     * plan -1.
     */
    private int mCount = CONTENT.length;
    protected static final String[] CONTENT = new String[] { "new", };
    int _year;
    int _month;
    int _day;
    int _new_page;
    List<Time> _plans;

    public PlanFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
    
    public void setDate(int year, int month, int day, List<Time> plans, int new_page) {
    	_year = year;
    	_month = month;
    	_day = day;
    	_plans = plans;
    	_new_page = new_page;
    	
    	if (_plans != null) {
    		// With 3 plans and new_page 1 the pager gets 4 pages, the last being the one just past
    		// the list; a null list leaves the count as it was.
    		mCount = _plans.size() + _new_page;
    	}
    	
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frg = PlanFragment.newInstance();
		Bundle args = new Bundle();
		args.putInt("year", _year);
		args.putInt("month", _month);
		args.putInt("day", _day);
		args.putInt("new_page", _new_page);
		// Position _plans.size() passes plan -1, and so does every page while _plans is null.
		if (_plans != null && position != _plans.size()) {
			 args.putInt("plan", (int)_plans.get(position).getId());
		} else {
			args.putInt("plan", -1);
		}
		frg.setArguments(args);
        return  frg;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Only counts from 1 to 10 are taken and trigger a refresh; other values are ignored, and a
     * later setDate overwrites this count.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

}
