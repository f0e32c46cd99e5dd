package com.renvozo.gl.basis;

import app.render.GlShape;

/**
 * A GLES program over a shape that also takes the touches on its view (down, then moves). The
 * subclass gives the shader sources and the shape, and hears of index, size and release changes.
 */
public abstract class BaseGlProgram {

    protected abstract String getVertexShaderSource();

    protected abstract String getFragmentShaderSource();

    protected abstract GlShape createShape();

    protected abstract void onIndexChanged(int index);

    protected abstract void onSizeChanged(float w, float h);

    protected abstract void onRelease();

    public abstract void onDown(float x, float y);

    public abstract void onMove(float x, float y, boolean isUpGreater);
}
