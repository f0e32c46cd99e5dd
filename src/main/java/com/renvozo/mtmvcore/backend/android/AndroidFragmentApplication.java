/*
 * Connects a rendering graphics object to a host Fragment and exposes that fragment's context,
 * window, activity and assets to the rest of the library. attachFragment must run first: it stores
 * the fragment weakly and registers this object as the fragment's lifecycle listener.
 * initializeForView then builds the AndroidGraphics and returns its view for the layout. The
 * onPause, onResume and onDestroy callbacks drive that graphics object, so they assume
 * initialization has happened. Log output is gated by logLevel: errors at 1 and above, info at 2
 * and above, debug at 3 and above.
 */
package com.renvozo.mtmvcore.backend.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvozo.flymedia.glx.utils.GlxRuntimeException;
import com.renvozo.mtmvcore.application.MTMVCoreApplication;
import com.renvozo.mtmvcore.backend.android.offscreenthread.IAssignSharedOpenglEnv;
import com.renvozo.mtmvcore.backend.android.surfaceview.FillResolutionStrategy;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;

import render2.CameraSettings;
import render2.EmojiPagerAdapter;
import render2.RenderListener;

import loader.FilterSelectorFragment;
import loader.NativeLibLoader;

public final class AndroidFragmentApplication<T extends Fragment & ApplicationLifecycleAdapter> implements AndroidApplicationBase, AndroidFragmentLifecycleListener {
    private static final String TAG = "AndroidFragmentApplication";
    /**
     * The first onResume only resumes the GL surface view; every later onResume also calls
     * graphics.resume().
     */
    boolean firstResume = true;
    /**
     * Exposed through getRunnables and getExecutedRunnables; postRunnable does not add to this
     * list.
     */
    final FilterSelectorFragment<Runnable> runnables = new FilterSelectorFragment<>();
    final FilterSelectorFragment<Runnable> executedRunnables = new FilterSelectorFragment<>();
    final FilterSelectorFragment<EmojiPagerAdapter> lifecycleListeners = new FilterSelectorFragment<>();
    public Handler handler;
    protected AndroidGraphics graphics;
    protected RenderListener listener;
    protected Callbacks callbacks;
    /**
     * The default of 2 logs errors and info but suppresses debug output.
     */
    int logLevel = 2;
    /**
     * Held weakly so this object does not keep the fragment alive. It is null until attachFragment
     * runs, and most methods dereference it without a null check.
     */
    private WeakReference<T> fragmentWeakReference;
    private IAssignSharedOpenglEnv mAssignSharedOpenglEnv;

    static {
        // Native libraries load once, when the class is initialized, before any instance can
        // exist.
        NativeLibLoader.load();
    }

    /**
     * @return whether any parent of this Fragment is removing.
     */
    private boolean isAnyParentFragmentRemoving() {
        // Walks up the ancestor chain and stops at the first parent that is removing. For example,
        // if a grandparent is removing, the result is true after two steps. The fragment must
        // still be reachable through the weak reference.
        boolean result = false;
        T fragment = fragmentWeakReference.get();
        Fragment parentFragment = fragment.getParentFragment();
        while (parentFragment != null) {
            if (parentFragment.isRemoving()) {
                result = true;
                break;
            }
            parentFragment = parentFragment.getParentFragment();
        }
        return result;
    }

