/*
 * Builds file and folder paths for video, photo, cache and model data, mostly under the app's own
 * folder on external storage, and handles a few cleanups. Most getters create their folder before
 * returning its path, so callers can write at once. The fixed folders are plain strings built once
 * at class load, while the video-edit ones are format templates filled with an edit id. New media
 * names come from a timestamp with one-second resolution, mp4 listings are sorted by modification
 * time, and the publish drafts folder is cached after its first lookup.
 */
package com.renvozo.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.application.BaseApplication;
import app.file2.FileNameUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.async.BackgroundExecutor;
import app.media.DirUtils;
import files.FileUtils;
import app.camera.settings.PhotoSizeConfig;

@SuppressWarnings({"CharsetObjectCanBeUsed", "unused"})
public class StoragePaths {

    // Computed once when the class loads, from the external storage root and the application's
    // package name, so the application object must already exist by then.
    public static final String appFilesDir =
            Environment.getExternalStorageDirectory() + "/Android/data/" + BaseApplication.getApplication().getPackageName() + "/files";
    public static final String videoDir = appFilesDir + "/Video";
    public static final String videoJalroTroDir = appFilesDir + "/VideoJalroTro";
    public static final String magicPhotoDir = appFilesDir + "/MagicPhoto";
    private static final String cameraCacheDir = appFilesDir + "/CameraCache";
    private static final String cutoutCacheDir = appFilesDir + "/CutoutCache";
    private static final String picTempDir = appFilesDir + "/pic_temp";
    private static final String cltTempDir = appFilesDir + "/clt_temp";
    private static final String appModelsDir = appFilesDir + "/app_models";
    // Holds one %s, which the two templates below inherit; for example getResPath("e1") formats
    // resDir into appFilesDir + "/VideoEdit/e1/res".
    private static final String videoEditDirFormat = appFilesDir + "/VideoEdit/%s";
    public static final String stickerCacheDir = videoEditDirFormat + "/sticker_cache";
    public static final String resDir = videoEditDirFormat + "/res";
    public static final String compressPhotoDir = appFilesDir + "/VideoEdit/compress_photo";
    public static final String compressVideoDir = appFilesDir + "/VideoEdit/compress_video";
    public static final String extractedMusicDir = appFilesDir + "/ExtractedMusic";


    // Filled lazily by getPublishDraftsDir; null or empty means it is not yet resolved.
    @Nullable
    private static String publishDraftsDir = null;

    private static boolean enabled = false;


    /**
     * 获取压缩照片的存放目录
     *
     * @return 照片目录路径
     */
    @NonNull
    public static String getCompressPhotoDir() {
        String path = compressPhotoDir;
        DirUtils.ensureDir(path);
        return path;
    }


    /**
     * 获取压缩视频的存放目录
     *
     * @return 视频目录路径
     */
    @NonNull
    public static String getCompressVideoDir() {
        String path = compressVideoDir;
        DirUtils.ensureDir(path);
        return path;
    }

    /**
     * 获得资源文件的路径并且会确保该目录已存在
     */
    public static String getResPath(String editId) {
        String path = String.format(resDir, editId);
        DirUtils.ensureDir(path);
        return path;
    }

    /**
     * 获得贴纸缓存的路径并且会确保该目录已存在
     */
    public static String getStickerCachePath(String editId) {
        String path = String.format(stickerCacheDir, editId);
        DirUtils.ensureDir(path);
        return path;
    }

    /**
     * 视频拍摄与保存的目录
     *
     * @return 视频目录路径
     */
    public static String getVideoDir() {
        return videoDir;
    }

    /**
     * 判断指定路径是否位于相机缓存目录或视频目录下
     *
     * @param path 视频路径
     * @return 是否位于这两个目录下
     */
    public static boolean isCachePath(String path) {
        // Matches the folder itself or a path inside it, so a sibling folder such as
        // ".../VideoJalroTro/x" does not count as under videoDir ".../Video".
        return path != null && (isInDir(path, cameraCacheDir) || isInDir(path, videoDir));
    }

    private static boolean isInDir(String path, String dir) {
        // Compares raw strings without resolving "..", symlinks or doubled slashes, so a path must
        // be spelled the same way as the folder constants to match.
        return path.equals(dir) || path.startsWith(dir + "/");
    }

    private static int compareNewestFirst(File l, File r) {
        // The arguments are swapped so larger timestamps sort first, which gives newest-to-oldest
        // order.
        return Long.compare(r.lastModified(), l.lastModified());
    }

    private static int compareOldestFirst(File l, File r) {
        return Long.compare(l.lastModified(), r.lastModified());
    }

    private static final FileFilter mp4Filter = file -> isMp4(file);

    private static boolean isMp4(File f) {
        // Case-sensitive suffix test without a dot, so "clip.mp4" and "clipmp4" match but
        // "clip.MP4" does not.
        return f.getName().endsWith("mp4");
    }


