/*
 * A view that stands in for a GL pen surface. Touches arrive in output pixels with y counted from
 * the bottom. They are mapped into the pen result's pixels and handed to the renderer's software
 * pen. onDraw then paints the pen's result, fitted and centred, over the background colour. Undo,
 * redo and save pass straight to the pen, while mosaic and mask settings are only stored.
 */
package com.renvozo.core.obvavik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.renvozo.core.types.NativeBitmap;

/**
 * Stand-in for the magic-pen engine's GL view (a native GL renderer, not rebuilt here). No GL
 * thread is started: the view draws the software pen's result (see {@link NativeGLObvaVik}) fitted
 * in its bounds, touches in output pixels (y from the bottom) become strokes on the image, and the
 * pen and background work runs at once on the calling thread. Mosaic pens, masks and custom images
 * keep the values set; a mosaic pen draws like a plain pen.
 */
public class MtPenGLSurfaceView extends GLSurfaceView {

    public enum MosaicType {
        MOSAIC_ERASE, MOSAIC_ALGORITHM, MOSAIC_IMAGE, MOSAIC_TRANSPARENT_IMAGE, MOSAIC_VIVA, MOSAIC_GRAY_COLOR
    }

    /** Told when a pen is loaded. */
    public interface onEraseBitmapInitListener {
        void eraseBitmapInitFinished();
    }

    /** Handed the image with the strokes drawn. */
    public interface SaveListener {
        void onSaved(NativeBitmap result);
    }

    protected float mDrawPointX;
    protected float mDrawPointY;
    protected boolean mIsSingleMode;
    protected boolean mIsProcessing;
    protected boolean mIsOperated;
    protected long mDownTime;

    private final MtPenRenderer renderer = new MtPenRenderer();
    private IMtPenCallback callback;
    private float density = 1f;
    private int backgroundColor = Color.BLACK;
    private MosaicType mosaicType;
    private int mosaicMaskType;
    private int mosaicMaskColor;
    private boolean renderMask;
    private NativeBitmap mosaicMask;
    private Bitmap[] customImages;
    private boolean paused;

    public MtPenGLSurfaceView(Context context) {
        this(context, null);
    }

    public MtPenGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MtPenRenderer getRenderer() {
        return renderer;
    }

