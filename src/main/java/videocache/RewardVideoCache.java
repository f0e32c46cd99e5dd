/*
 * Backs reward videos with the shared VideoProxyCacheManager from VideoCacheHolder, rooted under a
 * reward_video folder in the app cache directory. Preload and evict key the cache by the source's
 * original URL and ignore null sources or empty URLs, while buildProxyUrl asks the proxy's state
 * object to open a URL through the shared manager.
 */
package videocache;

import android.text.TextUtils;

import app.video.cache.VideoCacheProxyImpl;
import com.renvozo.business.ads.core.GlobalAdConfig;
import download.cache.ProxyRequest;
import download.cache.VideoProxyCacheManager;
import storage.StorageUtil;
import media.player.VideoSource;

import java.io.File;

public class RewardVideoCache implements CacheBridge{

    private final VideoProxyCacheManager proxyServer;

    public RewardVideoCache() {
        // The path ends with a separator, giving "<cache dir>/reward_video/". If the holder has
        // already built the shared manager, this directory is not used.
        String cacheDirName = StorageUtil.getCacheDirectory(GlobalAdConfig.getApplication()) + File.separator +  "reward_video" + File.separator;
        new File(cacheDirName).mkdirs();
        proxyServer = VideoCacheHolder.getCache(GlobalAdConfig.getApplication(), new File(cacheDirName));
    }

    @Override
    public void preload(VideoSource videoSource) {
        if (videoSource == null || TextUtils.isEmpty(videoSource.getOriginalUrl())) {
            return;
        }
        ProxyRequest proxyRequest = new ProxyRequest(videoSource.getOriginalUrl());
        // No listener is attached, so the outcome of the preload is not reported back here.
        proxyRequest.setListener(null);
        proxyRequest.setMaxBytes(-1);
        proxyRequest.setMaxDuration(-1);
        proxyRequest.setPreloadMode(2);
        proxyServer.preload(proxyRequest);
    }

    @Override
    public String buildProxyUrl(VideoCacheProxyImpl proxy) {
        // Any missing part of the proxy yields an empty string rather than a URL.
        if (proxy == null || proxy.getProxyState() == null || proxy.getVideoProxy() == null) {
            return "";
        }
        return proxy.getProxyState().open(GlobalAdConfig.getApplication(), proxyServer, proxy.getVideoProxy());
    }

    @Override
    public void evict(VideoSource videoSource) {
        if (videoSource == null || TextUtils.isEmpty(videoSource.getOriginalUrl())) {
            return;
        }
        proxyServer.removeCache(videoSource.getOriginalUrl(), true);
    }
}
