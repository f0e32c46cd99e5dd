/*
 * Queues an APK download with the system DownloadManager. The file is saved into the public
 * Downloads directory, and its path is recorded in Prefs under key.apk.path. The notification
 * stays visible after completion with an install hint. When exitAfterDownload is set, the process
 * exits right after queuing.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.toolcollection.videoeditor.App;
import com.renvozo.toolcollection.videoeditor.R;
import prefs.Prefs;

import java.io.File;

public class ApkDownloadTask implements Runnable {

    private static final String TAG = ApkDownloadTask.class.getSimpleName();

    private final String apkUrl;
    private final boolean exitAfterDownload;

    public ApkDownloadTask(String apkUrl, boolean exitAfterDownload) {
        this.apkUrl = apkUrl;
        this.exitAfterDownload = exitAfterDownload;
    }

    @Override
    public void run() {
        // A null or empty URL returns before anything is written to Prefs or queued.
        if (TextUtils.isEmpty(apkUrl)) {
            return;
        }

        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(apkUrl));
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        Context context = App.getInstance();

        String[] segments = apkUrl.split("/");
        String apkFilename;
        // The last path segment is used only if it ends in .apk, e.g. .../files/app-v2.apk gives
        // app-v2.apk, while .../download?id=3 or app.apk?x=1 fall back to measureTool.apk; an
        // empty split result also falls back.
        if (segments.length <= 0 || !(apkFilename = segments[segments.length - 1]).endsWith(".apk")) {
            apkFilename = "measureTool.apk";
        }
        File defaultDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (defaultDownloadDir == null) {
            defaultDownloadDir = Environment.getExternalStorageDirectory();
        }
        File apkFile = new File(defaultDownloadDir, apkFilename);

        // The path is saved before the request is queued, and it is saved even when
        // DownloadManager turns out to be unavailable below.
        Prefs.putString("key.apk.path", apkFile.getAbsolutePath());

        // Deleting a file of the same name first keeps the saved path from pointing at an older
        // APK.
        if (apkFile.exists()) {
            if (!apkFile.delete()) {
                Log.e(TAG, "run()-> delete old apk fail");
            }
        }

        downloadRequest.setDestinationUri(Uri.fromFile(apkFile));

        Resources res = context.getResources();
        downloadRequest.setTitle(res.getString(R.string.downloading) + res.getString(com.renvozo.pug.R.string.app_name));
        downloadRequest.setDescription(res.getString(R.string.download_complete_click_install));
        downloadRequest.setMimeType("application/vnd.android.package-archive");

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            downloadManager.enqueue(downloadRequest);
        }

        // The exit happens right after enqueue, not when the download finishes, because the
        // download itself runs in the system service.
        if (exitAfterDownload) {
            System.exit(0);
        }
    }
}
