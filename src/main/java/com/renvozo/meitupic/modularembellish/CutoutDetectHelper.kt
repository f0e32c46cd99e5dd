/*
 * Finds people in a bitmap and fills in the background behind chosen person masks, using a cloud
 * service when the user has agreed to it and on-device models otherwise, with cloud failures
 * falling back to local. detect and detectWithType move to a worker thread, dispatchDetect routes
 * by DETECT_TYPE, and notifyDetectFinished hands one mask to a DetectListener or tells the
 * Callback. Layers live in maskMap, where -1 is a pending slot. Clearing layer flags runs
 * runDetectAndFill, which merges restorable masks, reuses a cached fill or runs one, then calls
 * clearMaskResult.
 */
package com.renvozo.meitupic.modularembellish

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.async.BackgroundExecutor
import app.bitmap.BitmapUtil
import app.file.FileUtils
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.core.cutoutengine.processor.MTMaskProcessor
import com.renvozo.core.mtinstanceseg.MTInstanceSegDetector
import com.renvozo.core.mtportraitinpainting.MTPortraitInpaintingDetector
import com.renvozo.library.analytics.EventType
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.module.ModulePaths
import com.renvozo.meitupic.meltenor.module.ModuleEnum
import com.renvozo.meitupic.modularembellish.zalvaria.ModelDownloadDialog
import com.renvozo.meitupic.modularembellish.beans.MaskLayerItem
import com.renvozo.meitupic.modularembellish.commen.DistinguishHelper
import com.renvozo.pug.core.PugLog
import com.renvozo.util.CutoutCloudAgreementDialog
import com.renvozo.util.StoragePaths
import toast.ToastUtil
import ui.BitmapUtils
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one source image for its lifetime; release sets callback to null, and after that no
 * further Callback events are sent.
 */
