/*
 * Receives the outcome of an HttpFetcher request on the main thread.
 */
package app.download2;

public interface DownloadCallback {
    void onSuccess(String result);
    void onFailure();
}
