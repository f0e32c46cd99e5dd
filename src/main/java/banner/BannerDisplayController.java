/*
 * Display strategy for banner views that sets width and height from the size hint computed for the
 * view's context, then applies the base screen-size handling.
 */
package banner;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.utils.ViewSizeUtils;

import display.BaseDisplayStrategy;

/**
 * Banner Content View Controller
 */
public class BannerDisplayController extends BaseDisplayStrategy<BannerDisplayView> {


    public BannerDisplayController(DspRender dspRender, BannerDisplayView view, String adPositionId) {
        super(dspRender, view, adPositionId);
    }

    @Override
    protected void applyScreenSize() {
        int[] sizeHint = ViewSizeUtils.getSizeHint(displayView.getContext());
        this.width = sizeHint[0];
        this.height = sizeHint[1];
        // Called last so the base implementation works with the hinted width and height just
        // assigned.
        super.applyScreenSize();
    }
}
