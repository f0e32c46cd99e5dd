/*
 * Display strategy for icon views. It only forwards the render object, the view and the config id
 * to BaseDisplayStrategy.
 */
package icon.display;

import com.renvozo.business.ads.core.dsp.DspRender;

import display.BaseDisplayStrategy;

public class IconController extends BaseDisplayStrategy<IconDisplayView> {

    public IconController(DspRender dspRender, IconDisplayView displayView, String configId) {
        super(dspRender, displayView, configId);
    }
}
