/*
 * Keeps one VideoCacheProxyImpl per original video url in a map. On first use of a url,
 * getPlayerPath2 or startPreDownload2 builds the instance, asks the CacheBridge for a proxy url
 * and stores it, so both methods share that entry afterwards. deletePlayedVideoFile hands the
 * entry's source to evict and removes it from the map, so the next lookup builds a fresh one.
 */
package app.video.cache;

import android.text.TextUtils;

import logging.Logger2;

import java.util.HashMap;

import videocache.CacheBridge;
import videocache.RewardVideoCache;

/**
 * 以url路径作唯一key，保存视频播放缓存实例
 */
public class VideoCacheManager {

    /**
     * Set from the holder on the first getInstance call; the holder class is loaded only then,
     * which creates the single manager.
     */
    private static VideoCacheManager instance;
    private static final boolean debugEnabled = Logger2.DEBUG;
    /**
     * Keyed by the original url. Values are never null, because both callers return early on an
     * empty url before createCacheInstance can return null.
     */
    private HashMap<String, VideoCacheProxyImpl> cacheInstances = new HashMap<>();

    private CacheBridge urlDispatcher;

    public static VideoCacheManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.INSTANCE;
        }
        return instance;
    }

    private static class InstanceHolder {
        static VideoCacheManager INSTANCE = new VideoCacheManager();
    }

    private VideoCacheManager() {
        // 逻辑分发处理器
        urlDispatcher = new RewardVideoCache();
    }

    private VideoCacheProxyImpl createCacheInstance(String originUrl) {
        if (TextUtils.isEmpty(originUrl)) {
            return null;
        }
        VideoCacheProxyImpl cacheInstance = new VideoCacheProxyImpl(originUrl);
        // The dispatcher reads the new instance and returns the url the player should use; that
        // url is then written back onto the VideoSource.
        String dispatchUrl = urlDispatcher.buildProxyUrl(cacheInstance);
        if (debugEnabled)
            Logger2.log("VideoCacheManager", "[RewardPlayer] initVideoCacheInstance(), originUrl:" + originUrl + " ,dispatchUrl:" + dispatchUrl);

        cacheInstance.updateProxyUrl(dispatchUrl);
        return cacheInstance;
    }

    /**
     * 删除播放过的视频文件
     *
     * @param originUrl 路径
     */
    public void deletePlayedVideoFile(String originUrl) {
        if (!TextUtils.isEmpty(originUrl) && urlDispatcher != null) {
            // A url with no entry is skipped without calling evict.
            VideoCacheProxyImpl cacheInstance = cacheInstances.get(originUrl);
            if (cacheInstance != null) {
                // 删除缓存文件
                urlDispatcher.evict(cacheInstance.getVideoProxy());
                if (debugEnabled) Logger2.log("VideoCacheManager", "[RewardPlayer] deleted PlayedVideoFile.");
                // 删除缓存Map
                cacheInstances.remove(originUrl);
            }

            if (debugEnabled) Logger2.log("VideoCacheManager", "[RewardPlayer] deletePlayedVideoFile.");
        }
    }

    public String getPlayerPath2(String originUrl) {
        if (TextUtils.isEmpty(originUrl)) return "";
        VideoCacheProxyImpl cacheInstance = cacheInstances.get(originUrl);
        if (cacheInstance == null) {
            if (debugEnabled) Logger2.log("VideoCacheManager", "[RewardPlayer] getPlayerPath(), cacheInstance is null ,will create it.");
            cacheInstance = createCacheInstance(originUrl);
            // The entry is stored before the proxy check below, so an entry with an empty proxy
            // url stays in the map and is reused on the next call.
            cacheInstances.put(originUrl, cacheInstance);
        }

        // Returns an empty string, not null, when the source is missing or has no proxy url.
        if (cacheInstance.getVideoProxy() == null || TextUtils.isEmpty(cacheInstance.getVideoProxy().getProxyUrl())) {
            if (debugEnabled) Logger2.log("VideoCacheManager", "[RewardPlayer] getPlayerPath.");
            return "";
        }
        if (debugEnabled) Logger2.log("VideoCacheManager", "[RewardPlayer] getPlayerPath(), returned getDispatchUrl." + cacheInstance.getVideoProxy().getProxyUrl());
        return cacheInstance.getVideoProxy().getProxyUrl();
    }

    public void startPreDownload2(String originUrl) {
        if (TextUtils.isEmpty(originUrl)) return;

        VideoCacheProxyImpl cacheInstance = cacheInstances.get(originUrl);
        if (cacheInstance == null) {
            cacheInstance = createCacheInstance(originUrl);
            cacheInstances.put(originUrl, cacheInstance);
            if (debugEnabled) Logger2.log("VideoCacheManager", "[RewardPlayer] startPreDownload(), create new cacheInstance");
        }
        // Preload runs on every call, whether the entry is new or reused.
        urlDispatcher.preload(cacheInstance.getVideoProxy());
        if (debugEnabled) Logger2.log("VideoCacheManager", "[RewardPlayer] startPreDownload.");
    }
}
