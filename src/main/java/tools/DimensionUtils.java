/*
 * Converts between dp and pixels. The Context methods round to whole values at that context's
 * density, e.g. 16 dp at density 3 gives 48 px. toDp uses the system density and keeps the
 * fraction.
 */
package tools;

import android.content.Context;
import android.content.res.Resources;

/** dp and px conversions at the screen's density. */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static float toDp(float px) {
        return px / Resources.getSystem().getDisplayMetrics().density;
    }
}
