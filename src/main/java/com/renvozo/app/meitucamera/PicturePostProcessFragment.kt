/*
 * Shows a just-captured or loaded picture, renders it with a filter in a GL surface view, and
 * drives the discard, save, share and publish flow around it. onCreateView runs initViews, which
 * builds the save controller, the surface view and the effect processor; initData must come after
 * it, because it reads rootView and cameraConfiguration, and it builds the handler, the preview
 * controller and the publisher, registers with EventBus, and then sets up the bottom menu, the
 * post-process controller and the first bitmap. CountFlagState events on the main thread and
 * PostProcessHandler messages move the page between the original preview, the applied effect,
 * publishing and closing. A WaitingBarrier and a CountDownLatch hold user input until the first
 * effect render finishes. onDestroy calls releaseProcessors, which clears the shared PictureData,
 * both native bitmap pools and the EventBus registration.
 */
package com.renvozo.app.meitucamera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import com.renvozo.album2.multiPic.PhotoInfoBean
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.app.meitucamera.controller.postprocess.picture.NewPicturePostSaveController
import com.renvozo.app.meitucamera.controller.postprocess.picture.PicturePostController
import com.renvozo.app.meitucamera.controller.postprocess.picture.PictureMenuAnimController
import com.renvozo.app.meitucamera.event.CameraFlags
import com.renvozo.app.meitucamera.event.CountFlagState
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra
import com.renvozo.common.ImageCache
import com.renvozo.face.ext.MTFaceData
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.divideUX.DefaultUIControllerManager
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager
import com.renvozo.library.uxkit.util.divideUX.WrappedUi
import com.renvozo.library.uxkit.widget.MTCameraSurfaceView
import com.renvozo.library.uxkit.widget.MtprogressDialog
import com.renvozo.library.uxkit.widget.WaitingBarrier
import com.renvozo.meitupic.camera.configurable.CameraConfiguration
import com.renvozo.meitupic.camera.configurable.contract.CameraFeature
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.pug.core.PugLog
import toast.ToastUtil
import e5.AdvancedFilterDefaults
import render.RenderStateListener
import app.camera.postprocess.CameraEventReporter
import app.camera.postprocess.PostProcessPublisher
import nativeprocess.NativeBitmapPipeline
import app.material.feedback.TipBar
import camera.effect.PictureData
import app.picture.preview.LogoPreviewController
import app.picture.preview.PicturePreviewController2
import camera.options.CameraOption
import camera.options.CameraOptions
import clickutil.RapidActionGuard
import app.camera.settings.CameraSettings
import cloud.evvelor.ZaldeMexConfig
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.zalvaria.PictureEffectProcessor
import ui.BitmapUtils
import utils.NetworkUtils
import app.async.BackgroundExecutor
import logo2.LogoHelper
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 拍照后处理页面
 */
class PicturePostProcessFragment : BaseFragment(), View.OnClickListener {

    companion object {
        @JvmStatic
        fun newInstance(): PicturePostProcessFragment {
            // The fragment always gets an empty Bundle, so its arguments are never null even
            // though nothing is put into them.
            val picturePostProcessFragment = PicturePostProcessFragment()
            picturePostProcessFragment.arguments = Bundle()
            return picturePostProcessFragment
        }
    }

    /**
     * Used as the log tag, as the WrappedUi tag for the save controller, and handed to
     * PostProcessHandler through getLogTag.
     */
    private val logTag = "PicturePostProcessFragment"

    /**
     * Created in initData. cancelProcessing forwards to its publish().
     */
    private var photoPostHelper: PostProcessPublisher? = null

    /**
     * 是否是自动跳转
     */
    private var autoJump = false

    /**
     * 相机
     */
    private var camera: ActivityCamera? = null

    /**
     * 编辑器是否渲染完毕
     */
    private var renderComplete = false

    /**
     * 编辑器渲染处理器
     */
    private var previewRenderer: PictureEffectProcessor? = null

    /**
     * 编辑器 View
     */
    private var previewView: MTCameraSurfaceView? = null

    /**
     * 防止初始化时重复应用滤镜
     */
    private var filterApplied = false
    @Volatile
    private var firstProcessLock: CountDownLatch? = null

    /**
     * 拍照后处理信息
     */
    private var intentExtra: PostProcessIntentExtra? = null
    /**
     * Created lazily by toggleInteractionBarrier, blockUserInteraction and
     * setUserInteractionBlocked, whichever runs first.
     */
    private var interactionBarrier: WaitingBarrier? = null
    /**
     * True between a reserveOnce(1) and its matching release(2) in toggleInteractionBarrier, so a
     * second block request does not reserve again.
     */
    private var barrierReserved = false

    private var divideHelper: UIControllerManager? = null

    /**
     * 状态提示
     */
    private var statePrompt: TipBar<*>? = null

    /**
     * 编辑器的控制类
     */
    @Volatile
    private var picturePostController: PicturePreviewController2? = null

    /**
     * 底部菜单控制类
     */
    private var postProcessController: PicturePostController? = null

    /**
     * 分享、存草稿箱、发布社区
     */
    private var postSaveController: NewPicturePostSaveController? = null

    /**
     * Reports the capture time when the original preview is first shown, and reports the discard
     * when the user backs out.
     */
    private var previewHelper: CameraEventReporter? = null

