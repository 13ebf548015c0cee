/*
 * Declares what a tab-style page indicator must do: follow ViewPager page changes, bind to a
 * pager, select a page and refresh on data changes.
 */
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicatorForTab extends ViewPager.OnPageChangeListener {
    void notifyDataSetChanged();
    void setCurrentItem(int item);
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    void setViewPager(ViewPager view);
    void setViewPager(ViewPager view, int initialPosition);
}
