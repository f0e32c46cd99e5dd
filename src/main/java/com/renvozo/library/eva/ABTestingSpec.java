package com.renvozo.library.eva;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads an app config file (JSON with "type/name" keys, as ChannelConfigLoader reads) and builds
 * those keys.
 */
final class ABTestingSpec {

    /** Adds the config's entries to map; malformed JSON adds nothing. */
    static void readConfig(@NonNull InputStream is, @NonNull Map<String, Object> map) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = is.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        ChannelConfigLoader.fillFromJson(map, out.toString("UTF-8"));
    }

    /** The map key of a value: its type, a slash, its name ("bool/eva_is_verify"). */
    static String buildKey(@NonNull String resType, @NonNull String key) {
        return resType + "/" + key;
    }
}
