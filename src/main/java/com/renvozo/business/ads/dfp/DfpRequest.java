/*
 * Holds the settings for one ad-network request: a unit id for each network variant, the UI type,
 * ad position, app id, circle-view flag and a Google Mobile Ads AdRequest. getUnitId chooses one
 * of the stored unit ids by the dsp name kept in the DspRequest base class. DfpRequestBuilder
 * writes into a single new instance through its setters, and build attaches a fresh empty
 * AdRequest and returns that same instance. copy rebuilds a request through a new builder from the
 * non-empty fields.
 */
package com.renvozo.business.ads.dfp;

import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.renvozo.business.ads.core.dsp.DspRequest;

import com.renvozo.debug.Logger;

public class DfpRequest extends DspRequest {
    private static final boolean DEBUG = Logger.DEBUG;

    /**
     * Assigned only by DfpRequestBuilder.build, so an instance created with new DfpRequest()
     * directly has a null AdRequest.
     */
    private AdRequest adRequest;
    /**
     * dfp相应实体的ID
     */
    private String dfpUnitId;
    /**
     * dfp ui类型
     */
    private String dfpUiType;

    /**
     * One id per dsp name: getUnitId returns this for dfp_tw, the next three for dfp_mo, dfp_hk
     * and dfp_hw, and dfpUnitId for the plain dfp name.
     */
    private String dfpTwUnitId;

    private String dfpMoUnitId;

    private String dfpHkUnitId;

    private String dfpHwUnitId;

    /**
     * Stored here and returned by the getAdPositionId override instead of the base class.
     */
    private String adPositionId;

    /**
     * 是否是圆形图标（占位）
     */
    private boolean circleView;

    private String appId;

    /** The network key the unit id was resolved from. */
    private String dfpUnitKey;


    public String getDfpMoUnitId() {
        return dfpMoUnitId;
    }

    public String getDfpTwUnitId() {
        return dfpTwUnitId;
    }

    /**
     * dfp ui类型
     */
    public String getDfpUiType() {
        return dfpUiType;
    }

    public String getDfpUnitId() {
        return dfpUnitId;
    }

    /**
     * 根据dsp name 获取相对应unit id
     * @return String
     */
    public String getUnitId() {
        String currentDspName = getDspName();
        if ("dfp_tw".equalsIgnoreCase(currentDspName)) {
            return getDfpTwUnitId();
        } else if ("dfp_mo".equalsIgnoreCase(currentDspName)) {
            return getDfpMoUnitId();
        } else if ("dfp".equalsIgnoreCase(currentDspName)) {
            return getDfpUnitId();
        } else if ("dfp_hk".equalsIgnoreCase(currentDspName)) {
            return getDfpHkUnitId();
        } else if ("dfp_hw".equalsIgnoreCase(currentDspName)) {
            return getDfpHwUnitId();
        }
        return "";
    }

    /**
     * 是否是圆形的广告位置
     *
     * @return 是圆形的角标与否
     */
    public boolean isCircleView() {
        return circleView;
    }


