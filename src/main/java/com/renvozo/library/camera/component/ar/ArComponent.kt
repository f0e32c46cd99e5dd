/*
 * Routes camera frames, face, animal, hand and body detection results, touch events and
 * rotation-sensor quaternions into an ARKernelFilter, and hands the filter's render and plist
 * callbacks back out to registered listeners. Effect paths, float parameters and JalroTro messages
 * set before the GL surface exists are only recorded, and onSurfaceCreated replays them after
 * initializing the filter under LOCK_GL_FILTER. Work that must run on the GL thread goes through
 * doInGLSurfaceThread: it is posted at once when the engine's view host is ready, or queued until
 * onEnginePrepareAfter posts it. Rendered frames pass through FramebufferClearer, which clears the
 * framebuffer to black around effect loads. The filter initialization flag, cleared by
 * onSurfaceDestroyed, gates most calls into the filter.
 */
package com.renvozo.library.camera.component.ar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.GLES20
import android.os.Bundle
import android.view.MotionEvent
import mivorio.AnimalFeature
import com.renvozo.ar.ARKernelFilter
import com.renvozo.ar.JalroTroHelper
import com.renvozo.face.ext.MTFaceData
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.camera.CameraSettings
import com.renvozo.library.camera.MTCamera
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtlab.MTAiInterface.MTAiEngineResult
import com.renvozo.mtlab.arkernelinterface.core.ARKernelAnimalInterfaceJNI
import com.renvozo.mtlab.arkernelinterface.core.ARKernelBodyInterfaceJNI
import com.renvozo.mtlab.arkernelinterface.core.ARKernelHandInterfaceJNI
import com.renvozo.mtlab.arkernelinterface.core.ARKernelPlistDataInterfaceJNI
import com.renvozo.mtobjdetect.MTAnimalData
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.pug.core.PugLog
import app.player.base.NodesServer
import app.render.RenderEngine
import engine.ViewListener
import app.egl.EglDisplay
import face.detect.FaceDataListener
import app.hand.HandDetectListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import render.Renderer
import renderframe.BufferInfo
import renderframe.FrameBundle
import app.camera.post.ScreenUtils
import segmentation.DetectorModeListener
import app.skeleton.BodyposeConsumer

/**
 * AR组件，将相机帧、检测结果与触控事件交给 [ARKernelFilter] 处理
 */
