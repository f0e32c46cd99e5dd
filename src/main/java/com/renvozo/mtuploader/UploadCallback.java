/*
 * Receives the lifecycle events of one upload by id; MtUploader calls it from service replies and
 * directly when rejecting a request.
 */
package com.renvozo.mtuploader;

public interface UploadCallback {

    public void onStart(String id);

    public void onSuccess(String id, String msg);

    public void onProgress(String id, int percent);

    public void onFailure(String id, int errorCode, String errorMsg);

    public void onRetry(String id, int responseCode);

    public void onFinish(
        String id,
        int errorCode,
        String error);
}
