/*
 * Defines the three fixed paths used by photo cropping: the compressed, crop and camera crop
 * images in a photoCrop folder under the app's external files directory. deleteTempFiles removes
 * whichever of them exist.
 */
package photo.crop;

import com.renvozo.library.application.BaseApplication;

import java.io.File;

import util.FileUtils;

public class PhotoCropFiles {

    public static void deleteTempFiles() {
        // One try covers all three deletions, so an exception on an earlier file skips the later
        // ones, and nothing is reported to the caller.
        try {
            String compressedPath = getCompressedPath();
            File compressedFile = new File(compressedPath);
            if (compressedFile.exists()) {
                FileUtils.delete(compressedFile, false, false);
            }

            String cropPath = getCropPath();
            File cropFile = new File(cropPath);
            if (cropFile.exists()) {
                FileUtils.delete(cropFile, false, false);
            }

            String cameraCropPath = getCameraCropPath();
            File cameraCropFile = new File(cameraCropPath);
            if (cameraCropFile.exists()) {
                FileUtils.delete(cameraCropFile, false, false);
            }
        } catch (Exception e) {

        }
    }

    public static String getCameraCropPath() {
        // If getExternalFilesDir returns null, new File(null, child) resolves the path against the
        // working directory instead.
        File dir = BaseApplication.getApplication().getExternalFilesDir(null);
        return new File(dir, "photoCrop/camera_crop.jpg").getAbsolutePath();
    }

    public static String getCompressedPath() {
        File dir = BaseApplication.getApplication().getExternalFilesDir(null);
        return new File(dir, "photoCrop/compressed.jpg").getAbsolutePath();
    }

    public static String getCropPath() {
        File dir = BaseApplication.getApplication().getExternalFilesDir(null);
        return new File(dir, "photoCrop/crop.jpg").getAbsolutePath();
    }
}
