/*
 * Streams a successful HTTP response body into a file at a fixed path and reports start, progress,
 * success or failure through abstract hooks that subclasses implement. handleResponse first checks
 * that an okhttp response exists, has a 2xx status, has a body and has usable sizes, then hands
 * off to writeToFile. writeToFile copies the body in 16 KB chunks and compares the expected total
 * size, the body's content length and the number of bytes written. Once a response exists, a
 * failed check closes it and reports through onFailure3. onSuccess runs only after the response
 * and the file are closed and no check has failed.
 */
package com.renvozo.business.ads.core.material.downloader;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import common.IoUtils;
import logging.Logger2;
import fa.ParseUtils;
import storage.FileUtils;
import com.renvozo.library.uxkit.util.codingUtil.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

/**
 * 下载文件的回调（下载接口定义）
 *
 * @see HttpResponseHandler
 */
abstract class DownloadFileCallback extends HttpResponseHandler {
    private static final boolean DEBUG = Logger2.enabled;
    /**
     * Target path for the download; it is opened in "rw" mode and written from offset 0 by
     * writeToFile.
     */
    private final String filePath;

    DownloadFileCallback(String filePath) {
        this.filePath = filePath;
        // RandomAccessFile in "rw" mode does not truncate an existing file, so removing a leftover
        // file here keeps stale bytes from lingering past the end of shorter new content.
        if (FileUtils.exists(filePath)) {
            FileUtils.delete(filePath);
        }
    }

    /**
     * 下载开始
     */
    public abstract void onStart(long fileSize, long contentLength);

    /**
     * 下载进度
     *
     * @param writed 已写入的字节数
     */
    public abstract void onProgress(long fileSize, long contentLength, long writed);

    /**
     * 下载成功
     */
    public abstract void onSuccess(long fileSize, long contentLength, long writed);

    /**
     * 下载出现异常。例如：网络异常、下载文件Http响应失败
     */
    public abstract void onFailure3(int statusCode, Exception e);

    /**
     * 获取文件大小
     */
    private static long getFileSize(@NonNull Response okhttpRespone) {
        if (DEBUG) {
            Logger2.info("DownloadFileCallback", "[downloadMaterial] getFileSize okhttpRespone = " + okhttpRespone);
        }
        // If the request carried a Range header, the total comes from the Content-Range header
        // after its '/', e.g. "bytes 0-999/5000" gives 5000; otherwise it comes from
        // Content-Length. A missing Content-Range, or one without '/', yields -1.
        String range = okhttpRespone.request().header("Range");
        if (DEBUG) {
            Logger2.info("DownloadFileCallback", "[downloadMaterial] getFileSize okhttpRespone = " + okhttpRespone + " range = " + range);
        }
        if (!TextUtils.isEmpty(range)) {
            String contentLength = okhttpRespone.header("Content-Range");
            if (DEBUG) {
                Logger2.info("DownloadFileCallback", "[downloadMaterial] getFileSize okhttpRespone = " + okhttpRespone + " contentLength = " + contentLength);
            }
            if (!TextUtils.isEmpty(contentLength) && StringUtils.contains(contentLength, '/')) {
                String content = parseContentRangeTotal(contentLength);
                long size = ParseUtils.parseLong(content);
                if (DEBUG) {
                    Logger2.info("DownloadFileCallback", "[downloadMaterial] getFileSize1 okhttpRespone = " + okhttpRespone + " size=" + size);
                }
                return size;
            } else {
                return -1;
            }
        } else {
            long size = ParseUtils.parseLong(okhttpRespone.header("Content-Length"));
            if (DEBUG) {
                Logger2.info("DownloadFileCallback", "[downloadMaterial] getFileSize2 okhttpRespone = " + okhttpRespone + " size=" + size);
            }
            return size;
        }
    }

    /**
     * 解析:Content-Range响应头
     */
    @NonNull
    private static String parseContentRangeTotal(String contentRangeHeader) {
        // Takes everything after the first '/', so "bytes 100-199/1000" yields "1000"; a '/' is
        // guaranteed by the caller's contains check.
        return contentRangeHeader.substring(contentRangeHeader.indexOf("/") + 1, contentRangeHeader.length());
    }


    /**
     * Reports the response's HTTP status code as the failure code and closes the response; used
     * for non-2xx statuses, a missing body and unusable sizes alike.
     */
    private void handleStatusError(Response okhttpRespone) {
        onFailure3(okhttpRespone.code(), new Exception("statu code is : " + okhttpRespone.code()));
        IoUtils.closeQuietly(okhttpRespone);
    }

