package topview;

/**
 * Event on the app's bus: the splash hands over to the home feed.
 */
public class TransitionSplashEvent {
}
