/*
 * Keeps one shared upload client plus a map from local file path to a weakly held upload task, so
 * a running upload can be cancelled by its path. init builds the client and replaces the task map
 * and the result listener. When refresh is set and a session key exists, init also issues photo
 * and video upload commands with that key. startUpload and cancelTask call init lazily.
 * dispatchResult runs when an upload finishes: it hands the statistics report to the listener and
 * drops that path's entry.
 */
package com.renvozo.mtcommunity.publish;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.puff.PuffConfig;
import com.renvozo.puff.PuffFileType;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.meitu.TokenPuffClient;
import com.mt.mtxx.ApmHelper;

import app.network.ApiUrls;
import apm.ApmInfo;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class PuffUploader {
    private static TokenPuffClient uploader;
    /**
     * Weak references keep the map from holding finished tasks. Entries are keyed by file path, so
     * starting a second upload of the same path replaces the first entry.
     */
    private static Map<String, WeakReference<PuffModels.UploadCall>> pendingTasks;

    /**
     * 接受上传结果的回调
     */
    private static UploadListener listener;

    public interface UploadListener {
        void onResult(JSONObject report);
    }

    /**
     * 取消正在上传中的文件
     *
     * @param filepath 要取消的文件路径
     */
    public static void cancelTask(String filepath) {
        if (pendingTasks == null) {
            // Lazy init here also replaces the client and the listener, not just the map.
            init(true);
        }
        WeakReference<PuffModels.UploadCall> ref = pendingTasks.remove(filepath);
        PuffModels.UploadCall task;
        // The entry is always removed, but cancel is called only on a task that is still reachable
        // and not already cancelled.
        if (ref != null && (task = ref.get()) != null && !task.isCancelled()) {
            task.cancel();
        }
    }

    /**
     * 开始上传一个文件
     *
     * @param bizTag     业务类型
     * @param filePath   上传的本地文件路径
     * @param type       上传的文件类型
     * @param platformId 用户ID
     * @param uploadKey  用户的token
     * @return 返回一个任务，用来接受上传情况的回调
     */
    public static PuffModels.UploadCall startUpload(String bizTag, String filePath, PuffFileType type,
                                           String platformId, String uploadKey) {
        // This checks the client, while cancelTask checks the map; init sets both.
        if (uploader == null) {
            init(true);
        }
        PuffModels.UploadCall task = uploader.createTask(uploader.
                createBean(bizTag, filePath, type, platformId, uploadKey));
        pendingTasks.put(filePath, new WeakReference<>(task));
        return task;
    }

    public static void init(boolean refresh) {
        // The listener uses the report only as a trigger: reportUserIdToApm fills an empty APM uid
        // with the current user id.
        listener = PuffUploader::reportUserIdToApm;
        pendingTasks = new ArrayMap<>();
        uploader = TokenPuffClient.create(new PuffConfig.Builder(
                BaseApplication.getApplication()).setPreview(ApiUrls.isPreview()).build());
        String token = AccountLoginHelper.getSessionKey();
        // If refresh is false or there is no session key, the client is built without these
        // commands.
        if (refresh && !TextUtils.isEmpty(token)) {
            uploader.uploadCommand("xiuxiu", PuffFileType.PHOTO, token, "");
            uploader.uploadCommand("xiuxiu", PuffFileType.VIDEO, token, "");
        }
    }

    private static void reportUserIdToApm(JSONObject report) {
        ApmInfo apmInfo = ApmHelper.get();
        // The uid is set only when it is empty, so an existing uid is kept.
        if (apmInfo != null && TextUtils.isEmpty(apmInfo.getConfig().getUid())) {
            apmInfo.getConfig().setUid(String.valueOf(AccountLoginHelper.getCurrentUid()));
        }
    }

    /**
     * 分发上传结果并移除对应的任务
     */
    public static void dispatchResult(String filepath, JSONObject report) {
        if (listener != null) {
            listener.onResult(report);
        }
        // The map can be null if this runs before any init.
        if (pendingTasks != null && !TextUtils.isEmpty(filepath)) {
            pendingTasks.remove(filepath);
        }
    }
}
