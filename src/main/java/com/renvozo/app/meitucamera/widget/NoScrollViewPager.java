/*
 * A ViewPager whose swipe handling can be switched off with one flag. While the flag is false it
 * neither intercepts nor consumes touches, so children still get them, and pages change only in
 * code.
 */
package com.renvozo.app.meitucamera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off; its pages are then changed only through
 * setCurrentItem.
 */
public class NoScrollViewPager extends ViewPager {
    /**
     * True by default, so the pager swipes normally until setScroll(false) is called.
     */
    private boolean scroll = true;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScroll(boolean scroll) {
        this.scroll = scroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the gesture to the child views instead of starting a page drag.
        return scroll && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false here drops the event, so no page drag can start.
        return scroll && super.onTouchEvent(ev);
    }
}