    @Override
    public AssetManager getAssetManager() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        // The application context's assets are preferred; the fragment context's own assets are
        // the fallback.
        if (context.getApplicationContext() != null) {
            return context.getApplicationContext().getAssets();
        } else {
            return context.getAssets();
        }
    }

    @Override
    public void addLifecycleListener(EmojiPagerAdapter listener) {
        // Locks on the list itself, so code that iterates the list from getLifecycleListeners can
        // hold the same lock.
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    public void attachFragment(@NonNull T fragment) {
        // Only a live fragment blocks a new attach. A fragment that was detached, or already
        // collected, leaves get() null, so attaching is allowed.
        if (fragmentWeakReference != null && fragmentWeakReference.get() != null) {
            throw new IllegalStateException("AndroidApplication2 has been attached to a fragment, Please detach last one first.");
        }

        fragment.setLifecycleListener(this);
        fragmentWeakReference = new WeakReference<T>(fragment);
    }

    protected FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }

    @Override
    public void debug(String tag, String message) {
        if (logLevel >= 3) {
            Log.d(tag, message);
        }
    }

    public void detachFragment() {
        // Clears the reference but keeps the WeakReference object, so a later attachFragment sees
        // null and accepts a new fragment. Calling this before any attachFragment throws, because
        // the field is still null.
        if (fragmentWeakReference.get() != null) {
            fragmentWeakReference.get().setLifecycleListener(null);
            fragmentWeakReference.clear();
        }
    }

    @Override
    public void error(String tag, String message) {
        if (logLevel >= 1) {
            Log.e(tag, message);
        }
    }

    @Override
    public RenderListener getApplicationListener() {
        return listener;
    }

    @Override
    public Window getApplicationWindow() {
        return (fragmentWeakReference.get() != null) ? fragmentWeakReference.get().getActivity().getWindow() : null;
    }

    @Override
    public Context getContext() {
        return (fragmentWeakReference.get() != null) ? fragmentWeakReference.get().getContext() : null;
    }

    @Override
    public FilterSelectorFragment<Runnable> getExecutedRunnables() {
        return executedRunnables;
    }

    @Override
    public CameraSettings getGraphics() {
        return graphics;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public FilterSelectorFragment<EmojiPagerAdapter> getLifecycleListeners() {
        return lifecycleListeners;
    }

    @Override
    public int getLogLevel() {
        return logLevel;
    }

    @Override
    public FilterSelectorFragment<Runnable> getRunnables() {
        return runnables;
    }

    @Override
    public int getVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public WindowManager getWindowManager() {
        // Resolved through getContext, so it depends on an attached fragment that still has a
        // context.
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public View initializeForView(RenderListener listener, IAssignSharedOpenglEnv assignSharedOpenglEnv) {
        // Uses a freshly constructed AndroidApplicationConfiguration with its default settings.
        return initializeForView(listener, new AndroidApplicationConfiguration(), assignSharedOpenglEnv);
    }

    @Override
    public void log(String tag, String message) {
        if (logLevel >= 2) Log.i(tag, message);
    }

    @Override
    public void onAttach(@NonNull Fragment fragment, @NonNull Context context) {
        // Only validates the type; the fragment's lifecycle itself is handled by the other
        // callbacks.
        if (!(fragment instanceof ApplicationLifecycleAdapter)) {
            throw new InvalidParameterException("Input fragment object is not instance of class ApplicationLifecycleAdapter.Please make sure that ApplicationLifecycleAdapter has been implemented by input fragment instance.");
        }
    }

    @Override
    public void onDetach(@NonNull Fragment fragment) {
        // Drops the exit callbacks when the fragment detaches.
        callbacks = null;
    }

    @Override
    public void postRunnable(Runnable runnable) {
        // Work goes to the shared offscreen thread of the MTMVCoreApplication singleton, not into
        // the runnables list.
        MTMVCoreApplication.getInstance().runRunnableInOffscreenThread(runnable);
    }

    @Override
    public void removeLifecycleListener(EmojiPagerAdapter listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.remove(listener, true);
        }
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        Activity activity = (fragmentWeakReference.get() != null) ? fragmentWeakReference.get().getActivity() : null;
        // If the fragment or its activity is gone, the runnable is silently dropped.
        if (activity != null) activity.runOnUiThread(runnable);
    }

    @Override
    public void setIsEnableNativeTouch(boolean isEnableNativeTouch) {
        if (graphics != null) {
            graphics.setIsEnableNativeTouch(isEnableNativeTouch);
        }
    }

    @Override
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void startActivity(Intent intent) {
        Context context = (fragmentWeakReference.get() != null) ? fragmentWeakReference.get().getActivity() : null;
        if (context != null) {
            context.startActivity(intent);
        } else {
            log(TAG, " Application has not been attached to a Activity. Failed to startActivity for intent：" + intent);
        }
    }

    /**
     * Show the immersive mode, or, a.k.a fullscreen mode. You don't need to call this
     * if you set androidApplicationConfiguration.useImmersiveMode as true when initializing.
     * Works only when the API level is 19 (4.4 KitKat) and after.
     */
    @Override
    @TargetApi(19)
    public void useImmersiveMode(boolean use) {
        // Passing false does nothing, so this method never leaves immersive mode once it has been
        // entered.
        if (use && getVersion() >= Build.VERSION_CODES.KITKAT) {
            try {
                View view = graphics.getView();
                Class<?> viewClass = View.class;
                // setSystemUiVisibility is found through reflection, and the flag value is passed
                // as-is.
                Method method = viewClass.getMethod("setSystemUiVisibility", int.class);
                method.invoke(view, 5894);

            } catch (Exception e) {
                // Failures are logged at info level, so they are invisible when logLevel is below
                // 2.
                log(TAG, "Failed to setup immersive mode, a throwable has occurred.", e);
            }
        }
    }

    @Override
    public void log(String tag, String message, Throwable exception) {
        if (logLevel >= 2) Log.i(tag, message, exception);
    }

    @Override
    public void onDestroy(Fragment fragment) {
        if (graphics != null) graphics.onDestroy();
    }

    @Override
    public void onPause(@NonNull Fragment fragment) {
        // Requires initializeForView to have run, because graphics is dereferenced without a
        // check.
        boolean isContinuous = graphics.isContinuousRendering();
        boolean isContinuousEnforced = AndroidGraphics.enforceContinuousRendering;
        // Pause and the optional destroy run with continuous rendering forced on; the static
        // enforcement flag and the instance's rendering mode are both restored afterwards.
        AndroidGraphics.enforceContinuousRendering = true;
        graphics.setContinuousRendering(true);
        graphics.pause();

        // Graphics are destroyed only for real teardown: this fragment or any ancestor is being
        // removed, or the activity is finishing. Merely going to the background keeps them.
        if (fragment.isRemoving() || isAnyParentFragmentRemoving() || fragment.getActivity().isFinishing()) {
            graphics.destroy();
        }

        AndroidGraphics.enforceContinuousRendering = isContinuousEnforced;
        graphics.setContinuousRendering(isContinuous);

        // Runs after the rendering settings are restored, so the surface view pauses with the
        // caller's original continuous-rendering mode.
        graphics.onPauseGLSurfaceView();
    }

    @Override
    public void onResume(Fragment fragment) {
        // The surface view resumes before graphics.resume(). That second call happens only from
        // the second resume onward.
        if (graphics != null) graphics.onResumeGLSurfaceView();
        if (!firstResume) {
            graphics.resume();
        } else
            firstResume = false;
    }

    @Override
    public void debug(String tag, String message, Throwable exception) {
        if (logLevel >= 3) Log.d(tag, message, exception);
    }

    @Override
    public void error(String tag, String message, Throwable exception) {
        if (logLevel >= 1) Log.e(tag, message, exception);
    }

    /**
     * Creates the graphics for the given listener and returns the view to place in the layout.
     * This method will setup fullscreen mode if {@link AndroidApplicationConfiguration#useImmersiveMode} was set as true.
     *
     * @param listener              the {@link RenderListener} implementing the application
     * @param configuration         the {@link AndroidApplicationConfiguration}, defining various settings of the application
     * @param assignSharedOpenglEnv the shared OpenGL environment handed to the graphics
     */
    public View initializeForView(RenderListener listener, AndroidApplicationConfiguration configuration, IAssignSharedOpenglEnv assignSharedOpenglEnv) {
        // Rejects devices below API level 8 before any state is assigned.
        if (getVersion() < 8) {
            throw new GlxRuntimeException("Library requires Android API Level 8 or later.");
        }

        mAssignSharedOpenglEnv = assignSharedOpenglEnv;
        // A null resolutionStrategy in the configuration falls back to FillResolutionStrategy.
        graphics = new AndroidGraphics(this, configuration, configuration.resolutionStrategy == null ? new FillResolutionStrategy() : configuration.resolutionStrategy, mAssignSharedOpenglEnv);
        this.listener = listener;
        // The no-argument Handler binds to the calling thread's Looper. This method must therefore
        // be called on a thread that has one, such as the UI thread.
        this.handler = new Handler();

        // graphics is already assigned here, which useImmersiveMode needs in order to reach the
        // view.
        if (configuration.useImmersiveMode) {
            useImmersiveMode(true);
        }

        if (configuration.useImmersiveMode && getVersion() >= Build.VERSION_CODES.KITKAT) {
            try {
                // Reflectively creates an AndroidVisibilityListener and calls its createListener
                // with this application. Any failure is only logged, and the view is still
                // returned.
                Class<?> vlClass = AndroidVisibilityListener.class;
                Object vlInstance = vlClass.newInstance();
                Method method = vlClass.getDeclaredMethod("createListener", AndroidApplicationBase.class);
                method.invoke(vlInstance, this);
            } catch (Exception e) {
                log(TAG, "Failed to create AndroidVisibilityListener", e);
            }
        }

        return graphics.getView();
    }

    /**
     * Exit hook held in the callbacks field, which onDetach resets to null.
     */
    public interface Callbacks {

        public void exit();
    }
}
