/*
 * Gives the gallery views a controller by passing the render, the view and the name string
 * straight to BaseDisplayStrategy.
 */
package gallery2;

import com.renvozo.business.ads.core.dsp.DspRender;

import display.BaseDisplayStrategy;

public class GalleryDisplayBinding extends BaseDisplayStrategy<GalleryDisplayView> {
    /**
     * Every gallery view passes model.getPlatform() as dspName.
     */
    public GalleryDisplayBinding(DspRender dspRender, GalleryDisplayView displayView, String dspName) {
        super(dspRender, displayView, dspName);
    }
}
