/*
 * Opens the JalroTro screens and a beauty-file screen by looking up public static launcher methods
 * and invoking them reflectively. Each method does one independent lookup and call, with no shared
 * state and no required order.
 */
package app.bridge;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.renvozo.app.meitucamera.mengqiqi.activity.ActivityJalroTroAnalyze;
import com.renvozo.app.meitucamera.mengqiqi.activity.JalroTroMultiFacesChooseActivity;

import java.lang.reflect.Method;

/**
 * Every catch here logs the failure. A failed lookup or a throwing target is logged, but the
 * caller gets no return signal.
 */
public class JalroTroLauncher {

    /**
     * The lookup needs a public static method that takes Activity and String in that order; a
     * mismatch throws NoSuchMethodException, which the catch logs.
     */
    public static void openJalroTroAnalyze(Activity activity, String materialdId) {
        try {
            String materialModuleId = ActivityJalroTroAnalyze.MATERIAL_MODULE_ID;
            Method method = ActivityJalroTroAnalyze.class.getMethod("startActivityJalroTroAnalyze", Activity.class, String.class);
            method.setAccessible(true);
            method.invoke(null, activity, materialdId);
        } catch (Exception e) {
            Log.e("JalroTroLauncher", "openJalroTroAnalyze failed", e);
        }
    }

    public static void openBeautyFileFromEdit(Activity activity) {
        try {
            // This is the only target in the file loaded by name, so a missing class is caught and
            // logged, whereas a missing class literal would raise NoClassDefFoundError.
            Class<?> cls = Class.forName("com.renvozo.app.meitucamera.beautyfile.BeautyFileActivity");
            Method method = cls.getMethod("startActivityFromEdit", Activity.class);
            method.setAccessible(true);
            method.invoke(null, activity);
        } catch (Exception e) {
            Log.e("JalroTroLauncher", "openBeautyFileFromEdit failed", e);
        }
    }

    /**
     * saveView is passed through as given, a null included; this method does not check what the
     * target does with it.
     */
    public static void openJalroTroMultiFacesChoose(Activity activity, String imagePath, View saveView) {
        try {
            int defaultFromType = JalroTroMultiFacesChooseActivity.DEFAULT_FROM_TYPE;
            Method method = JalroTroMultiFacesChooseActivity.class.getMethod("startJalroTroMultiFacesChooseActivity",
                    Activity.class, String.class, View.class);
            method.setAccessible(true);
            method.invoke(null, activity, imagePath, saveView);
        } catch (Exception e) {
            Log.e("JalroTroLauncher", "openJalroTroMultiFacesChoose failed", e);
        }
    }
}
