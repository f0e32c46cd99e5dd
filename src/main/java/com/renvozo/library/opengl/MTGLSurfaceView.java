package com.renvozo.library.opengl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.renvozo.gl.basis.GLGestureHandler;
import com.renvozo.gl.basis.GLImageProcessor;
import com.renvozo.library.opengl.listener.MTGLBaseListener;
import com.renvozo.library.opengl.tune.TextureTune;

import java.util.ArrayList;
import java.util.List;

import glcolor.GLColor;
import render.GLRenderer;

/**
 * GL 渲染视图,基于 GLSurfaceView 实现.
 */
public class MTGLSurfaceView extends GLSurfaceView {

    /**
     * 投影矩阵
     */
    private float[] projectionMatrix = new float[16];

    /**
     * 手势回调
     */
    private MTGLBaseListener gestureListener;

    /**
     * 渲染器
     */
    protected GLRenderer renderer;

    private float[] animMatrix;

    private boolean animating = false;

    /** The edits shown here (setOriginBitmap, process), and the handlers of its touches. */
    private final GLImageProcessor processor = new GLImageProcessor();
    private final List<GLGestureHandler> gestureHandlers = new ArrayList<>();
    private GLGestureHandler filter;
    private GLGestureHandler.LongPressCallback longPressCallback;
    private boolean operateEnable = true;
    private boolean longPressing;
    private float downX;
    private float downY;
    private final Runnable longPressStart = () -> {
        longPressing = true;
        if (longPressCallback != null) {
            longPressCallback.onLongPressStart();
        }
    };

