package generator;

import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.dfp.DfpRequest;
import com.renvozo.business.ads.dfp.data.bean.DfpInfoBean;

import presenter.PresenterViewHolder;

/** Shows a loaded DFP ad (its bean's ad view) through the DFP presenter of its ui type. */
public abstract class DfpGenerator<V extends PresenterViewHolder> extends AbsDspGenerator<DfpRequest, DfpInfoBean, V> {

    /** dfpCallback: the DFP that asks (told again through generate's callback). */
    public DfpGenerator(ConfigInfo.Config config, DfpRequest request, DspRender render, DfpInfoBean dfpInfoBean,
                        GeneratorCallback dfpCallback) {
        super(config, request, render, dfpInfoBean);
        this.generatorCallback = dfpCallback;
    }

    @Override
    public void generate(GeneratorCallback generatorCallback) {
        this.generatorCallback = generatorCallback;
        if (isDestroyed() || !isValid() || adData.mDfpViewAd == null) {
            onGeneratorFailure();
            return;
        }
        initialize();
        displayView();
    }
}
