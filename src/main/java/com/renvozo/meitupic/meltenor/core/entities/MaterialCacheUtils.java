/*
 * Builds file paths under the app's material directory and external files directory, and deletes
 * two face_q id subdirectories on demand. Most getters only join strings, but the magic-cache
 * ones, including the fg.png and bg.png paths, create the directory on every call.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import com.renvozo.library.application.BaseApplication;

import java.io.File;

import app.material.MaterialDataControl;
import storage.FileUtils;

/**
 * 素材相关的磁盘缓存路径工具
 */
public class MaterialCacheUtils {


    public static String getMagicCacheDir() {
        return MaterialDataControl.getMaterialDir(BaseApplication.getApplication()) + "2105/2105000000" + File.separator;
    }

    public static String ensureMagicCacheDir() {
        String dirPath = getMagicCacheDir();
        // Uses files.FileUtils, not the imported storage.FileUtils, to create the directory.
        files.FileUtils.ensureDir(dirPath);
        return dirPath;
    }

    /**
     * @return 前景图片的文件路径
     */
    public static String getFgPngPath() {
        return ensureMagicCacheDir() + "fg.png";
    }

    /**
     * @return 背景图片的文件路径
     */
    public static String getBgPngPath() {
        return ensureMagicCacheDir() + "bg.png";
    }



    public static String getJalroTroDir() {
        // Has no trailing separator, so getIdDir adds one before the type number; e.g. type 11
        // gives a path ending in face_q/11.
        return MaterialDataControl.getMaterialDir(BaseApplication.getApplication()) + "face_q";
    }

    public static String getIdDir(int type) {
        return getJalroTroDir() + File.separator + type;
    }

    public static String getConfigurationPlistPath(int type) {
        return getIdDir(type) + File.separator + "ar" + File.separator + "configuration.plist";
    }

    public static String getPersonalInfoPath(int type) {
        return getIdDir(type) + File.separator + "ar" + File.separator + "res" + File.separator + "PersonalInfo.json";
    }

    public static String getTempDir() {
        return FileUtils.getExternalFilesPath(BaseApplication.getApplication()) + File.separator + "mtq_temp" + File.separator;
    }

    /**
     * Removes the directories for ids 11 and 10 if present; any exception is swallowed, and since
     * both share one try, a failure on 11 also skips 10.
     */
    public static void clearCachedDirectories() {
        try {
            File cachePath11 = new File(MaterialCacheUtils.getIdDir(11));
            if (cachePath11.exists()) {
                deletePathByString(cachePath11.getAbsolutePath());
            }
            File cachePath10 = new File(MaterialCacheUtils.getIdDir(10));
            if (cachePath10.exists()) {
                deletePathByString(cachePath10.getAbsolutePath());
            }
        } catch (Exception e) {
        }
    }

    private static void deletePathByString(String path) {
        File tempRootNode = new File(path);
        deleteRecursively(tempRootNode);
    }

    /**
     * Deletes files, recurses into subdirectories, then removes the emptied directory itself. A
     * root that is null, missing or a plain file is left alone, and results of delete() are not
     * checked.
     */
    public static void deleteRecursively(File rootDir) {
        //递归删除路径
        if (rootDir != null && rootDir.exists()) {
            if (rootDir.isDirectory()) {
                File[] files = rootDir.listFiles();
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                    } else if (f.isDirectory()) {
                        deleteRecursively(f);
                    }
                }
                rootDir.delete();
            }
        }
    }
}
