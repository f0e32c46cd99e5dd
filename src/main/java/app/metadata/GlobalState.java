/*
 * Process-wide network and feature settings shared by the beautify code. The package-private
 * setters are called from the BeautifyConfig constructor, and the build methods read the stored
 * values to create HTTP, uploader and token objects.
 */
package app.metadata;

import android.text.TextUtils;

import com.renvozo.grace.http.HttpListener;
import com.renvozo.mtuploader.GlobalConfig;
import com.renvozo.mtuploader.bean.MtUploadRequestTokenBean;

import common.ApiUrls;

public final class GlobalState
{

    private static long connectTimeout = 5000;
    private static long readTimeout = 8000;
    private static int retryCount = 1;

    private static String appKey;
    private static boolean enabled = false;

    public static GlobalConfig buildUploaderConfig(){
        GlobalConfig.Builder config = new GlobalConfig.Builder();
        // The uploader settings are fixed constants and ignore the fields above: chunks of
        // 512*1024 = 524288 bytes, a 900*1024 = 921600 threshold and five retries.
        config.setConnectTimeout(5000L).setReadTimeout(10000L).setWriteTimeout(10000L).setChunkSize(512*1024).setChunkThreshold(900*1024).setRetryCount(5).setMaxConcurrency(10);
        return config.build();
    }

    public static HttpListener buildHttpConfig(){
        HttpListener config = new HttpListener();
        config.setConnectTimeout(connectTimeout);
        config.setReadTimeout(readTimeout);
        // The write timeout reuses the read timeout, because there is no separate setting for it.
        config.setWriteTimeout(readTimeout);
        return config;
    }

    public static MtUploadRequestTokenBean buildTokenBean(){
        MtUploadRequestTokenBean tokenBean = new MtUploadRequestTokenBean();
        tokenBean.setRequestServer(ApiUrls.getRequestServer());
        return tokenBean;
    }

    public static int getRetryCount(){
        return retryCount;
    }

    public static String getAppKey() {
        // A null or empty key comes back as "", so callers never receive null.
        return TextUtils.isEmpty(appKey) ? "" : appKey;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    static void setConnectTimeout(long connectTimeout)
    {
        GlobalState.connectTimeout = connectTimeout;
    }

    static void setReadTimeout(long readTimeout)
    {
        GlobalState.readTimeout = readTimeout;
    }

    static void setRetryCount(int retryCount)
    {
        // Zero or negative counts are ignored; for example, setRetryCount(0) leaves the previous
        // value, which is 1 by default.
        if (retryCount > 0) {
            GlobalState.retryCount = retryCount;
        }
    }

    static void setAppKey(String appKey) {
        GlobalState.appKey = appKey;
    }

    static void setEnabled(boolean enabled) {
        GlobalState.enabled = enabled;
    }
}
