/*
 * Holds one prefetched ad: the request parameters it was loaded with, the ad data that came back,
 * the adapter name and the time the holder was built. The creation time is taken only in the
 * constructor. The data and parameters can be replaced later through setters. The id and index
 * accessors return null instead of throwing when the underlying bean or parameters are absent.
 */
package com.renvozo.business.ads.core.agent.syncload;

import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.AdIdxBean;

import logging.Logger2;

import java.io.Serializable;

/**
 * 预下载广告数据
 */
public class PrefetchInfo implements Serializable {
    private static final String TAG = "PrefetchInfo";
    private static final Boolean DEBUG = Logger2.isDebug;
    /**
     * Fixed so that instances serialized earlier still deserialize; changing it makes Java reject
     * those streams with an InvalidClassException.
     */
    private static final long serialVersionUID = 6453049135409927513L;

    /**
     * 当前适配器名称
     */
    private String mDspName;

    /**
     * 创建时记录的时间
     */
    private long mLastTime;

    /**
     * 广告位请求参数
     */
    private SyncLoadParams mAdLoadParams;

    /**
     * 广告数据
     */
    private AdDataBean mAdDataBean;

    public PrefetchInfo(SyncLoadParams adLoadParams, AdDataBean adDataBean, String dsp) {
        if (DEBUG) {
            Logger2.log(TAG,
                    "PrefetchInfo() adLoadParams = " + adLoadParams + " adDataBean = " + adDataBean + " dsp = " + dsp);
        }
        this.mAdLoadParams = adLoadParams;
        this.mAdDataBean = adDataBean;
        this.mDspName = dsp;
        // Wall-clock milliseconds, set here only, so it keeps the creation time even after
        // setAdDataBean or setAdLoadParams swap the contents.
        this.mLastTime = System.currentTimeMillis();
    }

    public AdDataBean getAdDataBean() {
        return mAdDataBean;
    }

    /**
     * Reads straight from the held AdDataBean, so it reflects the latest setAdDataBean call;
     * getAdIdeaId follows the same null rule.
     */
    public String getAdId() {
        if (null != mAdDataBean) {
            return mAdDataBean.ad_id;
        }
        return null;
    }

    public String getAdIdeaId() {
        if (null != mAdDataBean) {
            return mAdDataBean.idea_id;
        }
        return null;
    }

    /**
     * Delegates to the current request parameters and yields null when none were set.
     */
    public AdIdxBean getAdIdxBean() {
        return null != mAdLoadParams ? mAdLoadParams.getAdIdxBean() : null;
    }

    public SyncLoadParams getAdLoadParams() {
        return mAdLoadParams;
    }

    public String getDspName() {
        return mDspName;
    }

    public long getLastTime() {
        return mLastTime;
    }

    public void setAdDataBean(AdDataBean adDataBean) {
        this.mAdDataBean = adDataBean;
    }

    public void setAdLoadParams(SyncLoadParams adLoadParams) {
        this.mAdLoadParams = adLoadParams;
    }

    @Override
    public String toString() {
        return "PrefetchInfo{" +
                "mDspName='" + mDspName + '\'' +
                ", mLastTime=" + mLastTime +
                ", mAdLoadParams=" + mAdLoadParams +
                ", mAdDataBean=" + mAdDataBean +
                '}';
    }
}
