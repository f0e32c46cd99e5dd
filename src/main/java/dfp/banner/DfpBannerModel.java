package dfp.banner;

import android.view.View;
import android.widget.FrameLayout;

import banner.BannerAdData;
import com.renvozo.business.ads.core.dsp.DspRender;

/**
 * banner广告model。
 *
 */
public abstract class DfpBannerModel extends BannerAdData {

    /**
     * The presenter rejects a model whose render is null or has no MtbBaseLayout.
     */
    public DfpBannerModel(DspRender dfpRender) {
        super(dfpRender);
    }

    /**
     * banner广告默认是有效的
     *
     * @return 默认true
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * 创建放入容器中的主视图
     *
     * @param container 主图容器
     * @return 主视图
     */
    public abstract View createMainView(FrameLayout container);

    /** A DFP banner shows its ad's own view (createMainView), no image of its own. */
    @Override
    public String getImageUrl() {
        return null;
    }

}
