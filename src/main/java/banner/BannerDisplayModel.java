package banner;

import display.BaseControlStrategy;

/**
 * Banner 视图 Model
 */
public class BannerDisplayModel extends BaseControlStrategy<BannerDisplayView> {
}
