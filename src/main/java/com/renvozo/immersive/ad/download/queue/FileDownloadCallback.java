/*
 * Streams an HTTP response body into the file at filePath and reports the result through four
 * abstract callbacks. The constructor deletes any file already at that path, so each download
 * starts from an empty file. handleResponse reports through onError a missing response, a
 * non-success status, a missing body, a zero size or an unknown body length. Otherwise writeToFile
 * copies the body in 16 KiB chunks. It calls onStart once and onProgress after each chunk, then
 * onFinish after closing the response and file, but only if no failure was reported. Failures that
 * arrive through handleException are reported with code -1001.
 */
package com.renvozo.immersive.ad.download.queue;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.impl.HttpResponseHandler;
import com.renvozo.immersive.ad.util.AdLogger;
import com.renvozo.immersive.ad.util.FileUtils;
import common.IoUtils;
import com.renvozo.immersive.ad.util.NumberParser;
import com.renvozo.library.uxkit.util.codingUtil.StringUtils;

import java.io.File;
import java.io.RandomAccessFile;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

abstract class FileDownloadCallback extends HttpResponseHandler {
    private static final boolean DEBUG = AdLogger.DEBUG;
    private final String filePath;

    FileDownloadCallback(String filePath) {
        this.filePath = filePath;
        if (FileUtils.isFileExist(filePath)) {
            FileUtils.deleteFile(filePath);
        }
    }

    /**
     * The HTTP status code becomes the error code, and the response is closed quietly afterwards.
     */
    private void reportBadStatus(Response okhttpResponse) {
        onError(okhttpResponse.code(), new Exception("statu code is : " + okhttpResponse.code()));
        IoUtils.closeQuietly(okhttpResponse);
    }

    /**
     * Computes the total resource size. If the request carried a Range header, the size is the
     * text after '/' in Content-Range, so "bytes 0-499/1000" gives 1000; a missing Content-Range,
     * or one with no '/', gives -1. Without a Range header the size is read from the
     * Content-Length header.
     */
    private static long getFileSize(@NonNull Response okhttpResponse) {
        if (DEBUG)
            AdLogger.debug("DownloadFileCallback", "[downloadMaterial] getFileSize okhttpRespone = "+okhttpResponse);
        final String range = okhttpResponse.request().header("Range");
        if (DEBUG)
            AdLogger.debug("DownloadFileCallback", "[downloadMaterial] getFileSize okhttpRespone = "+okhttpResponse
                    + " range = " + range);
        if (!TextUtils.isEmpty(range)) {
            final String contentLength = okhttpResponse.header("Content-Range");
            if (DEBUG)
                AdLogger.debug("DownloadFileCallback", "[downloadMaterial] getFileSize okhttpRespone = "+okhttpResponse
                        + " contentLength = " + contentLength);
            if (TextUtils.isEmpty(contentLength) || !StringUtils.contains(contentLength, '/')) return -1;
            final long size = NumberParser.parseLong(parseRangeTotal(contentLength));
            if (DEBUG)
                AdLogger.debug("DownloadFileCallback", "[downloadMaterial] getFileSize1 okhttpRespone = "+okhttpResponse
                        + " size=" + size);
            return size;
        } else {
            final long size = NumberParser.parseLong(okhttpResponse.header("Content-Length"));
            if (DEBUG)
                AdLogger.debug("DownloadFileCallback", "[downloadMaterial] getFileSize2 okhttpRespone = "+okhttpResponse
                        + " size=" + size);
            return size;
        }
    }

    /**
     * -1001 marks failures delivered through handleException, apart from HTTP status codes and the
     * -1000 that MaterialDownloadQueue2 uses for a missing path.
     */
    @Override
    public void handleException(HttpRequest2 request, final Exception e) {
        onError(-1001, e);
    }

    /**
     * Final, so subclasses see only the four abstract callbacks; the response and body are held
     * outside the try so writeToFile can use them once validation passes.
     */
    @Override
    public final void handleResponse(HttpResponse response) {
        long verifyMilli = System.currentTimeMillis();
        if (DEBUG) {
            AdLogger.logWithTime("DownloadFileCallback", "[downloadMaterial] onHandleResponse", verifyMilli);
        }
        Response okhttpResponse = null;
        ResponseBody body = null;
        long fileSize = 0;
        long contentLength = 0;
        try {
            okhttpResponse = response.getResponse();
            // okhttpRespone is null?
            if (okhttpResponse == null) {
                if (DEBUG) {
                    AdLogger.logWithTime("DownloadFileCallback", "[downloadMaterial] onHandleResponse okhttpRespone is null", verifyMilli);
                }
                // There is no OkHttp response to read a status from, so the wrapper's code is
                // reported instead.
                onError(response.getCode(), new Exception("HttpResponse's okhttpRespone is null"));
                return;
            }

            if (!okhttpResponse.isSuccessful()) {
                if (DEBUG) {
                    AdLogger.logWithTime("DownloadFileCallback", "[downloadMaterial] onHandleResponse okhttpRespone.isSuccessful() is false", verifyMilli);
                }
                reportBadStatus(okhttpResponse);
                return;
            }

            // body is null?
            body = okhttpResponse.body();
            if (body == null) {
                if (DEBUG) {
                    AdLogger.logWithTime("DownloadFileCallback", "[downloadMaterial] onHandleResponse body is null", verifyMilli);
                }
                reportBadStatus(okhttpResponse);
                return;
            }

            fileSize = getFileSize(okhttpResponse);
            contentLength = body.contentLength();
            if (DEBUG) {
                AdLogger.logWithTime("DownloadFileCallback", "fileSize : " + fileSize + "  contentLength : " + contentLength, verifyMilli);
            }
            // Zero size and an unknown body length (-1) stop here. A fileSize of -1 from
            // getFileSize passes this check and fails later in writeToFile. Example: fileSize -1
            // and contentLength 500 write all 500 bytes, then -1 != 500 calls onError.
            if (fileSize == 0 || contentLength == -1) {
                reportBadStatus(okhttpResponse);
                return;
            }
        } catch (Exception e) {
            if (DEBUG) {
                AdLogger.error("DownloadFileCallback", "[downloadMaterial] onHandleResponse e:" + e.getMessage());
            }
            // Any exception during validation is reported with the wrapper's code; onStart has not
            // been called yet.
            onError(response.getCode(), e);

            return;
        }

        // Called outside the try, so failures while writing are reported by writeToFile with the
        // OkHttp status code.
        writeToFile(okhttpResponse, body, fileSize, contentLength);

        if (DEBUG) {
            AdLogger.logWithTime("DownloadFileCallback", "[downloadMaterial] onHandleResponse end. all ", verifyMilli);
        }
    }

