/*
 * Stand-in for the upload settings of the app's own copy of the Qiniu upload SDK (not to be had):
 * builds the served Qiniu SDK's Configuration (com.qiniu:qiniu-android-sdk) from the same settings.
 * Timeouts are given in ms (Qiniu takes seconds); the upload hosts of the zone go through
 * ServerRedirect, so ".example" hosts reach the local server stand-in.
 */
package storage;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.KeyGenerator;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;

import appserver.ServerRedirect;
import zone.ServiceZone;

public final class UploadConfiguration {

    final Configuration configuration;

    private UploadConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public static final class Builder {
        private final Configuration.Builder builder = new Configuration.Builder()
                .urlConverter(ServerRedirect::rewrite);

        public Builder putThreshold(int bytes) {
            builder.putThreshhold(bytes);
            return this;
        }

        public Builder chunkSize(int bytes) {
            builder.chunkSize(bytes);
            return this;
        }

        public Builder recorder(final Recorder recorder, KeyGenerator keys) {
            if (recorder != null) {
                builder.recorder(new com.qiniu.android.storage.Recorder() {
                    @Override
                    public void set(String key, byte[] data) {
                        recorder.put(key, data);
                    }

                    @Override
                    public byte[] get(String key) {
                        return recorder.get(key);
                    }

                    @Override
                    public void del(String key) {
                        recorder.remove(key);
                    }
                }, keys);
            }
            return this;
        }

        public Builder zone(ServiceZone zone) {
            builder.zone(zone.toZone());
            return this;
        }

        public Builder retryMax(int times) {
            builder.retryMax(times);
            return this;
        }

        /** Host look-ups through the given DNS manager; null keeps the system's. */
        public Builder dns(final DnsManager dns) {
            if (dns != null) {
                builder.dns(host -> {
                    try {
                        return Arrays.asList(dns.queryInetAdress(new Domain(host)));
                    } catch (IOException e) {
                        throw new UnknownHostException(host + ": " + e.getMessage());
                    }
                });
            }
            return this;
        }

        public Builder connectTimeout(int millis) {
            builder.connectTimeout(seconds(millis));
            return this;
        }

        public Builder responseTimeout(int millis) {
            builder.responseTimeout(seconds(millis));
            return this;
        }

        private static int seconds(int millis) {
            return Math.max(1, (millis + 999) / 1000);
        }

        public UploadConfiguration build() {
            return new UploadConfiguration(builder.build());
        }
    }
}
