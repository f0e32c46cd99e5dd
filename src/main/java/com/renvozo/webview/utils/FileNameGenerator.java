package com.renvozo.webview.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import com.renvozo.library.application.BaseApplication;

import java.io.File;

/**
 * Paths and names of the images that web pages save, take and share.
 */
public class FileNameGenerator {
    private static String sProviderAuthority;

    public static void setProviderAuthority(String authority) {
        sProviderAuthority = authority;
    }

    /** A new file in the app's cache folder for a picture a page asks for. */
    public static String generateImageCachePath() {
        File dir = new File(BaseApplication.getApplication().getCacheDir(), "webview");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /** A new file in the pictures folder for a picture the user keeps. */
    public static String generateImageSavePath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (dir == null) {
            dir = BaseApplication.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        dir = new File(dir, "Camera");
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /** The name a downloaded image is saved under: the MD5 of its URL, with its extension. */
    public static String generateImageSaveName(String url) {
        String ext = MimeExtension.of(url);
        return getCacheKey(url) + (TextUtils.isEmpty(ext) ? ".jpg" : "." + ext);
    }

    public static String getCacheKey(String url) {
        try {
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(String.valueOf(url).getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(String.valueOf(url).hashCode());
        }
    }

    public static Uri getUriForShareOthers(View view, File file) {
        return getUriForShareOthers(view.getContext(), file);
    }

    /** A content URI through the app's file provider when one is set, else a file URI. */
    public static Uri getUriForShareOthers(Context context, File file) {
        if (!TextUtils.isEmpty(sProviderAuthority)) {
            try {
                return FileProvider.getUriForFile(context, sProviderAuthority, file);
            } catch (IllegalArgumentException e) {
                Utils.w("FileNameGenerator", "file provider refused " + file);
            }
        }
        return Uri.fromFile(file);
    }

    private static class MimeExtension {
        static String of(String url) {
            String path = Uri.parse(String.valueOf(url)).getPath();
            if (path == null) return "";
            int dot = path.lastIndexOf('.');
            int slash = path.lastIndexOf('/');
            return dot > slash && path.length() - dot <= 5 ? path.substring(dot + 1) : "";
        }
    }
}
