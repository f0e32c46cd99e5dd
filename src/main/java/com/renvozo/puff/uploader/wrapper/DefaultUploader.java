/*
 * Adapts the SDK's BaseUploader to the Uploader interface. init must run before upload: it creates
 * the BaseUploader for the host config and keeps that config, and upload later passes both to it.
 * Before delegating, upload adds the option's User-Agent to the extra headers. During the call,
 * TaskCancelChecker reads the context's cancel flag, and ProgressListener forwards progress capped
 * at 95 percent. The final 100 percent callback therefore comes only from upload, after a
 * successful result.
 */
package com.renvozo.puff.uploader.wrapper;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffConfig;
import com.renvozo.puff.PuffContext;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.PuffOption;

import ds.PuffConfigImpl;
import ds.UploadClient;

import upload.BaseUploader;

import java.util.Map;

/**
 * 提供 SDK 默认的上传模块实现
 */
public class DefaultUploader implements Uploader {
    // SDK 上传模块引用
    private BaseUploader sdkUploader;
    // 上传配置信息。
    private PuffModels.HostConfig uploadConfig;

    /**
     * Writes into the option's extra-header map in place, so the header stays on the bean for
     * later calls. A User-Agent the caller already put there is kept.
     */
    private void applyUserAgent(PuffContext context) {
        PuffBean puffBean = context.getBean();
        PuffOption option = puffBean.getPuffOption();
        final Map<String, String> headers = option.getExtraHeaders();
        if (!headers.containsKey("User-Agent")) {
            headers.put("User-Agent", option.getUserAgent());
        }
    }

    /**
     * @param context 上传任务描述类
     * @return 上传结果
     */
    @Override
    public PuffModels.UploadResult upload(PuffContext context) {
        applyUserAgent(context);
        // SDK 调用上传
        PuffModels.UploadResult uploadResult = sdkUploader.upload(uploadConfig,
            context.getBean(),
            context.getStatistics(),
            context.getTokenInfo(),
            new TaskCancelChecker(context),
            new ProgressListener(context));

        // ProgressListener never reports above 95, so this is the only place 100 is sent. It fires
        // only for a non-null successful result, with the whole file size as the byte count.
        if (uploadResult != null && uploadResult.isSuccess() && context.getProgressListener() != null) {
            // 上传完成后，回调进度100%
            PuffBean puffBean = context.getBean();
            PuffModels.TokenInfo tokenInfo = context.getTokenInfo();
            context.getProgressListener().onProgress(tokenInfo.key, puffBean.getFileSize(), 100);
        }

        return uploadResult;
    }

    @Override
    public void init(PuffModels.HostConfig hostConfig, PuffConfig config, InitCallback callback) {
        // 创建独立的 sdk uploader
        sdkUploader = BaseUploader.create(hostConfig);
        uploadConfig = hostConfig;
        if (callback != null) {
            UploadClient configuration = sdkUploader.getConfig();
            // The ready callback fires only when the SDK config is a PuffConfigImpl, since only
            // that type exposes its OkHttpClient. Otherwise init returns without calling it.
            if (configuration instanceof PuffConfigImpl) {
                callback.onUploaderReady(this, ((PuffConfigImpl) configuration).getOkHttpClient());
            }
        }
    }

    /**
     * 将上传进度转发给上传任务的进度监听
     */
    private static class ProgressListener implements UploadClient.UploadCallback {

        private PuffContext task;

        public ProgressListener(PuffContext task) {
            this.task = task;
        }

        @Override
        public void onProgress(long uploadedBytes) {
            PuffBean puffBean = task.getBean();
            // 进度最多回调到 95%，上传完成后再回调 100%
            double percent = puffBean.getProgress();
            // The percentage comes from the bean's own progress, not from uploadedBytes. Example:
            // a bean progress of 0.98 is capped to 0.95 and sent as 95.0, while 0.40 is sent as
            // 40.0.
            if (percent >= 0.95) {
                percent = 0.95;
            }
            // The byte count from the SDK goes only into the statistics and the listener's byte
            // argument; it never changes the percentage.
            task.getStatistics().bytesWritten = uploadedBytes;

            PuffModels.TokenInfo tokenInfo = task.getTokenInfo();
            if (task.getProgressListener() != null) {
                task.getProgressListener().onProgress(tokenInfo.key, uploadedBytes, percent * 100);
            }
        }
    }

    /**
     * 该类用于查询上传任务是否被取消了
     */
    private static class TaskCancelChecker implements UploadClient.CancelableTask {

        private PuffContext task;

        public TaskCancelChecker(PuffContext task) {
            this.task = task;
        }

        @Override
        public boolean isCancelled() {
            // Reads the context's flag on every call, so it reflects a cancel made after the
            // upload started.
            return task.isCancelled();
        }
    }
}
