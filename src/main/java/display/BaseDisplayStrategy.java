package display;

import android.view.View;
import android.view.ViewGroup;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import logging.Logger2;
import presenter.PresenterLifecycle;

/**
 * Shows a bound display view: onEnter puts its detail layout into the ad's MtbBaseLayout
 * (showAdView), onExit takes it out again.
 */
public class BaseDisplayStrategy<V extends BaseDisplayView> implements PresenterLifecycle<V> {
    protected static final boolean DEBUG = Logger2.DEBUG;
    protected final DspRender dspRender;
    protected final V displayView;
    /** The dsp name, config id or position id the view was built for. */
    protected final String dspName;
    protected final MtbBaseLayout adContainer;
    protected final View adView;
    /** Size hints (px) a format may set in applyScreenSize; 0 = none. */
    protected int width;
    protected int height;
    /** Height (px) the ad view is given; 0 leaves its own. */
    protected int preferHeight;
    protected int minHeight;
    private boolean displayed;

    public BaseDisplayStrategy(DspRender dspRender, V displayView, String dspName) {
        this.dspRender = dspRender;
        this.displayView = displayView;
        this.dspName = dspName;
        this.adContainer = dspRender == null ? null : dspRender.getMtbBaseLayout();
        this.adView = displayView == null ? null : displayView.getDetailLayout();
    }

    @Override
    public void onEnter() {
        if (adContainer == null || adView == null) {
            return;
        }
        showAdView();
    }

    @Override
    public void onExit() {
        if (adContainer != null && adView != null && adView.getParent() == adContainer) {
            adContainer.removeView(adView);
        }
        setDisplayed(false);
    }

    /** Caps the ad view's height at the height hint. */
    protected void applyScreenSize() {
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        if (height > 0 && params != null && params.height > height) {
            params.height = height;
        }
    }

    protected void showAdView() {
        if (DEBUG) {
            Logger2.debug("BaseDisplayStrategy", "showAdView() dspName = " + dspName);
        }
        if (preferHeight > 0 || minHeight > 0) {
            ViewGroup.LayoutParams params = adView.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.height = Math.max(preferHeight, minHeight);
            adView.setLayoutParams(params);
        }
        AdViewDisplayer.display(adContainer, adView, dspRender);
        applyScreenSize();
        adView.setVisibility(View.VISIBLE);
        setDisplayed(true);
    }

    public boolean isDisplayed() {
        return displayed;
    }

    protected void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
