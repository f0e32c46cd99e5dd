/*
 * A singleton that connects a Java render listener to a native application object and runs its GL
 * work on a dedicated offscreen thread. attemptInitAllResource, on the main thread, starts that
 * thread and waits for its handler. It then starts an event thread that creates the native object
 * and the player, and finally builds the background save delegate; destroyAllResource tears these
 * down. Most public GL entry points post a runnable to the offscreen handler and block the caller
 * on a semaphore until it has run, so they behave synchronously. Save callbacks from the player
 * drive a hardware recorder that encodes the render texture, and they release the save timeline
 * after a background save.
 */
package com.renvozo.mtmvcore.application;

import android.app.Application;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.renvozo.media.encoder.AVRecorder;
import com.renvozo.media.encoder.MuxerConfig;
import com.renvozo.media.encoder.RecorderEvents;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.mtmvcore.backend.android.offscreenthread.ApplicationThread;
import com.renvozo.mtmvcore.backend.android.offscreenthread.BackgroundSaveDelegate;
import com.renvozo.mtmvcore.backend.android.offscreenthread.IApplicationBackgroundSaveListener;
import com.renvozo.mtmvcore.backend.android.offscreenthread.IAssignSharedOpenglEnv;
import com.renvozo.mtmvcore.backend.android.offscreenthread.IBackgroundSaveStatusListener;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import loader.NativeLibLoader;
import render2.AbstractRenderListener;
import render2.RenderApplication;
import render2.RenderGraphics;

/**
 * Extends the render listener so a render loop can drive create, resize, render and touch through
 * it. It also implements the player's save and action callbacks, plus the shared-GL and
 * background-save interfaces that the offscreen thread and delegate call back into.
 */
