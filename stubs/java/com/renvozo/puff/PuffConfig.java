// Stand-in for the upload SDK's client settings (outside SDK, no registry serves it): test or live
// policy server, limits of the token cache and of running tasks, token timeouts, default options.
package com.renvozo.puff;

import android.content.Context;

public class PuffConfig {
    public final PuffOption puffOption = new PuffOption();
    public boolean isTestServer;
    public int maxCacheTokenSize = 3;
    public int maxTaskSize = 3;
    public long tokenConnectTimeoutMillis = 10_000;
    public long tokenReadTimeoutMillis = 10_000;
    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "PuffConfig{testServer=" + isTestServer + ", maxTaskSize=" + maxTaskSize + "}";
    }

    public static class Builder {
        private final PuffConfig config = new PuffConfig();

        public Builder(Context context) {
            PuffManager.init(context);
        }

        public Builder setPreview(boolean preview) {
            config.isTestServer = preview;
            return this;
        }

        public PuffConfig build() {
            return config;
        }
    }
}
