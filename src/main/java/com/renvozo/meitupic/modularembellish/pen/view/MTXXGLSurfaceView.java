/*
 * An Android GL pen canvas that turns touches into native pen stroke calls, draws a circle cursor
 * over the GL content and drives a magnifier controller that also zooms the picture. Each touch is
 * mapped from view pixels, through the inverse of the magnifier transform, into output-image
 * pixels before onFingerDown, onFingerMove or onFingerUp is called. A stroke draws only after a
 * single finger has been down longer than 80 ms. A second finger hands the gesture to zooming and
 * disables the cursor until one finger draws again. The background is sized here and uploaded
 * through runOnDrawBackground, which then marks it ready.
 */
package com.renvozo.meitupic.modularembellish.pen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvozo.core.obvavik.IMtPenCallback;
import com.renvozo.core.obvavik.MtPenGLSurfaceView;
import com.renvozo.core.obvavik.MtPenRenderer;
import com.renvozo.core.obvavik.NativeGLObvaVik;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.meitupic.modularembellish.pen.MagnifierZoomController;
import com.renvozo.view.RoundMagnifierFrameView;

import display.DensityUtils;
import logging.Logger2;
import editor.overlay.PositionListener;
import obvavik.adapter.ObvaVikRenderAdapter;

public class MTXXGLSurfaceView extends MtPenGLSurfaceView {
    /**
     * Applied by the constructor: with the default formula it gives a cursor value of (10 + 40 ×
     * 0.25) × density scale = 20 × scale pixels, drawn at half that radius.
     */
    public final float defaultPenSize = 0.25F;//画笔默认粗细
    private boolean cursorEnabled = false;
    private boolean cursorVisible = false;
    private final CursorPaints cursorPaints = new CursorPaints();
    /**
     * Set when a second finger lands while the cursor is enabled, so the cursor can come back once
     * a single finger is drawing again.
     */
    private boolean pointerPending = false;
    /**
     * Counts finished strokes: incremented only when an up, cancel or outside event ends a stroke
     * that had reached drawing.
     */
    public int strokeCount = 0;
    private PositionListener penPositionListener;
    private MagnifierZoomController animationController = null;
    private PenSizeMatcher penSizeMatcher;
    private IMtPenCallback callback;

    public MTXXGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The magnifier is set up before the edit-mode check, so it also exists in layout
        // previews; the pen setup below does not.
        animationController = new MagnifierZoomController(this);
        animationController.setMaxScale(50f);
        animationController.setSource(new ObvaVikRenderAdapter(getRenderer()));

