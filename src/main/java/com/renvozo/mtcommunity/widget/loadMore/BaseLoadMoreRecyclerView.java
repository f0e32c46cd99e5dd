/*
 * Wraps any RecyclerView adapter in LoadMoreAdapter, which adds an optional header slot at
 * position 0 and a LoadMoreLayout footer as the last row. It asks a TaskCallback for the next page
 * when the footer is bound or when scrolling stops at the bottom. Change events from the data
 * adapter reach the wrapper through adapterDataObserver, shifted by headerCount. The isLoading,
 * allLoaded and cacheEnabled flags gate each load: callers call finishLoadMore after a page
 * arrives, setAllLoaded when no pages remain, and resetLoadMore to start over. Delayed runnables
 * pick the footer state from whether the list can scroll.
 */
package com.renvozo.mtcommunity.widget.loadMore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.recycler2.TaskCallback;

public class BaseLoadMoreRecyclerView extends RecyclerView {
    /** 数据更新回调 */
    private final AdapterDataObserver adapterDataObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            if (wrapperAdapter != null) {
                wrapperAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            wrapperAdapter.notifyItemRangeChanged(positionStart + headerCount, itemCount);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            wrapperAdapter.notifyItemRangeInserted(positionStart + headerCount, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            if (wrapperAdapter != null) {
                wrapperAdapter.notifyItemMoved(fromPosition + headerCount, toPosition + headerCount);
            }
            // A move can change whether the list still scrolls, so the footer state is checked
            // again afterwards.
            refreshLoadMoreState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (wrapperAdapter != null) {
                // When the wrapper reports no rows at all, a full refresh is used instead of a
                // range removal.
                if (wrapperAdapter.getItemCount() == 0) {
                    wrapperAdapter.notifyDataSetChanged();
                } else {
                    wrapperAdapter.notifyItemRangeRemoved(positionStart + headerCount, itemCount);
                }
            }
            refreshLoadMoreState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            if (wrapperAdapter != null) {
                wrapperAdapter.notifyItemRangeChanged(positionStart + headerCount, itemCount, payload);
            }
        }
    };

    /** 是否允许显示 LoadMoreLayout */
    private boolean loadMoreLayoutEnable = true;
    private Adapter adapter;
    private LoadMoreAdapter wrapperAdapter;
    private TaskCallback loadMoreListener;
    private LayoutManager layoutManager;
    /**
     * True from the call to onLoadMore until finishLoadMore or resetLoadMore, and it blocks
     * further page requests in the meantime.
     */
    private boolean isLoading;
    private boolean loadMoreEnabled = true;
    private OnLoadAllCompleteCallback loadAllCompleteCallback;
    /**
     * One-shot flag: the next tryLoadMore clears it and returns without loading.
     */
    private boolean cacheEnabled;
    private boolean showLoadMoreWhenNotFull = false;
    /**
     * Set by setAllLoaded and cleared only by resetLoadMore; while it is true, tryLoadMore
     * notifies the callback instead of loading.
     */
    public boolean allLoaded = false;
    private boolean hasPublishHeader;
    /**
     * Number of rows placed before the data: 0 by default, and 1 after setHasPublishHeader.
     */
    private int headerCount = 0;

    public BaseLoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True when the content fits on screen, meaning the list can scroll neither down (1) nor up
     * (-1).
     */
    private boolean isNotScrollable() {
        return !ViewCompat.canScrollVertically(this, 1) && !ViewCompat.canScrollVertically(this, -1);
    }

