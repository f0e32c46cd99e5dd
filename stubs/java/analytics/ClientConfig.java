package analytics;

/**
 * Stand-in for the outside APM SDK's client settings (the APM upload service is not rebuilt):
 * holds the values the app sets.
 */
public class ClientConfig {
    private final String appKey;
    private final String rsaPublicKey;
    private final String appPassword;
    private int mode;
    private int appVersion;
    private String channel;
    private boolean testEnvironment;
    private String uid;
    private int screenWidth;
    private int screenHeight;
    private String networkType;

    public ClientConfig(String appKey, String rsaPublicKey, String appPassword) {
        this.appKey = appKey;
        this.rsaPublicKey = rsaPublicKey;
        this.appPassword = appPassword;
    }

    public ClientConfig() {
        this(null, null, null);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setTestEnvironment(boolean testEnvironment) {
        this.testEnvironment = testEnvironment;
    }

    public boolean isTestEnvironment() {
        return testEnvironment;
    }

    public String getChannel() {
        return channel;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }
}
