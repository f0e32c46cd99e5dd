/*
 * Downloads a file, usually an APK, through the system DownloadManager into the public Downloads
 * directory, then checks its MD5 and opens it. Before enqueueDownload hands the request to the
 * system, startDownload filters out duplicates, missing storage, an app that is already installed,
 * a cached file and the lack of Wi-Fi. Each system download id is mapped to its URL and local path
 * in maps shared with DownloadTaskRegistry. A Timer polls the system every second, keeps a
 * percentage per URL and posts DownloadProgressEvent until the download succeeds or fails, with -1
 * meaning failed.
 */
package download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.meltenor.module.ModuleUtils;
import com.renvozo.pug.core.PugLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.file2.FileHelper;
import com.renvozo.scheme.download.DownloadTaskRegistry;
import app.system.android.AppUtils;
import crash.CrashReporter;
import events.EventDispatcher;
import toast.ToastUtil;
import files.FileUtils;
import storage.StorageUtil;
import utils.NetworkUtils;

public class DownloadHelper2 {

    private static final String TAG = "DownloadHelper";
    /**
     * Both maps are the same objects as those in DownloadTaskRegistry, so entries made here are
     * visible there. A URL among downloadUrls' values counts as in progress.
     */
    private static ConcurrentHashMap<Long, String> downloadUrls = DownloadTaskRegistry.downloadNames;
    private static ConcurrentHashMap<Long, String> downloadPaths = DownloadTaskRegistry.downloadPaths;

    /**
     * Latest percentage per URL, written by the polling timer. The entry is removed on success or
     * failure, after which getProgress reports -1.
     */
    private static ConcurrentHashMap<String, Integer> downloadProgress = new ConcurrentHashMap<>();

