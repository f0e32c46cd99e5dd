/*
 * Gives this module static entry points into classes it does not call directly. Each method
 * resolves a class, either by name with Class.forName or by class literal, looks up a public
 * method with an exact parameter list, and invokes it with a null receiver, so the target method
 * must be static. The methods share no fields and need no call order, and every call repeats its
 * lookup from scratch. Apart from returnToSavePage, each method catches any Exception, prints it,
 * and returns a fallback of 0, false, null or nothing. Many methods build web-view script objects
 * from an Activity, a CommonWebView and a Uri; the rest start screens, report events, apply
 * materials or read flags.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.router.model.RedirectInfo;
import app.script2.ScriptBase;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.mtxx.MTXXFunction;
import com.renvozo.mtxx.setting.SystemSettingActivity;
import com.renvozo.view.web.mtscript.RedirectModularScript;
import com.renvozo.webview.core.CommonWebView;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 模块间桥接类。
 * 该类与其它模块通信时，通过 Method 反射的方式实现，反射无异常才成功，
 * 因此该类中的 Method 一定要能正常反射，且方法名称和参数不可更改。
 */
public class ModuleBridge {

    // region com.renvozo.toolcollection.videoeditor.App
    public static int getPrivateGalleryMediaLimit() {
        // Looks up the static no-argument getMelveBexMediaLimit; the name looked up differs from
        // this wrapper's name, so renaming either side alone still compiles but sends every call
        // to the fallback.
        try {
            final Class<?> c = Class.forName("com.renvozo.toolcollection.videoeditor.App");
            final Method method = c.getMethod("getMelveBexMediaLimit");
            // getMethod only returns public methods, so setAccessible(true), which runs after the
            // lookup, cannot widen which methods are found.
            method.setAccessible(true);
            // The Object result is cast to Integer and unboxed; a null or non-Integer result
            // throws inside the try, so it reaches the fallback below rather than the caller.
            return (int) method.invoke(null);
        } catch (Exception e) {
            // The stack trace is the only record of the failure; the exception is not rethrown.
            e.printStackTrace();
        }
        // 0 is returned for any failure, whether a missing class, a missing method or an exception
        // thrown by the target, so a caller cannot tell a real limit of 0 from a failed lookup.
        return 0;
    }

