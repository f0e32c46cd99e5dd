/*
 * Loads image files into bitmaps that fit a size cap, and encodes bitmaps as small thumbnail byte
 * arrays. loadFromFile reads only the image bounds first, picks a sample size, decodes, then
 * passes the result to scaleDown for an exact fit; on OutOfMemoryError it retries with halved
 * limits. toThumbBytes fits a bitmap within 96x96 and hands it to compressToLimit, which lowers
 * quality and then shrinks the image until the encoding fits. scaleDown recycles its input
 * whenever it returns a new bitmap, and compressToLimit always recycles its input, so callers must
 * not reuse a bitmap they passed in.
 */
package app.util5;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.libmtsns.framwork.util.SNSLog;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapUtil {
    public static Bitmap loadFromFile(String imagePath, int maxWidth, int maxHeight) {
        SNSLog.debug("BitmapUtil.loadFromFile path: " + imagePath + " and:" + maxWidth + "x" + maxHeight);
        // Needs a non-empty path to an existing file and both limits above zero, otherwise null.
        // Because the OutOfMemoryError retry halves the limits, this check also ends the
        // recursion: limits of 1 become 0 and the call returns null.
        if (!(TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) && maxHeight > 0 && maxWidth > 0) {
            // Limits are capped at 1280 wide by 1920 high.
            if (maxHeight > 1920) {
                maxHeight = 1920;
            }
            if (maxWidth > 1280) {
                maxWidth = 1280;
            }
            BitmapFactory.Options opt = new BitmapFactory.Options();
            Bitmap temp = null;
            Bitmap result;
            try {
                // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and
                // allocates no pixels.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, opt);
                SNSLog.debug("BitmapUtil.loadFromFile decodeFile with inJustDecodeBounds: " + opt.outWidth + "x" + opt.outHeight);
                float scaleWidth = (float) opt.outWidth / (float) maxWidth;
                float scaleHeight = (float) opt.outHeight / (float) maxHeight;
                float scale = Math.max(scaleWidth, scaleHeight);
                // The scale is rounded to the nearest integer: a 4000x3000 image with a 1280x1920
                // cap gives ratios 3.125 and 1.5625, scale 3.125, sample size 3. The decoder may
                // round the sample size down to a power of two, so the decoded image can be larger
                // than the target.
                opt.inSampleSize = (int) (scale + 0.5f);
                // A scale below 0.5, meaning the image is under half the cap, rounds to 0 and is
                // raised to 1.
                if (opt.inSampleSize < 1) {
                    opt.inSampleSize = 1;
                }
                int newWidth;
                int newHeight;
                // The target is derived from the original size and the larger ratio, which keeps
                // the aspect ratio: 4000x3000 becomes 1280 by (int)(3000 / 3.125) = 960.
                if (scale > 1.0f) {
                    if (scaleWidth > scaleHeight) {
                        newWidth = maxWidth;
                        newHeight = (int) (((float) opt.outHeight) / scaleWidth);
                    } else {
                        newWidth = (int) (((float) opt.outWidth) / scaleHeight);
                        newHeight = maxHeight;
                    }
                } else {
                    newWidth = opt.outWidth;
                    newHeight = opt.outHeight;
                }
                SNSLog.info("BitmapUtil.loadFromFile tryDecodeFile:" + newWidth + "x" + newHeight + ", orig:" + opt.outWidth + "x" + opt.outHeight + ", sample:" + opt.inSampleSize);
                opt.inJustDecodeBounds = false;
                temp = BitmapFactory.decodeFile(imagePath, opt);
                if (temp == null) {
                    SNSLog.error("BitmapUtil.loadFromFile decode failed");
                    result = null;
                } else {
                    SNSLog.info("BitmapUtil.loadFromFile decoded size:" + temp.getWidth() + "x" + temp.getHeight());
                    // Trims whatever the sampled decode produced down to the exact target,
                    // recycling the decoded bitmap if it had to be scaled.
                    temp = scaleDown(temp, newWidth, newHeight);
                    SNSLog.info("BitmapUtil.loadFromFile zoom size:" + temp.getWidth() + "x" + temp.getHeight());
                    return temp;
                }
            } catch (OutOfMemoryError oom) {
                SNSLog.error("BitmapUtil.loadFromFile bitmap failed: " + oom.getMessage());
                // temp is still null if the error happened during decoding.
                recycleBitmap(temp);
                result = loadFromFile(imagePath, maxWidth / 2, maxHeight / 2);
            } catch (Throwable e) {
                SNSLog.warn("BitmapUtil.loadFromFile bitmap failed: " + e.getMessage());
                result = null;
            }
            return result;
        }
        return null;
    }

    /**
     * Accepts null and skips bitmaps that are already recycled.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Encodes at quality, then quality-10 and so on, while the lowered value stays above 30.
     * Starting at 100 this tries 100 down to 40, seven encodings. If it is still over maxBytes,
     * the bitmap is shrunk by 10% per side and the whole process restarts at the original quality.
     * PNG ignores the quality setting, so for PNG only the shrinking reduces the size.
     */
    private static byte[] compressToLimit(@NonNull Bitmap bitmap, @NonNull Bitmap.CompressFormat format, int quality, int maxBytes, @NonNull ByteArrayOutputStream os) {
        int currentQuality = quality;
        int size;
        do {
            // The stream is shared across attempts and recursion, so it is cleared before each
            // encoding.
            os.reset();
            bitmap.compress(format, currentQuality, os);
            size = os.size();
            SNSLog.debug("toThumbBytes: byteSize:" + size + " quality:" + currentQuality + " max:" + maxBytes);
            currentQuality -= 10;
            if (size <= maxBytes) {
                break;
            }
        } while (currentQuality > 30);
        if (size > maxBytes) {
            Bitmap newBitmap;
            try {
                // For example, 96x96 becomes 86x86. A side that truncates to 0 makes
                // createScaledBitmap throw, which ends in null.
                newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (((float) bitmap.getWidth()) * 0.9f), (int) (((float) bitmap.getHeight()) * 0.9f), true);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // The input is recycled whether or not scaling succeeded.
                recycleBitmap(bitmap);
            }
            if (newBitmap != null) {
                return compressToLimit(newBitmap, format, quality, maxBytes, os);
            }
        } else {
            recycleBitmap(bitmap);
        }
        // Holds the bytes of the last encoding, which is the first one that fit.
        return os.toByteArray();
    }

    public static byte[] compressThumb(Bitmap bitmap, boolean keepSource) {
        return toThumbBytes(bitmap, keepSource, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * When keepSource is true, the caller's bitmap itself enters the pipeline and is recycled.
     * When it is false, an immutable copy is processed and the caller's bitmap is left as it was.
     */
    public static byte[] toThumbBytes(Bitmap bitmap, boolean keepSource, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return null;
        }
        Bitmap source;
        if (keepSource) {
            source = bitmap;
        } else {
            source = bitmap.copy(bitmap.getConfig(), false);
        }
        // Thumbnails are at most 96x96 pixels and 32768 bytes.
        return compressToLimit(scaleDown(source, 96, 96), format, quality, 32768, new ByteArrayOutputStream());
    }

    /**
     * Fits the bitmap inside the box and keeps its aspect ratio by dividing both sides by the
     * larger ratio. 200x100 into 96x96 gives ratios about 2.08 and 1.04, so the result is 96x48. A
     * bitmap that already fits is returned as the same object and is not recycled.
     */
    public static Bitmap scaleDown(Bitmap sourceBitmap, int maxWidth, int maxHeight) {
        int bmpWidth = sourceBitmap.getWidth();
        int bmpHeight = sourceBitmap.getHeight();
        float widthRatio = ((float) bmpWidth) / ((float) maxWidth);
        float heightRatio = ((float) bmpHeight) / ((float) maxHeight);
        float ratio = Math.max(widthRatio, heightRatio);
        if (ratio <= 1.0f) {
            return sourceBitmap;
        }
        int newWidth;
        int newHeight;
        if (widthRatio > heightRatio) {
            newWidth = maxWidth;
            newHeight = (int) (((float) bmpHeight) / widthRatio);
        } else {
            newWidth = (int) (((float) bmpWidth) / heightRatio);
            newHeight = maxHeight;
        }
        Bitmap result = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
        recycleBitmap(sourceBitmap);
        return result;
    }
}
