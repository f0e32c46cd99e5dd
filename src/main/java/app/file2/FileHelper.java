/*
 * Provides logging shortcuts and two file helpers. openFile asks the system to view a local file,
 * with a MIME type guessed from its extension. isApkUrl checks whether a URL's guessed file name
 * ends in .apk.
 */
package app.file2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;

public class FileHelper {

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);


    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);


    }

    public static void openFile(Context c, String filePath) {
        try {
            String fileName = filePath;
            String extension = FileNameUtils.getFileExtension(fileName);
            String mime = "";
            if (!TextUtils.isEmpty(extension)) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // "/sdcard/a.pdf" gives extension "pdf"; an unknown extension yields null, and a
                // path with no extension keeps mime as the empty string.
                mime = mimeTypeMap.getMimeTypeFromExtension(extension);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(filePath);
            intent.setDataAndType(Uri.fromFile(file), mime);
            // Needed when c is not an Activity, since starting an activity from another context
            // requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static boolean isApkUrl(String url) {
        boolean isApk = false;
        if (!TextUtils.isEmpty(url)) {
            // With null disposition and MIME the name comes from the URL path, and lowercasing
            // makes ".../App.APK" count too.
            String extend = URLUtil.guessFileName(url, null, null);
            if (!TextUtils.isEmpty(extend) && extend.toLowerCase().endsWith(".apk")) {
                isApk = true;
            }
        }
        return isApk;
    }
}
