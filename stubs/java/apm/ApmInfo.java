package apm;

import android.app.Application;

import analytics.ClientConfig;

/**
 * Stand-in for the outside APM SDK's statistics client (the APM upload service is not rebuilt):
 * built with its settings, it keeps them and sends nothing.
 */
public class ApmInfo {
    private final ClientConfig config;

    private ApmInfo(ClientConfig config) {
        this.config = config;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public static class StatisticsClientBuilder {
        private ClientConfig config;

        public StatisticsClientBuilder(Application application) {
        }

        public StatisticsClientBuilder setConfig(ClientConfig config) {
            this.config = config;
            return this;
        }

        public ApmInfo build() {
            return new ApmInfo(config != null ? config : new ClientConfig());
        }
    }
}