    private void writeToFile(Response okhttpResponse, ResponseBody body, long fileSize, long contentLength) {
        // 1 << 14 is 16384 bytes read per chunk.
        final byte[] buffer = new byte[1 << 14];
        long fileWritedBytes = 0;
        // stays true unless a failure has been reported
        boolean downloadExceptionError = true;

        RandomAccessFile fileWriter = null;
        try {
            if (DEBUG) {
                AdLogger.debug("DownloadFileCallback", "[downloadMaterial] writeToFile begin okhttpRespone="+okhttpResponse);
            }

            // "rw" creates the file if it is missing. Since the constructor deleted any older
            // file, writing starts at offset 0 on an empty file.
            fileWriter = new RandomAccessFile(new File(filePath), "rw");
            fileWriter.seek(0);

            // onStart comes after the file opens, so a failure to open it reports onError with no
            // onStart.
            onStart(fileSize, contentLength);

            final BufferedSource source = body.source();
            if (source != null) {
                int rCount;
                // okio's read returns -1 at end of stream, which ends the loop. onProgress gets
                // the running total: a 40000-byte body reports 16384, 32768, then 40000.
                while ((rCount = source.read(buffer)) > 0) {
                    fileWriter.write(buffer, 0, rCount);
                    fileWritedBytes += rCount;
                    onProgress(fileSize, contentLength, fileWritedBytes);
                }
                if (DEBUG) {
                    AdLogger.debug("DownloadFileCallback", "[downloadMaterial] [download] writeToFile end : fileSize = " + fileSize
                            + ", contentLength = " + contentLength + ",write = " + fileWritedBytes);
                }

                // Success needs all three values to match. With Content-Length 1000 and 1000 bytes
                // read, it passes. A ranged response with Content-Range total 1000 and a 500-byte
                // body fails even when all 500 bytes arrive.
                if (fileSize != contentLength || contentLength != fileWritedBytes) {
                    if (DEBUG) {
                        AdLogger.error("DownloadFileCallback", "[downloadMaterial] [download] writeToFile fileSize:" + fileSize
                                + "  contentLength=" + contentLength + "  write=" + fileWritedBytes);
                    }
                    downloadExceptionError = false;
                    onError(okhttpResponse.code(), new Exception("fileSize, contentLength, fileWritedBytes not equals!"));
                }
            } else {
                downloadExceptionError = false;
                onError(okhttpResponse.code(), new Exception("body.source() is null"));
            }
        } catch (Exception e) {
            downloadExceptionError = false;
            onError(okhttpResponse.code(), e);
            if (DEBUG) {
                AdLogger.error("DownloadFileCallback", "[downloadMaterial] [download] writeToFile e:" + e.getMessage());
            }
        } catch (AssertionError e) {
            // AssertionError is an Error, not an Exception, so it needs its own catch; it is
            // wrapped in an Exception for onError.
            downloadExceptionError = false;
            onError(okhttpResponse.code(), new Exception("AssertionError e = " + e.getMessage()));
            if (DEBUG) {
                AdLogger.error("DownloadFileCallback", "[download] writeToFile e:" + e.getMessage());
            }
        } finally {
            // Both the response and the file are closed before onFinish runs.
            IoUtils.closeQuietly(okhttpResponse);
            IoUtils.closeQuietly(fileWriter);
            // release connection
            if (downloadExceptionError) {
                onFinish(fileSize, contentLength, fileWritedBytes);
            }
        }
    }

    /**
     * Returns the text after the first '/', so "bytes 0-99/2048" gives "2048"; getFileSize checks
     * that '/' is present before calling it.
     */
    @NonNull
    private static String parseRangeTotal(String contentLength) {
        return contentLength.substring(contentLength.indexOf("/") + 1, contentLength.length());
    }

    public abstract void onStart(long fileSize, long contentLength);

    public abstract void onProgress(long fileSize, long contentLength, long finishLength);

    public abstract void onFinish(long fileSize, long contentLength, long downloadLength);

    /**
     * errorCode is an HTTP status, the wrapper's code, or -1001 from handleException.
     */
    public abstract void onError(int errorCode, Exception e);
}
