package app.home.event;

/**
 * Event on the app's bus: asks the hot feed to show its guide mask over the first row.
 */
public class ShowMaskEvent {
}
