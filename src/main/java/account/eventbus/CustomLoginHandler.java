package account.eventbus;

/**
 * A login screen that handles taps on the login icons itself.
 */
public interface CustomLoginHandler {
    void handleIconClick(String iconCode);
}
