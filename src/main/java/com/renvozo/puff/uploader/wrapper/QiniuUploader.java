/*
 * Adapts the Qiniu UploadManager to the Uploader interface and turns its callback-based put into a
 * blocking upload. init builds a Configuration from the host config: zone, chunking, resumable
 * records through the host cache, and timeouts. It then uses reflection to swap the manager's
 * internal OkHttpClient for one whose interceptor rewrites User-Agent. upload stores the option's
 * User-Agent in userAgents under the first 16 characters of the token, starts put, and waits on
 * the context's monitor. CompleteHandler then records host statistics, stores the result on the
 * context, removes that userAgents entry and wakes the waiting thread. The adapter classes bridge
 * progress, cancellation, network readiness and record storage to the task.
 */
package com.renvozo.puff.uploader.wrapper;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.cache.Cache;
import app.cache.KeyGenerator;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffConfig;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.PuffOption;

import logging.Logger2;

import device.puff.PuffStatistics;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.Client;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.NetReadyHandler;
import com.qiniu.android.storage.Recorder;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

/**
 * QiniuUploader
 * 实现 qiniu 上传通道
 * 同步上传需要主动等待上传结果，因此使用 synchronized 和被上传对象保持锁对象同步。
 */
public class QiniuUploader implements Uploader {
    // 上传配置信息。
    private PuffModels.HostConfig uploadConfig;
    // 七牛的客户端
    private UploadManager client;

    // 按上传 token 前缀暂存对应的 User-Agent
    private ConcurrentHashMap<String, String> userAgents = new ConcurrentHashMap<>();

    /**
     * 上传文件，同步方法，上传结果写入到 PuffContext 里面。
     */
    @Override
    public PuffModels.UploadResult upload(final PuffContext context) {
        final PuffBean puffBean = context.getBean();
        PuffOption puffOption = puffBean.getPuffOption();

        // 进度更新回调
        final ProgressAdapter progressAdapter = context.getProgressListener() == null ? null : new ProgressAdapter(context);
        CancelCheckerAdapter cancelHandler = new CancelCheckerAdapter(context);

        PuffOption.ReadyHandler readyHandler = puffOption.readyHandler;
        ReadyHandlerAdapter readyHandlerAdapter = readyHandler != null ? new ReadyHandlerAdapter(readyHandler) : null;
        UploadOptions options = new UploadOptions(new HashMap<String, String>(), puffOption.mimeType, true, progressAdapter, cancelHandler, readyHandlerAdapter);
        CompleteHandler completeHandler = new CompleteHandler(context);

        // 记录上传 token 对应的 User-Agent，供拦截器替换请求头
        PuffModels.TokenInfo tokenInfo = context.getTokenInfo();
        // The configured server URL goes first. CompleteHandler compares info.host against the last
        // entry of this list.
        context.getStatistics().domainList.add(tokenInfo.hostConfig.url);
        // The key is the trimmed first 16 characters of the token, the same key CompleteHandler
        // removes and the interceptor looks up. Two uploads whose tokens share that prefix share
        // one entry, and the later put overwrites it.
        userAgents.put(truncateName(tokenInfo.token), puffOption.getUserAgent());

        //执行上传，为避免七牛文件名编码错误使用定制类
        client.put(new FixQiniuChineseNameBugFile(puffBean.getFilePath()), tokenInfo.key, tokenInfo.token, completeHandler, options);
        try {
            // 阻塞线程等待服务端返回结果，同步上传。
            synchronized (context) {
                // The flag is checked under the same monitor CompleteHandler locks, because its
                // task is this context. A completion that happens before wait is entered is
                // therefore not missed, and a spurious wake-up simply waits again.
                while (!completeHandler.completed) {
                    context.wait();
                }
            }
        } catch (Throwable throwable) {
            // On interruption or any other failure while waiting, the context is cancelled. The
            // method then returns whatever result the context holds at that point.
            Logger2.error(throwable);
            context.cancel();
        }

        //获取上传结果。
        return context.getUploadResult();
    }

