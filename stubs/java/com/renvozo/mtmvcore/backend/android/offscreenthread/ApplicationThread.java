/*
 * Stand-in for the video engine's offscreen backend (the engine is not part of this build): the
 * offscreen thread the core runs its work on. It is a looper thread that hands its looper and
 * handler to the init listener once it runs. No EGL surface or frame buffer is made (no GL here):
 * it keeps the offscreen size and clears the shared objects when asked to delete them.
 */
package com.renvozo.mtmvcore.backend.android.offscreenthread;

import android.os.Handler;
import android.os.Looper;

public class ApplicationThread extends Thread {

    public interface IOffscreenEnvInitListener {
        void onInitComplete(Looper looper, Handler handler);
    }

    private final IOffscreenEnvInitListener initListener;
    private final IAssignSharedOpenglEnv sharedEnv;
    private Looper looper;
    private int width = 1;
    private int height = 1;
    private boolean forceResetFbo;

    public ApplicationThread(IOffscreenEnvInitListener initListener, IAssignSharedOpenglEnv sharedEnv) {
        super("OffscreenThread");
        this.initListener = initListener;
        this.sharedEnv = sharedEnv;
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        initListener.onInitComplete(looper, new Handler(looper));
        Looper.loop();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void resetWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setForceResetFbo(boolean force) {
        forceResetFbo = force;
    }

    public void deleteFboAndTexture() {
        sharedEnv.setFrameBufferId(0);
        sharedEnv.setTextureId(0);
    }

    /** Ends the thread once the task that called this returns. */
    public void destroyEgl() {
        deleteFboAndTexture();
        if (looper != null) {
            looper.quitSafely();
        }
    }
}
