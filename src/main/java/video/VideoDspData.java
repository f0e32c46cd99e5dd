package video;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/** What is shown of a video ad (its cover image). */
public abstract class VideoDspData extends BaseDspData {

    public VideoDspData(DspRender dspRender) {
        this.dspRender = dspRender;
    }
}
