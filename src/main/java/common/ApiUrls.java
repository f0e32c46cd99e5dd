package common;

import android.net.Uri;
import android.text.TextUtils;

import app.server.ServerHosts;

/**
 * The cloud beautify service's addresses: picture calls go to the API host, strategy calls to the
 * strategy host (both redirected through {@link ServerHosts} outside the online environment). The
 * upload and token addresses that the server hands back in its replies are kept here, as are the
 * statistics and upload switches of the config.
 */
public final class ApiUrls {

    public static final int ENV_ONLINE = 0;
    public static final int ENV_CUSTOM = 1;

    static final String API_HOST = "https://openapi.cloudbeautify.example/";
    static final String STRATEGY_HOST = "https://strategy.cloudbeautify.example/";

    private static volatile String uploadUrl;
    private static volatile String tokenUrl;
    private static volatile boolean statisticsEnabled;
    private static volatile boolean uploadEnabled;

    private ApiUrls() {
    }

    /** Forgets the addresses that an earlier server reply handed over. */
    public static void init() {
        uploadUrl = null;
        tokenUrl = null;
    }

    private static String withSlash(String host) {
        return host.endsWith("/") ? host : host + "/";
    }

    /** The API host: the redirected one when set, else the online one. */
    public static String getProcessUrl() {
        String host = ServerHosts.getApiHost();
        return withSlash(TextUtils.isEmpty(host) ? API_HOST : host);
    }

    /** A picture call's URL, e.g. "pic/status" on the API host. */
    public static String buildUrl(String path) {
        return getProcessUrl() + path;
    }

    /** A strategy call's URL on the strategy host. */
    public static String build(String path) {
        String host = ServerHosts.getStrategyHost();
        return withSlash(TextUtils.isEmpty(host) ? STRATEGY_HOST : host) + path;
    }

    /** The host name of the API host. */
    public static String getDomain() {
        return Uri.parse(getProcessUrl()).getHost();
    }

    public static int getEnvironment() {
        return TextUtils.isEmpty(ServerHosts.getApiHost()) ? ENV_ONLINE : ENV_CUSTOM;
    }

    public static boolean isCustomEnvironment(int environment) {
        return environment == ENV_CUSTOM;
    }

    public static boolean isTestEnvironment() {
        return isCustomEnvironment(getEnvironment());
    }

    public static void setUploadUrl(String url) {
        uploadUrl = url;
    }

    public static void setTokenUrl(String url) {
        tokenUrl = url;
    }

    /** Where upload tokens are asked for: the address the server handed over, else the API host. */
    public static String getRequestServer() {
        return TextUtils.isEmpty(tokenUrl) ? getProcessUrl() : tokenUrl;
    }

    public static void setStatisticsEnabled(boolean enabled) {
        statisticsEnabled = enabled;
    }

    public static void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
    }
}
