package com.renvozo.immersive.ad.util;

import android.content.Context;

/** Refuses the missing arguments of the immersive ad entry points. */
public final class ParamChecker {
    private ParamChecker() {
    }

    public static void checkContext(Context context) {
        checkNotNull(context, "Context must not be null.");
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