    public static void clearVideoEditCache(final String subPath) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Deletes the whole VideoEdit/<subPath> folder, including its res and
                // sticker_cache subfolders, on a background thread, so the call returns before the
                // deletion finishes.
                FileUtils.deleteFile(new File(String.format(videoEditDirFormat, subPath)), true);
            }
        });
    }

    public static void clearVideoJalroTroFiles() {
        // getVideoJalroTroDir creates the folder if it is missing, so the directory check mainly
        // covers a failed creation; the results of delete are ignored.
        File dir = new File(getVideoJalroTroDir());
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles(mp4Filter);

        for (File file : files) {
            if (file.exists()) {
                boolean delete = file.delete();
            }
        }
    }

    public static void deleteTempTextPic() {
        // Resolving this path also creates the camera cache folder, as a side effect of
        // getCameraCacheDir.
        File temTextPicFile = new File(getTempTextPicPath());
        if (temTextPicFile.exists()) {
            boolean delete = temTextPicFile.delete();
        }
    }

    public static String getAppModelsDir() {
        String appModels = appModelsDir;
        DirUtils.ensureDir(appModels);
        return appModels;
    }

    public static String getCameraCacheDir() {
        String rst = cameraCacheDir;
        DirUtils.ensureDir(rst);
        return rst;
    }

    public static String getCutoutCacheDir() {
        String rst = cutoutCacheDir;
        DirUtils.ensureDir(rst);
        return rst;
    }


    /**
     * @return 发布草稿夹
     */
    public static String getPublishDraftsDir() {
        if (TextUtils.isEmpty(publishDraftsDir)) {
            // Resolved on the first call and reused afterwards, so a later change in storage does
            // not update the cached path.
            publishDraftsDir = getOrCreateAppDir("publishDrafts");
        }
        return publishDraftsDir;
    }

    public static String getExtractedMusicDir() {
        String extractedMusicDir = StoragePaths.extractedMusicDir;
        DirUtils.ensureDir(extractedMusicDir);
        return extractedMusicDir;
    }

    public static String newJalroTroGifPath() {
        String dir = PhotoSizeConfig.getStoragePath();
        DirUtils.ensureDir(dir);
        // The name is appended straight to the returned storage path with no separator added, and
        // two calls in the same second yield the same path.
        String name = "JalroTro_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        .format(new Date());
        return dir + name + ".gif";
    }

    public static String getLatestVideoJalroTro() {
        File dir = new File(getVideoJalroTroDir());
        if (!dir.isDirectory()) {
            return null;
        }
        File[] files = dir.listFiles(mp4Filter);
        // Newest first, so the loop returns the most recent non-empty regular file, or null when
        // the folder is missing or holds no such file.
        Arrays.sort(files, (l, r) -> compareNewestFirst(l, r));

        for (File f : files) {
            if (f.exists() && f.isFile() && f.length() > 0) {
                return f.getAbsolutePath();
            }
        }

        return null;
    }

    public static String newMvPath() {
        String dir = PhotoSizeConfig.getSavePath();
        DirUtils.ensureDir(dir);
        String name = "MV_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String manufacturer = Build.MANUFACTURER;
        // A separator is inserted only for the two manufacturers named here, compared
        // case-insensitively; on all other devices the name is joined directly to the save path.
        if ("vivo".equalsIgnoreCase(manufacturer) || "Meizu".equalsIgnoreCase(manufacturer)) {
            return dir + File.separator + name + ".mp4";
        } else {
            return dir + name + ".mp4";
        }
    }

    public static String getVideoJalroTroDir() {
        String dir = videoJalroTroDir;
        DirUtils.ensureDir(dir);
        return dir;
    }

    public static String getOrCreateAppDir(String folderName) {
        final File filesDir = BaseApplication.getApplication().getExternalFilesDir(folderName);
        final String path;
        // getExternalFilesDir returns null when external storage is unavailable; the folder then
        // goes under the internal cache directory with the same name.
        if (filesDir == null) {
            // SDCard 异常
            File jsDirOnInternal = new File(BaseApplication.getApplication().getCacheDir(), folderName);
            path = jsDirOnInternal.getPath();
        } else {
            path = filesDir.getPath();
        }

        FileUtils.ensureDir(path);
        return path;
    }

    public static String getMagicPhotoDir() {
        String dir = magicPhotoDir;
        DirUtils.ensureDir(dir);
        return dir;
    }

    public static String getPicTempDir() {
        String dir = picTempDir;
        DirUtils.ensureDir(dir);
        return dir;
    }


    public static String getWatermarkPath() {
        String dir = videoDir;
        FileUtils.ensureDir(dir);
        // Only the folder is created; the png file itself is not written here.
        return dir + "/presented_by_watermark.png";
    }


    public static String getPublishUploadPath(String path) {
        // The upload file name is derived from the source path by FileNameUtils.toSafeName and
        // placed in the publishUpload app folder.
        String pathMD5 = FileNameUtils.toSafeName(path);
        return getOrCreateAppDir("publishUpload") + File.separator + pathMD5;
    }

    public static String getTempForOtherPath() {
        return getCameraCacheDir() + File.separator + "temp_forother.jpg";
    }

    public static String getTempPicPath() {
        return getCameraCacheDir() + File.separator + "temp_pic.jpg";
    }

    public static String getTempTextPicPath() {
        return getCameraCacheDir() + File.separator + "temp_text_pic.png";
    }


    public static String[] listTempFiles() {
        List<String> list = new ArrayList<>();
        // Unlike most getters, this one does not create the temp folder, so a missing folder
        // yields null.
        File dir = new File(getVideoDir() + File.separator + "temp");
        if (!dir.isDirectory()) {
            return null;
        }
        File[] files = dir.listFiles(mp4Filter);
        // Sorted oldest first by modification time, and the returned array keeps that order.
        Arrays.sort(files, (l, r) -> compareOldestFirst(l, r));

        for (File f : files) {
            if (f.exists() && f.isFile() && f.length() > 0) {
                list.add(f.getAbsolutePath());
            }
        }
        // Callers get null, never an empty array, when no non-empty mp4 is found.
        if (list.isEmpty()) {
            return null;
        }
        int size = list.size();
        String[] files2 = new String[size];
        for (int i = 0; i < size; i++) {
            files2[i] = list.get(i);
        }
        return files2;
    }

    public static String newVideoPath() {
        String dir = videoDir;
        DirUtils.ensureDir(dir);
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Always uses the Video folder with a separator and an MV_ prefix, unlike newMvPath, which
        // uses the configured save path.
        return dir + File.separator + "MV_" + name + ".mp4";
    }
}
