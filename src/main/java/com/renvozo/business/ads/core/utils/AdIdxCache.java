/*
 * Keeps an in-memory list of AdIdx records per ad position and hands out one record at a time.
 * Each record handed out is removed from memory and, asynchronously, from the AdIdxManager store.
 * replace2 installs a fresh list for a position and writes it to the store. pop2 then searches
 * that same list for the first record the caller's filter accepts, with an extra first pass for
 * background hot-start material.
 */
package com.renvozo.business.ads.core.utils;

import com.renvozo.business.ads.core.agent.syncload.AdIdxFilter;
import com.renvozo.business.ads.core.bean.AdIdxBean;

import app.ad.data.AdIdx;
import app.ad.data.AdIdxManager;
import app.topview.HotshotBackgroundInfo;
import app.topview.TopView;

import utils.CollectionUtils;
import logging.Logger2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 按广告位缓存AdIdx，并按过滤规则取出
 */
public class AdIdxCache {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Keyed by position id. Each value is the very list object given to replace2, so pop2 shrinks
     * the caller's list directly.
     */
    private static Map<String, List<AdIdx>> adIdxCache = new ConcurrentHashMap<>();

    public static AdIdxBean pop2(AdIdxFilter iAdIdxFilter, String position, int adDataType) {
        if (DEBUG) {
            Logger2.log("AdIdxFilter", "pop() called with: iAdIdxFilter = [" + iAdIdxFilter + "], " +
                    "position = [" + position + "], getAdDataType = [" + adDataType + "]");
        }

        List<AdIdx> adIdxDBS = adIdxCache.get(position);
        if (DEBUG) {
            Logger2.log("AdIdxFilter", "pop() called with: iAdIdxFilter = [" + iAdIdxFilter + "], " +
                    "position = [" + position + "] adIdxDBS = " + adIdxDBS);
        }
        // 数据库为空，返回null
        if (CollectionUtils.isEmpty(adIdxDBS)) {
            return null;
        }
        // The hot-start pass runs only when adDataType is 2 and TopView reports available
        // hot-start info. For types 0 and 1 the search starts at the general pass.
        boolean isBackgroundHotshot = false;
        HotshotBackgroundInfo hotshotBackgroundInfo = TopView.getInstance().getHotshotBackgroundInfo();
        if (2 == adDataType) {
            isBackgroundHotshot = hotshotBackgroundInfo != null && hotshotBackgroundInfo.isAvailable();
        }
        if (DEBUG) {
            Logger2.log("AdIdxFilter", "pop() called with: " + "isBackgroundHotshot = [" + isBackgroundHotshot + "]");
        }
        AdIdx targetAdIdx = null;
        if (isBackgroundHotshot) {
            // 当前是后台热启动素材状态
            for (AdIdx adIdx : adIdxDBS) {
                AdIdxBean adIdxBean = new AdIdxBean(adIdx);
                if (DEBUG) {
                    Logger2.log("AdIdxFilter", "pop() called with: hotshotBackgroundInfo = [" + hotshotBackgroundInfo + "], position = [" + position + "], adIdxBean = [" + adIdxBean + "]");
                }
                // Inside this branch the info is available, so the test below reduces to three
                // checks: type 3 or 4, and ad id, creative id and position all equal to the
                // hot-start info. Example: info (ad A, creative C, pos P) at position P picks a
                // type-3 record with ad A and idea C, but skips one with idea D.
                int pass_through_type = adIdxBean.pass_through_type;
                // 只取 pass_through_type 为 3 或 4 且与后台热启动信息不冲突的广告
                if ((3 == pass_through_type || 4 == pass_through_type)
                        && !(hotshotBackgroundInfo != null && hotshotBackgroundInfo.isAvailable() &&
                        (!hotshotBackgroundInfo.adId.equals(adIdxBean.ad_id) ||
                                !hotshotBackgroundInfo.relativeCreativeId.equals(adIdxBean.idea_id) ||
                                !hotshotBackgroundInfo.relativePosId.equals(position)))) {
                    if (iAdIdxFilter.accept(adIdxBean)) {
                        targetAdIdx = adIdx;
                        //数据库中删除
                        AdIdxManager.deleteAdIdxAsync(targetAdIdx);
                        if (DEBUG) {
                            Logger2.log("AdIdxFilter", "pop() called with: return adIdxBean " +
                                    "iAdIdxFilter = [" + iAdIdxFilter + "], position = [" + position + "]  adIdxBean = " + adIdxBean);
                        }
                        break;
                    }
                }
            }
        }

        if (targetAdIdx == null) {
            // 数据库不为空，是否找到实现Filter规则的adIdx
            for (AdIdx adIdx : adIdxDBS) {
                AdIdxBean adIdxBean = new AdIdxBean(adIdx);
                // When adDataType is nonzero, types 3 and 4 are left to the hot-start pass and
                // never chosen here. Example: with list [X type 3, Y type 1], adDataType 1 and no
                // hot-start match, the result is Y; with adDataType 0, X is offered to the filter
                // first.
                if (adDataType != 0 && (3 == adIdxBean.pass_through_type || 4 == adIdxBean.pass_through_type)) {
                    continue;
                }
                if (iAdIdxFilter.accept(adIdxBean)) {
                    targetAdIdx = adIdx;
                    //数据库中删除
                    AdIdxManager.deleteAdIdxAsync(targetAdIdx);
                    if (DEBUG) {
                        Logger2.log("AdIdxFilter", "pop() called with: return adIdxBean " +
                                "iAdIdxFilter = [" + iAdIdxFilter + "], position = [" + position + "]  adIdxBean = " + adIdxBean);
                    }
                    break;
                }
            }
        }
        if (targetAdIdx != null) {
            AdIdxBean adIdxBean = new AdIdxBean(targetAdIdx);
            //手动删除内存中列表
            adIdxDBS.remove(targetAdIdx);
            if (DEBUG) {
                Logger2.log("AdIdxFilter", "pop() called with: " + "position = [" + position + "], adIdxBean = [" + adIdxBean + "]");
            }
            return adIdxBean;
        } else {
            if (DEBUG) {
                Logger2.log("AdIdxFilter", "pop() called with: return null iAdIdxFilter = [" + iAdIdxFilter + "], position = [" + position + "] \n adIdxDBS = " + adIdxDBS);
            }
            return null;
        }
    }

    public static void replace2(List<AdIdx> adIdxDB, String position) {
        if (DEBUG) {
            Logger2.log("AdIdxFilter", "replace() called with: start adIdxDB = [" + adIdxDB + "]");
        }
        // Replaces any earlier list for this position outright, so records not yet popped are
        // dropped from memory.
        adIdxCache.put(position, adIdxDB);

        //使用插入更新数据
        AdIdxManager.insertAdIdx(new CopyOnWriteArrayList<AdIdx>(adIdxDB));

        if (DEBUG) {
            Logger2.log("AdIdxFilter", "replace() called with: end adIdxDB = [" + adIdxDB + "]");
        }
    }
}
