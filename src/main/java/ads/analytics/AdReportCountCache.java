/*
 * Counts how many times each ad and action pair has been reported, and writes the running count
 * into the entity's action_times before the entity goes out. A single static map shared by every
 * caller holds the counts. Both methods lock on the class, so a count and a clear never run at the
 * same time.
 */
package ads.analytics;

import android.text.TextUtils;

import com.renvozo.business.ads.analytics.common.entities.bigdata.BigDataEntity;

import logging.Logger2;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 广告上报计数缓存
 */
public class AdReportCountCache {
    protected static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Counts stay here until clear() is called. TreeMap has no locking of its own, so every access
     * has to stay inside the synchronized methods.
     */
    private static final Map<String, AtomicInteger> reportCounts = new TreeMap<>();

    /**
     * 按 ad_join_id 与 ad_action 缓存已上报的广告，重复上报时 action_times 逐增
     */
    public static synchronized void addReportCount(BigDataEntity bigDataEntity) {
        if (DEBUG)
            Logger2.log("AdReportCountCache", "addAdReportCount() called with: bigDataEntity = [" + bigDataEntity + "]");

        // Entities without a page_id are skipped completely: nothing is counted and action_times
        // keeps its old value.
        if (bigDataEntity == null || TextUtils.isEmpty(bigDataEntity.page_id)) {
            if (DEBUG)
                Logger2.log("AdReportCountCache", "addAdReportCount() called with: data invalid");
            return;
        }

        // With ad_join_id "A1" and ad_action "3", the key is "A1-3". A null field turns into the
        // text "null", so such entities share one counter.
        String key = bigDataEntity.ad_join_id + "-" + bigDataEntity.ad_action;
        try {
            if (reportCounts.containsKey(key)) {
                AtomicInteger count = reportCounts.get(key);
                // On the second report of "A1-3" the counter goes from 1 to 2, and action_times
                // gets 2.
                bigDataEntity.action_times = count.incrementAndGet();
            } else {
                bigDataEntity.action_times = 1;
                reportCounts.put(key, new AtomicInteger(bigDataEntity.action_times));
            }

        } catch (Exception e) {
            if (DEBUG)
                Logger2.log("AdReportCountCache", "addAdReportCount() called with: Exception = " + e.toString());
        }
    }

    /**
     * After this, the next report of any key starts again at 1.
     */
    public static synchronized void clear() {
        reportCounts.clear();
    }
}
