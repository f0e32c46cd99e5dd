/*
 * Binds the base control strategy to DfpBannerDisplayView, adding no behavior.
 */
package dfp.banner;

import display.BaseControlStrategy;

/**
 * Dfp Banner广告类型的控制器
 */
public class DfpBannerControlStrategy extends BaseControlStrategy<DfpBannerDisplayView> {


    public DfpBannerControlStrategy() {
    }
}