    public void setCallback(IMtPenCallback callback) {
        this.callback = callback;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public void setBackgroundColor(int r, int g, int b, int a) {
        backgroundColor = Color.argb(a, r, g, b);
        invalidate();
    }

    public void runOnDrawPen(Runnable runnable) {
        runnable.run();
        invalidate();
    }

    public void runOnDrawBackground(Runnable runnable) {
        runnable.run();
        invalidate();
    }

    /**
     * GLSurfaceView asks its render thread for a frame here. This stub only invalidates, so onDraw
     * repaints on the UI thread.
     */
    @Override
    public void requestRender() {
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.setOutputSize(w, h);
        if (callback != null) {
            if (oldw == 0 && oldh == 0) {
                callback.onSurfaceCreated();
            }
            callback.onSurfaceChanged();
        }
    }

    /** The image's place in the view: fitted and centred. */
    private RectF imageBounds() {
        float scale = renderer.getScale();
        float w = renderer.getImageWidth() * scale;
        float h = renderer.getImageHeight() * scale;
        float left = (renderer.getOutputWidth() - w) / 2f;
        float top = (renderer.getOutputHeight() - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    /** Output pixels with y from the bottom -> the background image's pixels. */
    private float[] toImage(float x, float yFromBottom) {
        RectF bounds = imageBounds();
        Bitmap result = renderer.getMtNativePen().getResult();
        float ratio = result == null || bounds.width() <= 0 ? 1f : result.getWidth() / bounds.width();
        float y = renderer.getOutputHeight() - yFromBottom;
        return new float[]{(x - bounds.left) * ratio, (y - bounds.top) * ratio};
    }

    public void onFingerDown(float x, float y) {
        float[] p = toImage(x, y);
        renderer.getMtNativePen().touchDown(p[0], p[1]);
    }

    public void onFingerMove(float x, float y) {
        float[] p = toImage(x, y);
        renderer.getMtNativePen().touchMove(p[0], p[1]);
        invalidate();
    }

    public void onFingerUp(float x, float y) {
        float[] p = toImage(x, y);
        renderer.getMtNativePen().touchUp(p[0], p[1]);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        Bitmap result = renderer.getMtNativePen().getResult();
        if (result != null && !paused) {
            canvas.drawBitmap(result, new Rect(0, 0, result.getWidth(), result.getHeight()), imageBounds(), null);
        }
    }

    public void setMtPenSize(float size) {
        renderer.getMtNativePen().setPenSize(size);
    }

    public void setMtPenColor(int r, int g, int b, int a) {
        renderer.getMtNativePen().setPenColor(r, g, b, a);
    }

    public void setObvaVik(String penPath, boolean isLocal, String contentDir, onEraseBitmapInitListener listener) {
        renderer.getMtNativePen().setPen(penPath, false);
        if (listener != null) {
            listener.eraseBitmapInitFinished();
        }
    }

    public void setMagicDoubleColorPen(String penPath, boolean isLocal, String contentDir, onEraseBitmapInitListener listener) {
        if (listener != null) {
            listener.eraseBitmapInitFinished();
        }
    }

    public void setCustomImage(Bitmap[] images) {
        customImages = images;
    }

    public void setMosaicPen(MosaicType type, String penPath, boolean isLocal, String textureUrl, String maskUrl, onEraseBitmapInitListener listener) {
        mosaicType = type;
        renderer.getMtNativePen().setPen(penPath, type == MosaicType.MOSAIC_ERASE);
        if (listener != null) {
            listener.eraseBitmapInitFinished();
        }
    }

    public MosaicType getMosaicType() {
        return mosaicType;
    }

    public void setMosaicMaskType(int type) {
        mosaicMaskType = type;
    }

    public void setMosaicMaskColor(int r, int g, int b, int a) {
        mosaicMaskColor = Color.argb(a, r, g, b);
    }

    public void setIsRenderMask(boolean renderMask) {
        this.renderMask = renderMask;
        invalidate();
    }

    /** Keeps the protection mask; {@code release} runs once the pen is done with it. */
    public void setMosaicMaskData(NativeBitmap mask, Runnable release) {
        mosaicMask = mask;
        if (release != null) {
            release.run();
        }
    }

    public boolean getIsOperated() {
        return mIsOperated;
    }

    public boolean isCanUndo() {
        return renderer.getMtNativePen().canUndo();
    }

    public boolean isCanRedo() {
        return renderer.getMtNativePen().canRedo();
    }

    public void undo(Runnable done) {
        renderer.getMtNativePen().undo();
        invalidate();
        if (done != null) {
            done.run();
        }
    }

    public void redo(Runnable done) {
        renderer.getMtNativePen().redo();
        invalidate();
        if (done != null) {
            done.run();
        }
    }

    public void save2NativeBitmap(SaveListener listener) {
        Bitmap result = renderer.getMtNativePen().getResult();
        listener.onSaved(result == null ? null : NativeBitmap.createBitmap(result));
    }

    public void onInteractionStart() {
        renderer.showMagnifier(new float[]{mDrawPointX, mDrawPointY});
    }

    public void onInteractionEnd() {
        renderer.hideMagnifier();
    }

    public void pauseRendering() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
        invalidate();
    }

    /**
     * GLSurfaceView pauses its render thread here. This stub only sets a flag that makes onDraw
     * skip the image.
     */
    @Override
    public void onPause() {
        paused = true;
    }

    // No GL thread: the surface's callbacks have nothing to hand on.
    @Override
    public void surfaceCreated(android.view.SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(android.view.SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(android.view.SurfaceHolder holder) {
    }

    @Override
    public void surfaceRedrawNeeded(android.view.SurfaceHolder holder) {
    }

    /**
     * GLSurfaceView waits for its render thread to finish a frame before calling finishDrawing.
     * This stub runs it at once.
     */
    @Override
    public void surfaceRedrawNeededAsync(android.view.SurfaceHolder holder, Runnable finishDrawing) {
        finishDrawing.run();
    }

    public void releaseGL() {
        paused = true;
    }
}
