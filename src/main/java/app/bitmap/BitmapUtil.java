/*
 * Static helpers for Android bitmaps and image files: Base64 and raw-byte export, cropping,
 * rounded corners and borders, scaling, EXIF-aware sizing and rotation, format sniffing, and
 * saving. The decode helpers read bounds first with inJustDecodeBounds, then pick a power-of-two
 * sample size with calculateInSampleSize before the real decode. getTargetSize builds on
 * getImageSizeWithExif to cap an image's long side. Some methods recycle or replace the bitmap
 * they receive, so check each method's ownership rule before reusing an input.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.renvozo.core.imageloader.ImageInfo;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;

import app.cache.FileKeyGenerator;
import logging.Logger2;
import app.media.MediaScanner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class BitmapUtil {

    /**
     * 将 Bitmap 转成 Base64 格式字符串
     *
     * @param bitmap  图片
     * @param quality 图片压缩品质
     * @return Base64 格式的字符串
     */
    public static String toBase64(Bitmap bitmap, int quality) {
        // Compresses to JPEG in memory at the given quality, so any alpha is dropped, then encodes
        // with NO_WRAP so the string has no line breaks.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] data = baos.toByteArray();
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * 计算 BitmapFactory.Options 的 inSampleSize 参数值（2 的幂），使得采样后的图片宽高不低于 reqWidth 和 reqHeight
     *
     * @param options   图片选项
     * @param reqWidth  目标宽度
     * @param reqHeight 目标高度
     * @return Options 的 inSampleSize 合适数值
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Example: a 4000x3000 image with a 1000x1000 request gives halves of 2000x1500. At size 1
        // both halves reach the request, so the size becomes 2. At size 2 the height gives 750,
        // which is below 1000, so the loop stops and the decode is about 2000x1500.
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        // An image already within the request on both sides keeps size 1. Otherwise the loop
        // doubles only while the next sampled size still meets both targets, so each decoded side
        // stays at or above its target.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 裁剪 Bitmap
     *
     * @param original 原图
     * @param x        左上角x坐标
     * @param y        左上角y坐标
     * @param width    新图的宽度
     * @param height   新图的高度
     * @return 裁剪后的新图
     */
    public static Bitmap cropBitmap(final Bitmap original, final int x, final int y, final int width, final int height) {
        // The region must lie inside the original: Bitmap.createBitmap throws
        // IllegalArgumentException when x + width or y + height goes past its edges.
        return Bitmap.createBitmap(original, x, y, width, height);
    }

    /**
     * 将图片生成圆角
     *
     * @param bitmap 原图
     * @param pixels 圆角内切圆的半径
     * @return 处理后的图片
     */
    public static Bitmap toRoundedCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setColor(color);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Paints the rounded mask. Only its opaque alpha matters, because SRC_IN below keeps
        // source pixels just where this mask was drawn.
        canvas.drawRoundRect(rectF, (float) pixels, (float) pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input is recycled here, so callers must use only the returned bitmap afterwards.
        bitmap.recycle();

        return output;
    }

    /**
     * 绘制圆角边框
     *
     * @param bitmap      原图
     * @param radio       圆角半径
     * @param borderWidth 边框宽度
     * @return 处理后的图片
     */
    public static Bitmap drawRoundBorder(Bitmap bitmap, int radio, int borderWidth) {
        // Draws straight onto the given bitmap and returns that same object, so the bitmap must be
        // mutable; a Canvas cannot wrap an immutable bitmap.
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A stroke is centred on its path, so insetting by half the border width keeps the whole
        // border inside the bitmap. Integer division means a width of 5 insets by 2.
        RectF rect = new RectF(borderWidth / 2, borderWidth / 2, bitmap.getWidth() - borderWidth / 2, bitmap.getHeight() - borderWidth / 2);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(borderWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rect, radio, radio, paint);
        return bitmap;
    }

    /**
     * 将 Bitmap 转换成 Byte[] 数组
     */
    public static byte[] toByteArray(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Four bytes per pixel, so 100x50 gives 20000 bytes. copyPixelsToBuffer writes raw pixel
        // memory, not an encoded image.
        int bytes = bitmap.getWidth() * bitmap.getHeight() * 4;
        byte[] imageData = new byte[bytes];
        ByteBuffer buffer = ByteBuffer.wrap(imageData);
        bitmap.copyPixelsToBuffer(buffer);
        return imageData;
    }

    /**
     * 将图片文件解码成 Bitmap，并指定 inSampleSize, inPreferredConfig 参数
     */
    public static Bitmap decodeSampledBitmap(String imagePath, Bitmap.Config config, int reqWidth, int reqHeight) {
        // Two passes share one Options object. The first reads only the dimensions and allocates
        // no pixels; the second decodes with the derived sample size and preferred config.
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;

        return BitmapFactory.decodeFile(imagePath, options);

    }

    /**
     * 获得图片宽高属性信息, 同时会处理其 exif 信息
     *
     * @param src 图片路径
     * @return 图片宽、高信息，正确处理了 exif 信息
     */
    public static int[] getImageSizeWithExif(String src) {
        // A null or empty path returns null. An unreadable file still yields an array, built from
        // whatever the bounds decode left in options.
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(src);
            BitmapFactory.decodeStream(fs, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int[] bounds = new int[]{imageWidth, imageHeight};

        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifInterface = new ExifInterface(src);
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Orientations 5, 6, 7 and 8 include a quarter turn, so width and height swap. Any value
        // other than 1, 3, 5, 6, 7 or 8 keeps the decoded order.
        switch (orientation) {
            case 1:
            case 3:
                //不需要转换
                bounds[0] = imageWidth;
                bounds[1] = imageHeight;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                bounds[0] = imageHeight;
                bounds[1] = imageWidth;
                break;
        }
        return bounds;
    }


    /**
     * 获取图片的 exif 方向值
     *
     * @param src 图片路径
     * @return exif 方向值
     */
    public static int getExifOrientation(String src) {
        // Reads the raw tag string. A missing tag gives null, Integer.parseInt then throws
        // NumberFormatException, and the default ORIENTATION_NORMAL is kept.
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifReader = new ExifInterface(src);
            exifOrientation = Integer.parseInt(exifReader.getAttribute(ExifInterface.TAG_ORIENTATION));
            // A stored 0 means an undefined orientation and is mapped to normal, which
            // rotateByExif leaves untouched.
            if (exifOrientation == 0) {
                exifOrientation = ExifInterface.ORIENTATION_NORMAL;
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        return exifOrientation;
    }

    /**
     * 将给定的 Bitmap 按原图宽高比例缩放
     *
     * @param bitmap   原图
     * @param width    缩放后的宽度
     * @param height   缩放后的高度
     * @param fit      为 true 时缩放到铺满 (width, height)，为 false 时缩放到 (width, height) 以内
     * @param isRecyle 缩放完成后是否要回收原图
     * @return 处理后的 Bitmap, 原图无效或内存不足时返回 null
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height, boolean fit, boolean isRecyle) {
        if (!isValid(bitmap)) {
            return null;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float cropW = width;
        float cropH = height;
        // Compares aspect ratios without dividing: w*cropH > h*cropW means the image is wider than
        // the target. With fit it scales by height so the result covers the target; otherwise it
        // scales by width so the result fits inside. Example: 400x200 into 100x100 gives 200x100
        // with fit and 100x50 without.
        float scale = fit ?
                (w * cropH > h * cropW ? cropH / h : cropW / w) :
                (w * cropH > h * cropW ? cropW / w : cropH / h);
        Bitmap scaledBitmap = null;
        try {
            // At scale 1 a mutable ARGB_8888 copy is made instead of returning the input, so the
            // result is a separate bitmap that survives recycling the original.
            scaledBitmap = scale == 1f ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : Bitmap.createScaledBitmap(bitmap, (int) (w * scale), (int) (h * scale), true);
        } catch (OutOfMemoryError e) {
            Logger2.error("BitmapUtil", "内存溢出，发生OOM了");
        }
        // The original is recycled when requested even after an OutOfMemoryError; in that case
        // null is returned.
        if (isRecyle) {
            recycle(bitmap);
        }
        return scaledBitmap;
    }

    /**
     * 获取 Bitmap 文件的大小, 未考虑 exif 信息
     *
     * @param path 图片路径
     * @return 数组, 表示图片的 (宽, 高)
     */
    public static int[] getImageBounds(String path) {
        // Reads only the header and ignores EXIF rotation, so a quarter-turned photo reports its
        // stored, unrotated order.
        int[] bounds = new int[2];
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        bounds[0] = o.outWidth;
        bounds[1] = o.outHeight;
        return bounds;
    }

    /**
     * 获取图片的类型（暂时支持 jpg，png，gif，bmp，webp）
     *
     * @param inputStream 输入流
     * @return 图片类型
     */
    public static String getImageTypeFromStream(InputStream inputStream) {
        String type = null;
        String fileCode;
        // Reads up to four leading bytes, which advances the caller's stream, and matches their
        // uppercase hex against the signatures in the order jpg, png, gif, bmp, webp. The buffer
        // starts zero-filled, so a short read leaves trailing zeros. No match, a failed read or an
        // empty read returns null.
        byte[] bytes = new byte[4];
        int leng = 0;
        try {
            leng = inputStream.read(bytes, 0, 4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        fileCode = FileKeyGenerator.toHex(bytes);
        if (leng > 0 && fileCode != null) {
            fileCode = fileCode.toUpperCase();
            if (fileCode.contains("FFD8FF")) {
                type = "jpg";
            } else if (fileCode.contains("89504E47")) {
                type = "png";
            } else if (fileCode.contains("47494638")) {
                type = "gif";
            } else if (fileCode.contains("424D")) {
                type = "bmp";
            } else if (fileCode.contains("52494646")) {
                type = "webp";
            }
            return type;
        }
        return type;
    }

    /**
     * 获取图片的类型（暂时支持 jpg，png，gif，bmp，webp）
     *
     * @param path 图片路径
     * @return 图片类型
     */
    public static String getImageTypeFromPath(String path) {
        // A null or empty path, a missing file or a read error each return null. The stream is
        // closed in finally on every path.
        String type = null;
        if (TextUtils.isEmpty(path)) {
            return type;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            type = getImageTypeFromStream(inputStream);
            return type;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * 获取目标要拍摄的图片的大小
     *
     * @param previewWidth  预览宽
     * @param previewHeight 预览高
     * @param backUpPath    原图路径
     * @return 目标拍摄的图片大小
     */
    public static int[] getTargetSize(int previewWidth, int previewHeight, String backUpPath) {
        // If the image size cannot be read, size becomes {0, 0}, edge becomes 0, scale stays 1,
        // and the result is {0, 0}.
        int[] size = null;
        size = BitmapUtil.getImageSizeWithExif(backUpPath);
        if (size == null) {
            size = new int[2];
        } else {
            Logger2.debug("BitmapUtil", "原图的宽高： " + size[0] + "  " + size[1]);
        }

        // The target long side is the longer preview side, capped at the image's own long side so
        // the image is never enlarged.
        int edge = Math.max(previewWidth, previewHeight);
        Logger2.debug("BitmapUtil", "根据美容美化保存图片的规格获取的最大边： " + edge);
        edge = Math.min(edge, Math.max(size[0], size[1]));
        Logger2.debug("BitmapUtil", "确定的目标最大边: " + edge);
        float scale = 1.0f;
        // Divides by the ratio of the long side to the edge, so the long side lands on the edge
        // and the aspect ratio is kept. Example: a 4000x3000 image and a 1000x2000 preview give
        // edge 2000, scale 2 and a 2000x1500 target.
        if (size[0] <= size[1]) {
            if (size[1] > edge) {
                scale = 1.0f * size[1] / edge;
            }
        } else {
            if (size[0] > edge) {
                scale = 1.0f * size[0] / edge;
            }
        }
        Logger2.debug("BitmapUtil", "scale: " + scale);
        int[] targetSize = new int[2];
        targetSize[0] = (int) (size[0] / scale);
        targetSize[1] = (int) (size[1] / scale);
        return targetSize;
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * 短边大于 maxEdge 时，按比例缩小使短边等于 maxEdge
     */
    @NonNull
    public static Bitmap scaleDownToMaxEdge(Bitmap bitmap, float maxEdge) {
        // Scales so the shorter side equals maxEdge: 3000x2000 with maxEdge 1000 becomes
        // 1500x1000. When no scaling is needed the same object is returned, and the input is never
        // recycled.
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float scale = 1;
        if (w <= h) {
            if (w > maxEdge) {
                scale = maxEdge / w;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (w * scale), (int) (h * scale), true);
            }
        } else {
            if (h > maxEdge) {
                scale = maxEdge / h;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (w * scale), (int) (h * scale), true);
            }
        }
        return bitmap;
    }

    @NonNull
    public static Bitmap fitWithin(Bitmap bitmap, float maxWidth, float maxHeight) {
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float sx = maxWidth / w;
        float sy = maxHeight / h;
        float scale = 1;
        // Only ratios below 1 trigger scaling, so images are never enlarged. When both sides
        // exceed their limits, the smaller ratio wins so both fit. Example: 2000x1000 into
        // 1000x1000 has sx 0.5 and sy 1, so only the width branch runs, giving 1000x500.
        if (sx < 1 && sy < 1) {
            scale = Math.min(sx, sy);
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (w * scale), (int) (h * scale), true);
        } else if (sx < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (w * sx), (int) (h * sx), true);
        } else if (sy < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (w * sy), (int) (h * sy), true);
        }
        return bitmap;
    }

    public static Bitmap rotateByExif(Bitmap inBitmap, int exif, Boolean recycle) {
        Bitmap outBitmap = inBitmap;
        if (inBitmap == null) {
            return null;
        }
        // ORIENTATION_NORMAL returns the input object itself, and recycle is not consulted.
        if (exif != ExifInterface.ORIENTATION_NORMAL) {
            Matrix matrix = new Matrix();
            switch (exif) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.preScale(-1, 1); // 左右镜像
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.preRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.preScale(1, -1); // 上下镜像
                    break;
                // Pre-calls reach the pixels last-first: TRANSPOSE rotates and then mirrors, while
                // TRANSVERSE mirrors and then rotates.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.preScale(-1, 1);
                    matrix.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.preRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.preRotate(90);
                    matrix.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.preRotate(270);
                    break;
                default:
                    break;
            }
            // Unknown orientation values leave the matrix as identity and produce a copy without
            // filtering. Filtering is enabled only when a real transform is applied.
            if (matrix.isIdentity()) {
                outBitmap = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight(), null, false);
            } else {
                outBitmap = Bitmap.createBitmap(inBitmap, 0, 0, inBitmap.getWidth(), inBitmap.getHeight(), matrix, true);
            }
            // Bitmap.createBitmap may return the source itself when nothing changes, so the input
            // is recycled only when a new bitmap was produced.
            if (recycle && outBitmap != inBitmap) {
                inBitmap.recycle();
            }
        }
        return outBitmap;
    }

    /**
     * Returns true only when this call performed the recycle; a null or already recycled bitmap
     * gives false.
     */
    public static boolean recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            return true;
        }
        return false;
    }


    public static boolean saveBitmap(Bitmap bitmap, String path, int quality, ImageInfo.ImageFormat format) {
        // 项目里的存储路径
        boolean saved = MteImageLoader.saveImageToDisk(bitmap, path, quality, format);
        // The trailing slash makes the prefix test match files inside the save directory, and not
        // a sibling whose name merely starts with the same text.
        String saveDir = AppConfig.getInstance().getSaveDirectory(BaseApplication.getApplication()) + "/";
        Logger2.log("saveBitmap: " + path);
        // Only a successful save under the save directory is passed to MediaScanner.scanFile.
        if (saved && path.startsWith(saveDir)) {
            MediaScanner.scanFile(path, BaseApplication.getApplication());
        }
        return saved;
    }


}
