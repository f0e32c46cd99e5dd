/*
 * Turns an AdMob native content ad into the data objects that presenters draw as a banner, gallery
 * or icon. Each static method takes one fixed factory from PresenterRegistry and wraps the ad in
 * an anonymous data subclass. It packs that subclass with the display model or holder and the two
 * view groups into PresenterArgs, then calls create. The getters read the ad each time they are
 * called, not once up front. So the ad must stay usable for as long as the presenter may query the
 * data.
 */
package app.ads.admob;

import android.view.ViewGroup;

import nativead.NativeAdUrls;

import banner.BannerAdData;
import banner.BannerDisplayModel;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.renvozo.business.ads.core.dsp.DspRender;

import logging.Logger2;

import gallery2.GalleryDspData;
import gallery2.GalleryViewHolder;

import icon.display.IconControl;
import icon.display.IconDspData;

import presenter.PresenterArgs;
import presenter.PresenterCreator;
import presenter.PresenterRegistry;
import presenter.PresenterUtils;

public final class AdmobPresenterHelper {
    /**
     * Read once from Logger2.DEBUG when the class is loaded. When on, each logging getter calls
     * its source twice, once to log and once to return.
     */
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Banner path: the ad's main image, logo, headline, body and call-to-action, drawn by the
     * factory in PresenterRegistry.ninthFactory.
     */
    public static final void displayBanner3(final NativeContentAd nativeAd,
                                            final DspRender render,
                                            final ViewGroup container,
                                            final ViewGroup adWrapper,
                                            final BannerDisplayModel model) {
        PresenterCreator presenter = PresenterRegistry.ninthFactory;
        if (DEBUG){
            Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] displayBanner(): presenter = " + presenter);
        }
        // The render goes to the base class; the getters below read it back as dspRender.
        BannerAdData data = new BannerAdData(render) {
            @Override
            public String getImageUrl() {
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getMainImageUrl(): " + NativeAdUrls.getImageUrl(nativeAd));
                }
                return NativeAdUrls.getImageUrl(nativeAd);
            }

            @Override
            public String getLruType() {
                // "default" is used only when the inherited dspRender is null. Otherwise the
                // render's own LRU type is returned, even if that is null.
                String lruId = "default";
                if (dspRender != null) {
                    lruId = dspRender.getLruType();
                }
                if (DEBUG) {
                    Logger2.log("AdmobPresenterHelper", "displayBanner getLruType() called lruId = " + lruId + " dspRender = " + dspRender);
                }
                return lruId;
            }

            @Override
            public String getButtonText() {
                if (DEBUG){
                    // getString5 is applied to the call-to-action both here and in the return, so
                    // the logged value matches the one handed out.
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getButtonText(): " + PresenterUtils.getString5(nativeAd.getCallToAction()));
                }
                return PresenterUtils.getString5(nativeAd.getCallToAction());
            }

            @Override
            public String getContent() {
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getContent(): " + PresenterUtils.getString5(nativeAd.getBody()));
                }
                return PresenterUtils.getString5(nativeAd.getBody());
            }

            @Override
            public String getIconUrl() {
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getIconUrl(): " + NativeAdUrls.getLogoUrl(nativeAd));
                }
                return NativeAdUrls.getLogoUrl(nativeAd);
            }

            @Override
            public String getTitle() {
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getTitle(): " + PresenterUtils.getString5(nativeAd.getHeadline()));
                }
                return PresenterUtils.getString5(nativeAd.getHeadline());
            }

            @Override
            public String getPlatform() {
                // Constant tag that marks this data as coming from the AdMob source.
                return "admob";
            }
        };
        if (DEBUG){
            Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] displayBanner(): apply()");
        }
        // Argument order is data, model, container, wrapper. The gallery and icon paths keep the
        // same order, with their holder or control in the model slot.
        PresenterArgs<BannerAdData, BannerDisplayModel> args =
                new PresenterArgs<>(data, model, container, adWrapper);
        presenter.create(args);
    }

    /**
     * Gallery path: same shape as the banner, but it uses fifthFactory, has no icon getter, and
     * takes a GalleryViewHolder in place of a display model.
     */
    public static final void displayGallery3(final NativeContentAd nativeAd,
                                             final DspRender render,
                                             final ViewGroup container,
                                             final ViewGroup adWrapper,
                                             final GalleryViewHolder holder) {
        PresenterCreator presenter = PresenterRegistry.fifthFactory;
        if (DEBUG){
            Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] displayGallery(): presenter = " + presenter);
        }
        GalleryDspData data = new GalleryDspData(render) {
            @Override
            public String getImageUrl() {
                // The image URL here comes from NativeAdUrls.getLogoUrl, not getImageUrl.
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getMainImageUrl(): " + NativeAdUrls.getLogoUrl(nativeAd));
                }
                return NativeAdUrls.getLogoUrl(nativeAd);
            }

            @Override
            public String getLruType() {
                String lruId = "default";
                if (dspRender != null) {
                    lruId = dspRender.getLruType();
                }
                if (DEBUG) {
                    Logger2.log("AdmobPresenterHelper", "displayGallery getLruType() called lruId = " + lruId + " dspRender = " + dspRender);
                }
                return lruId;
            }

            @Override
            public String getButtonText() {
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getButtonText(): " + PresenterUtils.getString5(nativeAd.getCallToAction()));
                }
                return PresenterUtils.getString5(nativeAd.getCallToAction());
            }

            @Override
            public String getContent() {
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getContent(): " + PresenterUtils.getString5(nativeAd.getBody()));
                }
                return PresenterUtils.getString5(nativeAd.getBody());
            }

            @Override
            public String getTitle() {
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getTitle(): " + PresenterUtils.getString5(nativeAd.getHeadline()));
                }
                return PresenterUtils.getString5(nativeAd.getHeadline());
            }

            @Override
            public String getPlatform() {
                return "admob";
            }
        };
        if (DEBUG){
            Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] displayGallery(): apply()");
        }
        PresenterArgs<GalleryDspData, GalleryViewHolder> args =
                new PresenterArgs<>(data, holder, container, adWrapper);
        presenter.create(args);
    }

    /**
     * Icon path: uses firstFactory and overrides only image URL, LRU type and platform. It logs no
     * apply step before create.
     */
    public static final void displayIcon2(final NativeContentAd nativeAd,
                                          final DspRender render,
                                          final ViewGroup container,
                                          final ViewGroup adWrapper,
                                          final IconControl model) {
        PresenterCreator presenter = PresenterRegistry.firstFactory;
        if (DEBUG){
            Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] displayIcon(): presenter = " + presenter);
        }
        IconDspData data = new IconDspData(render) {
            @Override
            public String getImageUrl() {
                if (DEBUG){
                    Logger2.log("AdmobPresenterHelper", "[AdmobPresenterHelper] getMainImageUrl(): " + NativeAdUrls.getImageUrl(nativeAd));
                }
                return NativeAdUrls.getImageUrl(nativeAd);
            }

            @Override
            public String getLruType() {
                String lruId = "default";
                if (dspRender != null) {
                    lruId = dspRender.getLruType();
                }
                if (DEBUG) {
                    Logger2.log("AdmobPresenterHelper", "displayIcon getLruType() called lruId = " + lruId + " dspRender = " + dspRender);
                }
                return lruId;
            }

            @Override
            public String getPlatform() {
                return "admob";
            }
        };
        PresenterArgs<IconDspData, IconControl> args =
                new PresenterArgs<>(data, model, container, adWrapper);
        presenter.create(args);
    }

}
