/*
 * Keeps a bitmap and a crop frame stored in bitmap pixels. Setting an image or a ratio runs
 * refreshCropArea, which fits the largest frame of that ratio into the bitmap. onDraw scales the
 * bitmap to fit the view, centres it, and maps the frame through the same matrix. Touch drags turn
 * finger movement into bitmap pixels with that same scale, so the frame follows the finger.
 * Dragging only moves the frame and never resizes it; the listener hears of every move and of the
 * gesture's end.
 */
package com.renvozo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Shows a bitmap fitted into the view with a crop frame on top. The frame keeps the chosen ratio
 * (or is free), starts as the largest frame that fits the image, and is moved by dragging. The
 * selection is read back in bitmap pixels.
 */
public class EditCropView extends View {

    /**
     * Each mode is a width:height pair; 0:0 is free, because refreshCropArea constrains only when
     * both parts are positive, so the frame then covers the whole bitmap.
     */
    public enum CutMode {
        MOED_FREE(0, 0),
        MOED_1_1(1, 1),
        MOED_3_4(3, 4),
        MOED_9_16(9, 16);

        final int ratioX;
        final int ratioY;

        CutMode(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
        }
    }

    /** Told when the image is smaller than the minimum crop length. */
    public interface OnEditCropViewErrorListener {
        void onImageTooSmall();
    }

    public interface OnViewEditCutTouchListener {
        void onCutChanged();

        void onCutSettled();
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix imageMatrix = new Matrix();
    /** The frame in bitmap pixels. */
    private final RectF cropRect = new RectF();
    private Bitmap bitmap;
    private int ratioX;
    private int ratioY;
    /**
     * Multiplies the fit scale, so a value below 1 shrinks the image and frame together; touch
     * conversion uses the same scale, so drags stay in step.
     */
    private float displayRatio = 1f;
    /**
     * Compared with the bitmap only inside setMinimumCropLength; setting a bitmap afterwards does
     * not check it again.
     */
    private int minimumCropLength;
    /**
     * The previous event's position in view pixels, so each MOVE applies only the distance since
     * the last event.
     */
    private float lastX;
    private float lastY;
    private OnEditCropViewErrorListener errorListener;
    private OnViewEditCutTouchListener touchListener;

    public EditCropView(Context context) {
        this(context, null);
    }

    public EditCropView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x99000000);
    }

    public void setImage(Bitmap bitmap, CutMode mode) {
        ratioX = mode.ratioX;
        ratioY = mode.ratioY;
        // getCropRatio in refreshCropArea hands back the ratio just set, so it stays unchanged.
        setTargetBitmap(bitmap);
    }

    public void setTargetBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        refreshCropArea(true, getCropRatio());
    }

    public void setDisplayRatio(float ratio) {
        displayRatio = ratio;
        invalidate();
    }

    public void setMinimumCropLength(int length) {
        minimumCropLength = length;
        // isImageTooSmall is also true with no bitmap, so calling this before an image is set
        // already reports an error.
        if (isImageTooSmall() && errorListener != null) {
            errorListener.onImageTooSmall();
        }
    }

    public void setOnEditCropViewErrorListener(OnEditCropViewErrorListener listener) {
        errorListener = listener;
    }

    public void setOnViewEditCutTouchListener(OnViewEditCutTouchListener listener) {
        touchListener = listener;
    }

    public boolean isImageTooSmall() {
        // Example: a 800x600 bitmap with a minimum of 720 has a shorter side of 600, which is less
        // than 720, so it is too small.
        return bitmap == null || Math.min(bitmap.getWidth(), bitmap.getHeight()) < minimumCropLength;
    }

    public Point getCropRatio() {
        return new Point(ratioX, ratioY);
    }

    /**
     * Takes a new ratio (0:0 is free) and puts the largest frame of it in the image.
     *
     * @return false when no image is set
     */
    public boolean setCropRatio(int ratioX, int ratioY) {
        if (bitmap == null) {
            return false;
        }
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        refreshCropArea(true, getCropRatio());
        return true;
    }

    /** Puts the largest centred frame of the ratio in the image; keepCenter false starts at the top left. */
    public void refreshCropArea(boolean keepCenter, Point ratio) {
        ratioX = ratio.x;
        ratioY = ratio.y;
        if (bitmap == null) {
            cropRect.setEmpty();
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        // Example: on a 1920x1080 bitmap at 9:16, 1920*16=30720 exceeds 1080*9=9720, so the width
        // shrinks to 1080*9/16=607.5 and the full height is kept; centred, left becomes
        // (1920-607.5)/2=656.25.
        if (ratioX > 0 && ratioY > 0) {
            if (w * ratioY > h * ratioX) {
                w = h * ratioX / ratioY;
            } else {
                h = w * ratioY / ratioX;
            }
        }
        float left = keepCenter ? (bitmap.getWidth() - w) / 2f : 0f;
        float top = keepCenter ? (bitmap.getHeight() - h) / 2f : 0f;
        cropRect.set(left, top, left + w, top + h);
        invalidate();
    }

    /** The frame in bitmap pixels. */
    public RectF getCropSelectedRectF() {
        return new RectF(cropRect);
    }

    /** The frame in bitmap pixels, as applied to the image. */
    public RectF getRealRect() {
        return getCropSelectedRectF();
    }

    private float fitScale() {
        // Before layout the view has zero size, so 1 is returned. Example: a 1080x540 view and a
        // 1920x1080 bitmap give min(0.5625, 0.5)=0.5.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight()) * displayRatio;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float scale = fitScale();
        // Because the bitmap is centred, its on-screen box runs from dx to width-dx and from dy to
        // height-dy, which the shading below relies on.
        float dx = (getWidth() - bitmap.getWidth() * scale) / 2f;
        float dy = (getHeight() - bitmap.getHeight() * scale) / 2f;
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(dx, dy);
        canvas.drawBitmap(bitmap, imageMatrix, null);
        RectF frame = new RectF();
        imageMatrix.mapRect(frame, cropRect);
        // The four shade rectangles tile the image outside the frame without overlap: the top and
        // bottom strips span the full image width, and the side strips only the frame's height.
        canvas.drawRect(dx, dy, getWidth() - dx, frame.top, shadePaint);
        canvas.drawRect(dx, frame.bottom, getWidth() - dx, getHeight() - dy, shadePaint);
        canvas.drawRect(dx, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, getWidth() - dx, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without a bitmap lets the touch pass to views underneath.
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            // DOWN is consumed so the rest of the gesture arrives here; a drag that starts
            // anywhere in the view moves the frame, not only one inside it.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float scale = fitScale();
                // Dividing by the scale turns screen pixels into bitmap pixels; at scale 0.5, a
                // 10px finger move shifts the frame 20 bitmap pixels.
                float moveX = (event.getX() - lastX) / scale;
                float moveY = (event.getY() - lastY) / scale;
                lastX = event.getX();
                lastY = event.getY();
                // The frame stays inside the image.
                moveX = Math.max(-cropRect.left, Math.min(moveX, bitmap.getWidth() - cropRect.right));
                moveY = Math.max(-cropRect.top, Math.min(moveY, bitmap.getHeight() - cropRect.bottom));
                // Example: with the frame at left 420 and right 1500 on a 1920-wide bitmap, moveX
                // is held within -420 to 420, so a move of 500 becomes 420.
                cropRect.offset(moveX, moveY);
                invalidate();
                if (touchListener != null) {
                    touchListener.onCutChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touchListener != null) {
                    touchListener.onCutSettled();
                }
                return true;
            default:
                return true;
        }
    }
}
