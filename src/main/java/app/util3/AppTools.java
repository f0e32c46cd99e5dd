/*
 * Static helpers for an Android app: building child views from resource names, package and version
 * lookups, choosing a download directory, detecting first run or upgrade from SharedPreferences,
 * opening app store pages, and showing CommonAlertDialog variants. Most lookups resolve resources
 * or packages by name at runtime and turn a miss into 0, -1, null or false instead of throwing.
 * The version state is computed once per process and cached in a volatile field. Computing it also
 * writes version codes to the preferences and to AppVersion, so only the first call has those side
 * effects. The dialog helpers add a button only when its text is non-empty (showTwoButtonDialog
 * always adds the positive one) and choose between builder styles 1 and 2.
 */
package app.util3;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.common.AppLocalConfig;
import com.renvozo.gdpr.RegionUtils;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.pug.core.PugLog;

import java.lang.reflect.Field;

import app.shared.AppVersion;
import storage.StorageUtil;
import download.DownloadHelper2;

public class AppTools {

    /**
     * Each entry becomes one child appended to container in array order; entries whose layout name
     * does not resolve are skipped, and a view id name that names no view in the layout leaves the
     * child as inflated.
     */
    public static void inflateLayouts(Context context, ViewGroup container, String[] layoutTypes) {
        // Returns before using context when there is nothing to add.
        if (container == null || layoutTypes == null || layoutTypes.length == 0) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        for (int i = 0; i < layoutTypes.length; i++) {
            // entry format: "layoutName,viewIdName,visible" or just "layoutName"
            String layoutCls = "";
            String idType = "";
            boolean visible = false;

            // Only an entry with exactly three comma-separated parts is read as name, id and flag.
            // Any other count uses the whole entry as the layout name: "item_a,title" becomes a
            // layout named "item_a,title", which does not resolve and is skipped.
            String[] params = layoutTypes[i].split(",");
            if (params.length == 3) {
                layoutCls = params[0];
                idType = params[1];
                // Boolean.valueOf gives true only for "true" in any letter case; any other text, "
                // true" with a space included, hides the view.
                visible = Boolean.valueOf(params[2]);
            } else {
                layoutCls = layoutTypes[i];
            }

            int layoutId = getLayoutResId(context, layoutCls);
            if (layoutId == 0) {
                continue;
            }

            // Inflated with attachToRoot false so the container's layout params apply, and addView
            // below performs the only attach.
            View childView = inflater.inflate(layoutId, container, false);

            if (!TextUtils.isEmpty(idType)) {
                int viewId = getIdResId(context, idType);
                View childLayoutItem = childView.findViewById(viewId);
                if (childLayoutItem != null) {
                    // false maps to GONE rather than INVISIBLE, so the hidden view takes up no
                    // space.
                    if (visible) {
                        childLayoutItem.setVisibility(View.VISIBLE);
                    } else {
                        childLayoutItem.setVisibility(View.GONE);
                    }
                }
            }
            container.addView(childView);
        }
    }

    /**
     * getIdentifier searches this app's own package; 0 means the name is empty, context is null or
     * nothing matched.
     */
    public static int getIdResId(Context context, String idType) {
        if (context != null && !TextUtils.isEmpty(idType)) {
            return context.getResources().getIdentifier(idType, "id", context.getPackageName());
        }

        return 0;
    }

    public static int getLayoutResId(Context context, String layoutCls) {
        if (context != null && !TextUtils.isEmpty(layoutCls)) {
            return context.getResources().getIdentifier(layoutCls, "layout", context.getPackageName());
        }

        return 0;
    }

    public static int getArrayResId(Context context, String arrayCls) {
        if (context != null && !TextUtils.isEmpty(arrayCls)) {
            return context.getResources().getIdentifier(arrayCls, "array", context.getPackageName());
        }
        return 0;
    }

    /**
     * @return 0 not found, else return versionCode
     */
    public static int getPackageVersionCode(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    /**
     * Returns -1 rather than 0 when the app's own package lookup fails, unlike
     * getPackageVersionCode.
     */
    public static int getAppVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        int code = -1;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Same lookup as getPackageVersionCode, but reports 1 or 0 instead of a version.
     */
    public static int isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo != null ? 1 : 0;
    }

