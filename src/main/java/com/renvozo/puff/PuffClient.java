/*
 * Base upload client that shares the DispatcherManager singleton and lets a subclass fill the
 * interceptor list during construction. It wraps each PuffBean in a PuffContext returned as an
 * UploadCall, and submits contexts under a key made from its identity hash.
 */
package com.renvozo.puff;

import app.upload.interceptor.UploadInterceptor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import logging.Logger2;

public class PuffClient extends PuffModels {
    protected final PuffConfig config;

    protected DispatcherManager dispatcher;
    protected final List<UploadInterceptor> interceptors = new LinkedList<>();

    public PuffClient(PuffConfig config) {
        this.config = config;
        initDispatcher();
        createInterceptors();
    }

    private synchronized void initDispatcher() {
        this.dispatcher = DispatcherManager.getInstance();
    }

    // 拦截器由子类提供
    protected List<UploadInterceptor> createInterceptors() {
        // throw null raises a NullPointerException, so a subclass must override this. The override
        // runs from the constructor before subclass fields are set, and its return value is
        // ignored, so it must add to interceptors directly.
        throw null;
    }

    /**
     * Returns a new list, so callers cannot change the client's own interceptor list through it.
     */
    public List<UploadInterceptor> getInterceptors() {
        return new ArrayList<>(interceptors);
    }

    public synchronized void submit(PuffContext context) {
        dispatcher.dispatch(context, getUniqueKey());
    }

    public PuffConfig getConfig() {
        return config;
    }

    public String getUniqueKey() {
        return String.valueOf(this.hashCode());
    }

    public UploadCall createTask(PuffBean bean) {
        Logger2.info("提交上传任务: %s", bean);
        return new PuffContext(this, bean);
    }

    public PuffOption getDefaultOption() {
        return config.puffOption.copy();
    }


}
