package text;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how a text ad was bound. */
public class TextControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
