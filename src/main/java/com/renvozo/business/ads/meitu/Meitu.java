/*
 * Serves ads for the "meitu" DSP. It builds a KitRequest from an ad position, a page and a config
 * node, then shows an ad in a DspRender's container. render uses ad data already on the render,
 * renderNativePage first loads data through NativeLoader, and layout only reports a failure. Both
 * render paths end in processSuccess, which picks container settings by render type, hands the
 * data to AdGeneratorFactory, and reports through the base handler's render callbacks and the
 * request's AdLoadCallback. The request and the render live in two fields shared by all these
 * methods and are released in destroy.
 */
package com.renvozo.business.ads.meitu;

import android.text.TextUtils;
import android.view.View;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.ResultCallback;
import com.renvozo.business.ads.core.agent.syncload.DisplayingAdCache;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.bean.SyncLoadApiBean;
import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.callback.DspRenderCallback;
import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.callback.MtbReturnCallback;
import com.renvozo.business.ads.core.cpm.callback.IRenderable;
import com.renvozo.business.ads.core.dsp.BaseDspHandler;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.dsp.adconfig.DspNode;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import com.renvozo.util.ActivityUtils;
import utils.MtbLog;
import util.XmlUtils;

import loader.NativeLoader;
import ads.generator.AdGeneratorFactory;

import java.util.Collection;

import org.w3c.dom.Node;

public final class Meitu extends BaseDspHandler implements IRenderable {
    private static final String TAG = "Meitu";
    private static final boolean DEBUG = MtbLog.DEBUG;
    /**
     * Built once by buildRequest, then replaced by the request carried on the render in render and
     * renderNativePage.
     */
    private KitRequest mMtbKitRequest;
    private DspRender mMtbDspRender;

    @Override
    public void buildRequest(String adPositionId, String pageId, DspNode dspNode) {
        if (DEBUG) {
            MtbLog.d(TAG, "buildRequest adPositionId:" + adPositionId + ",mPageId" + pageId);
        }
        // Once a request exists, later calls change nothing.
        if (mMtbKitRequest == null) {
            String uiType = null;
            String comparePicture = null;
            if (dspNode != null) {
                if (DEBUG) {
                    MtbLog.d(TAG, "dspNode:" + dspNode.toString());
                }
                Collection<Node> bundles = dspNode.bundle;
                if (bundles != null) {
                    for (Node childOfBundle : bundles) {
                        // comparePicture is read only for the debug log below.
                        comparePicture = XmlUtils.getAttr(childOfBundle, "compare_picture", comparePicture);
                        uiType = XmlUtils.getAttr(childOfBundle, "ui_type", uiType);
                    }
                }
            }
            KitRequest.KitRequestBuilder kitRequestBuilder = new KitRequest.KitRequestBuilder();
            if (adPositionId != null && !"-1".equals(adPositionId)) {
                kitRequestBuilder.setAdPositionId(adPositionId);
            }
            if (!TextUtils.isEmpty(pageId)) {
                kitRequestBuilder.setPageId(pageId);
            }

            // "ui_type_interstitial" gives 1, "ui_type_interstitial_full_screen" gives 2 and
            // "ui_type_background_screen" gives 3. A missing, empty or any other value gives 0;
            // for example, an absent attribute leads to setUiType(0).
            if (!TextUtils.isEmpty(uiType) && "ui_type_interstitial".equals(uiType)) {
                kitRequestBuilder.setUiType(1);
            } else if (!TextUtils.isEmpty(uiType) && "ui_type_interstitial_full_screen".equals(uiType)) {
                kitRequestBuilder.setUiType(2);
            } else if (!TextUtils.isEmpty(uiType) && "ui_type_background_screen".equals(uiType)) {
                kitRequestBuilder.setUiType(3);
            } else {
                kitRequestBuilder.setUiType(0);
            }
            if (DEBUG) {
                MtbLog.d(TAG, "buildRequest adPositionId:" + adPositionId + ",mPageId:" + pageId + ",comparePicture:" + comparePicture);
            }
            // The builder's setUiType returns the request itself, so build is called on the
            // builder separately to stamp the sale type.
            mMtbKitRequest = kitRequestBuilder.build();
        }
    }

