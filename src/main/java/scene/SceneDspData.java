package scene;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

/** What is shown of a scene ad. */
public abstract class SceneDspData extends BaseDspData {

    public SceneDspData(DspRender dspRender) {
        this.dspRender = dspRender;
    }
}
