/*
 * Bundles the settings a cache uses: context, cache directory, file-name generator, source type,
 * store, policy and the keepOnExit flag. It also carries a mutable position. generateCacheFile
 * turns a url into its target File inside cacheDir.
 */
package download.cache;

import android.content.Context;

import cache.CameraSettings;
import cache.FileNameGenerator;
import cache.UrlFileNameGenerator;
import app.callback3.SourceFactory;

import com.danikula.videocache.lib3.UrlUtils;

import util.ChaosLog;

import java.io.File;

public class CacheConfig {
    public final CameraSettings sourceType;
    public final FileNameGenerator sourceInfo;
    public final File cacheDir;
    public final Context context;
    private final AccountSdkLoginUtils store;
    /**
     * Unlike the other fields, policy is not final, so holders of this object can replace it
     * directly.
     */
    public SourceFactory policy;
    public final boolean keepOnExit;

    /**
     * Starts at 0 and is changed only through setPosition, which accepts any int without checks.
     */
    private int position = 0;

    public CacheConfig(Context context,
                       File cacheDir,
                       FileNameGenerator sourceInfo,
                       CameraSettings sourceType,
                       AccountSdkLoginUtils store,
                       SourceFactory policy,
                       boolean keepOnExit) {
        this.store = store;
        this.context = context;
        this.cacheDir = cacheDir;
        this.sourceInfo = sourceInfo;
        this.sourceType = sourceType;
        this.policy = policy;
        this.keepOnExit = keepOnExit;
    }

    /**
     * The file name comes from the cache key of UrlUtils.stripQuery(url), so urls giving the same key share one
     * file in cacheDir. Nothing is created on disk here, and every call is logged.
     */
    File generateCacheFile(String url) {
        String sourceUrl = UrlUtils.stripQuery(url);
        String name = sourceInfo.generate(UrlFileNameGenerator.getCacheKey(sourceUrl));
        File file = new File(cacheDir, name);
        ChaosLog.log("generateCacheFile " + file + " sourceUrl:" + sourceUrl);
        return file;
    }

    AccountSdkLoginUtils getStore() {
        return store;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
