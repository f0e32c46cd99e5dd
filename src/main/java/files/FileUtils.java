package files;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: existence checks, making and deleting folders and files, copying, and names.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static boolean isFileExist(String path) {
        return isFileExists(path);
    }

    public static boolean fileExists(String path) {
        return isFileExists(path);
    }

    /** True for a folder that exists. */
    public static boolean isValidDir(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isDirectory();
    }

    /** True for a file that exists and holds something. */
    public static boolean isValidFile(String path) {
        return isFileExists(path) && new File(path).length() > 0;
    }

    /** Makes the file's folder and deletes an old file of that path, so it can be written anew. */
    public static boolean prepareFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return !file.exists() || file.delete();
    }

    /** True for an image wider than 14 times its height or taller than 3 times its width. */
    public static boolean isUnsupportedRatio(String path) {
        if (!isFileExists(path)) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        return width > 0 && height > 0 && (width > height * 14L || height > width * 3L);
    }

    /** Makes the folder with its parents; true when it stands. */
    public static boolean ensureDir(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return false;
        }
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean ensureDirectory(String dir) {
        return ensureDir(dir);
    }

    public static boolean createDir(String dir) {
        return ensureDir(dir);
    }

    /** The file at path, made empty with its folders when it is not there yet; null when it can't be. */
    public static File getFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        try {
            if (!file.exists() && ensureDir(file.getParent())) {
                file.createNewFile();
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /** The last part of the path: "a/b.jpg" gives "b.jpg". */
    public static String getFileName(String path) {
        return TextUtils.isEmpty(path) ? path : new File(path).getName();
    }

    /** The extension without its dot, lower case; "" when there is none. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public static String getParentPath(String path) {
        return TextUtils.isEmpty(path) ? null : new File(path).getParent();
    }

    /** "a/b.mp4" with "_temp" gives "a/b_temp.mp4". */
    public static String appendSuffix(String path, String suffix) {
        String name = getFileName(path);
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot <= 0) {
            return path + suffix;
        }
        int at = path.length() - name.length() + dot;
        return path.substring(0, at) + suffix + path.substring(at);
    }

    /** A path beside the file for a temporary copy, named with the tag and the time. */
    public static String makeTempPath(String path, String tag) {
        String parent = getParentPath(path);
        String extension = getFileExtension(path);
        String name = tag + "_" + System.currentTimeMillis() + (extension.isEmpty() ? "" : "." + extension);
        return parent == null ? name : parent + File.separator + name;
    }

    public static String getExternalFilesPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** Deletes the file, or the folder with all it holds when recursive. */
    public static boolean delete(File file, boolean recursive) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child, true);
                }
            }
        }
        return file.delete();
    }

    public static boolean delete(String path) {
        return !TextUtils.isEmpty(path) && delete(new File(path), true);
    }

    public static boolean deleteFile(File file, boolean recursive) {
        return delete(file, recursive);
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    /** Copies src to dest, making dest's folder. */
    public static void copyFile(String srcPath, String destPath) throws IOException {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    /** Copies src to dest; false when it failed. */
    public static boolean copyFile(File src, File dest) {
        try {
            copyFile(src.getPath(), dest.getPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Copies the asset to destPath; false when it failed. */
    public static boolean copyAssetFile(Context context, String assetPath, String destPath) {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }
}