        if (isInEditMode()) {
            return;
        }
        float density = DensityUtils.getDensity(context);
        setDensity(density);
        setPenSize(defaultPenSize);
        setBackgroundColor(44, 46, 48, 255);
        setWillNotDraw(false);
        backgroundReady = false;
    }

    private void initBackground(NativeBitmap nativeBitmap) {
        getRenderer().getMtNativePen().backGroundInit(nativeBitmap, 10);
        // The ready flag turns true only after backGroundInit returns inside the queued task.
        backgroundReady = true;
    }

    public void setMagnifierView(RoundMagnifierFrameView roundMagnifierView) {
        animationController.attachFrameView(roundMagnifierView);
    }

    public void setCursorEnabled(boolean cursorEnabled) {
        this.cursorEnabled = cursorEnabled;
    }

    /**
     * Volatile because it is written inside the task given to runOnDrawBackground and read through
     * isBackgroundReady.
     */
    private volatile boolean backgroundReady = false;

    public boolean isBackgroundReady() {
        return backgroundReady;
    }

    public void hideCursor() {
        if (cursorEnabled) {
            cursorVisible = false;
            invalidate();
        }
    }

    public void requestRenderToView() {
        MtPenRenderer renderer = getRenderer();
        if (renderer != null) {
            NativeGLObvaVik nativePen = renderer.getMtNativePen();
            if (nativePen != null) {
                // Does nothing if the renderer or its native pen is absent; the render call is
                // handed to runOnDrawPen rather than made here.
                runOnDrawPen(() -> nativePen.RenderToView());
            }
        }
    }

    public void showCursor() {
        if (cursorEnabled) {
            cursorVisible = true;
            invalidate();
        }
    }

    //绘制画笔光标
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cursorEnabled && cursorVisible) {
            // cursorPaints.radius serves as a diameter: both circles use half of it, fill first
            // and then the white outline on top, at the last touch point.
            canvas.drawCircle(mDrawPointX, mDrawPointY, cursorPaints.radius / 2, cursorPaints.fillPaint);
            canvas.drawCircle(mDrawPointX, mDrawPointY, cursorPaints.radius / 2, cursorPaints.strokePaint);
        }
    }

    private float[] normalizedPoint = new float[]{0, 0, 0, 1};
    private float[] inverseMatrix = new float[16];

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDrawPointX = event.getX();
        mDrawPointY = event.getY();
        float[] matrix = animationController.getTransform();
        // 将像素坐标转换到NDC坐标
        normalizedPoint[0] = mDrawPointX / getRenderer().getOutputWidth() * 2 - 1;
        normalizedPoint[1] = -(mDrawPointY / getRenderer().getOutputHeight() * 2 - 1);

        // 计算逆矩阵
        Matrix.invertM(inverseMatrix, 0, matrix, 0);
        Matrix.multiplyMV(normalizedPoint, 0, inverseMatrix, 0, normalizedPoint, 0);

        // Converts back to output pixels with y counted from the bottom edge. With an identity
        // transform and a 1000×800 output, a touch at (750, 200) gives NDC (0.5, 0.5) and then
        // (750, 600).
        normalizedPoint[0] = (normalizedPoint[0] + 1) / 2 * getRenderer().getOutputWidth();
        normalizedPoint[1] = getRenderer().getOutputHeight() - (-normalizedPoint[1] + 1) / 2 * getRenderer().getOutputHeight();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                Logger2.debug("MTXXGLSurfaceView", "ACTION_DOWN");
                // Down only notifies the native pen and records the time; mIsProcessing is not set
                // until a later move passes the 80 ms delay.
                mIsSingleMode = true;
                invalidate();
                Logger2.debug("MTXXGLSurfaceView", "invoke onFingerDown");
                onFingerDown(normalizedPoint[0], normalizedPoint[1]);
                mDownTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onTouchBegan();
                }
                animationController.updateViewBounds(event);
                if (penPositionListener != null) {
                    penPositionListener.onPosition(event.getRawX(), event.getRawY());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                Logger2.debug("MTXXGLSurfaceView", "ACTION_MOVE");
                // Turns the cursor back on once one finger remains and a stroke was already in
                // progress; this check runs before this move's own mIsProcessing update.
                if (event.getPointerCount() == 1 && pointerPending  && mIsProcessing) {
                    cursorEnabled = true;
                    pointerPending = false;
                }
                // Moves within 80 ms of the last down or pointer change are not drawn. A quick tap
                // therefore never sets mIsProcessing and ends in onCancelDrawing on release.
                if (mIsSingleMode && System.currentTimeMillis() - mDownTime > 80) {
                    mIsOperated = true;
                    mIsProcessing = true;
                    Logger2.debug("MTXXGLSurfaceView", "invoke onFingerMove");
                    onFingerMove(normalizedPoint[0], normalizedPoint[1]);
                    invalidate();
                }
                animationController.onTouchMove(event);
                if (penPositionListener != null) {
                    penPositionListener.onPosition(event.getRawX(), event.getRawY());
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                Logger2.debug("MTXXGLSurfaceView", "ACTION_UP");
                // Up, cancel and outside all end the gesture the same way: a stroke that reached
                // drawing is finished and counted, otherwise the callback is told drawing was
                // cancelled.
                if (mIsProcessing) {
                    mIsProcessing = false;
                    Logger2.debug("MTXXGLSurfaceView", "invoke onFingerUp");
                    onFingerUp(normalizedPoint[0], normalizedPoint[1]);
                    strokeCount++;
                } else {
                    if (callback != null) {
                        callback.onCancelDrawing();
                    }
                }
                invalidate();
                mIsSingleMode = false;
                animationController.onPointerUp(event);
                if (callback != null) {
                    callback.onTouchEnd();
                }
                if (penPositionListener != null) {
                    penPositionListener.onPosition(-1, -1);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                Logger2.debug("MTXXGLSurfaceView", "ACTION_POINTER_DOWN");
                // A second finger leaves single mode, disables the cursor and passes the gesture
                // to the magnifier; resetting mDownTime restarts the 80 ms delay.
                if (cursorEnabled) {
                    pointerPending = true;
                    cursorEnabled = false;
                }
                mDownTime = System.currentTimeMillis();
                mIsSingleMode = false;
                invalidate();
                animationController.onPointerDown(event);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                Logger2.debug("MTXXGLSurfaceView", "ACTION_POINTER_UP");
                // Going from two fingers to one restarts a stroke at the remaining finger. If
                // pointer 0 lifted, the remaining finger is index 1, so its point is converted
                // again with the inverse matrix from the start of this call. Otherwise the point
                // already computed from index 0 is used.
                if (event.getPointerCount() == 2) {
                    mDownTime = System.currentTimeMillis();
                    invalidate();
                    mIsSingleMode = true;
                    if (event.getActionIndex() == 0) {
                        mDrawPointX = event.getX(1);
                        mDrawPointY = event.getY(1);
                        normalizedPoint[0] = mDrawPointX / getRenderer().getOutputWidth() * 2 - 1;
                        normalizedPoint[1] = -(mDrawPointY / getRenderer().getOutputHeight() * 2 - 1);
                        Matrix.multiplyMV(normalizedPoint, 0, inverseMatrix, 0, normalizedPoint, 0);
                        normalizedPoint[0] = (normalizedPoint[0] + 1) / 2 * getRenderer().getOutputWidth();
                        normalizedPoint[1] = getRenderer().getOutputHeight() - (-normalizedPoint[1] + 1) / 2 * getRenderer().getOutputHeight();
                    }
                    Logger2.debug("MTXXGLSurfaceView", "invoke onFingerDown");
                    onFingerDown(normalizedPoint[0], normalizedPoint[1]);
                }
                animationController.onTouchEmpty(event);
                break;
        }

        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }

    public void setBackgroundImage(ImageProcessProcedure image) {
        if (image == null) {
            return;
        }
        final NativeBitmap mBackgroundImage = image.getProcessedImage();
        if (mBackgroundImage != null) {
            int drawWidth = mBackgroundImage.getWidth();
            int drawHeight = mBackgroundImage.getHeight();
            int maxSize = DensityUtils.getMaxImageSize();
            // Only the width is compared with the limit. With a limit of 2000, a 4000×3000 image
            // gives scale 2 and a 2000×1500 render size, while a 1500×3000 image keeps its size.
            float scale = drawWidth / (float) maxSize;
            if (scale > 1.0f) {
                drawWidth = maxSize;
                drawHeight = (int) (drawHeight / scale);
            } else {
                drawWidth = mBackgroundImage.getWidth();
                drawHeight = mBackgroundImage.getHeight();
            }
            getRenderer().setImageSize(drawWidth, drawHeight);
            // The renderer gets the reduced size, but the queued init receives the full processed
            // bitmap; isBackgroundReady stays false until that task has run.
            runOnDrawBackground(() -> initBackground(mBackgroundImage));
            requestRender();
        }
    }

    @Override
    public void setCallback(IMtPenCallback callback) {
        super.setCallback(callback);
        // Keeps its own reference because onTouchEvent calls the began, end and cancel hooks
        // directly.
        this.callback = callback;
    }

    public void setPenPositionChangedListener(PositionListener penPositionListener) {
        this.penPositionListener = penPositionListener;
    }

    public void setPenSize(float size) {
        // Moves the cursor to the view centre; while the constructor runs, the view has no size
        // yet, so this gives (0, 0).
        mDrawPointX = getWidth() / 2;
        mDrawPointY = getHeight() / 2;
        float displayRadius;

        if (penSizeMatcher != null) {
            displayRadius = penSizeMatcher.mapPenSize(size) * DensityUtils.getDensityScale();
        } else {
            // Default mapping: size 0 gives 10 and size 1 gives 50 before density scaling; the int
            // cast below drops the fraction.
            displayRadius = (10 + 40 * size) * DensityUtils.getDensityScale();
        }
        cursorPaints.radius = (int) displayRadius;
        invalidate();
        if (animationController != null) {
            // The magnifier gets the same half value that onDraw uses as the drawn radius.
            animationController.setPenSize(cursorPaints.radius / 2);
        }
    }

    public void setPenSizeMatcher(PenSizeMatcher penSizeMatcher) {
        this.penSizeMatcher = penSizeMatcher;
    }

    public void setShowMagnifilier(boolean showFloatView) {
        if (animationController != null) {
            animationController.setEnabled(showFloatView);
        }
    }

    /**
     * Replaces the default size-to-pixel formula in setPenSize; its result is still multiplied by
     * the density scale.
     */
    public interface PenSizeMatcher {
        float mapPenSize(float size);
    }

    /**
     * Cursor look: a 2 px white outline over a half-transparent white fill. The initial 15 is
     * replaced by setPenSize in the constructor outside edit mode.
     */
    private static class CursorPaints {
        Paint strokePaint;
        Paint fillPaint;
        int radius = 15;

        CursorPaints() {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(0xFFFFFFFF);
            strokePaint.setAntiAlias(true);
            strokePaint.setStrokeWidth(2);

            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0x7FFFFFFF);
            fillPaint.setAntiAlias(true);
        }
    }
}
