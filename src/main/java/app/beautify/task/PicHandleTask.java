/*
 * Uploads a picture file with beautify parameters through a shared upload client to the pic/handle
 * endpoint and returns the response that the client reports back through onResult. The client and
 * its request interceptor are static and created on the first upload, and each upload holds the
 * class lock. This makes the shared request params, the interceptor's owner and the timing fields
 * belong to one task at a time. Timing and error details are written into the task's
 * StatisticsParams once a response arrives.
 */
package app.beautify.task;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import apm.ApmInfo;
import apm.ApmItem;
import apm.ApmRequest;
import apm.ApmResponse;
import apm.ApmTask;
import common.ApiUrls;
import common.HttpUtils;
import logging.Logger2;
import app.metadata.BeautifyConfig;
import app.metadata.GlobalState;
import app.apm.report.ApmSender;
import stats.StatisticsParams;

public class PicHandleTask extends BaseTask<ApmResponse>
        implements ApmInfo.Callback {
    /**
     * Created once and shared by all instances; only the upload holding the class lock uses it.
     */
    private static ApmInfo sharedClient;
    /**
     * Created together with sharedClient; its owner is the task whose upload currently holds the
     * class lock, or null between uploads.
     */
    private static HandleRequestInterceptor interceptor;
    private volatile ApmTask uploadCall;
    private volatile ApmResponse lastResult;

    /**
     * -1 means not yet recorded; reportStats skips the timing fields while either value is still
     * -1.
     */
    private long startTime = -1;
    private long endTime = -1;

    @Override
    protected void onCancel() {
        ApmTask call = uploadCall;
        if (call != null) {
            call.cancel();
        }
    }

    public static void cancelPending() {
        ApmInfo client = sharedClient;
        if (client != null) {
            client.cancelAll();
        }
    }

    /**
     * 取消指定的任务
     *
     * @param taskId 上传任务ID
     */
    public void cancelTask(String taskId) {
        ApmInfo client = sharedClient;
        if (client != null) {
            client.cancel(taskId);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    protected ApmResponse doInBackground(Object... objs) {
        // objs must hold, in this order, the config, the suggestion JSON, the file and a Boolean
        // compress flag.
        return uploadPic((BeautifyConfig) objs[0], (JSONObject) objs[1], (File) objs[2], (boolean) objs[3]);
    }

    /**
     * 根据文件路径，上传图片
     *
     * @param config   美化基础设置
     * @param suggests 美化参数
     * @return 上传结果
     */
    public ApmResponse uploadPic(BeautifyConfig config, JSONObject suggests, File file, boolean compress) {
        Context context = config.getContext();
        // The class lock serialises uploads, so the shared client, its params and the interceptor
        // owner are never changed by two tasks at once.
        synchronized (PicHandleTask.class) {
            if (sharedClient == null) {
                String domain = ApiUrls.getDomain();
                sharedClient = createClient(context, domain);
            }
            // Re-read on each upload, so a domain change after the client was built is still
            // applied.
            sharedClient.setDomain(ApiUrls.getDomain());
            // Lets the interceptor's retry loop stop when this task is cancelled.
            interceptor.setOwner(this);
            startTime = System.currentTimeMillis();
            applyRequestParams(config);
            String fileKey = "photo";
            com.renvozo.library.optimus.apm.File.a_2 uploadFile = new com.renvozo.library.optimus.apm.File.a_2(fileKey, file);
            uploadFile.h(compress);
            // Joins the current time and the path, so two uploads of the same file get different
            // values.
            uploadFile.j(System.currentTimeMillis() + "_&_" + file.getAbsolutePath());
            uploadFile.i(GlobalState.buildTokenBean());
            uploadCall = new ApmTask.Builder("PIC_HANDLE")
                    .setParams(suggests)
                    .addFile(uploadFile)
                    .setGzip(false)
                    .build();
            // Cleared first so that a response from an earlier upload on this instance is not
            // reported again; only onResult sets it.
            lastResult = null;
            if (!isCancelled()) {
                sharedClient.upload(uploadCall, this);
            } else {
                Logger2.log("apm task run, but is canceled !");
            }
            // Read right after upload returns; if onResult has not run by then, no stats are
            // reported and null is returned.
            ApmResponse result = this.lastResult;
            if (result != null) {
                if (Logger2.isEnabled() && !TextUtils.isEmpty(result.getMessage())) {
                    Logger2.log(result.getMessage());
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the bounds are decoded, which gives the width and height for the stats
                // without loading the pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                reportStats((int) file.length(), options.outWidth, options.outHeight, buildResultJson(result));
            }
            uploadCall = null;
            // Clearing the owner makes isCanceled return true, so the interceptor sends nothing
            // until the next upload sets an owner.
            interceptor.setOwner(null);
        }
        return this.lastResult;
    }

    @Override
    public void onResult(boolean sucess, ApmResponse response) {
        lastResult = response;
    }

    @Override
    public void onUploadComplete(int current, int total) {
        Logger2.log("uploadFile complete !");
        // endTime and upload_time are only recorded when total is positive.
        if (total > 0) {
            endTime = System.currentTimeMillis();
            reportUploadTime();
        }
    }

    @Override
    public void onUploadStart(List<com.renvozo.library.optimus.apm.File.a_2> files) {
        Logger2.log("uploadFile start...");
    }

    private ApmInfo createClient(Context context, String domain) {
        if (GlobalState.isEnabled()) {
            com.renvozo.mtuploader.MtUploader.setGlobalConfig(GlobalState.buildUploaderConfig());
        }
        // Made here, before any upload sets an owner; setSender routes the client's HTTP calls
        // through its execute method.
        interceptor = new HandleRequestInterceptor();
        ApmInfo result = new ApmInfo.StatisticsClientBuilder((Application)
                context.getApplicationContext())
                .setUrl(ApiUrls.buildUrl("pic/handle"))
                .setDomain(domain)
                .setDebug(false)
                .setSender(interceptor)
                .build();
        return result;
    }

    private static class HandleRequestInterceptor implements ApmSender {
        private PicHandleTask owner;

        public void setOwner(PicHandleTask task) {
            this.owner = task;
        }

        private boolean isCanceled() {
            if (this.owner != null) {
                return this.owner.isCancelled();
            }
            // No owner means no upload is running, and that counts as cancelled.
            return true;
        }

        @Override
        public com.renvozo.grace.http.d_2 execute(com.renvozo.grace.http.c_2 request) {
            // Rebuilt on every request, so the URL follows the current ApiUrls value rather than
            // the one given when the client was built.
            request.url(ApiUrls.buildUrl("pic/handle"));
            int count = 0;
            com.renvozo.grace.http.d_2 response = null;
            // Makes up to getRetryCount() + 1 attempts, e.g. 3 for a retry count of 2, and stops
            // at the first success. If every attempt fails, the last response is returned, which
            // may be null or unsuccessful.
            while (count <= GlobalState.getRetryCount() && !isCanceled()) {
                try {
                    Logger2.log("Apm httpRequest start");
                    response = com.renvozo.grace.http.a_2.e().m(request, GlobalState.buildHttpConfig());
                    if (response != null && HttpUtils.isSuccess(response.d())) {
                        break;
                    }
                } catch (Exception e) {
                    Logger2.log(e.toString());
                }
                count++;
            }
            return response;
        }

        @Override
        public void addExtraInfo(List<JSONObject> list) {
            if (list != null && list.size() > 0) {
                com.renvozo.library.cloudbeautify.bean.UploadInfo info = com.renvozo.library.cloudbeautify.bean.UploadInfo.fromJson(list.get(0));
                // Only the first entry is examined. Its URL is stored only when its type equals
                // "photo", the same key as the uploaded file.
                if (info != null && "photo".equals(info.getType())) {
                    ApiUrls.setUploadUrl(info.getCpgUrl());
                }
            }
        }
    }

    /**
     * 将美化设置写入上传请求参数
     */
    private void applyRequestParams(BeautifyConfig config) {
        if (config == null) {
            return;
        }
        // The params live on the shared client, so every upload overwrites the previous upload's
        // values.
        ApmRequest params = sharedClient.getRequest();
        params.setAppId(config.getAppId());
        // A null secret is sent as an empty string.
        params.setAppSecret(config.getAppSecret() == null ? "" : config.getAppSecret());
        params.setUserId(config.getUserId());
        String token = config.getToken();
        params.setToken(token);
    }

    private void reportStats(int need_upload_size,
                             int photo_width, int photo_height, String errofile) {
        StatisticsParams sParams = callback;
        if (sParams == null) {
            return;
        }
        // Errors are recorded even when the timing fields are skipped below.
        if (errofile != null) {
            sParams.putString("upload_exception", errofile);
        }
        if (startTime == -1 || endTime == -1) {
            return;
        }
        long endnow = System.currentTimeMillis();
        // Time since the upload completed, e.g. endTime 1000 and a current time of 1250 give 250
        // ms.
        int handle = (int) (endnow - endTime);
        sParams.putInt("handle_time", handle);
        sParams.putInt("upload_filesize", need_upload_size);
        sParams.putInt("width", photo_width);
        sParams.putInt("height", photo_height);
    }

    private void reportUploadTime() {
        StatisticsParams sParams = callback;
        if (sParams == null) {
            return;
        }
        // Time from the start of uploadPic to upload completion, e.g. a start of 400 and an end of
        // 1000 give 600 ms.
        int upload = (int) (endTime - startTime);
        sParams.putInt("upload_time", upload);
    }

    private String buildResultJson(ApmResponse response) {
        List<ApmItem> info = response.getErrors();
        // Null when there are no errors, so upload_exception is only put when errors exist.
        if (info == null || info.size() <= 0) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (int i = 0; i < info.size(); ++i) {
            ApmItem data = info.get(i);
            JSONObject obj = new JSONObject();
            try {
                obj.put("code", data.getCode());
                obj.put("msg", data.getMsg());
                json.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }
}