    public void setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
    }


    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDfpHkUnitId(String dfpHkUnitId) {
        this.dfpHkUnitId = dfpHkUnitId;
    }

    public void setDfpHwUnitId(String dfpHwUnitId) {
        this.dfpHwUnitId = dfpHwUnitId;
    }

    /**
     * 设置是否是圆形的广告位置
     *
     * @param isCircleView 是否是圆形图标（占位）
     */
    public void setCircleView(boolean isCircleView) {
        this.circleView = isCircleView;
    }

    public void setDfpMoUnitId(String dfpMoUnitId) {
        this.dfpMoUnitId = dfpMoUnitId;
    }

    public void setDfpTwUnitId(String dfpTwUnitId) {
        this.dfpTwUnitId = dfpTwUnitId;
    }

    public void setDfpUiType(String dfpUiType) {
        this.dfpUiType = dfpUiType;
    }

    public void setDfpUnitId(String dfpUnitId) {
        this.dfpUnitId = dfpUnitId;
    }


    /**
     * Copies only non-empty strings, so an empty id becomes null in the copy. The dsp name, unit
     * key, request type, page type, ad tag and extra data are not carried over, and build gives
     * the copy its own new AdRequest.
     */
    @Override
    public DspRequest copy() {
        DfpRequest.DfpRequestBuilder builder = new DfpRequest.DfpRequestBuilder();
        builder.setAdPositionId(adPositionId);            //广告位ID
        builder.setCircleView(isCircleView());               //是否是圆形图标（占位）
        if (!TextUtils.isEmpty(getDfpUnitId())) {
            builder.setDfpUnitId(getDfpUnitId());               //dfp通用广告位ID
        }
        if (!TextUtils.isEmpty(getDfpUiType())) {
            builder.setDfpUiType(getDfpUiType());               //UI类型
        }
        if (!TextUtils.isEmpty(getDfpTwUnitId())) {
            builder.setDfpTwUnitId(getDfpTwUnitId());           //dfp繁体中文广告位id
        }
        if (!TextUtils.isEmpty(getDfpMoUnitId())) {
            builder.setDfpMoUnitId(getDfpMoUnitId());           //dfp澳门广告位ID
        }
        if (!TextUtils.isEmpty(getDfpHkUnitId())) {
            builder.setDfpHkUnitId(getDfpHkUnitId());           //dfp香港广告位ID
        }
        if (!TextUtils.isEmpty(getDfpHwUnitId())) {
            builder.setDfpHwUnitId(getDfpHwUnitId());           //dfp hw广告位ID
        }
        if (!TextUtils.isEmpty(getPageId())) {
            builder.setPageId(getPageId());                     //页面ID，页面标识
        }
        if (!TextUtils.isEmpty(getAppId())) {
            builder.setAppId(getAppId());
        }
        if (DEBUG) {
            Logger.info("DfpRequest", "dfp buildRequest: \nmAdPositionId : " + getAdPositionId()
                    + "\npageId : " + getPageId()
                    + "\nmDfpUnitId : " + getDfpUnitId()
                    + "\ndfpUiType : " + getDfpUiType()
                    + "\ndfpTWUnitId : " + getDfpTwUnitId()
                    + "\ndfpMOUnitId : " + getDfpMoUnitId()
                    + "\ndfpHKUnitId : " + getDfpHkUnitId()
                    + "\nappId : " + getAppId()
                    + "\nisCircleView : " + isCircleView());
        }
        return builder.build();
    }

    @Override
    public String getAdPositionId() {
        return adPositionId;
    }

    @Override
    public String getRequestTag() {
        return requestTag;
    }

    /**
     * The "dfp" fallback applies only to this getter. getUnitId reads getDspName directly, so a
     * null name still yields an empty id there.
     */
    @Override
    public String getDspNameOrDefault() {
        return getDspName() != null ? getDspName() : "dfp";
    }

    @Override
    public String toString() {
        return "DfpRequest{" +
                "mAdRequest=" + adRequest +
                ", mDfpUnitId='" + dfpUnitId + '\'' +
                ", mDfpUIType='" + dfpUiType + '\'' +
                ", mDfpTWUnitId='" + dfpTwUnitId + '\'' +
                ", mDfpMOUnitId='" + dfpMoUnitId + '\'' +
                ", mDfpHKUnitId='" + dfpHkUnitId + '\'' +
                ", mDfpHWUnitId='" + dfpHwUnitId + '\'' +
                ", mAdPositionId='" + adPositionId + '\'' +
                ", mIsCircleView=" + circleView +
                ", mAppId='" + appId + '\'' +
                "} " + super.toString();
    }

    /**
     * Clears only the base class extra data. Ids, flags and the AdRequest stay readable after
     * release.
     */
    public void release() {
        if (DEBUG) {
            Logger.debug("DfpRequest", "destroy");
        }
        setExtraData(null);

    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public String getAppId() {
        return appId;
    }

    public String getDfpHkUnitId() {
        return dfpHkUnitId;
    }

    public String getDfpHwUnitId() {
        return dfpHwUnitId;
    }

    /**
     * Each builder owns one request from construction. Setters write straight into it, and every
     * build returns that same object with its AdRequest replaced.
     */
    public static final class DfpRequestBuilder {
        AdRequest.Builder builder;
        DfpRequest request;

        public DfpRequestBuilder() {
            request = new DfpRequest();
            // Every request made by the builder records DFP's fully qualified class name.
            request.setClassPathName("com.renvozo.business.ads.dfp.DFP");
        }

        public DfpRequest build() {
            builder = new AdRequest.Builder();
            request.adRequest = builder.build();
            return request;
        }


        public DfpRequestBuilder setAdPositionId(String adPositionId) {
            request.setAdPositionId(adPositionId);
            return this;
        }

        public DfpRequestBuilder setAppId(String appId) {
            request.setAppId(appId);
            return this;
        }

        public DfpRequestBuilder setDspName(String dspName) {
            request.setDspName(dspName);
            return this;
        }

        public DfpRequestBuilder setDfpHkUnitId(String dfpHkUnitId) {
            request.setDfpHkUnitId(dfpHkUnitId);
            return this;
        }

        public DfpRequestBuilder setDfpHwUnitId(String dfpHwUnitId) {
            request.setDfpHwUnitId(dfpHwUnitId);
            return this;
        }

        public DfpRequestBuilder setCircleView(boolean circleView) {
            request.setCircleView(circleView);
            return this;
        }

        public DfpRequestBuilder setDfpMoUnitId(String dfpMoUnitId) {
            request.setDfpMoUnitId(dfpMoUnitId);
            return this;
        }

        public DfpRequestBuilder setDfpTwUnitId(String dfpTwUnitId) {
            request.setDfpTwUnitId(dfpTwUnitId);
            return this;
        }

        public DfpRequestBuilder setDfpUiType(String dfpUiType) {
            request.setDfpUiType(dfpUiType);
            return this;
        }

        public DfpRequestBuilder setDfpUnitId(String dfpUnitId) {
            request.setDfpUnitId(dfpUnitId);
            return this;
        }

        /**
         * Writes the private field directly, since DfpRequest has no setter for it.
         */
        public DfpRequestBuilder setDfpUnitKey(String dfpUnitKey) {
            request.dfpUnitKey = dfpUnitKey;
            return this;
        }

        public DfpRequestBuilder setRequestType(String requestType) {
            request.setRequestType(requestType);
            return this;
        }

        public DfpRequestBuilder setPageId(String pageId) {
            request.setPageId(pageId);
            return this;
        }

        public DfpRequestBuilder setPageType(String pageType) {
            request.setPageType(pageType);
            return this;
        }

        public DfpRequestBuilder setAdTag(String adTag) {
            request.setAdTag(adTag);
            return this;
        }

    }
}
