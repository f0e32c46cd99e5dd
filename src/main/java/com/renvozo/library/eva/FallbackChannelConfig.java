/*
 * Answers lookups from its own map first and asks the optional second ConfigReader only when a key
 * is absent, forming a two-level chain.
 */
package com.renvozo.library.eva;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import config.ConfigReader;

class FallbackChannelConfig extends AbstractChannelConfig {
    private final Map<String, Object> configMap;
    private final String channel;
    private final ConfigReader fallback;

    FallbackChannelConfig(@NonNull Map<String, Object> map, @Nullable ConfigReader conf) {
        this.configMap = map;
        // The channel is read once here, so later changes to the map do not affect getChannel.
        this.channel = (String) map.get("channel");
        this.fallback = conf;
    }

    @Nullable
    @Override
    public String getString(@NonNull String key) {
        String value = lookupOrDefault("string", key, null);
        if(value == null && fallback != null) {
            value = fallback.getString(key);
        }
        return value;
    }

    @Nullable
    @Override
    public String getChannel() {
        String value = channel;
        if (value == null && fallback != null) {
            value = fallback.getChannel();
        }
        return value;
    }

    @Override
    public boolean getBoolean(@NonNull String key, boolean defValue) {
        // A stored value must be a Boolean; when the key is absent the fallback decides, and
        // without a fallback defValue is returned.
        Boolean value = lookupOrDefault("bool", key, null);
        if(value == null && fallback != null) {
            value = fallback.getBoolean(key, defValue);
        }
        return value != null ? value : defValue;
    }

    private <T> T lookupOrDefault(@NonNull String resType, @NonNull String key, T defTer) {
        key = ABTestingSpec.buildKey(resType, key);
        Object obj = configMap.get(key);
        return obj != null ? (T) obj : defTer;
    }
}
