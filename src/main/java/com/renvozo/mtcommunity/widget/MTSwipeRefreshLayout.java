package com.renvozo.mtcommunity.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The community's pull-to-refresh container: the platform's swipe refresh with the time the
 * current refresh started, so subclasses can keep the spinner up for a minimum time.
 */
public class MTSwipeRefreshLayout extends SwipeRefreshLayout {

    private long mStartRefreshTime;

    public MTSwipeRefreshLayout(Context context) {
        super(context);
    }

    public MTSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True while the refresh spinner is shown. */
    public boolean isRefreshState() {
        return isRefreshing();
    }

    public long getMStartRefreshTime() {
        return mStartRefreshTime;
    }

    public void setMStartRefreshTime(long startRefreshTime) {
        mStartRefreshTime = startRefreshTime;
    }

    /** Shows the spinner without a pull, as the start of a refresh. */
    public void showRefreshing() {
        mStartRefreshTime = System.currentTimeMillis();
        setRefreshing(true);
    }

    /** Stops the spinner and drops the refresh listener, for a page going away. */
    public void release() {
        setRefreshing(false);
        setOnRefreshListener(null);
    }
}