    @Override
    public void destroy() {
        if (DEBUG) {
            MtbLog.v(TAG, "Meitu destroy(), mMtbDspRender : " + mMtbDspRender);
        }
        // The base handler is torn down first, then the render and request held here are released.
        // Neither field is cleared.
        super.destroy();
        if (mMtbDspRender != null) {
            mMtbDspRender.release();
        }
        if (mMtbKitRequest != null) {
            mMtbKitRequest.release();
        }
    }

    @Override
    public DspRequest getRequest() {
        return mMtbKitRequest;
    }

    @Override
    public void layout(DspRender render) {
        if (DEBUG) {
            MtbLog.v(TAG, "meitu renderCpm.");
        }
        mMtbDspRender = render;
        // layout never draws an ad. It stores the render so processFail can reach its container,
        // then reports code -1 to the request's AdLoadCallback.
        processFail(-1);
    }

    @Override
    public void render(DspRender render, DspRenderCallback callback) {
        super.render(render, callback);
        if (DEBUG) {
            MtbLog.d(TAG, "[render] meitu render = " + render);
        }
        // A missing or incomplete render ends as failed and then finished, with no AdLoadCallback
        // call.
        if (render == null || !render.isParamsComplete()) {
            if (DEBUG) {
                MtbLog.d(TAG, "[render] meitu params is not complete.");
            }
            onDspRenderFailed();
            onDspRenderFinished();
            return;
        }
        // This render type sends processSuccess into its "meitu_cpt_cpm" case, which tags the
        // container with the ad's idea id.
        render.setRenderType("meitu_cpt_cpm");
        // A visible container is hidden before generation. processSuccess only lifts GONE to
        // INVISIBLE and never sets VISIBLE.
        if (render.getAdContainer().getVisibility() == View.VISIBLE) {
            render.getAdContainer().setVisibility(View.INVISIBLE);
        }
        mMtbDspRender = render;
        // From here on the request comes from the render and must be a KitRequest, or the cast
        // throws.
        mMtbKitRequest = (KitRequest) mMtbDspRender.getDspRequest();
        processSuccess(render.getAdDataBean(), render);
    }

    @Override
    public void renderNativePage(final DspRender render, AdLoadCallback adLoadCallback) {
        if (DEBUG) {
            MtbLog.v(TAG, "renderNativePage render : " + render);
        }
        // Unlike render, an unready render returns here without any failure callback.
        if (render == null || !render.isViewReady() || !render.isNativeParamsReady()) {
            if (DEBUG) {
                MtbLog.v(TAG, "renderNativePage params is not complete!");
            }
            return;
        }
        mMtbDspRender = render;
        mMtbKitRequest = (KitRequest) mMtbDspRender.getDspRequest();
        // The load uses the position id from the global MtbAdSetting, not the one on the render.
        NativeLoader.load(mMtbKitRequest, MtbAdSetting.getInstance().getAdPositionId(), new ResultCallback<SyncLoadApiBean>() {
            @Override
            public void onError(int responseCode, Exception e) {
                if (DEBUG) {
                    MtbLog.d(TAG, "processFail responseCode : " + responseCode + ", e : " + e.getMessage());
                }
                processFail(responseCode);
            }

            @Override
            public void onSuccess(SyncLoadApiBean syncLoadApiBean) {
                if (DEBUG) {
                    MtbLog.d(TAG, "processSuccess Loads2sBean : " + syncLoadApiBean);
                }
                // The ad network id is copied only when every link from the bean down to
                // ad_network_id is non-null.
                if (syncLoadApiBean != null && syncLoadApiBean.ad_data != null && syncLoadApiBean.ad_data.report_info != null && syncLoadApiBean.ad_data.report_info.ad_network_id != null) {
                    mMtbKitRequest.setAdNetworkId(syncLoadApiBean.ad_data.report_info.ad_network_id);
                }
                if (syncLoadApiBean != null) {
                    render.getSyncLoadParams().setAdIdxBean(syncLoadApiBean.ad_idx);
                }
                render.setDspRequest(mMtbKitRequest);
                render.setRenderType("native_page");
                // A null bean or a null ad_data reaches processSuccess as null and takes its
                // failure path.
                processSuccess(syncLoadApiBean != null ? syncLoadApiBean.ad_data : null, render);
            }
        });
    }

