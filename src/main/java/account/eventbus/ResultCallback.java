package account.eventbus;

/**
 * The result of an account request that gives one text, or the error it failed with.
 */
public interface ResultCallback {
    void onResult(String data);

    void onError(Exception e);
}
