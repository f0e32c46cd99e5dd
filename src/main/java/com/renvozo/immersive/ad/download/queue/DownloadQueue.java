/*
 * Keeps download requests in a priority-ordered ready queue and moves them into a running list
 * while fewer than maxConcurrent are active. enqueue stores each request's tag and calls
 * dispatchReady. dispatchReady takes the head of the ready queue and starts it through HttpClient,
 * and it repeats until the queue is empty or every slot is busy. When a QueueCallback reports an
 * error or a finish, the request leaves the running list and waiting requests are dispatched
 * before the abstract onRequest hooks reach the subclass. Every queue and tag change in these
 * methods happens under this object's monitor.
 */
package com.renvozo.immersive.ad.download.queue;

import android.text.TextUtils;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.immersive.ad.util.AdLogger;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * 请求队列
 */
abstract class DownloadQueue implements Serializable {

    private static final long serialVersionUID = -2070833545569104396L;

    private static final boolean DEBUG = AdLogger.DEBUG;
    /**
     * Raw PriorityQueue with no comparator, so its elements must be Comparable and
     * MaterialRequest's natural order decides which waiting request starts first; iterating it
     * does not follow that order.
     */
    protected final Queue readyQueue = new PriorityQueue();
    /**
     * An entry is used up when its request starts, because startRequest reads it and then removes
     * it. Lookups rely on MaterialRequest's equals and hashCode.
     */
    private final Map<? super MaterialRequest, String> requestTags = new LinkedHashMap<>();
    protected final Queue<? super MaterialRequest> runningQueue = new LinkedList<>();
    /**
     * With zero or a negative value, dispatchReady's loop condition is never true, so no request
     * is started.
     */
    private int maxConcurrent;

    DownloadQueue(int maxRunningParam) {
        this.maxConcurrent = maxRunningParam;
    }

    private synchronized void dispatchReady() {
        // Each pass removes the peeked head from readyQueue, whether it starts or is dropped, so
        // the loop ends. Example: maxConcurrent 2, one running and three ready starts one request
        // and leaves two waiting.
        while (readyQueue.size() > 0 && runningQueue.size() < maxConcurrent) {
            startRequest((MaterialRequest) readyQueue.peek());
        }
    }

    private synchronized void onRequestFinished(MaterialRequest request) {
        if (request == null) {
            return;
        }

        // The slot is freed before dispatchReady so the next waiting request can take it.
        runningQueue.remove(request);
        dispatchReady();
    }

    /**
     * Starts the request at once when a running slot is free; otherwise it waits until a running
     * request ends. Enqueuing a request again while it still waits runs it once: the second copy
     * finds no tag and is dropped.
     */
    public synchronized void enqueue(MaterialRequest request, String tag) {
        if (request == null || TextUtils.isEmpty(tag)) {
            return;
        }

        readyQueue.add(request);
        requestTags.put(request, tag);
        dispatchReady();
    }

    private void startRequest(MaterialRequest request) {
        String tag = requestTags.get(request);
        requestTags.remove(request);
        // A request with no tag is either a second copy or one whose tag was already used; it is
        // discarded without being run.
        if (TextUtils.isEmpty(tag)) {
            readyQueue.remove(request);
            return;
        }

        runningQueue.add(request);
        // executeRequest builds a QueueCallback whose constructor deletes any file already at the
        // tag path, so the tag must be the target file path.
        executeRequest(request, tag);
        readyQueue.remove(request);
    }

    public synchronized void removeRequest(MaterialRequest request) {
        if (request == null) {
            return;
        }

        // cancelRequest can put a running request back into readyQueue; this remove makes sure it
        // is not waiting when the method returns.
        cancelRequest(request);
        readyQueue.remove(request);
    }

    public synchronized void cancelRequest(MaterialRequest request) {
        if (request == null) {
            return;
        }

        if (readyQueue.contains(request)) {
            readyQueue.remove(request);
        }

        //取消请求
        if (runningQueue.contains(request)) {
            // The running request is cancelled and put back into readyQueue. Its tag was already
            // removed in startRequest, so when dispatchReady reaches it, it is discarded rather
            // than run again.
            request.cancel();
            runningQueue.remove(request);
            readyQueue.add(request);
        }

        dispatchReady();
    }

    private synchronized void onRequestCompleted(MaterialRequest request) {
        if (request == null) {
            return;
        }

        runningQueue.remove(request);
        dispatchReady();
    }


    /**
     * Called after the failed request has left runningQueue and waiting requests have been
     * dispatched.
     */
    public abstract void onRequestError(MaterialRequest request, int errorCode, Exception e);

    /**
     * Called once before any byte is written, with fileSize from the response headers and
     * contentLength from the body.
     */
    public abstract void onRequestStart(MaterialRequest request, long fileSize, long contentLength);

    public abstract void onRequestProgress(MaterialRequest request, long fileSize, long contentLength, long finishLength);

    public abstract void onRequestFinish(MaterialRequest request, long fileSize, long contentLength, long downloadLength);

    private void executeRequest(final MaterialRequest request, final String filePath) {
        HttpClient.getInstance().enqueue(request, new QueueCallback(filePath, request));
    }

    /**
     * Besides logging, this runs dispatchReady, which starts any waiting request that has a free
     * running slot.
     */
    public synchronized void logQueues() {
        dispatchReady();

        if (DEBUG) {
            StringBuilder sb1 = new StringBuilder("runningQueue added ==> ");
            for (MaterialRequest tempRequest : (LinkedList<MaterialRequest>) runningQueue) {
                sb1.append("[batch=").append(tempRequest.getBatch()).append(",")
                        .append("priority=").append(tempRequest.getPriority()).append("] ");
            }
            AdLogger.info("adflow", sb1.append("\n").toString());


            StringBuilder sb2 = new StringBuilder("readyQueue added ==> ");
            for (MaterialRequest tempRequest : (PriorityQueue<MaterialRequest>) readyQueue) {
                sb2.append("[batch=").append(tempRequest.getBatch()).append(",")
                        .append("priority=").append(tempRequest.getPriority()).append("] ");
            }
            AdLogger.info("adflow", sb2.append("\n\n").toString());
        }
    }

    /**
     * Binds one FileDownloadCallback to its request and turns the file-level callbacks into this
     * queue's onRequest hooks.
     */
    private final class QueueCallback extends FileDownloadCallback {
        private final MaterialRequest request;

        QueueCallback(String filePath, MaterialRequest request) {
            super(filePath);
            this.request = request;
        }

        @Override
        public void onError(int errorCode, Exception e) {
            if (DEBUG) {
                AdLogger.error("MtbDownloadQueue", "[download] onException errorCode:" + errorCode + "  e=" + e);
            }
            // The slot is freed and the next request dispatched before the subclass sees the
            // error.
            onRequestFinished(request);
            onRequestError(request, errorCode, e);
        }

        @Override
        public void onFinish(long fileSize, long contentLength, long downloadLength) {
            onRequestCompleted(request);
            onRequestFinish(request, fileSize, contentLength, downloadLength);
        }

        @Override
        public void onStart(long fileSize, long contentLength) {
            onRequestStart(request, fileSize, contentLength);
        }

        @Override
        public void onProgress(long fileSize, long contentLength, long finishLength) {
            onRequestProgress(request, fileSize, contentLength, finishLength);
        }
    }

}
