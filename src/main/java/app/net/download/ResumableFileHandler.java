/*
 * Streams a successful HTTP response body into the file at filePath and resumes from a byte offset
 * saved per URL in a BreakpointRecord. handleResponse takes the total size from Content-Length, or
 * from the Content-Range total for ranged requests, and checks it against any saved record. It
 * then writes from the recorded offset, updating the record and calling onProgress after each
 * buffer. When the stream ends, the record is deleted if its write count equals its file size.
 * onFinish fires unless an error or a cancel happened.
 */
package app.net.download;

import android.text.TextUtils;

import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import downloadutil.BreakpointRecord;
import downloadutil.DownloadLogger;
import upload3.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Response;

import org.json.JSONObject;

public abstract class ResumableFileHandler extends HttpResponseHandler {

    private static final String TAG = "a";

    private String filePath;
    /**
     * 256 KiB. getBufferSize() sizes the single read buffer allocated for each response.
     */
    private int bufferSize = 1024 * 256;

    /**
     * Total size of the file, from getContentLength(). It is -1 when the needed header is missing.
     */
    private long fileRealLength = 0;

    /**
     * Length of this response body only. For a resumed request it is the remaining part, e.g.
     * Content-Range "bytes 400-999/1000" gives a real length of 1000 and a content length of 600.
     */
    private long httpContentLength = 0;

    /**
     * Counts only bytes written through this handler. The record stores this plus recordOfWrite as
     * the absolute offset.
     */
    private long writtenBytes = 0;

    public ResumableFileHandler(String filePath) {
        this.filePath = filePath;
        DownloadLogger.logger.log(TAG, "fileSavePath: " + filePath);
    }

    /**
     * Which header is read depends on whether the request carried a Range header. "bytes
     * 400-999/1000" yields the text after "/", which is 1000. The result is -1 when the header is
     * absent or has no "/".
     */
    private long getContentLength(Response response) {
        long value = -1;
        if (response.request().header("Range") == null) {
            String length = response.header("Content-Length");
            if (length != null) {
                return Long.valueOf(length);
            }
        } else {
            String range = response.header("Content-Range");
            if (range != null && range.contains("/")) {
                return Long.valueOf(range.substring(range.indexOf("/") + 1, range.length()));
            }
        }
        return value;
    }

    public int getBufferSize() {
        return bufferSize;
    }


    public String getFilePath() {
        return filePath;
    }


