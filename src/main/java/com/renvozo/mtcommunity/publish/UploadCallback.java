/*
 * Handles the outcome of one photo upload. onStart records the file path in the publish script's
 * shared state. onComplete passes the response, or a failure, to the publish script. It then
 * reports statistics and releases the pending task.
 */
package com.renvozo.mtcommunity.publish;

import com.renvozo.puff.PuffBean;
import com.renvozo.puff.PuffModels;
import com.renvozo.puff.meitu.UploadReportUtils;

import device.puff.PuffStatistics;
import logging.Logger2;

class UploadCallback implements PuffModels.UploadCallback {
    final UploadParamsCallback paramsCallback;
    final String filePath;

    UploadCallback(UploadParamsCallback paramsCallback, String filePath) {
        this.paramsCallback = paramsCallback;
        this.filePath = filePath;
    }

    @Override
    public void onProgress(String fid, long offset, double progress) {
    }

    @Override
    public void onComplete(PuffModels.UploadResult result, PuffStatistics statistics) {
        if (result == null || !result.isSuccess()) {
            // Error code -2 is treated as a user cancel: sourcePath is cleared and nothing is
            // reported to the page.
            if (result != null && result.error != null && result.error.code == -2) {
                MeituPublishScript.sourcePath = null; //用户主动取消
                Logger2.debug("cancel by user " + result.error.message);
            } else {
                // Any other failure, including a null result, publishes with a null token, which
                // gives result 0 and a toast.
                paramsCallback.script.publishFeed(null);
            }
        } else {
            paramsCallback.script.publishFeed(result.response.toString());
        }
        // This runs for every outcome, so the path's pending task entry is always removed.
        PuffUploader.dispatchResult(filePath, UploadReportUtils.toReportJson(statistics));
    }

    @Override
    public void onStart(PuffBean puffBean) {
        Logger2.debug("onStart " + puffBean.getFilePath());
        // Sets the path that publishFeed and cancelUpload depend on.
        MeituPublishScript.sourcePath = puffBean.getFilePath();
    }
}
