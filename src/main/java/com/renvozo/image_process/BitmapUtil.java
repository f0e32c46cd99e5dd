/*
 * Scales, checks, recycles and saves NativeBitmap images, and computes sizes that fit a target
 * box. Every operation first passes the bitmap through isBitmapValid. saveBitmap and
 * saveScaledBitmap both end in saveBitmapWithScan, which encodes at quality 100, sends a file on
 * an external SD card through a temporary file, and can then have the media scanner index the
 * saved file.
 */
package com.renvozo.image_process;

import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Size;

import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.pug.core.PugLog;
import com.renvozo.util.SdCardFileUtil;
import com.renvozo.util.StoragePaths;

import java.io.File;

import logging.Logger2;
import app.media.MediaScanner;
import util.FileStreamUtil;

public class BitmapUtil {

  /**
   * Returns null for an invalid bitmap, the same instance when its longest side already fits
   * targetSize, or a new bitmap from scale() otherwise.
   */
  public static NativeBitmap scaleBitmap(NativeBitmap bitmap, int targetSize) {
    NativeBitmap nativeBitmap = null;

    if (isBitmapValid(bitmap)) {
      nativeBitmap = bitmap;

      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      int max = Math.max(width, height);

      if (max > targetSize) {

        // The longer side becomes targetSize and the other keeps the aspect ratio, truncated:
        // 4000x3000 with 1000 gives height 3000*1000/4000 = 750. Squares take this branch.
        if (width >= height) {
          height = (int) ((float) height * targetSize / width);
          width = targetSize;
        } else {
          width = (int) ((float) width * targetSize / height);
          height = targetSize;
        }

        nativeBitmap = bitmap.scale(width, height);

      }
    }

    return nativeBitmap;
  }

  public static int[] calculateFitSize(int width, int height, int targetWidth, int targetHeight) {

    int max = Math.max(width, height);
    int targetMax = Math.max(targetWidth, targetHeight);

    int[] size = new int[2];

    // The size is kept only when the longest side is strictly smaller, so equal longest sides are
    // still fitted.
    if (max < targetMax) {
      size[0] = width;
      size[1] = height;
    } else {
      float ratio = (float) height / width;
      float targetRatio = (float) targetHeight / targetWidth;

      // Compares height/width aspects: 3000x4000 into 1080x1920 has 1.33 against 1.78, so width
      // becomes 1080 and height 4000*1080/3000 = 1440.
      if (ratio > targetRatio) {
        //照片相对目标太过细长，保留高度，按比例缩放宽度。
        int k = width * targetHeight;
        size[0] = (int) (k / (float) height);
        size[1] = targetHeight;
      } else {
        // 照片相对目标太过宽扁，保留宽度，按比例缩放高度；
        int k = height * targetWidth;
        size[0] = targetWidth;
        size[1] = (int) (k / (float) width);
      }
    }

    return size;
  }

  /**
   * Fits like calculateFitSize. Slot 2 is 1 when a fitted size was computed and 0 when the
   * original is kept, and an invalid bitmap yields {-1, -1, 0}.
   */
  @Size(3)
  public static int[] getScaleInfo(NativeBitmap bitmap, int targetWidth, int targetHeight) {
    int[] info = new int[3];

    if (!isBitmapValid(bitmap)) {
      info[0] = -1;
      info[1] = -1;
      info[2] = 0;
    } else {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();

      int max = Math.max(width, height);
      int targetMax = Math.max(targetWidth, targetHeight);

      if (max < targetMax) {
        info[0] = width;
        info[1] = height;
        info[2] = 0;
      } else {
        float ratio = (float) height / width;
        float targetRatio = (float) targetHeight / targetWidth;

        if (ratio > targetRatio) {
          //照片相对目标太过细长，保留高度，按比例缩放宽度。
          int k = width * targetHeight;
          info[0] = (int) (k / (float) height);
          info[1] = targetHeight;
        } else {
          // 照片相对目标太过宽扁，保留宽度，按比例缩放高度；
          int k = height * targetWidth;
          info[0] = targetWidth;
          info[1] = (int) (k / (float) width);
        }

        info[2] = 1;
      }
    }

    return info;
  }

