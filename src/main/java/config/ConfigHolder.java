package config;

import java.util.Map;

/** The host's extra parameters for the ad requests; none until the host hands them in. */
public final class ConfigHolder {
    private static final ConfigHolder INSTANCE = new ConfigHolder();
    private Config config;
    private AppParamsProvider appParamsProvider;

    /** Fixed extra parameters. */
    public static final class Config {
        private final Map<String, String> params;

        public Config(Map<String, String> params) {
            this.params = params;
        }

        public Map<String, String> getParams() {
            return params;
        }
    }

    /** Extra parameters read at each request. */
    public interface AppParamsProvider {
        Map<String, String> getAppParams();
    }

    private ConfigHolder() {
    }

    public static ConfigHolder getInstance() {
        return INSTANCE;
    }

    public Config getConfig() {
        return config;
    }

    public AppParamsProvider getAppParamsProvider() {
        return appParamsProvider;
    }
}
