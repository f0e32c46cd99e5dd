/*
 * Downloads APKs through the system DownloadManager and polls each download once a second on its
 * own Timer thread. On success it checks the file's MD5, when one is given, before installing, and
 * deletes the file on a mismatch. Three static concurrent maps hold the shared state: id to url
 * for downloads in flight, id to local path, and url to percent progress. downloadApk refuses
 * duplicate urls and unmounted storage. It may then launch an already installed app or reuse an
 * existing file at the path derived from the url; otherwise it calls downloadImpl. getProgress and
 * isDownloading only read these maps.
 */
package com.renvozo.webview.download;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.system.android.AppUtils;

import storage.FileUtils;
import storage.StorageUtil;

public class DownloadApkHelper {

    private static final String TAG = "DownloadApkHelper";
    /**
     * Downloads in flight, keyed by DownloadManager id; duplicate checks search the url values,
     * and the poller removes the entry on success or failure.
     */
    private static ConcurrentHashMap<Long, String> sDownloadMap = new ConcurrentHashMap<>();
    /**
     * Expected local path per id; the poller replaces it with the path the system reports, and
     * removes it when the download ends.
     */
    private static ConcurrentHashMap<Long, String> sPathMap = new ConcurrentHashMap<>();
    /**
     * Percent from 0 to 100 per url, written by the poller and read by getProgress.
     */
    private static ConcurrentHashMap<String, Integer> sProgressMap = new ConcurrentHashMap<>();

    /**
     * Installs when md5 is empty or matches the file digest exactly, as a case-sensitive string
     * comparison; otherwise deletes the file. An empty md5 skips verification.
     */
    private static void checkMD5AndInstallOrUpdateApk(String url, String md5, String path) {
        boolean isApkLegal = true;
        if (!TextUtils.isEmpty(md5)) {
            File file = new File(path);
            String md5ByFile = Utils.getMd5ByFile(file);
            isApkLegal = TextUtils.equals(md5, md5ByFile);
            Utils.d(TAG, "md5 = " + md5 + " md5ByFile = " + md5ByFile + " isApkLegal = " + isApkLegal);
        }
        if (isApkLegal) {
            Utils.installOrUpdateApk(path);
        } else {
            Utils.e(TAG, "apk error url=" + url);
            FileUtils.deleteFile(path);
        }
    }

