/*
 * Draws a coloured bar under a tab row and keeps it in step with a ViewPager. onPageScrolled
 * stores the page and its fraction, and onDraw places the bar between that page's range and the
 * next one's. The page scroll state records whether a drag is under way, and onPageSelected passes
 * that along with the new index.
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * A line under a row of tabs that follows a ViewPager: each page has a horizontal range, and the
 * line slides between the ranges while the pages scroll, inset by the horizontal offset on both
 * sides. The listener hears of each selected page, and whether the user's drag selected it.
 */
public class TabIndicator extends View implements ViewPager.OnPageChangeListener {

    /** The horizontal pixels one tab covers. */
    public static class TabRange {
        public int start;
        public int end;
    }

    public interface TabIndicatorListener {
        void updateTabSelection(boolean isScrolling, int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int lineHeight;
    /**
     * Must hold one range per page in order; a position outside the list draws nothing.
     */
    private List<TabRange> ranges;
    private TabIndicatorListener listener;
    private int horizontalOffset;
    private int position;
    private float positionOffset;
    private boolean dragged;

    public TabIndicator(Context context) {
        this(context, null);
    }

    public TabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics()));
        paint.setColor(0xFFFF3960);
    }

    public void bindViewPager(ViewPager viewPager, List<TabRange> ranges) {
        this.ranges = ranges;
        // Starts at the pager's current page with no offset, so the bar shows before the first
        // scroll event.
        position = viewPager.getCurrentItem();
        positionOffset = 0f;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setLineColor(@ColorRes int colorRes) {
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    public void setHorizonalOffset(int offset) {
        horizontalOffset = offset;
        invalidate();
    }

    public void setTabIndicatorListener(TabIndicatorListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact height from the layout is kept; in any other case the view is only as tall as
        // the line, which is always drawn at its bottom.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : lineHeight;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ranges == null || position < 0 || position >= ranges.size()) {
            return;
        }
        TabRange from = ranges.get(position);
        TabRange to = position + 1 < ranges.size() ? ranges.get(position + 1) : from;
        // Example: from 0..100 to 100..220 at offset 0.5 with a horizontal offset of 10 gives left
        // 0+50+10=60 and right 100+60-10=150. On the last page 'to' equals 'from', so nothing is
        // interpolated.
        float left = from.start + (to.start - from.start) * positionOffset + horizontalOffset;
        float right = from.end + (to.end - from.end) * positionOffset - horizontalOffset;
        canvas.drawRect(left, getHeight() - lineHeight, right, getHeight(), paint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        if (listener != null) {
            listener.updateTabSelection(dragged, position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // SETTLING leaves the flag as it is, so a page reached by settling after a drag still
        // reports true; setCurrentItem never enters DRAGGING and reports false.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            dragged = true;
        } else if (state == ViewPager.SCROLL_STATE_IDLE) {
            dragged = false;
        }
    }
}