    /**
     * 消息处理类
     */
    private var handler: PostProcessHandler? = null

    /**
     * When true, releaseProcessors resets the meihuaFilter and lastFilterAlpha settings and clears
     * the flag.
     */
    @Volatile
    private var advancedModeOn = false

    /**
     * While false, any touch on the root view hides the share fragment of postProcessController.
     */
    private var touchBlocked = false

    /**
     * 编辑器布局
     */
    private var layoutPicture: View? = null

    /**
     * 根布局
     */
    private lateinit var rootView: View

    /**
     * 第一次是否已经显示
     */
    private var firstShowed = false

    /**
     * 相机配置
     */
    private lateinit var cameraConfiguration: CameraConfiguration

    /**
     * 底部 logo 菜单区域
     */
    private var bottomMenu: LogoPreviewController? = null

    /**
     * Clicks are ignored while the save controller is processing or when the tap comes too soon
     * after the last one. Only the discard and temporary-cancel buttons are handled here.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (postSaveController?.isProcessing() == true) {
            return
        }

        if (getDebounceInterval(id)) {
            return
        }
        if (id == R.id.btn_discard || id == R.id.btn_cancel_temp) { //返回 丢弃
            EventReporter.onEvent(
                "camera_confirmbackclick",
                "\u5206\u7c7b",
                "\u5355\u56fe"
            )
            previewHelper?.reportPhotoDiscard()

            // Both native bitmap pools are freed before the page closes, so no preview or original
            // bitmaps remain after a discard.
            NativeBitmapPipeline.getPreview().recycleAll()
            NativeBitmapPipeline.getOriginal().recycleAll()
            closeCameraPage()
            camera?.initArBanner()
        }
    }

    /**
     * The native pipeline and PictureData are restored from the saved state before any view or
     * controller reads them. The hosting activity is taken as the ActivityCamera that the rest of
     * the fragment relies on.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.run {
            NativeBitmapPipeline.restoreInstanceState(this)
            PictureData.restore(this)
        }

        activity?.let {
            camera = it as ActivityCamera
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // initViews needs camera, which onCreate has already set. rootView is lateinit and is
        // first assigned here, so initData must not run before this.
        rootView = inflater.inflate(R.layout.meitu_camera__activity_picture_post_process, container, false)
        initViews(rootView)
        return rootView
    }

    fun initData(postProcessExtra: PostProcessIntentExtra) {
        // Any exception in the setup is only logged at level 4, and the steps after the failing
        // one are skipped.
        try {
            PugLog.recordLevel1Format(
                "PictureData",
                "initData postProcessExtra "
            )
            intentExtra = postProcessExtra
            previewHelper = CameraEventReporter(false)
            camera?.run {
                handler = PostProcessHandler(
                    this@PicturePostProcessFragment
                )
                divideHelper = DefaultUIControllerManager(this)

                // renderComplete is passed by value as it stands now. The listener then sets the
                // field once the surface exists and sends the first finished render to
                // onFirstRenderComplete.
                picturePostController = PicturePreviewController2(
                    this,
                    isRotated90Or270(),
                    intentExtra,
                    rootView,
                    isWideScreenRatio(),
                    renderComplete,
                    this@PicturePostProcessFragment,
                    previewView,
                    previewRenderer,
                    object : RenderStateListener {
                        override fun onSurfaceCreated() {
                            renderComplete = true
                        }

                        override fun onRenderComplete() {
                            this@PicturePostProcessFragment.onFirstRenderComplete()
                        }
                    }
                )
                picturePostController?.run {
                    // The handler is created just above, so this check in practice depends on
                    // postSaveController, which initViews builds only when camera was set.
                    if (handler != null && postSaveController != null) {
                        postSaveController?.initParams(intentExtra!!, handler!!,false)
                    }
                    postSaveController?.setController(this)
                    postSaveController?.setToastController(statePrompt)
                }


                // bottomMenu is read here, before initBottomMenu assigns it a few lines below.
                photoPostHelper = PostProcessPublisher(
                    mActivityCamera = this,
                    postSaveController = postSaveController,
                    mCameraConfiguration = this@PicturePostProcessFragment.cameraConfiguration,
                    picturePostProcessFragment2 = this@PicturePostProcessFragment,
                    logoPreviewHelper = this@PicturePostProcessFragment.bottomMenu,
                    isSaveOnly = false,
                    mIntentExtra = intentExtra!!
                )

                // Registration lets onEventMainThread receive CountFlagState. releaseProcessors
                // undoes it.
                EventBus.getDefault().register(this@PicturePostProcessFragment)

                // The order matters: initPostProcessController reads the picturePostController
                // built above, and initBitmap may apply a filter or close the page at once.
                initBottomMenu()
                initPostProcessController()
                initBitmap()
            }
        } catch (e: Exception) {
            PugLog.recordLevel4Format(logTag, "init Data error e =$e")
        }
    }

    fun isFromCameraSource(): Boolean{
        // False when intentExtra is null or imageSource is 1 (album).
        return intentExtra != null && intentExtra?.imageSource != 1
    }

    fun showBitmap(bitmap: Bitmap) {
        bottomMenu?.setPreviewBitmap(bitmap)
    }

    /**
     * Derives the layout flags from the preview controller's aspect ratio. For example, 1.005
     * counts as square because |1.005 - 1| < 0.01, and 4/3 does not. Wide screen means the 16:9
     * ratio setting with no 90 or 270 rotation. Nothing is built if the root view is null.
     */
    private fun initPostProcessController() {
        picturePostController?.also {
            val aspectRatio = it.aspectRatio
            val isWideScreenRatio =
                !isRotated90Or270() && CameraSettings.ratioConfig.value == 16.0f / 9.0f
            val isSquareRatio = Math.abs(aspectRatio - 1) < 0.01f
            camera?.run {
                val rootView: View? = view
                if (rootView != null) {
                    this@PicturePostProcessFragment.postProcessController = PicturePostController(
                        this, WrappedUi()
                            .wrapUi(rootView.findViewById(R.id.ll_right_menu), true)
                            .wrapUi(rootView.findViewById(R.id.mask_view))
                            .wrapUi(rootView.findViewById(R.id.btn_finish))
                            .wrapUi(rootView.findViewById(R.id.fl_container_sub_filter)),
                        this@PicturePostProcessFragment.cameraConfiguration,
                        PictureMenuAnimController(isWideScreenRatio, isSquareRatio)
                            .wrapUi(rootView.findViewById(R.id.layout_bottom_menu))
                            .wrapUi(rootView.findViewById(R.id.ll_right_menu), true) as PictureMenuAnimController,

                        intentExtra!!,
                        isFromCameraSource(),
                        isRotated90Or270(),
                        false,
                        isWideScreenRatio,
                        isSquareRatio
                    )
                    // The save controller is handed over after construction, so the bottom-menu
                    // controller can reach save and share.
                    this@PicturePostProcessFragment.postProcessController?.setSaveController(postSaveController)
                }

            }
        }
    }

