package scene;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how a scene ad was bound. */
public class SceneControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
