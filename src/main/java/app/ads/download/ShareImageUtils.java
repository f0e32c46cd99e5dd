/*
 * Turns an image file into a small square PNG for sharing, writing the result back over the same
 * path. drawPlayIconOnFile first calls saveSquareThumbnail to scale and center-crop the file to
 * thumbnailSize. It then reloads the file, passes it through cropToSquareLimited, draws a play
 * icon in the middle and rewrites it. resizeFileInPlace only runs for the square flag and
 * re-encodes the file as PNG. When the scale and crop helpers make a new bitmap, they recycle the
 * one passed in, so callers must use only the returned bitmap.
 */
package app.ads.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.renvozo.framework.R;

import app.image2.ImageUtils;
import ui.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareImageUtils {

    /**
     * Scales so the shorter side equals dstLen, then keeps the centered square. For example, a
     * 1000x600 decode with dstLen 180 scales by 0.3 to about 300x180, and the crop then takes the
     * 180x180 block starting at x=60. Returns false if decoding fails.
     */
    public static boolean saveSquareThumbnail(String srcPath, String targetPath, int dstLen) {
        Bitmap bitmap = ImageUtils.decodeSampledBitmap(srcPath, 1000, 1000);
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        // The decoded bitmap is swapped for a mutable ARGB_8888 copy and recycled, so the copy is
        // the only bitmap that scaleBitmap and cropToSquare may recycle.
        Bitmap bitmapMutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();
        bitmap = scaleBitmap(bitmapMutable, dstLen);
        bitmap = cropToSquare(bitmap);

        return BitmapUtils.saveBitmap(bitmap, targetPath, Bitmap.CompressFormat.PNG);
    }


    /**
     * Crops the centered square whose side is the shorter dimension, so a 300x180 input is cut
     * from x=60. The input is recycled unless createBitmap hands back the same object, as it can
     * when the region covers the whole bitmap.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropLen = width >= height ? height : width;

        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropLen) / 2, (height - cropLen) / 2, cropLen, cropLen, null, true);
        if (cropped == bitmap) {
            return cropped;
        } else {
            bitmap.recycle();
            return cropped;
        }
    }

    /**
     * Like cropToSquare, but the square side is capped at thumbnailSize, and the result is always
     * a separate mutable copy.
     */
    private static Bitmap cropToSquareLimited(Bitmap bitmap, boolean isSquareBitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A bitmap that is already exactly thumbnail-sized is only copied, not cropped.
        if (width == height && thumbnailSize(isSquareBitmap) == width) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        int cropLen = width >= height ? height : width;
        // Cap example: a 200x300 input with the flag false gives cropLen 200, capped to 180, taken
        // from offset (10, 60).
        if (cropLen > thumbnailSize(isSquareBitmap)) {
            cropLen = thumbnailSize(isSquareBitmap);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropLen) / 2, (height - cropLen) / 2, cropLen, cropLen, null, true);
        if (cropped != bitmap) {
            bitmap.recycle();
            Bitmap bitmapMutable = cropped.copy(Bitmap.Config.ARGB_8888, true);
            cropped.recycle();
            return bitmapMutable;
        } else {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /**
     * 缩放原图并覆盖
     *
     * @param isSquareBitmap 原图不计，按此参数计算生成图大小
     */
    public static void drawPlayIconOnFile(Context context, String srcPath, boolean isSquareBitmap) {
        if (context == null || !new File(srcPath).exists()) {
            return;
        }

        {
            // First pass: the file is overwritten with a square thumbnail of the target size. If
            // that fails, the method returns and the file is not drawn on.
            boolean suc = saveSquareThumbnail(srcPath, srcPath, thumbnailSize(isSquareBitmap));
            if (!suc) {
                return;
            }
        }

        Bitmap bitmap = BitmapUtils.loadBitmap(srcPath, thumbnailSize(isSquareBitmap), thumbnailSize(isSquareBitmap));
        // Both the loaded bitmap and the icon are recycled on every branch below.
        Bitmap play = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_play_share);
        if (null != bitmap && null != play) {

            Bitmap cropedBitmap = cropToSquareLimited(bitmap, isSquareBitmap);
            bitmap.recycle();
            // Canvas needs a mutable bitmap, so the cropped result is copied once more before
            // drawing.
            Bitmap bitmapMutable = cropedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            cropedBitmap.recycle();

            Canvas canvas = new Canvas(bitmapMutable);
            canvas.save();
            // The icon fills a centered square half the shorter side wide. On a 180x180 bitmap
            // that gives 90, so the rect is (45, 45, 135, 135).
            int playWHLimit = Math.min(bitmapMutable.getWidth(), bitmapMutable.getHeight()) / 2;
            int left = (bitmapMutable.getWidth() - playWHLimit) / 2;
            int right = (bitmapMutable.getWidth() + playWHLimit) / 2;
            int top = (bitmapMutable.getHeight() - playWHLimit) / 2;
            int bottom = (bitmapMutable.getHeight() + playWHLimit) / 2;
            Rect rect = new Rect(left, top, right, bottom);
            // A null source rect means the whole icon is scaled into the target rect.
            canvas.drawBitmap(play, null, rect, new Paint());
            canvas.restore();
            // The old file is deleted before writing. Write errors are only printed, so a failed
            // write can leave no file at the path.
            File file = new File(srcPath);
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmapMutable.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                bitmapMutable.recycle();
                play.recycle();
            }

        } else {
            if (null != bitmap) {
                bitmap.recycle();
            }
            if (null != play) {
                play.recycle();
            }
        }
    }

    public static int thumbnailSize(boolean isSquareBitmap) {
        return isSquareBitmap ? 90 : 180;
    }


    /**
     * Scales uniformly so the shorter side becomes len, enlarging or shrinking as needed. The
     * input is recycled unless createBitmap returns the same object.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float len) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = len / (width >= height ? height : width);
        Matrix matrix = new Matrix();
        matrix.preScale(ratio, ratio);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (scaled == bitmap) {
            return scaled;
        } else {
            bitmap.recycle();
            return scaled;
        }
    }

    /**
     * 缩放原图并覆盖
     *
     * @param isSquareBitmap 解析失败不更新
     */
    public static void resizeFileInPlace(Context context, String srcPath, boolean isSquareBitmap) {
        // The method returns at once unless isSquareBitmap is true, so thumbnailSize here is
        // always 90.
        if (context == null || !new File(srcPath).exists() || !isSquareBitmap) {
            return;
        }

        {
            // If compressImageToFile reports failure, the method returns and the file is left
            // untouched.
            boolean sucess = ImageUtils.compressImageToFile(srcPath, srcPath, thumbnailSize(isSquareBitmap), thumbnailSize(isSquareBitmap));
            if (!sucess) {
                return;
            }
        }

        // The reloaded bitmap is written back as PNG, which is lossless, so the quality of 100 has
        // no effect on the output.
        Bitmap bitmapMutable = BitmapUtils.loadBitmap(srcPath, thumbnailSize(isSquareBitmap), thumbnailSize(isSquareBitmap));
        if (bitmapMutable == null) {
            return;
        }

        File file = new File(srcPath);
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmapMutable.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmapMutable.recycle();
        }
    }
}
