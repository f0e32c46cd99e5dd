/*
 * Builds the app's channel configuration once per process and hands out the same ConfigReader
 * afterwards. The first getConfig call reads the installed APK through ChannelConfigLoader, with
 * signature checking switched by the eva_is_verify boolean resource, caches the raw map and wraps
 * it in a MapChannelConfig; later calls ignore their context. loadAppConfig is separate and
 * uncached: it parses a given file through ABTestingSpec and layers it over an optional fallback
 * reader.
 */
package com.renvozo.library.eva;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import config.ConfigReader;

public final class EvaConfigManager {

    private static final Object cacheLock = new Object();
    private static volatile Map<String, Object> configCache;
    private static volatile ConfigReader defaultConfig;

    @NonNull
    public static ConfigReader loadAppConfig(@NonNull File appConfigFile, @Nullable ConfigReader fallback) {
        Map<String, Object> configMap = new HashMap<>();
        InputStream is = null;
        try {
            is = new FileInputStream(appConfigFile);
            ABTestingSpec.readConfig(is, configMap);
        } catch (Exception e) {
            Log.e("Eva", "getAppConfig failed:" + appConfigFile.getAbsoluteFile(), e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
        return new FallbackChannelConfig(configMap, fallback);
    }

    @Nullable
    public static String getChannel(@NonNull Context context) {
        ConfigReader cfg = getConfig(context);
        // Null when the loaded config has no channel key.
        return cfg.getChannel();
    }

    @NonNull
    public static ConfigReader getConfig(@NonNull Context context) {
        return getOrCreateConfig(context, true);
    }

    @NonNull
    private static ConfigReader getOrCreateConfig(@NonNull Context context, boolean ensureVerify) {
        // Double-checked locking on volatile fields keeps the common path lock-free while the
        // second check under cacheLock stops two threads loading twice; loadChannelConfig takes
        // the same lock again, which Java monitors allow for the holding thread.
        if (defaultConfig == null) {
            synchronized (cacheLock) {
                if (defaultConfig == null) {
                    Map<String,Object> map = loadChannelConfig(context, ensureVerify);
                    defaultConfig = new MapChannelConfig(map);
                }
            }
        }
        return defaultConfig;
    }

    private static Map<String, Object> loadChannelConfig(@NonNull Context context, boolean ensureVerify) {
        if (configCache == null) {
            synchronized (cacheLock) {
                if (configCache == null) {
                    Map<String, Object> map = new HashMap<>();
                    try {
                        ChannelConfigLoader.load(context, new File(context.getPackageResourcePath()), map, isVerifyEnabled(context, ensureVerify));
                    } catch (Exception e) {
                        Log.e("Eva", "getChannelConfig failed.", e);
                    }
                    // The map is cached even after a failed load, so an empty config lasts for the
                    // rest of the process and is never retried.
                    configCache = map;
                }
            }
        }
        return configCache;
    }

    private static boolean isVerifyEnabled(Context context, boolean ensureVerify) {
        if(!ensureVerify) {
            return false;
        }
        return context.getResources().getBoolean(R.bool.eva_is_verify);
    }
}
