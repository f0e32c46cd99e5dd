package com.renvozo.puff;

import android.util.Pair;

import com.renvozo.puff.PuffModels.PuffError;
import com.renvozo.puff.PuffModels.TokenInfo;
import com.renvozo.puff.PuffModels.UploadCallback;
import com.renvozo.puff.PuffModels.UploadResult;
import com.renvozo.puff.uploader.wrapper.Uploader;

import app.upload.interceptor.UploadChainImpl;
import device.puff.PuffStatistics;

/**
 * One upload of a client: its bean, the callback, the tokens (hosts) it may use, its retries and
 * result. execute hands it to the client's dispatcher, which runs upload on a worker thread; upload
 * passes it through the client's interceptors.
 */
public class PuffContext implements PuffModels.UploadCall {
    /** How often a failed token or upload step is tried again. */
    private static final int MAX_RETRY_COUNT = 3;

    private final PuffClient manager;
    private final PuffBean bean;
    private final PuffStatistics statistics = new PuffStatistics();
    private volatile boolean cancelled;
    private UploadCallback callback;
    private TokenInfo[] tokens;
    private int tokenIndex;
    private int retryCount;
    private Uploader uploader;
    private UploadResult uploadResult;

    public PuffContext(PuffClient manager, PuffBean bean) {
        this.manager = manager;
        this.bean = bean;
        statistics.module = bean.getModule();
        statistics.fileSize = bean.getFileSize();
    }

    @Override
    public void execute(UploadCallback callback) {
        this.callback = callback;
        if (callback != null) {
            callback.onStart(bean);
        }
        manager.submit(this);
    }

    /** Runs the interceptors; the result and the statistics of the run. */
    public Pair<UploadResult, PuffStatistics> upload() {
        statistics.uploadStartTimeMillis = System.currentTimeMillis();
        UploadResult result = new UploadChainImpl(manager.getInterceptors(), this).proceed(this);
        statistics.uploadEndTimeMillis = System.currentTimeMillis();
        statistics.uploadTimeMillis = statistics.uploadEndTimeMillis - statistics.uploadStartTimeMillis;
        statistics.retries = retryCount;
        return new Pair<>(result, statistics);
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        // wakes an uploader that waits for its answer
        notifyAll();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public PuffBean getBean() {
        return bean;
    }

    public PuffClient getManager() {
        return manager;
    }

    public PuffConfig getConfig() {
        return manager.getConfig();
    }

    public String getTag() {
        return bean.toString();
    }

    public UploadCallback getCallback() {
        return callback;
    }

    public PuffModels.UploadProgressListener getProgressListener() {
        return callback;
    }

    public PuffStatistics getStatistics() {
        return statistics;
    }

    public TokenInfo[] getTokens() {
        return tokens;
    }

    public void setTokens(TokenInfo[] tokens) {
        this.tokens = tokens;
    }

    public int getTokenIndex() {
        return tokenIndex;
    }

    /** The token (host) the upload uses now. */
    public TokenInfo getTokenInfo() {
        return tokens == null || tokenIndex >= tokens.length ? null : tokens[tokenIndex];
    }

    /** Forgets the tokens, so that the next attempt fetches new ones. */
    public void resetTokens() {
        tokens = null;
        tokenIndex = 0;
    }

    public boolean canRetry() {
        return retryCount < MAX_RETRY_COUNT;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void increaseRetryCount() {
        retryCount++;
    }

    public Uploader getUploader() {
        return uploader;
    }

    public void setUploader(Uploader uploader) {
        this.uploader = uploader;
    }

    public UploadResult getUploadResult() {
        return uploadResult;
    }

    public void setUploadResult(UploadResult uploadResult) {
        this.uploadResult = uploadResult;
    }

    /** The error of the uploader's last answer, if it failed. */
    public PuffError getUploadError() {
        return uploadResult != null ? uploadResult.error : null;
    }
}
