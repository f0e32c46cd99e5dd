/*
 * Converts dp to pixels using the display density taken from the application context's resources.
 */
package app.ui.util;

import android.content.Context;
import android.util.Log;

public class DisplayUtils {

    /**
     * dp转成px
     * @param context       application
     */
    public static float dpToPx(Context context, float dp) {
        // Pixels are dp times density: 16 dp at density 2.0 gives 32.0, returned unrounded.
        final float scale = context.getApplicationContext().getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * 获取屏幕Density
     * @param context       application
     */
    public static float getDensity(Context context) {
        Log.v("jdoe", "-----");
        return context.getApplicationContext().getResources().getDisplayMetrics().density;
    }

}
