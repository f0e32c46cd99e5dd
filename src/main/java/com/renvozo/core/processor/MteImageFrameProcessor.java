package com.renvozo.core.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.renvozo.library.application.BaseApplication;

import java.io.IOException;
import java.io.InputStream;

/** Draws frame images onto a picture. */
public class MteImageFrameProcessor {

    /**
     * Multiplies the frame image at framePath ("assets/..." for a bundled one, else a file) over
     * the whole of dst, stretched to its size. With rotateMode 1 a frame whose orientation differs
     * from dst's (portrait against landscape) is turned by 90 degrees first; 2 never turns it.
     *
     * @return false when dst or the frame image is missing
     */
    public static boolean drawColorFrame(Bitmap dst, String framePath, int rotateMode) {
        if (dst == null || dst.isRecycled() || !dst.isMutable() || framePath == null) {
            return false;
        }
        Bitmap frame;
        if (framePath.startsWith("assets/")) {
            try (InputStream in = BaseApplication.getApplication().getAssets().open(framePath.substring(7))) {
                frame = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                frame = null;
            }
        } else {
            frame = BitmapFactory.decodeFile(framePath);
        }
        if (frame == null) {
            return false;
        }
        Matrix matrix = new Matrix();
        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();
        if (rotateMode == 1 && (frameWidth > frameHeight) != (dst.getWidth() > dst.getHeight())) {
            matrix.postRotate(90);
            matrix.postTranslate(frameHeight, 0);
            frameWidth = frame.getHeight();
            frameHeight = frame.getWidth();
        }
        matrix.postScale(dst.getWidth() / (float) frameWidth, dst.getHeight() / (float) frameHeight);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        new Canvas(dst).drawBitmap(frame, matrix, paint);
        frame.recycle();
        return true;
    }
}
