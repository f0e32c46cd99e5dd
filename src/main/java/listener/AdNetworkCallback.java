package listener;

public interface AdNetworkCallback {
}
