/*
 * Hosts the cutout editor, where the user refines a person mask over an image with four tabs: auto
 * brush, plain brush, dragged shape stickers and eraser. On import, the original image goes
 * through person detection, and either the detected mask or a fully white one is loaded into the
 * view. Setup runs in a fixed order: onCreate reads the arguments, onViewCreated binds listeners,
 * and the first global layout applies the segment, pen size and mask. Until layoutReady is set,
 * mask and segment setters only store their values. startMaskUpdate raises pendingMaskUpdate, so
 * the next onModeChanged exports the mask on a background thread and posts a VelnedorBean to
 * resultLiveData.
 */
package com.renvozo.meitup

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.SeekBar
import androidx.annotation.IdRes
import androidx.lifecycle.MediatorLiveData
import app.async.BackgroundExecutor
import base.fragment.ViewCacheFragment
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.core.cutoutengine.processor.MTMaskProcessor
import com.renvozo.core.processor.ImageSegment
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.modularembellish.CutoutDetectHelper
import com.renvozo.meitupic.modularembellish.IMGCutoutActivity
import com.renvozo.meitupic.modularembellish.R
import com.renvozo.meitupic.modularembellish.SmearActivity
import com.renvozo.meitupic.modularembellish.beans.VelnedorBean
import com.renvozo.meitupic.modularembellish.enms.AddType
import com.renvozo.meitupic.modularembellish.widget.CutoutImgView
import com.renvozo.meitupic.modularembellish.widget.CutoutLayerViewForSmear
import com.renvozo.pug.core.PugLog
import display.DensityUtils
import ui.BitmapUtils
import kotlinx.android.synthetic.main.fragment_smear.*
import app.callback4.CutoutMaterialListener
import screen.ScreenConfig
import app.cutout.shape.CutoutShapeFragment
import toast.ToastUtil
import java.io.InputStream

/**
 * Serves three roles: click listener for the tab views and undo/redo icons, CutoutMaterialListener
 * for the child shape fragment, and StepListener for the cutout view.
 */
