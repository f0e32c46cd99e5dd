package app.model2;

/**
 * Posted when the user leaves a login screen opened from the login history, going back.
 */
public class LoginHistoryBackEvent {
}
