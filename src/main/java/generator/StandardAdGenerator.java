package generator;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.meitu.KitRequest;

/** Generator of the standard ad layouts: the common build of BaseAdGenerator. */
public class StandardAdGenerator extends BaseAdGenerator {
    public StandardAdGenerator(KitRequest kitRequest, DspRender dspRender) {
        super(kitRequest, dspRender);
    }
}