    private void processSuccess(AdDataBean adDataBean, DspRender render) {
        if (DEBUG) {
            MtbLog.d(TAG, "processSuccess() called with: adDataBean = [" + adDataBean + "], render = [" + render + "]");
        }
        String adPositionId;
        // Without sync params the position is "-1", which then goes to the logs and to
        // DisplayingAdCache.
        SyncLoadParams params = render.getSyncLoadParams();
        if (params != null) {
            adPositionId = params.getAdPositionId();
        } else {
            adPositionId = "-1";
        }
        // Each early exit reports failed, then finished, then the AdLoadCallback failure, in that
        // order.
        if (adDataBean == null) {
            onDspRenderFailed();
            onDspRenderFinished();
            onAdLoadCallbackFailed();
            if (DEBUG) {
                MtbLog.d(TAG, "processSuccess adDataBean is null, return.");
            }
            return;
        }
        int saleType = adDataBean.ad_imp_type;
        if (mMtbKitRequest == null) {
            mMtbKitRequest = (KitRequest) render.getDspRequest();
        }
        MtbBaseLayout adContainer = render.getAdContainer();
        if (adContainer == null) {
            if (DEBUG) {
                MtbLog.d(TAG, "processSuccess adContainer is null.");
            }
            onDspRenderFailed();
            onDspRenderFinished();
            onAdLoadCallbackFailed();
            return;
        }
        String adIdeaId = "";
        // An empty render type counts as no ad, so the container's ad json is cleared before the
        // failure is reported.
        if (TextUtils.isEmpty(render.getRenderType())) {
            if (DEBUG) {
                MtbLog.w(TAG, "processSuccess actually no ad, return.");
            }
            adContainer.setAdJson("");
            onDspRenderFailed();
            onDspRenderFinished();
            onAdLoadCallbackFailed();
            return;
        }
        // "meitu_dsp" and "native_page" force the container to render anew, "meitu_cpt_cpm" only
        // stores the idea id, and other types change nothing here.
        switch (render.getRenderType()) {
            case "meitu_dsp": {
                if (render.getAdDataBean() != null) {
                    adIdeaId = render.getAdDataBean().idea_id;
                }
                adContainer.setAdJson(adIdeaId);
                if (DEBUG) {
                    MtbLog.d(TAG, "processSuccess MEITU_DSP 所以必须render new = true. adIdeaId : " + adIdeaId + ", adPositionId : " + adPositionId);
                }
                adContainer.setIsNeedRenderNew(true);
                break;
            }
            case "meitu_cpt_cpm": {
                if (render.getAdDataBean() != null) {
                    adIdeaId = render.getAdDataBean().idea_id;
                }
                adContainer.setAdJson(adIdeaId);
                if (DEBUG) {
                    MtbLog.d(TAG, "processSuccess MEITU_CPT_CPM adIdeaId : " + adIdeaId + ", adPositionId : " + adPositionId);
                }
                break;
            }
            case "native_page": {
                adContainer.setAdJson("native_page");
                adContainer.setIsNeedRenderNew(true);
                // Copies the request's report info onto the ad data. renderNativePage sets
                // mMtbKitRequest before this runs.
                adDataBean.report_info = mMtbKitRequest.getReportInfo();
                if (DEBUG) {
                    MtbLog.d(TAG, "processSuccess NATIVE_PAGE setIsNeedRenderNew(true).");
                }
                break;
            }
            default: {
                if (DEBUG) {
                    MtbLog.w(TAG, "processSuccess default do nothing.");
                }
                break;
            }
        }
        if (DEBUG) {
            MtbLog.d(TAG, "processSuccess , adIdeaId : " + adIdeaId + "\nreport_info=" + adDataBean.report_info + "\nrender_info=" + adDataBean.render_info);
        }
        // "s2s_cpm" falls into the switch default and only here gets the request's DSP name copied
        // into the sync params.
        if ("s2s_cpm".equals(render.getRenderType())) {
            if (DEBUG) {
                MtbLog.d(TAG, "processSuccess render type is s2s");
            }
            render.getSyncLoadParams().setDspName(render.getDspRequest().getDspNameOfRequest());
        }
        if (DEBUG) {
            MtbLog.i(TAG, "准备开始generate  adDataBean ad_imp_type: " + saleType + "\nadPositionId : " + adPositionId + "\nsaleType : " + render.getDspRequest().getSaleType() + "\nrender的dsp : " + render.getDspName() + "\nclassPathName : " + render.getDspRequest().getPageId());
        }
        if (DEBUG) {
            MtbLog.v(TAG, "baseLayout 宽高" + "  width : " + adContainer.getWidth() + ", Height : " + adContainer.getHeight());
        }
        // INVISIBLE keeps the container's layout space while it stays hidden; GONE would not.
        if (adContainer.getVisibility() == View.GONE) {
            if (DEBUG) {
                MtbLog.v(TAG, "processSuccess adContainer.getVisibility() == View.GONE， 设置为INVISIBLE");
            }
            adContainer.setVisibility(View.INVISIBLE);
        }
        // Records the position, ad id and idea id as displaying before generation starts.
        DisplayingAdCache.add3(adPositionId, adDataBean.ad_id, adDataBean.idea_id);
        AdGeneratorFactory.generate2(saleType, adDataBean, render, new GeneratorCallback() {
            @Override
            public void onGeneratorSuccess() {
                if (DEBUG) {
                    MtbLog.d(TAG, "GeneratorCallback onGeneratorSuccess.");
                }
            }

            @Override
            public void onGeneratorFail() {
                if (DEBUG) {
                    MtbLog.d(TAG, "GeneratorCallback onGeneratorFail.");
                }
                onDspRenderFailed();
            }
        });
        // Success and finish are reported once generate2 returns. Whenever onGeneratorFail runs,
        // it adds a failure on top of these.
        onDspRenderSuccess();
        onDspRenderFinished();

        // The resume callback only logs.
        adContainer.setMtbResumeCallback(new MtbReturnCallback() {
            @Override
            public void onReturn(boolean adClick) {
                if (DEBUG) {
                    MtbLog.d(TAG, "onReturn() called with: closed = [" + adClick + "]");
                }
            }
        });
    }