    /**
     * 使用 qiniu SDK 初始化上传客户端
     */
    @Override
    public void init(PuffModels.HostConfig hostConfig, PuffConfig config, InitCallback callback) {
        Logger2.debug("init qiniu uploader: %s", hostConfig);
        Configuration configuration = createUploaderConfig(hostConfig);
        // init uploader
        client = new UploadManager(configuration);

        // Runs after the manager is built because it patches that instance's HTTP client. The init
        // callback is called from inside it, and only when the patch succeeds.
        hookUserAgent(client, callback);
        uploadConfig = hostConfig;
    }

    protected Configuration createUploaderConfig(PuffModels.HostConfig hostConfig) {
        // Resumable-upload records go to the host config's cache, keyed by names from its key
        // generator through KeyGenAdapter.
        RecorderAdapter recorder = new RecorderAdapter(hostConfig.getCache());
        // url is passed first and backupUrl second to the zone; keep that order.
        String[] zone = new String[]{hostConfig.url, hostConfig.backupUrl};

        // Timeouts are held in milliseconds and converted with integer division: 15000 becomes 15
        // seconds, 1500 becomes 1, and anything under 1000 becomes 0. Chunk size and size
        // threshold are narrowed to int.
        Configuration.Builder builder = new Configuration.Builder()
            .chunkSize((int) hostConfig.getChunkSize())
            .putThreshhold((int) hostConfig.getFileSizeLimit())
            .useHttps(hostConfig.isHttps())
            .zone(new FixedZone(zone))
            .recorder(recorder, new KeyGenAdapter(hostConfig.getKeyGenerator()))
            .connectTimeout((int) (hostConfig.getConnectTimeout() / 1000))
            .responseTimeout((int) (hostConfig.getResponseTimeout() / 1000))
            .urlConverter(appserver.ServerRedirect::rewrite);

        if (isFastdnsEnabled()) {
            // 启用 Fastdns 时，七牛的 dns 配置设置为 null
            builder.dns(null);
        }

        return builder.build();
    }

    /**
     * 通过反射替换七牛客户端内部的 OkHttpClient，加入修改 User-Agent 的拦截器
     */
    protected void hookUserAgent(UploadManager client, InitCallback callback) {
        try {
            // Relies on the declared fields "client" of UploadManager and "httpClient" of Client. If either is missing or of
            // another type, the catch below leaves the original OkHttpClient in place.
            Field okhttpField = UploadManager.class.getDeclaredField("client");
            okhttpField.setAccessible(true);
            Object okhttp = okhttpField.get(client);
            Field httpsField = Client.class.getDeclaredField("httpClient");
            httpsField.setAccessible(true);
            OkHttpClient okHttpClient = (OkHttpClient) httpsField.get(okhttp);
            // override user agent
            okHttpClient = withUserAgentInterceptor(okHttpClient);
            // Writing the new client back into the same Client instance sends every later request
            // of this manager through the interceptor.
            httpsField.set(okhttp, okHttpClient);
            if (callback != null) {
                callback.onUploaderReady(this, okHttpClient);
            }
        } catch (Throwable t) {
            // Any reflection failure is only logged. Uploads then run with the original client and
            // its User-Agent, and the init callback is never called.
            Logger2.warnThrowable(t);
        }
    }

