/*
 * Opens the text-design screen by reflective static calls, either to re-edit existing text data or
 * to apply the same effect to an image path. Errors are printed and swallowed, so a caller that
 * needs to know the screen opened has no return value to check.
 */
package app.bridge;

import android.app.Activity;

import com.renvozo.bean.textpic.TextPicData;

import java.lang.reflect.Method;

public class TextDesignLauncher {

    /**
     * The result comes back to the given activity under requestCode, and resultFlag is passed
     * through unchanged to the target.
     */
    public static void startTextDesignForPicReedit(Activity activity, TextPicData textPicData, int requestCode, int resultFlag) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.app.text.TextDesignActivity");
            Method method = clazz.getMethod("startTextDesignActivityForPicReedit", new Class[]{Activity.class, TextPicData.class, int.class, int.class});
              method.setAccessible(true);
            method.invoke(null, activity, textPicData, requestCode, resultFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startTextDesignForPicSameEffect(Activity activity, String beautifiedPath,String extra) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.app.text.TextDesignActivity");
            // Both String.class entries must match; a third String or another order in the target
            // would give NoSuchMethodException.
            Method method = clazz.getMethod("startTextDesignActivityForPicSameEffect", new Class[]{Activity.class, String.class, String.class});
            method.setAccessible(true);
            method.invoke(null, activity, beautifiedPath,extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
