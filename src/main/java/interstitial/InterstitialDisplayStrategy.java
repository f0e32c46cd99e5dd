/*
 * Puts the interstitial ad view on screen: it swaps adView into the inherited adContainer, sizes
 * the stroke frame to match the large picture's layout params, and marks the ad displayed. It
 * reads the large picture and stroke layout through the display view's getters, so the display
 * view must have found them before this runs.
 */
package interstitial;

import android.view.View;

import com.renvozo.business.ads.core.dsp.DspRender;

import display.BaseDisplayStrategy;
import logging.Logger2;

/**
 * 插页广告展示策略逻辑类
 */
public class InterstitialDisplayStrategy extends BaseDisplayStrategy<InterstitialDisplayView> {
    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * 构造函数
     */
    public InterstitialDisplayStrategy(DspRender dspRender, InterstitialDisplayView interstitialView, String dspName) {
        super(dspRender, interstitialView, dspName);
    }

    /**
     * 尝试触发广告view的显示
     */
    @Override
    protected void showAdView() {
        if (DEBUG) {
            Logger2.debug("InterstitialDisplayStrategy", "[InterstitialDisplayStrategy] showAdView()");
        }

        // Clearing the container first leaves adView as its only child.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adView.setVisibility(View.VISIBLE);

        View largePictureView = displayView.getLargePicture();
        preferHeight = largePictureView.getLayoutParams().height;
        // minHeight takes the picture's width and preferHeight its height; for a 300x400 picture,
        // minHeight is 300 and preferHeight 400.
        minHeight = largePictureView.getLayoutParams().width;

        View strokeLayout = displayView.getStrokeLayout();
        // The stroke frame takes width minHeight and height preferHeight, so it ends up the same
        // size as the picture, e.g. 300x400.
        strokeLayout.getLayoutParams().width = minHeight;
        strokeLayout.getLayoutParams().height = preferHeight;

        if (DEBUG) {
            Logger2.debug("InterstitialDisplayStrategy", "[InterstitialDisplayStrategy] showAdView(): preferHeight = " + preferHeight
                    + ", minHeight = " + minHeight + ", dspName = " + dspName);
        }
        // Marked displayed only after the view is attached and sized.
        setDisplayed(true);
    }
}
