/*
 * Receives progress updates and then the final outcome of one beautify request.
 */
package app.metadata;

/**
 * 美化结果回调
 */
public interface BeautifyCallback
{
    void onProgress(int progress);
    void onResult(BeautifyResult result);
}
