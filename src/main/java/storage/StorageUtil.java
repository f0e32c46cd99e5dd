package storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Storage state and the app's storage folders. Sizes are in KB. Folders are created on first use;
 * the external root is looked up once and kept until {@link #reset()}.
 */
public class StorageUtil {

    private static String storageRoot;

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSdCardMounted() {
        return isStorageMounted();
    }

    public static boolean isExternalStorageMounted() {
        return isStorageMounted();
    }

    public static boolean isStorageWritable() {
        return isStorageMounted();
    }

    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** The external storage root, such as /sdcard. */
    public static synchronized String getStorageRoot() {
        if (storageRoot == null) {
            storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return storageRoot;
    }

    public static String getExternalStorageDirectory() {
        return getStorageRoot();
    }

    /** Forgets the looked-up root, so that the next call reads the storage state again. */
    public static synchronized void reset() {
        storageRoot = null;
    }

    /** Free space of the external storage in KB, or 0 when it is not mounted. */
    public static long getAvailableSize() {
        if (!isStorageMounted()) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(getStorageRoot());
            return stat.getAvailableBytes() / 1024;
        } catch (Exception e) {
            return 0;
        }
    }

    /** After an editor closed for want of space: the next one reads the storage state again. */
    public static void handleLowStorage() {
        reset();
    }

    public static long getAvailableStorage() {
        return getAvailableSize();
    }

    public static long getAvailableSpace() {
        return getAvailableSize();
    }

    public static boolean hasEnoughSpace(long kiloBytes) {
        return getAvailableSize() >= kiloBytes;
    }

    /** The free space that an edit needs before it starts, in KB (75 MB, as MediaUtils2 asks). */
    public static final long MIN_FREE_KB = 76800L;

    public static boolean hasEnoughSpace() {
        return hasEnoughSpace(MIN_FREE_KB);
    }

    /** True when the external storage can be written to. */
    public static boolean isEnabled() {
        return isStorageWritable();
    }

    /** True when the external storage can be written to and has MIN_FREE_KB free. */
    public static boolean isStorageAvailable() {
        return isStorageWritable() && hasEnoughSpace();
    }

    /** The app's files folder on external storage, else in internal storage. */
    public static String getStorageDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null || !isStorageWritable()) {
            dir = context.getFilesDir();
        }
        return ensure(dir);
    }

    /** The app's cache folder on external storage, else in internal storage. */
    public static String getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null || !isStorageWritable()) {
            dir = context.getCacheDir();
        }
        return ensure(dir);
    }

    public static String getCacheDir(Context context) {
        return getCacheDirectory(context);
    }

    public static String getAppCacheDir(Context context) {
        return getCacheDirectory(context);
    }

    public static String getDataDirPath(Context context) {
        return ensure(context.getFilesDir());
    }

    public static String getFilePath(Context context, String name) {
        return getStorageDir(context) + File.separator + name;
    }

    public static String getCacheFilePath(Context context, String name) {
        return getCacheDirectory(context) + File.separator + name;
    }

    public static String getCacheFile(Context context, String name) {
        return getCacheFilePath(context, name);
    }

    public static String getTempFilePath(Context context, String name) {
        return getCacheFilePath(context, name);
    }

    private static String ensure(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
