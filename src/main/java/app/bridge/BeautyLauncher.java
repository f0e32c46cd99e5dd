/*
 * Opens BeautyMainActivity through reflection, so this module never refers to that class at
 * compile time. Each method loads the class by name and looks up a public static launcher by its
 * exact parameter types. It then invokes the launcher with a null receiver and unboxes the boolean
 * it returns. Any exception along that path is printed and reported as false.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class BeautyLauncher {

    /**
     * The Activity, String, boolean, boolean signature selects one of two same-named overloads;
     * primitive boolean.class is needed, since Boolean.class would not match and the call would
     * end in the catch.
     */
    public static boolean openBeautyMain(Activity activity, String fromMain, boolean isActivity, boolean longExpo) {
        try {
            Class<?> cls = Class.forName("com.mt.mtxx.mtxx.beauty.BeautyMainActivity");
            Method method = cls.getMethod("startBeautyMainActivity",
                    Activity.class, String.class, boolean.class, boolean.class);
            method.setAccessible(true);
            // A false may come from the target itself or from a failed lookup, cast or call;
            // callers cannot tell which, and a null Boolean from the target fails to unbox and
            // also gives false.
            return (boolean) method.invoke(null, activity, fromMain, isActivity, longExpo);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same target name as above, but the Context, Intent, String, boolean, boolean parameter list
     * selects the other overload.
     */
    public static boolean openBeautyMainFromContext(Context context, Intent fromIntent, String fromMain, boolean isFullScreen, boolean isLongExpo) {
        try {
            Class<?> cls = Class.forName("com.mt.mtxx.mtxx.beauty.BeautyMainActivity");
            Method method = cls.getMethod("startBeautyMainActivity",
                    Context.class, Intent.class, String.class, boolean.class, boolean.class);
            method.setAccessible(true);
            return (boolean) method.invoke(null, context, fromIntent, fromMain, isFullScreen, isLongExpo);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean openBeautyMainFromImgMain(Activity activity, String fromMain, boolean isActivity,
            String shareTo, boolean isOriginalCamera, boolean homeRecommend,
            Intent fromIntent, boolean isLongExpo, boolean isFullScreen) {
        try {
            Class<?> cls = Class.forName("com.mt.mtxx.mtxx.beauty.BeautyMainActivity");
            Method method = cls.getMethod("startBeautyMainActivityFromIMGMainActivity",
                    Activity.class, String.class, boolean.class, String.class,
                    boolean.class, boolean.class, Intent.class, boolean.class, boolean.class);
            method.setAccessible(true);
            return (boolean) method.invoke(null, activity, fromMain, isActivity, shareTo,
                    isOriginalCamera, homeRecommend, fromIntent, isLongExpo, isFullScreen);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
