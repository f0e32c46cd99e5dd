package app.home.event;

/**
 * Event on the app's bus: the user has picked interests, so the hot feed refreshes.
 */
public class SelectInterestEvent {
}
