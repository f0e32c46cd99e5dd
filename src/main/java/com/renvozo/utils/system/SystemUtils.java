package com.renvozo.utils.system;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public final class SystemUtils {
    /** Whether the device can encode video from a GL surface (MediaCodec input surfaces, API 18+). */
    public static final boolean f = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    private SystemUtils() {
    }
}
