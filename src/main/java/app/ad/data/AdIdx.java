/*
 * Holds one ad index entry: its order, its position, ad and idea ids, three timestamps, a set of
 * integer settings and several string settings. AdIdxManager stores it under mainKey. An entry
 * built from an AdIdxBean starts with an empty mainKey, and the manager fills it with positionId +
 * adId + ideaId + orderId before saving. copy gives the manager a separate instance to persist.
 * equals and hashCode both cover every one of the 24 fields, mainKey included.
 */
package app.ad.data;

import com.renvozo.business.ads.core.bean.AdIdxBean;

import fa.ParseUtils;

public class AdIdx {
    /**
     * Row key, empty when built from an AdIdxBean. AdIdxManager sets it from the ids and orderId,
     * so "p1", "a2", "i3" and 4 give "p1a2i34".
     */
    private String mainKey;
    /**
     * The only numeric part of the key, so two entries with the same three ids but different
     * orderId values are stored as separate rows.
     */
    private int orderId;
    private String positionId;
    private String adId;
    private String ideaId;
    /**
     * beginTime, expirationTime and updateTime are copied straight from the bean's begin_time,
     * expiration_time and update_time.
     */
    private long beginTime;
    private long expirationTime;
    private long updateTime;
    /**
     * Kept as a single string produced by the bean's getUsableSegmentsString.
     */
    private String usableSegments;
    private int expirationAction;
    private int isSdk;
    private int isMtdz;
    private int isFallback;
    private int isCacheData;
    private int isCacheMaterials;
    private int isRequest;
    private int cacheMaterialsDeleteAction;
    /**
     * Copied unchanged from the bean's params field.
     */
    private String params;
    private int concurrentNum;
    private int requestTimeout;
    /**
     * Also a single string, taken from the bean's getPriorityString rather than a plain field.
     */
    private String priorityString;
    private String lruBucketId;
    private int passThroughType;
    private int needLoadAllMaterials;

    /**
     * Full constructor. copy and the bean constructor call it positionally, so reordering
     * parameters would silently swap same-typed values such as the int settings.
     */
    public AdIdx(String mainKey, int orderId, String positionId, String adId, String ideaId, long beginTime, long expirationTime, long updateTime, String usableSegments, int expirationAction, int isSdk, int isMtdz, int isFallback, int isCacheData, int isCacheMaterials, int isRequest, int cacheMaterialsDeleteAction, String params, int concurrentNum, int requestTimeout, String priorityString, String lruBucketId, int passThroughType, int needLoadAllMaterials) {
        this.mainKey = mainKey;
        this.orderId = orderId;
        this.positionId = positionId;
        this.adId = adId;
        this.ideaId = ideaId;
        this.beginTime = beginTime;
        this.expirationTime = expirationTime;
        this.updateTime = updateTime;
        this.usableSegments = usableSegments;
        this.expirationAction = expirationAction;
        this.isSdk = isSdk;
        this.isMtdz = isMtdz;
        this.isFallback = isFallback;
        this.isCacheData = isCacheData;
        this.isCacheMaterials = isCacheMaterials;
        this.isRequest = isRequest;
        this.cacheMaterialsDeleteAction = cacheMaterialsDeleteAction;
        this.params = params;
        this.concurrentNum = concurrentNum;
        this.requestTimeout = requestTimeout;
        this.priorityString = priorityString;
        this.lruBucketId = lruBucketId;
        this.passThroughType = passThroughType;
        this.needLoadAllMaterials = needLoadAllMaterials;
    }

