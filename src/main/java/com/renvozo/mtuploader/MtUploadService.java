/*
 * Messages arrive on one handler thread and change shared state there, while each upload runs on a
 * pool thread: message 4 queues run(), which fetches a target from the policy server, uploads, and
 * reports back through the client's replyTo Messenger. Message 5 only marks the bean in a shared
 * stop set, which the uploader's cancellation signal polls. The config, the default upload key and
 * the keyCode flag are volatile because the handler thread writes them and pool threads read them.
 * onBind applies the intent's config before handing out the binder, so the first messages already
 * see it.
 */
package com.renvozo.mtuploader;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.qiniu.android.http.ResponseInfo;
import com.renvozo.mtuploader.bean.MtTokenItem;
import com.renvozo.mtuploader.bean.MtUploadBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import upload2.StatisticUploadUtil;
import upload3.UploadLog;

/**
 * The upload service that MtUploader binds. Its messages: 1 registers a client (default upload
 * key, keyCode answers, records to clear), 3 sets the number of upload threads, 4 uploads a bean,
 * 5 stops one, 6 clears a bean's resume records, 9 sets the global config, 10 turns logging on or
 * off. For each upload it asks the upload policy for a Qiniu target (key, token, host), uploads
 * through HostUploader, and answers the client: 102 start, 103 progress, 106 retry, then one end
 * answer: 101 (with keyCode) or 104 success / 105 failure.
 */
public class MtUploadService extends Service {

    static final String POLICY_URL = "https://strategy.upload.example/upload/policy";

    /**
     * Starts with the builder defaults until a client supplies a config.
     */
    private static volatile GlobalConfig globalConfig = new GlobalConfig.Builder().build();

    private final Set<MtUploadBean> stopped = ConcurrentHashMap.newKeySet();
    /**
     * With an unbounded queue the pool never grows past its core size, so the core size is the
     * real thread count and extra uploads wait in the queue.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    private final OkHttpClient http = new OkHttpClient.Builder()
            .addInterceptor(appserver.ServerRedirect.interceptor()).build();
    private HandlerThread thread;
    private Messenger messenger;
    private volatile String defaultUploadKey;
    private volatile boolean keyCode;

    public static GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("MtUploadService");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper(), this::handle));
    }

    @Override
    public IBinder onBind(Intent intent) {
        GlobalConfig config = (GlobalConfig) intent.getSerializableExtra("apply_global_params");
        if (config != null) {
            applyConfig(config);
        }
        UploadLog.setDebugEnabled(intent.getBooleanExtra("logger_enable", false));
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        thread.quit();
        super.onDestroy();
    }

    private void applyConfig(GlobalConfig config) {
        globalConfig = config;
        setThreads(config.getMaxConcurrency());
    }

    private void setThreads(int count) {
        // Zero or negative counts are ignored.
        if (count <= 0) {
            return;
        }
        // Order matters: ThreadPoolExecutor refuses a maximum below the core size, so growing
        // raises the maximum first and shrinking lowers the core first; e.g. going from 1 to 3
        // sets max 3 then core 3, and going from 3 to 2 sets core 2 then max 2.
        if (count > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(count);
            executor.setCorePoolSize(count);
        } else {
            executor.setCorePoolSize(count);
            executor.setMaximumPoolSize(count);
        }
    }

    private boolean handle(Message msg) {
        Bundle data = msg.getData();
        // Without the app's class loader the Bundle cannot unparcel MtUploadBean.
        data.setClassLoader(getClassLoader());
        switch (msg.what) {
            case 1: {
                defaultUploadKey = data.getString("message");
                keyCode = data.getInt("keyCode", 0) == 1;
                ArrayList<MtUploadBean> clear = data.getParcelableArrayList("clearRecord");
                UploadUtils.recordAll(clear);
                return true;
            }
            case 3:
                setThreads(msg.arg1);
                return true;
            case 4: {
                MtUploadBean bean = data.getParcelable("uploadBean");
                Messenger client = msg.replyTo;
                if (bean != null) {
                    // Clears a stop left from an earlier message 5 for this bean, so a restarted
                    // upload is not cancelled at once.
                    stopped.remove(bean);
                    executor.execute(() -> run(bean, client));
                }
                return true;
            }
            case 5: {
                MtUploadBean bean = data.getParcelable("uploadBean");
                if (bean != null) {
                    // Only flags the bean: a running upload notices when the cancellation signal
                    // is polled, and a queued one is cancelled on its first poll.
                    stopped.add(bean);
                }
                return true;
            }
            case 6: {
                MtUploadBean bean = data.getParcelable("uploadBean");
                if (bean != null) {
                    UploadUtils.recordBean(bean);
                }
                return true;
            }
            case 9: {
                GlobalConfig config = (GlobalConfig) data.getSerializable("apply_global_params");
                if (config != null) {
                    applyConfig(config);
                }
                return true;
            }
            case 10:
                UploadLog.setDebugEnabled(data.getBoolean("logger_enable"));
                return true;
            default:
                // Unknown codes fall through to the Handler's own handleMessage.
                return false;
        }
    }

    /**
     * One upload to its end. A retryable failure or an expired token (401) gets a new target and
     * another try, up to the global retry count.
     */
    private void run(MtUploadBean bean, Messenger client) {
        // A bean without its own upload key uses the key from message 1.
        String uploadKey = TextUtils.isEmpty(bean.getUploadKey()) ? defaultUploadKey : bean.getUploadKey();
        reply(client, 102, bean, null);
        int code;
        String message;
        try {
            int tries = 0;
            while (true) {
                // Each try asks the policy for a fresh target, so a retry after a 401 gets a new
                // token.
                MtTokenItem target = fetchTarget(uploadKey, bean.getFile());
                bean.getStatisticUploadBean().setTokenTime(System.currentTimeMillis());
                HostUploader uploader = HostUploader.getInstance(bean, target);
                ResponseInfo info = uploader.upload(bean, target, (key, percent) -> {
                    // The fraction becomes a whole percent, truncated: 0.456 gives 45.
                    int progress = (int) (percent * 100);
                    bean.getStatisticUploadBean().setProgress(progress);
                    reply(client, 103, bean, extra -> extra.putInt("progress", progress));
                }, () -> stopped.contains(bean));
                if (info.isOK()) {
                    code = 0;
                    message = info.response == null ? "" : info.response.toString();
                    break;
                }
                // A stopped bean counts as cancelled even when the uploader reports a plain
                // failure.
                if (info.isCancelled() || stopped.contains(bean)) {
                    code = -2;
                    message = "user cancel upload";
                    break;
                }
                boolean retry = UploadUtils.isRetryableError(info.statusCode) || UploadUtils.isUnauthorized(info.statusCode);
                // Tries counts retries already made: with retryCount 1, the first failure (tries
                // 0) retries and the second (tries 1) ends the loop, so there are at most
                // retryCount + 1 attempts.
                if (!retry || tries++ >= globalConfig.getRetryCount()) {
                    code = info.statusCode;
                    message = info.error;
                    break;
                }
                final int status = info.statusCode;
                reply(client, 106, bean, extra -> extra.putInt("keyCode", status));
            }
        } catch (IOException | JSONException e) {
            // A failed policy call, or a policy without a usable target, ends with -1 and the
            // exception text.
            code = -1;
            message = String.valueOf(e);
        } catch (InterruptedException e) {
            code = -2;
            message = "upload service stopped";
        }
        // Dropped from the stop set so a later upload of the same bean starts clean.
        stopped.remove(bean);
        final int endCode = code;
        final String endMessage = message;
        // With keyCode on, every end is 101 and the code tells the outcome (0 success, -2 cancel
        // or stop, -1 policy error, otherwise the upload's status code); with it off, success is
        // 104 and anything else 105.
        int what = keyCode ? 101 : (code == 0 ? 104 : 105);
        reply(client, what, bean, extra -> {
            extra.putInt("keyCode", endCode);
            extra.putString("message", endMessage);
            extra.putString("apmuploadinfo", StatisticUploadUtil.toJson(bean));
        });
    }

