/*
 * Starts general, APK and image downloads through the system DownloadManager without following
 * their progress. Each call enqueues a request and records id to url and id to relative path in
 * two shared maps. It also shows a toast and, for general downloads, tells an optional listener.
 * Files go into a subfolder named after the app label under public Downloads, or under DCIM for
 * images. isDownloading reads the url map.
 */
package com.renvozo.webview.download;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.R;
import com.renvozo.webview.utils.FileNameGenerator;
import com.renvozo.webview.utils.Utils;

import java.io.File;
import java.util.HashMap;

import storage.StorageUtil;

public class DownloadHelper {

    private static final String TAG = "DownloadHelper";
    /**
     * Id to url for every enqueued request. Nothing in this class removes entries, so once
     * enqueued a url stays reported as downloading and download refuses it.
     */
    protected static final HashMap<Long, String> sDownloadMap = new HashMap<>();
    /**
     * Paths are relative to the external storage root, such as Download/label/name.
     */
    protected static final HashMap<Long, String> sPathMap = new HashMap<>();

    /**
     * Download the file from the given url.
     *
     * @param downloadUrl The URL to download.
     * @param contentDisposition Content-Disposition http header, if present.
     * @param mimetype The mime-type of this download
     * @param downloadApkListener Listener
     */
    public static boolean download(final String downloadUrl, final String contentDisposition, final String mimetype,
                                   DownloadApkListener downloadApkListener) {
        if (TextUtils.isEmpty(downloadUrl)) {
            Utils.w(TAG, "download url is null or length = 0");
            return false;
        }
        if (sDownloadMap.containsValue(downloadUrl)) {
            Utils.w(TAG, "file is downloading! so return. " + downloadUrl);
            return false;
        }
        if (!isFolderExist(Environment.DIRECTORY_DOWNLOADS)) {
            return false;
        }
        Application application = BaseApplication.getApplication();
        // Deletes any same-named file in the app's external files directory, which is not the
        // download destination.
        final String fileName = getNameByUrl(application, downloadUrl, contentDisposition, mimetype);

        try {
            // Download by the system manager.
            DownloadManager downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle(fileName);
            request.setMimeType(mimetype);

            // The app label becomes the subfolder; a label "Reader" and name "a.pdf" give
            // Download/Reader/a.pdf.
            String basePath = String.valueOf(Utils.getApplicationLabel(application));
            String path = basePath + File.separator + fileName;
            // Specify the path(Download)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            long id = downloadManager.enqueue(request);
            sDownloadMap.put(id, downloadUrl);
            // The listener receives this relative path, not an absolute one.
            String downloadFilePath = Environment.DIRECTORY_DOWNLOADS + File.separator + path;
            sPathMap.put(id, downloadFilePath);
            Utils.d(TAG, "start download app: " + downloadUrl);
            Utils.showToast(application.getString(R.string.meitu_webview_start_download) + fileName);
            if (downloadApkListener != null) {
                downloadApkListener.onDownloadStart(downloadUrl, downloadFilePath);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(application.getString(R.string.meitu_webview_download_failed));
        }
        return false;
    }

    /**
     * 下载apk软件
     *
     * @param downloadUrl The URL to download.
     * @return 使用系统下载是否启动成功
     */
    public static boolean downloadApk(final String downloadUrl) {
        // Passes a null Content-Disposition, so the name comes from the url and the APK mime type.
        return download(downloadUrl, null, "application/vnd.android.package-archive", null);
    }

    /**
     * 下载apk软件
     *
     * @param downloadUrl The URL to download.
     * @param downloadApkListener Listener
     * @return 使用系统下载是否启动成功
     */
    public static boolean downloadApk(final String downloadUrl, DownloadApkListener downloadApkListener) {
        return download(downloadUrl, null, "application/vnd.android.package-archive", downloadApkListener);
    }

    @Deprecated
    public static boolean downloadApp(final String downloadUrl) {
        // Same as downloadApk(downloadUrl).
        return downloadApk(downloadUrl);
    }

    /**
     * 保存图片
     *
     * @param downloadUrl 要保存的图片url
     * @return 使用系统下载是否启动成功
     */
    public static boolean downloadImage(String downloadUrl) {
        // Unlike download, there is no duplicate check and no folder creation, only the mount
        // check.
        if (TextUtils.isEmpty(downloadUrl)) {
            Utils.w(TAG, "download url is null or length = 0");
            return false;
        }
        // SD卡不存在
        if (!StorageUtil.isSdCardMounted()) {
            Utils.w(TAG, "SD Card can not Write");
            return false;
        }

        Application application = BaseApplication.getApplication();
        try {
            // 系统下载
            DownloadManager downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            String basePath = String.valueOf(Utils.getApplicationLabel(application));
            // Saved as DCIM/label/generated name.
            String path = basePath + File.separator + FileNameGenerator.generateImageSaveName(downloadUrl);
            // 保存为本地相册内容
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, path);

            // Specify whether this download should be visible in the Downloads UI.
            request.setVisibleInDownloadsUi(false);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // The mime type comes from the url's extension; an unknown extension gives null.
            String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(downloadUrl));
            request.setMimeType(mimeType);

            // 允许媒体扫描，通知本地相册更新
            request.allowScanningByMediaScanner();
            long id = downloadManager.enqueue(request);
            sDownloadMap.put(id, downloadUrl);
            sPathMap.put(id, Environment.DIRECTORY_DCIM + File.separator + path);
            Utils.d(TAG, "start save image: " + downloadUrl);

            Utils.showToast(BaseApplication.getApplication().getString(R.string.meitu_webview_saving));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(BaseApplication.getApplication().getString(R.string
                    .meitu_webview_download_failed));
        }
        return false;
    }

    /**
     * Guess the file name for the URL and delete an existing file of that name
     * in the app's external files directory.
     *
     * @param application Context
     * @param downloadUrl The URL of the file.
     *
     * @param contentDisposition Content-Disposition
     */
    private static String getNameByUrl(Application application, String downloadUrl, String contentDisposition,
                                       String mimetype) {
        // Any null guess becomes "application.apk", whatever the mime type.
        String fileName = URLUtil.guessFileName(downloadUrl, contentDisposition,
                mimetype);
        if (fileName == null) {
            fileName = "application.apk";
        }
        String apkPath = application.getExternalFilesDir(null) +
                File.separator + fileName;
        File apk = new File(apkPath);
        if (apk.exists()) {
            boolean delete = apk.delete();
            Utils.w(TAG, fileName + " apk file exist, " +
                    "delete it, " +
                    "result: " + delete);
        }
        return fileName;
    }

    public static boolean isDownloading(String downloadUrl) {
        // Exact url match against every request ever enqueued through this class.
        return (sDownloadMap != null && sDownloadMap.containsValue(downloadUrl));
    }

    /**
     * Check that the folder exists.
     */
    private static boolean isFolderExist(String type) {
        // Returns false when storage is not mounted, or when the directory is missing and mkdirs
        // fails.
        if (!StorageUtil.isSdCardMounted()) {
            return false;
        }
        // 检查当前目录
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
