package flow;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how an ad in a flow was bound. */
public class FlowControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
