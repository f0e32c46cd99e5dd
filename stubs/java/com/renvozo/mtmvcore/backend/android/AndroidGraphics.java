/*
 * Stand-in for the video engine's Android graphics (the engine is not part of this build; no GL
 * runs here): the view the engine would draw into, sized by the resolution strategy, and the
 * engine's pause, resume and dispose told to the application's lifecycle listeners. The render
 * listener is told create (once) and resize when the view gets its size, as the GL surface would
 * tell it; no frame is rendered.
 */
package com.renvozo.mtmvcore.backend.android;

import android.content.Context;
import android.view.View;

import com.renvozo.mtmvcore.backend.android.offscreenthread.IAssignSharedOpenglEnv;
import com.renvozo.mtmvcore.backend.android.surfaceview.ResolutionStrategy;

import render2.CameraSettings;
import render2.EmojiPagerAdapter;
import render2.RenderListener;

public class AndroidGraphics implements CameraSettings {
    /** While set, setContinuousRendering(false) is ignored. */
    public static volatile boolean enforceContinuousRendering = false;

    private final AndroidApplicationBase app;
    private final View view;
    private boolean continuousRendering = true;
    private boolean nativeTouch;
    private boolean paused;

    public AndroidGraphics(AndroidApplicationBase app, AndroidApplicationConfiguration config,
                           ResolutionStrategy strategy, IAssignSharedOpenglEnv sharedEnv) {
        this.app = app;
        this.view = new EngineView(app.getContext(), strategy, app);
    }

    @Override
    public View getView() {
        return view;
    }

    public boolean isContinuousRendering() {
        return continuousRendering;
    }

    public void setContinuousRendering(boolean continuous) {
        continuousRendering = continuous || enforceContinuousRendering;
    }

    public void setIsEnableNativeTouch(boolean enable) {
        nativeTouch = enable;
    }

    public void pause() {
        if (paused) {
            return;
        }
        paused = true;
        synchronized (app.getLifecycleListeners()) {
            for (EmojiPagerAdapter listener : app.getLifecycleListeners()) {
                listener.pause();
            }
        }
    }

    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        synchronized (app.getLifecycleListeners()) {
            for (EmojiPagerAdapter listener : app.getLifecycleListeners()) {
                listener.resume();
            }
        }
    }

    public void destroy() {
        synchronized (app.getLifecycleListeners()) {
            for (EmojiPagerAdapter listener : app.getLifecycleListeners()) {
                listener.dispose();
            }
            app.getLifecycleListeners().clear();
        }
    }

    public void onDestroy() {
        destroy();
    }

    public void onPauseGLSurfaceView() {
        view.setVisibility(View.INVISIBLE);
    }

    public void onResumeGLSurfaceView() {
        view.setVisibility(View.VISIBLE);
    }

    private static final class EngineView extends View {
        private final ResolutionStrategy strategy;
        private final AndroidApplicationBase app;
        private boolean created;

        EngineView(Context context, ResolutionStrategy strategy, AndroidApplicationBase app) {
            super(context);
            this.strategy = strategy;
            this.app = app;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            RenderListener listener = app.getApplicationListener();
            if (listener == null || width <= 0 || height <= 0) {
                return;
            }
            if (!created) {
                created = true;
                listener.create(width, height);
            }
            listener.resize(width, height);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int[] size = strategy.calcMeasures(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(size[0], size[1]);
        }
    }
}
