package events;

/**
 * Event on the app's bus: the network changed; players use it to warn once when video plays over
 * mobile data.
 */
public class NetStateEvent {

    private final boolean connected;
    private final boolean wifi;

    public NetStateEvent(boolean connected, boolean wifi) {
        this.connected = connected;
        this.wifi = wifi;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isWifi() {
        return wifi;
    }
}
