/*
 * Stand-in for the video engine's activity backend (the engine is not part of this build): the
 * activity twin of AndroidFragmentApplication. It attaches to one activity, builds the engine's
 * graphics for a render listener, forwards the activity's pause, resume and destroy to them, and
 * runs posted work on the video core's offscreen thread.
 */
package com.renvozo.mtmvcore.backend.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.renvozo.mtmvcore.application.MTMVCoreApplication;
import com.renvozo.mtmvcore.backend.android.offscreenthread.IAssignSharedOpenglEnv;
import com.renvozo.mtmvcore.backend.android.surfaceview.FillResolutionStrategy;

import java.lang.ref.WeakReference;

import loader.FilterSelectorFragment;
import render2.CameraSettings;
import render2.EmojiPagerAdapter;
import render2.RenderListener;

public class AndroidApplication<T extends Activity & ApplicationLifecycleAdapter>
        implements AndroidApplicationBase, AndroidActivityLifecycleListener {
    private final FilterSelectorFragment<Runnable> runnables = new FilterSelectorFragment<>();
    private final FilterSelectorFragment<Runnable> executedRunnables = new FilterSelectorFragment<>();
    private final FilterSelectorFragment<EmojiPagerAdapter> lifecycleListeners = new FilterSelectorFragment<>();
    private WeakReference<T> activityRef = new WeakReference<>(null);
    private AndroidGraphics graphics;
    private RenderListener listener;
    private Handler handler;
    private boolean firstResume = true;
    private int logLevel = 2;

    public void attachToActivity(T activity) {
        if (activityRef.get() != null) {
            throw new IllegalStateException("AndroidApplication has been attached to an activity, detach it first.");
        }
        activity.setLifecycleListener(this);
        activityRef = new WeakReference<>(activity);
    }

    public void detachActivity() {
        T activity = activityRef.get();
        if (activity != null) {
            activity.setLifecycleListener(null);
        }
        activityRef.clear();
    }

    public View initializeForView(RenderListener listener, AndroidApplicationConfiguration configuration,
                                  IAssignSharedOpenglEnv assignSharedOpenglEnv) {
        graphics = new AndroidGraphics(this, configuration,
                configuration.resolutionStrategy == null ? new FillResolutionStrategy() : configuration.resolutionStrategy,
                assignSharedOpenglEnv);
        this.listener = listener;
        this.handler = new Handler();
        return graphics.getView();
    }

    @Override
    public void onResume(Activity activity) {
        if (graphics == null) {
            return;
        }
        graphics.onResumeGLSurfaceView();
        if (firstResume) {
            firstResume = false;
        } else {
            graphics.resume();
        }
    }

    @Override
    public void onPause(Activity activity) {
        if (graphics == null) {
            return;
        }
        graphics.pause();
        if (activity.isFinishing()) {
            graphics.destroy();
        }
        graphics.onPauseGLSurfaceView();
    }

    @Override
    public void onDestroy(Activity activity) {
        if (graphics != null) {
            graphics.onDestroy();
        }
    }

    @Override
    public Context getContext() {
        return activityRef.get();
    }

    @Override
    public AssetManager getAssetManager() {
        Context context = getContext();
        return context == null ? null : context.getApplicationContext().getAssets();
    }

    @Override
    public Window getApplicationWindow() {
        T activity = activityRef.get();
        return activity == null ? null : activity.getWindow();
    }

    @Override
    public WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public RenderListener getApplicationListener() {
        return listener;
    }

    @Override
    public CameraSettings getGraphics() {
        return graphics;
    }

    @Override
    public int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public FilterSelectorFragment<Runnable> getRunnables() {
        return runnables;
    }

    @Override
    public FilterSelectorFragment<Runnable> getExecutedRunnables() {
        return executedRunnables;
    }

    @Override
    public FilterSelectorFragment<EmojiPagerAdapter> getLifecycleListeners() {
        return lifecycleListeners;
    }

    @Override
    public void addLifecycleListener(EmojiPagerAdapter listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    @Override
    public void removeLifecycleListener(EmojiPagerAdapter listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.remove(listener, true);
        }
    }

    @Override
    public void postRunnable(Runnable runnable) {
        MTMVCoreApplication.getInstance().runRunnableInOffscreenThread(runnable);
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        T activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        T activity = activityRef.get();
        if (activity != null) {
            activity.startActivity(intent);
        }
    }

    @Override
    public void useImmersiveMode(boolean use) {
        if (use && graphics != null) {
            graphics.getView().setSystemUiVisibility(5894);
        }
    }

    @Override
    public void setIsEnableNativeTouch(boolean enable) {
        if (graphics != null) {
            graphics.setIsEnableNativeTouch(enable);
        }
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void log(String tag, String message) {
        if (logLevel >= 2) Log.i(tag, message);
    }

    @Override
    public void log(String tag, String message, Throwable exception) {
        if (logLevel >= 2) Log.i(tag, message, exception);
    }

    @Override
    public void error(String tag, String message) {
        if (logLevel >= 1) Log.e(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        if (logLevel >= 1) Log.e(tag, message, exception);
    }

    @Override
    public void debug(String tag, String message) {
        if (logLevel >= 3) Log.d(tag, message);
    }

    @Override
    public void debug(String tag, String message, Throwable exception) {
        if (logLevel >= 3) Log.d(tag, message, exception);
    }
}