  public static void recycleBitmap(NativeBitmap bitmap) {
    if (isBitmapValid(bitmap)) {
      bitmap.recycle();
    }
  }

  public static boolean isBitmapValid(NativeBitmap bitmap) {
    // Null is tested first, so the later calls are never made on a null reference.
    return bitmap != null
      && !bitmap.isRecycled()
      && bitmap.nativeInstance() != 0
      && bitmap.getWidth() != 0
      && bitmap.getHeight() != 0;
  }

  public static boolean isValid(NativeBitmap bitmap) {
    return isBitmapValid(bitmap);
  }

  public static boolean saveBitmapWithScan(NativeBitmap bitmap,
    String savePath,
    boolean isNeedScan,
    MediaScannerConnection.MediaScannerConnectionClient client) {
    Logger2.debug("ImageProcessWrapper", "save full quality image savePath = " + savePath);
    if (!isBitmapValid(bitmap)) {
      Logger2.debug("ImageProcessWrapper", "opps~, native bitmap is missing, return...");
      return false;
    }

    boolean isSavingSuccess;
    File file = new File(savePath);
    // On an external SD card the bitmap is first encoded to a temporary path, then copied into the
    // target through SdCardFileUtil streams; the && skips the copy when encoding failed.
    if (SdCardFileUtil.isOnExtSdCard(file, BaseApplication
      .getApplication())) {
      PugLog.recordLevel1("ImageProcessWrapper", "ExtSdCard start saving bitmap to disk...");
      String s = StoragePaths.getTempPicPath();
      isSavingSuccess = MteImageLoader.saveImageToDisk(bitmap, s, 100);
      PugLog.recordLevel1("ImageProcessWrapper", "ExtSdCard finish saving bitmap to disk, successful? " + isSavingSuccess);
      isSavingSuccess = isSavingSuccess && FileStreamUtil.copyAndClose(SdCardFileUtil
          .openInputStream(BaseApplication.getApplication(), new File(s)),
        SdCardFileUtil.openOutputStream(BaseApplication
          .getApplication(), file));
      PugLog.recordLevel1("ImageProcessWrapper", "ExtSdCard copyAndClose  " + isSavingSuccess);
    } else {
      PugLog.recordLevel1("ImageProcessWrapper", "start saving bitmap to disk...");
      isSavingSuccess = MteImageLoader.saveImageToDisk(bitmap, savePath, 100);
      PugLog.recordLevel1("ImageProcessWrapper", "finish saving bitmap to disk, successful? " + isSavingSuccess);
    }

    // Scanning follows only a successful save and does not change the result. Without a client the
    // scan is posted to the main thread 150 ms later with no callback; a given client gets an
    // immediate scan on the calling thread.
    if (isSavingSuccess && isNeedScan) {
      if (client == null) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            MediaScanner
              .scanFileWithCallback(savePath, BaseApplication.getApplication(), null);
          }
        }, 150);
      } else {
        MediaScanner.scanFileWithCallback(savePath, BaseApplication.getApplication(), client);
      }
    }

    return isSavingSuccess;
  }

  /**
   * 保存Bitmap到磁盘，并添加到系统图库
   */
  public static boolean saveBitmap(NativeBitmap bitmap, String savePath, boolean isNeedScan) {
    return saveBitmapWithScan(bitmap, savePath, isNeedScan, null);
  }

  /**
   * 保存scale之后的bitmap到磁盘
   */
  public static boolean saveScaledBitmap(NativeBitmap bitmap, String savePath, int targetSize) {
    NativeBitmap scaled = scaleBitmap(bitmap, targetSize);

    boolean result = saveBitmap(scaled, savePath, false);
    // Only a copy made by scaleBitmap is recycled, and the original stays with the caller. A null
    // from an invalid input is ignored by recycleBitmap.
    if (scaled != bitmap) {
      recycleBitmap(scaled);
    }
    return result;
  }
}
