package com.renvozo.core.openglEffect;

import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTSurfaceView;

/** Stand-in for the body-reshaping GL effect (the native renderer's, not rebuilt here): it draws nothing. */
public class MTPoseEffect extends MTEffectBase {
    public MTPoseEffect(MTSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    @Override
    public void init() {
    }

    @Override
    public void release() {
    }
}
