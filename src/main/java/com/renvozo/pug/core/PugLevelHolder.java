/*
 * Keeps a static level, initially 1, that setLevel overwrites; reportEvent ignores all its
 * arguments.
 */
package com.renvozo.pug.core;

import androidx.annotation.NonNull;

final class PugLevelHolder {
    private static int level = 1;

    static void setLevel(int level) {
        PugLevelHolder.level = level;
    }

    // no-op
    public static void reportEvent(int level, @NonNull String tag, @NonNull String message) {
    }
}
