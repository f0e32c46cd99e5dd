package flow;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/** What is shown of an ad in a flow. */
public abstract class FlowDspData extends BaseDspData {

    public FlowDspData(DspRender dspRender) {
        this.dspRender = dspRender;
    }
}
