package splash;

import display.BaseControlStrategy;
import display.PlainDisplayView;

/** Hears how a splash ad was bound. */
public class SplashControlStrategy extends BaseControlStrategy<PlainDisplayView> {
}
