/*
 * Exports the edited image to a file and reports it. saveProcessedImage picks an output path,
 * deletes any older file there and exports synchronously on the calling thread, then passes the
 * path to the listener's onResult on the UI thread. After that, a background task recycles both
 * native bitmap pools and clears PictureData, and onFinish is posted back to the UI thread, so
 * onResult always comes before onFinish.
 */
package com.renvozo.app.meitucamera.multipictures;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.util.StoragePaths;

import java.io.File;

import app.async.BackgroundExecutor;
import camera.effect.PictureData;

import app.picture.preview.ImageTextExporter;
import app.picture.preview.PicturePreviewController;

import logging.Logger2;
import nativeprocess.NativeBitmapPipeline;

/**
 * 图片导出
 */
public class PictureSaveHelper extends AbsUIController {

    private PicturePreviewController processor;

    private int[] dimensions = new int[2];
    /**
     * Volatile guard, so a second export started while one is running returns without exporting.
     */
    private volatile boolean processing = false;

    PictureSaveHelper(@NonNull Activity activity) {
        super(activity, (UIControllerManager) activity);
    }

    public void setProcessor(@Nullable PicturePreviewController processor) {
        this.processor = processor;
    }

    private static void notifyComplete(MultiPictureSaveController.SaveListener listener) {
        if (listener != null) {
            listener.onFinish();
        }
    }

    private void cleanupAndNotify(MultiPictureSaveController.SaveListener listener) {
        NativeBitmapPipeline.getOriginal().recycleAll();
        NativeBitmapPipeline.getPreview().recycleAll();
        PictureData.clear();
        securelyRunOnUiThread(() -> notifyComplete(listener));
    }

    private void notifyProcessed(MultiPictureSaveController.SaveListener listener, String uri) {
        if (listener != null) {
            listener.onResult(uri);
        }
        BackgroundExecutor.execute(() -> cleanupAndNotify(listener));
    }

    private void processImage(@NonNull String path) {
        // Without a processor nothing is exported, but saveProcessedImage still reports the path
        // to the listener.
        if (processing || processor == null) {
            return;
        }
        // Blocks the calling thread until pre-processing reports done; the export starts only
        // after that.
        processor.waitForPreProcessed();
        try {
            processing = true;
            ImageTextExporter.exportOriginal(null, false, false, path, false, -1, dimensions, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            processing = false;
        }
    }

    public void saveProcessedImage(@NonNull String tempPath, @NonNull String path, @Nullable MultiPictureSaveController.SaveListener listener, String endFix) {
        // With no usable UI context the call returns at once and the listener is never called.
        if (getSecureContextForUI() == null) {
            return;
        }
        // Example: path "/d/IMG_mtxx_processed_tmp.jpg" with endFix ".jpg" gives "/d/IMG.jpg"; if
        // tempPath equals path, or neither marker is found after position 0, the name is the temp
        // dir, "/", the current millis, "_" and endFix.
        String newPath;
        if (tempPath.equals(path)) {
            newPath = StoragePaths.getPicTempDir() + "/" + System.currentTimeMillis() + "_" + endFix;
        } else {
            int index = path.indexOf("_mtxx_processed_tmp.jpg");
            if (index <= 0) {
                index = path.indexOf("_mtxx_processed_publish_tmp.jpg");
            }
            if (index > 0) {
                newPath = path.substring(0, index) + endFix;
            } else {
                newPath = StoragePaths.getPicTempDir() + "/" + System.currentTimeMillis() + "_" + endFix;
            }
        }

        try {
            File file = new File(newPath);
            if (file.exists()) {
                if (file.delete()) {
                    Logger2.debug("PictureData", "delete last processed image: " + newPath);
                } else {
                    Logger2.debug("PictureData", "delete last processed image failed! :" + newPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        processImage(newPath);
        securelyRunOnUiThread(() -> notifyProcessed(listener, newPath));
    }
}
