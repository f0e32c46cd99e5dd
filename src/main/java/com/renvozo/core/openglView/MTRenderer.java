/*
 * Renders an image with OpenGL ES 2.0 for a GLSurfaceView and keeps all GL work on the render
 * thread by queuing it. Public methods called from other threads, such as texture loads, bitmap
 * reads and resets, wrap their GL calls in Runnables added to mRunOnDraw. onDrawFrame clears the
 * screen, drains that queue and then draws, so each queued job runs with the context current.
 * onSurfaceCreated builds the MTOpenGL helper, the DoubleBuffer and the effect once, and
 * onSurfaceChanged records the output size that draws and loads use. release only sets a flag
 * under mLock, and the next drawn frame tears everything down after drawing.
 */
package com.renvozo.core.openglView;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.renvozo.core.types.NativeBitmap;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MTRenderer implements GLSurfaceView.Renderer {
    /**
     * Effect that initEGL initializes and destroy releases; setEffect ignores null, so the
     * previous effect stays in place.
     */
    private MTEffectBase mProcessor;
    /**
     * Image size from the last loadTexture or setter call; it is written on the caller's thread,
     * before the queued upload runs.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * Holds the source texture plus the A, B and cache targets; it is created in initEGL and
     * released in destroy.
     */
    private DoubleBuffer mDoubleBuffer = null;

    /**
     * Surface size from onSurfaceChanged; it is the screen size for drawToScreen and is passed to
     * setOutputSize on each load.
     */
    private int mOutputWidth = 0;
    private int mOutputHeight = 0;

    /**
     * mIsShowOrgTexture draws the source texture instead of texture A; mIsShowExtraTexture skips
     * the screen draw and the onDrawFrame callback altogether.
     */
    private boolean mIsShowOrgTexture = false;
    private boolean mIsShowExtraTexture = false;
    /**
     * True only while onDrawFrame runs past its early return.
     */
    private boolean mRunning = false;
    /**
     * Set by release and read and cleared on the render thread, always under mLock.
     */
    private boolean mDestroy = false;
    /**
     * Stops initEGL from building twice; it is cleared after destroy so a later onSurfaceCreated
     * builds fresh objects.
     */
    private boolean mIsInit = false;

    private MTOpenGL mMTOpenGL = null;

    /**
     * Clear color in GL's 0..1 range, converted from 0..255 by setBackgroundColor; the default is
     * opaque black.
     */
    private float mColorR = 0.0f;
    private float mColorG = 0.0f;
    private float mColorB = 0.0f;
    private float mColorA = 1.0f;
    /**
     * Guards only mDestroy; the run queue uses the renderer's own monitor instead.
     */
    private Object mLock = new Object();

    private RenderComplete mComplete = null;

    /**
     * Pending GL jobs, added from any thread under this lock and run in insertion order on the
     * render thread.
     */
    private final List<Runnable> mRunOnDraw = new LinkedList<Runnable>();

    /**
     * Runs on the render thread so GL objects are freed while the context is current, and the
     * listener hears of it only after everything is released. The fields are not nulled, so
     * clearing mIsInit is what keeps later frames from using them.
     */
    private void destroy() {
        if (mDoubleBuffer != null) {
            mDoubleBuffer.release();
        }
        if (mMTOpenGL != null) {
            mMTOpenGL.release();
        }
        if (mProcessor != null) {
            mProcessor.release();
        }
        if (mComplete != null) {
            mComplete.onSurfaceDestroyed();
        }
    }

    /**
     * A second onSurfaceCreated while mIsInit is true reuses the existing objects.
     */
    private void initEGL() {
        if (!mIsInit) {
            mMTOpenGL = new MTOpenGL();
            mMTOpenGL.init();
            mDoubleBuffer = new DoubleBuffer();
            if (mProcessor != null) {
                mProcessor.init();
            }
            mIsInit = true;
        }
    }

    /**
     * The drain holds this lock, so addDrawRun on another thread blocks until it ends; a job that
     * queues another job re-enters the lock and that job runs in the same pass.
     */
    private void onRunDraw() {
        synchronized (this) {
            while(!mRunOnDraw.isEmpty()) {
                mRunOnDraw.remove(0).run();
            }
        }
    }

    public interface Complete {
        void complete();
    }

    public interface SaveBitmapComplete {
        void complete(Bitmap bitmap);
    }

    public interface SaveNativeBitmapComplete {
        void complete(NativeBitmap bitmap);
    }

    /**
     * All three are called on the render thread; onSurfaceDestroyed fires from the deferred
     * destroy, not from a surface callback.
     */
    public interface RenderComplete {
        void onSurfaceCreated();
        void onDrawFrame();
        void onSurfaceDestroyed();
    }

    /**
     * The job waits for the next onDrawFrame; nothing here requests a frame, so callers such as
     * MTSurfaceView call requestRender afterwards.
     */
    public void addDrawRun(Runnable runnable) {
        synchronized (this) {
            this.mRunOnDraw.add(runnable);
        }
    }

    /**
     * Null until the surface is first created.
     */
    public float[] getAdjustCube() {
        return mMTOpenGL != null ? mMTOpenGL.getAdjustCube() : null;
    }

    /**
     * Reads the region from texture A through FBO A on the render thread and calls complete there;
     * a null callback queues nothing.
     */
    public void getBitmap(final int x, final int y, final int w, final int h,
                                   final SaveBitmapComplete complete) {
        if (complete != null) {
            addDrawRun(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = mMTOpenGL.getBitmapFromTexture(mDoubleBuffer.getTextureA(),
                                                                x, y, w, h,
                                                                mDoubleBuffer.getFBOA());
                    complete.complete(bitmap);
                }
            });
        }
    }

    public DoubleBuffer getDoubleBuffer() {
        return mDoubleBuffer;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean getIsRunning() {
        return mRunning;
    }

    public MTOpenGL getMTOpenGL() {
        return mMTOpenGL;
    }

    /**
     * Reads the region 0,0 to the DoubleBuffer's size, so the result matches the loaded image
     * rather than the surface.
     */
    public void getNativeBitmap(final SaveNativeBitmapComplete complete) {
        if (complete != null) {
            addDrawRun(new Runnable() {
                @Override
                public void run() {
                    NativeBitmap bitmap = mMTOpenGL.getNativeBitmapFromTexture(mDoubleBuffer.getTextureA(),
                                                                    0, 0, mDoubleBuffer.getWidth(),
                                                                    mDoubleBuffer.getHeight(),
                                                                    mDoubleBuffer.getFBOA());
                    complete.complete(bitmap);
                }
            });
        }
    }

    public void getNativeBitmap(final int x, final int y, final int w, final int h,
                                   final SaveNativeBitmapComplete complete) {
        if (complete != null) {
            addDrawRun(new Runnable() {
                @Override
                public void run() {
                    NativeBitmap bitmap = mMTOpenGL.getNativeBitmapFromTexture(mDoubleBuffer.getTextureA(),
                                                                        x, y, w, h,
                                                                        mDoubleBuffer.getFBOA());
                    complete.complete(bitmap);
                }
            });
        }
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    /**
     * Both scales fall back to 1 before the surface is first created.
     */
    public float getScaleHeight() {
        return mMTOpenGL != null ? mMTOpenGL.getScaleHeight() : 1.0f;
    }

    public float getScaleWidth() {
        return mMTOpenGL != null ? mMTOpenGL.getScaleWidth() : 1.0f;
    }

    public int getWidth() {
        return this.mWidth;
    }

    /**
     * Applied at once on the caller's thread, not queued; a null matrix, or a call before init,
     * does nothing.
     */
    public void handleChangeMatrix(float []src) {
        if (mMTOpenGL != null && src != null) {
            mMTOpenGL.setModelMatrix(src);
        }
    }

    /**
     * The size is stored now and the upload is queued. A null or zero-sized bitmap makes the job
     * do nothing, and complete is then never called. The source is copied into A, then into B and
     * the cache when they exist, so every target starts from the same pixels.
     */
    public void loadTexture(final Bitmap bitmap, final int w, final int h, final boolean isRelease,
                            final Complete complete) {
        this.mWidth = w;
        this.mHeight = h;
        addDrawRun(new Runnable() {
            @Override
            public void run() {
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    // Reads the surface size current when the job runs, not when it was queued.
                    mMTOpenGL.setOutputSize(mOutputWidth, mOutputHeight, w, h);
                    mDoubleBuffer.loadTexture(bitmap, w, h, isRelease);
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                          mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                          mDoubleBuffer.getTextureA(), mDoubleBuffer.getFBOA());
                    // A zero id means the DoubleBuffer has no such target, so the copy is skipped.
                    if (mDoubleBuffer.getTextureB() != 0) {
                        mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                              mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                              mDoubleBuffer.getTextureB(), mDoubleBuffer.getFBOB());
                    }
                    if (mDoubleBuffer.getTextureCache() != 0) {
                        mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                              mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                              mDoubleBuffer.getTextureCache(),
                                              mDoubleBuffer.getFBOCache());
                    }
                    if (complete != null) {
                        complete.complete();
                    }
                }
            }
        });
    }

    /**
     * Unlike the Bitmap overload, the job has no null or size check: it always loads, copies and
     * then reports complete.
     */
    public void loadTexture(final NativeBitmap bitmap, final int w, final int h, final boolean isRelease,
                            final Complete complete) {
        this.mWidth = w;
        this.mHeight = h;
        addDrawRun(new Runnable() {
            @Override
            public void run() {
                mMTOpenGL.setOutputSize(mOutputWidth, mOutputHeight, w, h);
                mDoubleBuffer.loadTexture(bitmap, w, h, isRelease);
                mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                      mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                      mDoubleBuffer.getTextureA(), mDoubleBuffer.getFBOA());
                if (mDoubleBuffer.getTextureB() != 0) {
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                          mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                          mDoubleBuffer.getTextureB(), mDoubleBuffer.getFBOB());
                }
                if (mDoubleBuffer.getTextureCache() != 0) {
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                          mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                          mDoubleBuffer.getTextureCache(),
                                          mDoubleBuffer.getFBOCache());
                }
                if (complete != null) {
                    complete.complete();
                }
            }
        });
    }

    /**
     * The order is: snapshot the destroy flag, clear, run queued jobs, draw, then destroy. Jobs
     * run before the draw, so a load queued together with requestRender shows in the same frame.
     * Teardown comes last, so this frame's jobs and draw still use valid objects.
     */
    @Override
    public void onDrawFrame(GL10 arg0) {
        if (!mIsInit || mMTOpenGL == null || mDoubleBuffer == null) {
            return;
        }

        mRunning = true;
        boolean destroyNow;
        // The flag is read once, so a release that arrives mid-frame takes effect on the next
        // frame.
        synchronized (mLock) {
            destroyNow = mDestroy;
        }
        GLES20.glClearColor(mColorR, mColorG, mColorB, mColorA);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        onRunDraw();
        // While the extra texture is shown, this method draws nothing after the clear and skips
        // the listener's onDrawFrame.
        if (!this.mIsShowExtraTexture) {
            if (this.mIsShowOrgTexture) {
                mMTOpenGL.drawToScreen(mDoubleBuffer.getTextureSrc(), mOutputWidth, mOutputHeight);
            }
            else {
                mMTOpenGL.drawToScreen(mDoubleBuffer.getTextureA(), mOutputWidth, mOutputHeight);
            }
            if (mComplete != null) {
                mComplete.onDrawFrame();
            }
        }
        // mDestroy is cleared after the release, and every later frame returns early until the
        // renderer is initialized again.
        if (destroyNow) {
            destroy();
            mIsInit = false;
            synchronized (mLock) {
                mDestroy = false;
            }
        }
        mRunning = false;
    }

    @Override
    public void onSurfaceChanged(GL10 arg0, int width, int height) {
        this.mOutputWidth = width;
        this.mOutputHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 arg0, EGLConfig arg1) {
        GLES20.glClearColor(mColorR, mColorG, mColorB, mColorA);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        initEGL();
        if (mComplete != null) {
            mComplete.onSurfaceCreated();
        }
    }

    /**
     * Nothing is freed until a frame runs with resources initialized, so a render request must
     * follow, as in MTSurfaceView.releaseGL.
     */
    public void release() {
        synchronized (mLock) {
            mDestroy = true;
        }
    }

    /**
     * Re-copies the source into A and, when present, into B and the cache, discarding effect
     * output; there is no completion callback.
     */
    public void resetTexture() {
        addDrawRun(new Runnable() {
            @Override
            public void run() {
                mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                      mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                      mDoubleBuffer.getTextureA(), mDoubleBuffer.getFBOA());
                if (mDoubleBuffer.getTextureB() != 0) {
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                          mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                          mDoubleBuffer.getTextureB(), mDoubleBuffer.getFBOB());
                }
                if (mDoubleBuffer.getTextureCache() != 0) {
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(),
                                          mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(),
                                          mDoubleBuffer.getTextureCache(),
                                          mDoubleBuffer.getFBOCache());
                }
            }
        });
    }

    /**
     * Maps each channel from 0..255 to 0..1, for example 128 to about 0.502; an out-of-range value
     * such as -1 leaves that channel unchanged. The color is used at the next clear.
     */
    public void setBackgroundColor(int r, int g, int b, int a) {
        if (r >= 0 && r <= 255) {
            mColorR = r / 255f;
        }
        if (g >= 0 && g <= 255) {
            mColorG = g / 255f;
        }
        if (b >= 0 && b <= 255) {
            mColorB = b / 255f;
        }
        if (a >= 0 && a <= 255) {
            mColorA = a / 255f;
        }
    }

    /**
     * The effect's init runs only in initEGL, so an effect set after the surface exists is not
     * initialized here.
     */
    public void setEffect(MTEffectBase processor) {
        if (processor != null) {
            this.mProcessor = processor;
        }
    }

    public void setHeight(int h) {
        this.mHeight = h;
    }

    public void setRenderComplete(RenderComplete complete) {
        mComplete = complete;
    }

    public void setWidth(int w) {
        this.mWidth = w;
    }

    /**
     * True suppresses the screen draw and the listener's onDrawFrame.
     */
    public void showExtraTexture(boolean show) {
        this.mIsShowExtraTexture = show;
    }

    public void showOrgTexture(boolean isShow) {
        this.mIsShowOrgTexture = isShow;
    }
}
