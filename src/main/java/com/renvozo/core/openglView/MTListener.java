package com.renvozo.core.openglView;

import android.opengl.Matrix;
import android.view.MotionEvent;

/**
 * Turns touches on an MTSurfaceView into the model matrix its renderer draws the image with: one
 * finger pans a zoomed image, two fingers zoom between 1 and the maximum scale, a double tap
 * zooms in to twice (or back to the whole image). The image never leaves the view: translation is
 * kept within (scale - 1) in GL units either way.
 */
public class MTListener {
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private final MTSurfaceView view;
    private MTRenderer renderer;
    private final float[] matrix = new float[16];
    private float scale = 1f;
    private float translateX;
    private float translateY;
    private float scaleMax = 4f;
    private int mode = NONE;
    private float lastX;
    private float lastY;
    private float startDistance;
    private float startScale;

    public MTListener(MTSurfaceView view) {
        this.view = view;
        Matrix.setIdentityM(matrix, 0);
    }

    public void setMTuneRender(MTRenderer renderer) {
        this.renderer = renderer;
    }

    public void setScaleMax(float scaleMax) {
        this.scaleMax = Math.max(1f, scaleMax);
    }

    /** The current model matrix (GL, column-major: [0] and [5] scale, [12] and [13] translate). */
    public float[] getHandleChangeMatrix() {
        return matrix;
    }

    public void setHandleChangeMatrix(float[] src) {
        if (src == null || src.length < 16) {
            return;
        }
        scale = src[0];
        translateX = src[12];
        translateY = src[13];
        update();
    }

    public void handleActionDown(MotionEvent event) {
        mode = DRAG;
        lastX = event.getX();
        lastY = event.getY();
    }

    public void handleActionPointerDown(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            startDistance = spacing(event);
            startScale = scale;
            mode = startDistance > 10f ? ZOOM : NONE;
        }
    }

    public void handleActionMove(MotionEvent event) {
        if (mode == ZOOM && event.getPointerCount() >= 2) {
            scale = Math.max(1f, Math.min(scaleMax, startScale * spacing(event) / startDistance));
            update();
        } else if (mode == DRAG && view.getWidth() > 0 && view.getHeight() > 0) {
            translateX += (event.getX() - lastX) * 2f / view.getWidth();
            translateY -= (event.getY() - lastY) * 2f / view.getHeight();
            lastX = event.getX();
            lastY = event.getY();
            update();
        }
    }

    /** A lifted second finger ends the zoom; the finger left on the view pans from where it is. */
    public void handlePointerUp(MotionEvent event) {
        int remaining = event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(remaining);
        lastY = event.getY(remaining);
        mode = DRAG;
    }

    public void handleActionUp(MotionEvent event) {
        mode = NONE;
    }

    public void handleDoubleClick(MotionEvent event) {
        if (scale > 1f) {
            scale = 1f;
        } else {
            scale = Math.min(2f, scaleMax);
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                // Keeps the tapped point where it is.
                float x = event.getX() * 2f / view.getWidth() - 1f;
                float y = 1f - event.getY() * 2f / view.getHeight();
                translateX = -x * (scale - 1f);
                translateY = -y * (scale - 1f);
            }
        }
        update();
    }

    private static float spacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void update() {
        float limit = scale - 1f;
        translateX = Math.max(-limit, Math.min(limit, translateX));
        translateY = Math.max(-limit, Math.min(limit, translateY));
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, translateX, translateY, 0f);
        Matrix.scaleM(matrix, 0, scale, scale, 1f);
        if (renderer != null) {
            renderer.handleChangeMatrix(matrix);
        }
        view.requestRender();
    }
}
