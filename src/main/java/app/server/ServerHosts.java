package app.server;

/**
 * The hosts that the cloud effect requests go to, redirected outside the online environment.
 */
public final class ServerHosts {

    private static volatile String apiHost;
    private static volatile String strategyHost;

    private ServerHosts() {
    }

    public static void setApiHost(String host) {
        apiHost = host;
    }

    public static void setStrategyHost(String host) {
        strategyHost = host;
    }

    /** The redirected API host, null when none was set. */
    public static String getApiHost() {
        return apiHost;
    }

    /** The redirected strategy host, null when none was set. */
    public static String getStrategyHost() {
        return strategyHost;
    }
}
