/*
 * Carries what one DSP handler needs to render: the layout, request, load params, ad data and a
 * few flags. Several getters return the same field under other names. The builder fills most
 * fields once, and a few setters later change the request, flags and listener. getAdPositionId and
 * the cache-key getters read through to the load params. release and destroy clear references in
 * two steps, so a render can drop its ad data but keep its layout.
 */
package com.renvozo.business.ads.core.dsp;

import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.cpm.callback.ICpmListener;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

/**
 * What one DSP needs to render an ad: the layout it renders into, the request, the load params
 * and, for the app's own ads, the ad data. Built by AdAgent with {@link DspRenderBuilder}.
 */
public class DspRender {
    private MtbBaseLayout adView;
    private DspRequest dspRequest;
    private SyncLoadParams syncLoadParams;
    private AdDataBean adDataBean;
    private String ideaId;
    private String dspName;
    private String animator;
    private String renderType;
    private boolean waitLoad;
    /**
     * Defaults to true; only setAutoRefresh changes it.
     */
    private boolean autoRefresh = true;
    private ICpmListener cpmListener;
    /** False once a format that sizes itself (DFP) shows its view: the layout's height is not adjusted. */
    private boolean adjustHeight = true;
    private boolean renderFlag = true;

    /**
     * The four layout getters from here on all return adView, and the three has/is checks after
     * them all test only that it is non-null.
     */
    public MtbBaseLayout getMtbBaseLayout() {
        return adView;
    }

    public MtbBaseLayout getAdContainer() {
        return adView;
    }

    public MtbBaseLayout getAdInfo() {
        return adView;
    }

    public MtbBaseLayout getLayout() {
        return adView;
    }

    /** Whether the ad's format is shown here (it has its layout). */
    public boolean isAbTestStrategy() {
        return adView != null;
    }

    public boolean hasMtbBaseLayout() {
        return adView != null;
    }

    public boolean hasAdInfo() {
        return adView != null;
    }

    /**
     * Needs more than a layout: the layout must also still have a context. False when either is
     * missing.
     */
    public boolean isViewReady() {
        return adView != null && adView.getContext() != null;
    }

    public DspRequest getDspRequest() {
        return dspRequest;
    }

    /**
     * Alias of getDspRequest; setDspRequest and bindRequest likewise both write the same field.
     */
    public DspRequest getRequest() {
        return dspRequest;
    }

    public void setDspRequest(DspRequest dspRequest) {
        this.dspRequest = dspRequest;
    }

    public void bindRequest(DspRequest request) {
        this.dspRequest = request;
    }

    public SyncLoadParams getSyncLoadParams() {
        return syncLoadParams;
    }

    public SyncLoadParams getAdLoadParams() {
        return syncLoadParams;
    }

    public AdDataBean getAdDataBean() {
        return adDataBean;
    }

    public AdDataBean getLayoutData() {
        return adDataBean;
    }

    public String getIdeaId() {
        return ideaId;
    }

    public String getDspName() {
        return dspName;
    }

    public String getAnimator() {
        return animator;
    }

    public boolean isWaitLoad() {
        return waitLoad;
    }

    /**
     * Load params win over the request. For example, params with position "10" and a request with
     * "20" give "10". With neither set the result is "-1", the same default DspRequest starts
     * with.
     */
    public String getAdPositionId() {
        if (syncLoadParams != null) {
            return syncLoadParams.getAdPositionId();
        }
        return dspRequest != null ? dspRequest.getAdPositionId() : "-1";
    }

    /** The LRU cache the ad's materials are kept in, from the load params. */
    public String getCacheKey() {
        return syncLoadParams != null ? syncLoadParams.getLruType() : null;
    }

    /**
     * getLruType and getLruId both return getCacheKey, so all three are null when no load params
     * are set.
     */
    public String getLruType() {
        return getCacheKey();
    }

    public String getLruId() {
        return getCacheKey();
    }

    public SyncLoadParams getReportParams() {
        return syncLoadParams;
    }

    public void setAdjustHeight(boolean adjustHeight) {
        this.adjustHeight = adjustHeight;
    }

    public void setRenderFlag(boolean renderFlag) {
        this.renderFlag = renderFlag;
    }

    public String getRenderType() {
        return renderType;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public ICpmListener getICpmListener() {
        return cpmListener;
    }

    public void setICpmListener(ICpmListener cpmListener) {
        this.cpmListener = cpmListener;
    }

    /**
     * These readiness checks differ only in which of layout, load params, request and ad data must
     * be non-null. For example, isNativeParamsReady needs no layout and isRenderable needs no load
     * params.
     */
    public boolean isValid() {
        return adView != null && syncLoadParams != null;
    }

    public boolean isLayoutValid() {
        return adView != null;
    }

    public boolean isRenderable() {
        return adView != null && adDataBean != null;
    }

    public boolean isParamsComplete() {
        return adView != null && syncLoadParams != null && dspRequest != null;
    }

    public boolean isNativeParamsReady() {
        return syncLoadParams != null && dspRequest != null;
    }

    /**
     * Drops the ad data and CPM listener but leaves the layout, request and load params readable.
     */
    public void release() {
        adDataBean = null;
        cpmListener = null;
    }

    /**
     * Clears what release does plus the layout and request. Load params stay, so getAdPositionId
     * and getCacheKey can still answer afterwards.
     */
    public void destroy() {
        release();
        adView = null;
        dspRequest = null;
    }

    @Override
    public String toString() {
        // Goes through getAdPositionId, so the printed position follows the same params, then
        // request, then "-1" order.
        return "DspRender{dspName=" + dspName + ", ideaId=" + ideaId + ", renderType=" + renderType
                + ", adPositionId=" + getAdPositionId() + "}";
    }

    /**
     * Every setter writes into one DspRender made when the builder is created. build returns that
     * same instance, so setters called after build still change it, and two builds give the same
     * object.
     */
    public static class DspRenderBuilder {
        private final DspRender render = new DspRender();

        public DspRenderBuilder setAdView(MtbBaseLayout adView) {
            render.adView = adView;
            return this;
        }

        public DspRenderBuilder setIdeaId(String ideaId) {
            render.ideaId = ideaId;
            return this;
        }

        public DspRenderBuilder setDspRequest(DspRequest request) {
            render.dspRequest = request;
            return this;
        }

        public DspRenderBuilder setAnimator(String animator) {
            render.animator = animator;
            return this;
        }

        public DspRenderBuilder setWaitLoad(boolean waitLoad) {
            render.waitLoad = waitLoad;
            return this;
        }

        public DspRenderBuilder setSyncLoadParams(SyncLoadParams params) {
            render.syncLoadParams = params;
            return this;
        }

        public DspRenderBuilder setAdDataBean(AdDataBean bean) {
            render.adDataBean = bean;
            return this;
        }

        public DspRenderBuilder setDspName(String dspName) {
            render.dspName = dspName;
            return this;
        }

        public DspRender build() {
            return render;
        }
    }
}
