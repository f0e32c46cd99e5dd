/*
 * Turns an already loaded DFP ad, carried as a view in DfpInfoBean.mDfpViewAd, into a presenter
 * model and hands it to a registry factory for display. Each of the two entry points builds an
 * anonymous model subclass whose methods close over the bean and the DspRender passed in. It then
 * wraps that model with the caller's control strategy in PresenterArgs and calls create on a
 * factory read from a static field of PresenterRegistry. The models supply no title, content or
 * bitmap, and the DSP name is fixed to "dfp", so the ad's own view is the whole creative.
 */
package app.dfp.ads;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.dfp.data.bean.DfpInfoBean;

import logging.Logger2;

import presenter.PresenterArgs;
import presenter.PresenterCreator;
import presenter.PresenterRegistry;
import presenter.PresenterUtils;

import dfp.banner.DfpBannerControlStrategy;
import dfp.banner.DfpBannerModel;

import ads.dfp.gallery.DfpGalleryData;
import ads.dfp.gallery.GalleryControlStrategy;

/**
 * Holds only static entry points and keeps no state of its own beyond the debug flag, so each call
 * depends on its arguments and on the registry fields as they are at call time.
 */
public final class DfpPresenterHelper {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * PresenterRegistry.thirteenthFactory must be set before this is called, because create is
     * invoked on it without a null check.
     */
    public static final void displayBanner2(final DfpInfoBean dfpInfoBean, final DspRender dspRender, final DfpBannerControlStrategy controlStrategy){
        // The factory field is read once here, so the factory registered at this moment receives
        // the model even if the field is reassigned later.
        PresenterCreator presenter = PresenterRegistry.thirteenthFactory;
        if (DEBUG) {
            Logger2.log("DfpPresenterHelper", "[DfpPresenterHelper] displayBanner(): presenter = " + presenter);
        }
        // The anonymous subclass captures the effectively final dfpInfoBean and dspRender
        // parameters, so the presenter can query them later, after this method has returned.
        DfpBannerModel model = new DfpBannerModel(dspRender) {
            @Override
            public String getDspName() {
                return  "dfp";
            }

            @Override
            public String getLruType() {
                // Falls back to "default" only when dspRender is null. Otherwise whatever
                // getLruId returns is used as is.
                String lruId = "default";
                if (dspRender != null) {
                    lruId = dspRender.getLruId();
                }
                if (DEBUG) {
                    Logger2.log("DfpPresenterHelper", "getLruType() called lruId = " + lruId + " dspRender = " + dspRender);
                }
                return lruId;
            }

            @Override
            public View createMainView(FrameLayout viewContainer) {
                if (DEBUG) {
                    Logger2.log("DfpPresenterHelper", "getView() called with: dfpInfoBean = [" + dfpInfoBean + "]");
                }
                // The bean is read only when the presenter asks for the main view; a null bean
                // yields a null view rather than an exception, and the bean's own view object is
                // handed over, not a copy.
                return dfpInfoBean != null ? dfpInfoBean.mDfpViewAd : null;
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getIconUrl() {
                return null;
            }

            @Override
            public String getButtonText() {
                return null;
            }

            @Override
            public String getContent() {
                return null;
            }

            @Override
            public int getIconWidth() {
                // The icon box is 20 by 25 dp, converted to pixels by PresenterUtils.dp2px2, while
                // getIconUrl supplies no icon source to go with it.
                return PresenterUtils.dp2px2(20f);
            }

            @Override
            public int getIconHeight() {
                return PresenterUtils.dp2px2(25f);
            }

            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public boolean isVideoAd() {
                return false;
            }

            @Override
            public Bitmap getAdBitmap() {
                return null;
            }
        };

        // The caller's control strategy travels in the same argument object as the model; this
        // helper never inspects it.
        PresenterArgs args = new PresenterArgs<>(model,controlStrategy);

        if (DEBUG) {
            Logger2.log("DfpPresenterHelper", "[DfpPresenterHelper] displayBanner(): apply()");
        }
        // create is the only step that starts display, and this method returns nothing, so the
        // caller gets no result from it.
        presenter.create(args);
    }

    /**
     * Same flow as displayBanner2, but through PresenterRegistry.seventhFactory, which must
     * likewise be set. The gallery model supplies its view from createView and reports a zero icon
     * size.
     */
    public static final void displayGallery2(final DfpInfoBean dfpInfoBean,final DspRender dspRender,final GalleryControlStrategy controlStrategy){
        // Gallery display reads a different registry slot, so having a banner factory registered
        // does not provide one for this path.
        PresenterCreator presenter = PresenterRegistry.seventhFactory;
        if (DEBUG) {
            Logger2.log("DfpPresenterHelper", "[DfpPresenterHelper] displayGallery(): presenter = " + presenter);
        }
        // Mirrors the banner model, with the same DSP name and LRU fallback, but it overrides
        // getSubTitle and createView instead of getIconUrl, getButtonText and createMainView.
        DfpGalleryData model = new DfpGalleryData(dspRender) {
            @Override
            public String getDspName() {
                return  "dfp";
            }

            @Override
            public String getLruType() {
                // Same fallback as the banner model: "default" only when dspRender is null.
                String lruId = "default";
                if (dspRender != null) {
                    lruId = dspRender.getLruId();
                }
                if (DEBUG) {
                    Logger2.log("DfpPresenterHelper", "getLruType() called lruId = " + lruId + " dspRender = " + dspRender);
                }
                return lruId;
            }

            @Override
            public int getIconWidth() {
                return 0;
            }

            @Override
            public int getIconHeight() {
                return 0;
            }

            @Override
            public String getTitle() {
                return null;
            }

            @Override
            public String getSubTitle() {
                return null;
            }

            @Override
            public String getContent() {
                return null;
            }

            @Override
            public boolean isSupported() {
                return false;
            }

            @Override
            public boolean isVideoAd() {
                return false;
            }

            @Override
            public Bitmap getAdBitmap() {
                return null;
            }

            @Override
            public View createView(FrameLayout viewContainer) {
                if (DEBUG) {
                    Logger2.log("DfpPresenterHelper", "getView() called with: dfpInfoBean = [" + dfpInfoBean + "]");
                }
                // As with the banner, a null bean gives a null view and a non-null bean hands over
                // its own view object.
                return dfpInfoBean != null ? dfpInfoBean.mDfpViewAd : null;
            }
        };

        PresenterArgs args = new PresenterArgs<>(model,controlStrategy);

        if (DEBUG) {
            Logger2.log("DfpPresenterHelper", "[DfpPresenterHelper] displayGallery(): apply()");
        }
        presenter.create(args);
    }
}
