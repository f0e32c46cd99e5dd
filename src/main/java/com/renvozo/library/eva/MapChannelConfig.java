/*
 * Read-only ConfigReader over a config map with no fallback; missing keys give a null string or
 * the caller's default boolean.
 */
package com.renvozo.library.eva;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

class MapChannelConfig extends AbstractChannelConfig {
    private final Map<String, Object> configMap;
    private final String channel;

    MapChannelConfig(@NonNull Map<String, Object> map) {
        this.configMap = map;
        this.channel = (String) map.get("channel");
    }

    @Nullable
    @Override
    public String getString(@NonNull String key) {
        return lookupOrDefault("string", key, null);
    }

    @Nullable
    @Override
    public String getChannel() {
        return channel;
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean defValue) {
        // Passing defValue as the default means a missing key never leaves a null to unbox here.
        Boolean b = lookupOrDefault("bool", key, defValue);
        return b;
    }

    private <T> T lookupOrDefault(@NonNull String resType, @NonNull String key, T defTer) {
        key = ABTestingSpec.buildKey(resType, key);
        Object obj = configMap.get(key);
        return obj != null ? (T) obj : defTer;
    }

}
