/*
 * Stand-in for the video engine's offscreen backend (the engine is not part of this build): the
 * GL objects (frame buffer, texture, shared EGL contexts) that the engine's view and its
 * offscreen thread share.
 */
package com.renvozo.mtmvcore.backend.android.offscreenthread;

import javax.microedition.khronos.egl.EGLContext;

public interface IAssignSharedOpenglEnv {
    int getFrameBufferId();

    void setFrameBufferId(int frameBufferId);

    int getTextureId();

    void setTextureId(int textureId);

    void setSharedEglContext(EGLContext eglContext, android.opengl.EGLContext eglContext2);

    EGLContext getSharedEglContext();

    android.opengl.EGLContext getSharedEglContext2();

    /** Forgets every shared object. */
    void reset();
}