    /**
     * Download url and save to public Download directory.
     * Then open saved file or install apk if file type is apk.
     *
     * @param md5             The expected md5 of the downloaded file, empty to skip the check.
     * @param openWhenInstall true to launch the app if it is already installed.
     * @param isFileCache     true to use an already downloaded file instead of downloading again.
     */
    public static boolean startDownload(Context context, String url, boolean openWhenInstall, boolean isFileCache, String md5) {

        // Returns true only when a new system download was enqueued. Every early exit returns
        // false, including launching an installed app, opening a cached file and waiting on the
        // Wi-Fi dialog.
        if (null == context || TextUtils.isEmpty(url)) {
            FileHelper.logWarn(TAG, "download url is null or length = 0");
            return false;
        }

        // A URL already registered is not enqueued twice; the user gets a toast instead.
        if (downloadUrls.containsValue(url)) {
            FileHelper.logWarn(TAG, "file is download! so return. " + url);
            ToastUtil.showShortToast(BaseApplication.getApplication().getString(R.string.downloading_progress));
            return false;
        }

        if (!ensureDownloadDir(Environment.DIRECTORY_DOWNLOADS)) {
            return false;
        }

        // An existing file at the URL's derived path is used before any network request: the
        // installed app is launched if asked, otherwise the cached file is verified and opened.
        if (isDownloaded(url)) {
            String fullPath = getDownloadPathForUrl(url);

            if (openWhenInstall) {
                String pkg = getPackageNameOfApk(context, fullPath);
                // The package name is read from the downloaded archive. Any exception while
                // launching is only printed, and the flow falls through to the cache check.
                if (!TextUtils.isEmpty(pkg) && AppUtils.isPackageInstalled(pkg)) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        Intent intent = packageManager.getLaunchIntentForPackage(pkg);
                        context.startActivity(intent);
                        // 打开完成
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Without isFileCache, the old copy is ignored and the download runs again, and
            // enqueueDownload deletes the old file first.
            if (isFileCache && FileUtils.isFileExists(fullPath)) {
                //验证md5是否合法
                verifyAndNotify(url, md5, fullPath);
                // 没有网络请求
                return false;
            }
        }

        // On mobile data with an Activity, the dialog is posted to the main looper and the call
        // returns false; the download starts only if the user continues. Any other context skips
        // the prompt and downloads directly.
        if (!NetworkUtils.isWifiConnected(context)) {
            if (!NetworkUtils.isNetworkConnected(context)) {
                ToastUtil.showResToast(R.string.feedback_error_network);
                return false;
            }

            if (context instanceof Activity) {
                final Handler handler = new Handler(context.getMainLooper());
                handler.post(() -> {
                    showNonWifiDialog(context, url, md5);
                });
                return false;
            }
        }

        return enqueueDownload(context, url, md5);
    }

    /**
     * An empty md5 skips the check, and the file counts as valid. A mismatch, or a file that
     * cannot be read, deletes the file and shows an error toast.
     */
    private static void verifyAndNotify(String url, String md5, String fullPath) {
        boolean isApkLegal = true;
        if (!TextUtils.isEmpty(md5)) {
            try {
                String md5ByFile = ModuleUtils.computeFileMd5(new File(fullPath));
                isApkLegal = TextUtils.equals(md5, md5ByFile);

                PugLog.recordLevel1(TAG, "md5 = " + md5);
                PugLog.recordLevel1(TAG, "md5ByFile = " + md5ByFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                isApkLegal = false;
            }
            PugLog.recordLevel1(TAG, "isApkLegal = " + isApkLegal);
        }
        // A valid file is opened and progress 100 is posted, so listeners show completion even
        // when no new download ran.
        if (isApkLegal) {
            AppUtils.openFile(fullPath);
            EventDispatcher.getDefault().post(new DownloadProgressEvent(url, 100));
        } else {
            PugLog.recordLevel4(TAG, "apk error");
            ToastUtil.showResToast(R.string.apk_error);
            FileUtils.deleteFile(fullPath);
        }
    }

    private static boolean enqueueDownload(Context context, String url, String md5) {
        String fileName;
        try {
            Context appContext = context.getApplicationContext();
            // A null service means the system downloader is unavailable, which is reported as a
            // failed download.
            final DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                ToastUtil.showResToast(R.string.meitu_scheme_download_failed);
                return false;
            }

            fileName = guessApkFileName(url);
            String localPath = getDownloadPath(fileName);
            // Any earlier copy is deleted, so the path recorded in downloadPaths names the file
            // this request writes.
            FileUtils.deleteFile(localPath);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            // The request is labeled as an APK and saved under the guessed name in the public
            // Downloads directory, with a notification that stays after completion.
            request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // The id returned by enqueue keys both registry maps, and that marks the URL as in
            // progress for startDownload and isDownloading.
            final long downloadId = downloadManager.enqueue(request);
            downloadUrls.put(downloadId, url);
            downloadPaths.put(downloadId, localPath);
            FileHelper.logDebug(TAG, "start download app: " + url);
            ToastUtil.showShortToast(context.getString(R.string.meitu_scheme_start_download) + fileName);

            final DownloadManager.Query query = new DownloadManager.Query();

            // Polls every 1000 ms starting at once, on the timer's own thread. The task cancels
            // the timer on success, on failure or when no row is found.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        // A failed query is reported and leaves cursor null, which the else branch
                        // handles as a failed download.
                        cursor = downloadManager.query(query.setFilterById(downloadId));
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }
                    if (cursor != null && cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_PENDING:
                                downloadProgress.put(url, 0);
                                EventDispatcher.getDefault().post(new DownloadProgressEvent(url, 0));
                                break;
                            case DownloadManager.STATUS_PAUSED:
                            case DownloadManager.STATUS_RUNNING:
                                int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                int soFarSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                // Example: totalSize 2000 and soFarSize 500 give 500 / 2000 * 100
                                // = 25. An unknown or zero total gives 0, and a paused download
                                // reports the same way as a running one.
                                int progress = totalSize > 0 ? (int) (soFarSize * 1.0f / totalSize * 100) : 0;
                                downloadProgress.put(url, progress);
                                EventDispatcher.getDefault().post(new DownloadProgressEvent(url, progress));
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // Verification runs only while the id is still registered. If the
                                // entry is already gone, the timer simply stops.
                                if (downloadUrls.containsKey(downloadId)) {
                                    downloadUrls.remove(downloadId);
                                    downloadProgress.remove(url);
                                    String fullPath = downloadPaths.remove(downloadId);
                                    if (fullPath != null) {
                                        verifyAndNotify(url, md5, fullPath);
                                    }
                                }
                                timer.cancel();
                                break;
                            case DownloadManager.STATUS_FAILED:
                                cleanUpDownload();
                                break;
                        }
                        cursor.close();
                    } else {
                        // No row for the id, as after the query failed or the download was removed
                        // from the system, is handled like a failure.
                        cleanUpDownload();
                    }

                }

