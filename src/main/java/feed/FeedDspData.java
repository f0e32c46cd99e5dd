package feed;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/** What is shown of a feed ad. */
public abstract class FeedDspData extends BaseDspData {

    public FeedDspData(DspRender dspRender) {
        this.dspRender = dspRender;
    }
}
