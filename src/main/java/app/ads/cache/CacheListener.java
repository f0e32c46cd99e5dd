/*
 * Callback reporting a material download's success or error code, each with an end time.
 */
package app.ads.cache;

public interface CacheListener {
    void onSuccess(boolean dependsNet, long endTime);

    void onError(int errorCode, long endTime);
}
