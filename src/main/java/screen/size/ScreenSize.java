/*
 * Holds static screen sizes that start at 1080 by 1920. initScreenSize refreshes them from the
 * display metrics so that screenWidth is the shorter side and screenHeight the longer side,
 * whatever the orientation. Call it with a context before relying on the fields.
 */
package screen.size;

import android.content.Context;
import android.util.DisplayMetrics;

import log.PlayerLog;

public class ScreenSize {
    private static final String TAG = "a";

    public static int screenWidth = 1080;

    public static int screenHeight = 1920;

    public static int minSide = 1080;

    /**
     * Example: a landscape 2400 by 1080 display gives 2400. On a square screen, where the sides
     * are equal, the height is returned.
     */
    public static int getLongerSide(Context context) {
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

        int D = dm.widthPixels;

        if (D <= dm.heightPixels) {
            D = dm.heightPixels;
        }

        return D;
    }

    /**
     * Example: a 2400 by 1080 display gives 1080. On a square screen, where the sides are equal,
     * the width is returned.
     */
    public static int getShorterSide(Context context) {
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();

        int D = dm.heightPixels;

        if (dm.widthPixels <= dm.heightPixels) {
            D = dm.widthPixels;
        }

        return D;
    }

    public static void initScreenSize(Context context) {
        screenWidth = getShorterSide(context);
        screenHeight = getLongerSide(context);
        // screenWidth already holds the shorter side, so this equals screenWidth. A zero is only
        // logged, and the values are kept.
        minSide = Math.min(screenWidth, screenHeight);

        if (minSide == 0) {
            PlayerLog.logInfo(TAG, "fail to get screenWith or screenHeight");
        }

        PlayerLog.logWarning(TAG, "screen: " + screenWidth + "*" + screenHeight);
    }
}
