/*
 * A ViewPager whose swiping can be switched off, and which catches exceptions thrown by its own
 * touch handling and measuring.
 */
package com.renvozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NoSwipeViewpager extends ViewPager {
    private boolean isPagingEnabled = true;

    public NoSwipeViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When paging is disabled, this pager never intercepts, so touches still reach its children.
        return !this.isPagingEnabled?false:super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging disabled the pager consumes no touches, and an exception from ViewPager's
        // own handling counts as not handled.
        if (!this.isPagingEnabled) {
            return false;
        } else {
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            // Fallback size: getDefaultSize(0, spec) gives the spec size for EXACTLY and AT_MOST,
            // and 0 for UNSPECIFIED.
            this.setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }

    }
}