    /**
     * Does the actual copy; it handles its own exceptions and always closes both the response and
     * the file in the finally block.
     */
    private void writeToFile(Response response, ResponseBody body, long fileSize, long contentLength) {
        long writed = 0;
        boolean isSuccess = true;
        BufferedSource source = null;
        RandomAccessFile threadFile = null;

        try {
            // 8 * 2048 = 16384 bytes are read per iteration, and onProgress fires once per chunk
            // with the running total.
            byte[] buffer = new byte[8 * 2048];
            if (DEBUG) {
                Logger2.info("DownloadFileCallback", "[downloadMaterial] writeToFile begin okhttpRespone=" + response);
            }
            threadFile = new RandomAccessFile(new File(filePath), "rw");
            // writed is still 0 here, so writing always starts at the beginning of the file.
            threadFile.seek(writed);

            // onStart fires only after the file opened; if opening throws, the subclass gets
            // onFailure3 without a prior onStart.
            onStart(fileSize, contentLength);

            source = body.source();
            if (source != null) {
                while (true) {
                    int len = source.read(buffer);
                    // okio's read returns -1 at end of stream; a 0 also ends the loop.
                    if (len <= 0) {
                        break;
                    }
                    threadFile.write(buffer, 0, len);
                    writed += len;
                    onProgress(fileSize, contentLength, writed);
                }
                if (DEBUG) {
                    Logger2.info("DownloadFileCallback", "[downloadMaterial] [download] writeToFile end : " + "fileSize = " + fileSize + ", contentLength = " + contentLength + ",write = " + writed);
                }
                // All three numbers must agree, e.g. header size 5000, body length 5000 and 4800
                // bytes written fails. With a Range request fileSize is the whole file's total, so
                // only a range covering the whole file, such as bytes 0-4999/5000, passes.
                if (fileSize != contentLength || contentLength != writed) {
                    if (DEBUG) {
                        Logger2.error("DownloadFileCallback", "[downloadMaterial] [download] writeToFile fileSize:"
                                + fileSize + "  contentLength=" + contentLength + "  write=" + writed);
                    }
                    isSuccess = false;
                    onFailure3(response.code(), new Exception("fileSize, contentLength, fileWritedBytes not equals!"));
                }
            } else {
                isSuccess = false;
                onFailure3(response.code(), new Exception("body.source() is null"));
            }
        } catch (Exception e) {
            isSuccess = false;
            onFailure3(response.code(), e);
            if (DEBUG) {
                Logger2.error("DownloadFileCallback", "[downloadMaterial] [download] writeToFile e:" + e.getMessage());
            }
        } catch (AssertionError error) {
            isSuccess = false;
            onFailure3(response.code(), new Exception("AssertionError e = " + error.getMessage()));
            if (DEBUG) {
                Logger2.error("DownloadFileCallback", "[download] writeToFile e:" + error.getMessage());
            }
        } finally {
            // Both resources are closed before onSuccess runs, so the subclass sees a complete,
            // closed file.
            IoUtils.closeQuietly(response);
            IoUtils.closeQuietly(threadFile);
            if (isSuccess) {
                onSuccess(fileSize, contentLength, writed);
            }
        }
    }

    /**
     * Final, so subclasses cannot change the order of checks; they only receive the four hooks.
     */
    @Override
    public final void handleResponse(@NonNull HttpResponse response) {
        long startTime = System.currentTimeMillis();
        if (DEBUG) {
            Logger2.logElapsed("DownloadFileCallback", "[downloadMaterial] onHandleResponse", startTime);
        }

        Response okhttpRespone = null;
        ResponseBody body = null;
        long fileSize = 0;
        long contentLength = 0;
        try {
            // With no okhttp response there is nothing to close, so only the HttpResponse's own
            // code is reported.
            okhttpRespone = response.getResponse();
            if (okhttpRespone == null) {
                if (DEBUG) {
                    Logger2.logElapsed("DownloadFileCallback", "[downloadMaterial] onHandleResponse okhttpRespone is null", startTime);
                }
                onFailure3(response.getCode(), new Exception("HttpResponse's okhttpRespone is null"));
                return;
            }
            if (!okhttpRespone.isSuccessful()) {
                if (DEBUG) {
                    Logger2.logElapsed("DownloadFileCallback", "[downloadMaterial] onHandleResponse okhttpRespone.isSuccessful() is false", startTime);
                }
                handleStatusError(okhttpRespone);
                return;
            }

            body = okhttpRespone.body();
            if (body == null) {
                if (DEBUG) {
                    Logger2.logElapsed("DownloadFileCallback", "[downloadMaterial] onHandleResponse body is null", startTime);
                }
                handleStatusError(okhttpRespone);
                return;
            }

            fileSize = getFileSize(okhttpRespone);
            contentLength = body.contentLength();
            if (DEBUG) {
                Logger2.logElapsed("DownloadFileCallback", "fileSize : " + fileSize + "  contentLength : " + contentLength, startTime);
            }
            // A contentLength of -1 means the body length is unknown, and a size of 0 leaves
            // nothing to download; both are rejected before any file write. A fileSize of -1 from
            // getFileSize passes here but then fails the equality check after writing.
            if (fileSize == 0 || contentLength == -1) {
                handleStatusError(okhttpRespone);
                return;
            }

        } catch (Exception e) {
            if (DEBUG) {
                Logger2.error("DownloadFileCallback", "[downloadMaterial] onHandleResponse e:" + e.getMessage());
            }
            onFailure3(response.getCode(), e);
            IoUtils.closeQuietly(okhttpRespone);
            return;
        }

        // Runs outside the try block because writeToFile reports its own failures and closes the
        // response itself.
        writeToFile(okhttpRespone, body, fileSize, contentLength);
        if (DEBUG) {
            Logger2.logElapsed("DownloadFileCallback", "[downloadMaterial] onHandleResponse end. all ", startTime);
        }
    }

    /**
     * 当{@link HttpRequest2}在被执行的过程中，出现异常，那么就会调用此方法来通知调用者。
     *
     * @param request 当前正在执行的{@link HttpRequest2}。
     * @param e       执行请求过程中出现的异常。
     */
    @Override
    public void handleException(HttpRequest2 request, Exception e) {
        // Failures while executing the request get the fixed code -1001 instead of an HTTP status.
        onFailure3(-1001, e);
    }
}
