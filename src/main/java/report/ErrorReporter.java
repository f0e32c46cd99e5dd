package report;

/** Where a camera controller reports its errors: a code and a message. */
public interface ErrorReporter {
    void reportError(int code, String message);
}
