/*
 * Runs one cloud beautify job on the calling thread as a chain of sub-tasks: compress the picture,
 * upload it, poll its status when the upload reports status 2, then either download the result
 * file or just return its URL. While a sub-task runs it is stored in currentTask, so cancel() on
 * this task is forwarded to the active step through onCancel. The listener gets progress values 1
 * to 4 as steps succeed. Each return path calls reportResult once, which, when a listener is set,
 * delivers the result and uploads a statistics event. All sub-tasks share this task's statistics
 * params, so their timings land in that one event.
 */
package app.beautify.task;

import android.text.TextUtils;

import app.metadata.BeautifyCallback;
import app.metadata.BeautifyConfig;
import app.metadata.BeautifyResult;
import app.metadata.BeautifyTask;
import apm.util.NetworkUtil;
import com.renvozo.library.cloudbeautify.bean.ActionBean;
import com.renvozo.library.cloudbeautify.bean.EffectInfo;
import com.renvozo.library.cloudbeautify.bean.ErrorResponse;
import com.renvozo.library.cloudbeautify.bean.StatusResponse;
import logging.Logger2;
import stats.StatisticsBuilder;
import stats.StatisticsUploader;

import java.io.File;

import org.json.JSONObject;

/**
 * Upload task which support:
 * <ul>
 *     <li>cancel task</li>
 *     <li>report statistics after one success or fail</li>
 * </ul>
 */

public class BeautifyUploadTask extends BaseTask<Boolean> {
    private BeautifyConfig request;
    private BeautifyTask settings;
    private BeautifyCallback listener;

    /**
     * Set when doInBackground starts; while it is still -1, reportResult reports a pass time of
     * -1.
     */
    private long startTime = -1;
    /**
     * Volatile so that a cancel() made from another thread sees the sub-task the worker thread
     * registered.
     */
    private volatile BaseTask currentTask;

