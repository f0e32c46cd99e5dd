/*
 * Shows a banner of pages that loops without end, moves itself forward every five seconds and
 * reports the real page index to a listener. The loop works by giving the pager the large virtual
 * page count of a LoopPagerAdapter and mapping each selected position back with modulo
 * getRealCount(). Auto-advance is a chain: onPageSelected schedules loopRunnable, which moves to
 * the next page, which fires onPageSelected again. A touch pauses the chain, lifting the finger
 * restarts it, and a scroller set by reflection slows the page-change animation.
 */
package com.renvozo.view.viewpager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import com.renvozo.pug.core.PugLog;

import java.lang.reflect.Field;

import banner.LoopPagerAdapter;
import com.renvozo.community.album.base.preview.widget.ViewPagerFix;

public class ImageLoopViewPager extends ViewPagerFix {

    /**
     * Easing curve for the replaced scroller: it shifts x down by one and returns 1 + (x-1)^5. So
     * 0 maps to 0, 1 maps to 1 and 0.5 maps to 0.96875, and most of the motion happens early.
     */
    private static float easeOutQuint(float x) {
        return (float) (1 + (--x) * x * x * x * x);
    }

    private PageSelectedListener pageSelectedListener;

    private Runnable loopRunnable;

    private boolean scrollDisabled = false;

    /**
     * Read by scheduleLoop and cleared by pauseLoop, so page selections made while paused don't
     * restart the timer.
     */
    private boolean loopEnabled = true;

    public ImageLoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        ImageLoopViewPager pager = this;
        this.loopRunnable = () -> pager.scrollToNextPage();
        this.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Rescheduling on every selection, manual swipes included, restarts the
                // five-second wait from the newest page.
                scheduleLoop();
                if (pageSelectedListener != null) {
                    LoopPagerAdapter adapter = (LoopPagerAdapter) getAdapter();
                    if (adapter != null) {
                        // Maps the virtual position to a real one: with 3 real pages, position
                        // 30001 gives index 1.
                        pageSelectedListener.onPageSelected(position % adapter.getRealCount());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });
        // Replace ViewPager's private scroller to slow down and ease the page change animation
        try {
            // If the field can't be found or set, the exception is only printed and the pager
            // keeps its normal scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new PagerScroller(context, ImageLoopViewPager::easeOutQuint));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollToNextPage() {
        this.setCurrentItem(getCurrentItem() + 1);
    }

    private void scheduleLoop() {
        if (loopEnabled) {
            // Removing first keeps at most one pending advance, so repeated selections don't stack
            // timers.
            removeCallbacks(loopRunnable);
            postDelayed(loopRunnable, 5000);
            PugLog.log("ImageLoopViewPager", "Banner loop");
        }
    }

    public void pauseLoop() {
        removeCallbacks(loopRunnable);
        PugLog.log("ImageLoopViewPager", "Banner loop paused");
        loopEnabled = false;
    }

    public void resumeLoop() {
        loopEnabled = true;
        // getCount() is the adapter's page count, so with no adapter or a single page the flag is
        // set but nothing is posted.
        if (getAdapter() != null && getAdapter().getCount() > 1) {
            scheduleLoop();
            PugLog.log("ImageLoopViewPager", "Banner loop resume");
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false lets child views receive the touches instead of the pager.
        if (scrollDisabled) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes the event without passing it on, so no drag, page change or loop pause happens.
        if (scrollDisabled) {
            return true;
        }
        try {
            // Every action except UP and CANCEL pauses the loop; both of those resume it.
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                resumeLoop();
            } else {
                pauseLoop();
            }
            return super.onTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setAdapter(LoopPagerAdapter adapter) {
        // A null or empty adapter hides the view and returns before super.setAdapter, so any
        // earlier adapter stays in place.
        if (adapter == null || adapter.getRealCount() == 0) {
            setVisibility(View.GONE);
            return;
        }

        super.setAdapter(adapter);
        setVisibility(View.VISIBLE);

        // With 3 real pages the start item is 30000, and 30000 % 3 is 0, so the first real page
        // shows with room to swipe backward.
        if (adapter.getRealCount() > 1) {
            // Start far from the first page so the loop can scroll in both directions
            setCurrentItem(adapter.getRealCount() * 10000);
        } else {
            // A single page gets no setCurrentItem call, so the listener is told about index 0
            // directly.
            if (pageSelectedListener != null) {
                pageSelectedListener.onPageSelected(0);
            }
        }
    }

    public void setOnPageSelectedListener(PageSelectedListener pageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollDisabled = !scrollable;
    }

    public static class PagerScroller extends Scroller {

        PagerScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Only a requested duration of exactly 200 ms is changed, to 600 ms; every other
            // duration passes through as is.
            super.startScroll(startX, startY, dx, dy, duration == 200 ? 600 : duration);
        }
    }

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }
}
