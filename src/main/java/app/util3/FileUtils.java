/*
 * File helpers in two groups. The static ones delete, test or filter files and turn exceptions
 * into a log call. The instance ones browse folders from path strings and fall back to the
 * external storage root. listSubFolders lists a directory through DirectoryFilter so only visible
 * subdirectories appear, then passes the names to sortFolderNames for a case-insensitive order.
 * Paths are handled as "/"-separated strings, and sdcardRoot ends with "/" so names can be
 * appended to it directly.
 */
package app.util3;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Logger2;

/**
 * 文件操作
 */
@SuppressLint("SdCardPath")
public class FileUtils {

    /**
     * Computed once when the class loads.
     */
    public static String sdcardRoot = Environment.getExternalStorageDirectory().getPath() + "/";
    /**
     * Used as the log tag for the folder messages below.
     */
    static String scheme = "file";

    /**
     * 删除文件夹下所有文件
     */
    public static boolean deleteDirectoryContents(String fileName) {
        // Deletes only direct children; a non-empty subdirectory fails File.delete without notice.
        // Returns true for any directory whatever the individual results. It returns false for a
        // missing path or a non-directory, and also when listFiles returns null and the loop
        // throws.
        try {
            File dir = new File(fileName);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                for (File file : files) {
                    file.delete();
                }
                return true;
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return false;
    }

    /**
     * 删除单个文件
     */
    public static void deleteFile(String fileName) {
        // The result of delete is ignored, so a failed delete looks the same as a successful one.
        try {
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    /**
     * 判断文件是否存在
     */
    public static boolean isFileExists(String fileName) {
        boolean result = false;
        if (TextUtils.isEmpty(fileName)) {
            return result;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return result;
        }
        return true;
    }

    // 获得文件所在文件夹的名称
    public String getParentFolderName(String path) {
        // Example: "/sdcard/DCIM/Camera/a.jpg" is cut to "/sdcard/DCIM/Camera" and then to
        // "Camera". A path with no "/" gives lastIndexOf -1, and the first substring throws.
        String tempStr = path;
        int lastSprit = tempStr.lastIndexOf("/");
        tempStr = tempStr.substring(0, lastSprit);
        Logger2.log(scheme, "lastSprit=" + lastSprit + " tempStr=" + tempStr + "\"");
        lastSprit = tempStr.lastIndexOf("/");
        tempStr = tempStr.substring(lastSprit + 1, tempStr.length());
        Logger2.log(scheme, "lastSprit=" + lastSprit + " tempStr=" + tempStr);

        return tempStr;
    }

    // 获得path目录下所有文件夹
    public String[] listSubFolders(String path) {
        Logger2.log(scheme, "getFolders->path=" + path);
        String[] folders = null;
        try {

            File file = null;
            // Returns null for a null or empty path, a missing directory, or a list that fails.
            if (path != null && !"".equals(path)) {
                file = new File(path);
            }
            if (file != null && file.exists()) {
                FilenameFilter filter = new DirectoryFilter();
                folders = file.list(filter);
                if (folders != null) {
                    folders = sortFolderNames(folders);
                }
            }
        } catch (Exception e) {
            Logger2.logException(e);
        }
        return folders;
    }

    // 获得父目录
    public String getParentDirectory(String pathName) {

        File file = null;
        // Starts as the storage root, so every early exit and every missing path returns it.
        String parentDirName = sdcardRoot;

        try {
            if (pathName == null) {
                return parentDirName;
            }
            file = new File(pathName);
            if (file.exists()) {
                // Adds a trailing "/". A parent at the filesystem root becomes "//", which File
                // normalizes to "/", so it falls back to sdcardRoot. A null parent gives "null/",
                // which does not exist and falls back as well.
                parentDirName = file.getParent() + "/";
                File parent = new File(parentDirName);
                if (!parent.exists() || parent.getPath().equals("") || parent.getPath().equals("/")) {
                    parentDirName = sdcardRoot;
                }
            }
        } catch (Exception e) {
            Logger2.logException(e);
            parentDirName = sdcardRoot;
        }
        return parentDirName;
    }

    // 对folder数组排序
    public String[] sortFolderNames(String[] oldFolders) {
        String[] newfolders = null;

        try {
            List<String> list = new ArrayList<String>();
            // A null array throws here and is caught, so null is returned.
            for (int i = 0; i < oldFolders.length; i++) {
                list.add(oldFolders[i]);
            }
            // Collections.sort orders case-sensitively. The pass below then swaps only when
            // compareToIgnoreCase says the pair is out of order, so names that are equal ignoring
            // case keep uppercase first. For example, ["b","A","a"] becomes ["A","a","b"].
            Collections.sort(list);
            newfolders = list.toArray(new String[oldFolders.length]);

            for (int i = 0; i < newfolders.length; i++) {
                for (int j = 0; j < newfolders.length - 1; j++) {
                    if (newfolders[j].compareToIgnoreCase(newfolders[j + 1]) > 0) {
                        String temp = newfolders[j + 1];
                        newfolders[j + 1] = newfolders[j];
                        newfolders[j] = temp;
                    }
                }
            }

        } catch (Exception e) {
            Logger2.logException(e);
        }
        return newfolders;
    }

    // 文件筛选，只选目录，不选文件
    public static class DirectoryFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            try {
                // Hidden entries are rejected, and an entry whose check throws also counts as
                // rejected.
                File file = new File(dir + "/" + name);
                if (file.exists() && file.isDirectory() && !file.isHidden()) {
                    return true;
                }
            } catch (Exception e) {
                Logger2.logException(e);
            }
            return false;
        }
    }

}
