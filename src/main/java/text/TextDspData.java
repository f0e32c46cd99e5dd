package text;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/** What is shown of a text ad. */
public abstract class TextDspData extends BaseDspData {

    public TextDspData(DspRender dspRender) {
        this.dspRender = dspRender;
    }
}
