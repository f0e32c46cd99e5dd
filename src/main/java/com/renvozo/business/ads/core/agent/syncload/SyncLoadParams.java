/*
 * Carries the parameters and running state of one ad-slot request: the position id, the prefetch,
 * splash and SDK flags, the supply-quantity (补量) counts, the ad and request identifiers, and page
 * and event tracking fields. Most members are plain accessors. setLoadOption fills a batch of
 * fields from a SyncLoadConfig at once and returns this so calls can chain. A few methods derive
 * strings instead of returning fields: data-type and sale-type codes become report labels, the LRU
 * type comes from the AdIdxBean with a fallback, and setAdPathway builds up a comma-separated
 * trail.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdIdxBean;
import com.renvozo.business.ads.core.bean.ReportInfoBean;

import logging.Logger2;

import java.io.Serializable;

/**
 * 广告请求参数
 */

public class SyncLoadParams implements Serializable {
    private static final String TAG = "SyncLoadParams";
    private static final boolean DEBUG = Logger2.isDebug;
    /**
     * Changing this value makes previously serialized instances fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -7758430785644595559L;

    private AdIdxBean mAdIdxBean;

    /**
     * 广告位id
     */
    private String mAdPositionId = "-1";

    /**
     * 是否预下载
     */
    private boolean mIsPrefetch;

    /**
     * 获取广告数据方式，1 或 2 时可获取广告数据
     */
    private int mGetAdDataType;

    /**
     * 获取广告数据等待
     */
    private boolean mIsWaitLoad = true;

    /**
     * 是否开屏广告
     */
    private boolean mIsSplash = false;

    /**
     * 是否支持sdk广告
     */
    private boolean mIsSdkAd = false;

    /**
     * 补量次数
     */
    private int mSupplyQuantityTimes;

    /**
     * 每次补量的广告数据数目
     */
    private int mAdDataSupplyTimes;

    /**
     * 广告唤醒来源
     */
    private int mWakeType = 0;

    /**
     * 广告id
     */
    private String mAdId;

    /**
     * 广告创意id
     */
    private String mAdIdeaId;

    /**
     * 数据类型：实时数据、缓存数据等
     */
    private int mDataType;

    /**
     * 请求的标识
     */
    private String mUUId;

    /**
     * 中介标识
     */
    private String mDspName;

    /**
     * 上报信息
     */
    private ReportInfoBean mReportInfoBean;

    /**
     * 广告位请求序号
     */
    private int mAdIdxOrder;

    /**
     * 启动方式
     */
    private int mLaunchType = -1;

    /**
     * 广告请求路径
     */
    private StringBuilder mAdPathway = new StringBuilder();

    /**
     * 上报的字段 userActionId
     */
    private String mUserActionId;

    /**
     * 广告请求页面埋点字段
     */
    private String mPageId;
    private String mPageType;
    private String mEventId;
    private String mEventType;

    /**
     * 广告位 sale_type 上报使用
     */
    private int mSaleType = -1;

    public int getAdDataSupplyTimes() {
        return mAdDataSupplyTimes;
    }

    public String getAdId() {
        return mAdId;
    }

    public String getAdIdeaId() {
        return mAdIdeaId;
    }

    public AdIdxBean getAdIdxBean() {
        return mAdIdxBean;
    }

    public int getAdIdxOrder() {
        return mAdIdxOrder;
    }

    /**
     * Maps mDataType codes 1 to 6 to report labels, for example 3 gives "cache_Tibu" and 6 gives
     * "cache_prefetch". Any other value, including the default 0, returns null.
     */
    public String getAdLoadType() {
        String lruId = null;
        if (1 == mDataType) {
            lruId = "realtime";
        } else if (2 == mDataType) {
            lruId = "cache_Normal";
        } else if (3 == mDataType) {
            lruId = "cache_Tibu";
        } else if (4 == mDataType) {
            lruId = "cache_Buliang";
        } else if (5 == mDataType) {
            lruId = "cache_TibuBuliang";
        } else if (6 == mDataType) {
            lruId = "cache_prefetch";
        }
        return lruId;
    }

    public String getAdPathway() {
        return mAdPathway.toString();
    }

    /**
     * 广告位id
     */
    public String getAdPositionId() {
        return mAdPositionId;
    }


    /**
     * 数据类型：实时数据、缓存数据等
     */
    public int getDataType() {
        return mDataType;
    }

