package generator;

import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.cpm.config.ConfigInfo;
import com.renvozo.business.ads.core.dsp.DspRender;
import com.renvozo.business.ads.core.dsp.DspRequest;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

import logging.Logger2;
import presenter.PresenterViewHolder;

/**
 * A third-party network's generator: shows the network's loaded ad (adData) in the render's
 * layout through a presenter (displayView) and hands the result to the generator callback.
 */
public abstract class AbsDspGenerator<R extends DspRequest, D, V extends PresenterViewHolder> implements NativeGenerator {
    protected static final boolean DEBUG = Logger2.DEBUG;
    protected final ConfigInfo.Config config;
    protected R request;
    protected DspRender render;
    protected D adData;
    protected MtbBaseLayout adLayout;
    protected GeneratorCallback generatorCallback;
    private boolean destroyed;

    public AbsDspGenerator(ConfigInfo.Config config, R request, DspRender render, D adData) {
        this.config = config;
        this.request = request;
        this.render = render;
        this.adData = adData;
    }

    /** Builds the ad's views through the format's presenter. */
    protected abstract void displayView();

    protected void initialize() {
        adLayout = render.getMtbBaseLayout();
    }

    protected boolean isValid() {
        return request != null && adData != null && render != null && render.hasMtbBaseLayout();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    protected void onGeneratorSuccess(V view) {
        if (generatorCallback != null) {
            generatorCallback.onGeneratorSuccess();
        }
    }

    public void onGeneratorFailure() {
        if (generatorCallback != null) {
            generatorCallback.onGeneratorFail();
        }
    }

    /** An image of the ad is not in the cache; the presenter then reports the failed bind. */
    protected void onImageLoadFailure() {
        if (DEBUG) {
            Logger2.debug("AbsDspGenerator", "onImageLoadFailure() request = " + request);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        generatorCallback = null;
    }
}
