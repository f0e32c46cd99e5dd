/*
 * Display strategy for the gallery ad view that clears the render flag on the shared DspRender
 * before letting the base strategy show the ad view.
 */
package ads.dfp.gallery;

import com.renvozo.business.ads.core.dsp.DspRender;

import logging.Logger2;

import display.BaseDisplayStrategy;

public class DfpGalleryDisplayStrategy extends BaseDisplayStrategy<DfpGalleryDisplayView> {

    private static final boolean DEBUG = Logger2.DEBUG;

    public DfpGalleryDisplayStrategy(DspRender dspRender, DfpGalleryDisplayView view, String dspName) {
        super(dspRender, view, dspName);
    }


    @Override
    protected void showAdView() {
        if (DEBUG) Logger2.log("DfpGalleryDisplayStrategy", "showAdView() called");
        // With no render set, the flag is left alone and only the base behaviour runs.
        if (this.dspRender != null) {
            this.dspRender.setRenderFlag(false);
        }
        super.showAdView();
    }
}
