package video;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how a video ad (its cover image) was bound. */
public class VideoControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
