/*
 * Base adapter that holds back per-item refreshes while the list is settling. Positions waiting
 * for a redraw collect in pendingPositions. refreshRunnable redraws only those inside the visible
 * window, extended by getPreloadCount items, and then clears the whole set. The scroll listener
 * attached in the constructor keeps isScrolling current, and the runnable checks it first.
 * Subclasses supply the preload count and the view holders.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.BaseExpandableRecycleListAdapter;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.HeaderFooterAdapter;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager.StaggeredSpanSizeAbleGridLayoutManager;

import java.util.HashSet;
import java.util.Set;

import logging.Logger2;

public abstract class ScrollAwareAdapter<VHG extends RecyclerView.ViewHolder, VHC extends RecyclerView.ViewHolder>
		extends HeaderFooterAdapter<VHG, VHC> {

	protected Context context;
	protected RecyclerView recyclerView;
	protected ItemActionListener listener;

	private int[] firstVisiblePositions;
	private int[] lastVisiblePositions;

	private boolean pendingFlag = false;
	private boolean isScrolling = false;

	/**
	 * Positions waiting for notifyItemChanged; any entry outside the window when the runnable runs
	 * is dropped, not kept for later.
	 */
	private final Set<Integer> pendingPositions = new HashSet<>();
	private long lastRefreshTime;

	private Handler handler;
	private Runnable refreshRunnable;

	public abstract int getPreloadCount();

	public ScrollAwareAdapter(Context context, RecyclerView recyclerView, ItemActionListener listener) {
		this.context = context;
		this.recyclerView = recyclerView;
		this.listener = listener;

		// A Handler built this way is bound to the constructing thread's looper, so the adapter
		// must be created on a thread that has one.
		this.handler = new Handler();
		this.refreshRunnable = new Runnable() {
			@Override
			public void run() {
				// The time is recorded even when the run is skipped because the list is settling.
				lastRefreshTime = System.currentTimeMillis();
				// 滑动中先不刷新
                if (isScrolling) {
					return;
				}

				// If the layout manager is not the staggered one, the first position stays at
				// MAX_VALUE, so no pending position matches and the set is just cleared.
				int firstVisiblePosition = Integer.MAX_VALUE;
				int lastVisiblePosition = Integer.MIN_VALUE;
				try {
                    RecyclerView.LayoutManager layoutManager = ScrollAwareAdapter.this.recyclerView.getLayoutManager();

					if (layoutManager instanceof StaggeredSpanSizeAbleGridLayoutManager) {
						StaggeredSpanSizeAbleGridLayoutManager gridLayoutManager
								= (StaggeredSpanSizeAbleGridLayoutManager) layoutManager;

						// With several spans, the window runs from the smallest first-visible
						// position to the largest last-visible one. For example, firsts [4,5],
						// lasts [10,11] and a preload count of 6 give positions 4 to 17.
						firstVisiblePositions = gridLayoutManager.findFirstVisibleItemPositions(firstVisiblePositions);
						lastVisiblePositions = gridLayoutManager.findLastVisibleItemPositions(lastVisiblePositions);

						for (int i : firstVisiblePositions) {
							if (i < firstVisiblePosition) {
								firstVisiblePosition = i;
							}
						}

						for (int i : lastVisiblePositions) {
							if (i > lastVisiblePosition) {
								lastVisiblePosition = i;
							}
						}
					}

					lastVisiblePosition += getPreloadCount();

					for (Integer pos : pendingPositions) {
						if (pos >= firstVisiblePosition && pos <= lastVisiblePosition) {
							notifyItemChanged(pos);
						}
					}

					pendingPositions.clear();

				} catch (Exception e) {
					Logger2.logThrowable(BaseExpandableRecycleListAdapter.TAG, e);
				}
			}
		};

		attachScrollListener();
	}

	protected void attachScrollListener() {
		if (recyclerView != null) {
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					// Only SETTLING counts as scrolling; dragging and idle both clear the flag.
					switch (newState) {
						case RecyclerView.SCROLL_STATE_DRAGGING: {
							isScrolling = false;
							break;
						}
						case RecyclerView.SCROLL_STATE_IDLE: {
							isScrolling = false;
							break;
						}
						case RecyclerView.SCROLL_STATE_SETTLING: {
							isScrolling = true;
							break;
						}
					}
				}
			});
		}
	}

	public interface ItemActionListener {
		void loadImage(String url, ImageView image);

		void onDownloadClick(View view);

		void onApplyClick(View view);

		void onBatchDownloadClick(View view);

		void onUseClick(View view);

		void onMoreClick(View view);

		void onCloseClick(View view);
	}

	/**
	 * Unit of work handed to MaterialDataSource.execute, which returns the task's ResultType;
	 * subclasses can fill the protected result field for getResult to return.
	 */
	public abstract static class LoadTask<ResultType> {

		protected ResultType result;

		public abstract boolean matches(MaterialEntity material);

		public abstract void reset();

		public abstract ResultType getResult();
	}
}
