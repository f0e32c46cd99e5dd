package billing;

/**
 * The outcome of a billing call: the store's response code (0 is OK) and its message.
 */
public class BillingResult {

    public static final int OK = 0;

    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
