package com.renvozo.mtcommunity.accounts.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the picture to crop from (an avatar, a profile background). The crop area is the widest
 * rectangle of the screen's width:height ratio in the middle of the view (the frame drawn over
 * it; a square for the avatar); the user drags the picture with one finger and zooms it with two,
 * and at the end of each gesture the picture is moved and scaled back so that it covers the area.
 * The screen passes its touch events on (onFirstPointerDown ... onZoomEnd).
 */
public class CropImageView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();
    private final Matrix savedMatrix = new Matrix();
    private Bitmap bitmap;
    private int viewWidth;
    private int viewHeight;
    /** Width / height of the crop area. */
    private float cropRatio = 1f;
    private float downX;
    private float downY;
    private float startDistance;
    private float midX;
    private float midY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows bitmap in a view of width x height, scaled to cover the crop area of the given
     * width:height ratio and centred. Returns the crop area's width.
     */
    public float initImage(Context context, int width, int height, Bitmap bitmap, float ratio) {
        this.bitmap = bitmap;
        viewWidth = width;
        viewHeight = height;
        cropRatio = ratio;
        RectF crop = cropRect();
        float cover = Math.max(crop.width() / bitmap.getWidth(), crop.height() / bitmap.getHeight());
        matrix.setScale(cover, cover);
        matrix.postTranslate((width - bitmap.getWidth() * cover) / 2f, (height - bitmap.getHeight() * cover) / 2f);
        invalidate();
        return crop.width();
    }

    private RectF cropRect() {
        float cropWidth = Math.min(viewWidth, viewHeight * cropRatio);
        float cropHeight = cropWidth / cropRatio;
        float left = (viewWidth - cropWidth) / 2f;
        float top = (viewHeight - cropHeight) / 2f;
        return new RectF(left, top, left + cropWidth, top + cropHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    public void onFirstPointerDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        savedMatrix.set(matrix);
    }

    public void onDragMove(MotionEvent event) {
        matrix.set(savedMatrix);
        matrix.postTranslate(event.getX() - downX, event.getY() - downY);
        invalidate();
    }

    public void onDragEnd() {
        keepCropCovered();
    }

    public void onSecondPointerDown(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            return;
        }
        startDistance = distance(event);
        midX = (event.getX(0) + event.getX(1)) / 2f;
        midY = (event.getY(0) + event.getY(1)) / 2f;
        savedMatrix.set(matrix);
    }

    public void onZoomMove(MotionEvent event) {
        if (event.getPointerCount() < 2 || startDistance <= 0) {
            return;
        }
        float factor = distance(event) / startDistance;
        matrix.set(savedMatrix);
        matrix.postScale(factor, factor, midX, midY);
        invalidate();
    }

    public void onZoomEnd() {
        keepCropCovered();
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** Scales the picture up and moves it so that no part of the crop area stays uncovered. */
    private void keepCropCovered() {
        if (bitmap == null) {
            return;
        }
        RectF crop = cropRect();
        RectF shown = shownRect();
        float grow = Math.max(crop.width() / shown.width(), crop.height() / shown.height());
        if (grow > 1f) {
            matrix.postScale(grow, grow, crop.centerX(), crop.centerY());
            shown = shownRect();
        }
        float dx = 0;
        float dy = 0;
        if (shown.left > crop.left) {
            dx = crop.left - shown.left;
        } else if (shown.right < crop.right) {
            dx = crop.right - shown.right;
        }
        if (shown.top > crop.top) {
            dy = crop.top - shown.top;
        } else if (shown.bottom < crop.bottom) {
            dy = crop.bottom - shown.bottom;
        }
        matrix.postTranslate(dx, dy);
        invalidate();
    }

    private RectF shownRect() {
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** The part of the picture inside the crop area, drawn into a new width x height bitmap. */
    public Bitmap getCroppedBitmap(int width, int height) {
        RectF crop = cropRect();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Matrix toOut = new Matrix(matrix);
        toOut.postTranslate(-crop.left, -crop.top);
        toOut.postScale(width / crop.width(), height / crop.height());
        canvas.drawBitmap(bitmap, toOut, paint);
        return out;
    }
}
