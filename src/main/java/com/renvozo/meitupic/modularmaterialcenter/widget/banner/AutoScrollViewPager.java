/*
 * Advances a ViewPager by one page on a main-thread Handler timer, wrapping from the last page
 * back to the first. startAutoScroll and stopAutoScroll set the autoScroll flag and post or cancel
 * the one scrollTask. A touch cancels the pending task and posts it again when the finger lifts.
 * Attaching to the window restarts the task and detaching cancels it. Touch dispatch also keeps
 * the optional nestParent from intercepting until the gesture ends.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that moves to the next page every interval milliseconds while auto scroll is on,
 * pauses while the user touches it, and keeps a nesting parent from taking the touch.
 */
public class AutoScrollViewPager extends ViewPager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval = 3000;
    private boolean autoScroll;
    private ViewGroup nestParent;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // Returning without posting ends the loop when scrolling is off, there is no adapter,
            // or there are zero or one pages.
            if (!autoScroll || adapter == null || adapter.getCount() <= 1) {
                return;
            }
            // The modulo wraps around: with 4 pages, item 3 goes to (3 + 1) % 4 = 0.
            setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setNestParent(ViewGroup nestParent) {
        this.nestParent = nestParent;
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing any pending task first keeps only one queued, so repeated calls don't make
        // paging faster.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (nestParent != null) {
            // True for down and move, false on up or cancel, so the parent may intercept again
            // once the gesture is over.
            nestParent.requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        }
        if (autoScroll) {
            handler.removeCallbacks(scrollTask);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handler.postDelayed(scrollTask, interval);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            handler.removeCallbacks(scrollTask);
            handler.postDelayed(scrollTask, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // autoScroll stays set here, so onAttachedToWindow starts the task again.
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
