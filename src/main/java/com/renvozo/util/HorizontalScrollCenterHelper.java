/*
 * Spaces the items of a HorizontalScrollView's inner LinearLayout so that the visible width holds
 * a whole number of items plus half of one. attach registers a global-layout listener. On the
 * first pass where both the scroll view and the first child have a width, the listener removes
 * itself and gives every child equal left and right margins, computed from the first child's
 * width. detach removes the listener if it is still registered.
 */
package com.renvozo.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public final class HorizontalScrollCenterHelper {

    private HorizontalScrollView scrollView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private void centerItems(final HorizontalScrollView scrollView, LinearLayout inner, View firstView) {
        int scrollViewWidth = scrollView.getMeasuredWidth();
        int viewMeasuredWidth = firstView.getMeasuredWidth();
        // One slot is the first child's width plus its current left and right margins. Every child
        // is assumed to share that width.
        int viewMeasuredMargin = ((ViewGroup.MarginLayoutParams) firstView.getLayoutParams()).leftMargin + viewMeasuredWidth + ((ViewGroup.MarginLayoutParams) firstView.getLayoutParams()).rightMargin;
        float maxItemCountInFloat = scrollViewWidth * 1.0F / viewMeasuredMargin;
        int maxItemCount = (int) maxItemCountInFloat;
        // Aims for a half-visible item at the edge: n + 0.5 if that fits, otherwise n - 0.5.
        float maxItemCountInFloat2 = maxItemCount + 0.5F;
        if (maxItemCountInFloat2 > maxItemCountInFloat) {
            maxItemCountInFloat2--;
        }
        // Example: a width of 1000 and a child of 100 with margins of 10 give slot 120 and 8.33
        // slots. 8.5 does not fit, so 7.5 is used. Margin = 250 / 15 + 0.5 = 17.17, which
        // truncates to 17.
        int every_margin = (int) ((scrollViewWidth - maxItemCountInFloat2 * viewMeasuredWidth) / ((int) (2 * maxItemCountInFloat2)) + 0.5F);
        for (int i = 0; i < inner.getChildCount(); i++) {
            View itemChildView = inner.getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) itemChildView.getLayoutParams();
            layoutParams.leftMargin = every_margin;
            layoutParams.rightMargin = every_margin;
            itemChildView.setLayoutParams(layoutParams);
        }

    }

    public void attach(HorizontalScrollView scrollView) {
        if (scrollView == null) return;
        View rootChild = scrollView.getChildAt(0);
        if (!(rootChild instanceof LinearLayout)) return;
        final LinearLayout inner = (LinearLayout) rootChild;
        if (inner.getChildCount() == 0) {
            return;
        }
        final View firstView = inner.getChildAt(0);
        if (firstView == null) {
            return;
        }
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A pass with zero width leaves the listener registered, so it waits for a
                // measured layout.
                if (scrollView.getMeasuredWidth() == 0 || firstView.getMeasuredWidth() == 0) return;
                if (scrollView.getViewTreeObserver().isAlive()) {
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                centerItems(scrollView, inner, firstView);
            }
        };
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        layoutListener = listener;
        this.scrollView = scrollView;
    }

    public void detach() {
        if (scrollView != null && layoutListener != null && scrollView.getViewTreeObserver().isAlive()) {
            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }
}
