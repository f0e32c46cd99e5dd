/*
 * Runs the HTTP work for the face effect feature: a GET whose JSON answer is mapped to a class the
 * caller gives, a JSON POST of face media whose answer must parse into a FaceUploadBean, and a zip
 * download that is unpacked into a per-material directory. Each path hands its outcome to a
 * ResultCallback by posting to a static Handler, so callbacks run on that handler's looper rather
 * than on network threads. One shared instance holds a cancel flag, and only the download failure
 * path reads it.
 */
package app.jalrotro;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.bean.JalroTroException;
import com.renvozo.app.meitucamera.bean.FaceUploadBean;
import com.renvozo.app.meitucamera.bean.MengUploadMedia;
import com.renvozo.app.meitucamera.mengqiqi.constant.JalroTroConstant;
import com.renvozo.library.analytics.AnalyticsAgent;
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder;
import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.meitupic.meltenor.core.entities.MaterialCacheUtils;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.util.ZipUtils;
import logging.Logger2;
import app.net.download.ResumableFileHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JalroTroNetwork {
    /**
     * Content type for the JSON body built in uploadMedia.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set by cancel(). httpGet and uploadMedia clear it when they start, but downloadFile does
     * not, and only the download failure handler reads it.
     */
    private boolean cancelled;

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile JalroTroNetwork instance;

    private JalroTroNetwork() {}

    /**
     * Lazily creates the single instance; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static JalroTroNetwork getInstance() {
        if(instance == null) {
            synchronized(JalroTroNetwork.class) {
                if(instance == null) {
                    instance = new JalroTroNetwork();
                }
            }
        }

        return instance;
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that initialises
     * this class; every result in this class is posted through it.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Only sets the flag. Calls already enqueued still run, and httpGet and uploadMedia results
     * are still delivered.
     */
    public void cancel() {
        this.cancelled = true;
    }

    public void httpGet(String url, final Map<String, String> param, final ResultCallback result, final Class cls) {
        cancelled = false;
        StringBuffer sb = new StringBuffer();
        sb.append(url);

        if(url.contains("?")) {
            // Adds a separator only when the first '?' is not the last character, so a URL ending
            // in '?' does not turn into '?&'.
            if(sb.indexOf("?") != (sb.length() - 1)) {
                sb.append("&");
            }
        } else {
            sb.append("?");
        }

        Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, String> m = iter.next();
            String key = m.getKey();
            String val = m.getValue();
            sb.append(key);
            sb.append("=");
            sb.append(val);
            sb.append("&");
        }

        // Removes the trailing '&' left by the loop. With an empty map this removes the '&' added
        // after an existing query instead, and a URL that had no query keeps a bare trailing '?'.
        if(sb.indexOf("&") != -1) {
            sb.deleteCharAt(sb.lastIndexOf("&"));
        }

        Logger2.info("HttpUtils", "get url: " + sb);

        // Builds a new client for each call, with the redirect interceptor added.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(appserver.ServerRedirect.interceptor()).build();
        String result2 = sb.toString();
        Request request = new Request.Builder().get().url(result2).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                Logger2.error("HttpUtils", "onFailure:" + e.getMessage());
                // Posted so the caller's callback runs on the handler's thread, not on OkHttp's
                // callback thread.
                mainHandler.post(() -> result.onFailure(e));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // Reading the body and parsing both happen inside the try, so a missing body,
                    // bad JSON or a read error all end in onFailure rather than onSuccess.
                    String json = response.body().string();
                    final Object faceUploadBean = GsonHolder.get().fromJson(json, cls);
                    mainHandler.post(() -> result.onSuccess(faceUploadBean));
                } catch (Exception e) {
                    mainHandler.post(() -> result.onFailure(e));
                }
            }
        });
    }

    /**
     * Posts mengUploadMedia as JSON and expects a FaceUploadBean back. The passed object is
     * changed: its phone_gid and phone_uid are filled in before it is serialised.
     */
    public void uploadMedia(String url, MengUploadMedia mengUploadMedia, ResultCallback listener) {
        cancelled = false;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(appserver.ServerRedirect.interceptor()).build();
        mengUploadMedia.phone_gid = AnalyticsAgent.getGid();
        // Concatenating with "" turns the uid into its string form.
        mengUploadMedia.phone_uid = AccountLoginHelper.getCurrentUid() + "";
        String reqParam = GsonHolder.get().toJson(mengUploadMedia);
        RequestBody body = RequestBody.create(jsonMediaType, reqParam);
        Request request = new Request.Builder().url(url).post(body).build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, IOException e) {
                Logger2.error(JalroTroConstant.TAG, "onFailure e= " + e.getMessage());
                mainHandler.post(() -> listener.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String json = response.body().string();
                    FaceUploadBean faceUploadBean = GsonHolder.get().fromJson(json, FaceUploadBean.class);
                    Logger2.debug(JalroTroConstant.TAG, "faceUploadBean = " + faceUploadBean);
                    // A bean without a parameter section counts as failure, because getZipFile
                    // later reads the zip URLs from it.
                    if(faceUploadBean != null && faceUploadBean.getParameter() != null) {
                        Logger2.debug(JalroTroConstant.TAG, "faceUploadBean zip= " + faceUploadBean.getParameter().getZip_file());
                        mainHandler.post(() -> listener.onSuccess(faceUploadBean));
                    } else {
                        // Calls this callback's own onFailure with a null call, so the error is
                        // logged and posted to listener just like a network error.
                        onFailure(null, new JalroTroException());
                    }
                } catch (Exception e) {
                    onFailure(null, new JalroTroException());
                }
            }
        });
    }

    /**
     * Starts the zip download for materialId. The try only catches errors thrown while starting
     * the download, such as createZipFile returning null when the temp directory cannot be made,
     * which makes zip.getPath() throw. Later errors arrive through the download handler.
     */
    public void downloadFile(String zipPath, int materialId, ResultCallback listener) {
        try {
            Logger2.error(JalroTroConstant.TAG, "faceUploadBean.getParameter().getZip_file()=  " + zipPath);
            downloadZip(zipPath, materialId, listener);
        } catch (Exception e) {
            Logger2.error("HttpUtils", "downloadFileByUrl onException = " + e);
            mainHandler.post(() -> listener.onFailure(e));
        }
    }

    /* 下载 zip 并解压到素材目录，404 时重新下载 */
    private void downloadZip(String zipFile, int materialId, ResultCallback listener) {
        HttpRequest2 request2 = new HttpRequest2();
        request2.url(zipFile);
        // Each attempt gets its own temp file, named by the current time.
        final File zip = createZipFile();

        // ResumableFileHandler writes the download to the zip path, and its callbacks drive the
        // steps below.
        HttpClient.getInstance().download(request2, new ResumableFileHandler(zip.getPath()) {
            @Override
            public void onDownloadStart(long id, long status) {
            }

            @Override
            public void onProgress(long id, long downloaded, long total) {
            }

            @Override
            public void onFailure(HttpRequest2 start, int start2, Exception e) {
                Logger2.error(JalroTroConstant.TAG, "download Exception e = " + e);
                // After cancel(), failures are dropped and the listener is never told.
                if(cancelled) {
                    return;
                }

                // A 404 restarts the whole download with the same arguments into a new temp file;
                // any other failure is posted to the listener.
                if(start2 == 404) {
                    // 云端的zip包404
                    downloadZip(zipFile, materialId, listener);
                } else {
                    mainHandler.post(() -> listener.onFailure(e));
                }
            }

            @Override
            public void onFinish(long progress, long partialSize, long totalSize) {
                Logger2.error(JalroTroConstant.TAG, "download onWriteFinish = ");
                try {
                    String idDir = MaterialCacheUtils.getIdDir(materialId);
                    // Unpacks into the directory for this material id. A false result stops here
                    // with an analytics event and a JalroTroException.
                    boolean uncompressed = ZipUtils.unzip(zip.getAbsolutePath(), idDir);
                    Logger2.debug(JalroTroConstant.TAG, "download uncompressed = " + uncompressed);
                    if(!uncompressed) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("\u5931\u8d25\u539f\u56e0", "\u89e3\u538b\u5931\u8d25");
                        EventReporter.onEvent("zaldemex_animedatamodelfail", map);
                        mainHandler.post(() -> listener.onFailure(new JalroTroException()));
                        return;
                    }

                    Logger2.log("< " + zip.getAbsolutePath() + " > successfully uncompressed: " + uncompressed);

                    // The zip is deleted only after a successful unzip; the result of the delete
                    // is only logged.
                    boolean deleted = zip.delete();
                    Logger2.log("< " + zip.getAbsolutePath() + " > successfully deleted: " + deleted);
                    // Runs loadPersonalData for this material before success is posted, so it has
                    // finished by the time the listener is called.
                    JalroTroConstant.loadPersonalData(materialId);
                    // The success object is a new MaterialCacheUtils rather than the unpacked
                    // data, so callers only get a completion signal.
                    final MaterialCacheUtils download = new MaterialCacheUtils();
                    Logger2.debug(JalroTroConstant.TAG, "download onSuccess  ");
                    mainHandler.post(() -> listener.onSuccess(download));
                } catch (Exception e) {
                    // Any exception while unpacking or loading is posted as a failure and reported
                    // with a different event value than the unzip failure.
                    mainHandler.post(() -> listener.onFailure(e));
                    HashMap<String, String> map = new HashMap<>();
                    map.put("\u5931\u8d25\u539f\u56e0", "\u672a\u77e5");
                    EventReporter.onEvent("zaldemex_animedatamodelfail", map);
                }
            }
        });
    }


    /**
     * 创建临时文件 zip
     */
    private File createZipFile() {
        // Returns null if the temp directory is missing and cannot be created. Otherwise it
        // returns a File not yet created on disk, named JalroTro<millis>.zip, so two calls in the
        // same millisecond get the same name.
        String tempDir = MaterialCacheUtils.getTempDir();
        File dir = new File(tempDir);
        if(!dir.exists()) {
            if(!dir.mkdirs()) {
                return null;
            }
        }

        String fileName = "JalroTro" + System.currentTimeMillis() + ".zip";
        return new File(dir, fileName);
    }
}
