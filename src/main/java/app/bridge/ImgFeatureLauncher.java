/*
 * Calls public static methods of image-editing classes through reflection, so callers get a plain
 * boolean, int or nothing back. Each method resolves a class, looks up a method by exact name and
 * parameter types, invokes it with a null receiver and unboxes the result. Any Exception is
 * printed and replaced by a default (false or 0), so a failed lookup looks the same as a target
 * that returned false.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.renvozo.album2.picker.MagicPhotoBean;
import com.renvozo.meitupic.modularembellish.communitypop.RecommendTextUtil;
import com.renvozo.meitupic.modularembellish.filter.FilterImageClassificationHolder;
import com.renvozo.mtcommunity.common.bean.InitBean;
import com.renvozo.music.MusicItemEntity;

import java.lang.reflect.Method;

public class ImgFeatureLauncher {

    /**
     * Returns the target's own boolean on success. It returns false if the class or method is not
     * found, if the target throws (wrapped in InvocationTargetException) or if the target returns
     * null, because unboxing null throws inside the try.
     */
    public static boolean startImgMainActivity(Context context, String analyticsValue, boolean clearTask, boolean prevent) {
        try {
            // Class.forName also initializes the class. A failure in its static initializer is an
            // Error, not an Exception, so it escapes the catch below.
            Class<?> clz = Class.forName("com.renvozo.mtxx.img.IMGMainActivity");
            // The parameter array must match the declared signature exactly. boolean.class matches
            // a primitive boolean parameter where Boolean.class would not, and a mismatch gives
            // NoSuchMethodException and so false.
            Method method = clz.getMethod("startIMGMainActivity", new Class[]{Context.class, String.class, boolean.class, boolean.class});
            method.setAccessible(true);
            // A null receiver works only for a static method; the boolean arguments are boxed here
            // and unboxed again by invoke.
            Object result = method.invoke(null, context, analyticsValue, clearTask, prevent);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    public static boolean startImgMainActivityWithIntent(Context context, Intent intent, String analyticsValue, boolean clearTask, String jumpModel, boolean clearStack) {
        try {
            Class<?> clz = Class.forName("com.renvozo.mtxx.img.IMGMainActivity");
            // This uses the same method name as the four-argument lookup above; only the parameter
            // array selects this six-argument overload.
            Method method = clz.getMethod("startIMGMainActivity", new Class[]{Context.class, Intent.class, String.class, boolean.class, String.class, boolean.class});
            method.setAccessible(true);
            Object result = method.invoke(null, context, intent, analyticsValue, clearTask, jumpModel, clearStack);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The Activity.class entry in the lookup requires the target to declare an Activity parameter;
     * a Context parameter would not match.
     */
    public static boolean startImgMainActivityForPicker(Activity activity, String from, String extra, long materialId, long categoryId, int maxSelectedCount, boolean filterVideo) {
        try {
            Class<?> clz = Class.forName("com.renvozo.mtxx.img.IMGMainActivity");
            Method method = clz.getMethod("startIMGMainActivityForPicker", new Class[]{Activity.class, String.class, String.class, long.class, long.class, int.class, boolean.class});
            method.setAccessible(true);
            Object result = method.invoke(null, activity, from, extra, materialId, categoryId, maxSelectedCount, filterVideo);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startImgMainActivityFromBeauty(Activity activity, String from, String extra, boolean recommend, boolean single, boolean selectLabel, Intent intent, boolean isIsolate, boolean clearWidth) {
        try {
            Class<?> clz = Class.forName("com.renvozo.mtxx.img.IMGMainActivity");
            // The reflected name differs from this Java method's name, so a rename on either side
            // must keep this string in step.
            Method method = clz.getMethod("startIMGMainActivityFromBeautyMainActivity", new Class[]{Activity.class, String.class, String.class, boolean.class, boolean.class, boolean.class, Intent.class, boolean.class, boolean.class});
            method.setAccessible(true);
            Object result = method.invoke(null, activity, from, extra, recommend, single, selectLabel, intent, isIsolate, clearWidth);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startMagicPhotoWithSameEffect(Context context, String beautifiedPath, MagicPhotoBean selectedSuit, MusicItemEntity selectedMusicItemEntity) {
        try {
            Class<?> clz = Class.forName("com.renvozo.meitupic.modularembellish.IMGMagicPhotoActivity");
            Method method = clz.getMethod("startMagicPhotoActivityWithSameEffect", new Class[]{Context.class, String.class, MagicPhotoBean.class, MusicItemEntity.class});
            method.setAccessible(true);
            Object result = method.invoke(null, context, beautifiedPath, selectedSuit, selectedMusicItemEntity);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void applyRecommendText(InitBean.BeautifyTipText recommendText) {
        try {
            // The class literal loads the class without a name lookup; only the method is found at
            // runtime, and the call's return value is ignored.
            Class<?> clz = RecommendTextUtil.class;
            Method method = clz.getMethod("setRecommendText", new Class[]{InitBean.BeautifyTipText.class});
            method.setAccessible(true);
            method.invoke(null, recommendText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int fetchImageClassification() {
        try {
            Class<?> clz = FilterImageClassificationHolder.class;
            Method method = clz.getMethod("getImageClassification");
            method.setAccessible(true);
            Object result = method.invoke(null);
            // The cast accepts only an Integer result; any other type throws ClassCastException,
            // which ends in 0.
            return (int) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failures also return 0, so a caller cannot tell a failure from a real result of 0.
        return 0;
    }

}
