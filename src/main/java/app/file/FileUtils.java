/*
 * Static helpers for the file system: creating, copying, sizing and deleting files and directory
 * trees, resolving the app's external cache and files directories with a hand-built fallback path,
 * checking external storage, and copying material folders into the material directory while
 * listing those with all-digit names. The only stored state is cameraUri, and the only code here
 * that writes it is setCameraUri. The copy and delete helpers recurse through directory trees and
 * stop at the first entry that fails, except deleteDirectory, which keeps going.
 */
package app.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.material.MaterialDataControl;
import storage.StorageUtil;

import com.renvozo.pug.core.PugLog;

public class FileUtils {

    /**
     * Returns true when the path already exists, even as a plain file, or when mkdirs creates it
     * along with any missing parents; a null or empty path returns false.
     */
    public static boolean ensureDirectory(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            return file.exists() || file.mkdirs();
        } else {
            return false;
        }
    }


    /**
     * Returns false when either path is null or an I/O error occurs; errors are printed and
     * streams are still released in finally.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        if (oldPath != null && newPath != null) {

            FileOutputStream fs = null;
            FileInputStream inStream = null;
            try {
                // The destination is opened, and so created or truncated, before the source, so a
                // missing source still leaves an empty destination file behind.
                fs = new FileOutputStream(newPath);
                inStream = new FileInputStream(oldPath);
                byte[] buffer = new byte[1024];
                int len = inStream.read(buffer);
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
                // bytes is written as soon as it is read.
                while (len >= 0) {
                    fs.write(buffer, 0, len);
                    len = inStream.read(buffer);
                }
            } catch (FileNotFoundException notFound) {
                notFound.printStackTrace();
                return false;
            } catch (IOException ioError) {
                ioError.printStackTrace();
                return false;
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException ignored) {
                        ;
                    }
                }

                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ignored) {
                        ;
                    }
                }

            }

            // Reached only when the copy loop finishes without an exception; close failures in
            // finally are swallowed and do not change this result.
            return true;
        } else {
            return false;
        }
    }
    /**
     * Both channels are closed by try-with-resources, and any IOException leaves the method.
     */
    public static void copyFileChannel(File src, File dest) throws IOException {
        try (final FileChannel srcChannel = new FileInputStream(src).getChannel();
             final FileChannel dstChannel = new FileOutputStream(dest).getChannel()) {
            // Transfers as many bytes as the source holds at this moment, starting at position 0
            // of the destination, which FileOutputStream has just created or truncated.
            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        }
    }

    /**
     * Copies the tree under srcFolder into destFolder, creating destFolder if needed and
     * overwriting same-named files. It returns false at the first entry it cannot copy and keeps
     * whatever was already copied; any exception is caught and gives false, including the one
     * raised when srcDir.list() returns null for a missing or unreadable source.
     */
    public static boolean copyFolder(String srcFolder, String destFolder) {
        try {

            File destDir = new File(destFolder);
            if (!destDir.exists() && !destDir.mkdirs()) {
                PugLog.recordLevel4("---mtmu---", "copyFolder: cannot create directory.");
                return false;
            }
            File srcDir = new File(srcFolder);
            String[] file = srcDir.list();

            for (int i = 0; i < file.length; ++i) {
                File temp;
                // Avoids a doubled separator when srcFolder already ends with one, e.g. "a/" plus
                // "x" gives "a/x".
                if (srcFolder.endsWith(File.separator)) {
                    temp = new File(srcFolder + file[i]);
                } else {
                    temp = new File(srcFolder + File.separator + file[i]);
                }

                // Subdirectories are copied by a recursive call; a failure there makes the whole
                // copy fail.
                if (temp.isDirectory()) {
                    if (!copyFolder(srcFolder + "/" + file[i], destFolder + "/" + file[i])) {
                        return false;
                    }
                } else {
                    if (!temp.exists()) {
                        PugLog.recordLevel4("---mtmu---", "copyFolder:  oldFile not exist.");
                        return false;
                    } else if (!temp.isFile()) {
                        PugLog.recordLevel4("---mtmu---", "copyFolder:  oldFile not file.");
                        return false;
                    } else if (!temp.canRead()) {
                        PugLog.recordLevel4("---mtmu---", "copyFolder:  oldFile cannot read.");
                        return false;
                    } else {

                        // Both streams are closed by try-with-resources; an IOException here
                        // reaches the outer catch and becomes false.
                        try (FileInputStream fileInputStream = new FileInputStream(temp);
                             FileOutputStream fileOutputStream = new FileOutputStream(destFolder + "/" + (temp.getName()))) {
                            byte[] buffer = new byte[1024];
                            int byteRead = 0;
                            while ((byteRead = fileInputStream.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, byteRead);
                            }
                            fileOutputStream.flush();
                        }
                    }
                }
            }
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }

    }

    /**
     * Deletes the file, or the whole tree including the target itself, with no filter; returns
     * false when the target is null or does not exist.
     */
    public static boolean delete(@Nullable File file) {
        return deleteRecursive(file, true, null);
    }

    /**
     * 递归删除指定文件或文件夹。
     *
     * @param target       要删除的目标文件或者文件夹
     * @param self         是否删除目标自身
     * @param deleteFilter 可取消删除或跳过指定文件
     *
     * @return 是否成功
     */
    public static boolean deleteRecursive(@Nullable File target, boolean self, @Nullable DeleteFilter deleteFilter) {
        // Cancellation is checked on every recursive call, so a cancelled filter stops the walk
        // before the next entry and the false result propagates to the top.
        if (deleteFilter != null && deleteFilter.isCancelled()) {
            return false;
        }
        if (target != null && target.exists()) {
            if (target.isDirectory()) {
                final String[] names = target.list();
                // list() can return null, for example on an I/O error; that case is treated as an
                // empty directory.
                final int count = names == null ? 0 : names.length;
                for (int i = 0; i < count; i++) {
                    File name = new File(target, names[i]);
                    if (!deleteRecursive(name, true, deleteFilter)) {
                        return false;
                    }
                }
            } else {
                if (deleteFilter != null) {
                    // When shouldDelete returns true, the file is left on disk and reported as
                    // success so the walk continues; its parent directory then still holds it, so
                    // the parent's own delete fails.
                    if (deleteFilter.shouldDelete(target.getName(), target.length())) {
                        return true;
                    }
                }
            }
            // With self false, the contents are removed but the target is kept and the result is
            // true; e.g. deleteRecursive(dir, false, null) just empties dir.
            return !self || target.delete();
        }
        // A null or missing target counts as failure, so a child that vanishes during the walk
        // also aborts it.
        return false;
    }

    /**
     * Deletes every top-level entry of a directory except names ending in ".jpg" or ".bmp",
     * matched case-sensitively, so "a.JPG" is deleted. Subdirectories are removed whole, images
     * inside them included. A null path, or one that is not a directory, returns true without
     * deleting anything.
     */
    public static boolean deleteExceptImages(@Nullable String pathname){
        if (pathname == null ) {
            return true;
        }
        try {
            File pathFile = new File(pathname);
            if (pathFile.isDirectory()) {
                final String[] names = pathFile.list();
                final int count = names == null ? 0 : names.length;
                File eachName;
                for (int i = 0; i < count; i++) {
                    if (names[i].endsWith(".jpg")||names[i].endsWith(".bmp")) {
                        continue;
                    }
                    eachName = new File(pathFile, names[i]);
                    if (!deleteRecursive(eachName,true,null)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Callbacks for deleteRecursive: isCancelled is polled before each entry, and shouldDelete is
     * asked only about plain files, where a true answer keeps the file.
     */
    public interface DeleteFilter {

        boolean isCancelled();

        boolean shouldDelete(@NonNull String fileName, long fileSize);
    }

    /**
     * Deletes the file or tree at the Uri's path component; a null Uri returns false.
     */
    public static boolean deleteUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        return deletePath(uri.getPath());
    }

    /**
     * Unlike deleteRecursive, this ignores child failures and keeps going; the result reflects
     * only the final delete of dir, which fails if anything is left inside. A path that is neither
     * a file nor a directory returns false.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (dir.isFile()) {
            return dir.delete();
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();

            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }

            return dir.delete();
        }
        return false;
    }

    /**
     * A null or empty path returns false; any other path is handed to deleteDirectory.
     */
    public static boolean deletePath(final String musicPathDirectory) {
        if (TextUtils.isEmpty(musicPathDirectory)) {
            return false;
        }
        return deleteDirectory(new File(musicPathDirectory));
    }

    @Nullable
    public static String getExternalCachePath(Context context) {
        if (context == null) {
            return null;
        }
        File cacheFile;

        // getExternalCacheDir can return null when shared storage is unavailable; the fallback
        // then builds <external storage>/Android/data/<package>/cache/ and tries to create it,
        // returning its path whether or not mkdirs succeeded.
        cacheFile = context.getExternalCacheDir();
        if (cacheFile == null) {
            final String dir = "/Android/data/" + context.getApplicationInfo().packageName + "/cache/";
            cacheFile = new File(Environment.getExternalStorageDirectory(), dir);
            cacheFile.mkdirs();
        }
        return cacheFile.getPath();
    }

    /**
     * Returns the names of child entries made only of digits. For assets it lists pathParent
     * through AssetManager. For a directory on disk it looks only at subdirectories and also
     * copies every one of them into the material directory, under a folder named by the first four
     * characters of its name; e.g. child "10010203" goes to <materialDir>1001/10010203. A null
     * context or empty pathParent gives an empty list, and a listing error is logged and returns
     * whatever was already collected.
     */
    public static List<String> listMaterials(Context context, String pathParent, boolean isAssets) {
        List<String> pathLists = new ArrayList<String>();

        // The WeakReference is created and read at once, so this branch is taken only when context
        // is null.
        if (new WeakReference<Context>(context).get() == null) {
        } else if (pathParent.length() <= 0) {

        } else {
            if (isAssets) {
                AssetManager assets = context.getAssets();

                try {
                    String[] strings = null;
                    // Drops one trailing slash before listing, e.g. "materials/" becomes
                    // "materials".
                    if (String.valueOf(pathParent.charAt(pathParent.length() - 1)).equals("/")) {
                        pathParent = pathParent.substring(0, pathParent.length() - 1);
                    }

                    strings = assets.list(pathParent);
                    for (int i = 0; i < strings.length; i++) {
                        // isNumeric also accepts the empty string, so the only names skipped are
                        // those containing a non-digit.
                        if (FileUtils.isNumeric(strings[i])) {
                            pathLists.add(strings[i]);
                        }

                    }
                } catch (IOException listError) {
                    PugLog.recordLevel4("---mtmu---", listError.getMessage());

                }
            } else {
                File parentDir = new File(pathParent);
                File[] children = parentDir.listFiles();
                if (children == null) {

                } else {
                    for (int i = 0; i < children.length; i++) {
                        if (children[i].isDirectory()) {
                            String pathFile = children[i].getName();
                            String filePath = pathFile.substring(0, 4);
                            boolean isModule = FileUtils.isNumeric(pathFile);
                            File per = new File(MaterialDataControl.getMaterialDir(context) + filePath);
                            // The mkdirs result is not checked; copyFolder below runs mkdirs on
                            // its own destination directory, parents included.
                            if (!per.exists()) {
                                per.mkdirs();
                            }

                            FileUtils.copyFolder(children[i].getAbsolutePath(), (per.getAbsolutePath() + "/" + pathFile));
                            if (isModule) {
                                pathLists.add(pathFile);
                                PugLog.recordLevel1("---mtmu---", "FileUtils--sd 获得当前素材的内置子素材列表" + pathFile);
                            }
                        }
                    }

                }
            }

        }
        return pathLists;
    }

    /**
     * Returns the text after the last slash, e.g. "a/b/c.png" gives "c.png"; returns null for an
     * empty path, a path without a slash or a path ending in a slash.
     */
    public static String getFileName(String pathName) {
        if (!TextUtils.isEmpty(pathName) && !pathName.endsWith("/") && pathName.contains("/")) {
            int lastIndex = pathName.lastIndexOf("/");
            return pathName.substring(lastIndex + 1, pathName.length());
        } else {
            return null;
        }
    }


    /**
     * Sums the lengths of all plain files beneath file, recursively; a plain file or an unreadable
     * directory yields 0, because listFiles returns null for it.
     */
    public static long getFolderSize(File file) {
        long size = 0L;
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; ++i) {
                if (fileList[i].isDirectory()) {
                    size += getFolderSize(fileList[i]);
                } else {
                    size += fileList[i].length();
                }
            }
        }
        return size;
    }


    @Nullable
    public static String getExternalFilesPath(Context context) {
        if (context == null) {
            return null;
        }
        // getExternalFilesDir is wrapped because it may throw; any throwable is logged and treated
        // like a null result, which falls back to <external
        // storage>/Android/data/<package>/files/.
        File file = null;
        try {
            file = context.getExternalFilesDir(null);
        } catch (Throwable e) {
            PugLog.recordThrowable("FileUtils", e);
        }
        if (file == null) {
            String dir = "/Android/data/" + context.getApplicationInfo().packageName + "/files/";
            file = new File(Environment.getExternalStorageDirectory(), dir);
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * 当前是否可以挂载SDCard 且可用空间不小于 10 * 1024
     *
     * @return false则为不可挂载
     */
    public static boolean isExternalStorageAvailable() {
        // Checks free space first: a value below 10 * 1024 = 10240, in the unit StorageUtil
        // reports, returns false without reading the mount state. Otherwise only MEDIA_MOUNTED
        // counts, so read-only media give false.
        long cacheFileAvailableSize = StorageUtil.getAvailableSize();
        if (cacheFileAvailableSize < 10 * 1024) {
            return false;
        } else {
            String state = Environment.getExternalStorageState();
            return state.equals(Environment.MEDIA_MOUNTED);
        }
    }

    /** Where the system camera was last asked to write its photo. */
    private static Uri cameraUri;

    public static void setCameraUri(Uri uri) {
        // Replaces any stored Uri; a null argument clears it.
        cameraUri = uri;
    }

    /**
     * 通过判断文件名是否存在来确定文件是否存在
     */
    public static boolean fileExists(String filePath) {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }


    /**
     * Matches digits only, anchored at both ends; because of the * quantifier, "" gives true,
     * "0123" gives true and "12a" gives false.
     */
    private static boolean isNumeric(String str) {
        boolean ifnum = true;
        ifnum = Pattern.matches("^[0-9]*$", str);
        return ifnum;
    }

}
