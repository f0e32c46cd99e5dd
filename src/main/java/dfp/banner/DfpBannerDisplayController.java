/*
 * Display strategy for DFP banners that fixes the preferred and minimum height at 250 dip before
 * running the base display logic.
 */
package dfp.banner;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.dsp.DspRender;

import com.renvozo.util.ActivityUtils;
import logging.Logger2;
import display.BaseDisplayStrategy;

/**
 * Dfp Banner广告展示策略
 */
public class DfpBannerDisplayController extends BaseDisplayStrategy<DfpBannerDisplayView> {
    private static final boolean DEBUG = Logger2.DEBUG;
    private static final String TAG = "DfpBannerDisplayStr";

    public DfpBannerDisplayController(DspRender dspRender, DfpBannerDisplayView displayView, String positionId) {
        super(dspRender, displayView, positionId);
    }

    @Override
    protected void showAdView() {
        // Both fields are set before super.showAdView() so the base logic sees the 250 dip value,
        // converted to pixels.
        preferHeight = minHeight = ActivityUtils.parseDipToPx(GlobalAdConfig.getApplication(), "250");
        if (DEBUG) {
            Logger2.debug(TAG, "showAdView() called mPreferHeight:" + preferHeight + ", mMiniHeight:" + minHeight);
        }
        // Height adjustment is turned off on the renderer before the base showAdView runs; with a
        // null renderer this step is skipped.
        if (null != dspRender) {
            dspRender.setAdjustHeight(false);
        }
        super.showAdView();
    }
}
