/*
 * Stand-in for the video engine's Android backend (the engine is not part of this build): how the
 * engine's view is set up (colour bits, view type, sizing, immersive mode).
 */
package com.renvozo.mtmvcore.backend.android;

import com.renvozo.mtmvcore.backend.android.surfaceview.ResolutionStrategy;

public class AndroidApplicationConfiguration {

    public enum GLViewType {
        GLSurfaceView,
        TextureView
    }

    public int r = 5;
    public int g = 6;
    public int b = 5;
    public int a = 0;
    public GLViewType glViewType = GLViewType.GLSurfaceView;
    /** Null: the view fills its parent. */
    public ResolutionStrategy resolutionStrategy;
    public boolean useImmersiveMode;
}