    /**
     * construction a task use request, settings and listener.
     * @param request    request params.
     * @param settings   task settings.
     * @param listener   used to get result for each step.
     */
    public BeautifyUploadTask(BeautifyConfig request, BeautifyTask settings, BeautifyCallback listener) {
        this.request = request;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * True only when a context exists and Wi-Fi is connected; the value is passed to both compress
     * and upload as their useCache flag.
     */
    private boolean hasValidCache() {
        if (request.getContext() == null) return false;
        return NetworkUtil.isWifiConnected(request.getContext());
    }

    private void reportFailure(int code, String msg, String name,
                               StatusResponse status, ErrorResponse error, JSONObject extra) {
        if (listener != null) {
            BeautifyResult result = new BeautifyResult(code, msg);
            result.setEffect(error);
            reportResult(result, name, status, extra);
        }
    }

    private void reportResult(BeautifyResult result, String name,
                              StatusResponse status, JSONObject extra) {
        if (listener != null) {
            // A failed result on a cancelled task is rewritten to -4, the same code used below
            // when a sub-task returns null.
            if (!result.isSuccess() && isCancelled()) result.setCode(-4);
            result.setExtra(extra);
            if (status != null) {
                result.setState(status.getStatus());
                result.setAction(new ActionBean(status.getPicId(), settings.getConfig().getGroupId()
                        , settings.getConfig().getEffectId()));

            }
            listener.onResult(result);
            // Elapsed time since doInBackground began, for example a start at 1000 and a report at
            // 3500 gives 2500 ms.
            int passTime = (startTime == -1) ? -1 : (int) (System.currentTimeMillis() - startTime);
            String errorReason = null;
            if (result.getEffect() != null) {
                errorReason = String.valueOf(result.getEffect().getCode());
            }
            //statistics
            EffectInfo effect = settings.getConfig();
            // Reads callback.getParams(), so this relies on doInBackground having installed the
            // params object before any report.
            JSONObject statistics = StatisticsBuilder.buildEvent(request.getAppId(),
                    request.getBizType(), result.getCode(),
                    effect.getGroupId(), effect.getEffectId(), status,
                    name, passTime, callback.getParams(), errorReason, settings.getPictureSource());
            StatisticsUploader.upload(request.getContext(), statistics);
        }
    }

    private void clearTask() {
        currentTask = null;
    }

    private void setTask(BaseTask task) {
        currentTask = task;
    }

    @Override
    protected void onCancel() {
        // Reads the volatile field once, so a clearTask between the null check and cancel() cannot
        // leave a null reference.
        BaseTask task = currentTask;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Fresh statistics params for each run; every sub-task gets the same object through
        // setCallback, so their timings add up in it.
        setCallback(StatisticsBuilder.createParams());
        startTime = System.currentTimeMillis();

        // prepare params
        if (listener != null && settings.isFaceRectEnabled()) {
            listener.onProgress(1);
        }
        int tempId;
        boolean hasValideCache = hasValidCache();

        // first compress
        BeautifyResult result = runCompress(request.getCacheDir(), hasValideCache);
        // BaseTask.execute returns null when the task is already cancelled, so a null result is
        // mapped to code -4.
        if (result == null) result
                = new BeautifyResult(-4);
        result.setId(null);
        // The string is passed to runUpload as its path and is later reused as the result id and,
        // through File.getName, as the download file name.
        String picId = result.getData() instanceof String ? (String) result.getData() : null;
        if (result.isSuccess() && picId != null) {
            tempId = 2;
            if (listener != null) listener.onProgress(tempId);
        } else {
            reportResult(result, "compress", null, null);
            return false;
        }
        // then upload task
        result = runUpload(picId, hasValideCache);
        if (result == null) result = new BeautifyResult(-4);
        // The upload's extra JSON is attached to every later report.
        JSONObject extra = result.getExtra();
        result.setId(picId);
        // The upload's error is kept and is replaced only if the status query returns a non-null
        // effect.
        ErrorResponse error = result.getEffect();
        StatusResponse status = result.getData() instanceof StatusResponse ?
                (StatusResponse) result.getData() : null;
        if (result.isSuccess() && status != null) {
            tempId = 3;
            if (listener != null) listener.onProgress(tempId);
        } else {
            reportResult(result, "upload_handle", status, extra);
            return false;
        }
        // Status 2 triggers a follow-up StatusQueryTask; any other status goes straight to the URL
        // check below.
        if (status.getStatus() == 2) {
            // second ask for status task
            setTask(new StatusQueryTask());
            currentTask.setCallback(callback);
            // StatusQueryTask.doInBackground casts these by position as String, String, Integer,
            // Integer, String, so their order and types must stay in this shape.
            result = (BeautifyResult) currentTask.execute(status.getPicId(),
                    request.getAppSecret(), status.getNextInt(), request.getBizType(),
                    status.getHash());
            if (result == null) result
                    = new BeautifyResult(-4);
            result.setId(picId);
            if (result.getEffect() != null) error = result.getEffect();
            clearTask();
            if (result.getData() instanceof StatusResponse) {
                status = (StatusResponse) result.getData();
            }
            if (!result.isSuccess() || status == null) {
                reportResult(result, "loop", status, extra);
                return false;
            }
        }
        // Goes on only when the final status reports success and has a non-empty URL; otherwise a
        // -1 failure is reported with the last error seen.
        if (status.isSuccess() && !TextUtils.isEmpty(status.getUrl())) {
            tempId = 4;
            if (listener != null) listener.onProgress(tempId);
        } else {
            reportFailure(-1, "status(3) failed!",
                    "handle", status, error, extra);
            return false;
        }
        // download task
        if (settings.isCompressed()) {
            result = downloadFile(status.getUrl(), new File(picId));
            result.setId(picId);
            result.setEffect(error);
            reportResult(result, "download", status, extra);
            // The return value mirrors the download's success, while the branch without a download
            // always returns true.
            return result.isSuccess();
        } else {
            Logger2.log("complete: no need to download");
            result = new BeautifyResult(0);
            result.setId(picId);
            result.setUrl(status.getUrl());
            result.setEffect(error);
            reportResult(result, null, status, extra);
        }
        return true;
    }

    private BeautifyResult runCompress(String path, boolean useCache) {
        ImageCompressTask task = new ImageCompressTask(settings.isFaceRectEnabled(),
                settings.isUploadEnabled());
        task.setCallback(callback);
        // The task is registered before execute and cleared after it, so a cancel() during
        // compression is forwarded to this task.
        setTask(task);
        BeautifyResult result = task.execute(settings, path, useCache);
        clearTask();
        return result;
    }

    private BeautifyResult downloadFile(String url, File file) {
        // For example, cache dir /c and picId /x/a.jpg give /c/beautify_a.jpg.
        String path = request.getCacheDir() + "/beautify_" + file.getName();
        int code = -4;
        String msg = "file download failed";
        // If the task is already cancelled the download is skipped, and the result keeps code -4
        // with the failure message.
        if (!isCancelled()) {
            FileDownloadTask task = new FileDownloadTask();
            task.setCallback(callback);
            setTask(task);
            Integer result = (Integer) task.execute(path, url);
            // A null from execute maps to -4; 0 is success and clears the message.
            code = result == null ? -4 : result;
            clearTask();
            if (code == 0) msg = null;
        }
        BeautifyResult result = new BeautifyResult(code, msg);
        result.setUrl(url);
        if (code == 0) {
            File dst = new File(path);
            // only set the path when the downloaded file exists.
            if (dst.exists()) {
                result.setPath(path);
            }
        }
        return result;
    }

    private BeautifyResult runUpload(String path, boolean useCache) {
        ImageUploadTask task = new ImageUploadTask(request);
        task.setCallback(callback);
        setTask(task);
        BeautifyResult result = task.execute(path, settings, useCache);
        clearTask();
        return result;
    }
}
