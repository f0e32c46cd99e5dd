package generator;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.meitu.KitRequest;

/** Generator of the direct ad layouts: the common build of BaseAdGenerator. */
public class DirectAdGenerator extends BaseAdGenerator {
    public DirectAdGenerator(KitRequest kitRequest, DspRender dspRender) {
        super(kitRequest, dspRender);
    }
}
