package carousel;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/** What is shown of a carousel ad. */
public abstract class CarouselDspData extends BaseDspData {

    public CarouselDspData(DspRender dspRender) {
        this.dspRender = dspRender;
    }
}
