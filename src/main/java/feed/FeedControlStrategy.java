package feed;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how a feed ad was bound. */
public class FeedControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