    /**
     * Returns true only when a new system download was enqueued; false covers both errors and
     * requests handled locally, by launching the installed app or installing the existing file.
     */
    public static boolean downloadApk(Context context, final String url, boolean ignoreExisted, boolean useExistedFile, final String md5) {
        if (context == null || TextUtils.isEmpty(url)) {
            Utils.w(TAG, "download url is null or length = 0");
            return false;
        }
        // 正在下载，不再处理
        if (sDownloadMap.containsValue(url)) {
            Utils.w(TAG, "file is download! so return. " + url);
            return false;
        }
        // SD卡不存在
        if (!isFolderExist(Environment.DIRECTORY_DOWNLOADS)) {
            return false;
        }

        /*安装目录存在已有文件优先处理*/
        if (isDownloaded(url)) {
            final String downloadFilePath = getDownloadFilePathByUrl(url);
            if (ignoreExisted) {
                // The package name is read from the archive itself; if that package is installed,
                // its launch intent is started instead of installing.
                String packageNameByFile = getApkPackageNameByFile(downloadFilePath);
                if (!TextUtils.isEmpty(packageNameByFile) && AppUtils.isPackageInstalled(packageNameByFile)) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        Intent intent = packageManager.getLaunchIntentForPackage(packageNameByFile);
                        // Starting an activity from a non-Activity context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                        return false;
                    } catch (Exception e) {
                        Utils.e(TAG, e.getMessage());
                    }
                }
            }
            // The existing file is reused only if it is an APK, and the MD5 check still applies to
            // it.
            if (useExistedFile && FileUtils.isApkFile(downloadFilePath)) {
                checkMD5AndInstallOrUpdateApk(url, md5, downloadFilePath);
                return false;
            }
        }
        return downloadImpl(url, md5);
    }

    /**
     * Returns true once the request is enqueued and the poller scheduled; any exception shows the
     * failure toast and returns false.
     */
    private static boolean downloadImpl(final String url, final String md5) {
        try {
            // 使用系统下载
            Application application = BaseApplication.getApplication();
            final DownloadManager downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                return false;
            }
            final String fileName = getApkNameByUrl(url);
            // Provisional path; the poller replaces it if the system reports a different file
            // location.
            final String downloadFilePath = getDownloadFilePathByName(fileName);
            final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(fileName);
            request.setMimeType("application/vnd.android.package-archive");
            // 在Download目录
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // 开始下载
            final long id = downloadManager.enqueue(request);
            // Entries are stored before the timer is created, so the first poll, which runs
            // immediately, already finds them.
            sDownloadMap.put(id, url);
            sPathMap.put(id, downloadFilePath);
            Utils.d(TAG, "start download app: " + url);
            Utils.showToast(BaseApplication.getApplication().getString(R.string.meitu_webview_start_download) + fileName);

            // 查询进度
            final DownloadManager.Query query = new DownloadManager.Query();
            final Timer timer = new Timer();
            // Runs every 1000 ms from time zero on the Timer's own thread, until success or
            // failure cancels it.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Cursor cursor = null;
                    try {
                        // If the query throws, the cursor stays null and the poll is treated as a
                        // failure below.
                        cursor = downloadManager.query(query.setFilterById(id));
                    } catch (Exception e) {
                        Utils.e(TAG, e.getMessage());
                    }

                    try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // The system may save under a renamed file when the name is taken.
                        String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // Only file-scheme URIs are turned into paths, and only while the id is
                        // still tracked, so a finished download is not re-added.
                        if (!TextUtils.isEmpty(localUri) && "file".equals(Uri.parse(localUri).getScheme()) && sPathMap.containsKey(id)) {
                            sPathMap.put(id, Uri.parse(localUri).getPath());
                        }
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                            // The containsKey guard lets only the first successful poll for an id
                            // install the file.
                            if (sDownloadMap.containsKey(id)) {
                                sDownloadMap.remove(id);
                                sProgressMap.remove(url);
                                String apkPath = sPathMap.remove(id);
                                if (apkPath != null) {
                                    checkMD5AndInstallOrUpdateApk(url, md5, apkPath);
                                }
                            }
                            timer.cancel();
                        } else if (downloadStatus == DownloadManager.STATUS_FAILED) {
                            downloadFail();
                        } else if (downloadStatus == DownloadManager.STATUS_PENDING) {
                            sProgressMap.put(url, 0);
                        } else if (downloadStatus == DownloadManager.STATUS_RUNNING ||
                                downloadStatus == DownloadManager.STATUS_PAUSED) {
                            int bytesSoFar = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // For example, 3,000,000 of 12,000,000 bytes gives 25; a total of zero
                            // or less, as when the size is unknown, gives 0.
                            int progress = totalSize > 0 ? (int) (bytesSoFar * 1.0f / totalSize * 100) : 0;
                            sProgressMap.put(url, progress);
                        }
                    } else {
                        // No row for the id is handled the same as a failed status.
                        downloadFail();
                    }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // Drops all state for the id, deletes any file at the tracked path, shows the
                // failure toast and stops polling.
                private void downloadFail() {
                    sDownloadMap.remove(id);
                    sProgressMap.remove(url);
                    String path = sPathMap.remove(id);
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        new File(path).delete();
                    }

                    Utils.showToast(BaseApplication.getApplication().getString(R.string
                            .meitu_webview_download_failed));
                    // 取消Timer
                    timer.cancel();
                }
            }, 0, 1000);
            return true;
        } catch (Exception e) {
            Utils.e(TAG, e.getMessage());
            Utils.showToast(BaseApplication.getApplication().getString(R.string
                    .meitu_webview_download_failed));
        }
        return false;
    }

    private static String getApkNameByUrl(String url) {
        // The name is guessed from the url path with the APK mime type; the hex hash of the url is
        // used only if this returns null.
        String fileName = URLUtil.guessFileName(url, null, "application/vnd.android.package-archive");
        if (fileName == null) {
            fileName = Integer.toHexString(url.hashCode()) + ".apk";
        }
        return fileName;
    }

    @Nullable
    private static String getApkPackageNameByFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String packageName = null;
        PackageManager pm = BaseApplication.getApplication().getPackageManager();
        // Parses the archive without installing it; the result is null if the file cannot be
        // parsed.
        PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (packageArchiveInfo != null) {
            packageName = packageArchiveInfo.packageName;
        }
        return packageName;
    }

    @NonNull
    private static String getDownloadFilePathByName(String fileName) {
        // The same public Downloads directory that downloadImpl writes to.
        File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        final String absolutePath = downloadDirectory.getPath();
        return absolutePath + File.separator + fileName;
    }

    @NonNull
    public static String getDownloadFilePathByUrl(String url) {
        final String fileName = getApkNameByUrl(url);
        return DownloadApkHelper.getDownloadFilePathByName(fileName);
    }


    /**
     * 获取当前路径已下载完成的apk文件的进度
     *
     * @param url 下载文件的地址
     * @return 下载进度
     */
    public static int getProgress(String url) {
        // -1 means no known progress: a null url, a download never started, or one that has
        // finished or failed, since those entries are removed.
        if (url == null) {
            return -1;
        }
        Integer progress = sProgressMap.get(url);
        return progress != null ? progress : -1;
    }

    /**
     * 判断当前路径已下载完成的apk文件是否存在
     *
     * @param url 下载文件的地址
     * @return 是否已下载到本地
     */
    public static boolean isDownloaded(String url) {
        // Only checks that a file exists at the url-derived path, not its download status or
        // contents.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            String filePath = getDownloadFilePathByUrl(url);
            return new File(filePath).exists();
        } catch (Exception e) {
            Utils.e(TAG, e.getMessage());
        }
        return false;
    }

    public static boolean isDownloading(String url) {
        return !(TextUtils.isEmpty(url) || sDownloadMap == null || !sDownloadMap.containsValue(url));
    }

    /**
     * 检查文件夹是否存在
     *
     */
    private static boolean isFolderExist(String type) {
        // Returns false when storage is not mounted, or when the directory is missing and cannot
        // be created.
        if (!StorageUtil.isSdCardMounted()) {
            return false;
        }

        File pictureFolder = Environment.getExternalStoragePublicDirectory(type);
        // 重复判断，创建文件夹
        if (!(pictureFolder.exists() && pictureFolder.isDirectory())) {
            if (!pictureFolder.mkdirs()) {
                return false;
            }
        }
        return true;
    }
}
