/*
 * Stateless bitmap and GL texture helpers. Many public names are plain aliases that forward to one
 * implementation: isAvailable, decodeFile, loadBitmap, scaleBitmap, saveBitmap or loadTexture.
 * Null, recycled or zero-sized bitmaps and missing or unreadable files count as unusable. Most
 * decoders return null on an OutOfMemoryError. Sampled decoding reads only the bounds first, picks
 * a power-of-two sample size, decodes, then scales the result down to fit the box. The texture
 * helpers create linear-filtered, edge-clamped textures on the calling thread's GL context.
 */
package ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.asset.StreamSource;

/**
 * Bitmap helpers: validity checks, decoding (whole or sampled to a size), cropping, scaling,
 * rotating, saving to a file, and loading bitmaps into GL textures.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    // ---- checks

    public static boolean isAvailable(Bitmap bitmap) {
        // The base check that every other bitmap helper here relies on; the is... methods below
        // only forward to it.
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    public static boolean isAvailableBitmap(Bitmap bitmap) {
        return isAvailable(bitmap);
    }

    public static boolean isBitmapAvailable(Bitmap bitmap) {
        return isAvailable(bitmap);
    }

    public static boolean isBitmapUsable(Bitmap bitmap) {
        return isAvailable(bitmap);
    }

    public static boolean isBitmapValid(Bitmap bitmap) {
        return isAvailable(bitmap);
    }

    public static boolean isUsable(Bitmap bitmap) {
        return isAvailable(bitmap);
    }

    public static boolean isValid(Bitmap bitmap) {
        return isAvailable(bitmap);
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return isAvailable(bitmap);
    }

    public static boolean isFileExists(String path) {
        // Empty paths and directories count as missing; only a regular file passes.
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    public static boolean fileExists(String path) {
        return isFileExists(path);
    }

    /** True when the file decodes as an image with a size. */
    public static boolean isImageValid(String path) {
        int[] size = getImageSize(path);
        // A file that does not decode leaves the out sizes at -1, which getImageSize clamps to 0,
        // so the check fails.
        return size[0] > 0 && size[1] > 0;
    }

    public static boolean isValidImagePath(String path) {
        return isImageValid(path);
    }

    /** Width and height of the image file, {0, 0} when it can't be read. */
    public static int[] getImageSize(String path) {
        if (!isFileExists(path)) {
            return new int[]{0, 0};
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image header, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    public static int[] getBitmapSize(String path) {
        return getImageSize(path);
    }

    // ---- decoding

    public static Bitmap decodeFile(String path) {
        if (!isFileExists(path)) {
            return null;
        }
        try {
            // An OutOfMemoryError on a large image gives null, as does data BitmapFactory can't
            // decode.
            return BitmapFactory.decodeFile(path);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap decodeFromPath(String path) {
        return decodeFile(path);
    }

    public static Bitmap loadBitmap(String path) {
        return decodeFile(path);
    }

    public static Bitmap readImage(String path) {
        return decodeFile(path);
    }

    public static Bitmap decodeStream(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream);
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            // Closes the stream whatever the outcome, so callers get it back closed.
            closeQuietly(stream);
        }
    }

    public static Bitmap decodeFromStream(InputStream stream) {
        return decodeStream(stream);
    }

    public static Bitmap decode(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // Returns null for data BitmapFactory can't decode.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** The largest power of two that keeps the image at least maxWidth x maxHeight. */
    static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        // A non-positive box means no limit, so the full image is decoded.
        if (maxWidth <= 0 || maxHeight <= 0) {
            return sample;
        }
        // Doubles while both halved sides still reach the box. For 4000 x 3000 into 1000 x 1000:
        // 2000 x 1500 passes, giving 2. Then 1000 x 750 fails on the height, so the sample is 2.
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes the file sampled down so that it is no more than about maxWidth x maxHeight, then
     * scales it to fit inside that box, keeping its ratio.
     */
    public static Bitmap loadBitmap(String path, int maxWidth, int maxHeight) {
        int[] size = getImageSize(path);
        // Missing or unreadable files return null before any pixels are decoded.
        if (size[0] <= 0 || size[1] <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(size[0], size[1], maxWidth, maxHeight);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
        // Continuing the example, the 2000 x 1500 decode is scaled by min(0.5, 0.667) = 0.5 to
        // 1000 x 750. The sampled bitmap is recycled. A null decode passes through as null.
        return fitInside(bitmap, maxWidth, maxHeight);
    }

    public static Bitmap loadScaledBitmap(String path, int maxWidth, int maxHeight) {
        return loadBitmap(path, maxWidth, maxHeight);
    }

    public static Bitmap decodeSampled(String path, int maxWidth, int maxHeight) {
        return loadBitmap(path, maxWidth, maxHeight);
    }

    public static Bitmap decodeSampledFile(String path, int maxWidth, int maxHeight) {
        return loadBitmap(path, maxWidth, maxHeight);
    }

    public static Bitmap loadBitmap(Context context, StreamSource source, int maxWidth, int maxHeight) {
        if (source == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Opens the source twice, once for the bounds and once for the pixels, because the bounds
        // pass consumes the first stream.
        InputStream bounds = source.openStream(context);
        if (bounds == null) {
            return null;
        }
        BitmapFactory.decodeStream(bounds, null, options);
        closeQuietly(bounds);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        // If the bounds could not be read the sizes are -1, the loop never runs and the sample
        // stays 1.
        decode.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        InputStream stream = source.openStream(context);
        if (stream == null) {
            return null;
        }
        try {
            return fitInside(BitmapFactory.decodeStream(stream, null, decode), maxWidth, maxHeight);
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            closeQuietly(stream);
        }
    }

    private static Bitmap fitInside(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (!isAvailable(bitmap) || maxWidth <= 0 || maxHeight <= 0) {
            return bitmap;
        }
        // Only shrinks: a bitmap already inside the box comes back as the same object, not
        // recycled.
        float scale = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        return scale < 1f ? scale(bitmap, scale, true) : bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Returns the drawable's own bitmap, so recycling the result also affects the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1 (a ColorDrawable, for instance) and are drawn
        // at 1 x 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    // ---- changing

    public static Bitmap crop(Bitmap bitmap, int x, int y, int width, int height) {
        if (!isAvailable(bitmap)) {
            return null;
        }
        // Clamps the rectangle into the bitmap and keeps it at least 1 x 1. On a 100 x 100 bitmap,
        // (90, -5, 50, 50) becomes (90, 0, 10, 50).
        int left = Math.max(0, Math.min(x, bitmap.getWidth() - 1));
        int top = Math.max(0, Math.min(y, bitmap.getHeight() - 1));
        int w = Math.max(1, Math.min(width, bitmap.getWidth() - left));
        int h = Math.max(1, Math.min(height, bitmap.getHeight() - top));
        return Bitmap.createBitmap(bitmap, left, top, w, h);
    }

    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int width, int height) {
        return crop(bitmap, x, y, width, height);
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees, boolean recycleSource) {
        // Any multiple of 360, negative ones too, returns the same bitmap untouched.
        if (!isAvailable(bitmap) || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself, so the source is recycled only when a new
        // bitmap was made.
        if (recycleSource && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    public static Bitmap scale(Bitmap bitmap, int width, int height, boolean recycleSource) {
        return scaleBitmap(bitmap, width, height, true, recycleSource);
    }

    public static Bitmap scale(Bitmap bitmap, float scale, boolean recycleSource) {
        if (!isAvailable(bitmap)) {
            return bitmap;
        }
        // Rounds each side and keeps it at least 1 px; 0.001 of a 300 x 200 bitmap gives 1 x 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return scaleBitmap(bitmap, width, height, true, recycleSource);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale, boolean recycleSource) {
        return scale(bitmap, scale, recycleSource);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean filter, boolean recycleSource) {
        // Non-positive sizes return the bitmap unchanged, and nothing is recycled.
        if (!isAvailable(bitmap) || width <= 0 || height <= 0) {
            return bitmap;
        }
        Bitmap result = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        if (recycleSource && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    public static Bitmap fitBitmap(Bitmap bitmap, int width, int height, boolean filter, boolean recycleSource) {
        return scaleBitmap(bitmap, width, height, filter, recycleSource);
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void recycleBitmap(Bitmap bitmap) {
        recycle(bitmap);
    }

    public static void release(Bitmap bitmap) {
        recycle(bitmap);
    }

    // ---- saving

    /** Writes the bitmap to path (its folders made), at quality 100; true when it was written. */
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        // An invalid bitmap or an empty path returns false before the file system is touched.
        if (!isAvailable(bitmap) || path == null || path.isEmpty()) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked. If the folder can't be made, opening the stream
            // throws an IOException and the method returns false.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            boolean written = bitmap.compress(format, 100, out);
            out.flush();
            return written;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        return saveBitmap(bitmap, path, format);
    }

    public static boolean saveBitmapToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        return saveBitmap(bitmap, path, format);
    }

    public static boolean saveToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        return saveBitmap(bitmap, path, format);
    }

    // ---- GL textures (call on a thread with a current GL context)

    public static int createTexture(int width, int height) {
        int texture = newTexture();
        // Allocates empty RGBA storage of the given size, with no pixels uploaded. The texture is
        // left bound to GL_TEXTURE_2D.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        return texture;
    }

    /** Loads the bitmap into a new texture, flipped vertically when flip is set; 0 when none. */
    public static int loadTexture(Bitmap bitmap, boolean flip) {
        if (!isAvailable(bitmap)) {
            return 0;
        }
        Bitmap source = bitmap;
        if (flip) {
            Matrix matrix = new Matrix();
            // Scaling y by -1 mirrors the rows, turning the image upside down before upload.
            matrix.postScale(1f, -1f);
            source = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        int texture = newTexture();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, source, 0);
        // Only the flipped copy is recycled; the caller's bitmap stays with the caller.
        if (source != bitmap) {
            source.recycle();
        }
        return texture;
    }

    public static int loadBitmapTexture(Bitmap bitmap, boolean flip) {
        return loadTexture(bitmap, flip);
    }

    public static int loadTexture(String assetPath, AssetManager assets) {
        try {
            // decodeStream closes the asset stream. An asset that doesn't decode gives a null
            // bitmap and so texture 0.
            Bitmap bitmap = decodeStream(assets.open(assetPath));
            int texture = loadTexture(bitmap, false);
            recycle(bitmap);
            return texture;
        } catch (IOException e) {
            return 0;
        }
    }

    /** Throws when the asset can't be read, so the caller can tell a missing asset from a texture. */
    public static int loadAssetTexture(String assetPath, AssetManager assets) throws IOException {
        // An IOException from open reaches the caller. An asset that opens but doesn't decode
        // still gives 0.
        try (InputStream in = assets.open(assetPath)) {
            Bitmap bitmap = decodeStream(in);
            int texture = loadTexture(bitmap, false);
            recycle(bitmap);
            return texture;
        }
    }

    public static int loadTextureFromAssets(String assetPath, AssetManager assets) throws IOException {
        return loadAssetTexture(assetPath, assets);
    }

    /** Deletes the texture when it is one; gives 0, the id of no texture. */
    public static int deleteTexture(int texture) {
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        // Returning 0 lets a caller clear its field in one step, as in id = deleteTexture(id).
        return 0;
    }

    private static int newTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Binding the new id makes the parameter calls below and the caller's upload apply to it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping to edge, with the linear filters and no mipmaps, lets non-power-of-two sizes
        // work on OpenGL ES 2.0.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * Close failures are ignored, because the data has already been read, or written and flushed,
     * by then.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