    public MTGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Requests a GLES 2.0 context and starts from the identity matrix, so scale is 1 and
     * translation 0, which isReset reports as reset.
     */
    private void init(Context context, AttributeSet attrs) {
        setEGLContextClientVersion(2);
        Matrix.setIdentityM(projectionMatrix, 0);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MTGLSurfaceView);
            // The background falls back to 0xF0F0F0 when the attribute is absent. Only red, green
            // and blue are passed on, so alpha is dropped.
            int bgColor = a.getColor(R.styleable.MTGLSurfaceView_background_color, 0xF0F0F0);
            GLColor.setBackground(Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor));
            a.recycle();
        }
    }

    private float getAnimScale() {
        return animMatrix[0];
    }

    private float getAnimTransX() {
        return animMatrix[12];
    }

    private float getAnimTransY() {
        return animMatrix[13];
    }

    private void setAnimScale(float scale) {
        animMatrix[0] = scale;
        animMatrix[5] = scale;
    }

    private void setAnimTransX(float transX) {
        animMatrix[12] = transX;
    }

    private void setAnimTransY(float transY) {
        animMatrix[13] = transY;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * 是否处于重置状态
     *
     * @return 是否处于重置状态
     */
    public boolean isReset() {
        // Compares exactly. Animations end by writing their target values directly, so a finished
        // reset lands on exactly 1, 0, 0.
        return getScale() == 1.0f && getTransX() == 0f && getTransY() == 0f;
    }

    /**
     * 重绘
     */
    public void redraw() {
        if (renderer != null) {
            renderer.refresh();
            requestRender();
        }
    }

    /**
     * 将 view 的投影矩阵同步到渲染器
     */
    public void syncProjectionMatrix() {
        if (renderer != null) {
            // Runs on the GL thread and reads the field when the event executes, so writes made
            // before then are included. requestRender is needed because the render mode is
            // RENDERMODE_WHEN_DIRTY.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.setProjectionMatrix(projectionMatrix);
                    requestRender();
                }
            });
        }
    }

    /**
     * 返回渲染对象
     *
     * @return 渲染对象 {@link GLRenderer}
     */
    public GLRenderer getGLRenderer() {
        return renderer;
    }

    /**
     * 返回投影矩阵
     *
     * @return 当前投影矩阵
     */
    public float[] getProjectionMatrix() {
        // Returns the live array. The gesture listeners multiply scale and translation into it in
        // place.
        return projectionMatrix;
    }

    /**
     * 返回图片当前的缩放比例.
     *
     * @return 缩放比例 projectionMatrix[0]
     */
    public float getScale() {
        return projectionMatrix[0];
    }

    /**
     * 返回当前允许的最大缩放比例 {@link #setScaleMax(float)}
     *
     * @return 允许的最大缩放比例 maxScale
     */
    public float getScaleMax() {
        if (gestureListener != null) {
            return gestureListener.getMaxScale();
        }
        return 0;
    }

    /**
     * 返回图片当前横向平移的比例.
     *
     * @return 横向平移的的比例 projectionMatrix[12]
     */
    public float getTransX() {
        return projectionMatrix[12];
    }

    /**
     * 返回图片当前纵向平移的比例.
     *
     * @return 图片纵向平移的比例 projectionMatrix[13]
     */
    public float getTransY() {
        return projectionMatrix[13];
    }

    /**
     * 设置渲染器
     *
     * @param renderer {@link #renderer}
     */
    public void setGLRenderer(GLRenderer renderer) {
        // GLSurfaceView needs the client version before setRenderer and the render mode after it.
        // setRenderer may be called only once per view.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        this.renderer = renderer;
        this.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    /**
     * 设置手势回调
     *
     * @param listener {@link #gestureListener}
     */
    public void setGestureListener(MTGLBaseListener listener) {
        // A null argument still replaces the touch listener but keeps the stored gesture listener.
        // The renderer is handed over only here, so call setGLRenderer first.
        this.setOnTouchListener(listener);
        if (listener != null) {
            this.gestureListener = listener;
        }
        if (gestureListener != null) {
            gestureListener.setRenderer(this.renderer);
        }
    }

    /**
     * 设置投影矩阵
     *
     * @param projectionMatrix 投影矩阵 {@link #projectionMatrix}
     */
    public void setProjectionMatrix(float[] projectionMatrix) {
        this.projectionMatrix = projectionMatrix;
    }

    /**
     * 设置图片放大比例 projectionMatrix[0]
     *
     * @param scale 缩放比例
     */
    public void setScale(float scale) {
        // The matrix is column-major: 0 and 5 are the x and y scale, 12 and 13 the translation.
        // Both scale entries are written together to keep zoom uniform.
        projectionMatrix[0] = scale;
        projectionMatrix[5] = scale;
    }

    /**
     * 设置当前允许的最大缩放比例
     *
     * @param scaleMax 最大缩放比例
     */
    public void setScaleMax(float scaleMax) {
        if (gestureListener != null) {
            gestureListener.setMaxScale(scaleMax);
        }
    }

    /**
     * 设置图片横向偏移 projectionMatrix[12]
     *
     * @param transX 偏移比例
     */
    public void setTransX(float transX) {
        projectionMatrix[12] = transX;
    }

    /**
     * 设置图片纵向偏移 projectionMatrix[13]
     *
     * @param transY 偏移比例
     */
    public void setTransY(float transY) {
        projectionMatrix[13] = transY;
    }

    /**
     * The handler of strokes on the image: while operating is enabled it gets each touch with the
     * position in image fractions (0..1 across the shown image). The view then draws its image
     * through a renderer of its own.
     */
    public void setFilter(GLGestureHandler filter) {
        this.filter = filter;
        ensureOwnRenderer();
    }

    private void ensureOwnRenderer() {
        if (renderer == null) {
            setGLRenderer(new GLRenderer(new TextureTune(getContext())));
        }
    }

    /** A handler that gets every touch (pan and zoom, stroke indicators), in view pixels. */
    public void addGestureHandler(GLGestureHandler handler) {
        gestureHandlers.add(handler);
    }

    public void setRenderListener(GLImageProcessor.StateListener listener) {
        processor.setStateListener(listener);
    }

    public void setLongPressCallback(GLGestureHandler.LongPressCallback callback) {
        longPressCallback = callback;
    }

    /** The image is drawn through the view's own renderer, which a screen may ask to render at once. */
    public void setOriginBitmap(Bitmap bitmap) {
        ensureOwnRenderer();
        processor.setOrigin(bitmap);
        refreshDisplay();
    }

    /**
     * Runs the task on the GL thread once the view is laid out (the picture's fit reads its size),
     * or on the view's thread while there is no renderer.
     */
    public void queueTask(Runnable task) {
        if (renderer != null) {
            post(() -> queueEvent(task));
        } else {
            post(task);
        }
    }

    public void setOperateEnable(boolean enable) {
        operateEnable = enable;
    }

    /** Shows the current edit again. */
    public void refreshDisplay() {
        display(processor.getCurrent());
    }

    /** Shows the original (true) or the current edit (false). */
    public void showOriginal(boolean original) {
        display(original ? processor.getOrigin() : processor.getCurrent());
    }

    /** One edit step (see GLImageProcessor.process); the result is shown when there is one. */
    public void process(boolean replace, GLImageProcessor.ProcessCallback callback) {
        processor.process(replace, callback, this::refreshDisplay);
    }

    public void getResultBitmap(GLImageProcessor.ResultCallback callback) {
        callback.onResult(processor.getCurrent());
    }

    /** Drops every edit. */
    public void clearProcess() {
        processor.clear();
        refreshDisplay();
    }

    public float getCurrentBitmapWidth() {
        Bitmap current = processor.getCurrent();
        return current == null ? 0f : current.getWidth();
    }

    private void display(Bitmap bitmap) {
        if (renderer != null && bitmap != null) {
            renderer.setImage(bitmap, false);
            requestRender();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureHandlers.isEmpty() && filter == null) {
            return super.onTouchEvent(event);
        }
        trackLongPress(event);
        for (GLGestureHandler handler : gestureHandlers) {
            handler.onTouchEvent(event);
        }
        if (filter != null && operateEnable && !longPressing) {
            MotionEvent inImage = MotionEvent.obtain(event);
            float[] point = toImageFraction(event.getX(), event.getY());
            inImage.setLocation(point[0], point[1]);
            filter.onTouchEvent(inImage);
            inImage.recycle();
        }
        return true;
    }

    /** A finger held still for the long-press time starts a long press; lifting it ends it. */
    private void trackLongPress(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                postDelayed(longPressStart, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    removeCallbacks(longPressStart);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                removeCallbacks(longPressStart);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressStart);
                if (longPressing) {
                    longPressing = false;
                    if (longPressCallback != null) {
                        longPressCallback.onLongPressEnd();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * A view point as fractions of the shown image: the image fits the view centred, and the
     * projection's scale and translation (GL units, y up) move it.
     */
    private float[] toImageFraction(float x, float y) {
        Bitmap image = processor.getCurrent();
        int w = getWidth();
        int h = getHeight();
        if (image == null || w == 0 || h == 0) {
            return new float[]{-1f, -1f};
        }
        float cx = w / 2f;
        float cy = h / 2f;
        float fx = cx + (x - cx - getTransX() * w / 2) / getScale();
        float fy = cy + (y - cy + getTransY() * h / 2) / getScale();
        float fit = Math.min((float) w / image.getWidth(), (float) h / image.getHeight());
        float shownWidth = image.getWidth() * fit;
        float shownHeight = image.getHeight() * fit;
        return new float[]{(fx - (w - shownWidth) / 2) / shownWidth, (fy - (h - shownHeight) / 2) / shownHeight};
    }
}
