/*
 * Wraps a progress callback so each block's byte count is reported as a running total, adding the
 * bean's getWriteBytes() value before forwarding.
 */
package app.upload;

import ds.UploadClient;

/**
 * 块上传的时候用来正确转发进度
 *
 */
public class ProgressForwarder implements UploadClient.UploadCallback {

    private UploadClient.UploadCallback delegate;
    private UploadSession task;

    public ProgressForwarder(final UploadSession task, UploadClient.UploadCallback callback) {
        this.delegate = callback;
        this.task = task;
    }

    @Override
    public void onProgress(long total) {
        // E.g. 4194304 written plus 1000 in this block reports 4195304.
        long s = task.getBean().getWriteBytes() + total;
        if (delegate != null) {
            delegate.onProgress(s);
        }
    }
}
