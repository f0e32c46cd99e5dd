package generator;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.meitu.KitRequest;

/** Generator of the startup ad layouts: the common build of BaseAdGenerator. */
public class StartupAdGenerator extends BaseAdGenerator {
    public StartupAdGenerator(KitRequest kitRequest, DspRender dspRender) {
        super(kitRequest, dspRender);
    }
}
