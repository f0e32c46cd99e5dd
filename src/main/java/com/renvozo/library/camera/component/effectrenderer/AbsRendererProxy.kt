/*
 * Forms a base for effect renderers by implementing the camera lifecycle, detection, setting and
 * layout listeners, mostly as empty callbacks for subclasses to override. The render engine comes
 * from the CameraRenderManager at construction. runOnGlThread posts work to the engine's view host
 * when the host reports enabled. Otherwise it queues the work in pendingTasks until engineListener
 * drains the queue after onEnginePrepareAfter. The needs*Init queries answer from the previewing,
 * frameReady and rendering flags.
 */
package com.renvozo.library.camera.component.effectrenderer

import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import app.camera.listener.CameraDetectListener
import app.camera.listener.CameraEventListener
import app.camera.listener.CameraIntSettingListener
import app.camera.listener.CameraRectsListener
import app.camera.listener.CameraSessionLifecycle
import app.egl.EglDisplay
import app.player.base.NodesServer
import com.renvozo.core.MTFilterLibrary
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.camera.CameraSettings
import com.renvozo.library.camera.MTCamera
import com.renvozo.library.renderarch.arch.input.camerainput.CameraRenderManager
import com.renvozo.pug.core.PugLog
import effect.EffectListener
import app.render.RenderEngine
import engine.ViewListener
import segmentation.DetectorModeListener

/**
 * The enabled argument is not a property; init copies it into the private enabled field declared
 * below.
 */
