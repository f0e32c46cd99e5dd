package app.home;

/**
 * Event on the app's bus: the top-view ad of the home page has finished.
 */
public class TopViewFinishEvent {
}
