package slider;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how a slider ad was bound. */
public class SliderControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
