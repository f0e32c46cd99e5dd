/*
 * Wraps lookups around the running app's package and the platform package manager. It covers the
 * app's package name, package names cut from class names, the FileProvider authority and file URIs
 * for share intents, string resources looked up by name, installed-package checks, and whether
 * image items carry a usable source. Most lookups swallow failures and return an empty string,
 * null or false instead of throwing.
 */
package app.util5;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.renvozo.libmtsns.framwork.i.ImageItem;
import com.renvozo.libmtsns.framwork.i.PlatformConfig;

import java.io.File;
import java.util.List;

public class PackageUtil {

    /**
     * Returns null when the package manager does not know the app's own package.
     */
    private static PackageInfo getPackageInfo2(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return pi;
    }

    /**
     * Returns an empty string rather than null when the package info is unavailable.
     */
    public static String getPackageName(Context context) {
        PackageInfo pi = getPackageInfo2(context);
        if (pi == null) {
            return "";
        }
        return pi.packageName;
    }

    /**
     * "a.b.C" gives "a.b". A class in the default package has no dot and gives null.
     */
    public static String getClassPackage(Class<?> clz) {
        String className = clz.getName();
        int idx = className.lastIndexOf('.');
        if (idx != -1) {
            return className.substring(0, idx);
        }
        return null;
    }

    // Package three levels above the class name of PlatformConfig
    public static String getLibraryRootPackage() {
        // Each step drops the last dot-separated segment, so "a.b.c.d.E" gives "a.b". A name with
        // fewer than three dots gives null.
        Class<?> clz = PlatformConfig.class;
        String className = clz.getName();
        int idx = className.lastIndexOf('.');
        if (idx != -1) {
            className = className.substring(0, idx);
            idx = className.lastIndexOf('.');
            if (idx != -1) {
                className = className.substring(0, idx);
                idx = className.lastIndexOf('.');
                if (idx != -1) {
                    className = className.substring(0, idx);
                    return className;
                }
            }
        }
        return null;
    }

    /**
     * The authority is the app package plus ".libmtsns". FileProvider.getUriForFile fails unless a
     * provider with this authority is declared for the app. A null context gives an empty string.
     */
    public static String getFileProviderAuthority(Context context) {
        if (context == null)
            return "";

        return context.getPackageName() + ".libmtsns";
    }

    public static String getResourceString(Context context, String key) {
        if (context == null || TextUtils.isEmpty(key)) {
            return null;
        }
        final Resources r = context.getResources();
        String value = null;
        try {
            // getIdentifier returns 0 for an unknown name. getString(0) then throws, and that
            // lands in the catch below.
            int id = r.getIdentifier(key, "string", getPackageName(context));
            value = r.getString(id);
        } catch (Exception e) {
            // Only "app_name" has a fallback, the application label from the package manager. A
            // failed lookup or cast there gives null.
            if ("app_name".equals(key)) {
                try {
                    value = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
                } catch (Exception e1) {
                    value = null;
                }
            } else {
                value = null;
            }
        }
        return value;
    }

    public static Uri getFileUri(Context context, Intent intent, File file) {
        Uri localFileUri;
        if (Build.VERSION.SDK_INT >= 24) {
            if (intent != null) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            localFileUri = FileProvider.getUriForFile(context, getFileProviderAuthority(context), file);
            // The intent is optional. When present, the URI is attached as EXTRA_STREAM.
            if (intent != null) {
                intent.putExtra(Intent.EXTRA_STREAM, localFileUri);
            }
        } else {
            localFileUri = Uri.fromFile(file);
            if (intent != null) {
                intent.putExtra(Intent.EXTRA_STREAM, localFileUri);
            }
        }
        return localFileUri;
    }

    /**
     * Encodes installation as 1 when installed and 0 when not.
     */
    public static int getPackageFlag(Context context, String packageName) {
        return isPackageInstalled(context, packageName) ? 1 : 0;
    }

    public static boolean isBitmapUsable(Bitmap b) {
        return b != null && !b.isRecycled();
    }

    /**
     * True when the item has a URI with a non-empty path or a bitmap that is not recycled. The
     * item itself must not be null.
     */
    public static boolean hasImageSource(ImageItem item) {
        return (item.uri == null || TextUtils.isEmpty(item.uri.getPath())) && (item.bitmap == null || item.bitmap.isRecycled()) ? false : true;
    }

    public static boolean anyHasImageSource(List<ImageItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        for (ImageItem item : items) {
            if (hasImageSource(item)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Any failure, including an unknown package, counts as not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
        }

        return packageInfo != null;
    }

}
