package generator;

import com.renvozo.business.ads.core.bean.AdDataBean;
import com.renvozo.business.ads.core.callback.GeneratorCallback;
import com.renvozo.business.ads.core.view.MtbBaseLayout;

/**
 * Builds one ad's view into its layout, step by step: size, padding frame and its background, the
 * ad's background, the content view, the adjustment to the frame, then the display. A step that
 * fails reports the failure itself and stops the build.
 */
public abstract class BaseGenerator {
    protected MtbBaseLayout mtbBaseLayout;
    protected AdDataBean adDataBean;
    protected GeneratorCallback generatorCallback;

    public void generate(AdDataBean adDataBean, MtbBaseLayout mtbBaseLayout, GeneratorCallback generatorCallback) {
        this.adDataBean = adDataBean;
        this.mtbBaseLayout = mtbBaseLayout;
        this.generatorCallback = generatorCallback;
        if (!initAdSize2()) {
            return;
        }
        generatorPaddingFrame2();
        initPaddingFrameBackground2();
        if (!initAdBackground2()) {
            return;
        }
        if (!generatorContentView2()) {
            return;
        }
        adjustAdView2();
        displayAdView2();
    }

    protected abstract boolean initAdSize2();

    protected abstract void generatorPaddingFrame2();

    protected abstract void initPaddingFrameBackground2();

    protected abstract boolean initAdBackground2();

    protected abstract boolean generatorContentView2();

    protected abstract void adjustAdView2();

    protected abstract void displayAdView2();
}
