/*
 * Adds URL-level de-duplication and cache checks to DownloadQueue for material downloads.
 * addRequest first re-ranks the existing requests around the new one. prepareRequest then ends the
 * request early if it is null, its URL is already downloading (a duplicate with a listener is
 * parked), no temporary path exists, or the file is already cached; otherwise it is enqueued with
 * its temporary path as tag. The finish and error hooks update MaterialCache, notify the request
 * and every parked duplicate, then free the URL.
 */
package com.renvozo.immersive.ad.download.queue;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.immersive.ad.AdContextProvider;
import fileio.FileChecker;
import com.renvozo.immersive.ad.download.cache.MaterialCache;
import com.renvozo.immersive.ad.util.AdLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MaterialDownloadQueue2 extends DownloadQueue {

    private static final long serialVersionUID = 7649701543557432512L;

    private final static boolean DEBUG = AdLogger.DEBUG;

    /**
     * Maps each URL to duplicates waiting on it. The LinkedList values are changed only while this
     * object's monitor is held.
     */
    private final Map<String, LinkedList<MaterialRequest>> requestsByUrl = new ConcurrentHashMap<>();
    /**
     * Holds the URLs whose request is enqueued or running, until that download completes, fails or
     * is removed. Its initial capacity is twice the slot count, so 3 slots give 6.
     */
    private final Set<String> downloadingUrls;

    MaterialDownloadQueue2(int maxRunningParam) {
        super(maxRunningParam);
        downloadingUrls = new HashSet<>(maxRunningParam << 1);
    }

    public synchronized void addRequest(Context context, MaterialRequest request) {
        // Re-ranking happens before the duplicate and cache checks, so even a request that ends up
        // parked or served from cache shifts other requests' priorities.
        adjustRequestsPriority(request);
        if (prepareRequest(context, request)) {
            return;
        }
        // Recorded before enqueue, so a later addRequest for this URL is treated as a duplicate
        // even while this one is still waiting.
        downloadingUrls.add(request.getUrl());
        super.enqueue(request, request.getDownloadPath());
    }

    private boolean prepareRequest(Context context, MaterialRequest request) {
        if (request == null) {
            // true means the request is handled and must not be enqueued.
            return true;
        }
        //当前下载任务已存在边下载边分析完成回调里会转发给同链接的其他请求
        if (downloadingUrls.contains(request.getUrl())) {
            // A duplicate without a listener is not stored, so it gets no callback.
            if (request.getListener() != null) {
                LinkedList<MaterialRequest> materialRequests = requestsByUrl.get(request.getUrl());
                if (materialRequests == null) {
                    materialRequests = new LinkedList<>();
                    requestsByUrl.put(request.getUrl(), materialRequests);
                }
                materialRequests.add(request);
            }
            return true;
        }
        final String filePath = MaterialCache.getTmpFilePath(context, request.getUrl(), request.getCacheCategory());
        //文件路径为空的话直接结束
        if (TextUtils.isEmpty(filePath)) {
            // Reported with code -1000 through failRequest.
            failRequest(request, -1000, new Exception("the tmp download file path is empty!"));
            return true;
        }
        // addRequest passes this path as the queue tag, and DownloadQueue's callback writes the
        // body to it.
        request.setDownloadPath(filePath);

        //文件已下载
        if (isDownloaded(request)) {
            // A file already in the cache counts as success: the listener gets onSuccess without
            // any network request.
            releaseRequest(request);
            return true;
        }
        if (DEBUG) {
            AdLogger.info("MtbMaterialDownloadQueue",
                    "[PreloadTest] isAsync = " + request.isAsync() + ", " + request.getUrl() + " begin to download right now");
        }
        return false;
    }

    @Override
    public synchronized void removeRequest(MaterialRequest request) {
        // super.removeRequest ignores null on its own; the check below only guards getUrl.
        super.removeRequest(request);
        if (request == null) {
            return;
        }
        downloadingUrls.remove(request.getUrl());
    }

    /**
     * Checks the cache category's destination directory, not the temporary path the body is
     * written to.
     */
    private static boolean isDownloaded(MaterialRequest request) {
        if (request == null) return false;
        String url = request.getUrl();
        final String destDirPath = FileChecker.getDestDirPath(AdContextProvider.getContext(), request.getCacheCategory());
        return FileChecker.isFileDownloaded(url, destDirPath);
    }

    /**
     * Used when the file is found in the cache after the download has already started. The request
     * succeeds, is cancelled and leaves the queues, and removeRequest frees its URL.
     */
    private void handleDownloaded(MaterialRequest request) {
        if (DEBUG) {
            AdLogger.info("MtbMaterialDownloadQueue", "[downloaded]   url = " + request.getUrl());
        }
        synchronized (this) {
            releaseRequest(request);
            request.cancel();
            removeRequest(request);
        }
    }

    // 切换优先级
    private synchronized void adjustRequestsPriority(MaterialRequest request) {
        if (DEBUG) {
            AdLogger.info("MtbMaterialDownloadQueue", "adjustRequestsPriority() called with: request = [" + request + "]");
        }
        if (!request.isPriorityAdjustable()) return;
        try {
            // The raw cast is needed because runningQueue has a wildcard element type. Running
            // requests have their priority changed in place only.
            for (MaterialRequest materialRequest : (Queue<MaterialRequest>) (Queue) runningQueue) {
                // The new request's batch decides: requests in another batch are lowered, and
                // requests related to the new one are raised.
                boolean defer = request.getBatch().equals(materialRequest.getBatch());
                if (!defer) {
                    materialRequest.lowerPriority();
                }

                boolean stop = request.isRelated(materialRequest);
                if (stop) {
                    materialRequest.raisePriority();
                }
            }

            Iterator<MaterialRequest> iterator = readyQueue.iterator();
            PriorityQueue<MaterialRequest> temp = new PriorityQueue<>();
            while (iterator.hasNext()) {
                MaterialRequest next = iterator.next();
                boolean defer = request.getBatch().equals(next.getBatch());
                if (!defer) {
                    next.lowerPriority();
                }

                boolean stop = request.isRelated(next);
                if (stop) {
                    next.raisePriority();
                }

                // A PriorityQueue does not re-sort an element whose priority changes in place.
                // Every changed element is taken out through the iterator and re-added from temp;
                // same-batch unrelated ones keep their position.
                if (!defer || stop) {
                    temp.add(next);
                    iterator.remove();
                }
            }
            readyQueue.addAll(temp);
        } catch (Exception e) {
            // Failures during re-ranking are printed and addRequest carries on.
            e.printStackTrace();
        }

    }

    private void completeDownload(Context context, MaterialRequest request) {
        if (DEBUG) {
            AdLogger.info("MtbMaterialDownloadQueue", "[downloadSuccess]   url = " + request.getUrl());
        }
        synchronized (this) {
            // The cache is marked before the listener and parked duplicates are told.
            // removeRequest then drops the request from the queues and frees its URL.
            MaterialCache.markDownloaded(context, request.getUrl(), request.getCacheCategory(), null);
            releaseRequest(request);
            removeRequest(request);
        }
    }

    private void handleDownloadException(Context context, MaterialRequest request, int errorCode, Exception e) {
        if (DEBUG) {
            AdLogger.info("MtbMaterialDownloadQueue", "[download][downloadException]   url = " + request.getUrl());
        }
        synchronized (this) {
            // DownloadQueue has already taken the request out of runningQueue before this hook
            // runs; dispatchRepeatRequests frees the URL.
            MaterialCache.markDownloadFailed(context, request.getUrl(), request.getCacheCategory());
            failRequest(request, errorCode, e);
        }
    }

    private void releaseRequest(MaterialRequest request) {
        if (request != null) {
            request.onSuccess();
            request.release();
            request.cancel();
        }
        // Also runs for a null request; dispatchRepeatRequests returns early in that case.
        dispatchCompleteListener(request);
    }

    private void failRequest(MaterialRequest request, int errorCode, Exception e) {
        if (request != null) {
            // The listener gets the exception's message, "" if it has none, or "download
            // Exception!" if there is no exception; parked duplicates get "" in that last case.
            request.onFail(errorCode, e != null ? e.getMessage() != null ? e.getMessage() : "" : "download Exception!");
            request.release();
            request.cancel();
        }
        dispatchDownloadFailListener(request, errorCode, e);
    }

    private void dispatchCompleteListener(MaterialRequest materialRequest) {
        dispatchRepeatRequests(materialRequest, new RepeatRequestListener() {
            @Override
            public void onRepeatRequest(MaterialRequest repeatRequest) {
                if (DEBUG) {
                    AdLogger.info("MtbMaterialDownloadQueue", "onRepeatRequestsCompleteListener doListener() called with: request = [" + repeatRequest + "]");
                }
                repeatRequest.onSuccess();
            }
        });
    }

    // 转发给同链接的其他请求
    private void dispatchRepeatRequests(MaterialRequest materialRequest, RepeatRequestListener repeatRequestListener) {
        if (DEBUG) {
            AdLogger.info("MtbMaterialDownloadQueue", "onRepeatRequestsListener() called with: materialRequest = [" + materialRequest + "], listener = [" + repeatRequestListener + "]");
        }
        if (materialRequest == null || repeatRequestListener == null) {
            return;
        }
        // Each parked request whose URL matches, ignoring case, gets the callback and is removed.
        // The map entry and the URL are then cleared, so a later addRequest for the URL starts
        // fresh.
        LinkedList<MaterialRequest> materialRequests = requestsByUrl.get(materialRequest.getUrl());
        if (materialRequests != null) {
            for (Iterator<MaterialRequest> iterator = materialRequests.iterator(); iterator.hasNext(); ) {
                MaterialRequest otherMaterialRequest = iterator.next();
                if (!TextUtils.isEmpty(otherMaterialRequest.getUrl())
                        && otherMaterialRequest.getUrl().equalsIgnoreCase(materialRequest.getUrl())) {
                    repeatRequestListener.onRepeatRequest(otherMaterialRequest);
                    iterator.remove();
                }

            }
            requestsByUrl.remove(materialRequest.getUrl());
        }
        if (downloadingUrls != null) {
            downloadingUrls.remove(materialRequest.getUrl());
        }
    }

    private void dispatchDownloadFailListener(final MaterialRequest materialRequest, final int errorCode, final Exception e) {
        dispatchRepeatRequests(materialRequest, new RepeatRequestListener() {
            @Override
            public void onRepeatRequest(MaterialRequest repeatRequest) {
                if (DEBUG) {
                    AdLogger.info("MtbMaterialDownloadQueue", "onRepeatRequestsErrorListener doListener() called with: request = [" + repeatRequest + "]");
                }
                repeatRequest.onFail(errorCode, e == null ? "" : (e.getMessage() == null ? "" : e.getMessage()));
            }
        });
    }


    private interface RepeatRequestListener {
        void onRepeatRequest(MaterialRequest repeatRequest);
    }

    @Override
    public void onRequestFinish(MaterialRequest request, long fileSize, long contentLength, long downloadLength) {
        if (request == null) {
            return;
        }

        logRequest(request, "[onOutWriteFinish] finish = ");
        completeDownload(AdContextProvider.getContext(), request);
    }

    /**
     * Logs the error, then marks the failure in MaterialCache and fails the request and its parked
     * duplicates.
     */
    @Override
    public void onRequestError(MaterialRequest request, int errorCode, Exception e) {
        if (request == null) {
            return;
        }

        logRequest(request, "[onOutException] requestUrl = ", "; exception = ", e.getMessage() != null ? e.getMessage() : "");

        handleDownloadException(AdContextProvider.getContext(), request, errorCode, e);
    }

    @Override
    public void onRequestStart(MaterialRequest request, long fileSize, long contentLength) {
        if (request == null) {
            return;
        }

        logRequest(request, "[onOutWriteStart] start = ");
        // If the file is already cached when the body starts, handleDownloaded treats the download
        // as a success.
        if (isDownloaded(request)) {
            handleDownloaded(request);
        }
    }

    @Override
    public void onRequestProgress(MaterialRequest request, long fileSize, long contentLength, long finishLength) {
        if (request == null) {
            return;
        }

        logRequest(request, "[onOutWrite] downloading = ");
    }

    /**
     * Builds "<switchInfo> = <url>" plus each extra piece, so "[onOutWriteFinish] finish = " and
     * url u give "[onOutWriteFinish] finish =  = u". Nothing happens unless DEBUG is on, and a
     * formatting exception is printed rather than thrown.
     */
    private static void logRequest(MaterialRequest request, String switchInfo, String... extra) {
        if (DEBUG && request != null && !TextUtils.isEmpty(request.getUrl()) && !TextUtils.isEmpty(switchInfo)) {
            try {
                final String message = String.format(Locale.getDefault(), "%s = " + request.getUrl(), switchInfo);
                StringBuilder stringBuilder = new StringBuilder(message);
                if (extra != null) {
                    for (String imageInfo : extra) {
                        stringBuilder.append(imageInfo);
                    }
                }

                if (DEBUG) {
                    AdLogger.info("MtbMaterialDownloadQueue", stringBuilder.toString());
                }
            } catch (Exception e) {
                AdLogger.printStackTrace(e);
            }
        }
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

}