    public String getDspName() {
        return mDspName;
    }

    public String getEventId() {
        return mEventId;
    }

    public String getEventType() {
        return mEventType;
    }

    public int getGetAdDataType() {
        return mGetAdDataType;
    }

    public boolean getIsSdkAd() {
        return mIsSdkAd;
    }

    public int getLaunchType() {
        return mLaunchType;
    }

    /**
     * "default" is returned only when no AdIdxBean is set. When a bean is present, its value is
     * passed through as is, even if that value is null.
     */
    public String getLruType() {
        String lruId = "default";
        if (mAdIdxBean != null) {
            lruId = mAdIdxBean.getLruType();
        }
        if (DEBUG) {
            Logger2.log(TAG, "getLruType() called SyncLoadParams lruId = " + lruId + " mAdIdxBean = " +
                    mAdIdxBean);
        }
        return lruId;
    }

    public String getPageId() {
        return mPageId;
    }

    public String getPageType() {
        return mPageType;
    }

    public ReportInfoBean getReportInfoBean() {
        return mReportInfoBean;
    }

    public int getSaleType() {
        return mSaleType;
    }

    public int getSupplyQuantityTimes() {
        return mSupplyQuantityTimes;
    }

    public String getUUId() {
        return mUUId;
    }

    /**
     * Uses the static mapping below, so mSaleType 2 gives "mt-cpm" and the default -1 gives "".
     */
    public String getUploadSaleType() {
        String saleType = getUploadSaleType(mSaleType);
        return saleType;
    }

    public String getUserActionId() {
        return mUserActionId;
    }

    public int getWakeType() {
        return mWakeType;
    }