    /**
     * An empty config value and the NONE region code both become null, so callers need only a null
     * check.
     */
    public static String getAppCountryCode() {
        String countryCode = AppLocalConfig.app_country_code.getConfigOption();

        return (TextUtils.isEmpty(countryCode) || countryCode.equals(RegionUtils.COUNTRY.NONE.getCode())) ? null : countryCode;
    }

    // falls back to the app cache directory when there is no usable sdcard
    public static String getDownloadPath() {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        // The public Downloads path is computed first and is replaced by the cache directory when
        // StorageUtil reports too little space.
        if (!StorageUtil.hasEnoughSpace(10240)) {
            // Concatenating with "" turns the File into its path string.
            path = "" + BaseApplication.getApplication().getCacheDir();
            PugLog.recordMessage("AppTools", "AppTools.getDownloadPath\u2014\u2014no sdcard, download to ram");
        }
        return path;
    }

    /**
     * -1 not yet checked, 0 normal launch, 1 first run, 2 version changed; once set, the value
     * stays for the process.
     */
    private static volatile int versionState = -1;

    public static boolean isFirstRun() {
        return checkVersionState() == 1;
    }

    public static boolean isUpgraded() {
        return checkVersionState() == 2;
    }

    public static boolean isOverseas() {
        return AppConfig.isGoogleChannel() && !RegionUtils.INSTANCE.isChina();
    }

    /**
     * Example with versionCode 100 on first install: isFirstRun is true, so isFirstRun=false,
     * lastVersionCode=100 and versioncode=100 are stored and the state is 1. The next launch on
     * 100 gives 0 and reads lastVersionCode back. After updating to 101, versioncode 100 differs,
     * so lastVersionCode=100 and versioncode=101 are stored and the state is 2. The launch after
     * that gives 0 again.
     */
    public static int checkVersionState() {
        if (versionState == -1) {
            try {
                Context context = BaseApplication.getApplication();

                SharedPreferences sp = context.getSharedPreferences("software_information", Context.MODE_PRIVATE);
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                int currentVersion = pi.versionCode;
                // "versioncode" holds the version seen at the previous check, and
                // "lastVersionCode" holds the version in use before the most recent change.
                int lastVersionCode = sp.getInt("versioncode", 0);
                if (sp.getBoolean("isFirstRun", true)) {
                    sp.edit().putBoolean("isFirstRun", false).apply();
                    sp.edit().putInt("lastVersionCode", currentVersion).apply();
                    sp.edit().putInt("versioncode", currentVersion).apply();
                    AppVersion.lastVersionCode = AppVersion.currentVersionCode = currentVersion;
                    versionState = 1;
                } else if (lastVersionCode != currentVersion) {
                    sp.edit().putInt("lastVersionCode", lastVersionCode).apply();
                    sp.edit().putInt("versioncode", currentVersion).apply();
                    AppVersion.lastVersionCode = lastVersionCode;
                    AppVersion.currentVersionCode = currentVersion;
                    versionState = 2;
                } else {
                    AppVersion.lastVersionCode = sp.getInt("lastVersionCode", 0);
                    AppVersion.currentVersionCode = currentVersion;
                    versionState = 0;
                }
            } catch (Exception e) {
                PugLog.recordThrowable("AppTools", e);
                versionState = 0;
            }
        }
        return versionState;
    }

