/*
 * Controller for the interstitial view; as shown, getCloseCallback always returns null.
 */
package interstitial;

import com.renvozo.business.ads.core.callback.MtbCloseCallback;

import display.BaseControlStrategy;

/**
 * 插页广告视图功能控制器
 */
public class InterstitialController extends BaseControlStrategy<InterstitialDisplayView> {

    /**
     * 获取关闭按键点击监听
     */
    public MtbCloseCallback getCloseCallback() {
        return null;
    }
}
