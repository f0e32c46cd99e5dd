/*
 * A GL program that draws a quad with face vertex and fragment shaders read from assets, and turns
 * touch input into drag reports. onDown records where the gesture starts. Each qualifying onMove
 * sends that start point and the new point to the OnFaceTouchListener given at construction.
 */
package com.renvozo.meitupic.modularbeautify;

import androidx.annotation.NonNull;

import com.renvozo.gl.basis.BaseGlProgram;

import app.render.GlShape;
import app.render.QuadShape;

import app.shader.GlUtils;

public class ConnectionFactoryProvider extends BaseGlProgram {

    private OnFaceTouchListener listener;

    /**
     * Start of the current gesture; both slots hold -1 until onDown runs, as set by resetPoints.
     */
    private float[] downPoint = new float[2];

    private float[] lastPoint = new float[2];

    ConnectionFactoryProvider(@NonNull OnFaceTouchListener listener) {
        this.listener = listener;
        resetPoints();
    }

    @Override
    protected String getFragmentShaderSource() {
        return GlUtils.readAsset("face/face.fs");
    }

    @Override
    protected GlShape createShape() {
        return new QuadShape();
    }

    @Override
    protected String getVertexShaderSource() {
        return GlUtils.readAsset("face/face.vs");
    }

    @Override
    protected void onIndexChanged(int index) {

    }

    @Override
    protected void onSizeChanged(float w, float h) {

    }

    @Override
    protected void onRelease() {

    }

    @Override
    public void onDown(float x, float y) {
        downPoint[0] = x;
        downPoint[1] = y;
        lastPoint[0] = x;
        lastPoint[1] = y;
    }

    @Override
    public void onMove(float x, float y, boolean isUpGreater) {
        // Only moves with the flag set update lastPoint and notify the listener. The report is
        // always measured from the last onDown point, so the listener gets the whole drag rather
        // than one step of it.
        if (isUpGreater) {
            lastPoint[0] = x;
            lastPoint[1] = y;
            listener.onTouchMove(downPoint[0], downPoint[1], x, y);
        }
    }

    protected void resetPoints() {
        for (int i = 0; i < downPoint.length; i++) {
            downPoint[i] = -1;
            lastPoint[i] = -1;
        }
    }

    public interface OnFaceTouchListener {
        void onTouchMove(float downX, float downY, float lastX, float lastY);
    }
}