    /**
     * No bottom menu is created when autoJump is on. Every later bottomMenu?. call then does
     * nothing.
     */
    private fun initBottomMenu() {
        camera?.let { activityCamera ->
            rootView.run {
                if (!autoJump) {
                    bottomMenu = LogoPreviewController(
                        activityCamera, WrappedUi()
                        .wrapUi(R.id.fl_logo_image, findViewById<View>(R.id.fl_logo_image))
                        .wrapUi(R.id.rl_publish, findViewById<View>(R.id.rl_publish))
                        .wrapUi(R.id.ll_logo_list_container, findViewById<View>(R.id.ll_logo_list_container)),
                        childFragmentManager
                    )
                    bottomMenu?.run {
                        setIntentExtra(intentExtra)
                        bindViews()
                    }

                }
            }
        }

    }


    /**
     * The original preview is shown first only when PictureData holds a valid preview bitmap.
     * After that exactly one of three branches runs: apply the effect, give up on a failed album
     * load, or arm a timeout.
     */
    private fun initBitmap(){
        PugLog.recordLevel1Format("PictureData", "initBitmap ")
        //判断bitmap是否有效
        if (BitmapUtils.isValid(PictureData.getInstance().previewBitmap.value)) {
            initOriginalPreview()

        }

        // If the effect is not locked and the preview is already pre-processed, the filter is
        // applied at once. If the album load failed, the page unblocks and closes, because there
        // is nothing to show.
        if (!intentExtra!!.hueEffectLocked && PictureData.getInstance().previewPreProcessed.value){
            //显示效果图
            PugLog.recordLevel1Format("PictureData", "initBitmap hueEffectLocked true ")
            applyAdvancedFilterOnInit()
            return
        }else if (PictureData.getInstance().loadFromAlbumFail.value){
            ToastUtil.showToastWithContext(
                BaseApplication.getApplication(),
                BaseApplication.getApplication()
                    .getString(R.string.load_pic_failed_restart_app)
            )
            //解除UI锁定
            setUserInteractionBlocked(false)
            closeCameraPage()
            return
        } else {
            PugLog.recordLevel1Format("PictureData", "initBitmap else ")
            //超时后解除UI锁定
            intentExtra?.run {
                if (!hueEffectLocked && handler != null) {
                    // Fallback for an effect result that never comes: after 15000 ms it releases
                    // the barrier reservation and dismisses the barrier. cleanupOnDestroy removes
                    // this pending runnable.
                    handler?.postDelayed({
                        //显示效果图超时
                        toggleInteractionBarrier(false)
                        interactionBarrier?.dismissWhenIdle()
                    }, 15000)
                }
            }
        }
    }