public final class MTMVCoreApplication extends AbstractRenderListener
        implements MTMVPlayer.OnSaveListenerInternal,
        MTMVPlayer.OnPlayerActionListener,
        IAssignSharedOpenglEnv,
        IApplicationBackgroundSaveListener {

    static {
        // Runs in the static initializer so the native methods resolve before any instance exists
        // or any static native touch call is made.
        NativeLibLoader.load();
    }

    /**
     * Starting pace for the limiter; setFPS changes it later.
     */
    private static final float REFRESH_FRAME_RATE = 30.0f;
    private MTMVPlayer player;
    /**
     * When true, actionRender paces frames through fpsLimiter, but only while the player is not in
     * save mode, so saving renders as fast as it can.
     */
    private boolean enableFPSLimiter = true;
    private FPSLimiter fpsLimiter = new FPSLimiter(REFRESH_FRAME_RATE);

    /**
     * Zero means released: checkNativeApplication and isNativeReleased read it that way. The only
     * write in this class sets it to zero, in nativeDestroyOnGL.
     */
    long mNativeApplication; //用于记录本地的MVCoreApplication对象

    /*事件监听*/
    private MTMVCoreApplicationListener listener;
    private static final String TAG = "MTMVCoreApplication";
    /**
     * Id of the thread that ran actionCreate. releaseGL_stop compares the current thread against
     * it to choose between running inline and hopping threads.
     */
    private long glThreadId;

    private static final boolean VERBOSE = false;

    /*硬件编码*/
    private AVRecorder mMTAVRecorder;
    private boolean mFistRecord = true;

    /*relative thread*/
    private static final String THREAD_NAME_EVENT = "EventThread";
    /**
     * Handler of the offscreen thread, set in onInitComplete and cleared at the end of
     * destroyAllResource. Every posting method returns early while it is null.
     */
    private static Handler mHandler;
    private ApplicationThread mOffScreenThread;
    private HandlerThread mEventThread;
    private Handler mEventHandler;
    private Looper mOffscreenLooper;
    private Looper mEventLooper;

    /**
     * Render gate: render() returns at once unless this is true. It starts false and is changed
     * through setAllowRender. destroyAllResource clears it first so no new frame gets posted
     * during teardown.
     */
    private final AtomicBoolean mIsAllowRender = new AtomicBoolean(false);

    private BackgroundSaveDelegate mBackgroundSaveDelegate;
    private MTMVTimeLine mSaveTimeline = null;
    /**
     * True from the end of initNativeResource until destroyAllResource finishes. It blocks a
     * second init and a destroy without an init.
     */
    private boolean mIsInitOffscreenEnv = false;

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed object to
     * threads that skip the lock.
     */
    private static volatile MTMVCoreApplication mInstance = null;

    /**
     * Handed to the background save delegate in initNativeResource, so it must be assigned before
     * attemptInitAllResource.
     */
    public static Application app = null;

    /**
     * Rounds each dimension to the nearest multiple of 16. For example, 1080x1918 gives 1080x1920,
     * because 1918 % 16 is 14, which rounds up.
     */
    public static Pair<Integer, Integer> CalculateBestVideoOutputSize(int wid, int hei) {
        return new Pair<>(MTMVCoreApplication.toMultipleOf16(wid), MTMVCoreApplication.toMultipleOf16(hei));
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the null check
     * is repeated inside it so two racing threads create one object.
     */
    public static MTMVCoreApplication getInstance() {

        if (mInstance == null) {
            synchronized (MTMVCoreApplication.class) {
                if (mInstance == null) {
                    mInstance = new MTMVCoreApplication();
                }
                return mInstance;
            }
        } else {
            return mInstance;
        }
    }

    /**
     * Remainders 0 to 7 round down and 8 to 15 round up: 999 (remainder 7) becomes 992, and 1000
     * (remainder 8) becomes 1008. A negative value has a negative remainder, which is subtracted,
     * so -5 becomes 0.
     */
    private static int toMultipleOf16(int val) {
        int result = val;
        if (val % 16 != 0) {
            int mod = result % 16;
            if (mod > 7) {
                result += (16 - mod);
            } else {
                result -= mod;
            }
        }

        return result;
    }

    @Override
    public void setEGLDelegate(EGLContextDelegate delegate) {
        // nativeSetEGLDelegate runs on the offscreen thread, and the caller waits for it. Before
        // init the handler is null and the delegate is not passed on.
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                nativeSetEGLDelegate(delegate);
                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
    }

    /**
     * No-op; neither the application nor the graphics object is stored.
     */
    @Deprecated
    public void setApplication(RenderApplication application) {
    }

    @Deprecated
    public void setGraphics(RenderGraphics graphics, RenderApplication application) {

    }

    /**
     * Runs on the offscreen thread from create(). It is synchronized on this, like dispose, so the
     * two never overlap. It returns without initializing once the player has been released.
     */
    private synchronized void actionCreate(final int mvWid, final int mvHeight) {
        if (player == null) {
            Log.e(TAG, "player is release, cannot actionCreate");
            return;
        }

        // The native side receives the output size passed to create, not the offscreen surface
        // size.
        nativeInit(mvWid, mvHeight);
        if (this.listener != null) {
            this.listener.onApplicationCreated(this);
        }

        // Only in hardware mode does the recorder get updateGLContext, called here on the
        // offscreen thread.
        if (player.getHardwareMode()) {
            mMTAVRecorder.updateGLContext();
        }

        // Recorded last, so releaseGL_stop recognises this thread as the GL thread only after
        // creation has finished.
        glThreadId = Thread.currentThread().getId();
    }

    @MainThread
    public void attemptInitAllResource() {
        // Both entry points throw unless called on the main looper, which keeps init and teardown
        // on a single thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("only call this method in main thread");
        }

        // A second call only logs; nothing is rebuilt while the offscreen environment exists.
        if (mIsInitOffscreenEnv == false) {
            initNativeResource();
        } else {
            Log.e(TAG, "Cannot init mtmvcore, it has been initialized");
        }
    }

    @MainThread
    public void destroyAllResource() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("only call this method in main thread");
        }

        // Returns quietly when nothing was initialized, so a stray destroy does not touch null
        // threads.
        if (this.mIsInitOffscreenEnv == false) {
            Log.e(TAG, "Cannot be destroyed without initialization native resource");
            return;
        }

        Log.i(TAG, "prepare to destroyAllResource");

        this.mIsAllowRender.set(false);

        if (player != null) {
            player.stopAndRelease(false);
        }

        if (this.mBackgroundSaveDelegate != null) {

            this.mBackgroundSaveDelegate.onDestroyAllResources();
            this.mBackgroundSaveDelegate = null;

            Log.v(TAG, "release BackgroundSaveDelegate object");
        }

        if (this.mSaveTimeline != null) {
            this.mSaveTimeline = null;
            Log.i(TAG, "reset mSaveTimeline object to null");
        }

        if (this.mEventHandler != null) {
            // Drops queued event-thread work before quitting so none of it runs during teardown.
            this.mEventHandler.removeCallbacksAndMessages(null);
            this.mEventHandler = null;
            Log.i(TAG, "release event thread handler and reset obj to null");
        }

        if (this.mEventThread != null) {
            // quit stops the looper, and join blocks the main thread until the event thread has
            // exited.
            this.mEventThread.quit();
            try {
                this.mEventThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.i(TAG, "EventThread.join(), InterruptedException e:" + e.toString());
            }
            this.mEventThread = null;
            Log.i(TAG, "quit event thread and reset obj to null");

        }

        // Must come before the handler is cleared. dispose releases the recorder GL context and
        // destroys the native object by posting to the offscreen thread, and those helpers return
        // early without a handler.
        dispose();

        Log.i(TAG, "call destroy complete");

        //destroy offscreen thread resources
        if (mHandler != null) {
            Log.v(TAG, "mHandler object is not null, so remove it");
            // Destroys the offscreen EGL state on its own thread and waits; only after that is the
            // static handler dropped.
            destroyOffsceenEglEnv();
            mHandler = null;
        }

        this.mOffScreenThread = null;
        this.mIsInitOffscreenEnv = false;
        Log.i(TAG, "destroyAllResource complete");
    }

    /**
     * Reached from the recorder listener on error codes. It posts a fixed event to the player,
     * stops it, and turns hardware mode off so later saves do not use the encoder.
     */
    private void handleRecordError() {
        if (player == null) {
            Log.e(TAG, "cannot call handleRecordError, mtmvplayer object is release");
            return;
        }
        player.postEvent(100, 65537, 0, null);
        player.stop();
        player.setHardwareMode(false);

        Log.i(TAG, "handleRecordError");
    }

    @MainThread
    public void prepareSave(boolean isEnableSave) {
        // Throws rather than ignoring the call, because without a delegate (before init or after
        // destroy) a save cannot be set up.
        if (this.mBackgroundSaveDelegate == null) {
            throw new RuntimeException("cannot prepareSave, mBackgroundSaveDelegate object is null");
        }
        this.mBackgroundSaveDelegate.prepareSave(isEnableSave);
    }

    public synchronized boolean isBackgroundSaving() {
        // False whenever no delegate exists, so it is valid before init and after destroy.
        return (this.mBackgroundSaveDelegate != null && this.mBackgroundSaveDelegate.isBackgroundSaving());
    }

    @MainThread
    public void addSavedStatusListener(IBackgroundSaveStatusListener listener) {
        // Listener registration is silently skipped while no delegate exists; it is not queued for
        // later.
        if (this.mBackgroundSaveDelegate != null) {
            this.mBackgroundSaveDelegate.addSavedStatusListener(listener);
        }
    }

    @MainThread
    public void removeSavedStatusListener(IBackgroundSaveStatusListener listener) {
        if (this.mBackgroundSaveDelegate != null) {
            this.mBackgroundSaveDelegate.removeSavedStatusListener(listener);
        }
    }

    /**
     * Order matters. The offscreen thread must be up first, because its handler and looper go to
     * the delegate. The event thread must exist before initNativeEnv posts to it, and
     * initNativeEnv must finish before the delegate is given the player it creates.
     */
    private void initNativeResource() {

        Log.i(TAG, "prepare to initNativeResource");

        final Semaphore semaphore = new Semaphore(0);
        mOffScreenThread = new ApplicationThread(new ApplicationThread.IOffscreenEnvInitListener() {

            @Override
            public void onInitComplete(Looper looper, Handler handler) {
                // Runs on the offscreen thread; a null looper or handler throws there, and the
                // waiting main thread is then never released.
                if (looper == null || handler == null) {
                    throw new RuntimeException("looper object and handler object must not is null");
                }

                mHandler = handler;
                mOffscreenLooper = looper;

                Log.i(TAG, "offscreen thread onInitComplete");
                semaphore.release();
            }
        }, this);

        mOffScreenThread.start();
        try {
            // Blocks the main thread until onInitComplete has stored the offscreen looper and
            // handler.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        mEventThread = new HandlerThread(THREAD_NAME_EVENT);
        mEventThread.start();
        // getLooper waits until the HandlerThread has prepared its looper, so the handler below is
        // bound to a live loop.
        mEventLooper = mEventThread.getLooper();
        mEventHandler = new Handler(mEventLooper);
        Log.i(TAG, "event thread onInitComplete");

        initNativeEnv();

        // The delegate posts through the offscreen handler and compares against its looper, so
        // both must already be set.
        mBackgroundSaveDelegate = new BackgroundSaveDelegate(mHandler, mOffscreenLooper);
        mBackgroundSaveDelegate.setApp(MTMVCoreApplication.app);
        mBackgroundSaveDelegate.setApplicationBackgroundSaveListener(this);
        mBackgroundSaveDelegate.setMtmvPlayer(player);

        Log.i(TAG, "Instantiation BackgroundSaveDelegate object complete");

        mIsInitOffscreenEnv = true;
        Log.i(TAG, "init nativeResource finish");
    }

    private void initNativeEnv() {
        // Runs initPlayer on the event thread and blocks the caller until the player exists.
        final Semaphore semaphore = new Semaphore(0);
        mEventHandler.post(new Runnable() {
            @Override
            public void run() {
                initPlayer();//放到EventThread的looper线程中执行
                Log.v(TAG, "instantiate the MTMVCoreApplication object to complete, threadName:" + Thread.currentThread().getName());
                Log.i(TAG, "init environment finish");

                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
    }

    private void initPlayer() {
        // The native object is created before the player, because the player is constructed with
        // this application.
        nativeCreate();
        player = new MTMVPlayer(this);
        player.setOnSaveListenerInternal(this);
        player.setOnPlayerActionListener(this);
        mMTAVRecorder = new AVRecorder();
        // The player only holds a weak reference; this class keeps the strong one in mMTAVRecorder
        // until dispose clears it.
        player.setAVRecorder(new WeakReference<>(mMTAVRecorder));
    }

    private void destroyOffsceenEglEnv() {
        if (mHandler == null) {
            return;
        }

        // Posts the EGL destruction to the offscreen thread and waits, because EGL teardown must
        // run on the thread that owns the context.
        final Semaphore semaphore = new Semaphore(0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOffScreenThread != null) {
                    mOffScreenThread.destroyEgl();
                } else {
                    Log.w(TAG, "cannot destroy offscreen egl, OffscreenThread object is null");
                }

                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void deleteFBOAndTexture() {
        // When already on the offscreen thread it deletes inline, because posting and then waiting
        // on the semaphore would block the very looper that has to run the task.
        if (Looper.myLooper() == mHandler.getLooper()) {
            if (mOffScreenThread != null) {
                mOffScreenThread.deleteFboAndTexture();
            } else {
                Log.w(TAG, "cannot deleteFBOAndTexture, OffscreenThread object is null");
            }

        } else {
            final Semaphore semaphore = new Semaphore(0);
            runRunnableInOffscreenThread(new Runnable() {
                @Override
                public void run() {
                    if (mOffScreenThread != null) {
                        mOffScreenThread.deleteFboAndTexture();
                    } else {
                        Log.w(TAG, "cannot deleteFBOAndTexture, OffscreenThread object is null");
                    }

                    semaphore.release();
                }
            });

            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void create(final int mvWid, final int mvHeight) {
        // Prepares the offscreen surface on its thread and then creates the native app there. The
        // caller waits until both steps are done.
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The viewport uses the offscreen surface size, which can differ from the output
                // size given to actionCreate.
                int surfaceWid = mOffScreenThread.getWidth();
                int surfaceHei = mOffScreenThread.getHeight();

                Log.i(TAG, "create(), width:" + surfaceWid + ", height:" + surfaceHei);
                GLES20.glViewport(0, 0, surfaceWid, surfaceHei);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // glFinish makes the black clear complete before native creation and before the
                // caller resumes.
                GLES20.glFinish();

                actionCreate(mvWid, mvHeight);
                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resize(final int wid, final int hei) {
        // Native code sees the new size first, then the viewport is set to it and cleared to
        // opaque black; actionResize also resets the frame limiter.
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                actionResize(wid, hei);

                GLES20.glViewport(0, 0, wid, hei);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glFinish();
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Set through the shared-GL interface and bound by render() and saveCurrentFrame before
     * drawing; 0 is the default framebuffer.
     */
    @Override
    public int getFrameBufferId() {
        return this.mFrameBufferId;
    }

    @Override
    public void setFrameBufferId(int frameBufferId) {
        this.mFrameBufferId = frameBufferId;
    }

    /**
     * Shared GL state written through the interface setters, with EGL10 and EGL14 forms of the
     * context kept side by side. reset() returns all four fields to these defaults.
     */
    private int mFrameBufferId = 0;
    private int mTextureId = 0;
    private EGLContext mSharedEglContext = EGL10.EGL_NO_CONTEXT;
    private android.opengl.EGLContext mSharedEglContext2 = EGL14.EGL_NO_CONTEXT;

    @Override
    public void render() {
        // The gate is checked on the calling thread before posting, so a closed gate costs no
        // thread hop.
        if (!mIsAllowRender.get()) {
            return;
        }

        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Binds the offscreen framebuffer for this frame; actionRender unbinds back to 0
                // after drawing.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
                actionRender();
                int error = GLES20.glGetError();
                if (error != 0) {
                    Log.e(TAG, "opengl env error, render:" + error);
                }

                // glFinish before releasing the caller means the frame is complete when render()
                // returns.
                GLES20.glFinish();

                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定当前frame buffer并直接渲染一帧，在调用线程上执行
     */
    @Override
    @WorkerThread
    public boolean saveCurrentFrame() {

        // No thread hop happens here, so the caller must already hold the offscreen GL context. GL
        // errors are only logged, and the method returns true in every case.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferId);
        int error = GLES20.glGetError();
        if (error != 0) {
            Log.e(TAG, "renderDirectly glBindFramebuffer()" + error + ", mFrameBufferId:" + mFrameBufferId);
        }

        actionRender();
        error = GLES20.glGetError();
        if (error != 0) {
            Log.e(TAG, "renderDirectly render(), opengl env error when background save, render:" + error);
        }

        GLES20.glFinish();

        return true;
    }

    @Override
    public synchronized void dispose() {

        // Encoder shutdown (stop, muxer release, encoder release) runs on the calling thread; only
        // the recorder's GL context release is moved to the offscreen thread.
        if (this.mMTAVRecorder != null) {
            if (this.mMTAVRecorder.getEncoder() != null) {
                this.mMTAVRecorder.getEncoder().stopRecording();
                this.mMTAVRecorder.getConfig().getMuxer().release();
                this.mMTAVRecorder.getEncoder().release();

                Log.i(TAG, "dispose(), release mtavrecorder encoder finish");
            }

            // Blocks until the offscreen thread has run the callable, which is also where
            // mMTAVRecorder is cleared.
            syncRunCallableInOffscreenThread(new Callable<Integer>() {

                @Override
                public Integer call() {
                    mMTAVRecorder.releaseGLContext();
                    mMTAVRecorder = null;

                    Log.i(TAG, "dispose(), release mtavrecorder, threadName:" + Thread.currentThread().getName());
                    return Integer.valueOf(0);
                }
            });
        }

        // Runs only while the native handle is nonzero. nativeDestroyOnGL zeroes it, so a repeated
        // dispose skips this block.
        if (mNativeApplication != 0) {
            player.stopAndRelease(false);

            nativeDestroyOnGL();

            player = null;

            Log.i(TAG, "dispose(), stop and release player finish, mNativeApplication:" + mNativeApplication);
        }

        // The listener is cleared after a single notification, so onApplicationDestroyed fires
        // once per setListener.
        if (listener != null) {
            listener.onApplicationDestroyed(this);
            listener = null;
            Log.i(TAG, "dispose(), reset listener to null");
        }

        Log.i(TAG, "call dispose() finish");
    }

    @Override
    public void setSharedEglContext(EGLContext eglContext, android.opengl.EGLContext eglContext1) {
        // Stores both the EGL10 and the EGL14 form of the shared context as given; no thread hop
        // or validation.
        this.mSharedEglContext = eglContext;
        this.mSharedEglContext2 = eglContext1;
    }

    @Override
    public void setTextureId(int textureId) {
        this.mTextureId = textureId;
    }

    @Override
    public EGLContext getSharedEglContext() {
        return this.mSharedEglContext;
    }

    @Override
    public android.opengl.EGLContext getSharedEglContext2() {
        return this.mSharedEglContext2;
    }

    @Override
    public int getTextureId() {
        return this.mTextureId;
    }

    @Override
    public void reset() {
        // Returns the shared context, framebuffer and texture fields to the same defaults they
        // start with.
        this.mSharedEglContext = EGL10.EGL_NO_CONTEXT;
        this.mSharedEglContext2 = EGL14.EGL_NO_CONTEXT;
        this.mFrameBufferId = 0;
        this.mTextureId = 0;

        Log.v(TAG, "onDestroy: reset all shared opengl variables");

    }

    @Override
    public void pause() {

        // Native pause runs on the offscreen thread, and the caller waits for it; resume below
        // works the same way.
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                actionPause();
                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resume() {
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                actionResume();
                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSaveBegan(MTMVPlayer player) {

        Log.i(TAG, "OnSaveBegan receive!!!");

        // Hardware mode is read from this.player, not from the callback argument. If no recorder
        // or config is available, the player is stopped so the save does not run without an
        // encoder.
        if (this.player.getHardwareMode()) {
            AVRecorder recorder = createMTAVRecorderIfNecessary();

            if (recorder != null && recorder.getEncoder() != null) {
                recorder.getEncoder().startRecording();
            } else {
                this.player.stop();
            }
        }

        // The delegate hears of the save only during a background save.
        if (this.mBackgroundSaveDelegate != null && this.mBackgroundSaveDelegate.isBackgroundSaving()) {
            this.mBackgroundSaveDelegate.onSaveBegan(player);
        }
    }

    @Override
    public void onSaveCanceled(MTMVPlayer player) {

        Log.i(TAG, "OnSaveCanceled receive!!!");

        // Stops recording and releases the muxer but keeps the encoder object, so the next save
        // reuses it through applyConfig.
        if (this.player.getHardwareMode()) {
            if (mMTAVRecorder != null && mMTAVRecorder.getEncoder() != null) {
                mMTAVRecorder.getEncoder().stopRecording();
                mMTAVRecorder.getConfig().getMuxer().release();
            }
        }

        // The save timeline is released before the delegate is told, so its listeners see the
        // timeline already gone.
        if (this.mBackgroundSaveDelegate != null && this.mBackgroundSaveDelegate.isBackgroundSaving()) {
            releaseTimeLineAfterBackgroundSave();
            this.mBackgroundSaveDelegate.onSaveCanceled(player);
        }
    }

    @Override
    public void onSaveEnded(MTMVPlayer player) {

        Log.i(TAG, "OnSaveEnded receive!!!");

        if (this.player.getHardwareMode()) {
            if (mMTAVRecorder != null && mMTAVRecorder.getEncoder() != null) {
                mMTAVRecorder.getEncoder().stopRecording();
                mMTAVRecorder.getConfig().getMuxer().release();
            }
        }

        // Same order as cancel: the timeline is released on the offscreen thread, then the
        // delegate is notified.
        if (this.mBackgroundSaveDelegate != null && this.mBackgroundSaveDelegate.isBackgroundSaving()) {
            releaseTimeLineAfterBackgroundSave();

            this.mBackgroundSaveDelegate.onSaveEnded(player);
        }
    }

    @Override
    public void onSaveFrameAvailable(final MTMVPlayer player, int currentTime) {
        if (this.player.getHardwareMode()) {
            if (mMTAVRecorder != null) {
                // Encodes the native render texture at currentTime times 1000. The cast to long
                // comes first, so 3,000,000 gives 3,000,000,000 without int overflow.
                if (!mMTAVRecorder.renderFrame(getRenderTexture(), (long) currentTime * 1000)) {
                    try {
                        // On a failed frame it posts the same event as handleRecordError, but the
                        // player is not stopped and hardware mode stays on.
                        this.player.postEvent(100, 65537, 0, null);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public boolean isNativeReleased() {
        // Also true before nativeCreate has run, since the handle starts at zero.
        return this.mNativeApplication == 0;
    }

    public void setEnableFPSLimiter(boolean isLimit) {
        this.enableFPSLimiter = isLimit;
    }

    public void setFPS(float fps) {
        fpsLimiter.setFPS(fps);
    }

    private void actionRender() {
        // Throws if the native object is gone, so a render posted after destroy fails loudly
        // instead of calling into freed native state.
        checkNativeApplication();
        if (this.enableFPSLimiter && !player.getSaveMode()) {
            fpsLimiter.delay();
        }
        nativeRender();
        // Unbinding to 0 afterwards keeps later GL work on this thread from drawing into the
        // offscreen framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void actionPause() {
        nativeOnPause();
    }

    private void actionResume() {
        nativeOnResume();
    }

    private void actionResize(int wid, int hei) {
        nativeOnSurfaceChanged(wid, hei);
        // The limiter's pacing state is reset after a surface change.
        fpsLimiter.reset();
    }

    public void setForceResetFbo(boolean isForce) {
        // Calls the offscreen thread object directly from the caller's thread without posting;
        // ignored before init.
        if (this.mHandler != null && this.mOffScreenThread != null) {
            mOffScreenThread.setForceResetFbo(isForce);
        }
    }

    public void resetTextureWidthAndHeight(final int width, final int height) {
        // Posts the offscreen size change and waits, so the new size is in effect once this
        // returns.
        final Semaphore semaphore = new Semaphore(0);

        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOffScreenThread != null) {
                    mOffScreenThread.resetWidthAndHeight(width, height);
                } else {
                    Log.w(TAG, "cannot reset offscreen fbo texture, OffscreenThread object is null");
                }

                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the native background color setter on the offscreen thread and waits.
     */
    public void setBackgroundColorNow(int r, int g, int b) {
        final Semaphore semaphore = new Semaphore(0);

        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(r, g, b);

                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setAllowRender(final boolean isAllow) {
        // Ignored before init, so the gate stays false until the offscreen thread exists.
        if (mHandler == null || this.mOffscreenLooper == null) {
            return;
        }

        // Setting it on the offscreen thread orders the change after renders already queued there.
        // When already on that thread it is set inline, because waiting would block the looper.
        if (this.mOffscreenLooper == Looper.myLooper()) {
            mIsAllowRender.set(isAllow);

        } else {
            final Semaphore semaphore = new Semaphore(0);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIsAllowRender.set(isAllow);
                    semaphore.release();
                }
            });

            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        }

        Log.i(TAG, "setAllowRender:" + isAllow);
    }

    /**
     * Asynchronous unless already on the offscreen looper, in which case it runs inline. Before
     * init the runnable is dropped with a log.
     */
    public void runRunnableInOffscreenThread(Runnable runnable) {
        if (this.mHandler == null || this.mOffscreenLooper == null) {
            Log.e(TAG, "handler object in offsreen thread not initialized yet, async func");
            return;
        }

        if (Looper.myLooper() == this.mOffscreenLooper) {
            runnable.run();

        } else {
            mHandler.post(runnable);
        }
    }

    /**
     * Blocks until the callable has run on the offscreen thread. Its result is only logged, and
     * any exception from it arrives as ExecutionException and is logged, not rethrown.
     */
    public void syncRunCallableInOffscreenThread(Callable<Integer> callable) {
        if (this.mHandler == null || this.mOffscreenLooper == null) {
            Log.e(TAG, "handler object in offsreen thread not initialized yet, sync func");
            return;
        }

        if (Looper.myLooper() == this.mOffscreenLooper) {
            try {
                callable.call();
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "syncRunCallableInOffscreenThread exception, e:" + e.toString());
            }

        } else {
            int rs = 0;
            FutureTask<Integer> task = new FutureTask<Integer>(callable);
            mHandler.post(task);

            try {
                rs = task.get(); //阻塞时间取决于上面的operate的耗时
                Log.i(TAG, "syncRunCallableInOffscreenThread complete, threadName:" + Thread.currentThread().getName() + ", rs:" + rs);

            } catch (ExecutionException e) {
                e.printStackTrace();
                Log.e(TAG, "syncRunCallableInOffscreenThread ExecutionException:" + e.toString());

            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "syncRunCallableInOffscreenThread InterruptedException:" + e.toString());
            }
        }
    }


    /**
     * Player pause and resume actions need no work here.
     */
    @Override
    public void onPaused() {

    }

    @Override
    public void onResumed() {
    }

    /**
     * No-op; render() always calls glFinish.
     */
    @Deprecated
    public void setUseGlFinish(boolean useGlFinish) {
    }

    public void setIsEnableNativeTouch(final boolean enable) {
    }

    @Override
    public void touchDown(final int pointerIDX, final float x, final float y) {
        // Each touch method forwards to the static native touch handler on the offscreen thread
        // and blocks the caller per event.
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                nativeTouchesBegin(pointerIDX, x, y);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void touchMove(final int[] pointerIDXs, final float[] x, final float[] y) {
        // The arrays are parallel: entry i pairs a pointer index with its x and y.
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                nativeTouchesMove(pointerIDXs, x, y);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void touchUp(final int pointerIDX, final float x, final float y) {
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                nativeTouchesEnd(pointerIDX, x, y);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void touchCancel(final int[] pointerIDXs, final float[] x, final float[] y) {
        final Semaphore semaphore = new Semaphore(0);
        if (mHandler == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                nativeTouchesCancel(pointerIDXs, x, y);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs nativeReleaseGL_stop on the GL thread, inline when already there. Otherwise it posts
     * the work and waits on a monitor. Before actionCreate glThreadId is 0, and real thread ids
     * are positive, so it always hops.
     */
    void releaseGL_stop() {
        final Object lock = new Object();
        final boolean[] released = {false};
        Runnable run = new Runnable() {
            @Override
            public void run() {
                nativeReleaseGL_stop();
                synchronized (lock) {
                    released[0] = true;
                    lock.notify();
                }
            }
        };
        if (this.glThreadId == Thread.currentThread().getId()) {
            run.run();
        } else {
            getInstance().runRunnableInOffscreenThread(run);
            synchronized (lock) {
                // The loop covers spurious wakeups; interrupts are swallowed and waiting resumes,
                // so the method returns only after the release has run.
                while (!released[0]) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void nativeDestroyOnGL() {
        // Runs on the offscreen thread: GL release first, then the native object is deleted, and
        // only then is the handle zeroed. The caller waits throughout.
        final Semaphore semaphore = new Semaphore(0);

        getInstance().runRunnableInOffscreenThread(new Runnable() {
            @Override
            public void run() {
                nativeReleaseGL_end();
                nativeDelete();
                mNativeApplication = 0;

                semaphore.release();
                Log.i(TAG, "nativeDestroyOnGL() finish now, threadName:" + Thread.currentThread().getName());
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public int getOutput_width() {
        // Output size now lives in MTMVConfig; these getters read it there and the setters throw.
        return MTMVConfig.getMVSizeWidth();
    }

    @Deprecated
    public void setOutput_width(int output_width) {
        throw new RuntimeException("Please Use MTMVConfig.setMVSize to size output size.");
    }

    @Deprecated
    public int getOutput_height() {
        return MTMVConfig.getMVSizeHeight();
    }

    @Deprecated
    public void setOutput_height(int output_height) {
        throw new RuntimeException("Please Use MTMVConfig.setMVSize to size output size.");
    }

    public void setListener(final MTMVCoreApplicationListener listener) {
        this.listener = listener;
    }

    public MTMVCoreApplicationListener getListener() {
        return this.listener;
    }

    @Deprecated
    public MTMVPlayer getPlayer() {
        return player;
    }

    /**
     * Returns a fresh weak reference each call, or null once the player has been released.
     */
    public WeakReference<MTMVPlayer> getWeakRefPlayer() {
        if (player == null) {
            Log.e(TAG, "MTMVPlay is been release");
            return null;
        }

        return new WeakReference<>(this.player);
    }

    public void setSaveTimeline(MTMVTimeLine timeline) {
        // Kept so the timeline can be released on the offscreen thread when a background save ends
        // or is canceled; destroyAllResource only drops it.
        this.mSaveTimeline = timeline;

        Log.i(TAG, "before background save, set timeline");
    }

    @Deprecated
    public void setSurfaceWidth(int surfaceWidth) {

    }

    @Deprecated
    public int getSurfaceWidth() {
        // Surface size is no longer tracked; the getters return 0.
        return 0;
    }

    @Deprecated
    public void setSurfaceHeight(int surfaceHeight) {
    }

    @Deprecated
    public int getSurfaceHeight() {
        return 0;
    }

    private void checkNativeApplication() {
        // Fails fast on a zero handle so callers never pass a released handle to native code.
        if (this.mNativeApplication == 0L) {
            throw new RuntimeException("NativeApplication is been release");
        }
    }

    long getNativeApplication() {
        checkNativeApplication();
        return this.mNativeApplication;
    }

    private void releaseTimeLineAfterBackgroundSave() {
        // Without an offscreen thread the timeline is not released and the reference is kept.
        if (this.mHandler == null || this.mOffscreenLooper == null) {
            Log.i(TAG, "after background save, cannot release timeline, offscreenHandler:" + this.mHandler + ", offscreenLooper:" + this.mOffscreenLooper);
            return;
        }

        if (this.mSaveTimeline != null) {
            // Released inline on the offscreen thread; from any other thread the release is posted
            // there and the caller waits.
            if (Looper.myLooper() == this.mOffscreenLooper) {
                this.mSaveTimeline.release();

                Log.i(TAG, "after background save, release timeline, and reset object to null");

                this.mSaveTimeline = null;

            } else {

                final Semaphore semaphore = new Semaphore(0);

                runRunnableInOffscreenThread(new Runnable() {
                    @Override
                    public void run() {
                        mSaveTimeline.release();

                        Log.i(TAG, "after background save, release timeline, and reset object to null");

                        mSaveTimeline = null;

                        semaphore.release();
                    }
                });

                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            }
        } else {
            Log.i(TAG, "after background save, cannot relsease timeline, object is null");
        }
    }

    @Deprecated
    public static void setLogLevel(int level) {
        MTMVConfig.setLogLevel(level);
    }

    /******************native 方法************************/
    private native void nativeCreate();

    /**
     * Receives the output width and height passed to create.
     */
    private native void nativeInit(int output_width, int output_height);

    private native void nativeOnSurfaceChanged(int wid, int hei);

    private native void nativeRender();

    private native void nativeOnPause();

    private native void nativeOnResume();

    private native void nativeDelete();

    private native void nativeReleaseGL_stop();

    private native void nativeReleaseGL_end();

    private native void nativeSetEGLDelegate(EGLContextDelegate delegate);

    /**
     * Runs on the caller's thread when called directly; setBackgroundColorNow routes it through
     * the offscreen thread.
     */
    public native void setBackgroundColor(int r, int g, int b);

    private static native void nativeTouchesCancel(int[] pointerIDXs, float[] x, float[] y);

    private static native void nativeTouchesBegin(int pointerIDX, float x, float y);

    private static native void nativeTouchesEnd(int pointerIDX, float x, float y);

    private static native void nativeTouchesMove(int[] pointerIDXs, float[] x, float[] y);

    private native boolean isFrameAvailable();

    private native void resetFrameAvailable();

    /**
     * Texture id handed to the recorder for each saved frame.
     */
    private native int getRenderTexture();

    /**
     * Fills the encoder's audio buffer; its int return is passed back to the recorder unchanged.
     */
    private native int getAudioBufferData(ByteBuffer buffer, int length);


    /**
     * onApplicationCreated fires on the offscreen thread from actionCreate; onApplicationDestroyed
     * fires from dispose on the thread calling it.
     */
    public interface MTMVCoreApplicationListener {

        void onApplicationCreated(MTMVCoreApplication application);

        void onApplicationDestroyed(MTMVCoreApplication application);

    }

    /**
     * Levels rise from ALL at 0 to OFF at 7, but they are declared out of numeric order.
     */
    public class MTMVLogLevel {
        public static final int ALL = 0;
        public static final int DEBUG = 2;
        public static final int ERROR = 5;
        public static final int FATAL = 6;
        public static final int INFO = 3;
        public static final int OFF = 7;
        public static final int VERBOSE = 1;
        public static final int WARN = 4;
    }

    private AVRecorder createMTAVRecorderIfNecessary() {
        // With no recorder, no player, or hardware mode off, the current recorder (possibly null)
        // is returned unchanged.
        if (mMTAVRecorder == null || this.player == null || !this.player.getHardwareMode()) {
            return mMTAVRecorder;
        }

        MuxerConfig config = null;
        try {
            // Output path comes from the player; resolution, bitrates, frame rate and segment
            // settings come from MTMVConfig.
            MuxerConfig.MuxerConfigBuilder configBuilder = new MuxerConfig.MuxerConfigBuilder(this.player.getVideoSavePath());

            configBuilder
                    .setResolution(MTMVConfig.getMVSizeWidth(), MTMVConfig.getMVSizeHeight())
                    .setVideoBitrate((int) MTMVConfig.getVideoOutputBitrate())
                    .setAudioBitrate((int) MTMVConfig.getAudioOutputBitrate())
                    .setFrameRate(MTMVConfig.getVideoOutputFrameRate())
                    .setPlaylistName(MTMVConfig.getAudioTSPath())
                    .setSegmentPattern(MTMVConfig.getVideoTSPath())
                    .setSpeed(MTMVConfig.getTSSegmentDuration());

            config = configBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If building the config failed, the recorder is left untouched. onSaveBegan checks this
        // return value, so it does not start the existing encoder.
        if (config == null) {
            return null;
        }

        // The first save prepares the encoder and wires its audio source and listener. Later saves
        // keep that encoder and only apply the new config.
        if (mMTAVRecorder.getEncoder() == null) {

            this.mMTAVRecorder.prepareEncoder(config);
            this.mMTAVRecorder.getEncoder().setDebugMode(this.player.getDebugHardwareSaveMode());

            this.mMTAVRecorder.setAudioDataSource(new AVRecorder.AudioDataSource() {

                @Override
                public int dataForAudioEncoder(ByteBuffer buffer, int bufferSize) {
                    // Audio for the encoder is pulled from the native side on demand.
                    return getAudioBufferData(buffer, bufferSize);
                }
            });
            mMTAVRecorder.getEncoder().setRecordListener(new RecorderEvents.RecordListener() {

                @Override
                public void onRecordPrepare(int code) {
                    // An invalid path throws inside the listener callback, on whatever thread the
                    // encoder reports from; prepare errors go to handleRecordError.
                    if (code == RecorderEvents.RecordCode.INVALID_PATH) {
                        throw new RuntimeException("illegal output file path");
                    } else if (code == RecorderEvents.RecordCode.PREPARE_ERROR
                            || code == RecorderEvents.RecordCode.ERROR) {
                        handleRecordError();
                    }
                }

                @Override
                public void onRecordStart(int code) {

                    if (code == RecorderEvents.RecordCode.ERROR) {
                        handleRecordError();
                    }
                }

                @Override
                public void onRecordStop(int code) {
                    // General and stop errors both go to handleRecordError, which stops the player
                    // and disables hardware mode.
                    if (code == RecorderEvents.RecordCode.ERROR || code == RecorderEvents.RecordCode.STOP_ERROR) {
                        handleRecordError();
                    }
                }

                // Progress and file-available events need no action here.
                @Override
                public void onRecordProgress(long arg0) {
                }

                @Override
                public void onVideoFileAvailable() {
                }
            });
        } else {
            this.mMTAVRecorder.applyConfig(config);
        }

        return mMTAVRecorder;
    }
}