class CutoutDetectHelper(
        val sourceBitmap: Bitmap,
        val context: Context,
        callback: Callback?
) {
    /**
     * Captured once from sourceBitmap; localSegmentDetect uses them when it runs on the source
     * rather than on a detect() input.
     */
    private val width = sourceBitmap.width

    private val height = sourceBitmap.height

    /**
     * Per-person masks from the last segmentation; for detect() calls they are merged into one
     * entry before being handed on, otherwise they stay here for the Callback owner to read.
     */
    val resultBitmaps = ArrayList<Bitmap>()

    /**
     * Concurrent because both the main thread and background work read and write it; key -1 is a
     * pending layer, and the selection helpers skip negative ids.
     */
    var maskMap = ConcurrentHashMap<Long, MaskLayerItem>()
        private set

    var callback: Callback? = callback
        private set
    private var selectedMaskId: Long? = null
    /**
     * Set only by ensureModelReady, so that onDownloadComplete can rerun the step that was waiting
     * for a model.
     */
    var detectType = DETECT_TYPE.INITIAL
        private set
    /**
     * 0 until a detection runs, 1 after local segmentation and 2 after a cloud result;
     * mergeMaskResults chooses how to merge by it.
     */
    private var fillMode = 0
    private val modelDownloadDialog: ModelDownloadDialog by lazy {
        ModelDownloadDialog(context)
    }
    private var instanceSegDetector: MTInstanceSegDetector? = null

    val maskProcessor: MTMaskProcessor by lazy {
        MTMaskProcessor()
    }
    private var portraitInpaintingDetector: MTPortraitInpaintingDetector? = null

    /**
     * True while a detect() request is in flight: segmentation then reads inputBitmap instead of
     * sourceBitmap and results go to detectListener; notifyDetectFinished resets it.
     */
    private var useInputBitmap = false
    /**
     * While true, isSelectedMaskActive and clearSelectedMaskFlags return false and no refill
     * starts.
     */
    var pause = false
    private var inputBitmap: Bitmap? = null

    private var detectListener: DetectListener? = null

    var fillResultBitmap: Bitmap? = null
    /**
     * Path of the cached fill image that fillResultBitmap was last loaded from or saved to;
     * refreshFillResult compares it with the path for the current layers.
     */
    private var fillResultPath: String? = null

    /**
     * Scaled copy of the source, built on first use and sent to the cloud for every fill and for
     * detections that are not on a detect() input.
     */
    private val netFillBitmap: Bitmap by lazy {
        DistinguishHelper.scaleBitmap(sourceBitmap)
    }
    //蒙版区域
    private var maskBitmap: Bitmap? = null

    /**
     * Set by release; dispatchDetect, ensureModelReady and notifyDetectFinished stop early once it
     * is true.
     */
    private var released = false

    /** True once a detection has finished and its result was handed on. */
    var isDetectFinished = false
        private set

    /**
     * INITIAL picks cloud or local by the user's cloud agreement; each other value forces one
     * service and one task.
     */
    enum class DETECT_TYPE {
        INITIAL, CLOUD_DETECT, LOCAL_DETECT, CLOUD_FILL, LOCAL_FILL
    }

    @MainThread
    fun detect(inputBitmap: Bitmap, detectListener: DetectListener) {
        detectWithType(inputBitmap, detectListener, DETECT_TYPE.INITIAL)
    }

    @MainThread
    fun detectWithType(inputBitmap: Bitmap, detectListener: DetectListener, detectType: DETECT_TYPE) {
        // Only an explicit LOCAL_DETECT is checked here; the listener gets null right away and no
        // work is queued.
        if(detectType == DETECT_TYPE.LOCAL_DETECT && !isModelUsable(detectType)){
            ToastUtil.showToastWithContext(BaseApplication.getApplication(),BaseApplication.getApplication().getString(R.string.meitu_cutout__no_shape_detected))
            detectListener.onResult(null)
            return
        }
        // LOCAL_DETECT was already rejected above when its model is not usable, so the
        // ensureModelReady call this reaches returns true without showing the download dialog.
        BackgroundExecutor.runInBackground {
            // Written on the worker thread before dispatch, so the whole request runs with this
            // input and listener.
            useInputBitmap = true
            this.inputBitmap = inputBitmap
            this.detectListener = detectListener
            dispatchDetect(detectType)
        }
    }

    /**
     * 开始检测操作
     */
    fun dispatchDetect(detectType: DETECT_TYPE) {
        // Checked on every entry, including fallbacks from failed cloud calls and retries after a
        // download, so a released helper starts nothing new.
        if(released){
            return
        }
        val allowCloudService = CutoutCloudAgreementDialog.isAgreed(BaseApplication.getApplication())
        when {
            detectType == DETECT_TYPE.CLOUD_DETECT || (detectType == DETECT_TYPE.INITIAL && allowCloudService) -> {
                PugLog.recordLevel1Format("CutoutDetectHelper", "onlineSegmentDetect")
                DistinguishHelper.requestHumanMask(
                        if (useInputBitmap) {
                            // A detect() input is scaled again on each call, while the source
                            // reuses the cached netFillBitmap.
                            DistinguishHelper.scaleBitmap(inputBitmap)
                        } else {
                            netFillBitmap
                        }, 6000, 10, object : DistinguishHelper.DistinguishCallback {
                    override fun onSuccess(bitmaps: ArrayList<Bitmap>) {
                        // Marks the masks as cloud results, which makes mergeMaskResults call
                        // maskEmergence with the input bitmap's size.
                        fillMode = 2
                        PugLog.recordLevel1Format("CutoutDetectHelper", "bitmaps:" + bitmaps.size)
                        for (bitmap in bitmaps) {
                            resultBitmaps.add(bitmap)
                        }
                        mergeMaskResults()
                        BackgroundExecutor.runOnMainThread {
                            notifyDetectFinished()
                        }
                    }

                    override fun onFailure(requestTimeout: Boolean, code: Int) {
                        BackgroundExecutor.runOnMainThread {
                            // Code 20003 ends the request with whatever resultBitmaps hold; every
                            // other code falls back to the device, whether or not the request
                            // timed out.
                            if (code == 20003) {
                                notifyDetectFinished()
                            } else {
                                // This fallback reaches ensureModelReady without the usability
                                // check in detectWithType, so the download dialog can appear here.
                                dispatchDetect(DETECT_TYPE.LOCAL_DETECT)
                            }
                        }
                    }
                })
            }
            // INITIAL without cloud agreement also lands here unchecked, so the model gate below
            // may show the download dialog.
            detectType == DETECT_TYPE.LOCAL_DETECT || (detectType == DETECT_TYPE.INITIAL && !allowCloudService) -> {
                // ensureModelReady is @MainThread and may show the download dialog, while
                // detectWithType calls this from a worker thread.
                BackgroundExecutor.runOnMainThread {
                    // When the model is missing this returns false and nothing else runs;
                    // onDownloadComplete later calls dispatchDetect again.
                    if (ensureModelReady(DETECT_TYPE.LOCAL_DETECT)) {
                        BackgroundExecutor.runInBackground {
                            localSegmentDetect()
                            BackgroundExecutor.runOnMainThread {
                                notifyDetectFinished()
                            }
                        }
                    }
                }
            }
            detectType == DETECT_TYPE.CLOUD_FILL -> {
                // No layers means nothing to fill, so the Callback just gets onMaskCleared.
                if(maskMap.isEmpty()){
                    clearMaskResult()
                    return
                }
                PugLog.recordLevel1Format("CutoutDetectHelper", "onlineFillDetect")
                // If runDetectAndFill has not set maskBitmap, nothing is sent and no Callback
                // fires.
                maskBitmap?.let { mask ->
                    DistinguishHelper.inpaintPortrait(netFillBitmap, mask, object : DistinguishHelper.DistinguishCallback {
                        override fun onSuccess(bitmaps: ArrayList<Bitmap>) {
                            if (bitmaps.isNotEmpty()) {
                                val filledBitmap = bitmaps[0]
                                // Saved under the path for the current layers, so a later
                                // runDetectAndFill with the same restorable set loads it from
                                // cache.
                                saveFillResult(filledBitmap)
                            }
                            BackgroundExecutor.runOnMainThread {
                                if (bitmaps.isNotEmpty()) {
                                    fillResultBitmap = bitmaps[0]
                                    clearMaskResult()
                                } else {
                                    // An empty cloud answer is treated like a failure and filled
                                    // on the device.
                                    dispatchDetect(DETECT_TYPE.LOCAL_FILL)
                                }
                            }
                        }

                        override fun onFailure(requestTimeout: Boolean, code: Int) {
                            BackgroundExecutor.runOnMainThread {
                                dispatchDetect(DETECT_TYPE.LOCAL_FILL)
                            }
                        }
                    })
                }
            }
            detectType == DETECT_TYPE.LOCAL_FILL -> {
                if(maskMap.isEmpty()){
                    clearMaskResult()
                    return
                }
                BackgroundExecutor.runOnMainThread {
                    if(ensureModelReady(DETECT_TYPE.LOCAL_FILL)){
                        BackgroundExecutor.runInBackground {
                            localFillDetect()
                            BackgroundExecutor.runOnMainThread {
                                // clearMaskResult also marks the end of a fill: it drops the
                                // merged mask and calls onMaskCleared after fillResultBitmap is
                                // set.
                                clearMaskResult()
                            }
                        }
                    }
                }
            }
        }
    }


    /**当前选中 item，可能在某些场景下为null**/
    val selectedMask: MaskLayerItem?
        get() = selectedMaskId?.let { maskMap[it] }

    /**当前选中图层是否已移动**/
    val isSelectedMaskEnabled: Boolean
        get() = selectedMaskId?.let { id ->
            if (id < 0) {
                // Negative ids, such as the -1 pending slot, never count as moved.
                false
            } else {
                maskMap[id]?.hasMoved
            }
        } ?: false

    fun scheduleClearFillCache() {
        BackgroundExecutor.runInBackground {
            clearFillCache()
        }
    }

    fun clearSelection() {
        selectedMaskId = null
    }

    fun setLimitMasks(limitMaskList: ArrayList<Bitmap>) {
        for ((index, bitmap) in limitMaskList.withIndex()) {
            // Keys are the list positions 0, 1 and so on, replacing any layers already stored
            // under those ids.
            maskMap[index.toLong()] = MaskLayerItem(bitmap)
        }
    }

    fun setSelectedMaskId(newId: Long?) {
        selectedMaskId = newId
        // A pending layer at -1 is moved under the new id, replacing whatever was there; with no
        // pending layer only the selection changes.
        if (maskMap[-1L] != null && newId != null) {
            maskMap[newId] = maskMap.remove(-1L) as MaskLayerItem
        }
    }

    fun setPendingMask(maskLayerItem: MaskLayerItem) {
        // Overwrites any earlier pending layer; it becomes a real layer only when
        // setSelectedMaskId is called with a non-null id.
        maskMap[-1] = maskLayerItem
    }

    /**选中图层是否可应用效果**/
    @MainThread
    fun isSelectedMaskActive(): Boolean {
        return if (pause) {
            false
        } else {
            // A null selection or a missing layer gives false.
            selectedMaskId?.let { maskMap[it]?.canDrawGrid() } ?: false
        }
    }

    fun switchSelectedMaskMode(needFill: Boolean) {
        // Fill mode clears hasMoved and sets needFilledAndGrid, the other mode does the reverse;
        // the pending slot and other negative ids are left alone.
        selectedMaskId?.let { id ->
            if (id >= 0) {
                maskMap[id]?.let {
                    if (needFill) {
                        it.hasMoved = false
                        it.needFilledAndGrid = true
                    } else {
                        it.hasMoved = true
                        it.needFilledAndGrid = false
                    }
                }
            }
        }
    }

    fun replaceSelectedMask(newBitmap: Bitmap, applyNow: Boolean) {
        selectedMaskId?.let { id ->
            val oldItem = maskMap[id]
            // The old layer stays in maskMap, only hidden, until the pending item is moved over
            // its id.
            oldItem?.setHidden(true)
            val tempItem =
                    MaskLayerItem(newBitmap)
            // Reuses the old layer's saved identifier and path when both are set, so the new item
            // points at the same storage.
            copyMaskAttributes(tempItem)
            if (applyNow) {
                // Overrides the originalLayer value just copied by copyMaskAttributes.
                tempItem.originalLayer = false
            } else {
                oldItem?.let {
                    tempItem.needFilledAndGrid = it.needFilledAndGrid
                    tempItem.originalLayer = it.originalLayer
                    tempItem.hasDeleted = it.hasDeleted
                    tempItem.hasMoved = it.hasMoved
                    // Flags are copied from the old layer and the item is marked dirty before
                    // saveBitmap is called.
                    tempItem.dirty = true
                }
                tempItem.saveBitmap(false)
            }
            // Goes to the pending slot, not the selected id; setSelectedMaskId moves it into
            // place.
            maskMap[-1] = tempItem
        }
    }

    fun copyMaskAttributes(newItem: MaskLayerItem) {
        selectedMaskId?.let { id ->
            val oldItem = maskMap[id]
            // Identifier and path must both be non-empty, otherwise newItem keeps its own values,
            // originalLayer included.
            if (oldItem != null && !oldItem.savedIdentifier.isNullOrEmpty() && !oldItem.path.isNullOrEmpty()) {
                newItem.savedIdentifier = oldItem.savedIdentifier
                newItem.path = oldItem.path
                newItem.originalLayer = oldItem.originalLayer
            }
        }
    }

    /** Works the filled-in background out again for the areas as they now stand. */
    fun refreshDetect() {
        BackgroundExecutor.runInBackground {
            // runDetectAndFill throws when no layer can be restored, so it only starts when at
            // least one can.
            if (maskMap.values.any { it.canRestore() }) {
                runDetectAndFill()
            }
        }
    }

    fun refreshFillResult() {
        val newPath: String = getFillResultPath()
        // The path encodes which layers are restorable, so a different path means the cached fill
        // no longer matches; the reload result is ignored, and a miss leaves fillResultPath null.
        if (newPath != fillResultPath) {
            PugLog.recordLevel1Format("CutoutDetectHelper", "updateFillResultImage newPath $newPath oldPath $fillResultPath")
            loadFillResultFromCache()
        }
    }

    fun resetMaskAt(index: Int) {
        if (index >= 0) {
            maskMap[index.toLong()]?.markMoved()
        }
    }

    /**选中图层重置**/
    fun resetSelectedMask(): Boolean {
        // Null or negative selections, including the pending slot, are not reset and return false.
        return if (selectedMaskId == null || selectedMaskId!! < 0) {
            false
        } else {
            // Returns what clearSelectedMaskFlags returns, so true means a refill was started.
            maskMap[selectedMaskId!!]?.markMoved()
            clearSelectedMaskFlags()
        }
    }


    fun deselectMask(deleting: Boolean) {
        if (!deleting) {
            selectedMaskId?.let {
                // Only a kept layer is confirmed and has flags cleared; deleting skips both, and
                // the selection is cleared either way.
                maskMap[it]?.confirmed = true
                clearSelectedMaskFlags()
            }
        }
        clearSelection()
    }

    /**清除图层标志位，有变化时重新填充**/
    @MainThread
    fun clearSelectedMaskFlags(): Boolean {
        return if (pause) {
            false
        } else {
            var result = false
            // Every layer that passes canApplyMask is changed, not just the selected one.
            for ((_, value) in maskMap) {
                if (value.canApplyMask()) {
                    value.needFilledAndGrid = false
                    result = true
                }
            }
            if (result) {
                callback?.onMaskStateChanged()
                BackgroundExecutor.runInBackground {
                    // Starts the refill without the canRestore check that refreshDetect makes
                    // before runDetectAndFill.
                    runDetectAndFill()
                }
            }
            result
        }
    }

    /**
     * 合并蒙版后优先读取缓存，否则走云端或本地填充
     */
    @WorkerThread
    fun runDetectAndFill() {
        // Built first because both the fill paths and the cache key depend on the current layers.
        maskBitmap = overlayMasks()
        // On a cache hit fillResultBitmap is already set by loadFillResultFromCache, and
        // clearMaskResult signals it on the main thread.
        if (loadFillResultFromCache()) {
            BackgroundExecutor.runOnMainThread {
                clearMaskResult()
            }
        } else {
            val allowCloudService = CutoutCloudAgreementDialog.isAgreed(BaseApplication.getApplication())
            PugLog.recordLevel1Format("CutoutDetectHelper", "allowCloudService:$allowCloudService")
            if (allowCloudService) {
                dispatchDetect(DETECT_TYPE.CLOUD_FILL)
            } else {
                dispatchDetect(DETECT_TYPE.LOCAL_FILL)
            }
        }
    }

    private fun clearMaskResult() {
        // Fill paths read maskBitmap, so dropping it here ends the current fill round.
        maskBitmap = null
        callback?.onMaskCleared()
    }

    @WorkerThread
    private fun overlayMasks(): Bitmap {
        val maskBitmaps = arrayListOf<Bitmap>()
        // Only layers that pass canRestore and whose bitmap loads are merged.
        maskMap.forEach { (_, v) ->
            if (v.canRestore()) {
                v.loadBitmap()?.let {
                    maskBitmaps.add(it)
                }
            }
        }
        if (maskBitmaps.isEmpty()) {
            // No mask to merge is an error; refreshDetect avoids it by checking canRestore first.
            throw IllegalArgumentException("逻辑错误")
        } else {
            // One mask is returned as is; two or more are merged by maskOverlay.
            return if (maskBitmaps.size == 1) {
                maskBitmaps[0]
            } else {
                maskProcessor.maskOverlay(maskBitmaps.toTypedArray())
            }
        }
    }

    @WorkerThread
    fun localFillDetect() {
        PugLog.recordLevel1Format("CutoutDetectHelper","localFillDetect")
        if (!BitmapUtil.isValid(sourceBitmap)) {
            throw IllegalArgumentException("mask error")
        }
        maskBitmap?.let { mask ->
            initPortraitInpainting()
            val bitmapWidth = sourceBitmap.width
            val bitmapHeight = sourceBitmap.height
            // The source and mask must share one size, so any mismatch stops here with an
            // exception.
            if (mask.width != bitmapWidth || mask.height != bitmapHeight) {
                throw IllegalArgumentException("bitmap size error")
            }
            // Four bytes per ARGB_8888 pixel: a 1000 by 800 image needs 3,200,000 bytes. The mask
            // buffer uses the same count, so the mask is expected at four bytes per pixel too.
            val bpre = ByteBuffer.allocateDirect(bitmapWidth * bitmapHeight * 4)
            sourceBitmap.copyPixelsToBuffer(bpre)
            val mBuffer = ByteBuffer.allocateDirect(mask.width * mask.height * 4)
            mask.copyPixelsToBuffer(mBuffer)
            val bytes = portraitInpaintingDetector?.Run(bpre.array(), mBuffer.array(), bitmapWidth, bitmapHeight, true)
            // The returned bytes are read back as ARGB_8888 at the source size.
            val filledBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            filledBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
            // Cached as JPEG under the current layer path before it is published in
            // fillResultBitmap.
            saveFillResult(filledBitmap)
            fillResultBitmap = filledBitmap
        }
    }

    private fun loadFillResultFromCache(): Boolean {
        val path = getFillResultPath()
        // A missing file and an undecodable file both count as a miss and clear fillResultPath.
        return if (FileUtils.fileExists(path)) {
            val bitmap = BitmapFactory.decodeFile(path)
            if (BitmapUtil.isValid(bitmap)) {
                fillResultPath = path
                fillResultBitmap = bitmap
                true
            } else {
                fillResultPath = null
                false
            }
        } else {
            fillResultPath = null
            false
        }
    }

    private fun saveFillResult(bitmap: Bitmap) {
        if (BitmapUtil.isValid(bitmap)) {
            // fillResultPath is set to the path being written; invalid bitmaps are neither saved
            // nor recorded.
            BitmapUtils.saveBitmap(bitmap, getFillResultPath().also { fillResultPath = it }, Bitmap.CompressFormat.JPEG)
        }
    }

    /**
     * 拼接结果，获取到一起 并且拼接为一张图片在显示
     * 这里也会做一次拼接
     */
    private fun mergeMaskResults() {
        // Only detect() requests are merged; otherwise the separate masks stay for the Callback
        // owner.
        if (useInputBitmap && resultBitmaps.isNotEmpty()) {
            val mergeMaskBitmap = maskProcessor.maskOverlay(resultBitmaps.toTypedArray())
            resultBitmaps.clear()
            //mask拼接
            if (fillMode == 2) {
                inputBitmap?.let {
                    val overlayBitmap = maskProcessor.maskEmergence(mergeMaskBitmap, it.width, it.height)
                    resultBitmaps.add(overlayBitmap)
                }
            } else {
                resultBitmaps.add(mergeMaskBitmap)
            }
        }
    }

    @MainThread
    private fun ensureModelReady(type: DETECT_TYPE): Boolean {
        // Returns true at once when the model for this step is present; otherwise it records the
        // step, shows the dialog and returns false, and the caller does nothing more.
        if (!isModelUsable(type)) {
            detectType = type
            callback?.onDownloadStart()
            // onDownloadStart has already fired by this point, even for a released helper.
            if (released) {
                return false
            }
            modelDownloadDialog.apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                setTexts(R.string.meitu_app__coutout_model_download_title,
                        R.string.meitu_app__coutout_model_download_msg)
                EventReporter.onEvent("sucai_downloadtips_show", "位置", "抠图", EventType.AUTO)
                // Six modules are requested together, while isModelUsable checks only one of them
                // for each step.
                setDownloadParams(arrayOf(ModuleEnum.MODULE_PIC_PERSON_MODEL_V2, ModuleEnum.MODULE_PIC_FILL_MODEL_V1,
                        ModuleEnum.MODULE_CUTOUT_CSKETCH__MODEL_V1, ModuleEnum.MODULE_CUTOUT_FACE_DETECT__MODEL_V1,
                        ModuleEnum.MODULE_CUTOUT_SEGMENT_DETECT_HAIR__MODEL_V1, ModuleEnum.MODULE_CUTOUT_SEGMENT_DETECT_BODY__MODEL_V1), object : ModelDownloadDialog.DownloadDialogListener {
                    // Keeps a failed download from running the step, and keeps one listener from
                    // running it twice.
                    private var cancel = false
                    override fun onDownloadFailed() {
                        PugLog.recordLevel1Format("CutoutDetectHelper","LocalDetectModel onDownloadFailed")
                        cancel = true
                    }

                    override fun onDownloadClicked() {
                        PugLog.recordLevel1Format("CutoutDetectHelper","LocalDetectModel onClickDownload")
                        // Clicking download again after a failure clears the flag so a later
                        // completion can proceed.
                        cancel = false
                        EventReporter.onEvent("sucai_download_click", "位置", "抠图")
                    }

                    override fun onDownloadComplete(finish: Boolean) {
                        PugLog.recordLevel1Format("CutoutDetectHelper","LocalDetectModel onDownloadSuccess")
                        // Reruns the step stored in detectType, then blocks further completions
                        // for this listener.
                        if (!cancel && finish) {
                            callback?.onMaskStateChanged()
                            dispatchDetect(detectType)
                            cancel = true
                        }
                    }

                    override fun onCanceled() {
                        cancel = true
                        // A waiting detect() caller still gets onResult, with the first of
                        // resultBitmaps or null, so it is not left waiting.
                        if (useInputBitmap) {
                            notifyDetectFinished()
                        } else {
                            callback?.onDetectCancelled()
                        }
                    }
                })
            }
            modelDownloadDialog.show()
            return false
        }
        return true
    }

    private fun isModelUsable(type: DETECT_TYPE): Boolean {
        // Only the two local steps map to a module; cloud and INITIAL types count as not usable.
        return when (type) {
            DETECT_TYPE.LOCAL_DETECT -> {
                ModuleEnum.MODULE_PIC_PERSON_MODEL_V2.isUsable()
            }
            DETECT_TYPE.LOCAL_FILL -> {
                ModuleEnum.MODULE_PIC_FILL_MODEL_V1.isUsable()
            }
            else -> false
        }
    }

    private fun initInstanceSeg() {
        // Created once; a failed Init shows a toast but keeps the detector, so Init is not tried
        // again.
        if (instanceSegDetector == null) {
            val dir: String = ModulePaths.rootPath + File.separator
            val _BACKBONE_PATH = dir + "InstanceSeg_backone.manis"
            val _D_NET_B_PATH = dir + "InstanceSeg_detectionB.manis"
            val _D_NET_A_PATH = dir + "InstanceSeg_detectionA.manis"
            val _MASK_NET_PATH = dir + "InstanceSeg_mask.manis"
            instanceSegDetector = MTInstanceSegDetector()
            val result = instanceSegDetector!!.Init(_BACKBONE_PATH, _D_NET_B_PATH, _D_NET_A_PATH, _MASK_NET_PATH, null)
            if (result == null || result != 0) {
                ToastUtil.showShortToast("分割库初始化失败")
            }
        }
    }

    @WorkerThread
    fun localSegmentDetect() {
        PugLog.recordLevel1Format("CutoutDetectHelper","localSegmentDetect")
        initInstanceSeg()

        var useWidth = width
        var useHeight = height
        val bmp_buffer: ByteBuffer
        var segbitmap: Bitmap? = sourceBitmap
        if (useInputBitmap) {
            segbitmap = inputBitmap
            useWidth = segbitmap?.width ?: 0
            useHeight = segbitmap?.height ?: 0
        }
        // Sized from byteCount and passed with a row stride of width times 4, so the bitmap is
        // expected at four bytes per pixel.
        bmp_buffer = ByteBuffer.allocateDirect(segbitmap?.byteCount ?: 0)
        segbitmap?.copyPixelsToBuffer(bmp_buffer)

        val output = instanceSegDetector!!.Run(bmp_buffer.array(), useWidth, useHeight, useWidth * 4, 1)
        val human_count = output.iSize
        // Every output channel takes the incoming alpha: a mask value of 200 becomes red, green,
        // blue and alpha all at 200.
        val cf = ColorMatrixColorFilter(floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        paint.colorFilter = cf
        // Earlier results are dropped so each run reports only its own people.
        resultBitmaps.clear()
        fillMode = 1
        for (j in 0 until human_count) {
            val out_mask_buffer = output.mask_info[j].mask
            val out_mask_bitmap: Bitmap =
                    Bitmap.createBitmap(output.mask_info[j].iWidth, output.mask_info[j].iHeight, Bitmap.Config.ALPHA_8)
            out_mask_bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(out_mask_buffer))
            // Each person's ALPHA_8 mask is drawn unscaled at the top left of a full-size ARGB
            // canvas.
            val resultBitmap = Bitmap.createBitmap(useWidth, useHeight, Bitmap.Config.ARGB_8888)
            val cv = Canvas(resultBitmap)
            cv.drawBitmap(out_mask_bitmap, 0F, 0F, paint)
            resultBitmaps.add(resultBitmap)
        }
        bmp_buffer.clear()

        //拼接多个返回mask
        mergeMaskResults()
    }

    /**
     * 获取本地保存路径名称
     */
    fun getFillResultPath(): String {
        var finalId = StoragePaths.getCutoutCacheDir() + File.separator + "fillCache"
        // Each restorable key is appended with an x, in map iteration order: restorable layers 0
        // and 2 give fillCache0x2x.
        for ((key, value) in maskMap) {
            if (value.canRestore()) {
                finalId += "${key}x"
            }
        }
        PugLog.recordLevel1Format("CutoutDetectHelper", "getFillEffectImageSavePath $finalId")
        return finalId
    }

    /**
     * 收集可见的mask
     */
    @WorkerThread
    fun collectVisibleMaskBitmaps(): ArrayList<Bitmap> {
        val visibleBitmaps = arrayListOf<Bitmap>()
        maskMap.forEach { (_, v) ->
            if (v.canDrawGrid()) {
                v.loadBitmap()?.let {
                    visibleBitmaps.add(it)
                }
            }
        }
        return visibleBitmaps
    }

    fun clearFillCache() {
        FileUtils.deleteExceptImages(StoragePaths.getCutoutCacheDir())
    }

    fun release() {
        // The callback is dropped first so no further events reach the owner; native detectors are
        // released and the cache is cleared off the main thread.
        callback = null
        released = true
        instanceSegDetector?.Release()
        portraitInpaintingDetector?.release()
        resultBitmaps.clear()
        scheduleClearFillCache()
    }

    private fun initPortraitInpainting() {
        if (portraitInpaintingDetector == null) {
            portraitInpaintingDetector = MTPortraitInpaintingDetector()
            val dir = ModulePaths.rootPath + File.separator
            val _MANIS_PATH = dir + "portrait_inpainting.manis"
            val result = portraitInpaintingDetector?.Init(_MANIS_PATH, null)
            if (result == null || result != 0) {
                ToastUtil.showShortToast("填充库初始化失败")
            }
        }
    }

    @SuppressLint("HashMapInitialCapacity")
    private fun notifyDetectFinished() {
        if(released){
            return
        }
        isDetectFinished = true
        // For detect() calls the first result goes to the listener, and the request state is reset
        // so the next call starts empty.
        if (useInputBitmap) {
            val mask = if (resultBitmaps.isNotEmpty()) resultBitmaps[0] else null
            detectListener?.onResult(mask)
            resultBitmaps.clear()
            useInputBitmap = false
            detectListener = null
        } else {
            callback?.onDetectFinished()
        }
    }

    /**
     * Receives the merged mask of one detect() request, or null when nothing was found, the model
     * check failed or the download was cancelled.
     */
    interface DetectListener {
        fun onResult(resultBitmap: Bitmap?)
    }

    /**
     * Events for work not started through detect(): finished detection, cancelled download, layer
     * state changes, the end of a fill round and download start.
     */
    interface Callback {
        fun onDetectFinished()
        fun onDetectCancelled()
        fun onMaskStateChanged()
        fun onMaskCleared()
        fun onDownloadStart()
    }


}
