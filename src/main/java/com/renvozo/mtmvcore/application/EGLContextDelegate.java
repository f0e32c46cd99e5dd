package com.renvozo.mtmvcore.application;

/**
 * What the video core's render thread is handed so that the native side can share its EGL
 * context; the native side alone calls it.
 */
public interface EGLContextDelegate {
}