    /** The first Qiniu target of the upload policy for the upload key and the file's suffix. */
    private MtTokenItem fetchTarget(String uploadKey, String file) throws IOException, JSONException {
        // The suffix keeps its dot: clip.mp4 gives .mp4, and a name without a dot gives an empty
        // suffix.
        String name = new File(file).getName();
        int dot = name.lastIndexOf('.');
        HttpUrl url = HttpUrl.get(POLICY_URL).newBuilder()
                .addQueryParameter("type", uploadKey)
                .addQueryParameter("count", "1")
                .addQueryParameter("suffix", dot < 0 ? "" : name.substring(dot))
                .build();
        // Try-with-resources closes the response on every path, the throwing ones included.
        try (Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("upload policy answered " + response.code());
            }
            JSONArray policies = new JSONArray(response.body().string());
            // Only the first entry is used; an empty array makes getJSONObject throw
            // JSONException, which run reports as -1.
            JSONObject policy = policies.getJSONObject(0);
            JSONObject target = policy.optJSONObject("qiniu");
            if (target == null) {
                throw new IOException("no qiniu target in the upload policy");
            }
            return MtTokenItem.fromJson(target);
        }
    }

    private interface Extra {
        void put(Bundle bundle);
    }

    /**
     * Every answer carries the bean's id and upload key; a null replyTo means the upload runs
     * without answers, and a send to a client that has gone away is only logged.
     */
    private static void reply(Messenger client, int what, MtUploadBean bean, Extra extra) {
        if (client == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putString("uploadId", bean.getId());
        bundle.putString("uploadKey", bean.getUploadKey());
        if (extra != null) {
            extra.put(bundle);
        }
        message.setData(bundle);
        try {
            client.send(message);
        } catch (RemoteException e) {
            UploadLog.logException("MtUploadService", e);
        }
    }
}
