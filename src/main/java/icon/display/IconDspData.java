/*
 * Icon ad data: keeps the render object, reports 100 as the max percent, and marks icons circular,
 * which makes IconPresenter use FIT_START scaling.
 */
package icon.display;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

public abstract class IconDspData extends BaseDspData {

    public IconDspData(DspRender dspRender) {
        super();
        this.dspRender = dspRender;
    }

    @Override
    public int getMaxPercent() {
        return 100;
    }

    public boolean isCircle() {
        return true;
    }

}
