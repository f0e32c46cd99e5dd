/*
 * Carries a failed upload as a checked exception. It pairs the thrown cause with the UploadResult
 * that existed at that point.
 */
package com.renvozo.puff.uploader.library.dynamic;

import com.renvozo.puff.PuffModels;

/**
 * 上传过程中异常时,返回异常信息、响应结果
 *
 */
public class UploadException extends Exception {
    private PuffModels.UploadResult response;
    private Throwable throwable;

    public UploadException(Throwable throwable, PuffModels.UploadResult response) {
        super();
        this.response = response;
        // The cause is kept in its own field and is not passed to super, so getCause stays null;
        // callers read it through getThrowable.
        this.throwable = throwable;
    }

    public PuffModels.UploadResult getResponse() {
        return response;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
