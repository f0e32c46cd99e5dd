/*
 * Downloads a URL as a UTF-8 string with a plain GET and reports the result through
 * DownloadCallback. When called on the main thread, fetch moves the blocking work to
 * ThreadDispatcher's executor; otherwise it runs on the calling thread. Either way, dispatchResult
 * runs on the main thread. Only HTTP 200 counts as success, and any other code, a malformed URL or
 * an I/O error ends in onFailure.
 */
package app.download2;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpFetcher {

    /**
     * The callback is invoked directly in dispatchResult, so it must be non-null.
     */
    public static void fetch(@NonNull final String url, final DownloadCallback callback) {
        if (ThreadDispatcher.isMainThread()) {
            ThreadDispatcher.runInBackground(() -> fetchSyncInBackground(url, callback));
        } else {
            fetchSync(url, callback);
        }
    }

    private static void fetchSync(@NonNull String url, final DownloadCallback callback) {
        HttpURLConnection conn = null;
        int responseCode = -1;
        String result = null;
        try {
            URL urlImpl = new URL(url);
            conn = (HttpURLConnection) urlImpl.openConnection();
            conn.setRequestMethod("GET");
            // Timeouts are in milliseconds: 10 seconds per read and 20 seconds to connect.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(20000);

            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = conn.getInputStream();
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int cnt;
                // Copies the body in 1 KB chunks until read returns -1. For example, a 2500-byte
                // body takes reads of 1024, 1024 and 452 bytes.
                while ((cnt = inputStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, cnt);
                }
                inputStream.close();
                result = outStream.toString("utf-8");
                outStream.close();
            }
        } catch (MalformedURLException ignore) {
        } catch (IOException e) {
            responseCode = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // If reading the body throws after a 200 response, code is reset to -1 and onFailure
        // is called.
        final int code = responseCode;
        final String json = result;
        ThreadDispatcher.runOnMainThread(() -> dispatchResult(code, callback, json));
    }

    private static void fetchSyncInBackground(String url, DownloadCallback callback) {
        fetchSync(url, callback);
    }

    private static void dispatchResult(int code, DownloadCallback callback, String result) {
        if (code == HttpURLConnection.HTTP_OK) {
            callback.onSuccess(result);
        } else {
            callback.onFailure();
        }
    }
}
