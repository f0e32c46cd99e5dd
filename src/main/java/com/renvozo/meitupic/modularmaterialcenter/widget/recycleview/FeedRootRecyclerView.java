/*
 * A BetterRecyclerView that ignores requestDisallowInterceptTouchEvent, so a child view cannot
 * switch off the slop-based interception inherited from that class.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class FeedRootRecyclerView extends BetterRecyclerView {

    public FeedRootRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedRootRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // 忽略子 View 的请求，自身始终可以拦截触摸事件
    }
}