abstract class AbsRendererProxy(enabled: Boolean, private val mirrorX: Boolean, private val dualPreview: Boolean, private val renderManager: CameraRenderManager) :
    CameraDetectListener, CameraSessionLifecycle, CameraEventListener, CameraIntSettingListener, CameraRectsListener, DetectorModeListener {

    private var effectListener: EffectListener? = null

    private var paused = false
    /**
     * needsFlowInit returns this flag, and subclasses change it through setFrameReady.
     */
    private var frameReady: Boolean = false

    protected fun setFrameReady(frameReady: Boolean) {
        this.frameReady = frameReady
    }

    /**
     * Backs needsTextureInit, while rendering backs needsMaskInit; both start false.
     */
    private var previewing = false
    private var rendering = false
    private var renderServer: NodesServer? = null
    private var enabled: Boolean = false
    /**
     * Read once in init; if it is null, runOnGlThread finds no view host, so tasks only queue and
     * no listener is registered to drain them.
     */
    private var engine: RenderEngine? = null

    /**
     * 等待在 GL 线程执行的任务
     */
    private val pendingTasks = ArrayList<Runnable>()

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    /**
     * Returns the live list, the same object runOnGlThread and engineListener lock on, not a copy.
     */
    fun getPendingTasks(): ArrayList<Runnable> {
        return pendingTasks
    }

    fun getEnabled(): Boolean {
        return enabled
    }

    /**
     * 引擎准备完成后，把等待中的任务交给引擎执行
     */
    private val engineListener: ViewListener = object : ViewListener {
        // Posts queued tasks in insertion order to the view host read at this moment, then clears
        // the list so they are not posted twice; with a null host nothing is posted but the list
        // is still cleared.
        override fun onEnginePrepareAfter(display: EglDisplay?) {
            PugLog.recordLevel1Format(TAG, "onEnginePrepareAfter")
            val dispatcher = engine?.getViewHost()
            // Holding the list's lock keeps runOnGlThread from appending while the loop iterates
            // the ArrayList, which could otherwise throw ConcurrentModificationException.
            synchronized(pendingTasks) {
                for (runnable in pendingTasks) {
                    dispatcher?.post(runnable)
                }
                pendingTasks.clear()
            }
        }

        override fun onEnginePrepareBefore() {
            PugLog.recordLevel1Format(TAG, "onEnginePrepareBefore")
        }

        override fun onEngineStopBefore() {
            PugLog.recordLevel1Format(TAG, "onEngineStopBefore")
        }
    }

    init {
        this.enabled = enabled
        engine = renderManager.getRenderEngine()
    }

    override fun needsMaskInit(): Boolean {
        return rendering
    }

    override fun onPreviewStopped() {
    }

    override fun onPreviewStarted() {
    }

    override fun onCameraFailed() {
    }

    override fun onCameraInitialized(container: CameraSettings) {
    }

    override fun onTakePictureStart() {
    }

    override fun onCameraPaused(container: CameraSettings) {
    }

    override fun onPictureSizeChanged(currentRatio: MTCamera.AspectRatio) {
    }

    override fun onExposureChanged(exposure: Int) {
    }

    override fun onCameraInfoAvailable(camera: MTCamera, info: MTCamera.CameraConfig) {
    }

    override fun onTakePictureEnd() {

    }

    override fun setEnabled(enable: Boolean) {
    }

    override fun onPreviewSizeChanged(newRatio: MTCamera.AspectRatio, oldRatio: MTCamera.AspectRatio) {
    }

    override fun onMessage(cameraError: String) {
    }

    override fun onCameraResumed(container: CameraSettings) {
    }

    override fun onSurfaceDestroyed() {
    }

    override fun onCameraSuspended(container: CameraSettings) {
    }

    override fun onRectsChanged(
        validRectF: RectF,
        validRectFlag: Boolean,
        displayRect: Rect,
        displayRectFlag: Boolean,
        previewSizeRect: Rect
    ) {
    }

    override fun onPictureSaved(openError: String) {
    }

    override fun onPreviewSizeSet(cameraInfo: MTCamera.CameraConfig) {
    }

    override fun initTexture(width: Int, height: Int, id: Int) {
    }

    override fun onFocusStart() {
    }

    override fun initMask(width: Int, height: Int, id: Int) {
    }

    override fun onFaceDetected() {
    }

    override fun onFocusEnd() {
    }

    open fun setEffectListener(effectListener: EffectListener?) {
        this.effectListener = effectListener
    }


    override fun onCameraReset(container: CameraSettings) {
    }

    override fun initFlow(width: Int, height: Int, id: Int) {
    }

    override fun needsFlowInit(): Boolean {
        return frameReady
    }

    override fun needsTextureInit(): Boolean {
        return previewing
    }

    @WorkerThread
    override fun onDetectStart() {
    }

    /**
     * The companion flag, shared by every instance, is set before the native init call, so later
     * camera creations skip it.
     */
    override fun onCameraCreated(container: CameraSettings, bundle: Bundle?) {
        if (!ndkInitialized) {
            ndkInitialized = true
            MTFilterLibrary.ndkInit(BaseApplication.getApplication())
        }
    }

    /**
     * Releases the render manager only on a real change: with enabled true, setEnabled2(false)
     * releases and stores false, and a second setEnabled2(false) only stores.
     */
    open fun setEnabled2(enable: Boolean) {
        if (this.enabled != enable) {
            renderManager.release()
        }
        this.enabled = enable
    }

    /**
     * 内部统一的 GL 线程 run 方法
     * 如果线程还不可用, 先存入待执行列表, 等引擎准备完成后再执行
     */
    @AnyThread
    protected fun runOnGlThread(runnable: Runnable) {
        // The host is fetched on each call rather than cached, so a host that becomes enabled
        // later is used directly.
        val viewHost = engine?.getViewHost()
        PugLog.recordLevel1Format(TAG, "gl can uesd = ${viewHost?.isReady()} + , thread can used = ${viewHost?.isEnabled()}")
        // Dispatch depends on isEnabled; isReady is only logged.
        if (viewHost != null && viewHost.isEnabled()) {
            viewHost.post(runnable)
        } else {
            synchronized(pendingTasks) {
                pendingTasks.add(runnable)
            }
            // Registers engineListener on the host so queued tasks are posted once
            // onEnginePrepareAfter fires.
            viewHost?.addListener(engineListener)
        }
    }

    override fun setRenderServer(server: NodesServer) {
        this.renderServer = server
    }

    companion object {
        private const val TAG = "AbsRendererProxy"
        private var ndkInitialized = false
    }
}
