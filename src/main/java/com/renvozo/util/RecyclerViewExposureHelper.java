/*
 * Reports which adapter items are on screen. A report runs when scrolling becomes idle, at most
 * once per 300 ms, or once the calling thread's message queue goes idle after scheduleReport.
 * getVisibleRange finds the visible position range. Each position is mapped to an item, through
 * getItems or, when that returns null, through getItem. createStatistic turns each item into a
 * statistic, and the list goes to onReport. Null items and null statistics are skipped, and any
 * exception during a report is logged and swallowed.
 */
package com.renvozo.util;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.renvozo.pug.core.PugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RecyclerViewExposureHelper<S, R> {

    @NonNull
    private RecyclerView recyclerView;
    /**
     * True while an idle handler is queued, so repeated scheduleReport calls before the queue goes
     * idle add only one handler.
     */
    private boolean idlePending;
    /**
     * Only the scroll-idle path updates this, so reports from scheduleReport do not hold back the
     * next scroll report.
     */
    private long lastReportTime;

    public RecyclerViewExposureHelper(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.idlePending = false;
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                long nowTime = System.currentTimeMillis();
                long deltaTime = nowTime - lastReportTime;
                // An idle state within 300 ms of the last report is dropped.
                // lastReportTime starts at 0, so the first idle always reports. Reports fire only
                // on idle.
                if (deltaTime < 300) {
                    return;
                }
                lastReportTime = nowTime;
                reportExposure();
            }
        });
    }

    protected abstract void onReport(@NonNull List<R> statistics);

    @Nullable
    protected abstract R createStatistic(int position, @NonNull S s);

    @Nullable
    protected abstract S getItem(int position);

    /**
     * Returning null switches to per-position getItem calls. An empty list suppresses the report
     * entirely.
     */
    @Nullable
    protected abstract List<S> getItems();

    private void reportExposure() {
        try {
            int[] rowRange = getVisibleRange(recyclerView);
            // A negative status means there is no usable range, and onReport is not called at all.
            if (rowRange[0] < 0) {
                return;
            }
            int firstItemIndex = rowRange[1];
            int lastItemIndex = rowRange[2];
            List<S> items = getItems();
            if (items == null) {
                //从 getItem 方法获取对象
                List<R> resultList = new ArrayList<>();
                // Both ends of the range are inclusive. If getItem throws for a position, the
                // catch below drops the whole report.
                for (int i = firstItemIndex; i <= lastItemIndex; i++) {
                    S s = getItem(i);
                    if (s != null) {
                        R r = createStatistic(i, s);
                        if (r != null) {
                            resultList.add(r);
                        }
                    }
                }
                //可见范围
                onReport(resultList);
            } else {
                if (items.isEmpty()) {
                    //items 不可能没元素；如果出现该情况，说明没有数据，则不放在统计范围内；
                    return;
                }
                //从 list 获取对象
                List<R> resultList = new ArrayList<>();
                // The size bound skips positions past the end of the list, for example after the
                // list shrank.
                for (int i = firstItemIndex; i <= lastItemIndex && i < items.size(); i++) {
                    S s = items.get(i);
                    if (s != null) {
                        R r = createStatistic(i, s);
                        if (r != null) {
                            resultList.add(r);
                        }
                    }
                }
                onReport(resultList);
            }
        } catch (Exception e) {
            PugLog.recordThrowable("RecycleViewStatisticsHelper", e);
        }
    }

    /**
     * Returns {status, first, last}. Status is 0 with an inclusive range, or -1 when there is no
     * layout manager, the first item's view has no visible area on screen, or the range is
     * negative or reversed. Other layout managers throw IllegalArgumentException.
     */
    public static int[] getVisibleRange(RecyclerView recyclerView) {
        int[] rowRange = new int[3];
        int firstCompleteVisibleItem;
        int lastCompleteVisibleItem;
        Rect globalVisibleRect;
        Rect visibleRect;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            rowRange[0] = -1;
            return rowRange;
        }
        // GridLayoutManager extends LinearLayoutManager, so it must be tested first or it would
        // take the linear branch.
        if (layoutManager instanceof GridLayoutManager) {
            //网格布局
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            firstCompleteVisibleItem = gridLayoutManager.findFirstVisibleItemPosition();//第一个可见条目索引
            lastCompleteVisibleItem = gridLayoutManager.findLastVisibleItemPosition(); //最后显示条目的索引
            View firstViewHolder = gridLayoutManager.findViewByPosition(firstCompleteVisibleItem);
            //判断第一位是否显示
            if (firstViewHolder != null) {
                Rect rect = new Rect();
                if (!firstViewHolder.getGlobalVisibleRect(rect)) {
                    //当第一位不可见时，直接用-1代表下面无需统计，因为可能可以回滚；
                    rowRange[0] = -1;
                    return rowRange;
                }
            }
            // Steps back from the last laid-out position while its view has no visible area. It
            // stops at the first visible view or at a position with no view; for example, last 11
            // hidden and 10 visible gives 10.
            while (true) {
                //最后一位是否显示，如果不显示则取前一个
                View child = gridLayoutManager.findViewByPosition(lastCompleteVisibleItem);
                if (child == null) {
                    break;
                }
                visibleRect = new Rect();
                boolean visible = child.getLocalVisibleRect(visibleRect);
                if (!visible) {
                    lastCompleteVisibleItem--;
                } else {
                    break;
                }
            }
        } else if (layoutManager instanceof LinearLayoutManager) {
            //线性布局
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            firstCompleteVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();//第一个可见条目索引
            lastCompleteVisibleItem = linearLayoutManager.findLastVisibleItemPosition(); //最后显示条目的索引
            //判断第一位是否显示
            View firstViewHolder = linearLayoutManager.findViewByPosition(firstCompleteVisibleItem);
            if (firstViewHolder != null) {
                globalVisibleRect = new Rect();
                if (!firstViewHolder.getGlobalVisibleRect(globalVisibleRect)) {
                    rowRange[0] = -1;
                    return rowRange;
                }
            }
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            //瀑布流布局
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
            //每一列第一个可见条目的位置索引，取最顶端的索引
            int[] firstItems = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
            // After sorting, index 0 holds the smallest first position over all spans, and the
            // last index holds the largest last position.
            Arrays.sort(firstItems);
            firstCompleteVisibleItem = firstItems[0];
            //每一列最后显示条目的索引
            int[] lastItems = staggeredGridLayoutManager.findLastVisibleItemPositions(null);
            Arrays.sort(lastItems);
            lastCompleteVisibleItem = lastItems[lastItems.length - 1];
            //判断第一位是否显示
            View firstViewHolder = staggeredGridLayoutManager.findViewByPosition(firstCompleteVisibleItem);
            if (firstViewHolder != null) {
                Rect rect = new Rect();
                boolean visible = firstViewHolder.getGlobalVisibleRect(rect);
                if (!visible) {
                    rowRange[0] = -1;
                    return rowRange;
                }
            }
            // Steps back while the last position has no view holder or shows zero height. It stops
            // on reaching the first position, so last never drops below first.
            while (true) {
                //防止只显示了一小截
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(lastCompleteVisibleItem);
                visibleRect = new Rect();
                if (viewHolder != null) {
                    boolean visible = viewHolder.itemView.getGlobalVisibleRect(visibleRect);
                    if (visible && visibleRect.height() > 0) {
                        break;
                    }
                }
                lastCompleteVisibleItem--;
                if (lastCompleteVisibleItem <= firstCompleteVisibleItem) {
                    break;
                }
            }
        } else {
            throw new IllegalArgumentException("暂不支持其他布局");
        }
        // findFirst/LastVisibleItemPosition return NO_POSITION (-1) for an empty list, which lands
        // here as status -1.
        if (lastCompleteVisibleItem < 0 || firstCompleteVisibleItem < 0 || lastCompleteVisibleItem < firstCompleteVisibleItem) {
            rowRange[0] = -1;
        } else {
            rowRange[0] = 0;
            rowRange[1] = firstCompleteVisibleItem;
            rowRange[2] = lastCompleteVisibleItem;
        }
        return rowRange;
    }


    /**
     * Returning false removes the IdleHandler after this single run.
     */
    private boolean onIdle() {
        idlePending = false;
        reportExposure();
        return false;
    }

    public void scheduleReport() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        // The handler goes on the calling thread's message queue and runs once that queue has no
        // pending messages.
        Looper.myQueue().addIdleHandler(RecyclerViewExposureHelper.this::onIdle);
    }
}
