/*
 * Decides whether the display is a long screen by comparing its longest side in pixels with the
 * screen width reported by DensityUtils. getMaxScreenSide first reads the display metrics, then
 * tries the getRealMetrics and getRealSize methods of Display through reflection. Both static
 * fields are rewritten on every call rather than read back.
 */
package app.camera.post;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;

import java.lang.reflect.Method;

import display.DensityUtils;

public class ScreenUtils {
    private static int maxScreenSide = 0;

    private static int getMaxScreenSide(@NonNull Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int xPixels = displayMetrics.widthPixels;
        int yPixels = displayMetrics.heightPixels;
        // Takes the longer side of these metrics, which stays the result if the reflective calls
        // fail.
        if (xPixels > yPixels) {
            maxScreenSide = xPixels;
        } else {
            maxScreenSide = yPixels;
        }
        try {
            Class<?> displayClass = Class.forName("android.view.Display");
            Method mGetRawW = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            mGetRawW.invoke(display, displayMetrics);

            xPixels = displayMetrics.widthPixels;
            yPixels = displayMetrics.heightPixels;
            // The longer side from getRealMetrics replaces the earlier value outright. After that, only
            // the getRealSize height can raise it.
            maxScreenSide = Math.max(xPixels, yPixels);

            Method mGetRawH = displayClass.getMethod("getRealSize", Point.class);
            Point point = new Point();
            mGetRawH.invoke(display, point);
            yPixels = point.y;
            if (yPixels > maxScreenSide) {
                maxScreenSide = yPixels;
            }
        } catch (Exception e) {
            // Any reflection failure is printed, and the value measured so far is returned.
            e.printStackTrace();
        }
        return maxScreenSide;
    }

    private static int longScreenState = -1;

    public static boolean isLongScreen(@Nullable Context context) {
        if (context == null) {
            // A null context falls back to the application context.
            context = BaseApplication.getBaseApplication();
        }
        int sizes = getMaxScreenSide(context);
        float heightWidthRate = (float) sizes * 1.0f / DensityUtils.getScreenWidth(context);
        // For example, a 2160-pixel long side over a 1080-pixel width gives 2.0, which counts as
        // long, while 1920 over 1080 gives about 1.78, which does not.
        if (heightWidthRate >= 2) {
            longScreenState = 1;
        } else {
            longScreenState = 0;
        }
        return longScreenState == 1;
    }
}
