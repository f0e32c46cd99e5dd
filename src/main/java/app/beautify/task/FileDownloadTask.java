/*
 * Downloads a URL to a local file with retries. downloadFile sends a GET and streams the body into
 * the file. It then reports the written size through the callback and returns 0 only when that
 * size equals the Content-Length header; otherwise it returns -2. The request field lets onCancel
 * cancel the request in flight.
 */
package app.beautify.task;

import android.text.TextUtils;

import app.metadata.GlobalState;

import com.renvozo.grace.http.a_2;
import com.renvozo.grace.http.c_2;
import com.renvozo.grace.http.d_2;

import common.HttpUtils;
import logging.Logger2;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件下载任务
 */
public class FileDownloadTask extends BaseTask<Integer> {

    /**
     * Volatile for cross-thread visibility to onCancel. It is cleared only on the successful
     * return.
     */
    private volatile c_2 request;

    private void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean writeStreamToFile(File file, InputStream in) {
        // Copies in 128 KB chunks and returns true only after reaching end of stream. Both streams
        // are closed on every path, so the caller's input stream is consumed and closed here.
        byte[] buffer = new byte[128 * 1024];
        int len1 = 0;
        boolean result = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            while ((len1 = in.read(buffer)) != -1) {
                out.write(buffer, 0, len1);
            }
            result = true;
        } catch (IOException e) {
            if (Logger2.isDebug()) {
                e.printStackTrace();
            }
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
        return result;
    }

    private void reportDownloadSize(int size) {
        // callback is inherited and may be null; the size is stored under "download_filesize".
        if (callback == null) {
            return;
        }
        callback.putInt("download_filesize", size);
    }

    @Override
    protected void onCancel() {
        c_2 pending = request;
        if (pending != null) {
            pending.cancel();
        }
    }

    public int downloadFile(final String filePath, String urlPath) {
        File file = new File(filePath);
        c_2 httpRequest = new c_2("GET");
        httpRequest.url(urlPath);
        request = httpRequest;
        Logger2.log("pic download start");
        int errorCode = -2;
        for (int i = 0; i <= GlobalState.getRetryCount() && !isCancelled(); i++) {
            // Each attempt starts from a missing file.
            if (file.exists()) {
                file.delete();
            }
            try {
                d_2 response = a_2.e().m(httpRequest, GlobalState.buildHttpConfig());
                Logger2.log("pic download onResponse");
                if (response != null && HttpUtils.isSuccess(response.d()) && writeStreamToFile(file, response.b())) {
                    // The size is reported before the length check, so it is also reported for
                    // attempts that are then retried.
                    reportDownloadSize((int) file.length());
                    long contentLength = getContentLength(response);
                    // A missing or unparsable header gives -1, which never equals a file length,
                    // so a response without Content-Length counts as a failed attempt.
                    if (contentLength == file.length()) {
                        request = null;
                        return 0;
                    }
                }
            } catch (Exception e) {
                if (Logger2.isDebug()) {
                    e.printStackTrace();
                }
            }
            errorCode = -2;
        }
        return errorCode;
    }

    public int getContentLength(d_2 response) {
        // Stays -1 when the header is absent, empty, not an integer, or outside int range.
        int length = -1;
        try {
            String header = response.f("Content-Length");
            if (!TextUtils.isEmpty(header)) {
                length = Integer.valueOf(header);
            }
        } catch (Exception e) {
            if (Logger2.isDebug()) {
                e.printStackTrace();
            }
        }
        return length;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // Expects the destination path first, then the URL.
        String file = (String) params[0];
        String url = (String) params[1];
        return downloadFile(file, url);
    }
}
