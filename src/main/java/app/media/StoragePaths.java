/*
 * Computes fixed directory paths under the external storage root once, at class load, falling back
 * to "/sdcard" if the lookup throws. The app's temp, thumbnail and music-video folders hang off
 * appDir, and gifDir nests under musicVideoDir, e.g. root + "/.MTXX/.MUSICVIDEO/.GIF". Nothing is
 * created here; ensureDirectory makes a path on demand, parents included.
 */
package app.media;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    private static final String storageRoot;

    public static final String appDir;
    public static final String appTempDir;
    public static final String appThumbDir;

    public static final String photoDir;
    public static final String musicVideoDir;
    public static final String gifDir;

    public static final String downloadDir;

    private static final String photoTempDir;
    private static final String photoThumbDir;

    static {
        String sdcard;
        try {
            sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Throwable e) {
            sdcard = "/sdcard";
        }
        storageRoot = sdcard;
        appDir = storageRoot + "/.MTXX";
        photoDir = storageRoot + "/beauty_photo";
        downloadDir = storageRoot + "/download";

        photoTempDir = photoDir + "/.temp";
        // Thumbnail paths end with a slash and the other paths do not, so callers append file
        // names differently.
        photoThumbDir = photoDir + "/.thumb/";
        appTempDir = appDir + "/.temp";
        appThumbDir = appDir + "/.thumb/";
        musicVideoDir = appDir + "/.MUSICVIDEO";
        gifDir = musicVideoDir + "/.GIF";
    }

    public static void ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // The result of mkdirs is not checked, so a failed creation goes unnoticed.
            dir.mkdirs();
        }
    }
}
