/*
 * Downloads material requests from a priority queue, at most concurrency of them at once. add
 * names each request's temporary file and queues it. start pulls requests while slots are free.
 * Each completed download stores the file, tells the request and calls finished, which frees the
 * slot and calls start again. The running count only changes under the object's lock, and the
 * temporary file is deleted on every outcome of a finished download.
 */
package com.renvozo.business.ads.core.material.downloader;

import android.content.Context;

import com.renvozo.grace.http.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.PriorityBlockingQueue;

import disk.cache.DiskLruCache;
import disk.cache.DiskLruManager;
import logging.Logger2;

/**
 * Downloads ad materials a few at a time, preloads first: each into a temporary file, then into the
 * material cache of its LRU type, and tells the request's listener.
 */
public final class MaterialDownloadQueue {

    /** Told as a downloaded file is copied into the material cache (DiskLruManager.saveFile). */
    public interface DownloadCallback {
        void onProgress(boolean saving);
    }

    private final int concurrency;
    private final PriorityBlockingQueue<MaterialRequest> pending = new PriorityBlockingQueue<>();
    private Context context;
    private int running;

    MaterialDownloadQueue(int concurrency) {
        this.concurrency = concurrency;
    }

    void add(Context context, MaterialRequest request) {
        // Kept as the application context for store to open the cache with; it is set here before
        // any queued request can be downloaded.
        this.context = context.getApplicationContext();
        // The url hash in hex plus nanoTime keeps file names apart even when the same url is
        // queued twice.
        File tmp = new File(this.context.getCacheDir(), "mtb_material_" + Integer.toHexString(request.getUrl().hashCode())
                + "_" + System.nanoTime() + ".tmp");
        request.setTmpFilePath(tmp.getPath());
        pending.add(request);
    }

    void start() {
        while (true) {
            final MaterialRequest request;
            synchronized (this) {
                // The slot check, poll and increment share one lock, so two threads cannot both
                // take the last free slot. With concurrency 0, nothing is ever downloaded.
                if (running >= concurrency) {
                    return;
                }
                request = pending.poll();
                if (request == null) {
                    return;
                }
                running++;
            }
            // The download is started outside the lock, and the loop then tries the next request,
            // so one start call can launch several downloads.
            HttpClient.getInstance().download(request, new DownloadFileCallback(request.getTmpFilePath()) {
                @Override
                public void onStart(long fileSize, long contentLength) {
                }

                @Override
                public void onProgress(long fileSize, long contentLength, long writed) {
                }

                @Override
                public void onSuccess(long fileSize, long contentLength, long writed) {
                    if (store(request)) {
                        request.notifySuccess();
                    } else {
                        request.notifyFailure(-1, "material not stored");
                    }
                    // Called after notifying, on success and failure alike, so every started
                    // download frees its slot and lets the next one begin.
                    finished();
                }

                @Override
                public void onFailure3(int statusCode, Exception e) {
                    new File(request.getTmpFilePath()).delete();
                    request.notifyFailure(statusCode, e == null ? "" : String.valueOf(e.getMessage()));
                    finished();
                }
            });
        }
    }

    private boolean store(MaterialRequest request) {
        File tmp = new File(request.getTmpFilePath());
        // With no cache for this LRU type there is nowhere to keep the file, so it is deleted and
        // the request reported as failed.
        DiskLruCache cache = DiskLruManager.getLruDiskCache2(context, request.getLruType());
        if (cache == null) {
            tmp.delete();
            return false;
        }
        try (InputStream in = new FileInputStream(tmp)) {
            return cache.put(request.getUrl(), in, null);
        } catch (IOException e) {
            Logger2.logException(e);
            return false;
        } finally {
            // Runs whether put succeeded, returned false or threw, so no temporary file is left
            // behind.
            tmp.delete();
        }
    }

    private void finished() {
        synchronized (this) {
            running--;
        }
        start();
    }
}
