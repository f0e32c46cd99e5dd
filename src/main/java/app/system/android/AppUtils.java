/*
 * Static Android helpers built on the BaseApplication instance: reading this app's version,
 * opening a file in another app through an ACTION_VIEW intent, checking whether a package is
 * installed and launching another app by package name. Most failures are absorbed: the version
 * getters fall back to 0 or an empty string, and openFile prints any exception instead of
 * throwing.
 */
package app.system.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;

import java.io.File;

import files.FileUtils;

/**
 * AppUtils
 */
public class AppUtils {
    /**
     * 版本号
     */
    public static int getVersionCode() {
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return 0;
        }
        return info.versionCode;
    }

    /**
     * 获取版本名
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        if (info == null) {
            return "";
        }
        return info.versionName;
    }

    /**
     * Any exception from the package manager is swallowed and yields null, which both version
     * getters turn into their fallback values.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo info = null;
        try {
            info = BaseApplication.getApplication().getPackageManager().
                    getPackageInfo(BaseApplication.getApplication().getPackageName(), 0);
        } catch (Exception e) {
        }
        return info;
    }

    public static void openFile(String filePath) {
        openFile(filePath, null);
    }

    /**
     * 打开文件
     */
    public static void openFile(String filePath, String authority) {
        try {
            // With no extension the MIME type stays empty; MimeTypeMap may also return null for an
            // unknown extension, and either value goes to setDataAndType as is.
            String extension = FileUtils.getFileExtension(filePath);
            String mimeType = "";
            if (!TextUtils.isEmpty(extension)) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(extension);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Both the device and the app's target SDK must be 24 or higher to take the content
            // Uri path, since file Uris may not be exposed to other apps from target 24 on.
            if (Build.VERSION.SDK_INT >= 24 && BaseApplication.getApplication().getApplicationInfo().targetSdkVersion >= 24) {
                // setFlags replaces all flags, so it must run before addFlags or the new-task flag
                // would be lost.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // started from the application context, so a new task is needed here as well
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //provider authorities
                if (TextUtils.isEmpty(authority)) {
                    // The default is the package name plus .fileProvider, so package a.b gives
                    // a.b.fileProvider; it must match a provider declared in the manifest.
                    authority = BaseApplication.getApplication().getPackageName() + ".fileProvider";
                }
                // Throws IllegalArgumentException for a file outside the provider's configured
                // paths, which the catch below prints.
                Uri contentUri = FileProvider.getUriForFile(BaseApplication.getApplication(), authority, new File(filePath));
                intent.setDataAndType(contentUri, mimeType);
            } else {
                intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            BaseApplication.getApplication().startActivity(intent);
        } catch (Exception e) {
            Debug.printStackTrace(e);
        }
    }

    /**
     * 判断pkgName包名的应用是否已经安装到本地
     */
    public static boolean isPackageInstalled(String pkgName) {
        // Only NameNotFoundException is caught; any other failure from the package manager reaches
        // the caller.
        boolean installed = true;
        PackageInfo packageInfo = null;
        try {
            packageInfo = BaseApplication.getApplication().getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            installed = false;
        }
        return installed;
    }

    /**
     * @param context            Your caller's context. With that, we could fetch correct
     *                           PackageManager.
     * @param destinationAppName the name of the destination app
     */
    public static boolean launchApp(Context context, final String destinationAppName) {

        if (context == null) {
            Debug.debug("launch App context is null");
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        // Null when the package is not installed or has no launcher activity, which ends in false
        // after logging.
        Intent intent = packageManager.getLaunchIntentForPackage(destinationAppName);
        if (intent != null) {
            context.startActivity(intent);
            return true;
        } else {
            Debug.debug("launch App, the get Intent is null. Make sure the app has installed.");
        }
        return false;
    }
}
