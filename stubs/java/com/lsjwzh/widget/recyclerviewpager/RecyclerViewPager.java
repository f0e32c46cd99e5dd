/*
 * Stand-in for the RecyclerViewPager library (com.lsjwzh, not served by any registry this build
 * reaches): a RecyclerView that settles on one page at a time (androidx PagerSnapHelper does the
 * snapping) and tells its listeners when the settled page changes. Only the members the app calls:
 * the current page, scrollToPosition, and adding a page-change listener (g, listener type c_2).
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewPager extends RecyclerView {

    /** Page-change listener: a(oldPosition, newPosition) once the pager settles on another page. */
    public interface c_2 {
        void a(int oldPosition, int newPosition);
    }

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private final List<c_2> listeners = new ArrayList<>();
    private int settledPosition = NO_POSITION;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        snapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE) {
                    notifySettled(getCurrentPosition());
                }
            }
        });
    }

    public void g(c_2 listener) {
        listeners.add(listener);
    }

    /** The adapter position of the page the snap helper centres on, else NO_POSITION. */
    public int getCurrentPosition() {
        LayoutManager lm = getLayoutManager();
        if (lm == null) {
            return NO_POSITION;
        }
        View snap = snapHelper.findSnapView(lm);
        return snap == null ? settledPosition : getChildAdapterPosition(snap);
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        notifySettled(position);
    }

    private void notifySettled(int position) {
        if (position == NO_POSITION || position == settledPosition) {
            return;
        }
        int old = settledPosition;
        settledPosition = position;
        for (c_2 listener : new ArrayList<>(listeners)) {
            listener.a(old, position);
        }
    }
}
