/*
 * Shows a DFP ad of the gallery ui type. Once DfpGenerator.generate has passed its checks and
 * called initialize, displayView hands the ad data and render to the presenter helper. The
 * strategy passed along turns the bind result into the generator's success or failure, unless the
 * generator was destroyed in the meantime.
 */
package generator;

import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.dfp.DfpRequest;
import com.renvozo.business.ads.dfp.data.bean.DfpInfoBean;

import ads.dfp.gallery.DfpGalleryDisplayView;
import ads.dfp.gallery.GalleryControlStrategy;
import app.dfp.ads.DfpPresenterHelper;

/** Shows a DFP ad of ui type gallery. */
public class ImagePicGenerator extends DfpGenerator<DfpGalleryDisplayView> {

    public ImagePicGenerator(ConfigInfo.Config config, DfpRequest request, DspRender render, DfpInfoBean dfpInfoBean,
                             GeneratorCallback dfpCallback) {
        super(config, request, render, dfpInfoBean, dfpCallback);
    }

    @Override
    protected void displayView() {
        DfpPresenterHelper.displayGallery2(adData, render, new GalleryControlStrategy() {
            @Override
            public void onBindViewSuccess(DfpGalleryDisplayView view) {
                // A bind that finishes after destroy reports neither success nor failure to the
                // callback.
                if (isDestroyed()) {
                    return;
                }
                // The strategy's own handling of the bound view runs first, and only then is the
                // view reported as the generator's result.
                super.onBindViewSuccess(view);
                onGeneratorSuccess(view);
            }

            @Override
            public void onBindViewFailure(DfpGalleryDisplayView view) {
                // Same guard as success: after destroy the failure is swallowed.
                if (!isDestroyed()) {
                    onGeneratorFailure();
                }
            }
        });
    }
}