                // Removes the registry entries, the stored progress and any partial file, then
                // posts -1 so listeners show failure, and stops polling.
                private void cleanUpDownload() {
                    downloadUrls.remove(downloadId);
                    downloadProgress.remove(url);
                    String localFilePath = downloadPaths.remove(downloadId);
                    if (!TextUtils.isEmpty(localFilePath) && new File(localFilePath).exists()) {
                        new File(localFilePath).delete();
                    }
                    EventDispatcher.getDefault().post(new DownloadProgressEvent(url, -1));
                    timer.cancel();
                }
            }, 0, 1000);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showResToast(R.string.meitu_scheme_download_failed);
            return false;
        }
    }

    private static String guessApkFileName(String url) {
        // If URLUtil returns null, the hex form of the URL's hash plus .apk is used. Both ways,
        // the same URL always maps to the same file name.
        String name = URLUtil.guessFileName(url, null, null);
        if (name == null) {
            name = Integer.toHexString(url.hashCode()) + ".apk";
        }
        return name;
    }

    private static String getPackageNameOfApk(Context context, String apkUrl) {
        if (TextUtils.isEmpty(apkUrl)) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        // Parses the archive at the given path; the result is null when no package can be read
        // from it.
        PackageInfo info = pm.getPackageArchiveInfo(apkUrl, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return info.packageName;
        }

        return null;
    }

    @NonNull
    private static String getDownloadPath(String fileName) {
        // Example: a name app.apk becomes the public Downloads directory path, a separator, then
        // app.apk.
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return downloadDirectory.getPath() + File.separator + fileName;
    }

    @NonNull
    public static String getDownloadPathForUrl(String url) {
        // Uses the same derivation as enqueueDownload, so isDownloaded and startDownload look at
        // the exact file that a download writes.
        return getDownloadPath(guessApkFileName(url));
    }

    /**
     * -1 means no tracked progress: the URL is null, or its download never started, finished or
     * failed.
     */
    public static int getProgress(String url) {
        if (url == null) {
            return -1;
        }

        Integer ret = downloadProgress.get(url);
        return ret != null ? ret : -1;
    }

    public static boolean isDownloaded(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            // Only checks that a file exists at the derived path; startDownload passes a cached
            // copy to verifyAndNotify before opening it.
            File file = new File(getDownloadPathForUrl(url));
            return file.exists();
        } catch (Exception ignore) {

        }

        return false;
    }

    public static boolean isDownloading(String url) {
        // True while the URL has a registered system download id.
        return !TextUtils.isEmpty(url)
                && downloadUrls != null
                && downloadUrls.containsValue(url);
    }

    private static boolean ensureDownloadDir(String downloadDirName) {
        if (!StorageUtil.isExternalStorageMounted()) {
            return false;
        }

        File downloadDir = Environment.getExternalStoragePublicDirectory(downloadDirName);
        // && binds before ||, so an existing directory passes, and otherwise mkdirs must create
        // it. Unmounted external storage always fails.
        return downloadDir.exists() && downloadDir.isDirectory() || downloadDir.mkdirs();
    }

    private static void retryDownload(Context context, String url, String md5, DialogInterface dialog, int which) {
        // Enqueues directly, without repeating startDownload's duplicate, storage and cache
        // checks, which had already passed before the dialog was shown.
        enqueueDownload(context, url, md5);
    }

    private static void showNonWifiDialog(Context context, String url, String md5) {
        // Continue starts the download. Cancel only closes the dialog, and nothing is registered.
        new CommonAlertDialog.Builder(context)
                .setTitle(R.string.network_alert)
                .setMessage(R.string.non_wifi_alert)
                .setPositiveButton(R.string.continue_download, (dialog, which) -> retryDownload(context, url, md5, dialog, which))
                .setNegativeButton(R.string.meitu_cancel, null)
                .create()
                .show();
    }
}
