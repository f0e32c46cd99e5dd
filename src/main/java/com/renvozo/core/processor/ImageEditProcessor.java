package com.renvozo.core.processor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renvozo.core.types.NativeBitmap;

/**
 * Geometry and sharpening steps on an image, done in place. Rects given as RectF are fractions of
 * the image size (0..1); a step that gets an empty image or a rect with nothing inside it does
 * nothing and returns false.
 */
public class ImageEditProcessor {

    public static boolean cut(NativeBitmap image, RectF rect) {
        if (image == null || rect == null) {
            return false;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        return cut(image, new Rect(Math.round(rect.left * w), Math.round(rect.top * h), Math.round(rect.right * w), Math.round(rect.bottom * h)));
    }

    /** rect in pixels; it is clipped to the image first. */
    public static boolean cut(NativeBitmap image, Rect rect) {
        if (image == null || rect == null || image.getWidth() == 0 || image.getHeight() == 0) {
            return false;
        }
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, image.getWidth(), image.getHeight()) || r.isEmpty()) {
            return false;
        }
        Bitmap src = image.getImage();
        image.setImage(Bitmap.createBitmap(src, r.left, r.top, r.width(), r.height()));
        src.recycle();
        return true;
    }

    /**
     * Cuts rect, given in the upright view of an image stored with the EXIF orientation
     * exifOrientation (1-8), out of the stored pixels.
     */
    public static boolean cutWithExif(NativeBitmap image, RectF rect, int exifOrientation) {
        if (rect == null) {
            return false;
        }
        float l = rect.left, t = rect.top, r = rect.right, b = rect.bottom;
        RectF stored;
        switch (exifOrientation) {
            case 2: // mirrored horizontally
                stored = new RectF(1 - r, t, 1 - l, b);
                break;
            case 3: // rotated 180
                stored = new RectF(1 - r, 1 - b, 1 - l, 1 - t);
                break;
            case 4: // mirrored vertically
                stored = new RectF(l, 1 - b, r, 1 - t);
                break;
            case 5: // transposed
                stored = new RectF(t, l, b, r);
                break;
            case 6: // shown turned 90 clockwise
                stored = new RectF(t, 1 - r, b, 1 - l);
                break;
            case 7: // transversed
                stored = new RectF(1 - b, 1 - r, 1 - t, 1 - l);
                break;
            case 8: // shown turned 90 counter-clockwise
                stored = new RectF(1 - b, l, 1 - t, r);
                break;
            default:
                stored = new RectF(rect);
                break;
        }
        return cut(image, stored);
    }

    /**
     * Stretches the band of rows between top and bottom (fractions of the height) to strength times
     * its height (the taller tool's new band height over its old);
     * the rows above and below keep their size, so the image grows (or shrinks) in height.
     */
    public static boolean stretchVerticle(NativeBitmap image, float top, float bottom, float strength) {
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            return false;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int y0 = Math.max(0, Math.min(h, Math.round(Math.min(top, bottom) * h)));
        int y1 = Math.max(0, Math.min(h, Math.round(Math.max(top, bottom) * h)));
        int band = y1 - y0;
        int stretched = Math.max(1, Math.round(band * strength));
        if (band == 0) {
            return false;
        }
        Bitmap src = image.getImage();
        Bitmap dst = Bitmap.createBitmap(w, h - band + stretched, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, new Rect(0, 0, w, y0), new Rect(0, 0, w, y0), null);
        canvas.drawBitmap(src, new Rect(0, y0, w, y1), new Rect(0, y0, w, y0 + stretched), null);
        canvas.drawBitmap(src, new Rect(0, y1, w, h), new Rect(0, y0 + stretched, w, dst.getHeight()), null);
        image.setImage(dst);
        src.recycle();
        dst.recycle();
        return true;
    }

    /**
     * Unsharp mask: each pixel moves away from the mean of its 3x3 neighbourhood by amount (0 keeps
     * the image). The bitmap must be mutable.
     */
    public static boolean smartSharpen(Bitmap bitmap, float amount) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = src[y * w + x];
                int sr = 0, sg = 0, sb = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w) continue;
                        int q = src[yy * w + xx];
                        sr += (q >> 16) & 0xFF;
                        sg += (q >> 8) & 0xFF;
                        sb += q & 0xFF;
                        n++;
                    }
                }
                out[y * w + x] = (p & 0xFF000000)
                        | sharpen((p >> 16) & 0xFF, sr / (float) n, amount) << 16
                        | sharpen((p >> 8) & 0xFF, sg / (float) n, amount) << 8
                        | sharpen(p & 0xFF, sb / (float) n, amount);
            }
        }
        bitmap.setPixels(out, 0, w, 0, 0, w, h);
        return true;
    }

    private static int sharpen(int value, float mean, float amount) {
        return Math.max(0, Math.min(255, Math.round(value + (value - mean) * amount)));
    }

    /**
     * Turns the image by the linear part of matrix (nine values as Matrix.getValues gives; the
     * translation is dropped), then keeps its centre: the largest rect of the image's own aspect
     * that a turn by the angle whose cosine is cutAngle leaves free of empty corners.
     */
    public static boolean rotateCenterCut(NativeBitmap image, float[] matrix, float cutAngle) {
        if (image == null || matrix == null || matrix.length < 9 || image.getWidth() == 0 || image.getHeight() == 0) {
            return false;
        }
        float[] values = matrix.clone();
        values[Matrix.MTRANS_X] = 0;
        values[Matrix.MTRANS_Y] = 0;
        Matrix turn = new Matrix();
        turn.setValues(values);
        Bitmap src = image.getImage();
        Bitmap turned = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), turn, true);
        float cos = Math.min(1f, Math.abs(cutAngle));
        float sin = (float) Math.sqrt(1 - cos * cos);
        int w = src.getWidth();
        int h = src.getHeight();
        float scale = Math.min(w / (w * cos + h * sin), h / (w * sin + h * cos));
        int cw = Math.max(1, Math.round(w * scale));
        int ch = Math.max(1, Math.round(h * scale));
        image.setImage(Bitmap.createBitmap(turned, (turned.getWidth() - cw) / 2, (turned.getHeight() - ch) / 2, cw, ch));
        if (turned != src) {
            src.recycle();
        }
        return true;
    }
}