    /**
     * 加载广告失败的情况
     */
    private void processFail(int responseCode) {
        // Reads the container from mMtbDspRender, so a render must already be stored. With no
        // container, the AdLoadCallback is not called.
        View adContainer = mMtbDspRender.getAdContainer();
        if (adContainer == null) {
            if (DEBUG) {
                MtbLog.d(TAG, "[processFail] adContainer is null");
            }
            return;
        }
        AdLoadCallback adLoadCallback = mMtbKitRequest.getAdLoadCallback();
        if (adLoadCallback != null) {
            // The message is the mtb_request_fail string resolved with the container's context.
            String message = ActivityUtils.getString(adContainer.getContext(), R.string.mtb_request_fail);
            if (DEBUG) {
                MtbLog.d(TAG, "[processFail] adLoadCallback != null, invoke adLoadFail, responseCode : " + responseCode + ", message : " + message);
            }
            adLoadCallback.adLoadFail(responseCode, message);
        }
    }

    /**
     * 广告加载失败的回调函数
     */
    private void onAdLoadCallbackFailed() {
        if (DEBUG) {
            MtbLog.i(TAG, "[onAdLoadCallbackFailed] onAdLoadCallbackFailed");
        }
        if (mMtbKitRequest != null && mMtbKitRequest.getAdLoadCallback() != null) {
            if (DEBUG) {
                MtbLog.i(TAG, "[onAdLoadCallbackFailed] call AdLoadCallback Fail.");
            }
            String message = null;
            // The message stays null unless the render's view is ready; the reported code is
            // always 0.
            if (mMtbDspRender != null && mMtbDspRender.isViewReady()) {
                message = ActivityUtils.getString(mMtbDspRender.getAdContainer().getContext(), R.string.mtb_request_fail);
            }
            mMtbKitRequest.getAdLoadCallback().adLoadFail(0, message);
        }
    }

}