    /**
     * Opens this app's detail page in the store package named below, but only when that package is
     * installed at versionCode 3100 or newer. It returns false when the package is missing, is too
     * old or fails to launch.
     */
    public static boolean openVivoAppStore(Context applicationContext) {
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, so that case ends
            // in the catch and returns false.
            PackageInfo packageInfo = applicationContext.getPackageManager().getPackageInfo("com.bbk.appstore", PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                return false;
            }
            if (packageInfo.versionCode < 3100) {
                return false;
            }
            Intent intent = new Intent();
            intent.setData(Uri.parse("vivomarket://details?id=" + applicationContext.getPackageName() + "&th_name=self_update"));
            intent.setPackage("com.bbk.appstore");
            // NEW_TASK is required when the context is the application context, since it has no
            // task to launch into.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            applicationContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Uses reflection to set the field "mShowing", declared in the dialog's direct superclass, to
     * !stop: stop true marks the dialog as not showing and false as showing. Each reflective
     * failure is logged and leaves the field unchanged.
     */
    public static void setDialogShowing(DialogInterface dialog, boolean stop) {
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, !stop);
        } catch (SecurityException e) {
            PugLog.recordThrowable("AppTools", e);
        } catch (IllegalArgumentException e) {
            PugLog.recordThrowable("AppTools", e);
        } catch (NoSuchFieldException e) {
            PugLog.recordThrowable("AppTools", e);
        } catch (IllegalAccessException e) {
            PugLog.recordThrowable("AppTools", e);
        }
    }

    /**
     * Style 1 when fullscreen, 2 otherwise. The tag and cancel listener are set only when
     * non-null, and the dialog is already shown when it is returned.
     */
    public static Dialog showAlertDialog(Context context, String title, String msg, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener, Object tag, boolean fullscreen) {
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(context);
        builder.setTitle(title).setMessage(msg);
        if (tag != null) {
            builder.setTag(tag);
        }
        if (!TextUtils.isEmpty(negativeText))
            builder.setNegativeButton(negativeText, negativeListener);
        if (!TextUtils.isEmpty(positiveText))
            builder.setPositiveButton(positiveText, positiveListener);
        CommonAlertDialog dialog = fullscreen ? builder.createWithStyle(1) : builder.createWithStyle(2);
        if (cancelListener != null)
            dialog.setOnCancelListener(cancelListener);
        dialog.show();

        return dialog;
    }

    /**
     * Delegates with no tag, so the returned dialog has already been shown.
     */
    public static Dialog createAlertDialog(Context context, String title, String msg, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener, boolean fullscreen) {
        return showAlertDialog(context, title, msg, positiveText, positiveListener, negativeText, negativeListener, cancelListener, null, fullscreen);
    }

    /**
     * Always uses the non-fullscreen style 2.
     */
    public static void showConfirmDialog(Context context, String title, String msg, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        showDialog(context, title, msg, positiveText, positiveListener, negativeText, negativeListener, false);
    }

    /**
     * Unlike showAlertDialog, it sets no cancel listener or tag and returns nothing.
     */
    public static void showDialog(Context context, String title, String msg, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener, boolean fullscreen) {
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(context);
        builder.setTitle(title).setMessage(msg);
        if (!TextUtils.isEmpty(negativeText))
            builder.setNegativeButton(negativeText, negativeListener);
        if (!TextUtils.isEmpty(positiveText))
            builder.setPositiveButton(positiveText, positiveListener);
        if (fullscreen)
            builder.createWithStyle(1).show();
        else
            builder.createWithStyle(2).show();
    }

    /**
     * The positive button is added even with empty text. With no negative text the dialog has one
     * button and uses style 1; otherwise it uses style 2. The close button is hidden either way.
     */
    public static CommonAlertDialog showTwoButtonDialog(Context context, String title, String msg, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(context);
        builder.setMessage(msg).setPositiveButton(positiveText, positiveListener);
        if (!TextUtils.isEmpty(negativeText))
            builder.setNegativeButton(negativeText, negativeListener);
        builder.setTitle(title);
        builder.setShowCloseButton(false);
        CommonAlertDialog dialog = TextUtils.isEmpty(negativeText) ? builder.createWithStyle(1) : builder.createWithStyle(2);
        dialog.show();

        return dialog;
    }

    /**
     * Returns 1 when DownloadHelper2.startDownload reports true, otherwise -1.
     */
    @Deprecated
    public static int checkInstallState(Context context, String packageName, String pkgUrl, String title) {
        int state = -1;
        if (DownloadHelper2.startDownload(context, packageName, false, true, title)) {
            state = 1;
        }
        return state;
    }

    /**
     * Tries the Google Play app's URL handler activity with a market: URI. Any exception,
     * including the one caused by a null launch intent when Play is not installed, falls back to
     * an https view intent that a browser can handle.
     */
    public static void openInMarket(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent openMarketIntent = packageManager.getLaunchIntentForPackage("com.android.vending");
            openMarketIntent.setComponent(new ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
            openMarketIntent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(openMarketIntent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                context.startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

}
