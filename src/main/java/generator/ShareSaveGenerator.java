/*
 * Shows a DFP ad of the banner ui type. After DfpGenerator.generate has checked the ad and called
 * initialize, displayView passes the ad data and render to the presenter helper. The anonymous
 * banner strategy then reports the bound view as success, or reports failure, unless the generator
 * has been destroyed by then.
 */
package generator;

import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.dfp.DfpRequest;
import com.renvozo.business.ads.dfp.data.bean.DfpInfoBean;

import app.dfp.ads.DfpPresenterHelper;
import dfp.banner.DfpBannerControlStrategy;
import dfp.banner.DfpBannerDisplayView;

/** Shows a DFP ad of ui type banner. */
public class ShareSaveGenerator extends DfpGenerator<DfpBannerDisplayView> {

    public ShareSaveGenerator(ConfigInfo.Config config, DfpRequest request, DspRender render, DfpInfoBean dfpInfoBean,
                              GeneratorCallback dfpCallback) {
        super(config, request, render, dfpInfoBean, dfpCallback);
    }

    @Override
    protected void displayView() {
        DfpPresenterHelper.displayBanner2(adData, render, new DfpBannerControlStrategy() {
            @Override
            public void onBindViewSuccess(DfpBannerDisplayView view) {
                // A bind result that arrives after destroy is dropped, so the callback hears
                // nothing.
                if (isDestroyed()) {
                    return;
                }
                // The base strategy handles the bound view before the generator hands it on as its
                // result.
                super.onBindViewSuccess(view);
                onGeneratorSuccess(view);
            }

            @Override
            public void onBindViewFailure(DfpBannerDisplayView view) {
                // A failure after destroy is ignored, as a success is.
                if (!isDestroyed()) {
                    onGeneratorFailure();
                }
            }
        });
    }
}
