/*
 * Pairs a VideoPlayer with a VideoSource built from an original url; the source's proxy url can be
 * replaced later.
 */
package app.video.cache;

import android.text.TextUtils;

import media.player.VideoPlayer;
import media.player.VideoSource;

public class VideoCacheProxyImpl {

    /**
     * Created once in the constructor and never replaced.
     */
    private final VideoPlayer proxyState;
    private VideoSource videoProxy;

    public VideoCacheProxyImpl(String originUrl) {
        proxyState = new VideoPlayer();
        createProxy(originUrl);
    }

    private void createProxy(String originUrl) {
        // An empty url leaves videoProxy null, so getVideoProxy returns null and updateProxyUrl
        // does nothing.
        if (TextUtils.isEmpty(originUrl)) {
            return;
        }
        videoProxy = new VideoSource(originUrl, "");
    }


    public VideoPlayer getProxyState() {
        return proxyState;
    }


    public VideoSource getVideoProxy() {
        return videoProxy;
    }

    /**
     * 替换videoProxy代理的url
     */
    public void updateProxyUrl(String proxyUrl) {
        if (videoProxy != null) {
            videoProxy.setProxyUrl(proxyUrl);
        }
    }

    @Override
    public String toString() {
        // Includes the values of proxyState's isReady() and getCacheProgress().
        return "VideoCacheProxyImpl{" +
                "mChaosPlayerProcessor=" +
                "isProxyError():" + proxyState.isReady() +
                ",ErrorCode" + proxyState.getCacheProgress() +
                '}';
    }
}