    /**
     * The checks run in order, so a pending cache skip is used up even when all pages are loaded,
     * and the all-loaded callback fires even while a load is running.
     */
    private void tryLoadMore() {
        if (wrapperAdapter == null) {
            return;
        }
        if (!loadMoreLayoutEnable) {
            return;
        }
        if (cacheEnabled) {
            cacheEnabled = false;
            return;
        }
        if (allLoaded) {
            if (loadAllCompleteCallback != null) {
                loadAllCompleteCallback.onLoadAllComplete();
            }
            return;
        }
        if (isLoading) {
            return;
        }
        if (!loadMoreEnabled) {
            return;
        }
        int itemCount = wrapperAdapter.getItemCount();
        // The wrapper count includes the footer, so a count above 1 needs at least one data or
        // header row; for example, an empty data adapter plus the footer gives 1, and no load
        // starts.
        if (loadMoreListener != null && itemCount > 1) {
            isLoading = true;
            loadMoreListener.onLoadMore();
            // After 50 ms the footer shows the loading state only if the load is still running and
            // the list can scroll; on a list that fits the screen, the footer is left as it was.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isNotScrollable()) {
                        if (isLoading) {
                            wrapperAdapter.getLoadMoreLayout().setState(LoadMoreLayout.TYPE_LOADING);
                        }
                    }
                }
            }, 50);
        }
    }

    private void refreshLoadMoreState() {
        if (!loadMoreLayoutEnable) {
            return;
        }
        if (wrapperAdapter == null || wrapperAdapter.getLoadMoreLayout() == null) {
            return;
        }
        updateLoadMoreState();
    }

    /**
     * Runs 80 ms later so that layout has settled before checking whether the list scrolls. A list
     * that fits the screen hides the footer text, a scrolling list shows the all-loaded text once
     * allLoaded is set, and otherwise the footer keeps its state.
     */
    private void updateLoadMoreState() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isNotScrollable()) {
                    if (wrapperAdapter != null) {
                        if (wrapperAdapter.getLoadMoreLayout() != null) {
                            wrapperAdapter.getLoadMoreLayout().setState(LoadMoreLayout.TYPE_NONE);
                        }
                    }
                } else if (allLoaded) {
                    wrapperAdapter.getLoadMoreLayout().setState(LoadMoreLayout.TYPE_ALL_LOAD);
                }
            }
        }, 80);
    }

    /**
     * Hook for subclasses to adjust the footer's layout params when it attaches under a
     * non-staggered layout manager; it does nothing here.
     */
    protected void applyLoadMoreLayoutParams(ViewGroup.LayoutParams params) {
    }

    public boolean isShowLoadMoreWhenNotFull() {
        return showLoadMoreWhenNotFull;
    }

    /**
     * The footer text changes only if the list can scroll when the delayed check in
     * updateLoadMoreState runs.
     */
    public void setAllLoaded() {
        this.allLoaded = true;
        if (wrapperAdapter != null && wrapperAdapter.getLoadMoreLayout() != null) {
            updateLoadMoreState();
        }
    }

    /**
     * Call this when a page request ends: it clears the flag that tryLoadMore checks and hides the
     * footer's progress bar and text.
     */
    public void finishLoadMore() {
        isLoading = false; //加载结束
        if (wrapperAdapter != null && wrapperAdapter.getLoadMoreLayout() != null) {
            wrapperAdapter.getLoadMoreLayout().setState(LoadMoreLayout.TYPE_NONE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        /* 布局时的 IllegalArgumentException 只打印，不抛出 */
        try {
            super.onLayout(changed, l, t, r, b);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // A load is tried only when scrolling stops and the list cannot move further down, that
        // is, when the user has reached the bottom.
        if (state == SCROLL_STATE_IDLE) {
            if (!ViewCompat.canScrollVertically(this, 1)) {
                tryLoadMore();
            }
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Caps the vertical overscroll distance at 50 pixels, whatever the caller asked for.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, 50, isTouchEvent);
    }

    /**
     * Returns to a loadable state: clears allLoaded and isLoading, resets the footer view and
     * tells the callback. It does nothing before an adapter is set.
     */
    public void resetLoadMore() {
        if (wrapperAdapter == null) {
            return;
        }
        allLoaded = false;
        if (wrapperAdapter.getLoadMoreLayout() != null) {
            wrapperAdapter.getLoadMoreLayout().setState(LoadMoreLayout.TYPE_RESET);
        }
        isLoading = false;
        if (loadAllCompleteCallback != null) {
            loadAllCompleteCallback.onLoadAllReset();
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // A non-null adapter gets a new wrapper, and the observer is registered on the data
        // adapter, not on the wrapper. The observer is first removed from the previous data
        // adapter. A null adapter is then passed straight to the superclass.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        if (adapter != null) {
            this.adapter = adapter;
            // Each wrapper creates its own LoadMoreLayout, so footer text or background set
            // earlier does not carry over to the new wrapper.
            wrapperAdapter = new LoadMoreAdapter(adapter);
            this.adapter.registerAdapterDataObserver(adapterDataObserver);
            this.adapterDataObserver.onChanged();
            super.setAdapter(wrapperAdapter);
        } else {
            this.adapter = null;
            super.setAdapter(adapter);
        }
    }

    public void setCache(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public void setHasPublishHeader(boolean hasPublishHeader) {
        this.hasPublishHeader = hasPublishHeader;
        // Reserves wrapper position 0 for the header and shifts every data position by one.
        headerCount = 1;
    }

    public void setIsDataNotFullScreenNeedShowLoadMore(boolean showLoadMoreWhenNotFull) {
        this.showLoadMoreWhenNotFull = showLoadMoreWhenNotFull;
    }

    @Override
    public void setLayoutManager(LayoutManager manager) {
        super.setLayoutManager(manager);
        // In a grid, the last wrapper row (the footer) takes all spans and other rows keep the
        // size from the previous lookup; for example, with 3 spans and 5 data rows the wrapper has
        // 6 rows, and position 5 gets span 3.
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) manager;
            GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (loadMoreLayoutEnable && position == wrapperAdapter.getItemCount() - 1) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return spanSizeLookup.getSpanSize(position);
                }
            });
        }
        layoutManager = manager;
    }

    public void setLoadCompleteTextResId(@StringRes int resid) {
        if (wrapperAdapter != null && wrapperAdapter.getLoadMoreLayout() != null) {
            wrapperAdapter.getLoadMoreLayout().setLoadCompleteTextResId(resid);
        }
    }

    public void setLoadMoreLayoutBackgroundRes(@DrawableRes int resId) {
        if (wrapperAdapter != null && wrapperAdapter.getLoadMoreLayout() != null) {
            wrapperAdapter.getLoadMoreLayout().setBackgroundResource(resId);
        }
    }

    /**
     * Turns the footer slot on or off in getItemCount, getItemViewType and the grid span lookup;
     * tryLoadMore and refreshLoadMoreState do nothing while it is off.
     */
    public void setLoadMoreLayoutEnable(boolean loadMoreLayoutEnable) {
        this.loadMoreLayoutEnable = loadMoreLayoutEnable;
    }

    public void setLoadMoreLayoutState(int state) {
        if (wrapperAdapter != null && wrapperAdapter.getLoadMoreLayout() != null) {
            wrapperAdapter.getLoadMoreLayout().setState(state);
        }
    }

    public void setLoadMoreListener(TaskCallback loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setOnLoadAllCompleteCallback(OnLoadAllCompleteCallback callback) {
        loadAllCompleteCallback = callback;
    }

    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        // Keeps the existing wrapper and only replaces its data adapter, so setAdapter must have
        // run first with a non-null adapter. The observer moves from the old data adapter to the
        // new one.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(adapterDataObserver);
        }
        this.adapter = adapter;
        wrapperAdapter.dataAdapter = adapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }
        adapterDataObserver.onChanged();
        super.swapAdapter(wrapperAdapter, removeAndRecycleExistingViews);
    }

    /**
     * Marks the footer row so that onBindViewHolder and onViewAttachedToWindow can tell it apart
     * from data rows.
     */
    private class LoadMoreViewHolder extends ViewHolder {

        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row order is the optional header at 0, then the data rows, then the footer when
     * loadMoreLayoutEnable is true.
     */
    public class LoadMoreAdapter extends Adapter<ViewHolder> {

        /**
         * View types are 4096 for the footer and 4097 for the header; a data view type of 4096
         * would be created as the footer.
         */
        private static final int LOAD_MOER_TYPE = 1 << 12;
        private static final int HEADER_TYPE = (1 << 12) + 1;
        public LoadMoreLayout loadMoreLayout;
        public Adapter dataAdapter;

        public LoadMoreAdapter(Adapter adapter) {
            this.dataAdapter = adapter;
            // One footer view per wrapper, and every LoadMoreViewHolder wraps this same instance.
            loadMoreLayout = new LoadMoreLayout(getContext());
        }

        private LoadMoreLayout getLoadMoreLayout() {
            return loadMoreLayout;
        }

        @Override
        public int getItemCount() {
            // For example, 4 data rows with a header and a footer give 6; a null data adapter
            // gives 0 even when the footer is enabled.
            if (dataAdapter == null) {
                return 0;
            }
            if (loadMoreLayoutEnable) {
                return dataAdapter.getItemCount() + 1 + headerCount;
            } else {
                return dataAdapter.getItemCount() + headerCount;
            }
        }

        @Override
        public int getItemViewType(int position) {
            int viewType;

            // The header offset is removed first: with a header and 4 data rows, position 5
            // becomes 4, which equals the data count and so is the footer, while positions 1 to 4
            // map to data types 0 to 3.
            if (headerCount > 0) {
                if (position == 0) {
                    return HEADER_TYPE;
                } else {
                    position--;
                }
            }
            if (loadMoreLayoutEnable && position == dataAdapter.getItemCount()) {
                viewType = LOAD_MOER_TYPE;
            } else {
                viewType = dataAdapter.getItemViewType(position);
            }
            return viewType;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Binding the footer means it has scrolled into view, so this reapplies the stored
            // state, checks it again against scrollability unless the not-full option is set, and
            // tries to load the next page.
            if (holder instanceof LoadMoreViewHolder) {
                //判断是否是占位item
                if (holder.getAdapterPosition() == 0) {
                    return;
                }
                getLoadMoreLayout().refreshState();
                if (!isShowLoadMoreWhenNotFull()) {
                    updateLoadMoreState();
                }
                tryLoadMore();
            } else if (headerCount == 0 || position > 0) {
                dataAdapter.onBindViewHolder(holder, position - headerCount);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == LOAD_MOER_TYPE) {
                return new LoadMoreViewHolder(loadMoreLayout);
            }
            // Every other type, including the header type, is created by the data adapter.
            return dataAdapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onViewAttachedToWindow(ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            // The footer spans the full width in a staggered grid; other layout managers are left
            // to applyLoadMoreLayoutParams.
            if (holder instanceof LoadMoreViewHolder) {
                ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
                if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
                } else {
                    applyLoadMoreLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Notified when a load is tried after setAllLoaded, and when resetLoadMore clears that state.
     */
    public interface OnLoadAllCompleteCallback {
        void onLoadAllComplete();

        void onLoadAllReset();
    }
}