    /**
     * 拦截 okhttp 请求，以便修改 user agent
     */
    private OkHttpClient withUserAgentInterceptor(OkHttpClient client) {
        OkHttpClient.Builder builder = client.newBuilder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws java.io.IOException {
                Request request = chain.request();
                String host = null;
                String ua = request.header("User-Agent");
                if (ua != null) {
                    // 取 UA 最后一段，去掉结尾的 ")" 后作为查找 key
                    String uaArray[] = ua.split(";");
                    host = uaArray[uaArray.length - 1].trim();
                    // Example: a User-Agent ending in "; abcdefghijklmnop)" gives the key
                    // abcdefghijklmnop. A header without ";" is treated as one segment. A last
                    // segment that does not end with ")", or has at most two characters such as
                    // "x)", gives an empty key, and the request goes out unchanged.
                    if (host.endsWith(")") && host.length() > 2) {
                        host = host.substring(0, host.length() - 1);
                    } else {
                        host = "";
                    }
                }
                String userAgent = !TextUtils.isEmpty(host) ? userAgents.get(host) : null;
                // Only a non-empty stored value is applied. Headers.Builder.set replaces any
                // existing User-Agent value rather than adding a second one.
                if (!TextUtils.isEmpty(userAgent)) {
                    Headers headers = chain.request().headers()
                        .newBuilder()
                        .set("User-Agent", userAgent)
                        .build();
                    request = chain.request().newBuilder().headers(headers).build();
                }
                return chain.proceed(request);
            }
        });
        return builder.build();
    }

    /**
     * Trims first, then keeps at most 16 characters: a 40-character token yields its first 16, and
     * a 10-character token is kept whole. The token must be non-null.
     */
    private String truncateName(String until) {
        until = until.trim();
        return until.substring(0, Math.min(16, until.length()));
    }

    // 判断当前是否启用了 FastDns
    private boolean isFastdnsEnabled() {
        boolean result = false;
        // Only the presence of the class is tested. Class.forName also initializes it, and the
        // check repeats on every createUploaderConfig call.
        try {
            Class.forName("com.renvozo.fastdns.Fastdns");
            result = true;
        } catch (ClassNotFoundException e) {
            // 当前没有启用 Fastdns, 我们将使用默认的 dns 配置
            Logger2.warn("当前没有启用 Fastdns, 我们将使用默认的 dns 配置!");
        }
        return result;
    }

    /**
     * 七牛上传完成的回调
     */
    protected class CompleteHandler implements UpCompletionHandler {
        private PuffContext task;
        /**
         * Written inside a lock on the task and read by upload while it holds the same lock, so
         * the waiting thread sees the update.
         */
        private boolean completed;

        public CompleteHandler(PuffContext task) {
            this.task = task;
        }

        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            Logger2.debug("Qiniu upload complete! key: %s, status: %d, error: %s", key, info.statusCode, info.error);
            PuffModels.TokenInfo tokenInfo = task.getTokenInfo();
            // Removing the entry here means requests sent after completion no longer get the
            // swapped User-Agent for this token prefix.
            userAgents.remove(truncateName(tokenInfo.token));

            PuffStatistics statistics = task.getStatistics();
            boolean fillHost = false;
            // Each upload adds one domainList entry and one cdnAddressList entry. An extra host
            // from info.host adds a second pair, with "unknown" as its cdn entry, so both lists stay
            // the same length.
            if (!TextUtils.isEmpty(info.host)) {
                String lastHost = "";
                if (statistics.domainList.size() > 0) {
                    lastHost = statistics.domainList.get(statistics
                        .domainList.size() - 1);
                }
                if (!lastHost.contains(info.host)) {
                    statistics.domainList.add("http://" + info.host);
                    fillHost = true;
                }
            }
            if (fillHost) {
                statistics.cdnAddressList.add("unknown");
            }
            if (!TextUtils.isEmpty(info.ip)) {
                statistics.cdnAddressList.add(info.ip);
            } else {
                statistics.cdnAddressList.add("unknown");
            }

            PuffModels.UploadResult result = null;
            // A success keeps the status code and body. Otherwise the error text and status code
            // become a PuffError tagged "upload".
            if (info.isOK()) {
                result = new PuffModels.UploadResult(info.statusCode, info.response);
            } else {
                PuffModels.PuffError error = new PuffModels.PuffError("upload", info.error, info.statusCode);
                result = new PuffModels.UploadResult(error);
            }
            //更新上传结果
            task.setUploadResult(result);

            //唤醒等待上传结果的线程
            synchronized (task) {
                // The result is stored on the task before the flag is set under the lock, so the
                // woken upload thread always finds it there.
                completed = true;
                task.notifyAll();
            }
        }
    }

    /**
     * 七牛进度回调适配器，把进度转发给上传任务的进度监听。
     */
    protected static class ProgressAdapter implements UpProgressHandler {
        private PuffContext task;

        public ProgressAdapter(PuffContext task) {
            this.task = task;
        }

        @Override
        public void progress(String key, double percent) {
            Logger2.debug("key: %s, progress: %.2f", key, percent * 100);
            // Bytes are derived from the fraction and truncated: a 1000-byte file at 0.3335 gives
            // 333 bytes and a reported 33.35 percent. The value is not capped, and no separate 100
            // percent call follows completion.
            final long bytesWritten = (long) (task.getBean().getFileSize() * percent);
            task.getStatistics().bytesWritten = bytesWritten;
            PuffModels.UploadProgressListener progressListener = task.getProgressListener();
            if (progressListener != null) {
                progressListener.onProgress(key, bytesWritten, percent * 100);
            }
        }
    }

    /**
     * 七牛断点记录适配器
     */
    protected static class RecorderAdapter implements Recorder {
        private final Cache cache;

        /**
         * Maps Qiniu's record set, delete and get calls one to one onto the host config's cache,
         * so resumable records last as long as that cache keeps them.
         */
        public RecorderAdapter(Cache cache) {
            this.cache = cache;
        }

        @Override
        public void set(String key, byte[] data) {
            cache.put(key, data);
        }

        @Override
        public void del(String key) {
            cache.delete(key);
        }

        @Override
        public byte[] get(String key) {
            return cache.get(key);
        }
    }

    /**
     * 七牛断点记录 key 生成适配器
     */
    protected static class KeyGenAdapter implements com.qiniu.android.storage.KeyGenerator {
        private KeyGenerator keyGenerator;

        public KeyGenAdapter(KeyGenerator keyGenerator) {
            this.keyGenerator = keyGenerator;
        }

        @Override
        public String gen(String prefix, File file) {
            // Passes Qiniu's prefix and file straight to the app key generator, so record keys
            // follow that generator's scheme.
            return keyGenerator.generateKey(prefix, file);
        }
    }

    /**
     * QiniuCancelCheckerAdapter
     * 七牛的取消上传请求回调标志位，把上传任务的取消状态接入到七牛上来
     */
    protected static class CancelCheckerAdapter implements UpCancellationSignal {
        private PuffContext task;

        public CancelCheckerAdapter(PuffContext task) {
            this.task = task;
        }

        @Override
        public boolean isCancelled() {
            // Reads the flag on every call, so it reflects a cancel made after the upload started,
            // including the one made when waiting fails.
            return task.isCancelled();
        }
    }

    protected static class ReadyHandlerAdapter implements NetReadyHandler {
        private final PuffOption.ReadyHandler readyHandler;

        public ReadyHandlerAdapter(PuffOption.ReadyHandler readyHandler) {
            this.readyHandler = readyHandler;
        }

        @Override
        public void waitReady() {
            // Whatever onReady does, including any blocking, runs on the thread where Qiniu calls
            // waitReady.
            readyHandler.onReady();
        }
    }

    /**
     * Passed to put in place of a plain File. Its getName never returns characters below 0x20
     * other than tab, or characters from 0x7F up.
     */
    protected static class FixQiniuChineseNameBugFile extends File {

        public FixQiniuChineseNameBugFile(@NonNull String pathname) {
            super(pathname);
        }

        @NonNull
        @Override
        public String getName() {
            String result = super.getName();
            int length = result.length();
            for (int i = 0; i < length; i++) {
                char c = result.charAt(i);
                // One such character makes the whole name URL-encoded as UTF-8. photo.jpg comes
                // back unchanged, a name made of a, é and .jpg becomes a%C3%A9.jpg, and any spaces
                // in an encoded name become plus signs.
                if ((c <= '\u001F' && c != '\t') || c >= '\u007F') {
                    try {
                        String ret = URLEncoder.encode(result, "UTF-8");
                        result = ret;
                    } catch (Throwable ex) {
                        // If encoding throws, the current time in milliseconds becomes the whole
                        // name, without any extension.
                        result = String.valueOf(System.currentTimeMillis());
                    }
                    Logger2.warnFormat("Unexpected char %#04x at fileName index %d in value: %s", (int) c, i, result);
                    // Only the first offending character triggers encoding and logging; the scan
                    // stops because result has already been replaced.
                    break;
                }
            }
            return result;
        }
    }
}
