package event;

/**
 * Posted on the event bus when a share through a platform SDK comes back to the app.
 */
public class ShareEvent {
}
