package apm;

import android.app.Application;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import analytics.ClientConfig;
import app.apm.report.ApmSender;

import com.renvozo.library.optimus.apm.File.a_2;

/**
 * Stand-in for the outside APM SDK's client (the APM statistics service is not rebuilt): built with
 * its settings, it keeps them and sends no statistics events. Its uploads do the work: a task's
 * parameters (as the "params" text), the shared request fields and the files go as one multipart
 * POST to the client's URL through its sender (or the app's HTTP client), and the reply is handed
 * to the callback; the reply's "data" entries go to the sender's addExtraInfo.
 */
public class ApmInfo {
    private final ClientConfig config;
    private final String url;
    private volatile String domain;
    private final ApmSender sender;
    private final ApmRequest request = new ApmRequest();
    private final List<ApmTask> running = new CopyOnWriteArrayList<>();

    private ApmInfo(StatisticsClientBuilder builder) {
        this.config = builder.config != null ? builder.config : new ClientConfig();
        this.url = builder.url;
        this.domain = builder.domain;
        this.sender = builder.sender;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public ApmRequest getRequest() {
        return request;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** Statistics events are not sent: the APM service is not rebuilt. */
    public void trackEvent(String event, JSONObject data, List<a_2> files, PostCallback callback) {
    }

    /** Sends the task and reports to the callback on this thread; a cancelled task is not sent. */
    public void upload(ApmTask task, Callback callback) {
        running.add(task);
        try {
            callback.onStart();
            callback.onUploadStart(task.getFiles());
            com.renvozo.grace.http.c_2 call = new com.renvozo.grace.http.c_2("POST");
            call.url(url);
            for (Map.Entry<String, String> field : request.fields().entrySet()) {
                call.addForm(field.getKey(), field.getValue());
            }
            if (task.getParams() != null) {
                call.addText("params", task.getParams().toString());
            }
            for (a_2 file : task.getFiles()) {
                call.addFile(file.d(), file.a());
            }
            task.setCall(call);
            if (task.isCancelled()) {
                return;
            }
            com.renvozo.grace.http.d_2 reply = sender != null ? sender.execute(call)
                    : com.renvozo.grace.http.a_2.e().l(call);
            callback.onUploadComplete(task.getFiles().size(), task.getFiles().size());
            ApmResponse response = ApmResponse.parse(reply == null ? null : reply.c());
            if (sender != null) {
                List<JSONObject> extra = new ArrayList<>();
                for (Object entry : response.getData()) {
                    if (entry instanceof JSONObject) {
                        extra.add((JSONObject) entry);
                    }
                }
                sender.addExtraInfo(extra);
            }
            callback.onResult(response.isSuccess(), response);
        } finally {
            running.remove(task);
        }
    }

    /** Cancels the running uploads of the file whose tag ends with taskId. */
    public void cancel(String taskId) {
        for (ApmTask task : running) {
            for (a_2 file : task.getFiles()) {
                if (taskId != null && file.e() != null && file.e().endsWith(taskId)) {
                    task.cancel();
                }
            }
        }
    }

    public void cancelAll() {
        for (Iterator<ApmTask> it = running.iterator(); it.hasNext(); ) {
            it.next().cancel();
        }
    }

    /** Told the steps of an upload. */
    public interface Callback {
        void onStart();

        void onUploadStart(List<a_2> files);

        void onUploadComplete(int current, int total);

        void onResult(boolean success, ApmResponse response);
    }

    /** Told the end of a report post. */
    public interface PostCallback {
        void onComplete(boolean success, ApmResponse response);
    }

    public static class StatisticsClientBuilder {
        private ClientConfig config;
        private String url;
        private String domain;
        private ApmSender sender;

        public StatisticsClientBuilder(Application application) {
        }

        public StatisticsClientBuilder setConfig(ClientConfig config) {
            this.config = config;
            return this;
        }

        public StatisticsClientBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public StatisticsClientBuilder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public StatisticsClientBuilder setDebug(boolean debug) {
            return this;
        }

        public StatisticsClientBuilder setSender(ApmSender sender) {
            this.sender = sender;
            return this;
        }

        public ApmInfo build() {
            return new ApmInfo(this);
        }
    }
}
