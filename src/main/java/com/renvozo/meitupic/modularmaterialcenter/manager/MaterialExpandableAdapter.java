/*
 * Batches insertion notices for an expandable RecyclerView adapter so bursts of added items
 * refresh the list about once per NOTIFY_INTERVAL. scheduleNotify records the first pending
 * position and a running count, then reposts a single runnable on a Handler, timed to fire no
 * sooner than the interval after the previous run. The runnable refreshes, reports the inserted
 * range and the changed tail, and resets the pending state.
 */
package com.renvozo.meitupic.modularmaterialcenter.manager;

import android.os.Handler;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.BaseExpandableRecycleListAdapter;
import com.renvozo.pug.core.PugLog;

import java.util.Set;

import logging.Logger2;

public abstract class MaterialExpandableAdapter<VGH extends RecyclerView.ViewHolder, VCH extends RecyclerView.ViewHolder> extends BaseExpandableRecycleListAdapter<VGH, VCH> {
    private static final String TAG = "b";

    protected boolean updating = false;

    private long mLastNotifyTime;
    /**
     * -1 means nothing is pending; markPendingUpdate keeps the first position passed, not the
     * smallest.
     */
    private int mStartPosition = -1;
    private int mNeedUpdateCount = 0;
    /**
     * Created with the constructing thread's Looper, so the runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mNotifyRunnable = new Runnable() {

        @Override
        public void run() {
            mLastNotifyTime = System.currentTimeMillis();
            // An empty batch only updates the timestamp.
            if (mStartPosition < 0)
                return;

            refresh();
            Logger2.logInfo(TAG, "mStartPosition: " + mStartPosition + " ItemCount:" + getItemCount() + " needUpdateCount:" + mNeedUpdateCount);
            notifyItemRangeInserted(mStartPosition, mNeedUpdateCount);
            // With 10 items, start 4 and 3 pending, items 4 to 6 are reported inserted and the 3
            // items after them (10 - 4 - 3) changed.
            notifyItemRangeChanged(mStartPosition + mNeedUpdateCount, getItemCount() - mStartPosition - mNeedUpdateCount);
            mStartPosition = -1;
            mNeedUpdateCount = 0;
        }
    };

    public void scheduleNotify(int positionItem) {
        markPendingUpdate(positionItem);
        // A call 300 ms after the last run gives a delay of 700; removing the earlier callback
        // folds all calls in that window into one run.
        long delay = MaterialExpandableAdapter.NOTIFY_INTERVAL - (System.currentTimeMillis() - mLastNotifyTime);
        mHandler.removeCallbacks(mNotifyRunnable);
        if (delay <= 0) {
            mHandler.post(mNotifyRunnable);
        } else {
            mHandler.postDelayed(mNotifyRunnable, delay);
        }
    }

    public abstract boolean canSelect(MaterialEntity entity);

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
        // onUpdatingChanged is called only when updating is set to false.
        if (!updating)
            onUpdatingChanged(updating);
    }

    public abstract void onUpdatingChanged(final boolean updating);

    /**
     * positionItem is ignored; any non-empty selection triggers a refresh, clears the set and
     * notifies the whole data set.
     */
    public void removeSelection(Set<Integer> selectionSet, int positionItem) {
        if (selectionSet.size() <= 0) {
            return;
        }

        refresh();
        selectionSet.clear();
        notifyDataSetChanged();
    }

    private static final long NOTIFY_INTERVAL = 1000;

    protected ImageHelper mHelper;

    public void setHelper(ImageHelper helper) {
        mHelper = helper;
        PugLog.recordLevel0(TAG, " ### setmHelper ### mHelper = [" + mHelper + "]");
    }

    protected void markPendingUpdate(int positionItem) {
        if (mStartPosition < 0) {
            mStartPosition = positionItem;
        }
        mNeedUpdateCount++;
    }

    public interface ImageHelper {
        void loadImage(String url, ImageView iv);

        void onItemRangeChanged(int startPosition, int endPosition);
    }
}
