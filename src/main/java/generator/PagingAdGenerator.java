package generator;

import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.meitu.KitRequest;

/** Generator of the paging ad layouts: the common build of BaseAdGenerator. */
public class PagingAdGenerator extends BaseAdGenerator {
    public PagingAdGenerator(KitRequest kitRequest, DspRender dspRender) {
        super(kitRequest, dspRender);
    }
}
