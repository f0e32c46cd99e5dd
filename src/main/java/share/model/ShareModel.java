/*
 * Holds the app-wide list of share targets as a lazily created singleton. Building the items first
 * loads the stored count for each target, then creates the "more" item with its count, then sorts
 * the list by count when either sort flag is on. The constructor builds them with default sizes,
 * and setSizes builds them again. Callers read the items through getShareItems, which hands out a
 * copy.
 */
package share.model;

import android.annotation.SuppressLint;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.pug.core.PugLog;
import com.renvozo.share.ShareStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import app.abtest.AdConfig;
import app.share.ShareItem;
import app.share.SharePvStore;

/**
 * 分享数据模型类
 */
public class ShareModel {
    public List<ShareItem> shareItems;

    /**
     * Count for each target; null until initShareCounts runs, which the constructor already
     * triggers.
     */
    HashMap<ShareStrategy, Long> shareCounts;

    private ShareItem moreItem;

    boolean enabled = true;

    private ShareItemBuilder itemBuilder = new ShareItemBuilder();

    public static ShareModel getInstance() {
        return ShareModel.InstanceHolder.instance;
    }

    public static class InstanceHolder {
        /**
         * Created when InstanceHolder is first initialized, which the first getInstance call
         * triggers.
         */
        public static ShareModel instance = new ShareModel();
    }

    private long getShareCount(ShareStrategy strategy) {
        if (shareCounts == null) {
            return 0;
        }
        PugLog.recordLevel1("JalrotroShareModelInstance","pv:"+strategy+"  count:"+shareCounts.get(strategy));
        // A target without an entry counts as 0.
        return shareCounts.get(strategy) != null ? shareCounts.get(strategy) : 0;
    }

    @SuppressLint("HashMapInitialCapacity")
    private void initShareCounts() {
        shareCounts = new HashMap<>();
        // Default used when nothing is stored: only MORE, at 0.
        shareCounts.put(ShareStrategy.MORE, 0L);

        HashMap<ShareStrategy, Long> pvRecords = SharePvStore.loadPvRecords(BaseApplication.getApplication());
        if (pvRecords != null && pvRecords.size() != 0) {
            // Stored records replace the default as a whole, so MORE is present only if the store
            // had it; with no entry, getShareCount gives 0.
            shareCounts = pvRecords;
        }

        // Saved on every build, so the first run persists the default map.
        SharePvStore.savePvRecords(BaseApplication.getApplication(), shareCounts);
    }



    private List<ShareItem> sortShareItems(List<ShareItem> items) {
        final int shareSort = AdConfig.shareSortConfig.getValue();
        final int cacheSort = AdConfig.cacheSortConfig.getValue();
        // Example: items with counts 5 and 9 sort as 9 then 5; with both flags off, the input
        // order is kept.
        if (shareSort == 1 || cacheSort == 1) {
            Collections.sort(items, new Comparator<ShareItem>() {
                @Override
                public int compare(ShareItem first, ShareItem second) {
                    return second.getPvCount().compareTo(first.getPvCount());
                }
            });
        }
        return items;
    }

    public ShareModel setSizes(@DimenRes int contentWidthDimen, @DimenRes int iconSizeDimen,
                               @DimenRes int textSizeDimen, @ColorRes int contentColorRes) {
        // Rebuilds every item and reloads the stored counts on each call, replacing shareItems and
        // moreItem.
        itemBuilder.build(contentWidthDimen, iconSizeDimen, textSizeDimen, contentColorRes);
        return this;
    }

    public List<ShareItem> getShareItems(boolean forceOriginalOrder) {
        List<ShareItem> shareItems = this.shareItems;
        // Returns a new list on each call, so callers can reorder or add to it without changing
        // shareItems, which is a fixed-size Arrays.asList list.
        List<ShareItem> copy = new ArrayList<>();
        copy.addAll(shareItems);
        return copy;
    }

    public ShareModel setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    private ShareModel() {
        itemBuilder.build(R.dimen.meitu_share_size_55, R.dimen.meitu_share_size_50, R.dimen.meitu_share_size_11, R.color.c_c067acd5);
    }

    private class ShareItemBuilder {
        public void build(@DimenRes int contentWidthDimen, @DimenRes int iconSizeDimen,
                          @DimenRes int textSizeDimen, @ColorRes int contentColorRes) {

            initShareCounts();

            // 其他更多
            moreItem = new ShareItem(ShareStrategy.MORE, contentWidthDimen, R.id.share_more,
                    false, R.string.share_to_more,
                    R.drawable.meitu_camera_meng_share_more,
                    iconSizeDimen,
                    R.drawable.meitu_camera_meng_recommend,
                    R.dimen.meitu_share_size_46,
                    R.dimen.meitu_share_size_29,
                    textSizeDimen,contentColorRes, getShareCount(ShareStrategy.MORE));
            // Arrays.asList gives a fixed-size list that Collections.sort can still reorder in
            // place.
            shareItems = sortShareItems(Arrays.asList(moreItem));
        }
    }
}