    /**
     * 初始化原图预览
     */
    private fun initOriginalPreview() {
        // When the effect is locked, the real preview bitmap goes to both the editor and the
        // bottom menu. Otherwise only a placeholder is set and the effect path fills in the
        // picture later. Any exception is treated as lost data and closes the page.
        PugLog.recordLevel1Format("PictureData", "initOriginalPreview ")
        try {
            if (intentExtra == null) {
                return
            }
            previewHelper?.reportCaptureTime()
            if (intentExtra!!.hueEffectLocked) {
                picturePostController?.setOriginalPreview(PictureData.getInstance().previewBitmap.value, true)

                showBitmap(PictureData.getInstance().previewBitmap.value)

            } else {
                setEmptyBitmapForRender()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onDataLost()
        }
    }


    /**
     * 初始化view
     */
    @SuppressLint("MissingBraces")
    private fun initViews(rootView: View) {
        // All setup depends on camera. If camera is null, cameraConfiguration stays uninitialized
        // and later reads of it throw.
        camera?.let {
            rootView.findViewById<View>(R.id.rl_adjust_music).visibility = View.GONE
            statePrompt = TipBar(it, rootView.findViewById<TextView>(R.id.state_prompt), true)
            layoutPicture = rootView.findViewById(R.id.layout_picture)

            // The listener returns false, so touches still reach the child views after the share
            // fragment is hidden.
            this@PicturePostProcessFragment.rootView.setOnTouchListener { v, _ ->
                v?.performClick()
                if (postProcessController != null) {
                    if (!touchBlocked) {
                        postProcessController?.hideShareFragment()
                    }
                }
                false
            }

            val configuration = it.cameraConfiguration
            cameraConfiguration = configuration
            // Exactly one bottom layout stub is inflated: the community one when publishing is on,
            // the two-button one when SNS sharing is off, and the default one otherwise.
            if (configuration.isFeatureOn(CameraFeature.PUBLISH_PHOTO_TO_COMMUNITY)) {
            this@PicturePostProcessFragment.rootView.findViewById<ViewStub>(R.id.stub_layout_community_bottom).inflate()
            } else if (configuration.isFeatureOff(CameraFeature.SHARE_PHOTO_TO_SNS)) {
            this@PicturePostProcessFragment.rootView.findViewById<ViewStub>(R.id.stub_layout_tool_two_buttons_bottom).inflate()
            } else {
            this@PicturePostProcessFragment.rootView.findViewById<ViewStub>(R.id.stub_layout_tool_bottom).inflate()
            }
            // A valid trigger mode turns on autoJump. The bottom menu is then skipped, and the
            // first finished render publishes the picture on its own.
            if (CameraOption.TriggerOption.isValidMode(cameraConfiguration.getNonNullControl(CameraOptions.trigger))) {
                autoJump = true
            }
            val btnCancel = rootView.findViewById<View>(R.id.btn_discard)
            btnCancel?.setOnClickListener(this@PicturePostProcessFragment)

            postSaveController = NewPicturePostSaveController(
                it,
                this@PicturePostProcessFragment,
                WrappedUi(logTag)
                    .wrapUi(rootView.findViewById(R.id.white_bg_defender))
                    .wrapUi(rootView.findViewById(R.id.rl_save), true)
                    .wrapUi(rootView.findViewById(R.id.rl_publish), true)
                    .wrapUi(rootView.findViewById(R.id.rl_share), true)
                    .wrapUi(rootView.findViewById(R.id.rl_return), true),
                cameraConfiguration, isWideScreenRatio()
            ).also {
                previewView = rootView.findViewById<MTCameraSurfaceView>(R.id.photo_preview_view_with_filter_gl)?.apply {
                    setBackgroundColor(0, 0, 0, 0)
                }

                // keepFrame is true when there is no album EXIF comment, or when the comment does
                // not report sharpening.
                val keepFrame = PictureData.getInstance()
                    .albumFileExifComment.value == null || !PictureData.getInstance().albumFileExifComment.value.getIsSharpen()

                previewRenderer = PictureEffectProcessor(
                    previewView,
                    true,
                    true,
                    keepFrame,
                    true,
                    false
                )

            }
        }
    }

    /**
     * releaseProcessors runs first so the controllers release GL resources. Pending handler work,
     * such as the 15000 ms timeout and the 100 ms effect step, is then removed so it cannot run
     * after destroy.
     */
    private fun cleanupOnDestroy(){
        releaseProcessors(true)
        handler?.removeCallbacksAndMessages(null) //移除所有的消息
        handler = null
        previewRenderer?.release()
        statePrompt?.destroy()
        statePrompt = null

        if (postSaveController != null) {
            postSaveController?.destroy()
            postSaveController = null
        }

    }

    /**
     * The countdown wakes any blockUserInteraction waiter right away. The view work that follows
     * is posted to the UI thread, because this is called from the render listener.
     */
    private fun onFirstRenderComplete(){
        PugLog.recordLevel1Format(logTag, "onFirstProcessRenderComplete mFirstProcessCompleteLock   $firstProcessLock")
        firstProcessLock?.countDown()

        runOnUiThreadSafely {
            // A trigger control value of 4 or 10 hides the bottom-menu preview. Any other value
            // shows it.
            if (cameraConfiguration.getNonNullControl(CameraOptions.trigger) == 4 || cameraConfiguration.getNonNullControl(
                    CameraOptions.trigger
                ) == 10
            ) {
                bottomMenu?.setPreviewVisibility(View.GONE)
            } else {
                bottomMenu?.setPreviewVisibility(View.VISIBLE)
            }
        }

        PugLog.recordLevel1Format(logTag, "onProcessRenderComplete mAutoJump = $autoJump")
        // autoJump publishes straight away. Otherwise the post-process overlay of the activity is
        // dismissed.
        if (autoJump) {
            schedulePublish()
        } else {
            runOnUiThreadSafely {
                camera?.dismissPostProcess()
            }
        }
    }

    private fun isWideScreenRatio() : Boolean {
        // Exact float comparison with 16f / 9f. A 16:9 setting at rotation 0 gives true, and the
        // same setting at rotation 90 gives false.
        return CameraSettings.ratioConfig.value == 16f / 9f && !isRotated90Or270()
    }

    private fun schedulePublish() {
        runOnUiThreadSafely {
            publishPic()
        }
    }

    private fun publishPic(){
        // The barrier is lifted before publishing, so the publish flow is not hidden behind it.
        setUserInteractionBlocked(false)
        PugLog.recordLevel1Format(logTag, "publishPic mPostSaveControllerNew = $postSaveController")
        postSaveController?.publishToSocial(false)
    }

    /**
     * The original pool is freed only when the original was pre-processed. The preview pool is
     * always freed before the page closes.
     */
    private fun onDataLost() {
        ToastUtil.showResToast(R.string.meitu_camera__selfie_data_lost)
        NativeBitmapPipeline.getPreview().recycleAll()
        if (PictureData.getInstance().originalPreProcessed.value) {
            NativeBitmapPipeline.getOriginal().recycleAll()
        }
        closeCameraPage()
    }

    private fun updateBottomMenuBackground() {
        // The bottom menu is transparent at a 16:9 ratio and uses the camera background colour at
        // any other ratio.
        if (CameraSettings.ratioConfig.value != 16f / 9f) { //菜单栏背景，宽屏时透明
            view?.let { it ->
                it.findViewById<View?>(R.id.layout_bottom_menu)?.setBackgroundColor(resources.getColor(R.color.camera_bg))
            }
        } else {
            view?.let { it ->
                it.findViewById<View?>(R.id.layout_bottom_menu)?.setBackgroundColor(
                    resources.getColor(R.color.transparent)
                )
            }
        }
    }

    private fun isRotated90Or270(): Boolean {
        return PictureData.getInstance().screenRotation.value == 90 ||
                PictureData.getInstance().screenRotation.value == 270
    }

    private fun setEmptyBitmapForRender(){
        PugLog.recordLevel1Format("PictureData", "setEmptyBitmapForRender isFirstShowed =$firstShowed")
        // Gives the editor a 10x10 ARGB_4444 placeholder in place of the real preview. firstShowed
        // makes this happen at most once per fragment instance.
        if (!firstShowed) {
            val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_4444)
            picturePostController?.setOriginalPreview(bitmap, false)
            firstShowed = true
        }
    }

