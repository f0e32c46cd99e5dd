package apm;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import com.renvozo.library.optimus.apm.File.a_2;

/**
 * Stand-in for the outside APM SDK's upload task (the APM service is not rebuilt): a named set of
 * parameters and files, sent once by {@link ApmInfo#upload}; cancel() stops it.
 */
public class ApmTask {
    private final String name;
    private final JSONObject params;
    private final List<a_2> files;
    private final boolean gzip;
    private volatile boolean cancelled;
    private volatile com.renvozo.grace.http.c_2 call;

    private ApmTask(Builder builder) {
        name = builder.name;
        params = builder.params;
        files = builder.files;
        gzip = builder.gzip;
    }

    public void cancel() {
        cancelled = true;
        com.renvozo.grace.http.c_2 current = call;
        if (current != null) {
            current.cancel();
        }
    }

    boolean isCancelled() {
        return cancelled;
    }

    String getName() {
        return name;
    }

    JSONObject getParams() {
        return params;
    }

    List<a_2> getFiles() {
        return files;
    }

    boolean isGzip() {
        return gzip;
    }

    void setCall(com.renvozo.grace.http.c_2 call) {
        this.call = call;
        if (cancelled) {
            call.cancel();
        }
    }

    public static class Builder {
        private final String name;
        private JSONObject params;
        private final List<a_2> files = new ArrayList<>();
        private boolean gzip;

        public Builder(String name) {
            this.name = name;
        }

        public Builder setParams(JSONObject params) {
            this.params = params;
            return this;
        }

        public Builder addFile(a_2 file) {
            files.add(file);
            return this;
        }

        public Builder setGzip(boolean gzip) {
            this.gzip = gzip;
            return this;
        }

        public ApmTask build() {
            return new ApmTask(this);
        }
    }
}
