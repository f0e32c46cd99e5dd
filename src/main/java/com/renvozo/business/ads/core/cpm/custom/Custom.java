/*
 * Handles a custom-layout DSP whose ad is drawn by the host app. buildRequest turns the node's
 * ui_type into a CustomRequest, and layout later gives the host's MtbCustomCallback a container
 * view inside the target MtbBaseLayout. The interstitial style inflates a packaged rounded-corner
 * frame with a close button; any other style adds a bare full-size RoundCornerFrameLayout. In both
 * styles a single tap on the container reports a click through ClickReporter. buildRequest must
 * run before layout, since layout reads customRequest.
 */
package com.renvozo.business.ads.core.cpm.custom;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvozo.business.ads.core.R;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.callback.AdLoadCallback;
import com.renvozo.business.ads.core.callback.MtbCloseCallback;
import com.renvozo.business.ads.core.callback.MtbCustomCallback;
import com.renvozo.business.ads.core.callback.MtbReturnCallback;
import com.renvozo.business.ads.core.cpm.callback.IRenderable;
import com.renvozo.business.ads.core.dsp.BaseDspHandler;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.dsp.adconfig.DspNode;
import com.renvozo.business.ads.core.view.MtbBaseLayout;
import com.renvozo.business.ads.core.view.interstitial.RoundCornerFrameLayout;

import ads.analytics.AdReporter;

import com.renvozo.debug.Logger;
import util.XmlUtils;

import report.ClickReporter;

import java.util.Collection;

import org.w3c.dom.Node;

public class Custom extends BaseDspHandler implements IRenderable {
    private static final boolean DEBUG = Logger.DEBUG;
    private CustomRequest customRequest;

    @Override
    public void buildRequest(String positionId, String dspPath, DspNode dspNode) {
        // Bundle nodes are read in turn, each read passing the value found so far as the last
        // argument; with no bundle uiType stays null, which maps to style 0.
        String uiType = null;
        if (dspNode != null && dspNode.bundle != null) {
            for (Node node : (Collection<Node>) dspNode.bundle) {
                uiType = XmlUtils.getValue(node, "ui_type", uiType);
            }
        }
        // 插屏样式为1，其余为0
        int uiTypeValue = "ui_type_interstitial".equals(uiType) ? 1 : 0;
        customRequest = new CustomRequest.CustomRequestBuilder().withPositionId(positionId)
                .withDspPath(dspPath)
                .withUiType(uiTypeValue)
                .build();
    }

    @Override
    public DspRequest getRequest() {
        return customRequest;
    }

    @Override
    public void layout(DspRender dspRender) {
        if (DEBUG)
            Logger.log("Custom", "[CPMTest] meiyin render is null ? " + (dspRender == null) + ", render has mtbbaselayout ? " + (dspRender != null && dspRender.hasMtbBaseLayout()));
        // Without a render, a base layout, sync params or (checked below) a host custom callback,
        // layout returns before touching the base layout's existing views.
        if (dspRender == null || !dspRender.hasMtbBaseLayout() || dspRender.getSyncLoadParams() == null) {
            return;
        }
        SyncLoadParams params = dspRender.getSyncLoadParams();
        MtbBaseLayout mtbBaseLayout = dspRender.getMtbBaseLayout();
        MtbCustomCallback mtbCustomCallback = mtbBaseLayout.getMtbCustomCallback();
        if (mtbCustomCallback == null) {
            if (DEBUG)
                Logger.log("Custom", "[CPMTest] meiyin MtbBaseLayout has MtbCustomCallback ? " + (mtbCustomCallback == null));
            return;
        }
        // Installs a resume callback that does nothing on return.
        mtbBaseLayout.setMtbResumeCallback(new MtbReturnCallback() {

            @Override
            public void onReturn(boolean isClicked) {
            }

        });
        // Earlier content is removed so repeated layout calls do not stack views.
        mtbBaseLayout.removeAllViews();
        RoundCornerFrameLayout containerView;
        ViewGroup roundCornerView;
        if (customRequest.getUiType() == 1) {
            // The interstitial layout is inflated with mtbBaseLayout as its parent and attached to
            // it, so the views looked up next are found under it.
            LayoutInflater.from(mtbBaseLayout.getContext()).inflate(R.layout.mtb_main_interstital_root_view, mtbBaseLayout);
            containerView = mtbBaseLayout.findViewById(R.id.mtb_interstitial_root_view);
            roundCornerView = mtbBaseLayout.findViewById(R.id.mtb_interstitial_round_corner);
            // The no-stroke background is shown while the host fills the container; the stroked
            // background is set only after onCustomLayout returns.
            roundCornerView.setBackgroundResource(R.drawable.mtb_main_bg_interstitial_no_stroke);
            containerView.setSingleTapListener(new RoundCornerFrameLayout.SingleTapListener() {
                @Override
                public void onSingleTap() {
                    ClickReporter.reportClick(customRequest, params);
                }
            });
            ImageView ivClose = mtbBaseLayout.findViewById(R.id.mtb_interstitial_img_close_button);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DEBUG) {
                        Logger.log("Custom", "[ABTest] The close image has been clicked!");
                    }
                    // The close callback runs and the close impression is reported only when a
                    // close callback is registered; without one a tap on close does nothing.
                    MtbCloseCallback mtbCloseCallback = mtbBaseLayout.getMtbCloseCallback();
                    if (mtbCloseCallback != null) {
                        if (DEBUG) {
                            Logger.log("Custom", "[ABTest] The close callback calls!");
                        }
                        mtbCloseCallback.onCloseClick(view);
                        // 点击关闭上报
                        AdReporter.reportViewImpressionClose2(params);
                    }
                }
            });
        } else {
            // The other style stretches the base layout to full height and fills it with a new
            // container; roundCornerView stays null, so the background swap after the host
            // callback is skipped.
            mtbBaseLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            containerView = new RoundCornerFrameLayout(mtbBaseLayout.getContext());
            containerView.setSingleTapListener(new RoundCornerFrameLayout.SingleTapListener() {
                @Override
                public void onSingleTap() {
                    // 点击上报
                    ClickReporter.reportClick(customRequest, params);
                }
            });
            ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mtbBaseLayout.addView(containerView, layoutParams);
            roundCornerView = null;
        }
        // The host draws the ad into containerView from the render's layout data and the sync
        // params.
        mtbCustomCallback.onCustomLayout(dspRender.getLayoutData(), containerView, params);
        if (customRequest.getUiType() == 1 && roundCornerView != null) {
            roundCornerView.setBackgroundResource(R.drawable.mtb_main_bg_interstitial);
        }
        if (DEBUG)
            Logger.log("Custom", "[CPMTest] meiyin callback invoked");
    }

    /**
     * Does nothing; this handler's view is built in layout.
     */
    @Override
    public void renderNativePage(final DspRender dspRender, final AdLoadCallback callback) {
    }

    @Override
    public String toString() {
        return "Custom{" +
                ", customRequest=" + customRequest +
                '}';
    }

}