    /**
     * 是否能获取广告数据
     */
    public boolean isGetAdData() {
        // Only codes 1 and 2 allow fetching ad data. 0, negative values and any other code all
        // give false.
        if (mGetAdDataType == 1 || mGetAdDataType == 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否为预下载广告
     */
    public boolean isPrefetch() {
        return mIsPrefetch;
    }

    /**
     * 是否支持SDK广告
     */
    public boolean isSdkAd() {
        return mIsSdkAd;
    }

    /**
     * 是否开屏类型的广告
     */
    public boolean isSplash() {
        return mIsSplash;
    }

    /**
     * 是否需要补量
     */
    public boolean isSupplyQuantity() {
        // True for any positive count. Zero, the default, and negative values mean no supply
        // quantity.
        return mSupplyQuantityTimes > 0;
    }

    /**
     * 是否等待广告加载完成
     */
    public boolean isWaitLoad() {
        return mIsWaitLoad;
    }

    public void setAdDataSupplyTimes(int adDataSupplyTimes) {
        this.mAdDataSupplyTimes = adDataSupplyTimes;
    }

    public void setAdId(String adId) {
        this.mAdId = adId;
    }

    public void setAdIdeaId(String adIdeaId) {
        this.mAdIdeaId = adIdeaId;
    }

    public void setAdIdxBean(AdIdxBean adIdxBean) {
        mAdIdxBean = adIdxBean;
    }

    public void setAdIdxOrder(int requestOrder) {
        this.mAdIdxOrder = requestOrder;
    }

    /**
     * Appends instead of replacing, so the field records every step in call order. The first call
     * writes the value alone and later calls add a comma first, so "a" then "b" gives "a,b".
     * Repeated values are kept, and a null argument is appended as the text "null" by
     * StringBuilder.
     */
    public void setAdPathway(String pathway) {
        if (null != mAdPathway) {
            if (mAdPathway.length() == 0) {
                mAdPathway.append(pathway);
            } else {
                mAdPathway.append(",").append(pathway);
            }
        }
    }

    public void setAdPositionId(String adPositionId) {
        this.mAdPositionId = adPositionId;
    }

    public void setDataType(int dataType) {
        this.mDataType = dataType;
    }

    public void setDspName(String dspName) {
        this.mDspName = dspName;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public void setEventType(String eventType) {
        mEventType = eventType;
    }

    public void setGetAdDataType(int getAdDataType) {
        this.mGetAdDataType = getAdDataType;
    }

    public void setIsSdkAd(boolean isSdkAd) {
        mIsSdkAd = isSdkAd;
    }

    public void setLaunchType(int launchType) {
        mLaunchType = launchType;
    }

    /**
     * Overwrites nine fields from the config in one call and returns this so the call can chain. A
     * null config changes nothing. Fields not listed here, such as the AdIdxBean, data type and
     * ids, keep their current values.
     */
    public SyncLoadParams setLoadOption(SyncLoadConfig loadOption) {
        if (loadOption != null) {
            //设置（请求）广告位id
            setAdPositionId(loadOption.getPositionId());
            //是否开屏类型的广告
            setSplash(loadOption.isFromCache());
            //是否为预下载广告
            setPrefetch(loadOption.isPrefetch());
            //获取广告数据方式
            setGetAdDataType(loadOption.getTimeout());
            //广告唤醒来源
            setWakeType(loadOption.getPriority());
            //广告位加载方式
            setWaitLoad(loadOption.isEnabled());
            //补量的次数
            setSupplyQuantityTimes(loadOption.getRetryCount());
            //每次补量的数量
            setAdDataSupplyTimes(loadOption.getLimit());
            //用户行为id
            setUserActionId(loadOption.getDspName());
        }
        return this;
    }

    public void setPageId(String pageId) {
        mPageId = pageId;
    }

    public void setPageType(String pageType) {
        mPageType = pageType;
    }

    public void setPrefetch(boolean prefetch) {
        this.mIsPrefetch = prefetch;
    }

    public void setReportInfoBean(ReportInfoBean reportInfoBean) {
        mReportInfoBean = reportInfoBean;
    }

    public void setSaleType(int saleType) {
        mSaleType = saleType;
    }

    public void setSplash(boolean splash) {
        this.mIsSplash = splash;
    }

    public void setSupplyQuantityTimes(int supplyQuantityTimes) {
        this.mSupplyQuantityTimes = supplyQuantityTimes;
    }

    public void setUUId(String UUId) {
        mUUId = UUId;
    }

    public void setUserActionId(String userActionId) {
        mUserActionId = userActionId;
    }

    /**
     * 是否等待广告加载完成
     */
    public void setWaitLoad(boolean isWaltLoad) {
        this.mIsWaitLoad = isWaltLoad;
    }

    public void setWakeType(int wakeType) {
        this.mWakeType = wakeType;
    }

    /**
     * Lists every field; mAdPathway prints as its accumulated comma-separated text.
     */
    @Override
    public String toString() {
        return "SyncLoadParams{" +
                "mAdIdxBean=" + mAdIdxBean +
                ", mAdPositionId='" + mAdPositionId + '\'' +
                ", mIsPrefetch=" + mIsPrefetch +
                ", mGetAdDataType=" + mGetAdDataType +
                ", mIsWaitLoad=" + mIsWaitLoad +
                ", mIsSplash=" + mIsSplash +
                ", mIsSdkAd=" + mIsSdkAd +
                ", mSupplyQuantityTimes=" + mSupplyQuantityTimes +
                ", mAdDataSupplyTimes=" + mAdDataSupplyTimes +
                ", mWakeType=" + mWakeType +
                ", mAdId='" + mAdId + '\'' +
                ", mAdIdeaId='" + mAdIdeaId + '\'' +
                ", mDataType=" + mDataType +
                ", mUUId='" + mUUId + '\'' +
                ", mDspName='" + mDspName + '\'' +
                ", mReportInfoBean=" + mReportInfoBean +
                ", mAdIdxOrder=" + mAdIdxOrder +
                ", mLaunchType=" + mLaunchType +
                ", mAdPathway=" + mAdPathway +
                ", mPageId=" + mPageId +
                ", mPageType=" + mPageType +
                ", mEventId=" + mEventId +
                ", mEventType=" + mEventType +
                ", mSaleType=" + mSaleType +
                '}';
    }

    /**
     * Exposes the serialization id as a static value; it is not tied to any instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Turns the numeric sale type into its report label. Codes 1 to 4 map to a fixed string, and
     * every other code gives "" rather than null, so callers can send the result without a null
     * check.
     */
    private static String getUploadSaleType(int saleType) {
        String saleTypeAttribute = "";
        if (saleType == 1) {
            saleTypeAttribute = "mt-cpt";
        } else if (saleType == 2) {
            saleTypeAttribute = "mt-cpm";
        } else if (saleType == 3) {
            saleTypeAttribute = "share";
        } else if (saleType == 4) {
            saleTypeAttribute = "mt-dsp";
        } else {
            saleTypeAttribute = "";
        }
        return saleTypeAttribute;
    }

}
