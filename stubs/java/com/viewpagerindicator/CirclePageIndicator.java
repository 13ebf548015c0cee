/*
 * Stand-in: this replaces CirclePageIndicator of the outside ViewPagerIndicator library
 * (com.viewpagerindicator), which has no androidx build. It is this project's own small view,
 * written from its callers: one dot per page of the bound androidx ViewPager's adapter, the
 * current page's dot filled. Only what PlanEditActivity and PageIndicatorForTab need.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

//ページ数だけ丸を並べ、今のページを塗りつぶして表示する
public class CirclePageIndicator extends View implements PageIndicatorForTab {

	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float gap;

	private ViewPager viewPager = null;
	private ViewPager.OnPageChangeListener listener = null;
	private int currentPage = 0;

	/**
	 * The attribute set only goes to View; radius, gap and colours are fixed here, unlike the
	 * library view, which reads them from its styled attributes.
	 */
	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 4 * density;
		gap = 6 * density;
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(Color.DKGRAY);
		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setStrokeWidth(density);
		paintStroke.setColor(Color.DKGRAY);
	}

	//ページ数（アダプタがなければ0）
	private int getPageCount() {
		if (viewPager == null) {
			return 0;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/**
	 * Binds even a ViewPager without an adapter and then shows no dots, whereas the library's
	 * version throws IllegalStateException for one.
	 */
	@Override
	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = view;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(this);
			currentPage = viewPager.getCurrentItem();
		}
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	/**
	 * With no ViewPager bound this only records the page, whereas the library's version throws
	 * IllegalStateException.
	 */
	@Override
	public void setCurrentItem(int item) {
		if (viewPager != null) {
			viewPager.setCurrentItem(item);
		}
		currentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) {
		listener = l;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int width = getPaddingLeft() + getPaddingRight();
		if (count > 0) {
			width += (int) Math.ceil(count * 2 * radius + (count - 1) * gap);
		}
		int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * radius + paintStroke.getStrokeWidth());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		//丸の列を中央に置く
		float total = count * 2 * radius + (count - 1) * gap;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			float cx = left + radius + i * (2 * radius + gap);
			canvas.drawCircle(cx, cy, radius, i == currentPage ? paintFill : paintStroke);
		}
	}
}
