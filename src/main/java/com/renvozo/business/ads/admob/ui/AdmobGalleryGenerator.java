/*
 * Renders an AdMob native content ad in a gallery layout. It relies on the base initialize(), so
 * wrapperLayout and adView come from mtb_admob_ad_root_view. displayView() hands the ad, render,
 * adView and wrapperLayout to the presenter helper with a GalleryViewHolder whose callbacks report
 * back. On bind success, the gallery's views are registered on the NativeContentAdView, and
 * onDisplaySuccess() may add a skip countdown, caches the page id, reports success and attaches
 * the native ad. Each callback returns early once the generator is destroyed.
 */
package com.renvozo.business.ads.admob.ui;

import android.widget.ImageView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.renvozo.business.ads.admob.AdmobRequest;
import com.renvozo.business.ads.admob.data.AdmobNativeAd;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.utils.FeatureSwitch;

import app.admob.AdmobDataManager;
import app.ads.admob.AdmobPresenterHelper;
import gallery2.GalleryDisplayView;
import gallery2.GalleryViewHolder;
import logging.Logger2;

public class AdmobGalleryGenerator extends BaseAdmobGenerator<GalleryDisplayView> {
    private static final boolean DEBUG = Logger2.DEBUG;

    public AdmobGalleryGenerator(ConfigInfo.Config config, AdmobRequest request, DspRender render,
                                 AdmobNativeAd nativeAd) {
        super(config, request, render, nativeAd);
    }

    /**
     * Called from onBindViewSuccess after the asset views are registered. The steps are: optional
     * skip button, page-id cache, success report, then setNativeAd.
     */
    private void onDisplaySuccess(GalleryDisplayView view) {
        if (isDestroyed()) {
            return;
        }
        if (DEBUG) {
            Logger2.debug("AdmobGalleryGenerator", "[AdmobGalleryGenerator] onDisplaySuccess()");
        }
        if (request != null) {
            // The skip countdown is gated on the feature switch for this ad position and is
            // attached to adLayout.
            if (FeatureSwitch.isEnabled(((AdmobRequest) request).getAdPositionId())) {
                AdmobSkipButtonGenerator generator = new AdmobSkipButtonGenerator(request, render.getSyncLoadParams());
                generator.generatorSkipView(adLayout);
                if (DEBUG) {
                    Logger2.debug("AdmobGalleryGenerator", "[AdmobGalleryGenerator] onDisplaySuccess(): generate splash skip button");
                }
            }
        }

        // Caches the request's page id under its ad unit id.
        AdmobDataManager.cachePageId(request.getAdUnitId(), request.getPageId());

        if (DEBUG) {
            Logger2.debug("AdmobGalleryGenerator", "onGeneratorSuccess");
        }
        // Success is reported first; the native ad is bound to adView right after.
        onGeneratorSuccess(view);
        adView.setNativeAd(((AdmobNativeAd) adData).nativeContentAd);
        if (DEBUG) {
            Logger2.debug("AdmobGalleryGenerator", "[AdmobGalleryGenerator] onDisplaySuccess(): logImpression");
        }
    }

    @Override
    protected void displayView() {
        NativeContentAd nativeAd = ((AdmobNativeAd) adData).nativeContentAd;

        if (DEBUG) {
            Logger2.debug("AdmobGalleryGenerator", "[AdmobGalleryGenerator] displayView()");
        }

        // Each override calls the GalleryViewHolder default before adding generator-specific
        // handling.
        GalleryViewHolder holder = new GalleryViewHolder() {
            @Override
            public void onAdjustFailure(GalleryDisplayView view, DspRender dspRender) {
                if (AdmobGalleryGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("AdmobGalleryGenerator", "[AdmobGalleryGenerator] onAdjustFailure()");
                }
                super.onAdjustFailure(view, dspRender);
                if (DEBUG) {
                    Logger2.debug("AdmobGalleryGenerator", "onGeneratorFail");
                }
                // Adjust and bind failures go straight to the callback's onGeneratorFail,
                // bypassing onGeneratorFailure and its default-UI request.
                if (AdmobGalleryGenerator.this.generatorCallback != null) {
                    AdmobGalleryGenerator.this.generatorCallback.onGeneratorFail();
                }
            }

            @Override
            public void onBindViewFailure(GalleryDisplayView view) {
                if (AdmobGalleryGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("AdmobGalleryGenerator", "[AdmobGalleryGenerator] onBindViewFailure()");
                }
                super.onBindViewFailure(view);
                if (DEBUG) {
                    Logger2.debug("AdmobGalleryGenerator", "onGeneratorFail");
                }
                if (AdmobGalleryGenerator.this.generatorCallback != null) {
                    AdmobGalleryGenerator.this.generatorCallback.onGeneratorFail();
                }
            }

            @Override
            public void onBindViewSuccess(GalleryDisplayView view) {
                if (AdmobGalleryGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("AdmobGalleryGenerator", "[AdmobGalleryGenerator] onBindViewSuccess()");
                }
                super.onBindViewSuccess(view);

                // No image asset is registered for the gallery. The small icon serves as the logo,
                // and the share button as the call to action.
                AdmobGalleryGenerator.this.adView.setLogoView(view.getSmallIcon());
                AdmobGalleryGenerator.this.adView.setHeadlineView(view.getHeadlineView());
                AdmobGalleryGenerator.this.adView.setBodyView(view.getContentView());
                AdmobGalleryGenerator.this.adView.setCallToActionView(view.getShareButton());
                // The controller's onEnter runs before the success path.
                view.getController().onEnter();

                AdmobGalleryGenerator.this.onDisplaySuccess(view);
            }

            @Override
            public void onImageDisplayException(GalleryDisplayView view, ImageView imageView, String imageUrl) {
                if (AdmobGalleryGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("AdmobGalleryGenerator", "[AdmobGalleryGenerator] onImageDisplayException()");
                }
                super.onImageDisplayException(view, imageView, imageUrl);
                // Image display errors are routed to onImageLoadFailure instead of failing the
                // generator.
                AdmobGalleryGenerator.this.onImageLoadFailure();
            }
        };

        // Renders through the helper's gallery path; the results arrive in the holder callbacks
        // above.
        AdmobPresenterHelper.displayGallery3(
                nativeAd,
                render,
                adView,
                wrapperLayout, holder);
    }
}
