/*
 * Holds one ad request for the Meitu handler. On top of the DspRequest base it adds an ad position
 * id, a UI type code, report info and an ad network id. Requests are made through the nested
 * builder: its constructor points the request at the Meitu handler class, and its build stamps the
 * sale type "mt_brand". Meitu.buildRequest fills the builder from config, and
 * Meitu.renderNativePage later copies the ad network id into the same object.
 */
package com.renvozo.business.ads.meitu;

import android.text.TextUtils;

import com.renvozo.business.ads.core.bean.ReportInfoBean;
import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.dsp.DspRequest;

import utils.MtbLog;

public class KitRequest extends DspRequest {
    private static final boolean DEBUG = MtbLog.DEBUG;
    private String adPositionId;
    private ReportInfoBean reportInfo;
    private int uiType;
    private String adNetworkId;

    {
        // "-1" means no position id. build and Meitu.buildRequest skip the setter when the id is
        // null or "-1", so an unset id stays "-1".
        adPositionId = "-1";
    }

    // Builder模式
    public static class KitRequestBuilder {
        final KitRequest request;

        public KitRequestBuilder() {
            request = new KitRequest();
            // The class name stored here names the handler that serves this request.
            request.setClassPathName("com.renvozo.business.ads.meitu.Meitu");//请求时设定class
        }

        public KitRequest build() {
            request.setSaleType("mt_brand");
            return request;
        }

        @Deprecated
        public KitRequestBuilder setAdLoadCallback(AdLoadCallback adLoadCallback) {
            request.setAdLoadCallback(adLoadCallback);
            return this;
        }

        /**
         * 设置 广告位id
         *
         * @param adPositionId 广告位id
         */
        public KitRequestBuilder setAdPositionId(String adPositionId) {
            request.setAdPositionId(adPositionId);
            return this;
        }

        /**
         * 设置 场景类型
         */
        public KitRequestBuilder setSceneType(int sceneType) {
            request.setSceneType(sceneType);
            return this;

        }

        /**
         * 设置 广告请求页面页面id
         *
         * @param pageId 广告请求页面页面id
         */
        public KitRequestBuilder setPageId(String pageId) {
            request.setPageId(pageId);
            return this;
        }

        /**
         * 设置请求的标记
         */
        public KitRequestBuilder setRequestTag(String requestTag) {
            request.setRequestTag(requestTag);
            return this;
        }

        /**
         * Returns the request rather than the builder, so this call ends a chain. build must still
         * be called afterwards to set the sale type.
         */
        public KitRequest setUiType(int uiType) {
            request.setUiType(uiType);
            return request;
        }

    }

    private void setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
    }

    public void setReportInfo(ReportInfoBean reportInfo) {
        this.reportInfo = reportInfo;
    }

    public void setUiType(int uiType) {
        this.uiType = uiType;
    }

    public void setAdNetworkId(String adNetworkId) {
        this.adNetworkId = adNetworkId;
    }

    @Override
    public DspRequest build() {
        KitRequest.KitRequestBuilder kitRequestBuilder = new KitRequest.KitRequestBuilder();
        if (adPositionId != null && !"-1".equals(adPositionId)) {
            kitRequestBuilder.setAdPositionId(adPositionId);
        }
        if (!TextUtils.isEmpty(getCurrentPageId())) {
            kitRequestBuilder.setPageId(getCurrentPageId());
        }
        kitRequestBuilder.setUiType(uiType);
        if (DEBUG) {
            MtbLog.d("KitRequest", "buildRequest mAdPositionId:" + adPositionId + ",mPageId:" + getCurrentPageId());
        }
        return kitRequestBuilder.build();
    }

    @Override
    public String getDspName() {
        return "meitu";
    }

    @Override
    public String getAdPositionId() {
        return adPositionId;
    }

    @Override
    public String getPageId() {
        // Reads the base class field directly rather than getCurrentPageId, which build uses.
        return pageId;
    }

    /**
     * 用于打印
     */
    @Override
    public String toString() {
        return "KitRequest{" +
                "mAdPositionId=" + adPositionId + ", mLastReportInfo=" + reportInfo +
                '}';
    }

    public ReportInfoBean getReportInfo() {
        return reportInfo;
    }

    /**
     * Has no work of its own; Meitu.destroy calls it after releasing the render.
     */
    public void release() {

    }

    /**
     * 0 unless Meitu.buildRequest set 1, 2 or 3 from the config's ui_type string.
     */
    public int getUiType() {
        return uiType;
    }
}
