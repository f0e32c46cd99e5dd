/*
 * Static helpers shared by the web container: tagged logging, a main-thread toast, permission and
 * package lookups, APK detection and install, opening a market page, a user-agent tag, language
 * strings and file MD5. Every log tag gets the MTWebView- prefix; d and i write only when
 * CommonWebView.isWriteLog is true, while w and e always write. Helpers that take no context from
 * the caller use the application from BaseApplication and do nothing, or return 0, when it is
 * null.
 */
package com.renvozo.webview.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Logging, permission, package and language helpers of the web container.
 */
public class Utils {
    private static final String TAG_PREFIX = "MTWebView-";

    public static boolean isDebug() {
        return CommonWebView.isWriteLog();
    }

    /**
     * Debug and info lines go out only when isDebug is true; msg passes through String.valueOf, so
     * null logs as the text null.
     */
    public static void d(String tag, String msg) {
        if (isDebug()) Log.d(TAG_PREFIX + tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (isDebug()) Log.i(TAG_PREFIX + tag, String.valueOf(msg));
    }

    /**
     * Warnings and errors are logged whatever isDebug says.
     */
    public static void w(String tag, String msg) {
        Log.w(TAG_PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(TAG_PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(TAG_PREFIX + tag, String.valueOf(msg), tr);
    }

    /** Shows a short toast on the main thread. */
    public static void showToast(final String text) {
        final Context context = BaseApplication.getApplication();
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // Always posted, even from the main thread, so the toast shows after the current work
        // finishes.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
    }

    public static boolean checkPermission(Context context, String permission) {
        return context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Storage permissions are only asked for below Android 10; later versions pass. */
    public static boolean checkPermissionLowerThanP(Context context, String permission) {
        // Above P this returns true without checking; on P and lower the permission must be
        // granted.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P || checkPermission(context, permission);
    }

    public static boolean isApkFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Only the URL's path is tested, case-insensitively, so a query such as ?f=a.apk does not
        // count.
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".apk");
    }

    /**
     * Any one sign is enough: the URL path, the APK MIME type in any case, or .apk anywhere in the
     * content disposition.
     */
    public static boolean isApkFile(String url, String contentDisposition, String mimetype) {
        return isApkFile(url)
                || "application/vnd.android.package-archive".equalsIgnoreCase(mimetype)
                || (contentDisposition != null && contentDisposition.toLowerCase(Locale.ROOT).contains(".apk"));
    }

    /** Opens the app's page in a market app, else in the browser. */
    public static void startAppMarket(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return;
        }
        // Tries a market: URI first; with no app for it the same id goes to the store's web page,
        // and when that fails too only a warning is logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignore) {
                w("Utils", "no market or browser for " + packageName);
            }
        }
    }

    /** Version code of an installed package, 0 when it is not installed. */
    public static int getAppVersionCode(String packageName) {
        Context context = BaseApplication.getApplication();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return 0;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // A package that is not installed gives 0, as do a null context and an empty name.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static CharSequence getApplicationLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager());
    }

    /** The user-agent tag: app package, version and page language. */
    public static String getMeituUATag(Context context, String language) {
        // A lookup failure leaves version empty; with a null context both package and version are
        // empty, giving e.g. MTWebView// lang/en.
        String version = "";
        String pkg = context == null ? "" : context.getPackageName();
        try {
            if (context != null) {
                version = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return "MTWebView/" + pkg + "/" + version + " lang/" + language;
    }

    /** The language of the device as the web pages take it, e.g. "zh-Hans", "en". */
    public static String getHttpLangParam() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        // Chinese is split by country: CN and SG give zh-Hans, any other country, including none,
        // gives zh-Hant; other languages return the bare code, e.g. en for en_US.
        if ("zh".equals(lang)) {
            String country = locale.getCountry();
            return "CN".equals(country) || "SG".equals(country) ? "zh-Hans" : "zh-Hant";
        }
        return lang;
    }

    public static String getCurrentIso639LanguageStr() {
        return Locale.getDefault().getLanguage();
    }

    /** MD5 of the file's bytes in lower-case hex, null when it cannot be read. */
    public static String getMd5ByFile(File file) {
        // Reads 8 KB at a time so the file is never held whole; each digest byte becomes two hex
        // digits, 32 characters in all, and any failure, including a missing file, returns null.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Hands the APK at path to the system installer. */
    public static void installOrUpdateApk(String path) {
        Context context = BaseApplication.getApplication();
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FileNameGenerator gives a provider content URI when an authority is set, else a file
        // URI; GRANT_READ lets the installer open the content URI.
        intent.setDataAndType(FileNameGenerator.getUriForShareOthers(context, new File(path)),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            w("Utils", "no installer for " + path);
        }
    }
}
