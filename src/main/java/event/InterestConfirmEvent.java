package event;

/**
 * Event on the app's bus: the user confirmed the interests chosen in InterestView.
 */
public class InterestConfirmEvent {
}