class ArComponent(context: Context, mMTEngineProxy: RenderEngine) : ARGestureAdapter(),
    ARPointerListener, FaceDataListener, AnimalFeature, DetectorModeListener,
    BodyposeConsumer, HandDetectListener, ARKernelFilter.FilterCallback {

    /**
     * The view host of this engine is used to post GL work and to receive engine status callbacks.
     */
    private val engineProxy = mMTEngineProxy

    // The adapter's setter wins over the node defaults of the detector interfaces, as in Java.
    override fun setNodesServer(nodesServer: NodesServer) {
        super<ARGestureAdapter>.setNodesServer(nodesServer)
    }
    /**
     * Held by initialize, release and every posted apply*Config job, so a queued config job cannot
     * run in the middle of a release.
     */
    private val LOCK_GL_FILTER = Object()
    /**
     * Becomes true only after initialize returns in onSurfaceCreated, and false again in
     * onSurfaceDestroyed; setters check it and stop after recording their values while it is
     * false.
     */
    private val initGLFilterSuccess = AtomicBoolean()
    private val renderCallBack: Renderer.RenderCallback = RenderCallbackAdapter()
    /**
     * Turns raw touch coordinates into pointer down, move and up calls on this component, limited
     * to the display rect set in onRectsChanged.
     */
    private val gestureProxy = TouchPointTracker()
    /**
     * Holds null until the first rotation-vector event arrives; each event stores a new array, so
     * a reader never sees a half-written quaternion.
     */
    private val gyroscopeQuaternion = AtomicReference<FloatArray>()
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val rotationVector = event.values
            if (null != rotationVector) {
                val rotationArray = FloatArray(4)
                try {
                    // Converts the rotation vector into a four-element quaternion, written into a
                    // fresh array on every event.
                    SensorManager.getQuaternionFromVector(rotationArray, rotationVector)
                } catch (e: Exception) {
                    // If the conversion throws, the event is dropped and the last stored
                    // quaternion stays in place.
                    return
                }
                gyroscopeQuaternion.set(rotationArray)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }
    private var readyListener: ReadyListener? = null
    private var faceData: MTFaceData? = null
    private var animalData: MTAnimalData? = null
    private var animalWidth: Int = 0
    private var animalHeight: Int = 0
    private var previewRect: Rect? = null
    private var displayRect: Rect? = null
    private var sensorManager: SensorManager? = null
    private var rotationSensor: Sensor? = null
    /**
     * The last valid flag sent to setImageCapture, so the filter is only told when the flag
     * changes; onPreviewSizeSet resets it to false.
     */
    private var prevPlistFlg = false
    /**
     * Written from camera callbacks and read on the GL thread when the effect config is applied
     * and the rotation code is chosen.
     */
    @Volatile
    private var isFrontCamera: Boolean = false

    private var effectSPathValue: String? = null
    private var extraEffectPath: String? = null
    private var effectEnalbed = false
    private var effectMirrorEnabled = false
    private var effectOpen: Boolean = false
    /**
     * Every float parameter set through setFloatParam or setFloatParamValue, replayed into the
     * filter after GL init and cleared when both effect paths are null.
     */
    private val floatParamsMap = ConcurrentHashMap<Int, Float>()
    private var animalInterfaceJNI: ARKernelAnimalInterfaceJNI? = null
    private var bodyInterfaceJNI: ARKernelBodyInterfaceJNI? = null
    private var handInterfaceJNI: ARKernelHandInterfaceJNI? = null
    /**
     * Set from each frame bundle; the starting value 90 counts as portrait in
     * getPreviewResolution.
     */
    private var orientation: Int = 90
    /**
     * Passed to applyArConfig, so a change only reaches the filter when setEffectPath runs again.
     */
    private var previewType = ARKernelFilter.ARPreviewRatioEnum.ARPreviewType4V3

    /**
     * Maps an AppConfig tag to an access-ordered map of JalroTro messages; see
     * getJalrotroMemoryMap.
     */
    @SuppressLint("UseSparseArrays")
    private val faceqsMemMapAR = HashMap<Int, LinkedHashMap<String, String>>(3)

    @SuppressLint("UseSparseArrays")
    private val faceqsMemMapFL = HashMap<Int, LinkedHashMap<String, String>>(3)
    private val effectDataListeners = ArrayList<PlistDataListener>()
    /**
     * Filled only by setReadyListener and walked by index for every render, reset and plist-loaded
     * callback.
     */
    private val frameListeners = ArrayList<FrameListener>()
    private var arFrameTracker = FramebufferClearer()
    private val glFilterSet: ARKernelFilter? = ARKernelFilter(context)
    private val contextRef = WeakReference(context)
    private var effectPath: String? = null

    /**
     * Registers this component as the tracker's pointer listener and as the filter's callback, so
     * touch and plist events come back here.
     */
    init {
        gestureProxy.setListener(this)
        glFilterSet?.setFilterCallback(this, null)
    }

    /**
     * Queued GL jobs, guarded by their own monitor because they are added from the caller's thread
     * and drained in the engine callback.
     */
    private val jobsPendingGLCall = ArrayList<Runnable>()

    // 引擎准备完成后执行 GL 未就绪时缓存的任务
    private val engineStatusListener = object : ViewListener {
        override fun onEngineStopBefore() {
            PugLog.recordLevel1Format(TAG, "onEngineStopBefore")
        }

        override fun onEnginePrepareBefore() {
            PugLog.recordLevel1Format(TAG, "onEnginePrepareBefore")
        }

        override fun onEnginePrepareAfter(engine: EglDisplay?) {
            PugLog.recordLevel1Format(TAG, "onEnginePrepareAfter")
            val resourceEngineProvider = engineProxy.viewHost
            // Posts the queued jobs in the order they were added and then empties the list under
            // the same lock, so a job added at the same moment is neither lost nor posted twice.
            synchronized(jobsPendingGLCall) {
                for (runnable in jobsPendingGLCall) {
                    resourceEngineProvider.post(runnable)
                }
                jobsPendingGLCall.clear()
            }
        }
    }

    /**
     * extraEffectPath is not checked, so recorded parameters are dropped even while an extra
     * effect path is still set.
     */
    private fun clearEffectDataIfNotLoading() {
        /*判断当前两个素材路径都为空情况下清空参数*/
        if (effectSPathValue == null && effectPath == null) {
            floatParamsMap.clear()
            glFilterSet?.clearParamFlagValues()
        }
    }

    // 根据显示方向与前后摄像头换算AR内核使用的设备方向
    @SuppressLint("MissingBraces")
    private fun getRotationCode(displayOrientation: Int): Int {
        // Maps a display orientation and camera facing to a code, for example 90 on the front
        // camera gives 1 and on the back camera 5; any orientation other than 0, 90, 180 or 270 is
        // treated like 90.
        return when (displayOrientation) {
            90 -> if (isFrontCamera) {
                1
            } else {
                5
            }
            180 -> if (isFrontCamera) {
                4
            } else {
                8
            }
            270 -> if (isFrontCamera) {
                3
            } else {
                7
            }
            0 -> if (isFrontCamera) {
                2
            } else {
                6
            }
            else -> if (isFrontCamera) {
                1
            } else {
                5
            }
        }
    }

    /**
     * Returns null until onRectsChanged has stored a display rect, and setPreviewResolution then
     * leaves the filter unchanged.
     */
    private fun getPreviewResolution(): MTCamera.Resolution? {
        val displayRect = displayRect ?: return null
        val rectWidth = displayRect.width()
        val rectHeight = displayRect.height()
        val floatWidth = rectWidth.toFloat()
        val floatHeight = rectHeight.toFloat()
        val previewRatioType =
            ConfirmPreviewRatioUtil.detectPreviewRatio(floatWidth, floatHeight)
        return when {
            previewRatioType == ConfirmPreviewRatioUtil.PreviewRatioType.SIZE_1_1 -> {
                MTCamera.Resolution(1, 1)
            }
            previewRatioType == ConfirmPreviewRatioUtil.PreviewRatioType.SIZE_4_3 -> {
                // Orientation 90 and 270 count as portrait, so width and height are swapped, 4:3
                // becoming 3:4.
                if (orientation != 90 && orientation != 270) {
                    MTCamera.Resolution(4, 3)
                } else {
                    MTCamera.Resolution(3, 4)
                }
            }
            // A fullscreen ratio still maps to 16:9 when the rect is less than twice as tall as it
            // is wide: 1080 by 2000 gives about 1.85 and 9:16 at orientation 90, while 1080 by
            // 2340 gives about 2.17 and falls to 9:18.
            previewRatioType == ConfirmPreviewRatioUtil.PreviewRatioType.SIZE_16_9 ||
                    ((previewRatioType == ConfirmPreviewRatioUtil.PreviewRatioType.SIZE_FULLSCREEN)
                            && (floatHeight * 1.0f / floatWidth < 2.0f)) -> {
                if (orientation != 90 && orientation != 270) {
                    MTCamera.Resolution(16, 9)
                } else {
                    MTCamera.Resolution(9, 16)
                }
            }
            else -> {
                if (orientation != 90 && orientation != 270) {
                    MTCamera.Resolution(18, 9)
                } else {
                    MTCamera.Resolution(9, 18)
                }
            }
        }
    }

    private fun glFilterNotInit(): Boolean {
        return !initGLFilterSuccess.get()
    }

    // GL未就绪时先缓存任务，等引擎准备完成后再执行
    private fun doInGLSurfaceThread(jobRunner: Runnable) {
        // The view host is read fresh on each call, and its ready and enabled state are logged
        // before the choice is made.
        val resourceEngineProvider = engineProxy.viewHost
        PugLog.recordLevel1Format(TAG,
            "gl can uesd = ${resourceEngineProvider.isReady} + , " +
                    "thread can used = ${resourceEngineProvider.isEnabled}")
        if (resourceEngineProvider.isReady) {
            PugLog.recordLevel1Format(TAG, "gl is ok")

            resourceEngineProvider.post(jobRunner)
        } else {
            PugLog.recordLevel1Format(TAG, "gl is not ok")

            // While GL is not ready, the job waits in the list and runs only when
            // onEnginePrepareAfter fires.
            synchronized(jobsPendingGLCall) {
                jobsPendingGLCall.add(jobRunner)
            }

            // The listener is added on every call made while the engine is not ready.
            resourceEngineProvider.addListener(engineStatusListener)
        }
    }

    /**
     * Starts at the fullscreen type and overwrites it only for the three known ratio constants,
     * compared by identity, or when the screen is not a long screen, which also maps to 16:9.
     */
    private fun changeRatioEnum(ratio: MTCamera.AspectRatio) {
        previewType = ARKernelFilter.ARPreviewRatioEnum.ARPreviewTypeFull
        when {
            ratio === MTCamera.AspectRatios.RATIO_1_1 -> {
                previewType = ARKernelFilter.ARPreviewRatioEnum.ARPreviewType1V1
            }
            ratio === MTCamera.AspectRatios.RATIO_4_3 -> {
                previewType = ARKernelFilter.ARPreviewRatioEnum.ARPreviewType4V3
            }
            ratio === MTCamera.AspectRatios.RATIO_16_9 -> {
                previewType = ARKernelFilter.ARPreviewRatioEnum.ARPreviewType16V9
            }
            // Reached only for ratios other than 1:1, 4:3 and 16:9; long screens keep the
            // fullscreen type.
            !ScreenUtils.isLongScreen(contextRef.get()) -> {
                previewType = ARKernelFilter.ARPreviewRatioEnum.ARPreviewType16V9
            }
        }
    }

    /**
     * Sends the ratio from getPreviewResolution, such as 9 by 16, and does nothing while no
     * display rect is known.
     */
    private fun setPreviewResolution() {
        val resolution = getPreviewResolution()
        val glFilter = glFilterSet ?: return
        if (resolution != null) {
            glFilter.setPreviewResolution(resolution.width, resolution.height)
        }
    }

    /**
     * Needs both rects from onRectsChanged and an initialized filter; without them the view size
     * and valid rect are not sent.
     */
    private fun updateCameraRatio() {
        val previewRect = this.previewRect
        val changedRect = displayRect
        if (glFilterNotInit()) {
            return
        }
        if (previewRect != null && changedRect != null) {
            glFilterSet?.setViewSize(changedRect.width(), changedRect.height())
        }
        if (previewRect != null && changedRect != null) {
            // The valid rect is the display rect's offset inside the preview rect, for example
            // preview 0,0,1080,1920 and display 0,240,1080,1680 give 0, 240, 1080, 1440 within
            // 1080 by 1920.
            glFilterSet?.setValidRect(changedRect.left - previewRect.left,
                changedRect.top - previewRect.top, changedRect.width(), changedRect.height(),
                previewRect.width(), previewRect.height())
        }
        setPreviewResolution()
    }

    /**
     * Stores the message under the given key, replacing any earlier message for that key; a null
     * key or message is only logged.
     */
    private fun addJalrotroMemeory(position: String?, what: String?) {
        PugLog.recordLevel1Format("---JalroTro",
            "addJalrotroMemeory position = " + position + " , what = " + what)
        val jalroTroMsgMap = getJalrotroMemoryMap()
        if (position != null && what != null) {
            jalroTroMsgMap[position] = what
        }
    }

    /**
     * The map is created with accessOrder = true. Every get or put moves an entry to the end, so
     * reapplying walks from least to most recently used. Only the TAG_JALROTRO_MEEM_TYPE_2 slot is
     * ever used.
     */
    fun getJalrotroMemoryMap(): HashMap<String, String> {
        var jalroTroMsgMap: LinkedHashMap<String, String>? =
            faceqsMemMapAR[AppConfig.TAG_JALROTRO_MEEM_TYPE_2]
        if (null == jalroTroMsgMap) {
            jalroTroMsgMap = LinkedHashMap(16, 0.75f, true)
            faceqsMemMapAR[AppConfig.TAG_JALROTRO_MEEM_TYPE_2] = jalroTroMsgMap
        }
        return jalroTroMsgMap
    }

    override fun onCameraInfoAvailable(camera: MTCamera, info: MTCamera.CameraConfig) {
        // Facing is matched against the string "FRONT_FACING"; any other value counts as the back
        // camera.
        isFrontCamera = "FRONT_FACING" == info.facing
        val aspectRatio = info.currentAspectRatio
        changeRatioEnum(aspectRatio)
    }

    fun getEngineProxy(): RenderEngine {
        return engineProxy
    }

    override fun onPreviewSizeSet(cameraInfo: MTCamera.CameraConfig) {
        // Forcing the flag to false means the next frame with valid set to true sends
        // setImageCapture(true) again.
        prevPlistFlg = false
    }

    fun getArFrameTracker(): FramebufferClearer? {
        return arFrameTracker
    }

    fun getRenderCallBack(): Renderer.RenderCallback? {
        return renderCallBack
    }

    fun getJobsPendingGLCall(): ArrayList<Runnable>? {
        return jobsPendingGLCall
    }

    /**
     * All of these needs checks return false when no filter exists, so detectors are not
     * requested.
     */
    override fun isListening(): Boolean {
        return if (null != glFilterSet) {
            glFilterSet!!.needsFaceDetect()
        } else {
            false
        }
    }

    override fun needsFlowInit(): Boolean {
        return if (null != glFilterSet) {
            glFilterSet!!.needsBodySegment()
        } else {
            false
        }
    }

    fun needsTouchEvent(): Boolean {
        return if (null != glFilterSet) {
            glFilterSet!!.needsTouchListener()
        } else {
            false
        }
    }

    override fun onPointerUp(cameraX: Int, cameraY: Int, pointerId: Int) {
        glFilterSet?.onTouchEnd(cameraX, cameraY, pointerId)
    }

    /**
     * Meant to run on the GL thread; initialize and the ready flag are set together under the lock
     * so GL jobs never see a half-initialized filter.
     */
    fun onSurfaceCreated() {
        val lastTime: Long = System.currentTimeMillis()
        PugLog.recordLevel1Format(TAG, ">>>initGLResource $lastTime")
        synchronized(LOCK_GL_FILTER) {
            glFilterSet?.initialize()
            initGLFilterSuccess.set(true)
        }
        // Replays the values recorded while GL was down: secondary path, extra path, a timer
        // reset, the main effect path, then every float parameter, each now passing the init
        // check.
        setSecondaryPathValue(effectSPathValue)
        setExtraEffectPath(extraEffectPath, effectEnalbed)
        if (null != glFilterSet) {
            glFilterSet!!.setTimerReset(true)
        }
        setEffectPath(effectPath, effectMirrorEnabled)
        // setFloatParamValue writes each entry back into the same map unchanged while sending it
        // to the filter.
        for ((key, value) in floatParamsMap) {
            setFloatParamValue(key, value)
        }
        PugLog.recordLevel1Format(TAG,
            ">>>initGLResource complete " + (System.currentTimeMillis() - lastTime))
    }

    override fun initTexture(width: Int, height: Int, flowEnumType: Int) {
        if (null != glFilterSet) {
            glFilterSet!!.setSkyMask(width, height, flowEnumType)
        }
    }

    /**
     * Keyed by position name alone, so a second call for the same position replaces the stored
     * message before the plists are reloaded.
     */
    fun setJalrotroPart(position: JalroTroHelper.JalroTroPosition, what: String) {
        PugLog.recordLevel1Format("---JalroTro",
            "removeJalroTroPart position = " + position + " , what = " + what)

        val jalroTroMsgMap = getJalrotroMemoryMap()
        val positionKey = JalroTroHelper.positionName(position)
        jalroTroMsgMap[positionKey] = what
        glFilterSet?.addJalroTroMessage(what)
        glFilterSet?.reloadPlists()
    }

    fun setDangdangResult(
        plistDataInterfaceJNI: ARKernelPlistDataInterfaceJNI,
        key: String,
        value: String
    ) {
        glFilterSet?.applyStringParam(plistDataInterfaceJNI, key, value)
    }

    override fun initMask(width: Int, height: Int, flowEnumType: Int) {
        if (null != glFilterSet) {
            glFilterSet!!.setHairMask(width, height, flowEnumType)
        }
    }

    fun setKernelFlag(open: Boolean) {
        if (null != glFilterSet) {
            glFilterSet!!.setImageCapture(open)
        }
    }

    /**
     * 记录参数，GL初始化后会重新设置
     */
    fun setFloatParamValue(type: Int, value: Float) {
        floatParamsMap[type] = value
        if (null != glFilterSet) {
            glFilterSet!!.putParamFlagValue(type, value)
        }
    }

    override fun onPreviewSizeChanged(newRatio: MTCamera.AspectRatio, oldRatio: MTCamera.AspectRatio) {
        changeRatioEnum(newRatio)
        setEffectPath(effectPath, effectMirrorEnabled)
    }

    /**
     * Turns a percentage into a fraction, for example 75 becomes 0.75.
     */
    fun setSliderIntensity(intensity: Int) {
        glFilterSet?.setSliderOverride(intensity / 100f)
    }

    override fun needsTextureInit(): Boolean {
        return if (null != glFilterSet) {
            glFilterSet!!.needsSkySegment()
        } else {
            false
        }
    }

    /**
     * Registers the frame tracker as a frame listener at the same time, so frame clearing only
     * starts once a ready listener has been set.
     */
    fun setReadyListener(listener: ReadyListener) {
        frameListeners.add(arFrameTracker)
        this.readyListener = listener
    }

    override fun onCameraCreated(container: CameraSettings, bundle: Bundle?) {
        // The sensor manager comes from the application context; getDefaultSensor returns null on
        // devices without a rotation-vector sensor, and sensor registration is then skipped.
        val sensorManager =
            BaseApplication.getApplication().applicationContext
                .getSystemService(Context.SENSOR_SERVICE) as SensorManager
        this.sensorManager = sensorManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }

    fun setFloatParam(paramType: Int, value: Float) {
        floatParamsMap[paramType] = value
        if (null != glFilterSet) {
            glFilterSet!!.putParamFlagValue(paramType, value)
        }
    }

    fun setKernelOpen(isOpen: Boolean) {
        // When a piece of music is selected, the call is ignored entirely and effectOpen keeps its
        // old value.
        if (PublishStore.selectedMusic != null) {
            return
        }
        effectOpen = isOpen
        if (isOpen) {
            glFilterSet?.setMusicVolume(1f)
        } else {
            glFilterSet?.setMusicVolume(0f)
        }
    }

    fun applyJalrotroPart(
        action: JalroTroHelper.JalroTroAction?,
        position: JalroTroHelper.JalroTroPosition?,
        what: String?
    ) {
        // The key here is the action name plus the position. setJalrotroPart uses the position alone,
        // so the two calls do not overwrite each other's entries.
        addJalrotroMemeory(JalroTroHelper.actionName(action) + JalroTroHelper.positionName(position), what)
        glFilterSet?.addJalroTroMessage(what)
        glFilterSet?.reloadPlists()
    }

    override fun onPictureSizeChanged(currentRatio: MTCamera.AspectRatio) {
        updateCameraRatio()
    }

    override fun onFaceData(faceData: MTFaceData?) {
        this.faceData = faceData
        // Faces are filtered against the last animal detection before the init check, so the
        // stored face data is changed even while GL is down.
        filterFaces(animalWidth, animalHeight)
        if (glFilterNotInit()) {
            return
        }
        if (null != this.faceData) {
            glFilterSet?.setFaceData(faceData)
        }
    }

    override fun needsMaskInit(): Boolean {
        return if (null != glFilterSet) {
            glFilterSet!!.needsHairSegment()
        } else {
            false
        }
    }

    override fun initFlow(width: Int, height: Int, flowEnumType: Int) {
        if (null != glFilterSet) {
            glFilterSet!!.setBodyMask(width, height, flowEnumType)
        }
    }

    override fun onPointerMove(
        cameraX: Int,
        cameraY: Int,
        pointerId: Int
    ) {
        glFilterSet?.onTouchMove(cameraX, cameraY, pointerId)
    }

    override fun onFrameRendered(
        newFrameBufferId: Int,
        newTextureId: Int,
        frameNumber: Int,
        callbackInfo: Int,
        rotation: Int,
        rotationNumber: Int
    ) {
        // Walks the listeners by index and passes the rendered frame's ids and rotation values
        // through unchanged.
        val dispatchers: List<FrameListener> = frameListeners
        val size = dispatchers.size
        for (index in 0 until size) {
            val dispatcher: FrameListener = dispatchers[index]
            dispatcher.onFrameRendered(newFrameBufferId, newTextureId, frameNumber, callbackInfo,
                rotation, rotationNumber)
        }
    }

    /**
     * Tells each frame listener to reset; the frame tracker's reset hook does nothing.
     */
    override fun onNoConfig() {
        val dispatchers: List<FrameListener> = frameListeners
        val size = dispatchers.size
        for (index in 0 until size) {
            dispatchers[index].onFrameReset()
        }
    }

    override fun isDetectionEnabled(): Boolean {
        return if (null != glFilterSet) {
            glFilterSet!!.needsMivoRio()
        } else {
            false
        }
    }

    override fun onPlistApplied(type: ARKernelFilter.PlistDataTypeEnum) {
        val dispatchers: List<FrameListener> = frameListeners
        val version = dispatchers.size
        for (entityIndex in 0 until version) {
            val dispatcher: FrameListener = dispatchers[entityIndex]
            dispatcher.onPlistDataLoaded(type)
        }
    }

    fun setFilterType(type: ARKernelFilter.ARFilterTypeEnum, enabled: Boolean) {
        glFilterSet?.setFilterType(type, enabled)
    }

    override fun onCameraInitialized(container: CameraSettings) {
        arFrameTracker.reset()
    }

    fun setKernelOption(enabled: Boolean) {
        if (null != glFilterSet) {
            glFilterSet!!.setCameraFlag(enabled)
        }
    }

    /**
     * 通过接口获取到手势识别结果
     *
     * @param result AI识别对象
     */
    override fun onHandResult(result: MTAiEngineResult?) {
        if (null == handInterfaceJNI) {
            handInterfaceJNI = ARKernelHandInterfaceJNI()
        }
        // The hand holder is created once and reused, and it is handed to the filter only when
        // fillHandData reports success.
        if (ARDataObject.fillHandData(result?.handResult, handInterfaceJNI)) {
            glFilterSet?.setHandData(handInterfaceJNI)
        }
    }

    override fun onFaceDataUpdated(effectFrameData: FrameBundle) {
        // The orientation from each frame drives both the preview resolution and the device
        // rotation code sent just after it.
        this.orientation = effectFrameData.orientation
        setPreviewResolution()
        if (null != glFilterSet) {
            glFilterSet!!.setDeviceOrientation(getRotationCode(orientation))
            // Sends whatever quaternion the sensor listener stored last, which is null before any
            // sensor event.
            glFilterSet!!.setGyroscopeQuaternion(gyroscopeQuaternion.get())
            val arrayInfo = effectFrameData.arrayData
            val byteArray = arrayInfo.array
            val offset: Int = arrayInfo.offset
            glFilterSet!!.setPreviewGrayBytes(
                byteArray,
                offset,
                arrayInfo.length,
                offset,
                arrayInfo.mode
            )
            val bufferData: BufferInfo = effectFrameData.bufferData
            glFilterSet!!.setSourceImageBuffer(bufferData.buffer, bufferData.offset,
                bufferData.stride, bufferData.length, bufferData.mode, 0)
        }
        // setImageCapture is sent only when the frame's valid flag differs from the last value
        // sent.
        if (prevPlistFlg != effectFrameData.valid) {
            setKernelFlag(effectFrameData.valid)
            prevPlistFlg = effectFrameData.valid
        }
    }

    override fun onTakePictureEnd() {
        setEffectPath(effectPath, effectMirrorEnabled)
    }

    /**
     * 通过接口获取到人体骨骼识别结果
     */
    override fun onBodyposeResult(
        bodyWidth: Int,
        bodyHeight: Int,
        contourArray: FloatArray?,
        keyPointArray: FloatArray?,
        visibilityArray: IntArray?,
        presenceArray: FloatArray?
    ) {
        // The body holder is created once, refilled from every pose result, and always passed to
        // the filter, even when the arrays are null.
        if (null == bodyInterfaceJNI) {
            bodyInterfaceJNI = ARKernelBodyInterfaceJNI()
        }
        ARDataObject.fillBodyData(bodyWidth, bodyHeight, contourArray, keyPointArray,
            visibilityArray, presenceArray, bodyInterfaceJNI!!)

        glFilterSet?.setBodyData(bodyInterfaceJNI)
    }

    override fun onStringParams(
        plistDataInterfaceJNI: ARKernelPlistDataInterfaceJNI,
        keyArray: ArrayList<String>
    ) {
        // Forwards string parameters from the filter callback to every plist listener, in the
        // order they were added.
        val infos: List<PlistDataListener> = effectDataListeners
        val versionCount = infos.size
        for (counter in 0 until versionCount) {
            val info = infos[counter]
            info.onPlistDataReady(plistDataInterfaceJNI, keyArray)
        }
    }

    fun addPlistListener(listener: PlistDataListener) {
        effectDataListeners.add(listener)
    }

    /**
     * 回调 触控事件，将事件分发给AR
     *
     * @param event [MotionEvent]
     * @return true - 消费掉事件
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The touch point is shifted into display-rect coordinates by subtracting the rect's left
        // and top before it is read.
        val displayRect = displayRect
        var previewX = 0
        var previewY = 0
        if (displayRect != null) {
            previewX = if (this.displayRect != null) this.displayRect!!.left else 0
            previewY = if (this.displayRect != null) this.displayRect!!.top else 0
        }
        val pointerCount = event.pointerCount
        val action = event.actionMasked
        if (previewX != 0 || previewY != 0) {
            event.offsetLocation(-previewX.toFloat(), -previewY.toFloat())
        }
        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val pointerIndex = event.actionIndex
                val pointerId = event.getPointerId(pointerIndex)
                // Adding 0.5 before truncating rounds non-negative coordinates to the nearest
                // pixel, for example 12.6 becomes 13.
                val x = (event.getX(pointerIndex) + 0.5f).toInt()
                val y = (event.getY(pointerIndex) + 0.5f).toInt()
                gestureProxy.updatePointer(false, x, y, pointerId)
            }
            MotionEvent.ACTION_MOVE -> {
                var i = 0
                while (i < pointerCount) {
                    val pointerId = event.getPointerId(i)
                    val x = (event.getX(i) + 0.5f).toInt()
                    val y = (event.getY(i) + 0.5f).toInt()
                    gestureProxy.updatePointer(false, x, y, pointerId)
                    i++
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                val pointerIndex = event.actionIndex
                val pointerId = event.getPointerId(pointerIndex)
                val x = (event.getX(pointerIndex) + 0.5f).toInt()
                val y = (event.getY(pointerIndex) + 0.5f).toInt()
                gestureProxy.updatePointer(true, x, y, pointerId)
            }
        }
        // Undoes the earlier offset so the caller gets the event back with its original
        // coordinates.
        if (previewX != 0 || previewY != 0) {
            event.offsetLocation(previewX.toFloat(), previewY.toFloat())
        }
        // The event is always reported as consumed, whatever the action.
        return true
    }

    /**
     * 回调 本组件需要的手势检测配置
     *
     * @return Map<String, Any>
     */
    override fun getHandConfig(): Map<String, Any> {
        // Returns an empty map when no filter exists; NeedHandPose is only present when NeedHand
        // is true.
        val configMap = HashMap<String, Any>(2)
        if (null != glFilterSet) {
            if (glFilterSet!!.needsHandDetect()) {
                configMap["NeedHand"] = true
                if (glFilterSet!!.needsHandPoseDetect()) {
                    configMap["NeedHandPose"] = true
                } else {
                    configMap["NeedHandPose"] = false
                }
            } else {
                configMap["NeedHand"] = false
            }
        }
        return configMap
    }

    /**
     * The path and mirror flag are recorded before the init check, so onSurfaceCreated can replay
     * them later.
     */
    fun setEffectPath(path: String?, mirrorEnabled: Boolean) {
        effectPath = path
        effectMirrorEnabled = mirrorEnabled
        clearEffectDataIfNotLoading()
        if (glFilterNotInit()) {
            return
        }
        // The mirror flag enables both background music and music, and the volume follows
        // effectOpen: 1 when open, 0 when closed.
        glFilterSet?.setBgmEnabled(mirrorEnabled)
        glFilterSet?.setMusicEnabled(mirrorEnabled)
        glFilterSet?.setMusicVolume(if (effectOpen) 1f else 0f)
        // The config job captures the path passed in and applies it on the GL thread with the
        // current camera facing and preview type.
        doInGLSurfaceThread {
            synchronized(LOCK_GL_FILTER) {
                if (glFilterSet != null) {
                    glFilterSet!!.applyArConfig(path, isFrontCamera, previewType)
                }
            }
        }
    }

    override fun needsOutputInit(): Boolean {
        return false
    }

    override fun initOutput(width: Int, height: Int, flowEnumType: Int) {
    }

    /**
     * Records the secondary path for replay after GL init and posts the facelift config only while
     * the filter is initialized.
     */
    fun setSecondaryPathValue(secondaryPathValue: String?) {
        effectSPathValue = secondaryPathValue
        clearEffectDataIfNotLoading()
        if (glFilterNotInit()) {
            return
        }
        doInGLSurfaceThread {
            synchronized(LOCK_GL_FILTER) {
                if (null != glFilterSet) {
                    glFilterSet!!.applyFaceliftConfig(secondaryPathValue)
                }
            }
        }
    }

    override fun onPointerDown(cameraX: Int, cameraY: Int, pointerId: Int) {
        glFilterSet?.onTouchBegin(cameraX, cameraY, pointerId)
    }

    /**
     * Unlike the other two path setters, this one does not clear recorded parameters.
     */
    fun setExtraEffectPath(path: String?, enabled: Boolean) {
        extraEffectPath = path
        effectEnalbed = enabled
        if (glFilterNotInit()) {
            return
        }
        doInGLSurfaceThread {
            synchronized(LOCK_GL_FILTER) {
                glFilterSet?.applyFilterArConfig(path, enabled)
            }
        }
    }

    /**
     * 释放 gl资源，同[.onSurfaceCreated]也是gl线程
     */
    override fun onSurfaceDestroyed() {
        PugLog.recordLevel1Format(TAG, ">>>releaseGLResource")
        // Clears the ready flag before releasing under the same lock, so later setters only record
        // their values until the next onSurfaceCreated.
        synchronized(LOCK_GL_FILTER) {
            initGLFilterSuccess.set(false)
            glFilterSet?.release()
        }
    }

    override fun onDetected(
        animalData: MTAnimalData,
        width: Int,
        height: Int
    ) {
        // The detection is stored even while GL is down, but the sizes used by filterFaces are
        // updated only after the init check.
        this.animalData = animalData
        if (glFilterNotInit()) {
            return
        }
        if (this.animalData == null) {
            return
        }
        // These sizes stay 0 until the first detection after GL init, and until then filterFaces
        // returns at once.
        this.animalWidth = width
        this.animalHeight = height
        if (animalInterfaceJNI == null) {
            animalInterfaceJNI = ARKernelAnimalInterfaceJNI()
        }
        ARDataObject.fillAnimalData(animalData, animalInterfaceJNI)
        glFilterSet?.setAnimalData(animalInterfaceJNI)
    }

    override fun onCameraReset(container: CameraSettings) {
        // Unregisters the rotation listener when this camera callback arrives, if a sensor was
        // found.
        if (rotationSensor != null && null != sensorManager) {
            sensorManager!!.unregisterListener(sensorListener, rotationSensor)
        }
    }

    /**
     * Sends each stored JalroTro message to the filter, then reloads the plists once at the end.
     */
    fun reapplyJalrotroParts() {
        for ((key, value) in getJalrotroMemoryMap()) {
            PugLog.recordLevel1Format("---JalroTro",
                "applyLastJalroTroParams getJalrotroMemoryMap for key = $key , and value=  = $value")
            glFilterSet?.addJalroTroMessage(value)
        }
        glFilterSet?.reloadPlists()
    }

    override fun isBodyposeEnabled(): Boolean {
        return if (null != glFilterSet) {
            glFilterSet!!.needsBodyDetect()
        } else {
            false
        }
    }

    fun flushJalrotroUpdates() {
        glFilterSet?.reloadPlists()
    }

    override fun setEnabled(enabled: Boolean) {
        glFilterSet?.setPartType17Enabled(enabled)
    }

    fun resetKernelState() {
        glFilterSet?.changeMakeupByOrder()
    }

    override fun onCameraPaused(container: CameraSettings) {
        if (rotationSensor != null && null != sensorManager) {
            // Registers the rotation listener at game rate when this camera callback arrives.
            sensorManager!!.registerListener(sensorListener, rotationSensor,
                SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun setKernelMirrorFlags(enabled: Boolean, flag: Boolean) {
        glFilterSet?.loadPublicParams(enabled, flag)
    }

    /**
     * 回调 预览View的Rect改变
     *
     * @param displayRect     显示区域
     * @param previewSizeRect 预览区域
     */
    override fun onRectsChanged(
        validRectF: RectF, mvpViewport: Boolean,
        displayRect: Rect, viewChanged: Boolean, previewSizeRect: Rect
    ) {
        // Only a preview rect with both width and height zero is ignored; stored rects and gesture
        // bounds stay as they were.
        if (previewSizeRect.width() == 0 && previewSizeRect.height() == 0) {
            return
        }
        this.previewRect = previewSizeRect
        this.displayRect = displayRect
        updateCameraRatio()
        gestureProxy.setBounds(displayRect)
    }

    override fun onCameraRecovered(container: CameraSettings, bundle: Bundle?) {}

    /**
     * Removes faces that overlap an animal box; it needs nonzero frame sizes, both detections, and
     * a filter that asks for the animal detector.
     */
    private fun filterFaces(width: Int, height: Int) {
        if (width == 0 || height == 0) {
            return
        }

        if (glFilterSet != null && !glFilterSet!!.needsMivoRio()) {
            return
        }

        if (faceData == null || animalData == null) {
            return
        }

        //过滤被动物遮挡的人脸
        val faceFeatures = faceData?.faceFeaturesOriginal
        val byFaceFeatures = faceData?.faceFeautures
        if (faceFeatures == null || byFaceFeatures == null) {
            return
        }

        // Walks from the last face to the first so removing an entry does not shift the indices
        // still to be visited.
        for (index in faceFeatures.size - 1 downTo 0) {
            if (index < 0 || index >= faceFeatures.size) continue
            val faceFeature = faceFeatures[index]
            val faceBounds = faceFeature.faceBounds
            var isOverlap = false
            if (faceBounds != null) {
                val faceArea = faceBounds.width() * faceBounds.height()
                val count = animalData?.b() ?: 0
                for (animalIndex in 0 until count) {
                    val rate = animalData?.d(animalIndex)
                    if (rate == null) continue

                    // The four values are scaled as left, top, right and bottom fractions of width
                    // and height, turning them into a pixel box.
                    val animalArea =
                        (rate[2] - rate[0]) * width * (rate[3] - rate[1]) * height
                    val left = max(faceBounds.left, rate[0] * width)
                    val top = max(faceBounds.top, rate[1] * height)
                    val right = min(faceBounds.right, rate[2] * width)
                    val bottom = min(faceBounds.bottom, rate[3] * height)
                    val overlapWidth = right - left
                    val overlapHeight = bottom - top
                    if (overlapWidth > 0 && overlapHeight > 0) {
                        val overlayArea = overlapWidth * overlapHeight
                        val allArea = faceArea + animalArea - overlayArea
                        // The overlap divided by the union must exceed 0.3; for example a 100 by
                        // 100 face inside a 200 by 200 animal box gives 10000 divided by 40000,
                        // which is 0.25, and the face is kept.
                        if (overlayArea / allArea > 0.3) {
                            isOverlap = true
                            break
                        }
                    }
                }
            }
            if (isOverlap) {
                // The face at the same index is also removed from the second face list, so both
                // lists stay in step.
                faceFeatures.remove(faceFeature)
                if (index >= 0 && index < byFaceFeatures.size) {
                    byFaceFeatures.remove(byFaceFeatures[index])
                }
            }
        }
    }

    /**
     * Its state is cleared by reset(), which runs in onCameraInitialized.
     */
    inner class FramebufferClearer : FrameListener {
        private var hasLoadPlist = false
        private var hasReloadPlist = false
        private var firstFrameReady: Boolean = false
        private var frameCount: Int = 0

        fun reset() {
            hasLoadPlist = false
            hasReloadPlist = false
            firstFrameReady = false
            frameCount = 0
        }

        /**
         * Frames are cleared to black until an effect plist has loaded. The load sets both flags,
         * so the next frame is cleared once and the reload flag drops. After that, the first frame
         * fires onFirstFrame and reapplies the JalroTro parts, and frames 1 and 2 are cleared while
         * JalroTro entries exist. These first-frame steps run only once until reset() is called.
         */
        override fun onFrameRendered(
            frameBufferId: Int,
            textureId: Int,
            frameNumber: Int,
            callbackInfo: Int,
            rotation: Int,
            rotationNumber: Int
        ) {
            // The counter starts at 1 on the first frame after the reload clear, which is why
            // frames 1 and 2 are the ones cleared.
            if (!hasReloadPlist && hasLoadPlist) {
                frameCount++
                // 素材加载后的首帧：回调监听并重新应用美妆参数
                if (!firstFrameReady) {
                    firstFrameReady = true
                    if (readyListener != null) {
                        val listener = readyListener
                        listener?.onFirstFrame()
                    }
                    reapplyJalrotroParts()
                }
                if (getJalrotroMemoryMap().isNotEmpty() && frameCount <= 2) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                }
            }
            // This block runs on the first frame after an effect load and clears the reload flag,
            // which opens the first block from the next frame on.
            if (hasReloadPlist && hasLoadPlist) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                hasReloadPlist = false
            }
            // Until any effect plist has loaded, every frame is cleared to opaque black.
            if (!hasLoadPlist) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId)
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            }
        }

        override fun onFrameReset() {
        }

        /**
         * Only effect plists set the flags; other plist types leave the clearing state unchanged.
         */
        override fun onPlistDataLoaded(type: ARKernelFilter.PlistDataTypeEnum) {
            if (type === ARKernelFilter.PlistDataTypeEnum.kAREffect) {
                hasLoadPlist = true
                hasReloadPlist = true
            }
        }
    }

    /**
     * Always enabled; each frame is handed to the filter, and 0 is returned when no filter exists.
     */
    private inner class RenderCallbackAdapter : Renderer.RenderCallback {
        override val isEnabled: Boolean
            get() = true

        override val renderName: String
            get() = getName()

        override fun renderFrame(
            newFrameBufferId: Int,
            newTextureId: Int,
            frameNumber: Int,
            callbackInfo: Int,
            rotation: Int,
            rotationNumber: Int
        ): Int {
            return if (null != glFilterSet) {
                glFilterSet!!.renderFrame(newFrameBufferId, newTextureId, frameNumber,
                    callbackInfo, rotation, rotationNumber)
            } else {
                0
            }
        }

        fun getName(): String {
            return TAG
        }

        override fun toString(): String {
            return TAG
        }
    }

    companion object {
        private const val TAG = "AugmentedRealityProxy"
    }

    /**
     * Called for every rendered frame, every reset with no config, and every plist that has
     * loaded.
     */
    interface FrameListener {
        fun onFrameRendered(
            newFrameBufferId: Int,
            newTextureId: Int,
            frameNumber: Int,
            callbackInfo: Int,
            rotation: Int,
            rotationNumber: Int
        )

        fun onFrameReset()

        fun onPlistDataLoaded(type: ARKernelFilter.PlistDataTypeEnum)
    }

    /**
     * 素材加载后首帧回调
     */
    interface ReadyListener {
        fun onFirstFrame()
    }

    /**
     * Receives the plist data holder and the key list passed on from onStringParams.
     */
    interface PlistDataListener {
        fun onPlistDataReady(
            dataInterface: ARKernelPlistDataInterfaceJNI,
            params: ArrayList<String>
        )
    }
}