class SmearFragment : ViewCacheFragment(), View.OnClickListener,
    CutoutMaterialListener,
    CutoutImgView.StepListener {

    companion object {
        private const val ARG_SHRINK_RESULT_TO_CONTENT = "ARG_SHRINK_RESULT_TO_CONTENT"
        private const val ARG_TARGET = "ARG_TARGET"
        private const val ARG_IS_FROM_PICKER = "ARG_IS_FROM_PICKER"

        /**
         * Values go both to the setters and to the arguments bundle. The platform restores the
         * bundle when it recreates the fragment, and onCreate reads it back.
         */
        fun newInstance(shrinkResultToContent: Boolean, target: Int, isFromPicker: Boolean): SmearFragment {
            val fragment = SmearFragment()
            fragment.setShrinkToContent(shrinkResultToContent)
            fragment.setTarget(target)
            fragment.setFromPicker(isFromPicker)
            val bd = Bundle()
            bd.putBoolean(ARG_SHRINK_RESULT_TO_CONTENT, shrinkResultToContent)
            bd.putInt(ARG_TARGET, target)
            bd.putBoolean(ARG_IS_FROM_PICKER, isFromPicker)
            fragment.arguments = bd
            return fragment
        }
    }

    /**
     * Label attached to every analytics event. onCreate maps targets 0 to 3 to it; any other
     * target leaves it empty.
     */
    private var sourceTag = ""
    private var personNotRecognized: Boolean = false
    /**
     * Selection state of the shape layer, saved when the compare button is pressed and restored
     * when it is released.
     */
    private var savedSelectedMode: Boolean = false
    private var clickCount: Int = 0
    private var shrinkToContent: Boolean = false

    /**
     * Assigned in onCreateView. Any method that reaches it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mCutoutViw: CutoutImgView
    lateinit var mClShape: CutoutLayerViewForSmear
    private var maskBitmap: Bitmap? = null
    private var originalBitmap: Bitmap? = null
    private var currentMaterial: CutoutImgMaterialEntity? = null
    private var shapeFragment: CutoutShapeFragment? = null
    /**
     * Set when import detection found no person. It makes a redo jump to the eraser tab, and
     * hiding the fragment clears it.
     */
    private var hasNoResult: Boolean = false
    /**
     * One-shot suppression flag. prepareShapeMask clears it before its own call to
     * onModeChanged(BRUSH) so that internal switch is not reported, and onModeChanged sets it back
     * to true at its end.
     */
    private var analyticsEnabled = true
    private var target = 0
    /**
     * 蒙版处理完成后，统一回调结果
     */
    private var resultLiveData: MediatorLiveData<VelnedorBean>? = null
    /**
     * How the current image was added. IMPORT starts detection and forces a mask export, and
     * processMaskResult may move it to NONE or DELETE.
     */
    private var addType: AddType? = null
    private var fromPicker = false
    /**
     * Copied unchanged into every VelnedorBean. It is cleared whenever setOriginalBitmap receives
     * a non-import type.
     */
    var maskTag = ""

    /**
     * Keyed by DRAWING_MODE ordinal. A brush stroke made in auto mode is stored under AUTO, not
     * BRUSH.
     */
    val modeUsed = SparseBooleanArray(4)
    /**
     * For each mode, whether the pen size had already been changed when a stroke in that mode
     * ended.
     */
    val modeStrokeChanged = SparseBooleanArray(4)
    /**
     * Becomes true once a seek bar drag ends at a different progress. Nothing in this class sets
     * it back to false.
     */
    private var strokeChanged = false
    /**
     * Only ever set to true, by the first global layout or by the fragment being shown again. From
     * then on, setMaskBitmap and setImageSegment2 push to the view immediately.
     */
    private var layoutReady = false
    /**
     * While true, every onModeChanged starts processMaskResult. It is cleared by applyMaskToView,
     * by the early return in processMaskResult, and by its shrinkToContent branch.
     */
    private var pendingMaskUpdate = false

    /**
     * 记录使用过的形状素材id
     */
    val materialIds = arrayListOf<Long>()

    /**
     * 跟踪用户是否真的点击了切换tab页
     */
    private var userTriggered = false

    fun canRestore(): Boolean {
        return mCutoutViw.hasPendingSteps()
    }

    /**
     * onClick ends by setting userTriggered to true, so passing false silences analytics for this
     * one click only.
     */
    fun selectTab(v: View, userTriggered: Boolean) {
        this.userTriggered = userTriggered
        onClick(v)
    }

    /**
     * While the compare button is held, the shape frame is hidden and the shape is drawn as an
     * extra mask. Release or cancel restores the previous state. Returning false leaves the touch
     * unconsumed.
     */
    private val compareTouchListener = View.OnTouchListener { _, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                savedSelectedMode = mClShape.isSelectedMode
                //隐藏边框
                mClShape.setSelectedMode(false)
                mClShape.setDisplayMode(CutoutLayerViewForSmear.DISPLAY_MODE.NONE)
                // computeDragImageMatrix returns null when the layer has no drag image with a
                // bitmap.
                mCutoutViw.setExtraMaskState(true, mClShape.shapeBitmap, computeDragImageMatrix(), false)

                //处理白色蒙版
                currentMaterial?.apply {
                    // The white variant of the current material is decoded off the main thread. It
                    // is applied only if the mask is still visible when decoding ends, because the
                    // finger may already be lifted.
                    var inputStream: InputStream? = null
                    activity?.let {
                        val assets = it.resources?.assets
                        inputStream = assets?.open("${contentDir}img_white.png")
                    }
                    inputStream?.apply {
                        BackgroundExecutor.runInBackground {
                            val whiteBitmap = this.use { BitmapFactory.decodeStream(it) }
                            BackgroundExecutor.runOnMainThread {
                                whiteBitmap?.apply {
                                    if (mCutoutViw.isMaskVisible()) {
                                        mCutoutViw.setExtraMask(this, true)
                                    }
                                }
                            }
                        }
                    }
                }

                // Only targets 0 and 1 are reported. Target 0 is labelled camera or velnedor
                // depending on fromPicker.
                if (target == 1 || target == 0) {
                    EventReporter.onEvent("mh_stickerpreview", "来源",
                        if (target == 1) "视频美化" else if (fromPicker) "相机" else "美化")
                }
            }
            // Treating CANCEL like UP means a gesture taken over by a parent still leaves compare
            // mode.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                //取消原图遮罩
                mCutoutViw.setExtraMaskState(false, null, null, false)
                mClShape.setSelectedMode(savedSelectedMode)
                mClShape.setDisplayMode(CutoutLayerViewForSmear.DISPLAY_MODE.CONTENT_AND_FRAME)
            }
        }
        false
    }

    private val cutoutListener = object : CutoutImgView.CutoutCallback {
        override fun onTouchBegin() {

        }

        // Example: drawMode BRUSH with autoMode true records AUTO.ordinal, while ERASER records
        // ERASER.ordinal whatever autoMode is.
        override fun onTouchEnd() {
            val mode = if (mCutoutViw.drawMode == CutoutImgView.DRAWING_MODE.BRUSH && mCutoutViw.autoMode) {
                CutoutImgView.DRAWING_MODE.AUTO.ordinal
            } else {
                mCutoutViw.drawMode.ordinal
            }
            modeUsed.put(mode, true)
            modeStrokeChanged.put(mode, strokeChanged)
        }

        override fun onStepAdded() {
        }

        override fun onOutOfMemory() {
        }

        // The runnable is dropped when the fragment has no activity.
        override fun runOnUiThread(runnable: Runnable) {
            activity?.runOnUiThread(runnable)
        }
    }

    private val refreshRunnable = Runnable {
    }

    /**
     * Bitmaps that BitmapUtils reports as unavailable are ignored. Otherwise the source is
     * replaced and the shape layer is resized to the original image.
     */
    fun setCutoutBitmap(bitmap: Bitmap, isNeedToClear: Boolean) {
        if (BitmapUtils.isAvailable(bitmap)) {
            mCutoutViw.setSourceBitmap(bitmap, isNeedToClear)
            setupCutoutLayer()
        }
    }

    /**
     * Non-import types only clear maskTag and skip detection. For IMPORT, the loading indicator
     * covers detection, and the result becomes the mask.
     */
    fun setOriginalBitmap(originalBitmap: Bitmap, activity: IMGCutoutActivity, isCutoutAgain: AddType) {
        this.originalBitmap = originalBitmap
        PugLog.recordLevel1Format(
            title,
            "setOriginalBitmap原图尺寸 w:${this.originalBitmap?.width} h:${this.originalBitmap?.height}"
        )
        this.addType = isCutoutAgain
        if (isCutoutAgain != AddType.IMPORT) {
            maskTag = ""
            return
        }
        //导图相册，自动抠图
        this.originalBitmap?.let { bitmap ->
            activity.showLoading(null)
            activity.detectWithListener(bitmap, object : CutoutDetectHelper.DetectListener {
                override fun onResult(resultBitmap: Bitmap?) {
                    PugLog.recordLevel1Format(title,
                            "setOriginalBitmap原图尺寸 w:${this@SmearFragment.originalBitmap?.width} h:${this@SmearFragment.originalBitmap?.height}")
                    PugLog.recordLevel1Format(title,
                            "resultBitmap尺寸 w:${resultBitmap?.width} h:${resultBitmap?.height}")
                    //导图时检测是否有人像
                    if (resultBitmap == null) {
                        tv_not_reconize_person?.visibility = View.VISIBLE
                        if (isCutoutAgain == AddType.IMPORT) {
                            setHasNoResult(true)

                            // This local bitmap shadows the original. SRC mode also writes alpha,
                            // so every pixel is opaque white at the original's size. The eraser
                            // tab is then selected with analytics off.
                            val bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bitmap)
                            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC)
                            setMaskBitmap(bitmap)
                            BackgroundExecutor.runOnMainThread {
                                ll_velnedor?.let { selectTab(it, false) }
                            }
                        }
                    } else {
                        setMaskBitmap(resultBitmap)
                    }
                    activity.hideLoading()
                }
            })
        }
    }

    /**
     * Works like setOriginalBitmap but uses local detection. It also leaves a detached fragment
     * untouched, and in shrinkToContent mode replaces the on-screen hint with a toast.
     */
    fun setOriginalBitmapFromSmear(originalBitmap: Bitmap, activity: SmearActivity, isCutoutAgain: AddType) {
        this.originalBitmap = originalBitmap
        PugLog.recordLevel1Format(
            title,
            "setOriginalBitmap原图尺寸 w:${this.originalBitmap?.width} h:${this.originalBitmap?.height}"
        )
        this.addType = isCutoutAgain
        if (isCutoutAgain != AddType.IMPORT) {
            maskTag = ""
            return
        }
        //导图相册，自动抠图
        this.originalBitmap?.let { bitmap ->
            activity.showLoading(null)
            activity.detectLocal(bitmap, object : CutoutDetectHelper.DetectListener {
                override fun onResult(resultBitmap: Bitmap?) {
                    PugLog.recordLevel1Format(title,
                            "setOriginalBitmap原图尺寸 w:${this@SmearFragment.originalBitmap?.width} h:${this@SmearFragment.originalBitmap?.height}")
                    PugLog.recordLevel1Format(title,
                            "resultBitmap尺寸 w:${resultBitmap?.width} h:${resultBitmap?.height}")
                    // Once the fragment is detached, its views and state are not touched.
                    if (!isAdded) return

                    //导图时检测是否有人像
                    if (resultBitmap == null) {
                        if (shrinkToContent) {
                            tv_not_reconize_person?.let { tx ->
                                tx.visibility = View.INVISIBLE
                            }
                            ToastUtil.showToastWithContext(BaseApplication.getApplication(), BaseApplication.getApplication().getString(R.string.cutout_img_import_not_reconize_person))
                        } else {
                            tv_not_reconize_person?.let { tx ->
                                tx.visibility = View.VISIBLE
                            }
                        }
                        if (isCutoutAgain == AddType.IMPORT) {
                            // In shrinkToContent mode, no white mask is created and the current
                            // mask stays as it was.
                            if (shrinkToContent) {
                                activity.hideLoading()
                                return
                            }

                            setHasNoResult(true)

                            val bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                            val canvas = Canvas(bitmap)
                            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC)
                            setMaskBitmap(bitmap)
                            BackgroundExecutor.runOnMainThread {
                                // Calls onClick directly, so the event uses the current
                                // userTriggered value instead of forcing it off as
                                // selectTab(ll_velnedor, false) does.
                                onClick(ll_velnedor)
                            }
                        }
                    } else {
                        setMaskBitmap(resultBitmap)
                    }
                    activity.hideLoading()
                }
            })
        }
    }

    /**
     * Also drops currentMaterial, so a shape that has not been applied yet is forgotten. A null
     * mask is allowed: applyMaskToView then posts a blank mask the size of the original.
     */
    fun setMaskBitmap(maskBitmap: Bitmap?) {
        this.maskBitmap = maskBitmap
        PugLog.recordLevel1Format(title, "setMaskBitmap尺寸 w:${this.maskBitmap?.width} h:${this.maskBitmap?.height}")
        currentMaterial = null
        if (layoutReady) {
            applyMaskToView()
        }
    }

    /**
     * Deferred like setMaskBitmap; the layout listener pushes the stored segment if layout is not
     * ready yet.
     */
    fun setImageSegment2(imageSegment: ImageSegment) {
        this.imageSegment = imageSegment
        if (layoutReady) {
            mCutoutViw.setImageSegment(this.imageSegment)
        }
    }

    fun setHasNoResult(hasNoResult: Boolean) {
        this.hasNoResult = hasNoResult
    }

    fun setShrinkToContent(shrinkToContent: Boolean) {
        this.shrinkToContent = shrinkToContent
    }

    fun isShrinkToContent(): Boolean = shrinkToContent

    fun setPersonNotRecognized(personNotRecognized: Boolean) {
        this.personNotRecognized = personNotRecognized
    }

    fun isLayoutReady(): Boolean = layoutReady

    /**
     * With clearRedoList, the cache directory is cleared on the serial background executor and the
     * mask is dropped. In every case the pen returns to the midpoint size.
     */
    fun resetCutout(clearRedoList: Boolean) {
        val cutoutImgView = mCutoutViw
        //重置状态
        cutoutImgView.resetState()
        if (clearRedoList) {
            BackgroundExecutor.runSerially {
                cutoutImgView.clearCacheDir()
            }
            setMaskBitmap(null)
        }
        applyPenSize(0.5f)
    }

    /**
     * Uses synthetic view references, so it must run after the view is created.
     */
    fun bindClickListeners() {
        //绑定点击事件
        ll_auto.setOnClickListener(this)
        ll_smear.setOnClickListener(this)
        ll_shape.setOnClickListener(this)
        ll_velnedor.setOnClickListener(this)
        iv_undo.setOnClickListener(this)
        iv_redo.setOnClickListener(this)
        parent.setOnClickListener(this)
        cl_control.setOnClickListener(this)

        mCutoutViw.setOnStepListener(this)

        cutout_btn_compare.setOnTouchListener(compareTouchListener)

        // SeekBar's default range is 0 to 100, so penSize runs from 0 to 1. Example: progress 0
        // gives 5 × density pixels, and 100 gives 40 × density.
        seek_bar_cutout__size.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var lastProgress: Int = 0

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                applyPenSize(progress / 100f)
            }

            // The starting progress is saved so that a drag ending where it began does not count
            // as a pen size change.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mCutoutViw.showCursor()

                seekBar?.let {
                    lastProgress = it.progress
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                mCutoutViw.hideCursor()

                if (seekBar != null && seekBar.progress != lastProgress) {
                    strokeChanged = true
                }
            }
        })
    }

    private var imageSegment: ImageSegment? = null
    /**
     * A scratch buffer of 600 × 600 = 360,000 ints, created on first use and shared by every
     * applyDraggedSticker call.
     */
    val arbgIntArray by lazy {
        IntArray(600 * 600)
    }

    @SuppressLint("ResourceAsColor")
    fun prepareShapeMask() {
        if (BitmapUtils.isAvailable(mClShape.shapeBitmap)) {
            analyticsEnabled = true

            val dragImageEntity = mClShape.firstDragImageEntity
            PugLog.recordLevel1Format(title, "缩放" + dragImageEntity?.mDragImageScale)
            PugLog.recordLevel1Format(title, "旋转角度" + dragImageEntity?.mDragImageShowDegree)
            PugLog.recordLevel1Format(title, "图片中心偏移量" + dragImageEntity?.mDragImageCenterPoint)

            var inputStream: InputStream? = null

            currentMaterial?.apply {
                activity?.let {
                    val assets = it.resources?.assets
                    inputStream = assets?.open("${contentDir}img_white.png")
                }

                inputStream?.apply {
                    BackgroundExecutor.runInBackground {
                        val bitmap = this.use { BitmapFactory.decodeStream(it) }
                        BackgroundExecutor.runOnMainThread {
                            mCutoutViw.applyDraggedSticker(bitmap, arbgIntArray, mClShape.firstDragImageEntity)
                            mClShape.shapeBitmap = null
                        }
                    }
                }
                // The id is recorded before the background decode finishes, and repeated materials
                // add repeated ids.
                materialIds.add(materialId)
            }

        } else {
            analyticsEnabled = false
            onModeChanged(CutoutImgView.DRAWING_MODE.BRUSH)
        }
    }

    /**
     * The flag has to be set before prepareShapeMask, so that the onModeChanged it leads to starts
     * the export.
     */
    fun startMaskUpdate() {
        pendingMaskUpdate = true
        prepareShapeMask()
    }

    fun setTarget(target: Int) {
        this.target = target
    }

    /**
     * Reports the mode unless suppressed. For SHAPE, it also consumes currentMaterial and returns
     * the view to the drawing mode of the selected tab. Afterwards it refreshes undo/redo, starts
     * a pending export and updates the eraser tab.
     */
    override fun onModeChanged(mode: CutoutImgView.DRAWING_MODE?) {
        PugLog.recordLevel1Format(title, "drawingMode:$mode")
        if (mode == CutoutImgView.DRAWING_MODE.BRUSH) {
            if (analyticsEnabled) {
                EventReporter.onEvent("mh_cutout_paint", "来源", sourceTag)
            }
        } else if (mode == CutoutImgView.DRAWING_MODE.SHAPE) {
            currentMaterial?.apply {
                if (analyticsEnabled) {
                    EventReporter.onEvent("mh_cutout_shapetry", hashMapOf("形状" to "${materialId}", "来源" to sourceTag))
                }
                currentMaterial = null
                modeUsed.put(CutoutImgView.DRAWING_MODE.SHAPE.ordinal, true)
            }
            applyDrawingModeFromTabs()
        } else if (mode == CutoutImgView.DRAWING_MODE.ERASER) {
            if (analyticsEnabled) {
                EventReporter.onEvent("mh_cutout_eraser", "来源", sourceTag)
            }
        }
        analyticsEnabled = true

        refreshUndoRedoState()

        // processMaskResult runs off the main thread. LiveData.postValue is safe to call from any
        // thread.
        if (pendingMaskUpdate) {
            BackgroundExecutor.runInBackground {
                processMaskResult()
            }
        }

        updateVelnedorEnabled()
    }

    /**
     * Any change in the step history clears the shape layer, on the main thread.
     */
    override fun onStepChanged() {

        BackgroundExecutor.runOnMainThread {
            mClShape.resetShape()
        }

    }

    /**
     * The first shape is decoded in the background. Once drag images exist, the next one is
     * decoded synchronously. Either way the eraser icon is enabled.
     */
    override fun onMaterialSelected(
        id: String?,
        material: CutoutImgMaterialEntity,
        position: Int,
        removeFromCache: Boolean
    ) {
        EventReporter.onEvent("mh_cutout_shapeclick", hashMapOf("形状" to "${material.materialId}", "来源" to sourceTag))

        if (mClShape.dragImageEntities.size == 0) {
            loadShapeMaterial(material)
        } else {
            loadDragImageMaterial(material)
        }
        iv_velnedor.canUse = true
    }

    private fun loadShapeMaterial(material: CutoutImgMaterialEntity) {
        currentMaterial = material
        val inputStream = activity?.resources?.assets?.open("${material.contentDir}img.png")
        if (inputStream != null) {
            BackgroundExecutor.runInBackground {
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                BackgroundExecutor.runOnMainThread {
                    mClShape.shapeBitmap = bitmap
                }
            }
        }

    }

    private fun loadDragImageMaterial(material: CutoutImgMaterialEntity) {
        currentMaterial = material
        val inputStream = activity?.resources?.assets?.open("${material.contentDir}img.png")
        if (inputStream != null) {
            mClShape.shapeBitmap = inputStream.use { BitmapFactory.decodeStream(it) }
        }

    }

    /**
     * The eraser is usable only when there is something to erase: undo steps or dragged images. It
     * returns false once the synthetic view is gone.
     */
    fun updateVelnedorEnabled(): Boolean {
        iv_velnedor?.apply {
            val canDraw = mCutoutViw.hasUndoSteps()
            iv_velnedor.canUse = canDraw || hasDragImages()
            return iv_velnedor.canUse
        }
        return false
    }

    fun hasDragImages(): Boolean = mClShape.dragImageEntities.size > 0

    /**
     * A tab that is already selected returns early. This skips analytics, mode changes and the
     * userTriggered reset at the end.
     */
    override fun onClick(v: View) {
        when {
            v == ll_auto -> {
                if (ll_auto.isSelected) return

                ll_auto.isEnabled = true
                //过滤拖动形状模式
                if (mClShape.dragImageEntities.size == 0) {
                    mCutoutViw.setDrawingMode(CutoutImgView.DRAWING_MODE.BRUSH)
                    mCutoutViw.autoMode = true
                    if (userTriggered) {
                        EventReporter.onEvent(
                            "mh_edit_subtab_click",
                            hashMapOf("分类" to "智能选区", "来源" to sourceTag)
                        )
                    }
                }
                clickCount++
                prepareShapeMask()
                clearTabSelection()

                ll_auto.isSelected = true

                // Any tab other than shape hides the child shape fragment.
                switchSubFragment(v.id)

                ly_progress.visibility = View.VISIBLE
            }
            v == ll_smear -> {
                if (ll_smear.isSelected) return

                iv_velnedor.isEnabled = true

                //过滤拖动形状模式
                if (mClShape.dragImageEntities.size == 0) {
                    mCutoutViw.setDrawingMode(CutoutImgView.DRAWING_MODE.BRUSH)
                    mCutoutViw.autoMode = false
                }

                prepareShapeMask()

                ly_progress.visibility = View.VISIBLE

                if (userTriggered) {
                    EventReporter.onEvent("mh_edit_subtab_click", hashMapOf("分类" to "涂抹", "来源" to sourceTag))
                }
                clearTabSelection()

                switchSubFragment(v.id)

                ll_smear.isSelected = true
            }
            v == ll_shape -> {
                if (ll_shape.isSelected) return

                if (userTriggered) {
                    EventReporter.onEvent("mh_edit_subtab_click", hashMapOf("分类" to "形状", "来源" to sourceTag))
                }
                clearTabSelection()
                switchSubFragment(v.id)
                mCutoutViw.setDrawingMode(CutoutImgView.DRAWING_MODE.SHAPE)
                mCutoutViw.autoMode = false
                ll_shape.isSelected = true
                // The pen size bar is hidden while the shape tab is active.
                ly_progress.visibility = View.INVISIBLE
            }
            v == ll_velnedor -> {
                if (ll_velnedor.isSelected) return


                // The eraser tab is refused with a toast when there is neither a stroke nor a
                // shape to erase.
                if (!updateVelnedorEnabled()) {
                    context?.resources?.let {
                        ToastUtil.showToastWithContext(context, it.getString(R.string.cutout_img_smear_no_draw_and_shape_toast))
                    }
                    return
                }

                //过滤拖动形状模式
                if (mClShape.dragImageEntities.size == 0) {
                    mCutoutViw.setDrawingMode(CutoutImgView.DRAWING_MODE.ERASER)
                }
                //橡皮擦关闭自动模式
                mCutoutViw.autoMode = false
                prepareShapeMask()

                if (userTriggered) {
                    EventReporter.onEvent("mh_edit_subtab_click", hashMapOf("分类" to "橡皮", "来源" to sourceTag))
                }
                //清理页面状态
                clearTabSelection()

                switchSubFragment(v.id)

                ll_velnedor.isSelected = true

                ly_progress.visibility = View.VISIBLE
            }
            v == iv_undo -> {
                // Index 2 of the returned array controls the compare button, and only in
                // shrinkToContent mode.
                val touch = mCutoutViw.undo()
                //对比按钮
                cutout_btn_compare?.apply { visibility = if (touch[2] && shrinkToContent) View.VISIBLE else View.INVISIBLE }
                refreshUndoRedoState()
                // Once nothing is left to erase, selection falls back to auto or smear, depending
                // on the view's autoMode.
                if (!updateVelnedorEnabled()) {
                    if (mCutoutViw.autoMode) {
                        selectTab(ll_auto, userTriggered = true)
                    } else {
                        selectTab(ll_smear, userTriggered = true)
                    }
                }
            }
            v == iv_redo -> {
                val touch = mCutoutViw.redo()
                //对比按钮
                cutout_btn_compare?.apply { visibility = if (touch[2] && shrinkToContent) View.VISIBLE else View.INVISIBLE }
                updateVelnedorEnabled()

                refreshUndoRedoState()
                // After an import with no detected person, redo moves to the eraser tab as soon as
                // erasing becomes possible.
                if (hasNoResult && iv_velnedor.canUse) {
                    selectTab(ll_velnedor, true)
                }
            }
        }

        // The next click counts as user-triggered unless selectTab says otherwise.
        userTriggered = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            shrinkToContent = getBoolean(ARG_SHRINK_RESULT_TO_CONTENT, false)
            fromPicker = getBoolean(ARG_IS_FROM_PICKER, false)
            target = getInt(ARG_TARGET, 0)
            // Example: target 2 gives "相机"; target 5 leaves sourceTag empty.
            when (target) {
                0 -> sourceTag = "美化"
                1 -> sourceTag = "视频美化"
                2 -> sourceTag = "相机"
                3 -> sourceTag = "抠图"
            }
        }
    }

    /**
     * Both lateinit views are assigned here, before onViewCreated uses them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_smear, container, false).apply {
            mCutoutViw = findViewById(R.id.cutout_img_photo)
            mClShape = findViewById(R.id.cl_shape)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Hiding resets the hint, shape, pen size, no-result flag and segment, and returns to the auto
     * tab. Showing marks layout ready, so later setters apply at once.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)


        if (hidden) {
            tv_not_reconize_person.visibility = View.GONE

            //隐藏状态还原shape模式
            mClShape.resetShape()
            //隐藏时重置尺寸
            seek_bar_cutout__size.progress = 50

            //重置状态
            hasNoResult = false
            imageSegment = null
            selectTab(ll_auto, false)
        } else {
            this.layoutReady = true
        }
    }

    /**
     * If the host activity reports it is not ready, the activity is finished and none of the setup
     * below runs. Without an explicit original, the activity's scaled bitmap is used.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity is IMGCutoutActivity) {
            val cutoutActivity = activity as IMGCutoutActivity
            if (!cutoutActivity.isReady) {
                cutoutActivity.finish()
                return
            }
            if (originalBitmap == null) {
                originalBitmap = cutoutActivity.scaledBitmap
            }
        }

        //绑定点击事件
        bindClickListeners()

        mCutoutViw.setMaskBgColor(Color.WHITE)
        mCutoutViw.setMaskPathColor(Color.WHITE)
        mCutoutViw.setCutoutListener(cutoutListener)

        //待页面初始化结束
        mCutoutViw.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!layoutReady) {
                    mCutoutViw.setImageSegment(imageSegment)
                    applyPenSize(0.5f)
                    applyMaskToView()

                    layoutReady = true
                }
            }
        })

        //初始化设置原图
        originalBitmap?.apply {
            setCutoutBitmap(this, true)
            setupCutoutLayer()
        }

        if (personNotRecognized) tv_not_reconize_person.visibility = View.VISIBLE

        // The initial tab is auto, with analytics off.
        selectTab(ll_auto, false)
    }

    /**
     * Runs only when an original exists. The content size is set to the original's pixel size, so
     * shape coordinates are in image space. The delete icon drops the material and clears the
     * shape.
     */
    fun setupCutoutLayer() {

        originalBitmap?.apply {
            mClShape.visibility = View.VISIBLE
            mClShape.setTopRightImage(BitmapFactory.decodeResource(resources, R.drawable.meitu_video_sticker_delete))
            mClShape.setBottomRightImage(BitmapFactory.decodeResource(resources, R.drawable.meitu_cutout_rotate_scale_icon))
            mClShape.setBorderColor(Color.WHITE, Color.WHITE)
            mClShape.setBorderStrokeWidth(DensityUtils.dp2pxFloat(1f))
            mClShape.setDisplayMode(CutoutLayerViewForSmear.DISPLAY_MODE.CONTENT_AND_FRAME)
            mClShape.setContentSize(width, height)

            mClShape.setOnTopRightImageTouchListener {
                currentMaterial = null
                mClShape.resetShape()
            }
        }

    }

    /**
     * 清除选中状态
     */
    fun clearTabSelection() {
        ll_auto.isSelected = false
        ll_smear.isSelected = false
        ll_shape.isSelected = false
        ll_velnedor.isSelected = false
    }

    fun hasCutoutChangeFlag(): Boolean {
        return mCutoutViw.hasBrushSteps()
    }

    fun hasMaskEdits(): Boolean {
        return mCutoutViw.hasErasedSteps()
    }

    fun canRedo(): Boolean {
        return mCutoutViw.hasRedoSteps()
    }

    override fun provideTitle() = "SmearFragment"

    /**
     * After recreation, an existing shape fragment is found by its tag and reused.
     * commitAllowingStateLoss avoids an exception when this runs after state has been saved.
     */
    private fun switchSubFragment(@IdRes checkedId: Int) {

        val manager = childFragmentManager
        val transaction = manager.beginTransaction()

        if (checkedId == R.id.ll_shape) {
            if (shapeFragment == null) {
                val fragment = manager.findFragmentByTag("CutoutShapeFragment")
                if (fragment is CutoutShapeFragment) {
                    shapeFragment = fragment
                    fragment.callback = this
                } else {
                    shapeFragment = CutoutShapeFragment.newInstance(target)
                    shapeFragment?.callback = this
                    transaction.add(R.id.fl_shape, shapeFragment!!, "CutoutShapeFragment")
                }
            }
            shapeFragment?.let {
                transaction.show(it)
            }
        } else {
            shapeFragment?.let {
                transaction.hide(it)
            }
        }

        transaction.commitAllowingStateLoss()
    }

    /**
     * Posted to the UI thread, so callers on other threads can use it. It does nothing once the
     * fragment is detached.
     */
    private fun refreshUndoRedoState() {
        activity?.runOnUiThread {
            if (!isAdded) return@runOnUiThread

            val canUndo = mCutoutViw.hasUndoSteps()
            val canRedo = mCutoutViw.hasRedoSteps()
            iv_undo.isEnabled = canUndo
            iv_redo.isEnabled = canRedo

            //撤销按钮颜色区分
            if (canUndo) {
                iv_undo.setImageResource(R.drawable.meitu_magicphoto__daub_undo)
                cutout_btn_compare?.apply {
                    visibility = if (shrinkToContent) View.VISIBLE else View.INVISIBLE
                }
            } else {
                iv_undo.setImageResource(R.drawable.meitu_magicphoto__daub_undo_dark)
            }
            if (canRedo) {
                iv_redo.setImageResource(R.drawable.meitu_magicphoto__daub_redo)
            } else {
                iv_redo.setImageResource(R.drawable.meitu_magicphoto__daub_redo_dark)
            }

            // Both icons are hidden only when neither undo nor redo is possible.
            if (!canUndo && !canRedo) {
                iv_undo.visibility = View.INVISIBLE
                iv_redo.visibility = View.INVISIBLE
            } else {
                iv_undo.visibility = View.VISIBLE
                iv_redo.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A valid mask is posted with a rect covering all of it; for example, 1080 × 1440 gives
     * Rect(0, 0, 1080, 1440). Otherwise a transparent bitmap the size of the original is posted
     * with an empty rect and the include flag off. Without an original, nothing is posted, but the
     * pending flag is still cleared.
     */
    private fun applyMaskToView() {
        if (BitmapUtils.isAvailable(maskBitmap)) {
            val rect = Rect()
            rect.left = 0
            rect.top = 0
            rect.right = maskBitmap?.width ?: 0
            rect.bottom = maskBitmap?.height ?: 0
            mCutoutViw.setIncludeMaskBitmapIn(true)
            mCutoutViw.postMaskBitmap(maskBitmap, rect)
        } else {
            originalBitmap?.let {
                // 没有遮罩时使用与原图同尺寸的空白遮罩
                val emptyMask = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                val rect = Rect()
                mCutoutViw.setIncludeMaskBitmapIn(false)
                mCutoutViw.postMaskBitmap(emptyMask, rect)
            }
        }
        pendingMaskUpdate = false
        refreshUndoRedoState()
    }

    val maskProcessor by lazy {
        MTMaskProcessor()
    }

    fun setResultLiveData(itemChangeLiveData: MediatorLiveData<VelnedorBean>) {
        this.resultLiveData = itemChangeLiveData
    }

    /**
     * The mask is exported only if the view reports it processed the mask, or if the image is an
     * import, and export slot 1 is the result.
     */
    private fun processMaskResult() {

        var resultBitmap: Bitmap? = null
        if (mCutoutViw.getMaskHadDeal() || addType == AddType.IMPORT) {
            val touches = BooleanArray(2)
            val bitmaps = arrayOfNulls<Bitmap>(3)
            mCutoutViw.exportMaskFiles(bitmaps, touches, shrinkToContent)
            resultBitmap = bitmaps[1]
        }

        var area: Bitmap? = null
        resultBitmap?.let {
            area = maskProcessor.maskEmergence(it, it.width, it.height)

            val maskLayer = mCutoutViw.maskBitmap
            // hasManyPixels receives a scratch array sized to the mask's pixel count.
            val hasManyPixels = mCutoutViw.hasManyPixels(maskLayer, IntArray(maskLayer.width * mCutoutViw.maskBitmap.height))
            PugLog.recordLevel1Format(title, "isFullVelnedorColor:${!hasManyPixels}  cando:${mCutoutViw.hasUndoSteps()}")
            // Undo steps with few mask pixels mean the mask was erased. An import then posts a
            // null area with type NONE, while an update becomes DELETE.
            if (mCutoutViw.hasUndoSteps() && !hasManyPixels) {
                if (addType == AddType.IMPORT) {
                    updateVelnedorEnabled()
                    addType = AddType.NONE
                    resultLiveData?.postValue(VelnedorBean(null, maskTag, mCutoutViw.resultPaths, addType))
                    // Returns early, so the reset at the end does not run.
                    pendingMaskUpdate = false
                    return
                } else if (addType == AddType.UPDATA) {
                    addType = AddType.DELETE
                }
            }

            PugLog.recordLevel1Format(title, "isFullVelnedorColor:---postValue")

            resultLiveData?.postValue(
                    VelnedorBean(area, maskTag, mCutoutViw.resultPaths, addType)
            )
        }

        // A bean still reaches the observer when nothing was exported, with a null area and null
        // paths.
        if (area == null) {
            resultLiveData?.postValue(VelnedorBean(null, maskTag, null, addType))
        }

        // Outside shrinkToContent mode, the editor is cleared on the main thread after each
        // export.
        if (!shrinkToContent) {
            BackgroundExecutor.runOnMainThread {
                resetCutout(true)
            }
        } else {
            pendingMaskUpdate = false
        }
    }

    /**
     * Tabs are checked in the order auto, smear, eraser. If no tab is selected, the mode is left
     * unchanged.
     */
    fun applyDrawingModeFromTabs() {
        if (ll_auto.isSelected) {
            mCutoutViw.setDrawingMode(CutoutImgView.DRAWING_MODE.BRUSH)
            mCutoutViw.autoMode = true
        }
        if (ll_smear.isSelected) {
            mCutoutViw.setDrawingMode(CutoutImgView.DRAWING_MODE.BRUSH)
            mCutoutViw.autoMode = false
        }
        if (ll_velnedor.isSelected) {
            mCutoutViw.setDrawingMode(CutoutImgView.DRAWING_MODE.ERASER)
        }
    }

    fun setFromPicker(fromPicker: Boolean) {
        this.fromPicker = fromPicker
    }

    /**
     * Example: a 200 × 100 shape rotated 90°, with shape scale 1.5 and view scale 2, is translated
     * by (-100, -50), rotated, scaled by 3, and then moved to its center mapped into display
     * coordinates.
     */
    private fun computeDragImageMatrix(): Matrix? {
        val dragImageEntity = mClShape.firstDragImageEntity
        dragImageEntity?.let {
            it.mDragImage?.let { dragImage ->
                val matrix = Matrix() //图片移动到中心旋转后的位置
                matrix.setTranslate(-dragImage.width / 2f, -dragImage.height / 2f)
                matrix.postRotate(it.mDragImageDegree, 0f, 0f)

                val centerPoint = it.mDragImageCenterPoint
                //mDragImageScale是形状的缩放，getTotalScale是原图的缩放
                val scale = it.mDragImageScale * mCutoutViw.getTotalScale()
                matrix.postScale(scale, scale, 0f, 0f)

                val displayMatrix = Matrix()
                mCutoutViw.copyDisplayMatrix(displayMatrix)

                val center = floatArrayOf(centerPoint.x, centerPoint.y)
                displayMatrix.mapPoints(center) //将中心点映射到显示坐标
                matrix.postTranslate(center[0], center[1])
                return matrix
            }
        }
        return null
    }

    /**
     * Size in pixels is (5 + penSize × 35) × density, truncated. Example: 0.5 at density 2.75
     * gives 22.5 × 2.75 = 61.875, so 61.
     */
    private fun applyPenSize(penSize: Float) {
        mCutoutViw.apply {
            setPenSize(((5 + (penSize * 35)) * ScreenConfig.density).toInt())
            invalidate()
        }
    }
}
