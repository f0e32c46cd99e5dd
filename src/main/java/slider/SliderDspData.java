package slider;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/** What is shown of a slider ad. */
public abstract class SliderDspData extends BaseDspData {

    public SliderDspData(DspRender dspRender) {
        this.dspRender = dspRender;
    }
}
