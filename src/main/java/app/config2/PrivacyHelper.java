/*
 * Reports whether location permission is granted and whether the user accepted the privacy
 * agreement, logging each answer through PugLog. The agreement flag is cached in agreedValue and
 * agreedLoaded. getPrivacyAgreed reads preferences once, so refreshPrivacyAgreed must be called
 * after the stored flag changes to update the cache.
 */
package app.config2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.pug.core.PugLog;

import app.prefs.PreferenceUtils;

public class PrivacyHelper {

    public static boolean agreedValue;
    public static boolean agreedLoaded;

    /**
     * Either coarse or fine location counts as granted. From API 23, ContextCompat checks the
     * runtime grant. Below it, PermissionChecker is asked with this process's pid, uid and package
     * name.
     */
    public static boolean isLocationPermissionAgreed() {
        Context context = BaseApplication.getApplication();
        boolean result = false;
        int buildInt = Build.VERSION.SDK_INT;
        if (buildInt >= 23) {
            result = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // API 23 is always reported as not granted
            if (buildInt == 23) {
                result = false;
            }
        } else {
            if ((PermissionChecker.checkPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Process.myPid(), Process.myUid(),
                    context.getPackageName())
                    == PermissionChecker.PERMISSION_GRANTED)
                    || (PermissionChecker.checkPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Process.myPid(), Process.myUid(),
                    context.getPackageName())
                    == PermissionChecker.PERMISSION_GRANTED)) {
                result = true;
            }
        }

        PugLog.recordLevel1("PrivacyHelper", "isUserAgreeLocationPermission:result:" + result);
        return result;
    }

    /**
     * Reads the stored flag on every call, with false passed as the default, and bypasses the
     * cache.
     */
    public static boolean isPrivacyAgreed() {
        boolean isAgree = PreferenceUtils.getBoolean4(BaseApplication.getBaseApplication(), "sp_user_agreement_key", false);
        PugLog.recordLevel1("PrivacyHelper", "isUserAgreePrivacyAgreement:" + isAgree);
        return isAgree;
    }

    /**
     * The first call loads the flag through refreshPrivacyAgreed. Later calls return the cached
     * value even if the stored flag has since changed.
     */
    public static boolean getPrivacyAgreed() {
        if (!agreedLoaded) {
            return refreshPrivacyAgreed();
        } else {
            return agreedValue;
        }
    }

    public static boolean refreshPrivacyAgreed() {
        agreedValue = isPrivacyAgreed();
        agreedLoaded = true;
        return agreedValue;
    }
}
