/*
 * Holds one lazily created VideoProxyCacheManager for the whole process. The first getCache call
 * fixes the context and cache directory, and later calls return that same instance whatever they
 * pass.
 */
package videocache;

import android.content.Context;

import download.cache.VideoProxyCacheManager;
import logging.Logger2;

import java.io.File;

import com.renvozo.chaos.ChaosConfig;

public class VideoCacheHolder {
    private static volatile VideoProxyCacheManager instance;
    private static final boolean debug = Logger2.DEBUG;
    public static VideoProxyCacheManager getCache(Context context, File fileCacheDir) {
        // Double-checked locking; volatile makes the finished instance visible to threads that
        // skip the lock.
        if(instance == null) {
            synchronized (VideoCacheHolder.class){
                if(instance == null)
                    createCache(context, fileCacheDir);
            }
        }
        return instance;
    }

    private static void createCache(Context context, File fileCacheDir) {
        // 200L*1024*1024 is 209,715,200 bytes. The long literal keeps the product in long
        // arithmetic.
        instance = new VideoProxyCacheManager.Builder(context)
                .setCacheDir(fileCacheDir)
                .setMaxCacheSize(200L*1024*1024)//缓存默认分配200M
                .build();
        // The debug flag is applied only once, when the manager is first built.
        ChaosConfig.setDebug(debug);
    }
}
