/*
 * Renders an AdMob native content ad as a banner. The base generate() calls initialize(), which
 * this class overrides to inflate its own wrapper layout, and then calls displayView().
 * displayView() passes the ad, render, adView and wrapperLayout to the presenter helper with a
 * BannerDisplayModel whose callbacks report the outcome. On bind success, the banner's child views
 * are registered as asset views on the NativeContentAdView, and then onDisplaySuccess() finishes
 * the flow. Every callback, and onDisplaySuccess(), returns at once if the generator has been
 * destroyed meanwhile.
 */
package com.renvozo.business.ads.admob.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.renvozo.business.ads.admob.AdmobRequest;
import com.renvozo.business.ads.admob.R;
import com.renvozo.business.ads.admob.data.AdmobNativeAd;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.utils.FeatureSwitch;

import app.admob.AdmobDataManager;
import app.ads.admob.AdmobPresenterHelper;
import banner.BannerDisplayModel;
import banner.BannerDisplayView;
import logging.Logger2;

public class AdmobBannerGenerator extends BaseAdmobGenerator<BannerDisplayView> {
    private static final boolean DEBUG = Logger2.DEBUG;

    public AdmobBannerGenerator(ConfigInfo.Config config, AdmobRequest request, DspRender render,
                                AdmobNativeAd nativeAd) {
        super(config, request, render, nativeAd);
    }

    /**
     * Final step after a successful bind. It may add a skip countdown, records the page id for the
     * ad unit, reports success, and then attaches the native ad to adView.
     */
    private void onDisplaySuccess(BannerDisplayView view) {
        if (isDestroyed()) {
            return;
        }
        if (DEBUG) {
            Logger2.debug("AdmobBannerGenerator", "[AdmobBannerGenerator] onDisplaySuccess()");
        }
        if (request != null) {
            // The skip countdown is added only when the feature switch is on for this ad position.
            // It goes into adLayout, the outer layout, not into wrapperLayout.
            if (FeatureSwitch.isEnabled(((AdmobRequest) request).getAdPositionId())) {
                AdmobSkipButtonGenerator generator = new AdmobSkipButtonGenerator(request, render.getSyncLoadParams());
                generator.generatorSkipView(adLayout);
                if (DEBUG) {
                    Logger2.debug("AdmobBannerGenerator", "[AdmobBannerGenerator] onDisplaySuccess(): generate splash skip button");
                }
            }
        }

        // Caches the request's page id under its ad unit id in AdmobDataManager.
        AdmobDataManager.cachePageId(request.getAdUnitId(), request.getPageId());

        if (DEBUG) {
            Logger2.debug("AdmobBannerGenerator", "onGeneratorSuccess");
        }
        // Success is reported before setNativeAd runs. The debug log that follows marks the point
        // the code labels as logImpression.
        onGeneratorSuccess(view);
        // The asset views registered in onBindViewSuccess are already set on adView when the ad is
        // attached here.
        adView.setNativeAd(((AdmobNativeAd) adData).nativeContentAd);
        if (DEBUG) {
            Logger2.debug("AdmobBannerGenerator", "[AdmobBannerGenerator] onDisplaySuccess(): logImpression");
        }
    }

    @Override
    protected void displayView() {
        NativeContentAd nativeAd = ((AdmobNativeAd) adData).nativeContentAd;

        if (DEBUG) {
            Logger2.debug("AdmobBannerGenerator", "[AdmobBannerGenerator] displayView()");
        }

        // The presenter helper invokes these callbacks. Each one first delegates to the
        // BannerDisplayModel default and then adds this generator's handling.
        BannerDisplayModel model = new BannerDisplayModel() {
            @Override
            public void onAdjustFailure(BannerDisplayView view, DspRender dspRender) {
                if (AdmobBannerGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("AdmobBannerGenerator", "[AdmobBannerGenerator] onAdjustFailure()");
                }
                super.onAdjustFailure(view, dspRender);
                if (DEBUG) {
                    Logger2.debug("AdmobBannerGenerator", "onGeneratorFail");
                }
                // Both adjust failure and bind failure notify the callback directly. This class
                // does not route them through onGeneratorFailure, so it requests no default UI
                // from here.
                if (AdmobBannerGenerator.this.generatorCallback != null) {
                    AdmobBannerGenerator.this.generatorCallback.onGeneratorFail();
                }
            }

            @Override
            public void onBindViewFailure(BannerDisplayView view) {
                if (AdmobBannerGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("AdmobBannerGenerator", "[AdmobBannerGenerator] onBindViewFailure()");
                }
                super.onBindViewFailure(view);
                if (DEBUG) {
                    Logger2.debug("AdmobBannerGenerator", "onGeneratorFail");
                }
                if (AdmobBannerGenerator.this.generatorCallback != null) {
                    AdmobBannerGenerator.this.generatorCallback.onGeneratorFail();
                }
            }

            @Override
            public void onBindViewSuccess(BannerDisplayView view) {
                if (AdmobBannerGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("AdmobBannerGenerator", "[AdmobBannerGenerator] onBindViewSuccess()");
                }
                super.onBindViewSuccess(view);

                // Maps banner widgets to ad assets: the share image becomes the image asset, the
                // share logo the logo, the headline and content text the headline and body, and
                // the buy button the call to action.
                AdmobBannerGenerator.this.adView.setImageView(view.getShareImage());
                AdmobBannerGenerator.this.adView.setLogoView(view.getShareLogo());
                AdmobBannerGenerator.this.adView.setHeadlineView(view.getHeadlineText());
                AdmobBannerGenerator.this.adView.setBodyView(view.getContentText());
                AdmobBannerGenerator.this.adView.setCallToActionView(view.getBuyButton());
                // Notifies the banner's controller that the view has been entered before the
                // success path runs.
                view.getController().onEnter();

                AdmobBannerGenerator.this.onDisplaySuccess(view);
            }

            @Override
            public void onImageDisplayException(BannerDisplayView view, ImageView imageView, String imageUrl) {
                if (AdmobBannerGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("AdmobBannerGenerator", "[AdmobBannerGenerator] onImageDisplayException()");
                }
                super.onImageDisplayException(view, imageView, imageUrl);
                // An image that fails to display goes to the generator's image-failure handler
                // rather than to onGeneratorFail.
                AdmobBannerGenerator.this.onImageLoadFailure();
            }
        };

        // The helper renders the native ad into adView and wrapperLayout and reports back through
        // the model above.
        AdmobPresenterHelper.displayBanner3(
                nativeAd,
                render,
                adView,
                wrapperLayout, model);
    }

    @Override
    protected void initialize() {
        super.initialize();

        if (DEBUG) {
            Logger2.debug("AdmobBannerGenerator", "[BaseAdmobGenerator] initialize(): parent wrapperLayout");
        }
        // super.initialize() has already inflated mtb_admob_ad_root_view. This line replaces it
        // with mtb_admob_wrapper_layout, which is inflated with attachToRoot false, so nothing is
        // added to adLayout yet. Both layouts must contain mtb_admob_view_parent for adView to be
        // found.
        wrapperLayout = (ViewGroup) LayoutInflater.from(adLayout.getContext()).inflate(R.layout.mtb_admob_wrapper_layout, adLayout, false);
        adView = wrapperLayout.findViewById(R.id.mtb_admob_view_parent);
    }
}