    private fun isAdvancedFeatureAvailable(): Boolean {
        val configuration = camera?.cameraConfiguration
        // Returns false only when a configuration exists and both AR and FILTER are switched off.
        // With no configuration it returns true.
        return configuration == null || !configuration.isFeatureOff(CameraFeature.AR) || !configuration.isFeatureOff(
            CameraFeature.FILTER
        )
    }

    private fun applyAdvancedFilterOnInit(){
        // filterApplied makes the initial filter apply at most once, until resetFilterApplied
        // clears it. Both initBitmap and handleEventToApplyEffect can get here.
        if (!filterApplied) {
            filterApplied = true
            PugLog.recordLevel1Format("PictureData", "applyAdvancedFilterAndSkinCareOnInit")
            val isFromAlbum =
                intentExtra != null && intentExtra!!.imageSource == 1
            // A camera-source picture with advanced features uses the explicitly selected filter.
            // An album picture, or one without those features, uses the null advanced filter. If
            // the chosen value is null, the camera's initial default filter is used.
            val filterToApply = if (!isFromAlbum && isAdvancedFeatureAvailable()) {
                PictureData.getInstance().explicitlySelectedAdvancedFilter.value
                    .also { PugLog.recordLevel1Format("PictureData", "applyAdvancedFilterAndSkinCareOnInit explicitlySelectedAndAppliedAdvancedFilter filterToApply = $it") }
            } else {
                CameraSticker.getNullAdvancedFilter()
                    .also { PugLog.recordLevel1Format("PictureData", "applyAdvancedFilterAndSkinCareOnInit getNullAdvancedFilter filterToApply = $it") }
            } ?: AdvancedFilterDefaults.getCameraInitialAdvancedFilter().also {
                PugLog.recordLevel1Format("PictureData", "applyAdvancedFilterAndSkinCareOnInit getCameraInitialAdvancedFilter filterToApply = $it")
            }
            filterToApply?.let { filter ->
                val subFilterId = filter.getMaterialId()
                // The reported label is fixed for one specific material id. For a filter with
                // sub-sticker thumbnails it is "id.index+1", so id 123 with inner index 0 gives
                // "123.1". Otherwise it is the plain id.
                EventReporter.onEvent(
                    "camera_filterclickaft",
                    "\u6ee4\u955c",
                    if (subFilterId == 2007601000L) "\u539f\u56fe" else if (filter.getSubStickerThumbnail() != null && filter.getSubStickerThumbnail().size > 0)
                        "${subFilterId}.${filter.getInnerARIndex() + 1}"
                    else
                        subFilterId.toString()
                )
                PugLog.recordLevel1Format("PictureData", "applyAdvancedFilterAndSkinCareOnInit mPicturePostController = $picturePostController")
                if (picturePostController != null) {
                    // applyFilter runs on the background executor so the filter work stays off the
                    // UI thread.
                    BackgroundExecutor.execute(Runnable {
                        picturePostController?.applyFilter(filter)
                    })
                }
            }
        } else {
            PugLog.recordLevel1Format("PictureData", "applyAdvancedFilterAndSkinCareOnInit has been called, return..")
        }
    }

