package com.renvozo.immersive.ad.download.queue;

import androidx.annotation.NonNull;

import com.renvozo.grace.http.HttpRequest2;

/**
 * One material download of the immersive ad: its URL, cache category and batch, and a priority that
 * the queue lowers for other batches and raises for requests of the same file. Higher priority
 * sorts first.
 */
public class MaterialRequest extends HttpRequest2 implements Comparable<MaterialRequest> {

    /** Told once the file is in the cache, or that it failed. */
    public interface Listener {
        void onSuccess(String url);

        void onFail(int errorCode, String message);
    }

    private final String cacheCategory;
    private final String batch;
    private final boolean async;
    private final boolean priorityAdjustable;
    private Listener listener;
    private String downloadPath;
    private int priority;

    public MaterialRequest(String url, String cacheCategory, String batch, boolean async,
                           boolean priorityAdjustable, Listener listener) {
        url(url);
        this.cacheCategory = cacheCategory;
        this.batch = batch == null ? "" : batch;
        this.async = async;
        this.priorityAdjustable = priorityAdjustable;
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    public String getCacheCategory() {
        return cacheCategory;
    }

    public String getBatch() {
        return batch;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isPriorityAdjustable() {
        return priorityAdjustable;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public int getPriority() {
        return priority;
    }

    public void lowerPriority() {
        priority--;
    }

    public void raisePriority() {
        priority++;
    }

    /** A request for the same file. */
    public boolean isRelated(MaterialRequest other) {
        return other != null && getUrl() != null && getUrl().equalsIgnoreCase(other.getUrl());
    }

    public void onSuccess() {
        if (listener != null) {
            listener.onSuccess(getUrl());
        }
    }

    public void onFail(int errorCode, String message) {
        if (listener != null) {
            listener.onFail(errorCode, message);
        }
    }

    /** After this the listener is told nothing more. */
    public void release() {
        listener = null;
    }

    @Override
    public int compareTo(@NonNull MaterialRequest other) {
        return Integer.compare(other.priority, priority);
    }

    @Override
    public String toString() {
        return "MaterialRequest{url=" + getUrl() + ", batch=" + batch + ", priority=" + priority + "}";
    }
}
