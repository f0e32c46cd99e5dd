/*
 * Converts dp to pixels, rounding to the nearest whole pixel: 10 dp at density 2.75 gives 27.5,
 * plus 0.5, cast to 28.
 */
package com.renvozo.mtcpdownload.util;

import android.content.Context;

public final class DimenUtils {
    private DimenUtils() {
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