    /**
     * Returns true when the tap counts as too rapid. Discard, save and share use the 1000 window,
     * and every other id uses 400.
     */
    private fun getDebounceInterval(id: Int): Boolean {
        val interval = if (id == R.id.btn_discard || id == R.id.btn_save || id == R.id.btn_share) {
            RapidActionGuard.isRapidTapWithin(1000)
        } else {
            RapidActionGuard.isRapidTapWithin(400)
        }
        return interval
    }

    private fun prepareLoadedPicture(){
        camera?.run {
            val fragment = getCameraFragment()
            fragment?.run {
                //关闭相机取Frame的线程
                val activityCamera = this@PicturePostProcessFragment.camera
                if (activityCamera != null) {
                    // Camera capture is stopped only while it is still capturing and the
                    // post-process view is not yet showing.
                    if (!activityCamera.isPostProcessShowing!! && isCapturing()) {
                        stopCaptureAndRelease()
                    }
                }
            }
        }

    }

    private fun toggleInteractionBarrier(block: Boolean){
        PugLog.recordLevel1Format(logTag, "toggleInteractionBarrierReserveAndRelease: $block")
        if (interactionBarrier == null) {
            interactionBarrier = WaitingBarrier(activity)
        }
        // block=true with no reservation reserves once. Any call while a reservation is held,
        // other than that first reserve, releases it. block=false with no reservation only creates
        // the barrier.
        if (block && !barrierReserved) {
            interactionBarrier?.reserveOnce(1)
            barrierReserved = true
        } else if (barrierReserved) {
            interactionBarrier?.release(2)
            barrierReserved = false
        }
    }

    private fun handleEventToApplyEffect(event: CountFlagState){
        PugLog.recordLevel1Format("PictureData", "eventToApplyEffect value = " + PictureData.getInstance().previewPreProcessed.value.toString())
        // A count of 1 shows the original on the UI thread, or closes the page through onDataLost
        // if the preview bitmap is not valid. Otherwise the effect is applied only when it is
        // unlocked and already pre-processed, and the barrier reservation is then released.
        if (event.count == 1) {
            //显示原图
            PugLog.recordLevel1Format("PictureData", "show original bitmap on init")
            activity?.run {
                runOnUiThread(Runnable {
                    if (!BitmapUtils.isValid(PictureData.getInstance().previewBitmap.value)) {
                        onDataLost()
                        return@Runnable
                    }
                    initOriginalPreview()
                })
            }

        } else if (!intentExtra!!.hueEffectLocked && PictureData.getInstance().previewPreProcessed.value) {
            //显示效果图 and 请求效果图成功
            PugLog.recordLevel1Format("PictureData", "show processed bitmap")
            applyAdvancedFilterOnInit()
            toggleInteractionBarrier(false)
        }
    }

    fun getCamera(): ActivityCamera? {
        return camera
    }

    fun getIntentExtra(): PostProcessIntentExtra? {
        return intentExtra
    }

    fun getPhotoInfo(): PhotoInfoBean? {
        // Null before initPostProcessController has run, or after releaseProcessors has cleared
        // the controller.
        return postProcessController?.collectPhotoInfo()
    }

    fun getPostProcessExtra(): PostProcessIntentExtra? {
        return intentExtra
    }

    fun getPostSaveController(): NewPicturePostSaveController? {
        return postSaveController
    }

    fun getLogTag(): String {
        return logTag
    }

    fun refreshBottomMenu() {
        // Reapplies the ratio-dependent bottom-menu colour and the save controller style, for use
        // after the ratio setting changes.
        updateBottomMenuBackground()
        postSaveController?.updateViewStyle(isWideScreenRatio())
    }

    fun onPostProcessReady() {
        postSaveController?.refreshSaveView()
    }

    fun releaseProcessors(isPostProcessGlRelease: Boolean) {
        // Clears the process-wide PictureData, the logo temp bitmap and the image cache, so the
        // next picture starts empty. picturePostController is destroyed but the field keeps its
        // reference, while postProcessController is set to null.
        PictureData.clear()
        LogoHelper.tempBitmap = null
        firstProcessLock = null
        if (advancedModeOn) {
            advancedModeOn = false
            CameraSettings.meihuaFilter.reset()
            CameraSettings.lastFilterAlpha.reset()
        }
        ImageCache.getInstance().reset()
        picturePostController?.destroy()
        picturePostController?.releaseGl(isPostProcessGlRelease)
        postProcessController?.destroy()
        postProcessController = null
        bottomMenu?.releasePreview()

        NativeBitmapPipeline.getPreview().recycleAll()
        NativeBitmapPipeline.getOriginal().recycleAll()

        // Pairs with the register call in initData, so CountFlagState events stop arriving after
        // release.
        EventBus.getDefault().unregister(this)
    }

