/*
 * Holds one ad index entry: timing, int flags, usable time segments, request params and cache
 * priority rules. The boolean getters compare those ints with AD_INDEX_CONSTANT values or the
 * DateUtil clock. The AdIdx constructor copies a stored record, splitting its comma-separated
 * segments into a list and parsing its priority JSON into PriorityBean objects.
 * getUsableSegmentsString and getPriorityString convert them back.
 */
package com.renvozo.business.ads.core.bean;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import app.ad.data.AdIdx;
import utils.CollectionUtils;
import common.DateUtil;
import utils.GsonUtils;
import com.renvozo.debug.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdIdxBean extends BaseBean {
    private static final String TAG = "AdIdxBean";
    private static final boolean DEBUG = Logger.DEBUG;

    /**
     * 当前序列化版本号,用于控制升级后的反序列化
     */
    private static final long serialVersionUID = 7210880719126052182L;

    /**
     * Stays "-1" until set; SyncLoadTask overwrites it with the response's ad_position_id.
     */
    public String position_id = "-1";
    /**
     * The AdIdx constructor may store an empty value here; getLruType puts "default" back when it
     * is called.
     */
    public String lru_bucket_id = "default";
    public int orderId;
    public String ad_id;
    public String idea_id;
    /**
     * begin_time and expiration_time are compared directly with DateUtil.getCurrentTime(), so they
     * must use the same unit.
     */
    public long begin_time;
    public long expiration_time;
    public int expiration_action;
    /**
     * Each int flag reads as true only when it equals AD_INDEX_CONSTANT.TRUE (1); every other
     * value reads as false.
     */
    public int is_sdk;
    public int is_request;
    public int is_fallback;
    public int concurrent_num;
    public List<String> usable_segments;
    public String params;
    public List<AdIdxBean.PriorityBean> priority;
    public long update_time;
    public int is_cache_data;
    public int is_cache_materials;
    public int cache_materials_delete_action;
    public int request_timeout;
    public int is_mtdz;

    public int pass_through_type;

    /**
     * 是否必须所有物料下载完成<br/>
     * 1：是  0：否
     */
    public int need_load_all_materials;

    public AdIdxBean() {
    }

    public boolean isSdk() {
        return is_sdk == AD_INDEX_CONSTANT.TRUE;
    }

    public boolean isFallback() {
        return is_fallback == AD_INDEX_CONSTANT.TRUE;
    }

    public boolean isRequest() {
        return is_request == AD_INDEX_CONSTANT.TRUE;
    }

    /**
     * The comparison is strict, so an entry is not yet expired exactly at expiration_time;
     * afterBeginTime is inclusive, so it is already true exactly at begin_time.
     */
    public boolean isExpired() {
        return DateUtil.getCurrentTime() > expiration_time;
    }

    public boolean afterBeginTime() {
        return DateUtil.getCurrentTime() >= begin_time;
    }

    public boolean isMtdz() {
        return is_mtdz == AD_INDEX_CONSTANT.TRUE;
    }

    /**
     * expiration_action 1 requests and 2 discards; any other value makes both checks false.
     */
    public boolean isExpiredRequest() {
        return expiration_action == AD_INDEX_CONSTANT.EXPIRATION_ACTION_REQUST;
    }

    public boolean isExpiredDiscard() {
        return expiration_action == AD_INDEX_CONSTANT.EXPIRATION_ACTION_DISCARDING;
    }

    public boolean isCacheData() {
        return is_cache_data == AD_INDEX_CONSTANT.TRUE;
    }

    /**
     * NEED_CACHE_AD_DATA and TRUE are both 1, so this returns the same result as isCacheData.
     */
    public boolean needCacheData() {
        return is_cache_data == AD_INDEX_CONSTANT.NEED_CACHE_AD_DATA;
    }

    public boolean needCacheMaterials() {
        return is_cache_materials == AD_INDEX_CONSTANT.NEED_CACHE_AD_MATERIALS;
    }

    public String getAdPositionId() {
        return position_id;
    }

    /**
     * The field itself is changed: an empty or null bucket id becomes "default" and stays that way
     * after the first call.
     */
    public String getLruType() {
        if (DEBUG) {
            Logger.log(TAG, "getLruType() called lru_bucket_id = " + lru_bucket_id);
        }
        if (TextUtils.isEmpty(lru_bucket_id)) {
            lru_bucket_id = "default";
        }
        return lru_bucket_id;
    }

    /**
     * "a,b" gives ["a", "b"], and null or empty gives an empty list. Inner empty pieces are kept
     * ("a,,b" gives ["a", "", "b"]), while String.split drops trailing empty pieces.
     */
    private List<String> getUsableSegmentsList(String usableSegments) {
        if (DEBUG) {
            Logger.log(TAG, "getUsableSegmentsList() called with: usableSegments = [" + usableSegments + "]");
        }
        List<String> usableList = new ArrayList<>();
        if (!TextUtils.isEmpty(usableSegments)) {
            String[] usableSegmentsArray = usableSegments.split(",");
            if (!CollectionUtils.isEmptyArray(usableSegmentsArray)) {
                Collections.addAll(usableList, usableSegmentsArray);
            }
        }
        if (DEBUG) {
            Logger.log(TAG, "getUsableSegmen\u00aetsList() called with: usableList = [" + usableList + "]");
        }
        return usableList;
    }

    /**
     * Rebuilds the comma-separated form and skips null or empty entries, so ["a", "", "b"] gives
     * "a,b". A list that CollectionUtils.isEmpty reports as empty gives "".
     */
    public String getUsableSegmentsString() {
        if (DEBUG) {
            Logger.log(TAG, "parseUsableSegments() called with: usableSegments = [" + usable_segments + "]");
        }
        StringBuilder usableSgements = new StringBuilder();
        if (CollectionUtils.isEmpty(usable_segments)) {
            return "";
        }
        for (int i = 0; i < usable_segments.size(); i++) {
            String segments = usable_segments.get(i);
            if (TextUtils.isEmpty(segments)) {
                continue;
            }
            // The comma is added only between kept entries, so the result never starts with a
            // comma.
            if (usableSgements.length() > 0) {
                usableSgements.append(",");
            }
            usableSgements.append(segments);
        }
        if (DEBUG) {
            Logger.log(TAG, "parseUsableSegments() called with: StringBuilder = [" + usableSgements.toString() + "]");
        }
        return usableSgements.toString();
    }

    public boolean inUsableSegments() {
        return DateUtil.isInUsableSegments(usable_segments);
    }

    /**
     * If GsonUtils.fromJson throws, an empty list is returned instead of propagating the
     * exception.
     */
    private List<AdIdxBean.PriorityBean> getPriorityList(String priority) {
        if (DEBUG) {
            Logger.log(TAG, "getPriorityList() called with: priority = [" + priority + "]");
        }
        List<AdIdxBean.PriorityBean> priorityList = null;
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so the elements are
            // built as PriorityBean objects.
            priorityList = GsonUtils.fromJson(priority, new TypeToken<List<AdIdxBean.PriorityBean>>() {
            }.getType());
        } catch (Exception e) {
            if (DEBUG) {
                Logger.log(TAG, "getPriorityList Exception e = " + e.toString());
            }
            return new ArrayList<>();
        }
        return priorityList;
    }

    /**
     * Serializes priority back to JSON, returning "" if GsonUtils.toJson throws.
     */
    public String getPriorityString() {
        String priority = "";
        try {
            priority = GsonUtils.toJson(this.priority);
        } catch (Exception e) {
            return priority;
        }
        return priority;
    }

    /**
     * Copies every field from the stored record; a null adIdx throws NullPointerException on the
     * first getter.
     */
    public AdIdxBean(final AdIdx adIdx) {
        this.orderId = adIdx.getOrderId();
        this.position_id = adIdx.getPositionId();
        this.ad_id = adIdx.getAdId();
        this.idea_id = adIdx.getIdeaId();
        this.begin_time = adIdx.getBeginTime();
        this.expiration_time = adIdx.getExpirationTime();
        this.update_time = adIdx.getUpdateTime();
        // The stored comma-separated string is split into a list here, and getUsableSegmentsString
        // reverses the conversion.
        this.usable_segments = getUsableSegmentsList(adIdx.getUsableSegments());
        this.expiration_action = adIdx.getExpirationAction();
        this.is_sdk = adIdx.getIsSdk();
        this.is_fallback = adIdx.getIsFallback();
        this.is_cache_data = adIdx.getIsCacheData();
        this.is_cache_materials = adIdx.getIsCacheMaterials();
        this.is_mtdz = adIdx.getIsMtdz();
        this.is_request = adIdx.getIsRequest();
        this.concurrent_num = adIdx.getConcurrentNum();
        this.cache_materials_delete_action = adIdx.getCacheMaterialsDeleteAction();
        this.params = adIdx.getParams();
        this.request_timeout = adIdx.getRequestTimeout();
        this.priority = getPriorityList(adIdx.getPriorityString());
        this.lru_bucket_id = adIdx.getLruBucketId();
        this.pass_through_type = adIdx.getPassThroughType();
        this.need_load_all_materials = adIdx.getNeedLoadAllMaterials();
    }

    public interface AD_INDEX_CONSTANT {
        /**
         * TRUE and FALSE are the encodings used by the int flag fields.
         */
        int TRUE = 1;
        int FALSE = 0;
        int NEED_LOAD_ALL_MATERIALS = 1;

        int EXPIRATION_ACTION_REQUST = 1;
        /**
         * 过期后不请求，直接丢弃
         */
        int EXPIRATION_ACTION_DISCARDING = 2;

        /* 需要缓存广告数据 */
        int NEED_CACHE_AD_DATA = 1;

        /* 需要缓存物料 */
        int NEED_CACHE_AD_MATERIALS = 1;

        /**
         * These are the values for cache_materials_delete_action; nothing in this class reads
         * them.
         */
        int CACHE_MATERIALS_DELETE_ACTION_EXPIRE = 1;
        int CACHE_MATERIALS_DELETE_ACTION_OVER_CAPACITY = 2;

        int TOPVIEW_AD_MTXX = 1;
        int TOPVIEW_AD_MYXJ = 2;

        /** 开屏全屏背景 */
        int ONESHOT_AD_BACKGROUND = 4;
        /** 热启动全屏背景 */
        int HOTSHOT_AD_BACKGROUND = 3;
    }

    /**
     * ad index对应的广告优先级数据bean<br/>
     * 缓存素材优先级成员(由json字段priority转换而来)<br/>
     * <B>注意：</B> 序列化json字符串时字段不能被混淆
     */
    public static class PriorityBean extends BaseBean {
        /**
         * 当前序列化版本号,用于控制升级后的反序列化
         */
        private static final long serialVersionUID = -1892617009555464813L;

        /**
         * 是否做缓存
         */
        public boolean is_cache;

        /**
         * 广告标识
         */
        public String ad_tag;

        /**
         * 缓存时长
         */
        private int cache_time;

        /**
         * cache_time is private and reached only through this getter and a setter that returns
         * this, so calls can be chained.
         */
        public int getCache_time() {
            return cache_time;
        }

        public PriorityBean setCache_time(int cache_time) {
            this.cache_time = cache_time;
            return this;
        }

    }
}
