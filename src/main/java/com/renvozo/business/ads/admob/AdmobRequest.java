/*
 * Carries the Admob settings for one ad request: position id, unit id, app id, ui type, ad type
 * and a built AdRequest. AdmobRequestBuilder fills a single AdmobRequest and tags it with the
 * Admob class path. Its build step creates the AdRequest, adding a location when one is set. copy
 * rebuilds a new request through the builder from the non-empty values of this one, and release
 * clears the callback.
 */
package com.renvozo.business.ads.admob;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.renvozo.business.ads.core.dsp.DspRequest;

import logging.Logger2;

public final class AdmobRequest extends DspRequest {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Admob广告id
     */
    private String adUnitId;
    /**
     * admob appId
     */
    private String adAppId;
    /**
     * admob广告样式
     */
    private String uiType;

    /**
     * admob requst
     */
    private AdRequest adRequest;

    /**
     * Admob广告类型
     */
    private int adType = 0;

    /**
     * admob广告位ID
     */
    private String adPositionId;

    /**
     * Read by build: when non-null it is passed to AdRequest.Builder.setLocation.
     */
    private Location location;

    private Location getLocation() {
        return location;
    }

    /**
     * admob广告位ID
     *
     * @return admob广告位ID
     */
    @Override
    public String getAdPositionId() {
        return adPositionId;
    }

    /**
     * Admob广告id.
     *
     * @return Admob广告id
     */
    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * admob appId
     *
     * @return adAppId
     */
    public String getAdAppId() {
        return adAppId;
    }

    public void setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
    }

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdAppId(String adAppId) {
        this.adAppId = adAppId;
    }

    /**
     * Produces a separate request with its own newly built AdRequest. Empty or null strings are
     * not copied, so the copy holds null for them.
     */
    @Override
    public DspRequest copy() {
        AdmobRequestBuilder builder = new AdmobRequestBuilder();
        builder.setAdPositionId(adPositionId);

        if (!TextUtils.isEmpty(this.getAdUnitId())) {
            builder.setAdUnitId(this.getAdUnitId());
        }
        if (!TextUtils.isEmpty(this.getUiType())) {
            builder.setUiType(this.getUiType());
        }
        if (!TextUtils.isEmpty(this.getAdAppId())) {
            builder.setAdAppId(this.getAdAppId());
        }
        if (!TextUtils.isEmpty(this.getPageId())) {
            builder.setPageId(this.getPageId());

        }
        // Every ad type other than -4095 is copied. For example, the default 0 is carried over.
        if (this.getAdType() != -4095) {
            builder.setAdType(this.getAdType());
        }
        if (DEBUG) {
            Logger2.info("MtbAdMobRequest", "Admob=mAdPositionId:" + adPositionId + ",mPageId:" + this.getPageId()
                    + ",admobUnitId:" + this.getAdUnitId() + ",admobUiType:" + this.getUiType() + ",admobAdType:" + this.getAdType());
        }
        return builder.build();

    }

    @Override
    public String getRequestTag() {
        return requestTag;
    }

    /**
     * Clearing the callback is the only release step. The fields and the AdRequest stay set.
     */
    public void release() {
        if (DEBUG) {
            Logger2.debug("MtbAdMobRequest", "destroy");
        }
        this.setCallback(null);
    }

    @Override
    public String getDspName() {
        return "admob";
    }

    /**
     * 获取AdRequest.
     *
     * @return adRequest
     */
    public AdRequest getAdRequest() {
        return adRequest;
    }

    /**
     * 获取AdType.
     *
     * @return adType
     */
    int getAdType() {
        return adType;
    }

    /**
     * 获取UiType.
     *
     * @return uiType
     */
    public String getUiType() {
        return uiType;
    }

    /**
     * Each builder wraps exactly one AdmobRequest, created in its constructor, and every setter
     * writes straight into it.
     */
    public static final class AdmobRequestBuilder {
        final AdmobRequest request;
        AdRequest.Builder requestBuilder;

        public AdmobRequestBuilder() {
            request = new AdmobRequest();
            // Every request made through the builder is bound to the Admob class path.
            request.setClassPath("com.renvozo.business.ads.admob.Admob");
        }

        /**
         * Calling build again returns the same request, with a newly built AdRequest replacing the
         * old one.
         */
        public AdmobRequest build() {
            if (request.getLocation() != null) {
                requestBuilder = new AdRequest.Builder().setLocation(request.getLocation());
            } else {
                requestBuilder = new AdRequest.Builder();
            }
            request.adRequest = requestBuilder.build();
            return request;
        }

        public AdmobRequestBuilder setAdPositionId(String adPositionId) {
            request.setAdPositionId(adPositionId);
            return this;
        }


        /**
         * This setter and the other package-private ones can only be called from this package, for
         * example by Admob.buildRequest.
         */
        AdmobRequestBuilder setAdType(int adType) {
            request.adType = adType;
            return this;
        }

        AdmobRequestBuilder setUiType(String uiType) {
            request.setUiType(uiType);
            return this;
        }

        public AdmobRequestBuilder setAdUnitId(String adUnitId) {
            request.setAdUnitId(adUnitId);
            return this;
        }

        AdmobRequestBuilder setAdAppId(String adAppId) {
            request.setAdAppId(adAppId);
            return this;
        }

        AdmobRequestBuilder setPageId(String pageId) {
            request.setPageId(pageId);
            return this;
        }
    }

}
