package splash;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/** What is shown of a splash ad. */
public abstract class SplashDspData extends BaseDspData {

    public SplashDspData(DspRender dspRender) {
        this.dspRender = dspRender;
    }
}
