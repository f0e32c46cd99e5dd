package app.async;

/**
 * The app id that requests are signed with (the same placeholder id the uploader signs with).
 */
public class SigConfig {
    public static final String sigKey = "YOUR_APP_ID";
}
