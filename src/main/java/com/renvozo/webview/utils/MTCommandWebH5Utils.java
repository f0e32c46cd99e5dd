/*
 * Keeps local H5 modules, the pages' key-value storage and a host white list for the web
 * container. Each module is a zip in the assets, unpacked into files/H5/<name>, and a sibling
 * <name>.unzipped file marks a finished unpack. checkModularUpdateIfNeed decides by that marker,
 * while getAbsoluteIndexPath decides only by whether the index file exists. Key values live in one
 * private SharedPreferences file. isWhiteListHost accepts file URLs, the safe-domain register and
 * the extra host list including subdomains.
 */
package com.renvozo.webview.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonSafeDomainRegister;
import com.renvozo.webview.core.CommonWebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Local H5 modules (zips shipped in the assets, unpacked into the app's files), the pages' key-value
 * storage and the host white list.
 */
public class MTCommandWebH5Utils {
    /**
     * Statuses passed to IOnWebViewModularUncompressListener: zipping is reported before the
     * background unpack starts, then success or failed once it ends.
     */
    public static final int MODULAR_UNCOMPRESS_ZIPPING = 1003;
    public static final int MODULAR_UNCOMPRESS_SUCCESS = 1004;
    public static final int MODULAR_UNCOMPRESS_FAILED = 1005;

    private static final String STORAGE = "mt_webview_local_storage";

    public interface IOnWebViewModularUncompressListener {
        void onWebViewModularUncompressStatusChange(int status, boolean isClearCache);
    }

    private static Context context() {
        return BaseApplication.getApplication();
    }

    /** The folder of an unpacked module; with an empty name, the folder that holds the modules. */
    public static String getH5ModularPath(String modular) {
        File root = new File(context().getFilesDir(), "H5");
        return TextUtils.isEmpty(modular) ? root.getAbsolutePath() : new File(root, modular).getAbsolutePath();
    }

    /** The index file of a module, unpacking it from the assets first; null when it is not there. */
    public static String getAbsoluteIndexPath(String modular, String indexRelativePath) {
        if (TextUtils.isEmpty(modular) || indexRelativePath == null) {
            return null;
        }
        // Only the index file's presence is checked here, not the marker, and a missing index
        // triggers an unpack from the default asset h5/<modular>.zip.
        File index = new File(getH5ModularPath(modular), indexRelativePath);
        if (!index.exists()) {
            unzipModular(modular, null);
        }
        // Checked again after unpacking, so a missing asset or a zip without this index gives
        // null.
        return index.exists() ? index.getAbsolutePath() : null;
    }

    /**
     * Unpacks the module when it is not unpacked yet and tells the listener: zipping, then success
     * or failure.
     */
    public static void checkModularUpdateIfNeed(final String moduleUrl, final String moduleName,
                                                final IOnWebViewModularUncompressListener listener) {
        // The folder name is the URL path's last segment without .zip, e.g. a path ending in
        // /a/shop.zip gives shop.
        final String modular = moduleFolder(moduleUrl);
        // An existing marker reports success at once, on the caller's thread, with isClearCache
        // false.
        if (unzippedMarker(modular).exists()) {
            listener.onWebViewModularUncompressStatusChange(MODULAR_UNCOMPRESS_SUCCESS, false);
            return;
        }
        listener.onWebViewModularUncompressStatusChange(MODULAR_UNCOMPRESS_ZIPPING, false);
        // The unpack runs on a new thread, so the final status reaches the listener on that
        // thread; isClearCache is true only after a successful unpack.
        new Thread(() -> {
            boolean ok = unzipModular(modular, moduleName);
            listener.onWebViewModularUncompressStatusChange(
                    ok ? MODULAR_UNCOMPRESS_SUCCESS : MODULAR_UNCOMPRESS_FAILED, ok);
        }, "CommonWebView-unzipModular").start();
    }

    private static String moduleFolder(String moduleUrl) {
        String path = Uri.parse(moduleUrl).getPath();
        // When the URL has no path, the whole string is taken as the name.
        String name = path == null ? moduleUrl : new File(path).getName();
        return name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
    }

    /** Created beside the module's folder once an unpack has finished. */
    private static File unzippedMarker(String modular) {
        return new File(getH5ModularPath(modular) + ".unzipped");
    }

    /** Unpacks assets "assetPath" (default "h5/<modular>.zip") into the module's folder. */
    private static boolean unzipModular(String modular, String assetPath) {
        String asset = TextUtils.isEmpty(assetPath) ? "h5/" + modular + ".zip" : assetPath;
        File target = new File(getH5ModularPath(modular));
        File done = unzippedMarker(modular);
        // The marker is removed first, so an unpack that throws partway leaves no marker and the
        // next check unpacks again.
        done.delete();
        try (InputStream in = context().getAssets().open(asset); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                // Skips any entry whose canonical path does not begin with the module folder's
                // path, such as one named ../x.
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath())) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are made here since a file entry can come before, or without, its
                // directory entry.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            // The marker is created only after every entry has been written.
            done.createNewFile();
            return true;
        } catch (Exception e) {
            Utils.w("MTCommandWebH5Utils", "unzip " + asset + " failed: " + e);
            return false;
        }
    }

    public static String getKeyValueFromFile(String key) {
        if (key == null) {
            return null;
        }
        // A missing key gives null, and a null key is refused before the lookup.
        return context().getSharedPreferences(STORAGE, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveKeyValue2File(String key, String value) {
        if (key == null) {
            return;
        }
        SharedPreferences.Editor editor = context().getSharedPreferences(STORAGE, Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so the value is stored by the time this returns.
        editor.putString(key, value).commit();
    }

    /**
     * True when the text parses as a JSON object or, failing that, as a JSON array; null gives
     * false.
     */
    public static boolean isJSONValid(String text) {
        if (text == null) {
            return false;
        }
        try {
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            try {
                new JSONArray(text);
                return true;
            } catch (Exception e1) {
                return false;
            }
        }
    }

    /** Local files, the app's safe domains and the extra white list may use the restricted commands. */
    public static boolean isWhiteListHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme())) {
            return true;
        }
        // After the file scheme, the safe-domain register is asked with the full URL, then each
        // extra host matches exactly or as a parent domain: b.com admits a.b.com but not ab.com.
        if (CommonSafeDomainRegister.getInstance().isSafeUrl(url)) {
            return true;
        }
        String host = uri.getHost();
        List<String> extra = CommonWebView.getExtraHostWhiteList();
        if (host != null && extra != null) {
            for (String allowed : extra) {
                if (host.equals(allowed) || host.endsWith("." + allowed)) {
                    return true;
                }
            }
        }
        return false;
    }
}