    /**
     * Invokes the target's static no-argument enableAllRequest and returns nothing, so a failed
     * call shows only in the printed stack trace.
     */
    public static void enableAllRequest() {
        try {
            final Class<?> c = Class.forName("com.renvozo.toolcollection.videoeditor.App");
            final Method method = c.getMethod("enableAllRequest");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.mt.mtxx.mtxx.share.SaveAndShareActivity
    public static String getSavePath(int type) {
        // getSavePath is looked up with int.class, and getMethod tells int.class and Integer.class
        // apart, so only a method declared with a primitive int parameter matches.
        try {
            final Class<?> c = Class.forName("com.mt.mtxx.mtxx.share.SaveAndShareActivity");
            final Method method = c.getMethod("getSavePath", int.class);
            method.setAccessible(true);
            // The int argument is boxed for invoke and unboxed again by reflection. A result that
            // is not a String throws ClassCastException inside the try and turns into the null
            // below, so callers must check the path for null.
            return (String) method.invoke(null, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards to getBitmapFrameAtTimeFromVideo on the same class, passing the path and width
     * unchanged; null comes back on failure and also whenever the target itself returns null.
     */
    public static Bitmap getFrameAtTime(String videoPath, int width) {
        try {
            final Class<?> c = Class.forName("com.mt.mtxx.mtxx.share.SaveAndShareActivity");
            final Method method = c.getMethod("getBitmapFrameAtTimeFromVideo", String.class, int.class);
            method.setAccessible(true);
            return (Bitmap) method.invoke(null, videoPath, width);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is the only failure signal here, because the exception is only printed.
        return null;
    }

    /**
     * Passes the caller's Activity, Intent and request code to the target's static method of the
     * same name without checking them, so a null activity or intent reaches the target as is.
     */
    public static void startSaveAndShareActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            final Class<?> c = Class.forName("com.mt.mtxx.mtxx.share.SaveAndShareActivity");
            Method method2 = c.getMethod("startSaveAndShareActivityForResult", Activity.class, Intent.class, int.class);
            method2.setAccessible(true);
            method2.invoke(null, activity, intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.renvozo.mtxx.setting.SystemSettingActivity
    public static void startSettingActivity(Activity activity, boolean value) {
        try {
            final int DEFAULT_VALUE = SystemSettingActivity.DEFAULT_VALUE;
            // The class is referenced as a literal, so it is linked at compile time and only the
            // method is found by reflection; a class missing at run time would raise
            // NoClassDefFoundError, an Error that catch (Exception) does not catch.
            final Class<?> c = SystemSettingActivity.class;
            // Selects the (Activity, boolean) overload. getMethod matches the exact parameter
            // list, so the three-argument overload below needs a lookup of its own.
            final Method method = c.getMethod("startSettingActivity", Activity.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, activity, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the two-argument version, but forwards a second flag to the (Activity, boolean,
     * boolean) overload; neither flag is interpreted here.
     */
    public static void startSettingActivity(Activity activity, boolean value, boolean trueOrfalse) {
        try {
            final int DEFAULT_VALUE = SystemSettingActivity.DEFAULT_VALUE;
            final Class<?> c = SystemSettingActivity.class;
            final Method method = c.getMethod("startSettingActivity", Activity.class, boolean.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, activity, value, trueOrfalse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.renvozo.toolcollection.videoeditor.MainHomeFragment
    public static void clearSpValue() {
        // Loading the class by name with Class.forName lets this compile without that class on the
        // build path; the method invoked is the static no-argument clearSpValue.
        try {
            final Class<?> c = Class.forName("com.renvozo.toolcollection.videoeditor.MainHomeFragment");
            final Method method = c.getMethod("clearSpValue");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.renvozo.api.AppApi
    public static void applyMeiyinIntent(Intent intent) {
        // Hands the Intent to the target method of the same name; reflection passes the same
        // reference, so any change the target makes to it is made on the caller's object.
        try {
            final Class<?> c = Class.forName("com.renvozo.api.AppApi");
            final Method method = c.getMethod("applyMeiyinIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(null, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The long uid is boxed to Long for invoke and unboxed for the target. The lookup uses
     * long.class, so it would miss a method declared with a Long parameter.
     */
    public static void bindUid(long uid) {
        try {
            final Class<?> c = Class.forName("com.renvozo.api.AppApi");
            final Method method = c.getMethod("bindUid", long.class);
            method.setAccessible(true);
            method.invoke(null, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the no-argument unbindUid. This class keeps no state, so nothing here records whether
     * bindUid was ever called or succeeded.
     */
    public static void unbindUid() {
        try {
            final Class<?> c = Class.forName("com.renvozo.api.AppApi");
            final Method method = c.getMethod("unbindUid");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The wrapper is named logoutUser but looks up onUserLogout, so the string passed to
     * getMethod, not this method's name, must match the target.
     */
    public static void logoutUser() {
        try {
            final Class<?> c = Class.forName("com.renvozo.api.AppApi");
            final Method method = c.getMethod("onUserLogout");
            method.setAccessible(true);
            method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Back from an editor that the save page opened: the save page lies below it, so it shows again. */
    public static void returnToSavePage(Activity activity) {
        // Unlike the other methods here this uses no reflection and no try block, so a null
        // activity throws NullPointerException to the caller.
        activity.finish();
    }

    /**
     * Reports an event by name through the target's two-argument statistics method of the same
     * name; the overload below adds a map of event values.
     */
    public static void appsFlyerStatistics(Context context, String eventName) {
        try {
            final Class<?> c = Class.forName("com.renvozo.api.AppApi");
            final Method method = c.getMethod("appsFlyerStatistics", Context.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, eventName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appsFlyerStatistics(Context context, String eventName, Map<String, Object> map) {
        try {
            final Class<?> c = Class.forName("com.renvozo.api.AppApi");
            // The third parameter type is given as Map.class, so a target declared with HashMap or
            // another concrete type would not match, even though any Map instance may be passed at
            // the call.
            final Method method = c.getMethod("appsFlyerStatistics", Context.class, String.class, Map.class);
            method.setAccessible(true);
            method.invoke(null, context, eventName, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.renvozo.toolcollection.videoeditor.utils.WebH5Constants
    public static Intent getMelteNorActivityIntent(Activity activity, Category category, boolean isUseDownloadAll) {
        // Returns an Intent built by the target without starting it, so the caller chooses how to
        // launch it and must handle null when the lookup or the call fails.
        try {
            final Class<?> clazz = Class.forName("com.renvozo.toolcollection.videoeditor.utils.WebH5Constants");
            final Method method = clazz.getMethod("getMelteNorActivityIntent",
                    Activity.class, Category.class, boolean.class);
            method.setAccessible(true);
            // The result is cast to Intent inside the try, so a target returning another type
            // causes ClassCastException, which is caught and becomes null.
            return (Intent) method.invoke(null, activity, category, isUseDownloadAll);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the Context and Uri through with no return value, so the caller cannot learn whether
     * the Uri was handled.
     */
    public static void handleMeiyinUri(Context context, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.toolcollection.videoeditor.utils.WebH5Constants");
            final Method method = clazz.getMethod("handleMeiyinUri", Context.class, Uri.class);
            method.setAccessible(true);
            method.invoke(null, context, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.renvozo.pay.MtxxECenterHelper
    public static boolean isNeedShowECenter() {
        // Reads a flag from the target's static isNeedShowECenter; the Boolean result is unboxed,
        // so a null result throws inside the try and becomes false.
        try {
            final Class<?> clazz = Class.forName("com.renvozo.pay.MtxxECenterHelper");
            final Method method = clazz.getMethod("isNeedShowECenter");
            method.setAccessible(true);
            return (boolean) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With false as the fallback, a failed lookup reads the same as the target answering no.
        return false;
    }

    /**
     * Same pattern as isNeedShowECenter, this time for isNeedShowWallet; any failure likewise
     * reads as false.
     */
    public static boolean isNeedShowWallet() {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.pay.MtxxECenterHelper");
            final Method method = clazz.getMethod("isNeedShowWallet");
            method.setAccessible(true);
            return (boolean) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    // endregion

    // region com.renvozo.toolcollection.videoeditor.MainActivity
    public static void startMainActivity(Activity activity) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.toolcollection.videoeditor.MainActivity");
            // Requires a public static startActivity(Activity) on the target. invoke gets a null
            // receiver, and for an instance method that throws NullPointerException, which lands
            // in the catch.
            final Method method = clazz.getMethod("startActivity", Activity.class);
            method.setAccessible(true);
            method.invoke(null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.renvozo.toolcollection.videoeditor.MemberCenterActivity
    public static void startMemberCenterActivity(Context context) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.toolcollection.videoeditor.MemberCenterActivity");
            // The lookup is declared with Context.class, so the target must declare a Context
            // parameter; an Activity passed by the caller still matches at the call because it is
            // a Context.
            final Method method = clazz.getMethod("startMemberCenterActivity", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.renvozo.mtxx.MTXXFunction
    public static void startMelveBexActivity(Activity activity) {
        try {
            // The target class is referenced as a literal and linked at compile time. The method
            // name is looked up exactly as spelled, startPirvateAlbumgActivity, which differs from
            // this wrapper's name.
            final Class<?> clazz = MTXXFunction.class;
            final Method method = clazz.getMethod("startPirvateAlbumgActivity", Activity.class);
            method.setAccessible(true);
            method.invoke(null, activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startMelveBexDetail(Activity activity, long erId, long albumId) {
        try {
            final Class<?> clazz = MTXXFunction.class;
            // erId and albumId are forwarded in that order and boxed for invoke; the lookup
            // matches only a target declared with two primitive long parameters.
            final Method method = clazz.getMethod("startMelveBexDetail", Activity.class, long.class, long.class);
            method.setAccessible(true);
            method.invoke(null, activity, erId, albumId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Long form of applyMaterial that forwards twelve arguments in one fixed order. Swapping two
     * long or boolean arguments would still compile and still match the lookup, so the order must
     * be checked by hand against the target.
     */
    public static void applyMaterial(Activity activity,
                                     Fragment fragment,
                                     String statisticsMaterialFrom,
                                     long materialId,
                                     long c2Id,
                                     long c3Id,
                                     int categoryType,
                                     long sub_module_id,
                                     long[] unlockSubIds,
                                     boolean autoUnlock,
                                     boolean showToastAndStatistics,
                                     boolean finishAfterDownload) {
        try {
            final Class<?> clazz = MTXXFunction.class;
            // The listed types mirror the wrapper's parameters, and Fragment is the androidx class
            // imported above, so a target declared with any other Fragment type would not match.
            final Method method = clazz.getMethod("applyMaterial", Activity.class, Fragment.class,
                    String.class, long.class,
                    long.class, long.class,
                    int.class, long.class,
                    long[].class, boolean.class,
                    boolean.class, boolean.class);
            method.setAccessible(true);
            // unlockSubIds goes in as one element of invoke's argument array, not spread out, and
            // the target receives the same array reference the caller holds.
            method.invoke(null, activity, fragment, statisticsMaterialFrom, materialId, c2Id, c3Id,
                    categoryType, sub_module_id, unlockSubIds, autoUnlock,
                    showToastAndStatistics, finishAfterDownload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Short form of applyMaterial that takes a MaterialEntity in place of the separate ids and
     * flags; the two overloads are told apart only by the parameter list handed to getMethod.
     */
    public static void applyMaterial(Activity activity,
                                     Fragment fragment,
                                     String statisticsMaterialFrom,
                                     MaterialEntity materialEntity,
                                     boolean autoUnlock,
                                     boolean finishAfterDownload) {
        try {
            final Class<?> clazz = MTXXFunction.class;
            final Method method = clazz.getMethod("applyMaterial", Activity.class, Fragment.class,
                    String.class, MaterialEntity.class, boolean.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, activity, fragment, statisticsMaterialFrom, materialEntity,
                    autoUnlock, finishAfterDownload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MTXXCountAppsFlyerScript
    public static ScriptBase createCountAppsFlyerScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        // Every script factory from here on looks up a static getter taking Activity,
        // CommonWebView and Uri and casts its result to ScriptBase, returning null if the class or
        // getter is absent, the getter throws, or the object is not a ScriptBase.
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MTXXCountAppsFlyerScript");
            final Method method = clazz.getMethod("getMTXXCountAppsFlyerScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            // The cast runs inside the try, so a getter returning an object of another type yields
            // null rather than an exception at the caller.
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MTXXToastScript
    public static ScriptBase createToastScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MTXXToastScript");
            // The getter name is specific to each class rather than shared, so every factory
            // carries its own pair of strings, and both must change together with the target.
            final Method method = clazz.getMethod("getMTXXToastScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MTXXFistRunTestScript
    public static ScriptBase createFirstRunTestScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MTXXFistRunTestScript");
            // The class name and the getter name are used exactly as spelled, including Fist, and
            // the getter name lacks the word Test that the class name contains.
            final Method method = clazz.getMethod("getMTXXFistRunScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MTXXAbTestScript
    public static ScriptBase createMtxxAbTestScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MTXXAbTestScript");
            // Arguments pass through unchanged, so a null CommonWebView or Uri reaches the getter
            // as is; whatever that getter throws on them is caught and yields null.
            final Method method = clazz.getMethod("getMTXXAbTestScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituMelveBexPostScript
    public static ScriptBase createMelveBexCreateScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituMelveBexPostScript");
            // The class name ends in PostScript, but its getter name contains CreateScript, and
            // the wrapper is named after the getter, not the class.
            final Method method = clazz.getMethod("getMeituMelveBexCreateScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituMelveBexDetailScript
    public static ScriptBase createMelveBexDetailScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituMelveBexDetailScript");
            // Counterpart of the post script above, with the same three arguments and the same
            // null result on failure.
            final Method method = clazz.getMethod("getMeituMelveBexDetailScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituPrizeClawScript
    public static ScriptBase createPrizeClawScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituPrizeClawScript");
            final Method method = clazz.getMethod("getMeituPrizeClawScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.RedirectModularScript
    public static RedirectInfo processRedirect(Uri uri) {
        try {
            // This class is referenced as a literal, so only processRedirect(Uri) is found by
            // reflection. Its result is cast to RedirectInfo, not ScriptBase, and a null from the
            // target looks the same to the caller as a failed call.
            final Class<?> clazz = RedirectModularScript.class;
            final Method method = clazz.getMethod("processRedirect", Uri.class);
            method.setAccessible(true);
            return (RedirectInfo) method.invoke(null, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ScriptBase createRedirectModularScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = RedirectModularScript.class;
            // Same class as processRedirect, but a separate lookup, because the two methods share
            // no cached Method.
            final Method method = clazz.getMethod("getRedirectModularScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.RedirectZaldeMexScript
    public static ScriptBase createRedirectZaldeMexScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.RedirectZaldeMexScript");
            // Loaded by name, like the other redirect script below, so a build without that class
            // still compiles and this returns null at run time.
            final Method method = clazz.getMethod("getRedirectZaldeMexScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.RedirectAutoBeautyScript
    public static ScriptBase createRedirectAutoBeautyScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.RedirectAutoBeautyScript");
            // Follows the same lookup, cast and null fallback as the other redirect script
            // factories.
            final Method method = clazz.getMethod("getRedirectAutoBeautyScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.OpenFeedback
    public static ScriptBase createOpenFeedbackScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.OpenFeedback");
            // The class name has no Script suffix and its getter is getOpenFeedbackInstance; the
            // lookup uses both names as they stand.
            final Method method = clazz.getMethod("getOpenFeedbackInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.OpenHome
    public static ScriptBase createOpenHomeScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.OpenHome");
            // Like the feedback class above, this class name has no Script suffix, and its getter
            // is getOpenHomeInstance.
            final Method method = clazz.getMethod("getOpenHomeInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.OpenWebviewScript
    public static ScriptBase createOpenWebviewScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.OpenWebviewScript");
            // Builds the script that the wrapper's name ties to opening a web view; this method
            // itself only resolves and calls the getter.
            final Method method = clazz.getMethod("getOpenWebviewScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MTXXSaveVideoScript
    public static ScriptBase createSaveVideoScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MTXXSaveVideoScript");
            // The Activity is passed straight through to the getter, so the script object is built
            // against the caller's Activity and CommonWebView.
            final Method method = clazz.getMethod("getMTXXSaveVideoScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MTXXArtistInfoUpdateScript
    public static ScriptBase createArtistInfoUpdateScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MTXXArtistInfoUpdateScript");
            // The class name and the getter name both carry the same prefix; only the Instance
            // suffix is added on the getter.
            final Method method = clazz.getMethod("getMTXXArtistInfoUpdateScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituTextualPictureScript
    public static ScriptBase createTextualPictureScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituTextualPictureScript");
            // The getter name drops the leading word of the class name, so it cannot be derived
            // from the class name by rule and must be kept in step by hand.
            final Method method = clazz.getMethod("getTextualPictureScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituTextualVideoScript
    public static ScriptBase createTextualVideoScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituTextualVideoScript");
            // Mirrors the picture script above, with Video in place of Picture in both the class
            // name and the getter name.
            final Method method = clazz.getMethod("getTextualVideoScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituWalletScript
    public static ScriptBase createWalletScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituWalletScript");
            // Unlike every other script getter in this class, this one's name ends in Script, not
            // Instance.
            final Method method = clazz.getMethod("getMeituWalletScript", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MemberCenterScript
    public static ScriptBase createMemberCenterScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MemberCenterScript");
            // Script counterpart of startMemberCenterActivity above; the two resolve different
            // classes, so one can fail while the other works.
            final Method method = clazz.getMethod("getMemberCenterScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituCommandCloseScript
    public static ScriptBase createCommandCloseScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituCommandCloseScript");
            // The command scripts that follow share one pattern: the class and its getter differ
            // only by the command word, and each getter must be public and static to pass
            // getMethod and a null-receiver invoke.
            final Method method = clazz.getMethod("getMeituCommandCloseScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituCommandUpdateScript
    public static ScriptBase createCommandUpdateScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituCommandUpdateScript");
            // A getter narrowed to package or private access would fail at getMethod, before
            // setAccessible(true) ever runs.
            final Method method = clazz.getMethod("getMeituCommandUpdateScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituCommandLoginScript
    public static ScriptBase createCommandLoginScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituCommandLoginScript");
            // A failed lookup returns null like every other factory, and beyond the printed stack
            // trace nothing records the failure.
            final Method method = clazz.getMethod("getMeituCommandLoginScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituCommandAlbumScript
    public static ScriptBase createCommandAlbumScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituCommandAlbumScript");
            // The Uri is handed to the getter unread; this method does no parsing or checking of
            // it.
            final Method method = clazz.getMethod("getMeituCommandAlbumScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituCommandCameraScript
    public static ScriptBase createCommandCameraScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituCommandCameraScript");
            // Resolved by name at each call, so the getter's class is loaded on first use and
            // looked up again on every later call.
            final Method method = clazz.getMethod("getMeituCommandCameraScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituCommandResultScript
    public static ScriptBase createCommandResultScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituCommandResultScript");
            // The result is cast to ScriptBase, which is imported from the script2 package; a
            // getter returning a ScriptBase type from another package would fail the cast and give
            // null.
            final Method method = clazz.getMethod("getMeituCommandResultScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion

    // region com.renvozo.view.web.mtscript.MeituCommandGetTitleScript
    public static ScriptBase createCommandGetTitleScript(Activity activity, CommonWebView commonWebView, Uri uri) {
        try {
            final Class<?> clazz = Class.forName("com.renvozo.view.web.mtscript.MeituCommandGetTitleScript");
            // Like every script factory in this class, this one returns null on failure instead of
            // throwing, so callers must check the result before using it.
            final Method method = clazz.getMethod("getMeituCommandGetTitleScriptInstance", Activity.class, CommonWebView.class, Uri.class);
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, commonWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    // endregion
}
