/*
 * Shows one radio dot per ViewPager page and keeps the checked dot in step with the selected page.
 * updateIndicator builds or trims the dots and resets their scale and offset. With six or more
 * pages it also places a three-dot window near the current page, and onPageSelected slides that
 * window when the selection reaches or passes its edges. Both paths share the window bounds,
 * pageCount and the running translation. updateIndicator must therefore run before page changes
 * arrive, since pageCount stays 0 until then. The listener can be attached to a pager with
 * bindPager or driven by hand through getOnPageSelectListener.
 */
package com.renvozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.renvozo.framework.R;

/**
 * Dot indicator for a ViewPager; with six or more pages the dots outside the
 * current window shrink and the row slides to keep the selection visible.
 */
public class SexyIndicator extends RadioGroup {
    /**
     * Static, so the first instance reads the dot size in pixels from resources and every later
     * instance reuses it; it is each dot's width and height and the unit of every slide step.
     */
    private static int itemSize = 0;
    /**
     * Running horizontal offset of the whole row: updateIndicator sets it outright and
     * onPageSelected moves it in relative steps, so it must track the view's target translation.
     */
    private float translation = 0;

    public SexyIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(itemSize == 0) {
            itemSize = context.getResources().getDimensionPixelSize(R.dimen.meitu_app__add_tag_indicator_height);
        }
        // A ViewPropertyAnimator keeps its interpolator and duration, so every later
        // animate().translationX on this group slides over 300 ms with deceleration.
        this.animate().setInterpolator(new DecelerateInterpolator()).setDuration(300);
    }

    /**
     * First and last page of the three full-size dots; once a window is placed, endIndex is
     * startIndex + 2.
     */
    private int startIndex;
    private int endIndex;
    private final float nearScale = 0.67f;
    private final float farScale = 0.33f;
    private int pageCount;

    private PageChangeListener pageListener;

    /**
     * Sets the scale at once, without animation, for rebuilding, when dots must jump straight to
     * their state.
     */
    private void scaleItem(int position, float scale){
        this.getChildAt(position).setScaleX(scale);
        this.getChildAt(position).setScaleY(scale);
    }

    /**
     * Also implements OnPageSelectedListener, so one object serves both a ViewPager and manual
     * calls.
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener implements OnPageSelectedListener {
        private void animateScale(int childIndex, float scale){
            getChildAt(childIndex).animate().scaleX(scale).scaleY(scale).start();
        }
        @Override
        public void onPageSelected(int i) {
            // RadioGroup generates an id for children added without one, so the dots created in
            // updateIndicator can be checked by id.
            check(getChildAt(i).getId());
            // Fewer than six pages never scale or slide, and a page strictly inside the window
            // only checks its dot.
            if(pageCount >= 6) {
                // Reaching the right edge re-centres the window on i: with window 0..2 and i = 2,
                // the window becomes 1..3 and the row moves left by (3 - 2) * 2 * itemSize.
                if (i >= endIndex) {
                    // The last page cannot be a window centre because page i + 1 does not exist;
                    // if the window already ends there nothing moves, otherwise i steps back so
                    // the window becomes pageCount-3..pageCount-1.
                    if(i == pageCount-1){
                        if(i == endIndex){
                            return;
                        }
                        i--;
                    }
                    int center = i + 1;
                    int start = i - 1;
                    for (int j = start; j <= center; j++) {
                        animateScale(j, 1.0f);
                    }
                    // Neighbours outside the window fade in two steps, 0.67 then 0.33, and
                    // anything further shrinks to 0; the bounds checks keep each index inside the
                    // children.
                    if (center + 1 < pageCount) {
                        animateScale(center + 1, nearScale);
                    }
                    if (center + 2 < pageCount) {
                        animateScale(center + 2, farScale);
                    }
                    for (int j = center + 3; j < pageCount; j++) {
                        animateScale(j, 0.0f);
                    }
                    if (start - 1 >= 0) {
                        animateScale(start - 1, nearScale);
                    }
                    if (start - 2 >= 0) {
                        animateScale(start - 2, farScale);
                    }
                    for (int j = start - 3; j >= 0; j--) {
                        animateScale(j, 0.0f);
                    }
                    // The shift is relative to the stored translation and counts two itemSize
                    // units for each page the window end moved.
                    animate().translationX(translation -= (center - endIndex) * 2 * itemSize).start();


                    startIndex = start;
                    endIndex = center;
                }else if(i <= startIndex){
                    if(i == 0){
                        if(i == startIndex){
                            return;
                        }
                        i++;
                    }
                    int center = i + 1;
                    int start = i - 1;
                    for (int j = start; j <= center; j++) {
                        animateScale(j, 1.0f);
                    }
                    if (center + 1 < pageCount) {
                        animateScale(center + 1, nearScale);
                    }
                    if (center + 2 < pageCount) {
                        animateScale(center + 2, farScale);
                    }
                    for (int j = center + 3; j < pageCount; j++) {
                        animateScale(j, 0.0f);
                    }
                    if (start - 1 >= 0) {
                        animateScale(start - 1, nearScale);
                    }
                    if (start - 2 >= 0) {
                        animateScale(start - 2, farScale);
                    }
                    for (int j = start - 3; j >= 0; j--) {
                        animateScale(j, 0.0f);
                    }
                    animate().translationX(translation += (startIndex - start) * 2 * itemSize).start();


                    startIndex = start;
                    endIndex = center;
                }
            }
        }
    }

    /**
     * Creates the shared listener on first use; bindPager reuses the same instance, so both routes
     * move one window.
     */
    public OnPageSelectedListener getOnPageSelectListener() {
            if(pageListener == null){
                pageListener = new PageChangeListener();
            }
            return pageListener;
    }

    public interface OnPageSelectedListener{
        void onPageSelected(int i);
    }

    /**
     * With pageCount of 1 or less the indicator is hidden and curPage is ignored; otherwise
     * curPage indexes a child, so it must be below pageCount.
     */
    public void updateIndicator(int pageCount, int curPage){
        this.pageCount = pageCount;
        if(pageCount > 1) {
            int count = getChildCount();
            // Dots are added or removed only at the end, so the child count ends up equal to
            // pageCount.
            if (pageCount > count) {
                int delta = pageCount - count;
                for (int j = 0; j < delta; j++) {
                    RadioButton rb = new RadioButton(getContext());
                    rb.setButtonDrawable(null);
                    rb.setBackgroundResource(R.drawable.meitu_app__indicator_item_sel);
                    rb.animate().setInterpolator(new DecelerateInterpolator()).setDuration(300);
                    this.addView(rb, new RadioGroup.LayoutParams(itemSize, itemSize));
                }
            } else if (pageCount < count) {
                removeViews(pageCount, count-pageCount);
            }
            // Clears scales and offset left from an earlier window before a new one is placed.
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
            }
            setTranslationX(0);
            if (pageCount >= 6) {
                    // The window ends on curPage, or starts at 0 when curPage is 0 or 1: curPage =
                    // 4 gives window 2..4.
                    if (curPage < 2) {
                        startIndex = 0;
                        endIndex = 2;
                    } else {
                        startIndex = curPage - 2;
                        endIndex = curPage;
                    }
                // Centres the window's middle dot and stores the offset for later relative steps:
                // 6 pages with window 0..2 give (11 / 2.0 - (2 * 1 + 0.5)) * itemSize = 3 *
                // itemSize.
                setTranslationX(translation = ((pageCount*2-1)/ 2.0f - (2 * (endIndex - 1) + .5f)) * itemSize);
                    if (startIndex - 1 >= 0) {
                        scaleItem(startIndex - 1, 0.67f);
                    }

                    if (startIndex - 2 >= 0) {
                        scaleItem(startIndex - 2, 0.33f);
                    }
                    for (int i = startIndex - 3; i >= 0; i--) {
                        scaleItem(i, 0.0f);
                    }

                    if(endIndex + 1 < pageCount) {
                        scaleItem(endIndex + 1, 0.67f);
                    }
                    if(endIndex + 2 < pageCount) {
                        scaleItem(endIndex + 2, 0.33f);
                    }

                    for(int i = endIndex+3;i< pageCount;i++){
                        scaleItem(i, 0.0f);
                    }
            }
            check(getChildAt(curPage).getId());
            setVisibility(View.VISIBLE);
        }else{
            setVisibility(View.GONE);
        }

    }
    /**
     * A null pager is ignored, but the listener is still created.
     */
    public void bindPager(ViewPager pager){
        if(pageListener == null){
            pageListener = new PageChangeListener();
        }
        if(pager != null) {
            pager.addOnPageChangeListener(pageListener);
        }
    }

}
