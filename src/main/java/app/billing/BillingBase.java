package app.billing;

/**
 * The billing library's log switches: internal logging (the library's own steps) and debug
 * logging (requests and answers).
 */
public class BillingBase {

    private static volatile boolean internalLogging;
    private static volatile boolean debugLogging;

    public static void setInternalLogging(boolean enabled) {
        internalLogging = enabled;
    }

    public static void setDebugLogging(boolean enabled) {
        debugLogging = enabled;
    }
}
