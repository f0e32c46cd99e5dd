/*
 * Hosts an OpenGL ES 2 surface driven by AbdomenRenderer, which renders only when asked. Each
 * touch is handled twice. On the UI thread it goes to the registered MultiTouchListeners, but only
 * when mode is 2. Down, move and up events are also copied and queued to the GL thread, where the
 * renderer handles them and a frame is requested. getBitmapMatrix turns the renderer's GL matrix
 * into a view-pixel Matrix.
 */
package com.renvozo.modularbeautify.abdomen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.gl.basis.MultiTouchListener;
import com.renvozo.modularbeautify.BodyMainActivity;

import java.util.ArrayList;
import java.util.List;

public class AbdomenMTSurfaceView extends MTSurfaceView {
    private AbdomenRenderer renderer;

    /**
     * Kept in step with the renderer by setMode; it gates the listener callbacks in onTouchEvent.
     */
    private int mode;

    /**
     * Created in initRenderer and iterated on every touch.
     */
    private List<MultiTouchListener> touchListeners = null;

    public AbdomenMTSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer();
    }

    private void initRenderer() {
        // The client version has to be set before setRenderer, as GLSurfaceView requires.
        setEGLContextClientVersion(2);
        renderer = new AbdomenRenderer();
        setRenderer(renderer);
        // Frames are drawn only after requestRender, which is why each handler below calls it.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        touchListeners = new ArrayList<MultiTouchListener>();
    }

    /**
     * Runs on the GL thread through queueEvent, so the renderer sees touches in order with its
     * drawing.
     */
    private void handleActionDown(MotionEvent event) {
        renderer.onTouchDown(event);
        requestRender();
    }

    private void handleActionMove(MotionEvent event) {
        renderer.onTouchMove(event);
        requestRender();
    }

    private void handleActionUp(MotionEvent event) {
        renderer.onTouchUp(event);
        requestRender();
    }

    /**
     * Runs on the GL thread, called through setMaterial.
     */
    private void applyMaterial(Bitmap bitmap) {
        renderer.setImageBitmap(bitmap);
        requestRender();
    }

    public Matrix getBitmapMatrix() {
        Matrix matrix = new Matrix();
        float[] matrixValues = renderer.getMatrix();
        // Element 0 is used as a uniform scale for both axes.
        matrix.postScale(matrixValues[0], matrixValues[0]);
        // Elements 12 and 13 hold the GL translation in normalized units; multiplying by half the
        // view size gives pixels, e.g. 0.5 on a 1080-pixel-wide view gives 270. The y value keeps
        // its sign.
        matrix.postTranslate(matrixValues[12] * getWidth() / 2, matrixValues[13] * getHeight() / 2);
        return matrix;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A null event is not consumed; every other event returns true, so the view keeps
        // receiving the rest of the gesture.
        if (event == null) {
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:  //触摸点为第一点
                for (MultiTouchListener listener : this.touchListeners) {
                    if (mode == 2) {
                        listener.onDown(event);
                    }
                }
                // Copied because the lambda runs later on the GL thread, after the framework may
                // have recycled the original event.
                final MotionEvent downEvent = MotionEvent.obtain(event);
                queueEvent(() -> handleActionDown(downEvent));
                break;
            case MotionEvent.ACTION_UP: //触摸屏上只有一个点，手抬起
                for (MultiTouchListener listener : this.touchListeners) {
                    if (mode == 2) {
                        listener.onUp(event);
                    }
                }
                final MotionEvent upEvent = MotionEvent.obtain(event);
                queueEvent(() -> handleActionUp(upEvent));
                break;
            // Pointer up and pointer down reach only the listeners, never the renderer.
            case MotionEvent.ACTION_POINTER_UP: //触摸屏上有多个点的时候的某个点抬起
                for (MultiTouchListener listener : this.touchListeners) {
                    if (mode == 2) {
                        listener.onPointerUp(event);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE://触摸屏上只有一个点在移动
                for (MultiTouchListener listener : this.touchListeners) {
                    if (mode == 2) {
                        listener.onMove(event);
                    }
                }
                final MotionEvent moveEvent = MotionEvent.obtain(event);
                queueEvent(() -> handleActionMove(moveEvent));
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // 触摸屏上有多个点的时候某个点触摸后
                for (MultiTouchListener listener : this.touchListeners) {
                    if (mode == 2) {
                        listener.onPointerDown(event);
                    }
                }
                break;
        }
        return true;
    }

    public void setBitmap(Bitmap bitmap) {
        // Called directly on the caller's thread, unlike setMaterial, which is queued to the GL
        // thread.
        renderer.setBitmap(bitmap);
    }

    public void setMaterial(final Bitmap bitmap) {
        queueEvent(() -> applyMaterial(bitmap));
    }

    public void setMode(int mode) {
        // The renderer is updated on the caller's thread, not through queueEvent.
        renderer.setMode(mode);
        this.mode = mode;
    }

    public void setPathListener(BodyMainActivity.OnResultListener listener) {
        renderer.setListener(listener);
    }
}
