/*
 * Static shortcuts that read drawables, strings, colours and dimensions from the application's
 * Resources, so call sites need no Context.
 */
package app.system.android;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.renvozo.library.application.BaseApplication;

/**
 * ResourceUtils
 */
public class ResourceUtils {
    public static Drawable getDrawable(int drawableId) {
        return getResources().getDrawable(drawableId);
    }

    public static String getString(int stringId) {
        return getResources().getString(stringId);
    }

    public static int getColor(int colorId) {
        return getResources().getColor(colorId);
    }

    public static float getDimension(int dimenId) {
        // Returns the dimension already converted to pixels for the current display, as an
        // unrounded float.
        return getResources().getDimension(dimenId);
    }

    public static Resources getResources() {
        return BaseApplication.getApplication().getResources();
    }
}