    fun resetPreview() {
        // The editor gets a 10x10 placeholder without showing it, a fully transparent background,
        // and is hidden together with the bottom-menu preview.
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_4444)
        picturePostController?.setPreviewBitmapNoShow(bitmap)
        picturePostController?.setPreviewBackground(0, 0, 0, 0)
        picturePostController?.setPreviewVisible(false)
        bottomMenu?.setPreviewVisibility(View.INVISIBLE)
    }

    fun setEditorEnabled(enable: Boolean) {
        picturePostController?.setPreviewVisible(enable)
    }

    /**
     * @param runnable 阻止完毕后执行什么
     */
    fun blockUserInteraction(runnable: Runnable?) {
        PugLog.recordLevel1Format("PictureData", "blockUserInteraction with runnable")
        // The lock is set before the wait starts, so a first render ending meanwhile (or already) opens it.
        val latch = CountDownLatch(1)
        firstProcessLock = latch
        // The latch opens at once only when the controller reports that the first effect is not
        // processing. With a null controller the check is false, so the wait lasts until a render
        // completes or 10 seconds pass.
        if (picturePostController?.isProcessingFirstEffect() == false) {
            latch.countDown()
        }
        // The barrier is shown on the UI thread, and the wait runs on the background executor, so
        // the UI thread never blocks. After at most 10 seconds the barrier is dismissed, whether
        // or not the render finished.
        runOnUiThreadSafely {
            if (interactionBarrier == null) {
                interactionBarrier = WaitingBarrier(activity)
            }
            interactionBarrier?.show()
            BackgroundExecutor.execute {
                PugLog.recordLevel1Format("PictureData", "blockUserInteraction wait firstProcess complete lock")
                try {
                    latch.await(10, TimeUnit.SECONDS)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    // Restore the interrupted status
                    Thread.currentThread().interrupt()
                }
                runOnUiThreadSafely {
                    interactionBarrier?.dismissWhenIdle()
                }
                PugLog.recordLevel1Format("PictureData", "blockUserInteraction wait lock passed")
                if ((this@PicturePostProcessFragment.activity == null)) {
                    return@execute
                }
                // The runnable runs on the executor thread, not the UI thread. It is skipped when
                // the fragment no longer has an activity.
                runnable?.run()
            }
        }
    }

    fun cancelProcessing() {
        // Forwards to the publisher's publish(). Nothing here stops work that is already running.
        photoPostHelper?.publish()
    }

    fun setUserInteractionBlocked(block: Boolean) {
        // Shows or dismisses the barrier on the UI thread. It does nothing when there is no
        // activity, and it leaves barrierReserved unchanged.
        PugLog.recordLevel1Format(logTag, "blockUserInteraction: block   $block")
        activity?.run {
            runOnUiThread(Runnable {
                if (block) {
                    if (interactionBarrier == null) {
                        interactionBarrier = WaitingBarrier(activity)
                    }
                    interactionBarrier?.show()
                } else {
                    interactionBarrier?.dismissWhenIdle()
                }
            })
        }
    }

    fun isInteractionBlocked(): Boolean{
        // Reports the barrier's isAdded. It is false when no barrier has been created yet.
        return interactionBarrier?.isAdded == true
    }

    fun resetFilterApplied() {
        // Lets applyAdvancedFilterOnInit apply the initial filter again.
        filterApplied = false
    }

    /**
     * 按当前旋转角度重新布局编辑器预览
     * @param refreshBitmap 是否刷新图片
     */
    fun updateEditorRotation(refreshBitmap: Boolean) {
        picturePostController?.also {
            it.layoutPreview(isRotated90Or270(), refreshBitmap)
        }
    }

    /**
     * 关闭拍照后处理页面
     */
    fun closeCameraPage() {
        // Only refreshes the camera panels. Bitmaps and controllers are not released here.
        camera?.refreshPanels()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: CountFlagState?) {
        // Events are ignored when the activity loads its picture from the album. For every other
        // source the placeholder is set before the flag is checked.
        event?.run {
            if (camera?.getLoadPictureType() == ActivityCamera.LoadPictureType.ALBUM) {
                return
            }

            setEmptyBitmapForRender()

            if (flag) {
                camera?.getCameraFragment()?.run {
                    if (isCapturing()) {
                        prepareLoadedPicture()
                        PugLog.recordLevel1Format(
                            "PictureData",
                            "load bitmap success"
                        )
                        // While the camera is still capturing, capture is stopped first and the
                        // effect handling is delayed by 100 ms through the handler. If the handler
                        // does not exist yet, that handling is dropped.
                        this@PicturePostProcessFragment.handler?.postDelayed(Runnable { handleEventToApplyEffect(event) }, 100)
                    } else {
                        handleEventToApplyEffect(event)
                    }

                }
            } else {
                // A failed load unblocks the UI both ways, through the reservation and the
                // barrier, and then closes the page as lost data on the UI thread.
                PugLog.recordLevel1Format("PictureData", "load bitmap fail")
                toggleInteractionBarrier(false)
                setUserInteractionBlocked(false) //遮罩解除
                activity?.run {
                    runOnUiThread(Runnable { onDataLost() })
                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanupOnDestroy()
    }


    /**
     * Handler() binds to the looper of the thread that creates it in initData. It keeps a strong
     * reference to the fragment until cleanupOnDestroy removes its messages and drops it. Every
     * message is ignored while the fragment has no camera.
     */
    private class PostProcessHandler(private val fragment: PicturePostProcessFragment) : Handler() {
        private var camera: ActivityCamera? = null

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            camera = fragment.getCamera()
            camera?.let {
                when (msg.what) {
                    PicturePreviewController2.MSG_FILTER_FAILED -> {
                        fragment.onDataLost()
                    }
                    PicturePreviewController2.MSG_FILTER_APPLIED -> {
                        val configuration = fragment.cameraConfiguration
                        // For cloud filters, a missing network shows a toast and returns without
                        // onPostProcessReady. For categories other than 3100, missing or multiple
                        // faces, when MultiFaceInfo has no name, only show a toast and the flow
                        // goes on.
                        if (configuration.isFeatureOn(CameraFeature.CLOUD_FILTER_PURPOSE)) { //针对云滤镜
                            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                                ToastUtil.showResToast(com.renvozo.framework.R.string.feedback_error_network)
                                return
                            } else if (3100 != ZaldeMexConfig.CategoryState.categoryId) {
                                val faceData: MTFaceData? = PictureData.getInstance().faceData.value
                                if (faceData == null || faceData.faceCounts < 1) {
                                    it.toastOnUIThread(it.getString(com.renvozo.framework.R.string.no_face))
                                } else if (faceData.faceCounts > 1 && TextUtils.isEmpty(
                                        ZaldeMexConfig.MultiFaceInfo.name
                                    )
                                ) {
                                    it.toastOnUIThread(it.getString(com.renvozo.framework.R.string.only_one_face))
                                }
                            }
                        }
                        PugLog.recordLevel1Format(
                            fragment.getLogTag(),
                            "MSG_FILTER_PREVIEW_PROCESS_SUCCESS."
                        )
                        fragment.onPostProcessReady()
                    }
                    // Frees both pools and returns the temporary photo path to the activity's own
                    // onActivityResult with request code 0 and RESULT_OK. The path is left out
                    // when there is no external cache dir.
                    118 -> {
                        NativeBitmapPipeline.getPreview().recycleAll()
                        NativeBitmapPipeline.getOriginal().recycleAll()
                        val intent = Intent()
                        val externalCacheDir = it.externalCacheDir
                        if (externalCacheDir != null) {
                            intent.putExtra(
                                "key_take_photo_in_album_result_path",
                                externalCacheDir.toString() + "/mtxx_album_take_photo_temp.jpg"
                            )
                        }
                        it.onActivityResult(0, Activity.RESULT_OK, intent)
                        it.refreshPanels()
                    }
                    119 -> {
                        val postProcessController = fragment.postProcessController
                        if (postProcessController != null) {
                            val postSaveController = fragment.postSaveController
                            // The share fragment gets the save controller's publish path, or null
                            // when there is no save controller.
                            postProcessController.showShareFragment(postSaveController?.getPublishPath())
                        }
                        fragment.onPostProcessReady()
                    }
                    BaseMaterialFragment.UI_MESSAGE_WHAT -> {
                        val statePrompt = fragment.statePrompt
                        // arg1 > 0 chooses the online-missed message, and any other value chooses
                        // the inline one.
                        statePrompt?.show(if (msg.arg1 > 0) R.string.material_online_missed else R.string.material_inline_missed)
                    }
                    116 -> {
                        val progressHandlerObj = msg.obj
                        // msg.obj is read twice. If it is a progress dialog it is dismissed here,
                        // it is then not an Intent, and so a finishing message closes the page and
                        // restores the AR banner.
                        if (progressHandlerObj is MtprogressDialog) {
                            progressHandlerObj.dismissDialog()
                        }
                        val data = msg.data
                        if (data != null) {
                            val isFinishAfterHandle = data.getBoolean("msg_extra_finish_activity_after_process", false)
                            if (isFinishAfterHandle) {
                                val intentExtra = fragment.getIntentExtra()
                                // Only album-source pictures post CameraFlags with flagTwo set
                                // before the bitmaps are freed.
                                if (intentExtra != null && intentExtra.imageSource == 1) {
                                    val cameraFlags = CameraFlags()
                                    cameraFlags.flagTwo = true
                                    EventBus.getDefault().post(cameraFlags)
                                }
                                NativeBitmapPipeline.getPreview().recycleAll()
                                NativeBitmapPipeline.getOriginal().recycleAll()
                                val resultObj = msg.obj
                                if (resultObj is Intent) {
                                    // An Intent with no data is turned into a null result, and the
                                    // activity finishes in both cases.
                                    if (resultObj.data != null) {
                                        it.setResult(Activity.RESULT_OK, resultObj)
                                    } else {
                                        it.setResult(Activity.RESULT_OK, null)
                                    }
                                    it.finish()
                                } else {
                                    fragment.closeCameraPage()
                                    it.initArBanner()
                                }
                            } else {
                                fragment.onPostProcessReady()
                            }
                        } else {
                            // With no data bundle, only the native bitmap pools are freed and the
                            // page stays open.
                            NativeBitmapPipeline.getPreview().recycleAll()
                            NativeBitmapPipeline.getOriginal().recycleAll()
                        }
                    }
                    else -> {}
                }
            }
        }


    }
}
