/*
 * Owns the OES texture and the SurfaceTexture that camera frames are written into, and turns each
 * frame into texture info for the render pipeline. onPrepare creates both and announces them to
 * registered SurfaceTextureListeners; onRelease announces the release, then frees both. Each new
 * camera frame requests a draw on the render thread. For each frame, onFramePrepare lets
 * FrameConfigListeners adjust it and latches the newest image, then onFrameSetup copies texture
 * ids, matrix, timestamp and mirror flag into it. The listener list is guarded by its own lock,
 * and the SurfaceTexture field is volatile because other threads read it.
 */
package com.renvozo.library.renderarch.arch.input.camerainput;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import app.frame.FrameParams;
import app.frame.TextureInfo;
import app.hosting.ViewHost;
import app.lifecycle.EngineLifecycle;
import app.lifecycle.GlConstants;
import app.render.RenderEngine;
import shader.TextureUtils;

import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头输入引擎, 负责buffer的生成
 */
public class CameraInputEngine extends RenderEngine {

    private static final String TAG = "MTCameraInputEngine";
    /**
     * Single-element array created in initSurfaceTexture; index 0 is the OES texture that backs
     * the SurfaceTexture.
     */
    private int[] textureIds;
    private volatile SurfaceTexture surfaceTexture;
    /**
     * Refilled after each latch and shared by reference with every frame's texture info, so those
     * frames see later updates to it.
     */
    private float[] transformMatrix = new float[16];
    private final List<SurfaceTextureListener> listeners = new ArrayList<>();
    /** The camera's state when its info arrived, e.g. "PREVIEWING". */
    private volatile String cameraState;

    public CameraInputEngine(ViewHost viewHost, int renderId) {
        super(viewHost, renderId);
    }

    @Override
    public String getEngineName() {
        return TAG;
    }

