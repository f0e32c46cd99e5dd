/*
 * Connects a GL renderer to a VideoRecorder. prepareEncoder builds and configures the encoder and
 * hooks its callbacks. updateGLContext captures the calling thread's current EGL context and
 * display, and renderFrame then draws each input texture onto an EGL window surface wrapped around
 * the encoder's input Surface. The encoder's video callbacks only set the requestCreateSurface and
 * requestDestroySurface flags, and renderFrame acts on them on the GL thread. Audio runs
 * separately: the audio callbacks start and stop a thread that pulls bytes from the
 * AudioDataSource and feeds them to the encoder.
 */
package com.renvozo.media.encoder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import webview.fragment.BufferUtils;
import webview.fragment.RenderToScreen;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * 使用VideoRecorder类处理音视频的录制
 */
public class AVRecorder {

    private static final String TAG = "MTAVRecorder";

    /**
     * Full-screen quad in clip space, ordered for a triangle strip: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    /**
     * One texture coordinate per vertex above, with v running opposite to the vertex y, so the top
     * edge of the quad samples v = 0.
     */
    private static final float[] TEXTURE_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    /**
     * Built once in static fields and shared by every instance; renderFrame passes both to the
     * renderer on each frame.
     */
    private static final FloatBuffer vertexBuffer = BufferUtils.createFloatBuffer(VERTEX_COORDS);
    private static final FloatBuffer textureBuffer = BufferUtils.createFloatBuffer(TEXTURE_COORDS);

    /**
     * Identity transforms passed to the renderer, so the texture is drawn with no extra scaling,
     * rotation or offset.
     */
    private static final float[] IDENTITY_MATRIX_2X2 = {
            1.0f, 0.0f,
            0.0f, 1.0f};

    private static final float[] IDENTITY_MATRIX_4X4 = {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f};

    protected VideoRecorder encoder;
    private MuxerConfig config;
    Surface mVideoInputSurface;
    VideoRecorder.SurfaceSize surfaceSize;
    EGLContext mEglContextRef;
    EGLDisplay mEglDisplayRef;
    EGLSurface mEglSurface;
    EGLConfig mEglConfigRef;
    /**
     * Draw and read surfaces that were current before renderFrame switched to mEglSurface; they
     * are restored afterwards so the caller's own rendering continues on its surface.
     */
    EGLSurface previousDrawSurface, previousReadSurface;
    int mEglConfigAttribs[];

    /**
     * Set by the encoder's video callbacks and consumed by renderFrame on the GL thread; a pending
     * destroy is handled before a pending create.
     */
    boolean requestCreateSurface = false;
    boolean requestDestroySurface = false;
    /**
     * Reused one-element array, so renderFrame can hand a single texture id to the renderer
     * without allocating on each frame.
     */
    int[] textureHandle = new int[1];
    RenderToScreen render;

    @TargetApi(17)
    public void releaseGLContext() {
        Log.d(TAG, "beforeReleaseGLContext");
        if (null != render) {
            render.release();
            render = null;
        }

        if (null != mEglSurface) {
            EGL14.eglDestroySurface(mEglDisplayRef, mEglSurface);
            mEglSurface = null;
            requestCreateSurface = false;
            requestDestroySurface = false;
            Log.i(TAG, "reset mEglSurface object to null");
        }

        previousDrawSurface = null;
        previousReadSurface = null;

        mEglDisplayRef = null;
        mEglContextRef = null;
    }

    /**
     * Loops until audioStopRequested is set. While audioFetching is true, each pass pulls up to
     * 2048 bytes from audioSource and forwards whatever arrived to the encoder. While it is false,
     * the loop keeps spinning without pulling, so a pause does not end the thread.
     */
    Runnable audioFetchTask = new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (audioStopRequested) {
                    break;
                }

