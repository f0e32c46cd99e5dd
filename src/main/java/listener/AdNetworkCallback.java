package listener;

/** Told whether an ad network's request succeeded. */
public interface AdNetworkCallback {
    void onNetworkSuccess();

    void onNetworkFailure();
}
