package com.renvozo.core.openglView;

/** An effect that draws on an MTSurfaceView through its renderer's textures. */
public abstract class MTEffectBase {
    protected MTSurfaceView mSurfaceView;
    protected MTRenderer mRenderer;

    public void setRenderer(MTRenderer renderer) {
        mRenderer = renderer;
    }

    /** Called on the GL thread once the renderer's textures exist. */
    public abstract void init();

    /** Called on the GL thread when the renderer is released. */
    public abstract void release();
}
