package carousel;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how a carousel ad was bound. */
public class CarouselControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