    @Override
    public final void handleResponse(HttpResponse httpResponse) {
        //check result
        Response response = httpResponse.getResponse();

        // On a non-2xx status, the body is closed and onFailure gets the status before the record
        // is read or changed.
        if (!response.isSuccessful()) {
            closeResponse(response);
            onFailure(getRequest(), response.code(), new Exception("statusCode is : " + response.code()));
            return;
        }

        fileRealLength = getContentLength(response);
        httpContentLength = response.body().contentLength();

        DownloadLogger.logger.log(TAG, "[mFileRealLength/mHttpContentLength][" + fileRealLength + "/" + httpContentLength + "]");

        // The record is built from the request's resume context and keyed by the response URL.
        BreakpointRecord recode = new BreakpointRecord(getRequest().getRequestFileResumeFromBreakPointContext());
        long recordOfFileSize = 0;
        long recordOfWrite = 0;

        // read saved record
        JSONObject record = recode.query(httpResponse.getUrl());

        // first touch record
        if (null == record) {
            // file size cached
            recode.insert(httpResponse.getUrl(), fileRealLength, 0);
        } else {

            // optLong defaults to 0, so a record without these fields reads as an empty download.
            recordOfFileSize = record.optLong("filesize", 0);
            recordOfWrite = record.optLong("write", 0);

            DownloadLogger.logger.log(TAG, "[recordOfFileSize/recordOfWrite][" + recordOfFileSize + "/" + recordOfWrite + "]");

            String exception = null;
            // The first failing check sets the message. If the saved size is 1000 but the server
            // now reports 1200, the record is deleted and onFailure fires, so a later response for
            // that URL finds no record and is written from offset 0. A size of -1, stored on first
            // contact when no length header came, is rejected here on the next attempt by the
            // recordOfFileSize check.
            if (recordOfWrite > recordOfFileSize) {
                // again touch record
                exception = "recordOfWrite is Large than recordOfFileSize";
            } else if (recordOfFileSize != fileRealLength) {
                // again touch record
                exception = "recordOfWrite is not equal httpFileSize";
            } else if (recordOfFileSize < 0) {
                exception = "recordOfFileSize is invalid";
            } else if (fileRealLength < 0) {
                exception = "httpFileSize is invalid";
            }

            // The record and response are closed before onFailure so nothing stays open after this
            // early return.
            if (!TextUtils.isEmpty(exception)) {
                recode.delete(httpResponse.getUrl());
                recode.close();
                closeResponse(response);
                onFailure(getRequest(), response.code(), new Exception("FileCallBackException[" + exception
                        + "][mFileRealLength/mHttpContentLength/recordOfFileSize/recordOfWrite][" + fileRealLength
                        + "/" + httpContentLength + "/" + recordOfFileSize + "/" + recordOfWrite + "]"));
                return;
            }
        }

        // write content to file
        boolean isNeedContinue = true;
        long addingByte = 0;
        byte[] buffer = new byte[getBufferSize()];
        int count;
        RandomAccessFile file = null;

        try {
            if (!FileUtil.exists(getFilePath())) {
                FileUtil.createFile(getFilePath());
            }

            // Opened "rw"; a download with no record empties the file first, otherwise seeking to
            // recordOfWrite keeps the earlier bytes and overwrites from the resume point.
            file = new RandomAccessFile(new File(getFilePath()), "rw");
            if (null == record) {
                file.setLength(0);
            }
            // seek to record pos
            file.seek(recordOfWrite);
            DownloadLogger.logger.log(TAG, "RandomAccessFile Seek to :" + recordOfWrite);
            // Called after the file is opened and positioned, before any body bytes are read.
            onDownloadStart(fileRealLength, httpContentLength);

            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = response.body().source().read(buffer)) > 0) {
                file.write(buffer, 0, count);
                // 当前写入文件的数据长度
                addingByte = count;
                writtenBytes += addingByte;
                // The record is updated after every buffer. Resuming at 400 and writing 600 more
                // bytes leaves write at 1000.
                recode.update(httpResponse.getUrl(), fileRealLength, writtenBytes + recordOfWrite);
                onProgress(fileRealLength, httpContentLength, writtenBytes);
            }
        } catch (FileNotFoundException ex) {
            isNeedContinue = false;
            onFailure(getRequest(), response.code(), ex);
        } catch (IOException ex) {
            isNeedContinue = false;
            // An IOException on a canceled request counts as a pause. onPaused fires instead of
            // onFailure, and the record keeps the last saved offset.
            if (!getRequest().isCanceled()) {
                onFailure(getRequest(), response.code(), ex);
            } else {
                onPaused(fileRealLength, httpContentLength, writtenBytes);
            }
        } finally {
            closeResponse(response);
            // close connect
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    onFailure(getRequest(), response.code(), e);
                    isNeedContinue = false;
                }
            }

            // is finish : close record
            record = recode.query(httpResponse.getUrl());
            // The defaults -1 and -2 differ, so a record missing both fields is never treated as
            // finished.
            if (null != record && record.optLong("filesize", -1) == record.optLong("write", -2)) {
                DownloadLogger.logger.log(TAG, "File Download Finish : " + httpResponse.getUrl());
                recode.delete(httpResponse.getUrl());
            }
            recode.close();
            //出错或手动暂停的时候不调用onFinish
            if (isNeedContinue) {
                onFinish(fileRealLength, httpContentLength, writtenBytes);
            }
        }
    }

    /**
     * Any exception from close is swallowed, so cleanup does not replace the error being reported.
     */
    private void closeResponse(Response response) {
        try {
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public abstract void onProgress(long fileRealLength, long httpFileLength, long writtenLength);


    /**
     * No-op by default.
     */
    public void onPaused(long fileRealLength, long httpFileLength, long writtenLength) {

    }

    public abstract void onFailure(HttpRequest2 request, int statusCode, Exception e);

    @Override
    public final void handleException(HttpRequest2 request, Exception ex) {
        // Status -1 marks a failure that came with no HTTP response.
        onFailure(getRequest(), -1, ex);
    }


    @Override
    public void handleCancel(HttpRequest2 request) {
        // Unlike the other handlers this one is not final. It reports the counters as they stand
        // when the cancel arrives.
        onPaused(fileRealLength, httpContentLength, writtenBytes);
    }

    public abstract void onFinish(long fileRealLength, long httpFileLength, long writtenLength);

    public abstract void onDownloadStart(long fileRealLength, long httpFileLength);
}