    /**
     * Latches the newest camera image into the OES texture and reads its transform. SurfaceTexture
     * requires this on the thread that holds its GL context. A failed latch is only printed, and
     * the matrix is still read.
     */
    public void updateSurfaceTexture() {
        if (surfaceTexture != null) {
            try {
                surfaceTexture.updateTexImage();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            surfaceTexture.getTransformMatrix(transformMatrix);
        }
    }

    /**
     * Duplicate registrations are ignored. A new listener is told at once if a SurfaceTexture
     * already exists, under the same lock that creation and release notifications use.
     */
    public void addSurfaceTextureListener(SurfaceTextureListener stListener) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "addSurfaceTextureListener");
        }
        synchronized (listeners) {
            if (listeners.contains(stListener)) {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "stListener is exist, ignore.");
                }
                return;
            }
            listeners.add(stListener);
            if (surfaceTexture != null) {
                stListener.onSurfaceTextureAvailable(surfaceTexture);
            }
        }
    }

    /**
     * Same latch as updateSurfaceTexture, queued on the render handler for callers on other
     * threads.
     */
    public void updateSurfaceTextureAsync() {
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                updateSurfaceTexture();
            }
        });
    }

    @Override
    public void requestRender() {
        // The draw request is issued from the render thread, including when a camera frame arrives
        // on another thread.
        runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                getRenderTarget().requestDraw();
            }
        });
    }

    public void setCameraState(String cameraState) {
        this.cameraState = cameraState;
    }

    /**
     * Returns one of two shared constant matrices, chosen by the mirror flag computed in
     * onFrameSetup.
     */
    public float[] getSurfaceTransformMatrix(boolean isMirror) {
        return isMirror ? GlConstants.MIRROR_TEXTURE_MATRIX : GlConstants.DEFAULT_TEXTURE_MATRIX;
    }

    /**
     * Unknown listeners are ignored. A known listener is told of the release before removal, but
     * only while a SurfaceTexture exists, which matches the available notification it would have
     * received.
     */
    public void removeSurfaceTextureListener(SurfaceTextureListener stListener) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "removeSurfaceTextureListener");
        }
        synchronized (listeners) {
            if (!listeners.contains(stListener)) {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "stListener is not exist, ignore.");
                }
                return;
            }
            if (surfaceTexture != null) {
                stListener.onSurfaceTextureReleased();
            }
            listeners.remove(stListener);
        }
    }

    @Override
    public void startAsync(Runnable runnable) {
        super.startAsync(runnable);
    }

    @Override
    public void stopAsync(Runnable runnable) {
        super.stopAsync(runnable);
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        // The SurfaceTexture is created only after the base preparation has finished.
        initSurfaceTexture();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Base release runs first; listeners are then told and the texture is freed.
        deleteSurfaceTexture();
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    protected void onFramePrepare(FrameParams frame) {
        // Every lifecycle listener that also implements FrameConfigListener can adjust the frame
        // before the newest image is latched.
        List<EngineLifecycle.Listener> lifecycleListeners = getListeners();
        int listenerSize = lifecycleListeners.size();
        for (int i = 0; i < listenerSize; i++) {
            if (lifecycleListeners.get(i) instanceof FrameConfigListener) {
                ((FrameConfigListener) lifecycleListeners.get(i)).onFrameConfig(frame);
            }
        }
        updateSurfaceTexture();
    }

    @Override
    protected void onFrameSetup(FrameParams frame) {
        super.onFrameSetup(frame);
        TextureInfo textureInfo = frame.frameData.textureInfo;
        // Both matrices point to the engine's single transformMatrix array, not to copies.
        textureInfo.originTransformMatrix = textureInfo.transformMatrix = transformMatrix;
        textureInfo.textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        textureInfo.textureIds = textureIds;
        SurfaceTexture surfaceTexture = this.surfaceTexture;
        if (surfaceTexture != null) {
            textureInfo.timestamp = surfaceTexture.getTimestamp();
        }
        // Fallback when the timestamp is negative: milliseconds times 1,000,000 gives nanoseconds,
        // so 1500 ms becomes 1,500,000,000 ns. With no SurfaceTexture, the frame keeps its earlier
        // timestamp unless that is negative.
        if (textureInfo.timestamp < 0) {
            textureInfo.timestamp = System.currentTimeMillis() * 1000000; //从毫秒转纳秒
        }
        // At rotation 0 or 180 the flag is set when the texture is taller than wide; at other
        // rotations, when it is wider than tall. For example, rotation 90 with 1280x720 gives
        // true, and rotation 0 with 1280x720 gives false.
        textureInfo.isMirror = (frame.frameData.rotation == 180 || frame.frameData.rotation == 0)
                ? frame.frameData.textureInfo.size.width < frame.frameData.textureInfo.size.height
                : frame.frameData.textureInfo.size.width > frame.frameData.textureInfo.size.height;
        frame.frameData.textureInfo.surfaceMatrix = getSurfaceTransformMatrix(textureInfo.isMirror);
    }


    public interface SurfaceTextureListener {

        /**
         * 当CameraInputEngine的SurfaceTexture已经创建并完成纹理的绑定工作，就会回调本函数
         *
         * @param st surfaceTexture.
         */
        void onSurfaceTextureAvailable(SurfaceTexture st);

        /**
         * 当CameraInputEngine将要析构SurfaceTexture对象之前，即回调本函数
         */
        void onSurfaceTextureReleased();
    }

    /**
     * Found by type among the engine's lifecycle listeners and called once per frame from
     * onFramePrepare.
     */
    public interface FrameConfigListener extends EngineLifecycle.Listener {
        /**
         * 回调此方法角度提供 frame 信息
         */
        void onFrameConfig(FrameParams frame);
    }

    /**
     * Listeners are told before the SurfaceTexture is released, so they can detach while it is
     * still valid; the GL texture is deleted last. Nothing happens when no SurfaceTexture exists.
     */
    private void deleteSurfaceTexture() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "deleteSurfaceTexture");
        }
        if (surfaceTexture != null) {
            synchronized (listeners) {
                if (!listeners.isEmpty()) {
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        listeners.get(i).onSurfaceTextureReleased();
                    }
                }
            }
            surfaceTexture.release();
            surfaceTexture = null;
            GLES20.glDeleteTextures(1, textureIds, 0);
        }
    }

    /**
     * The render target size is first reset to 0x0. A texture and SurfaceTexture are created only
     * when none exists. The field is assigned under the listener lock, so a concurrent
     * addSurfaceTextureListener either sees the texture itself or is already in the list that gets
     * notified here.
     */
    private void initSurfaceTexture() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "[LifeCycle] initSurfaceTexture");
        }
        RenderTarget renderTarget = getRenderTarget();
        renderTarget.setSize(0, 0);
        if (surfaceTexture == null) {
            textureIds = new int[1];
            TextureUtils.createOesTextures(textureIds);
            SurfaceTexture st = new SurfaceTexture(textureIds[0]);
            st.setOnFrameAvailableListener(new FrameAvailableListener());
            synchronized (listeners) {
                surfaceTexture = st;
                if (!listeners.isEmpty()) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "surfaceTextureCreated");
                    }
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) {
                        listeners.get(i).onSurfaceTextureAvailable(surfaceTexture);
                    }
                }
            }
        }
    }


    /**
     * Each camera frame written into the SurfaceTexture schedules a draw; the image itself is
     * latched later, in onFramePrepare.
     */
    private final class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            requestRender();
        }
    }
}
