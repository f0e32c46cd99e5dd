package app.model2;

/**
 * Posted on the event bus when the user leaves the login history screen backwards.
 */
public class LoginHistoryBackEvent {
}
