/*
 * Reads one color or float from the context's theme, and returns the given default when the
 * attribute is absent.
 */
package anim.compat;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeAttributes {

    public static int getThemeColor(int themeAttrResId, int defaultColor, Context context) {
        // The attribute array has one element, so the value sits at index 0.
        final TypedArray a = context.obtainStyledAttributes(new int[] { themeAttrResId });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycling in finally returns the TypedArray even when the read throws.
            a.recycle();
        }
    }

    public static float getThemeFloat(int themeAttrResId, float defaultValue, Context context) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{themeAttrResId});
        try {
            return a.getFloat(0, defaultValue);
        } finally {
            a.recycle();
        }
    }
}
