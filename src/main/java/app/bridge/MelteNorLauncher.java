/*
 * Reaches material-center screens and web redirect scripts by reflective static calls and returns
 * their Intent, script, boolean or nothing. Lookups use exact parameter arrays, so each target
 * must declare exactly these types. Any Exception is printed and turned into null or false, so
 * callers must check the result before using it.
 */
package app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.script2.ScriptBase;
import com.renvozo.meitupic.modularmaterialcenter.script.RedirectAlbumDetailScript;
import com.renvozo.meitupic.modularmaterialcenter.script.RedirectArtistMainScript;
import com.renvozo.meitupic.modularmaterialcenter.script.RedirectMelteNorScript;
import com.renvozo.webview.core.CommonWebView;

import java.lang.reflect.Method;

public class MelteNorLauncher {

    /**
     * Returns null when the class or method is missing or the call throws. The Intent is only
     * built here, so the caller decides how to start it.
     */
    public static Intent getCameraFilterDetailIntent(Context context) {
        Intent intent = null;
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.ActivityCameraFilterDetail");
            Method method = clazz.getMethod("getActivityCameraFilterDetailIntent", new Class[]{Context.class});
            method.setAccessible(true);
            // If the target returns something other than an Intent, the cast throws
            // ClassCastException. That is caught, and intent stays null.
            intent = (Intent) method.invoke(null, context);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    public static Intent getCameraFilterCenterIntent(Context context) {
        Intent intent = null;
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.ActivityCameraFilterCenter");
            Method method = clazz.getMethod("getActivityCameraFilterCenterIntent", new Class[]{Context.class});
            method.setAccessible(true);
            intent = (Intent) method.invoke(null, context);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return intent;
    }

    /**
     * The lookup uses androidx.fragment.app.Fragment.class, so a target declared with the platform
     * Fragment type would not be found. Results come back to this fragment under requestCode.
     */
    public static void startArtistAlbumDetailForResult(Fragment fragment, long albumId, long materialId, boolean checkWifi, int requestCode) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistAlbumDetail");
            Method method = clazz.getMethod("startActivityArtistAlbumDetailForResult", new Class[]{Fragment.class, long.class, long.class, boolean.class, int.class});
            method.setAccessible(true);
            // The arguments are passed in the declared order: albumId before materialId, then the
            // Wi-Fi flag and requestCode. Swapping the two longs would still match the signature,
            // so the mistake would go unnoticed.
            method.invoke(null, fragment, albumId, materialId, checkWifi, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startArtistMainForResult(Fragment fragment, long artistId, long materialId, boolean checkWifi, int requestCode) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.artist.ActivityArtistMain");
            Method method = clazz.getMethod("startActivityArtistMainForResult", new Class[]{Fragment.class, long.class, long.class, boolean.class, int.class});
            method.setAccessible(true);
            // This matches the album call above in shape, but here the first long is an artist id.
            method.invoke(null, fragment, artistId, materialId, checkWifi, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a script built for the given web view and Uri, or null on any failure. The caller
     * must check for null before running it.
     */
    public static ScriptBase getRedirectArtistMainScript(Activity activity, CommonWebView mWebView, Uri uri) {
        try {
            // The class literal ties this file to the script class at compile time; only the
            // factory method is looked up by name.
            Class<?> clazz = RedirectArtistMainScript.class;
            Method method = clazz.getMethod("getRedirectArtistMainScriptInstance", new Class[]{Activity.class, CommonWebView.class, Uri.class});
            method.setAccessible(true);
            // The factory result is cast to ScriptBase; a factory returning another type ends in
            // ClassCastException and a null return.
            return (ScriptBase) method.invoke(null, activity, mWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static ScriptBase getRedirectAlbumDetailScript(Activity activity, CommonWebView mWebView, Uri uri) {
        try {
            Class<?> clazz = RedirectAlbumDetailScript.class;
            Method method = clazz.getMethod("getRedirectAlbumDetailScriptInstance", new Class[]{Activity.class, CommonWebView.class, Uri.class});
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, mWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ScriptBase getRedirectMelteNorScript(Activity activity, CommonWebView mWebView, Uri uri) {
        try {
            Class<?> clazz = RedirectMelteNorScript.class;
            Method method = clazz.getMethod("getRedirectMelteNorScriptInstance", new Class[]{Activity.class, CommonWebView.class, Uri.class});
            method.setAccessible(true);
            return (ScriptBase) method.invoke(null, activity, mWebView, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The boolean comes from the target and says whether it acted; false also covers every failure
     * here.
     */
    public static boolean startMaterialCategory(Activity activity, Intent intent, Bundle bundle) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialCategory");
            Method method = clazz.getMethod("startActivityMaterialCategory", new Class[]{Activity.class, Intent.class, Bundle.class});
            method.setAccessible(true);
            Object result = method.invoke(null, activity, intent, bundle);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startMaterialsViewForResult(Fragment fragment, Intent intent, int requestCode) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.ActivityMaterialsView");
            Method method = clazz.getMethod("startActivityMaterialsViewForResult", new Class[]{Fragment.class, Intent.class, int.class});
            method.setAccessible(true);
            Object result = method.invoke(null, fragment, intent, requestCode);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startMaterialManagerPageForResult(Fragment fragment, Intent intent, int requestCode) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.manager.ActivityMaterialManagerPage");
            Method method = clazz.getMethod("startActivityMaterialManagerPageForResult", new Class[]{Fragment.class, Intent.class, int.class});
            method.setAccessible(true);
            Object result = method.invoke(null, fragment, intent, requestCode);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The class and method name are the same as in the fragment variant below. The Activity.class
     * entry in the parameter array is what selects this overload.
     */
    public static boolean startMaterialManagerForResult(Activity activity, Intent intent, int requestCode) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.manager.ActivityMaterialManager");
            Method method = clazz.getMethod("startActivityMaterialManagerForResult", new Class[]{Activity.class, Intent.class, int.class});
            method.setAccessible(true);
            Object result = method.invoke(null, activity, intent, requestCode);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startMaterialManagerForResultFromFragment(Fragment fragment, Intent intent, int requestCode) {
        try {
            Class<?> clazz = Class.forName("com.renvozo.meitupic.modularmaterialcenter.manager.ActivityMaterialManager");
            // Fragment.class selects the fragment overload of the same static method. If the
            // target declares only the Activity version, the lookup fails and this returns false.
            Method method = clazz.getMethod("startActivityMaterialManagerForResult", new Class[]{Fragment.class, Intent.class, int.class});
            method.setAccessible(true);
            Object result = method.invoke(null, fragment, intent, requestCode);
            return (boolean) result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
