package banner.extra;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how an extra banner was bound. */
public class BannerExtraControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
