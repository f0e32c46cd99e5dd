/*
 * Renders an AdMob native content ad as an icon, using the base root view inflated by
 * initialize(). displayView() passes the ad to the presenter helper with an IconControl whose
 * callbacks report the result. Unlike the banner and gallery generators, a successful bind
 * registers only the image asset, attaches the ad and reports success. It adds no skip button and
 * caches no page id.
 */
package com.renvozo.business.ads.admob.ui;

import android.widget.ImageView;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.renvozo.business.ads.admob.AdmobRequest;
import com.renvozo.business.ads.admob.data.AdmobNativeAd;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;

import app.ads.admob.AdmobPresenterHelper;
import icon.display.IconControl;
import icon.display.IconDisplayView;
import logging.Logger2;

public class AdmobIconGenerator extends BaseAdmobGenerator<IconDisplayView> {
    private static final boolean DEBUG = Logger2.DEBUG;

    public AdmobIconGenerator(ConfigInfo.Config config, AdmobRequest request, DspRender render,
                              AdmobNativeAd nativeAd) {
        super(config, request, render, nativeAd);
    }

    @Override
    protected void displayView() {
        NativeContentAd nativeAd = ((AdmobNativeAd) adData).nativeContentAd;

        if (DEBUG) {
            Logger2.debug("", "[AdmobIconGenerator] displayView()");
        }

        // Each override first runs the IconControl default and does nothing once the generator is
        // destroyed.
        IconControl holder = new IconControl() {
            @Override
            public void onAdjustFailure(IconDisplayView view, DspRender dspRender) {
                if (AdmobIconGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("", "[AdmobIconGenerator] onAdjustFailure()");
                }
                super.onAdjustFailure(view, dspRender);
                if (DEBUG) {
                    Logger2.debug("", "onGeneratorFail");
                }
                // Adjust and bind failures notify the callback directly; onGeneratorFailure is not
                // called, so no default UI is requested here.
                if (AdmobIconGenerator.this.generatorCallback != null) {
                    AdmobIconGenerator.this.generatorCallback.onGeneratorFail();
                }
            }

            @Override
            public void onBindViewFailure(IconDisplayView view) {
                if (AdmobIconGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("", "[AdmobIconGenerator] onBindViewFailure()");
                }
                super.onBindViewFailure(view);
                if (DEBUG) {
                    Logger2.debug("", "onGeneratorFail");
                }
                if (AdmobIconGenerator.this.generatorCallback != null) {
                    AdmobIconGenerator.this.generatorCallback.onGeneratorFail();
                }
            }

            @Override
            public void onBindViewSuccess(IconDisplayView view) {
                if (AdmobIconGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("", "[AdmobIconGenerator] onBindViewSuccess()");
                }
                super.onBindViewSuccess(view);

                // The icon's ImageView is the only registered asset.
                AdmobIconGenerator.this.adView.setImageView(view.getImageView());
                // Here the native ad is attached before success is reported, the reverse of the
                // banner and gallery order.
                AdmobIconGenerator.this.adView.setNativeAd(nativeAd);
                AdmobIconGenerator.this.onGeneratorSuccess(view);
            }

            @Override
            public void onImageDisplayException(IconDisplayView view, ImageView imageView, String imageUrl) {
                if (AdmobIconGenerator.this.isDestroyed()) {
                    return;
                }
                if (DEBUG) {
                    Logger2.debug("", "[AdmobIconGenerator] onImageDisplayException()");
                }
                super.onImageDisplayException(view, imageView, imageUrl);
                // Image errors go to onImageLoadFailure rather than to the fail callback.
                AdmobIconGenerator.this.onImageLoadFailure();
            }
        };

        AdmobPresenterHelper.displayIcon2(
                nativeAd,
                render,
                adView,
                wrapperLayout, holder);
    }
}