                if (audioFetching) {
                    //pull audio data and push to audio encoder
                    ((Buffer) audioByteBuffer).clear();
                    // The returned count is the number of bytes copied from the buffer's current
                    // position into audioBuffer, so it must not exceed 2048; zero or a negative
                    // value skips the feed.
                    final int pulledAudioData = audioSource.dataForAudioEncoder(audioByteBuffer, audioBuffer.length);
                    if (pulledAudioData > 0) {
                        audioByteBuffer.get(audioBuffer, 0, pulledAudioData);
                        encoder.feedAudioData(audioBuffer, pulledAudioData);
                    }
                }
            }

            Log.d(TAG, "AudioFetchRunnable is run finish");
        }
    };
    Thread audioThread;

    /**
     * Volatile because the encoder's callbacks and setAudioFetching write these on other threads,
     * while the fetch loop reads them on every pass.
     */
    volatile boolean audioStopRequested = false;
    volatile boolean audioFetching = true;
    byte[] audioBuffer = new byte[2048];
    ByteBuffer audioByteBuffer = ByteBuffer.allocateDirect(2048);

    AudioDataSource audioSource;

    public interface AudioDataSource {
        int dataForAudioEncoder(final ByteBuffer buffer, final int maxBufferSize);
    }

    public MuxerConfig getConfig() {
        return config;
    }

    public VideoRecorder getEncoder() {
        return encoder;
    }

    /**
     * Replaces any previous encoder with a new one. It then applies the fixed maximum duration,
     * the HLS settings when HLS is enabled, the three listeners, and finally the size, rate and
     * bitrate values through applyConfig.
     */
    public void prepareEncoder(final MuxerConfig config) {
        this.config = config;

        encoder = new VideoRecorder();
        encoder.initialize();
        encoder.setMaxDuration(1200 * 1000L);

        encoder.setHlsEnabled(config.isHlsEnabled());
        if (config.isHlsEnabled()) {
            encoder.setPlaylistName(config.getPlaylistName());
            encoder.setSegmentPattern(config.getSegmentPattern());
            encoder.setSpeed(config.getSpeed());
            encoder.setSpeedScale(config.getSpeed());
        }

        encoder.setRecordListener(new VideoRecorder.RecordListener() {
            @Override
            public void onRecordPrepare(int code) {
                // Only a zero code stores the encoder's input Surface; renderFrame refuses to
                // create the EGL surface while that Surface is null or invalid.
                if (code == 0) {
                    mVideoInputSurface = encoder.getInputSurface();
                    Log.i(TAG, "createVideoInputSurface complete, mVideoInputSurface is null:" + (mVideoInputSurface == null));
                }
            }

            @Override
            public void onRecordStart(int code) {
            }

            @Override
            public void onRecordProgress(long cts) {
            }

            @Override
            public void onRecordStop(int code) {
            }

            @Override
            public void onVideoFileAvailable() {
            }
        });


        encoder.setVideoStateListener(new VideoRecorder.VideoStateListener() {
            @Override
            public void onVideoShouldStart() {
                if (requestDestroySurface && mEglSurface != null) {
                    Log.i(TAG, "mRequestDestroyWindowSurface has been set to  true, mEglSurface will be set null later");
                }
                // Only flags the request. renderFrame creates the window surface on its next call,
                // on the thread where the captured context is used.
                requestCreateSurface = true;
                Log.i(TAG, "call onVideoShouldStart finish, set mRequestCreateWindowSurface: true");
            }

            @Override
            public void onVideoShouldStop() {
                requestDestroySurface = true;
                Log.i(TAG, "call onVideoShouldStop finish, set mRequestDestroyWindowSurface: true");
            }
        });

        encoder.setAudioStateListener(new VideoRecorder.AudioStateListener() {
            @Override
            public void onAudioShouldStart() {

                // Any earlier fetch thread is stopped and joined first, so at most one thread
                // reads from audioSource. Both flags are then reset, because stopping set
                // audioStopRequested to true.
                if (null != audioThread) {
                    audioStopRequested = true;
                    try {
                        Log.d(TAG, "onAudioShouldStart AudioFetchThread join begin, isAlive" + audioThread.isAlive() + ", state:" + audioThread.getState());
                        audioThread.join();
                        Log.d(TAG, "onAudioShouldStart AudioFetchThread join end");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onAudioShouldStart, e:" + e.toString());
                    }
                }

                audioStopRequested = false;
                audioFetching = true;
                audioThread = new Thread(audioFetchTask);
                audioThread.start();
                Log.i(TAG, "onAudioShouldStart, start AudioFetchThread now");
            }

            @Override
            public void onAudioShouldStop() {
                audioStopRequested = true;
                audioFetching = false;

                // Blocks the calling thread until the fetch loop has exited, so no audio is fed to
                // the encoder after this callback returns.
                try {
                    Log.d(TAG, "onAudioShouldStop AudioFetchThread join begin, isAlive" + audioThread.isAlive() + ", state:" + audioThread.getState());
                    Log.d(TAG, "onAudioShouldStop, current thread, name:" + Thread.currentThread().getName());
                    audioThread.join();
                    Log.d(TAG, "onAudioShouldStop AudioFetchThread join end");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.e(TAG, "onAudioShouldStop, InterruptedException:" + e.toString());
                }
                audioThread = null;
                Log.i(TAG, "onAudioShouldStop, reset AudioFetchThread to null");
            }
        });

        applyConfig(config);
    }

    public void setAudioFetching(boolean fetching) {
        this.audioFetching = fetching;
    }

    /**
     * Pushes only the output path, size, rate and bitrate fields; the HLS settings are set once in
     * prepareEncoder and are not reapplied here.
     */
    public void applyConfig(final MuxerConfig config) {
        encoder.setOutputPath(config.getOutputPath());
        encoder.setVideoSize(config.getWidth(), config.getHeight());
        encoder.setIFrameInterval(config.getIFrameInterval());
        encoder.setFrameRate(config.getFrameRate());
        encoder.setVideoBitrate(config.getVideoBitrate());

        encoder.setAudioBitrate(config.getAudioBitrate());
        encoder.setSampleRate(config.getSampleRate());
        encoder.setAudioChannels(config.getAudioChannels());
    }

    public void setAudioDataSource(AudioDataSource audioDataSource) {
        this.audioSource = audioDataSource;
    }

    /**
     * Must be called on the thread whose EGL context updateGLContext captured. Returns false when
     * the encoder's input Surface is unusable or the encoder surface cannot be made current.
     * Returns true for a drawn frame and also for frames skipped because no surface or context
     * exists yet or because this call destroyed the surface. Throws if surface creation or
     * restoring the previous surfaces fails.
     */
    public boolean renderFrame(int inputTextureID, long timestampMS) {
        // A pending destroy wins: the surface is destroyed and this frame is dropped, and a create
        // request that is also pending is handled on the next call.
        if (requestDestroySurface && mEglDisplayRef != null && mEglSurface != null) {
            requestDestroySurface = false;
            EGL14.eglDestroySurface(mEglDisplayRef, mEglSurface);
            mEglSurface = null;
            Log.i(TAG, "mRequestDestroyWindowSurface has been set to: true, reset mEglSurface to null");
            return true;
        }

        if (requestCreateSurface) {
            requestCreateSurface = false;

            final int[] surfaceAttribs = {
                    EGL14.EGL_NONE
            };
            // requestCreateSurface is already cleared at this point, so after this failure no
            // surface is created until onVideoShouldStart sets the flag again.
            if (mVideoInputSurface == null || !mVideoInputSurface.isValid()) {
                Log.e(TAG, "cannot use mVideoInputSurface obj, it is not valid, mVideoInputSurface:" + mVideoInputSurface);
                return false;
            }
            // Create a window surface, and attach it to the Surface we received.
            mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplayRef, mEglConfigRef, mVideoInputSurface, surfaceAttribs, 0);
            if (mEglSurface == EGL14.EGL_NO_SURFACE) {
                throw new RuntimeException("create eglSurface failed " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
            }
            //获取当前视频编码的大小
            surfaceSize = encoder.getSurfaceSize();
            Log.i(TAG, "mRequestCreateWindowSurface has been set to: true, createWindowSurface success, mEglSurface is assign");
        }

        // There is nothing to draw into yet, so the frame is skipped but reported as handled.
        if (null == mEglSurface || EGL14.EGL_NO_SURFACE == mEglSurface
                || null == mEglContextRef || EGL14.EGL_NO_CONTEXT == mEglContextRef) {
            return true;
        }

        previousDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        previousReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);

        // make window surface current to render our input texture for this frame
        boolean result = false;
        // Up to ten attempts; the last result decides whether the frame is drawn.
        for (int i = 0; i < 10; i++) {
            result = EGL14.eglMakeCurrent(mEglDisplayRef, mEglSurface, mEglSurface, mEglContextRef);
            if (result) {
                break;
            }
        }
        if (!result) {
            Log.e(TAG, "make current with video input surface failed " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
            Log.e(TAG, "eglMakeCurrent failed, mEglSurface:" + mEglSurface.getNativeHandle() + ", mEglContextRef:" + mEglContextRef.getNativeHandle());
            return false;
        }

        textureHandle[0] = inputTextureID;
        GLES20.glViewport(0, 0, surfaceSize.width, surfaceSize.height);
        render.draw(vertexBuffer, textureBuffer, textureHandle, GLES20.GL_TEXTURE_2D, 0, IDENTITY_MATRIX_2X2, IDENTITY_MATRIX_4X4);

        // set presentation time stamp, and then draw on the video encoder surface, that mean encode this frame
        encoder.notifyVideoFrame(timestampMS);
        EGLExt.eglPresentationTimeANDROID(mEglDisplayRef, mEglSurface, timestampMS * 1000L);
        EGL14.eglSwapBuffers(mEglDisplayRef, mEglSurface);

        // return to previous drawing surface
        boolean doMakeSuccess = false;
        // Restores the caller's surfaces on the same context. Failure throws instead of returning
        // false, because mEglSurface would otherwise stay current for the caller's drawing.
        for (int i = 0; i < 10; i++) {
            doMakeSuccess = EGL14.eglMakeCurrent(mEglDisplayRef, previousDrawSurface, previousReadSurface, mEglContextRef);
            if (doMakeSuccess) {
                break;
            }
        }

        if (!doMakeSuccess) {
            throw new RuntimeException("make current with screen surface failed " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
        return true;
    }

    @TargetApi(17)
    public void updateGLContext() {
        Log.d(TAG, "updateGLContext");
        releaseGLContext();

        render = new RenderToScreen(1);
        mEglContextRef = EGL14.eglGetCurrentContext();
        mEglDisplayRef = EGL14.eglGetCurrentDisplay();
        mEglConfigRef = chooseEglConfig();
    }

    /**
     * Requests an RGBA 8-8-8-8, GLES 2 config with the attribute the inline comment names, and
     * uses only the first match; a failing eglChooseConfig call throws.
     */
    private EGLConfig chooseEglConfig() {
        int[] configsCount = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        int[] configSpec = new int[]{
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                0x3142, 1, // EGL_RECORDABLE_ANDROID
                EGL14.EGL_NONE
        };

        mEglConfigAttribs = configSpec;
        if (!EGL14.eglChooseConfig(mEglDisplayRef, configSpec, 0, configs, 0, configs.length, configsCount, 0)) {
            throw new RuntimeException("failed to find valid RGB8888 EGL14 EGLConfig");
        }

        return configs[0];
    }

}
