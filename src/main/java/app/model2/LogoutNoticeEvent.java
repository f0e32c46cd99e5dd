package app.model2;

/**
 * Posted when an account web page logs the user out.
 */
public class LogoutNoticeEvent {
}
