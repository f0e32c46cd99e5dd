/*
 * Shared base class for AdMob native-content generators. generate() stores the callback, fails
 * early if the generator is destroyed or invalid, calls initialize() to inflate wrapperLayout and
 * find adView, and then calls the subclass displayView() only for the "native_content_ad" type.
 * Any other type fails. destroy() tears down the AdMob views before the parent cleanup.
 * onGeneratorFailure() asks adLayout's default callback to show its default UI.
 */
package com.renvozo.business.ads.admob.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.ads.formats.NativeContentAdView;
import com.renvozo.business.ads.admob.AdmobRequest;
import com.renvozo.business.ads.admob.R;
import com.renvozo.business.ads.admob.data.AdmobNativeAd;
import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.callback.MtbDefaultCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;

import ads.analytics.AdAnalytics;
import generator.AbsDspGenerator;
import leak.LeakData;
import leak.LeakManager;
import presenter.PresenterViewHolder;
import logging.Logger2;

public abstract class BaseAdmobGenerator<V extends PresenterViewHolder> extends AbsDspGenerator<AdmobRequest,
        AdmobNativeAd, V> {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * wrapperLayout holds the inflated wrapper, and adView is the NativeContentAdView inside it
     * whose asset views subclasses register. Both are set in initialize().
     */
    protected ViewGroup wrapperLayout;
    protected NativeContentAdView adView;

    public BaseAdmobGenerator(ConfigInfo.Config config, AdmobRequest request, DspRender render, AdmobNativeAd nativeAd) {
        super(config, request, render, nativeAd);
    }

    @Override
    public void generate(GeneratorCallback generatorCallback) {
        if (DEBUG) {
            Logger2.debug("BaseAdmobGenerator", "[generator] [admob] start. generatorCallback :" + generatorCallback);
        }
        // The callback is stored before any checks, so subclass callbacks can reach it later.
        this.generatorCallback = generatorCallback;
        // On this path, onGeneratorFailure returns at once because the generator is destroyed. The
        // only effect is the analytics failure log, which happens only when render is non-null.
        if (isDestroyed()) {
            if (DEBUG) {
                Logger2.debug("BaseAdmobGenerator", "[BaseAdmobGenerator] generator(): destroyed");
            }
            if (render != null) {
                AdAnalytics.logAdFailed2(render.getSyncLoadParams(), 61001);
            }
            onGeneratorFailure();
            return;
        }
        if (!isValid()) {
            if (DEBUG) {
                Logger2.debug("BaseAdmobGenerator", "[BaseAdmobGenerator] generator(): invalid");
            }
            onGeneratorFailure();
            return;
        }

        //初始化
        initialize();
        if (DEBUG) {
            Logger2.debug("BaseAdmobGenerator", "[BaseAdmobGenerator] generator(): initialized");
        }
        //渲染
        switch (((AdmobNativeAd) adData).adType) {
            // Only this ad type reaches displayView. Every other value falls to the default branch
            // and fails.
            case "native_content_ad":
                if (DEBUG) {
                    Logger2.debug("BaseAdmobGenerator", "[BaseAdmobGenerator] generator(): native ad");
                }
                //里面只执行了下渲染方法
                if (DEBUG) {
                    Logger2.debug("BaseAdmobGenerator", "[generator] [admob]，有缓存，开始渲染view");
                }
                displayView();
                break;
            default:
                if (DEBUG) {
                    Logger2.debug("BaseAdmobGenerator", "[BaseAdmobGenerator] generator(): generate failure");
                }
                onGeneratorFailure();
        }
    }

    @Override
    protected void initialize() {
        super.initialize();
        if (DEBUG) {
            Logger2.debug("BaseAdmobGenerator", "[BaseAdmobGenerator] initialize(): parent wrapperLayout");
        }
        // The layout is inflated with adLayout as parent for layout params but is not attached to
        // it. The subclass or presenter places it later.
        wrapperLayout = (ViewGroup) LayoutInflater.from(adLayout.getContext()).inflate(R.layout.mtb_admob_ad_root_view, adLayout, false);
        // adView must exist in the inflated layout under mtb_admob_view_parent.
        adView = wrapperLayout.findViewById(R.id.mtb_admob_view_parent);
    }

    @Override
    public void destroy() {
        if (DEBUG) {
            Logger2.debug("BaseAdmobGenerator", "[BaseAdmobGenerator] destroy()");
        }
        // The AdMob views are released before super.destroy().
        destroyAdmobView();
        super.destroy();
    }

    /**
     * 销毁admob广告视图
     */
    private void destroyAdmobView() {
        if (DEBUG) {
            Logger2.info("BaseAdmobGenerator", "destroyAdmobView -s");
        }
        // Clears and drops the wrapper, so a later destroy call skips this block.
        if (wrapperLayout != null) {
            wrapperLayout.removeAllViews();
            wrapperLayout = null;
        }
        if (adView != null) {
            // Empties whatever parent adView still has at this point, after the wrapper has
            // already been cleared.
            ViewParent parentView = adView.getParent();
            if (parentView != null) {
                ((ViewGroup) parentView).removeAllViews();
            }
            adView.removeAllViews();
            // Releases the native ad view's resources. adView itself is not set to null.
            adView.destroy();
            if (DEBUG) {
                Logger2.info("BaseAdmobGenerator", "destroyAdmobView -e");
            }
        }
    }

    @Override
    public void onGeneratorFailure() {
        if (DEBUG) {
            Logger2.debug("BaseAdmobGenerator", "[BaseAdmobGenerator] onGeneratorFailure()");
        }
        // After destruction, no failure handling or default UI is run.
        if (isDestroyed()) {
            return;
        }
        if (DEBUG) {
            Logger2.debug("BaseAdmobGenerator", "onGeneratorFail");
        }
        super.onGeneratorFailure();

        if (DEBUG) {
            Logger2.debug("BaseAdmobGenerator", "onGeneratorFail showDefaultImg true");
        }
        // adLayout's context must be an Activity, or this cast throws.
        MtbDefaultCallback callback = adLayout.getDefaultCallback((Activity) adLayout.getContext());
        if (DEBUG) {
            // Leak records are kept only in debug builds.
            LeakManager.records.add(new LeakData(System.currentTimeMillis(), ((AdmobRequest) request).getAdPositionId(),
                    "render_end", GlobalAdConfig.getApplication().getString(R.string.mtb_render_end)));
        }
        // Shows the default UI for this ad position and DSP name, passing true, an empty string,
        // and two zeros.
        callback.showDefaultUi(((AdmobRequest) request).getAdPositionId(), true,
                ((AdmobRequest) request).getDspName(), "", 0, 0);
    }
}
