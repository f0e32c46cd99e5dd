/*
 * Resolves and stores the folders where the app saves photos and videos and keeps its template and
 * temporary files. The save and template paths live in the sp_app_constants preferences, and
 * getters create a folder when it is missing. Setting the save folder also derives the template
 * folder from the highest writable ancestor. initDirectories supplies the app-specific fallbacks
 * used by the template getter and the temp cleanup; those fallbacks are null until it runs.
 */
package com.renvozo.mtxx.global.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import app.file.FileUtils;
import app.prefs.PreferenceUtils;
import storage.StorageUtil;
import screen.ScreenConfig;
import logging.Logger2;

import com.renvozo.library.application.BaseApplication;

import java.io.File;

public class AppPaths {

    private static String templateDirectory;
    private static String beautyPhotoDirectory;

    /**
     * 检测目录是否可写
     */
    public static boolean canWriteDirectory(String path) {
        try {
            // Probes by creating a hidden test folder under path, removing any leftover one first,
            // then deleting it again. Only a successful mkdirs returns true, and any exception
            // returns false.
            File xx = new File(path + "/.file_temp_beauty_photo_test_root");
            if (xx.exists()) {
                FileUtils.delete(xx);
            }
            if (xx.mkdirs()) {
                FileUtils.delete(xx);
                return true;
            }
        } catch (Exception e) {
            Logger2.info("choosefolder", ">>4.4 system extSdCard can use error ");
        }
        return false;
    }

    /**
     * 清除临时文件夹
     */
    public static void cleanTempFiles() {
        SharedPreferences setting = BaseApplication.getApplication().getSharedPreferences("set",
                Context.MODE_PRIVATE);
        // Falls back to beautyPhotoDirectory, which is null until initDirectories runs; a null
        // path makes new File throw, and the catch below absorbs it.
        final String path = setting.getString(
                ScreenConfig.savePathKey, beautyPhotoDirectory);
        try {
            File file = new File(path);
            if (file.exists()) {
                // Only the .temp subfolder of the save folder is cleared, with its images kept.
                FileUtils.deleteExceptImages(file.getPath() + "/.temp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // isCancelled always returns false, so the sweep runs to completion. A true shouldDelete
        // skips the file, so files matching the listed suffixes are kept.
        try {
            FileUtils.deleteRecursive(new File(AppPaths.getTemplateDirectory()), false, new FileUtils.DeleteFilter() {
                @Override
                public boolean shouldDelete(String path, long startTime) {
                    return (path.endsWith(".jpg") || path.endsWith(".bmp")
                            || path.endsWith(".backup")
                            || path.endsWith("_recovered.img")
                            || path.endsWith(".ppm")
                            || path.endsWith(".delegated")
                            || path.endsWith(".facedata")
                            || path.endsWith("CommunityWhiteListPath")
                    );
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取照片保存的文件夹
     */
    public static final String getSaveDirectory() {
        return getSaveDirectory(BaseApplication.getApplication());
    }

    public static String getSaveDirectory(Context context) {
        String savePath = PreferenceUtils.getStringNamedWithDefault(context, "sp_app_constants", "key_save_dic", "");
        // An empty stored value means no folder has been chosen yet.
        if (TextUtils.isEmpty(savePath)) {
            // With StorageUtil enabled the default is DCIM/Camera/VideoEditor/; otherwise it is
            // the DCIM/Camera folder from getDefaultSaveDirectory.
            if (StorageUtil.isEnabled()) {
                savePath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM).toString();
                savePath = savePath + "/Camera/VideoEditor/";
            } else {
                savePath = getDefaultSaveDirectory(context);
            }
            // Going through AppConfig stores the choice and, by way of setAppSaveDirectory, sets
            // the template folder too, so the next call reads it back.
            AppConfig.getInstance().setSaveDirectory(context, savePath);
        }
        File file = new File(savePath);
        if (!file.exists()) file.mkdirs();
        return savePath;
    }

    public static final String getTemplateDirectory() {
        return getTemplateDirectory(BaseApplication.getApplication());
    }

    public static final String getTemplateDirectory(Context context) {
        // The fallback is templateDirectory, which only initDirectories sets.
        String path = PreferenceUtils.getStringNamedWithDefault(context, "sp_app_constants", "key_template_dic", templateDirectory);
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        return path;
    }

    /**
     * 获取默认安卓自带相机的保存目录
     */
    public static String getDefaultSaveDirectory(Context context) {
        Log.d("AppPaths", "getDefaultSaveDirectory: android Verision is " + Build.VERSION.SDK_INT);
        String savePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).toString();
        Log.d("AppPaths", "getDefaultSaveDirectory: " + savePath);
        savePath = savePath + "/Camera";
        File file = new File(savePath);
        if (!file.exists()) file.mkdirs();
        return savePath;
    }

    public static void setAppSaveDirectory(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        PreferenceUtils.putStringNamed(context, "sp_app_constants", "key_save_dic", file.getPath());

        // 向上查找，直到父目录不可写或到达根目录
        String lastParent = "";
        // The start folder itself is not checked. For /storage/emulated/0/DCIM/Camera, with
        // /storage/emulated/0 writable and /storage/emulated not, lastParent ends as
        // /storage/emulated/0, so templates go to /storage/emulated/0/Camera/videoeditor.
        do {
            lastParent = file.getPath();
            String parent = file.getParent();
            if (parent == null) {
                break;
            }
            file = new File(parent);
        } while (file.canWrite());
        if (!TextUtils.isEmpty(lastParent)) {
            setTemplateDirectory(lastParent + "/Camera/videoeditor");
            Log.d("AppPaths", "setAppSaveDirectory: lastParent" + lastParent);
        }
    }

    private static void setTemplateDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) file.mkdirs();
        PreferenceUtils.putStringNamed(BaseApplication.getApplication(), "sp_app_constants", "key_template_dic", path);
    }

    public static void initDirectories(Context context) {
        File sd = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        // The result is not used; the call is made because getExternalFilesDir creates the app's
        // Downloads folder when needed.
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // When external storage is unavailable, sd is null and both fallbacks keep their previous
        // values.
        if (sd != null) {
            templateDirectory = sd.getAbsolutePath() + "/Camera/videoeditor";
            beautyPhotoDirectory = sd.getAbsolutePath() + "/Camera/beauty_photo";
        }
    }
}