    /**
     * Copies all 24 fields through the getters into a new instance; null in gives null out.
     * Strings are shared, which is harmless because they are immutable.
     */
    public static AdIdx copy(AdIdx src) {
        if (src == null) {
            return null;
        }
        return new AdIdx(src.getMainKey(), src.getOrderId(), src.getPositionId(), src.getAdId(), src.getIdeaId(), src.getBeginTime(), src.getExpirationTime(), src.getUpdateTime(), src.getUsableSegments(), src.getExpirationAction(), src.getIsSdk(), src.getIsMtdz(), src.getIsFallback(), src.getIsCacheData(), src.getIsCacheMaterials(), src.getIsRequest(), src.getCacheMaterialsDeleteAction(), src.getParams(), src.getConcurrentNum(), src.getRequestTimeout(), src.getPriorityString(), src.getLruBucketId(), src.getPassThroughType(), src.getNeedLoadAllMaterials());
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setCacheMaterialsDeleteAction(int cacheMaterialsDeleteAction) {
        this.cacheMaterialsDeleteAction = cacheMaterialsDeleteAction;
    }

    public void setConcurrentNum(int concurrentNum) {
        this.concurrentNum = concurrentNum;
    }

    public void setExpirationAction(int expirationAction) {
        this.expirationAction = expirationAction;
    }

    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setIdeaId(String ideaId) {
        this.ideaId = ideaId;
    }

    public void setIsCacheData(int isCacheData) {
        this.isCacheData = isCacheData;
    }

    public void setIsCacheMaterials(int isCacheMaterials) {
        this.isCacheMaterials = isCacheMaterials;
    }

    public void setIsFallback(int isFallback) {
        this.isFallback = isFallback;
    }

    public void setIsMtdz(int isMtdz) {
        this.isMtdz = isMtdz;
    }

    public void setIsRequest(int isRequest) {
        this.isRequest = isRequest;
    }

    public void setIsSdk(int isSdk) {
        this.isSdk = isSdk;
    }

    public void setLruBucketId(String lruBucketId) {
        this.lruBucketId = lruBucketId;
    }

    /**
     * insertAdIdx always overwrites this, while the delete methods use the caller's value whenever
     * it is not empty.
     */
    public void setMainKey(String mainKey) {
        this.mainKey = mainKey;
    }

    public void setNeedLoadAllMaterials(int needLoadAllMaterials) {
        this.needLoadAllMaterials = needLoadAllMaterials;
    }

    /**
     * Changing orderId, or any of the three ids, after a save leaves a non-empty mainKey that
     * names the old row. The delete methods keep a non-empty key, so they would target that old
     * row.
     */
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setPassThroughType(int passThroughType) {
        this.passThroughType = passThroughType;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void setPriorityString(String priorityString) {
        this.priorityString = priorityString;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setUsableSegments(String usableSegments) {
        this.usableSegments = usableSegments;
    }

    public String getAdId() {
        return this.adId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public int getCacheMaterialsDeleteAction() {
        return cacheMaterialsDeleteAction;
    }

    public int getConcurrentNum() {
        return concurrentNum;
    }

    /**
     * Equal only to an object of exactly this class, so a subclass instance never matches. All 24
     * fields must agree. Fourteen are compared with ==, and the other ten go through
     * ParseUtils.isEqual, including the ints passThroughType and needLoadAllMaterials. mainKey
     * takes part, so filling the key changes what is compared.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        AdIdx adIdxDB = (AdIdx) other;
        return (getOrderId() == adIdxDB.getOrderId()) && (getBeginTime() == adIdxDB.getBeginTime()) && (getExpirationTime() == adIdxDB.getExpirationTime()) && (getUpdateTime() == adIdxDB.getUpdateTime()) && (getExpirationAction() == adIdxDB.getExpirationAction()) && (getIsSdk() == adIdxDB.getIsSdk()) && (getIsMtdz() == adIdxDB.getIsMtdz()) && (getIsFallback() == adIdxDB.getIsFallback()) && (getIsCacheData() == adIdxDB.getIsCacheData()) && (getIsCacheMaterials() == adIdxDB.getIsCacheMaterials()) && (getIsRequest() == adIdxDB.getIsRequest()) && (getCacheMaterialsDeleteAction() == adIdxDB.getCacheMaterialsDeleteAction()) && getConcurrentNum() == adIdxDB.getConcurrentNum() && getRequestTimeout() == adIdxDB.getRequestTimeout() && ParseUtils.isEqual(getMainKey(), adIdxDB.getMainKey()) && ParseUtils.isEqual(getPositionId(), adIdxDB.getPositionId()) && ParseUtils.isEqual(getAdId(), adIdxDB.getAdId()) && ParseUtils.isEqual(getIdeaId(), adIdxDB.getIdeaId()) && ParseUtils.isEqual(getUsableSegments(), adIdxDB.getUsableSegments()) && ParseUtils.isEqual(getParams(), adIdxDB.getParams()) && ParseUtils.isEqual(getPriorityString(), adIdxDB.getPriorityString()) && ParseUtils.isEqual(getLruBucketId(), adIdxDB.getLruBucketId()) && ParseUtils.isEqual(getPassThroughType(), adIdxDB.getPassThroughType()) && ParseUtils.isEqual(getNeedLoadAllMaterials(), adIdxDB.getNeedLoadAllMaterials());
    }

    public int getExpirationAction() {
        return expirationAction;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public String getIdeaId() {
        return ideaId;
    }

    /**
     * Feeds the same 24 fields, in constructor order, to ParseUtils.hash, so every field equals
     * compares also goes into the hash; when adding a field, update both lists together.
     */
    @Override
    public int hashCode() {
        return ParseUtils.hash(getMainKey(), getOrderId(), getPositionId(), getAdId(), getIdeaId(), getBeginTime(), getExpirationTime(), getUpdateTime(), getUsableSegments(), getExpirationAction(), getIsSdk(), getIsMtdz(), getIsFallback(), getIsCacheData(), getIsCacheMaterials(), getIsRequest(), getCacheMaterialsDeleteAction(), getParams(), getConcurrentNum(), getRequestTimeout(), getPriorityString(), getLruBucketId(), getPassThroughType(), getNeedLoadAllMaterials());
    }

    public int getIsCacheData() {
        return isCacheData;
    }

    public int getIsCacheMaterials() {
        return isCacheMaterials;
    }

    public int getIsFallback() {
        return isFallback;
    }

    public int getIsMtdz() {
        return isMtdz;
    }

    public int getIsRequest() {
        return isRequest;
    }

    public int getIsSdk() {
        return isSdk;
    }

    public String getLruBucketId() {
        return lruBucketId;
    }

    public String getMainKey() {
        return mainKey;
    }

    public int getNeedLoadAllMaterials() {
        return needLoadAllMaterials;
    }

    public int getOrderId() {
        return orderId;
    }

    public String getParams() {
        return params;
    }

    public int getPassThroughType() {
        return passThroughType;
    }

    public String getPositionId() {
        return positionId;
    }

    public String getPriorityString() {
        return priorityString;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public String getUsableSegments() {
        return usableSegments;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * Leaves strings null and numbers zero, so a later insert would key the entry as
     * "nullnullnull0".
     */
    public AdIdx() {
    }

    /**
     * Maps an AdIdxBean field by field and passes an empty mainKey. insertAdIdx replaces that key,
     * and the delete methods treat it as absent and rebuild it.
     */
    public AdIdx(AdIdxBean b) {
        this("",
                b.orderId,
                b.position_id,
                b.ad_id,
                b.idea_id,
                b.begin_time,
                b.expiration_time,
                b.update_time,
                b.getUsableSegmentsString(),
                b.expiration_action,
                b.is_sdk,
                b.is_mtdz,
                b.is_fallback,
                b.is_cache_data,
                b.is_cache_materials,
                b.is_request,
                b.cache_materials_delete_action,
                b.params,
                b.concurrent_num,
                b.request_timeout,
                b.getPriorityString(),
                b.lru_bucket_id,
                b.pass_through_type,
                b.need_load_all_materials
        );
    }
}
