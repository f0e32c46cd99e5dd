/*
 * Bridges the cutout editor's menus and undo history to one MTCutoutEffect. A pick copies the
 * current CutoutData, records an old/new pair through record, brings current in line and calls the
 * matching engine setter. The engine is initialized only after the video helper's player reports
 * onReady. Its results come back asynchronously through the delegate overrides, which mostly
 * update currentLayer or ask for all layers again, so layers follows the engine. View work goes to
 * the main thread through onMain. Layer masks and theme paths are cached by id so that history
 * steps can rebuild deleted layers and themes.
 */
package com.renvozo.meitupic.modularembellish

import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import app.async.BackgroundExecutor
import app.callback4.CutoutController
import com.renvozo.core.cutoutengine.MTCutoutCommonInfo
import com.renvozo.core.cutoutengine.MTCutoutDelegate
import com.renvozo.core.cutoutengine.MTCutoutEffect
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutConfigInputType
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutFillImageType
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutLayerBaseType
import com.renvozo.core.cutoutengine.MTCutoutEffectInterDefine.CutoutLayerType
import com.renvozo.core.cutoutengine.MTCutoutLayerInfo
import com.renvozo.image_process.ImageProcessProcedure
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.modularembellish.beans.CutoutAction
import com.renvozo.meitupic.modularembellish.beans.CutoutData
import com.renvozo.pug.core.PugLog
import toast.ToastUtil
import ui.BitmapUtils

/**
 * The cutout editor's core: hands the editor's picks (filter, stroke, background, theme, new and
 * changed areas) to the cutout engine, which draws through the video helper's player, keeps each
 * step in the undo history and applies the steps the history hands back. The engine answers on its
 * GL thread through the MTCutoutDelegate callbacks.
 */
class CutoutEffectHelper(
        private val sourceBitmap: Bitmap,
        private val videoHelper: CutoutVideoHelper,
        val detectHelper: CutoutDetectHelper,
        val activity: IMGCutoutActivity,
        private val procedure: ImageProcessProcedure,
        private val viewModel: CutoutViewModel,
        private val videoContainer: ViewGroup,
        private val controller: CutoutController,
        private val showAreaGuide: Boolean
) : MTCutoutDelegate, CutoutHistoryManager.HistoryCallback {

    companion object {
        private const val TAG = "CutoutEffectHelper"

        /** Longest edge the editor works on; a bigger picture is scaled down to it. */
        const val maxEdgeSize = 1280

        /** At most this many areas (body layers) at once. */
        private const val MAX_LAYERS = 5

        /** Topic of the materials used, shared with the result; empty for none. */
        @JvmStatic
        var topicScheme: String = ""
    }

    val effect = MTCutoutEffect()
    val actionHandler = CutoutHistoryManager(this, this)

    /** The selected layer, as the engine last reported it. */
    var currentLayer: MTCutoutLayerInfo? = null
        private set
    /**
     * The last full layer list from the engine, replaced as a whole in
     * completeWithGetAllLayersInfo. copyOf snapshots it into every history entry, so an entry
     * holds the layers as they were when it was recorded.
     */
    private var layers = ArrayList<MTCutoutLayerInfo>()
    /** The mask of each layer, by layer id, for bringing a deleted layer back. */
    private val layerMasks = HashMap<Long, Bitmap>()
    /** The config path of each theme effect, by effect id, for the history's theme steps. */
    private val themePaths = HashMap<Long, String>()
    /**
     * Mask of an area being added, held until completeWithAddNewMaskPhoto reports the new layer's
     * id, then filed in layerMasks and cleared. When several detected masks are added at once,
     * only the first is held.
     */
    private var pendingMask: Bitmap? = null
    /**
     * The state as last applied. It goes into a history entry uncopied only where it is replaced
     * by next right after, so later in-place writes land on the new object.
     */
    private var current = CutoutData()
    private var stage = 1
    /**
     * Set through setMaskFlag and consumed once by tryRecoverCache.
     */
    private var maskFlag = false
    /**
     * Set by every recorded step and cleared when the engine returns a result image.
     */
    private var changedSinceSave = false
    /**
     * Once true, onMain drops queued engine answers and accept refuses history actions.
     */
    private var released = false

    /** The result pictures the engine hands back on save. */
    val resultBitmaps = ArrayList<Bitmap>()

    /** Saving the selected area as a sticker: the engine hands its image back. */
    val listener = StickerSaver()

    /**
     * stickerBitmap stays null until completeWithGetBodyEffectImage stores the engine's image.
     * prepareSticker clears it, so a reader sees null until a fresh image arrives.
     */
    inner class StickerSaver {
        /** The picture the sticker is cut from. */
        var stickerMaskPath: Bitmap? = null
            private set
        var stickerBitmap: Bitmap? = null

        fun prepareSticker() {
            stickerBitmap = null
            stickerMaskPath = sourceBitmap
        }
    }

    val isUndoAvailable: Boolean
        get() = actionHandler.canUndo()

    /** The number of areas (body layers). */
    val layerCount: Int
        get() = layers.count { it.layerType == CutoutLayerType.CutoutLayerType_BODY }

    fun setStage(stage: Int) {
        this.stage = stage
    }

    /**
     * With checkHistory, steps left to undo also count. After a save, changedSinceSave is false,
     * but this still returns true while the history can undo.
     */
    fun hasUnsavedChange(checkHistory: Boolean): Boolean = changedSinceSave || (checkHistory && isUndoAvailable)

    /** Starts the player with the engine drawing on it; the engine starts once the player is built. */
    fun registerVideoCallback() {
        // The engine needs the player's editor, so initialization waits for onReady. If getEditor
        // is null at that point, that onReady does nothing.
        videoHelper.setupEditor(object : CutoutVideoHelper.PlayerCallback {
            override fun onReady() {
                val editor = videoHelper.getEditor() ?: return
                // The engine gets the working edge limit, the app's files directory and the layer
                // limit. Its completeWithInit answer then sets up the picture and masks.
                effect.initialize(this@CutoutEffectHelper, editor, activity, false, maxEdgeSize,
                        activity.filesDir.absolutePath, MAX_LAYERS)
            }

            override fun complete() {
                controller.show()
            }
        }, effect)
    }

    /** True (with a toast when asked) when no further area can be added. */
    fun checkCopyLimit(showToast: Boolean, isNewArea: Boolean): Boolean {
        // Counts body layers from the last reported list only. With MAX_LAYERS of 5, four areas
        // give false and five give true.
        val limited = layerCount >= MAX_LAYERS
        if (limited && showToast) {
            ToastUtil.showToastWithContext(activity, activity.getString(R.string.cutout_img_layer_limit_toast))
        }
        return limited
    }

    /** True when an area is selected; else, when asked, a toast says to pick one. */
    fun checkBodyLayerSelected(showToast: Boolean): Boolean {
        // Asks the engine directly rather than trusting currentLayer, which lags behind its
        // answers.
        val selected = effect.hasLayerSelect()
        if (!selected && showToast) {
            ToastUtil.showToastWithContext(activity, activity.getString(R.string.cutout_img_select_area_toast))
        }
        return selected
    }

    // ---- the menus' picks ----

    fun applyFilterEntity(entity: CutoutImgMaterialEntity) {
        // A negative alpha falls back to 50, which reaches the engine as 0.5. The old state is
        // copied before next is built, so the entry's two sides differ.
        val next = copyOf(current).apply {
            filterId = CutoutAction.getMaterialIdOrNone(entity)
            filterAlpha = if (entity.alpha >= 0) entity.alpha else 50
            effectPath = if (entity.isNoneMaterial) null else configPath(entity)
        }
        record(CutoutAction.createType2(copyOf(current), next))
        // An id of -1 clears the filter. Otherwise next's path, alpha and id are written into
        // current and sent to the engine.
        if (next.filterId == -1L) resetFilter() else applyFilter(next.effectPath, next.filterAlpha, next.filterId)
    }

    fun applyFilter(path: String?, alpha: Int, filterId: Long) {
        current.filterId = filterId
        current.filterAlpha = alpha
        current.effectPath = path
        // Percent to fraction: an alpha of 80 becomes 0.8. A null path is sent as an empty string.
        effect.setFilterConfigurations(path ?: "", alpha / 100f)
    }

    /**
     * filterAlpha is left as it was, so a later filter without its own alpha is not involved; only
     * id and path are cleared.
     */
    fun resetFilter() {
        current.filterId = -1
        current.effectPath = null
        effect.setFilterConfigurations("", 0f)
    }

    fun applyStrokeEntity(entity: CutoutImgMaterialEntity) {
        val next = copyOf(current).apply {
            strokeId = CutoutAction.getMaterialIdOrNone(entity)
            strokeColor = entity.colorValue
            strokeThickness = entity.thickness
            effectPath = if (entity.isNoneMaterial) null else configPath(entity)
        }
        val action = CutoutAction.createType4(copyOf(current), next)
        record(action)
        applyStrokeData(next)
    }

    fun applyStrokeData(data: CutoutData?) {
        data ?: return
        current.strokeId = data.strokeId
        current.strokeColor = data.strokeColor
        current.strokeThickness = data.strokeThickness
        // A stroke id of -1 sends an empty path. Thickness below 0 is clamped to 0. The colour is
        // split into 0..1 channels: 0xFFFF8000 gives 1.0, about 0.502 and 0.
        effect.setStrokeConfiguration(if (data.strokeId == -1L) "" else data.effectPath ?: "",
                data.strokeThickness.coerceAtLeast(0).toFloat(), Color.red(data.strokeColor) / 255f,
                Color.green(data.strokeColor) / 255f, Color.blue(data.strokeColor) / 255f)
    }

    fun applyBgMaterial(entity: CutoutImgMaterialEntity) {
        val next = copyOf(current).apply {
            backgroundId = CutoutAction.getMaterialIdOrNone(entity)
            backgroundColor = entity.colorValue
        }
        // current goes in as the old state uncopied and is replaced by next on the following line.
        record(CutoutAction.createType3(current, next))
        current = next
        // The none check comes first, then plain colour; anything else is treated as a material
        // with a config file.
        when {
            entity.isNoneMaterial -> effect.setBgConfigurations(CutoutConfigInputType.CutoutConfigInputType_Origin, null, 0f, 0f, 0f, null)
            entity.isColorEntity -> setColorBackground(entity.colorValue)
            else -> effect.setBgConfigurations(CutoutConfigInputType.CutoutConfigInputType_Materail, configPath(entity), 0f, 0f, 0f, null)
        }
    }

    fun applyCustomBgPath(path: String) {
        // The picture is loaded at the source's size. If loading fails, nothing is recorded or
        // sent.
        val picture = BitmapUtils.loadBitmap(path, sourceBitmap.width, sourceBitmap.height) ?: return
        // backgroundId -2 marks a background taken from a custom picture.
        val next = copyOf(current).apply { backgroundId = -2 }
        record(CutoutAction.createType3(current, next))
        current = next
        effect.setBgConfigurations(CutoutConfigInputType.CutoutConfigInputType_Custom, null, 0f, 0f, 0f, picture)
    }

    private fun setColorBackground(color: Int) {
        effect.setBgConfigurations(CutoutConfigInputType.CutoutConfigInputType_Color, null,
                Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, null)
    }

    /** Puts the filled-in picture (the persons removed) behind the areas, or takes it away. */
    fun fillBackground(fill: Boolean) {
        val filled = detectHelper.fillResultBitmap
        // With fill off, or with no filled result yet, the original picture is sent back as the
        // fill image.
        if (fill && filled != null) {
            effect.setFillBGImage(filled, CutoutFillImageType.CutoutFillImageType_Local)
        } else {
            effect.setFillBGImage(sourceBitmap, CutoutFillImageType.CutoutFillImageType_Unknown)
        }
    }

    /** A theme (one-tap combination of effects). */
    fun applyFilterMaterial(entity: CutoutImgMaterialEntity) {
        val next = copyOf(current).apply { combineEffectId = CutoutAction.getMaterialIdOrNone(entity) }
        record(CutoutAction.createType10(current, next))
        current = next
        val path = if (entity.isNoneMaterial) "" else configPath(entity)
        // The path is kept by theme id, so that onCutoutDataRestored can resend it on undo or
        // redo. A none theme is stored as an empty path.
        themePaths[next.combineEffectId] = path
        effect.setCombinationConfigurations(path)
    }

    /** One effect of a multi-effect theme. */
    fun applyCombination(effectId: Long, configPath: String) {
        val next = copyOf(current).apply { combineEffectId = effectId }
        themePaths[effectId] = configPath
        record(CutoutAction.createType10(current, next))
        current = next
        effect.setCombinationConfigurations(configPath)
    }

    // ---- areas ----

    fun addMaskPhoto(mask: Bitmap?) {
        mask ?: return
        // Set before the engine call so the add callback can file this mask under the new layer's
        // id. The entry's two states are equal copies, since adding changes layers, not settings.
        pendingMask = mask
        record(CutoutAction.createType1(copyOf(current), copyOf(current)))
        effect.addNewMaskPhoto(arrayListOf(mask))
    }

    fun resetMaskPhoto(mask: Bitmap?) {
        mask ?: return
        // The old state carries the selected layer, so the history knows which layer's mask was
        // replaced.
        record(CutoutAction.createType12(copyOf(current).also { it.layerInfo = currentLayer }, copyOf(current)))
        effect.resetMaskPhoto(mask)
    }

    /** An area cut from another picture (at path): the mask says what of it is kept. */
    fun addCustomMaskPhoto(path: String, mask: Bitmap?) {
        mask ?: return
        // The picture is loaded at the mask's size. If either is missing, nothing is recorded and
        // pendingMask keeps its earlier value.
        val picture = BitmapUtils.loadBitmap(path, mask.width, mask.height) ?: return
        pendingMask = mask
        record(CutoutAction.createType1(copyOf(current), copyOf(current)))
        effect.addNewMaskPhoto(arrayListOf(mask), picture, path, CutoutLayerBaseType.CutoutLayer_CUSTOM)
    }

    fun deleteLayer() {
        val layer = currentLayer ?: return
        // Both sides carry the deleted layer, so undo can bring it back through its cached mask.
        record(CutoutAction.createType6(copyOf(current).also { it.layerInfo = layer }, copyOf(current).also { it.layerInfo = layer }))
        effect.deleteLayer()
    }

    fun deleteCurrentLayer() {
        // Deletes through the engine without a history entry.
        effect.deleteLayer()
    }

    fun flipLayer() {
        val layer = currentLayer ?: return
        // Toggles the layer's own status object when it has one, else a fresh one. Flipping twice
        // restores the layer. No history entry is made here.
        val status = layer.commonStatus ?: MTCutoutCommonInfo()
        status.isFlip = !status.isFlip
        effect.commonOperatorLayer(status)
    }

    /** A flipped custom area keeps its mask; only a photo area's mask is worked out again. */
    fun needsMaskResetStatic(): Boolean = currentLayer?.baseType == CutoutLayerBaseType.CutoutLayer_CUSTOM

    // ---- the history's steps ----

    fun undoLayerData(data: CutoutData) {
        data.layers?.let { effect.recoverComboConfig(it) }
    }

    fun restoreLayerData(data: CutoutData) {
        data.layers?.let { effect.recoverLayerOrder(it) }
    }

    /**
     * For backgroundId -3 the stored colour is sent again after the engine's background recovery.
     */
    fun restoreCache(data: CutoutData, undo: Boolean) {
        current.backgroundId = data.backgroundId
        current.backgroundColor = data.backgroundColor
        data.layers?.let { effect.recoverBgConfig(it, null) }
        if (data.backgroundId == -3L) setColorBackground(data.backgroundColor)
    }

    fun applyPosition(info: MTCutoutCommonInfo?) {
        info?.let { effect.commonOperatorLayer(it) }
    }

    fun applyCommonOperator(info: MTCutoutCommonInfo?) {
        applyPosition(info)
    }

    /** A layer deleted (remove) or brought back (restore). */
    fun handleLayerRemoval(layer: MTCutoutLayerInfo?, restore: Boolean) {
        layer ?: return
        if (restore) {
            recoverLayerPublic(layer)
        } else {
            // deleteLayer acts on the engine's selection, so the layer is selected first.
            effect.selectLayerWithTypeAndID(layer.layerType, layer.layerID)
            effect.deleteLayer()
        }
    }

    /** A flip undone or redone: flips the layer back when the step was applied. */
    fun onLayerRestored(layer: MTCutoutLayerInfo?, applied: Boolean, undo: Boolean) {
        layer ?: return
        // Flip is its own inverse, so the same call serves both undo and redo once the layer is
        // selected.
        effect.selectLayerWithTypeAndID(layer.layerType, layer.layerID)
        if (applied) {
            currentLayer = layer
            flipLayer()
        }
    }

    fun swapLayers(previous: MTCutoutLayerInfo?, current: MTCutoutLayerInfo?) {
        // The previous layer wins when both are given; with neither, nothing is selected.
        val target = previous ?: current ?: return
        effect.selectLayerWithTypeAndID(target.layerType, target.layerID)
    }

    fun onLayerSelectionChanged(previous: MTCutoutLayerInfo?, current: MTCutoutLayerInfo?) {
        swapLayers(previous, current)
    }

    fun recoverLayerPublic(layer: MTCutoutLayerInfo?) {
        layer ?: return
        // Only layers whose mask was cached, by an add or a mask answer, can be brought back.
        // Others return silently.
        val mask = layerMasks[layer.layerID] ?: return
        effect.recoverLayer(layer, mask)
    }

    fun onCutoutDataRestored(data: CutoutData, undo: Boolean) {
        // Replaced by a copy, whose layers come from the live list, not from the entry. An unknown
        // theme id resends an empty theme path.
        current = copyOf(data)
        effect.setCombinationConfigurations(themePaths[data.combineEffectId] ?: "")
    }

    fun setMaskFlag(flag: Boolean) {
        maskFlag = flag
    }

    /** After an undo back to the detected areas, their filled-in background is worked out again. */
    fun tryRecoverCache() {
        // The flag is cleared before the refill starts, so one undo triggers one background
        // recomputation.
        if (maskFlag) {
            maskFlag = false
            BackgroundExecutor.runInBackground { detectHelper.refreshFillResult() }
        }
    }

    // ---- saving ----

    fun onSaveProcess() {
        controller.save()
        // Cleared before the request, because completeWithGetResultImage appends to this list.
        resultBitmaps.clear()
        effect.getResultEffectImage(sourceBitmap, null, detectHelper.fillResultBitmap,
                CutoutFillImageType.CutoutFillImageType_Local, true)
    }

    /** No more engine answers are taken (the screen is closing). */
    fun clearDelegate() {
        // released is set before the engine is torn down, so answers arriving during or after
        // teardown are ignored.
        released = true
        effect.uinitialize()
    }

    // ---- history callback ----

    override fun accept(action: CutoutAction): Boolean = !released

    override fun onChanged(action: CutoutAction) {
        // Pushes the history manager's pending work once an action is reported as changed.
        actionHandler.flushPending()
    }

    private fun record(action: CutoutAction) {
        changedSinceSave = true
        actionHandler.addEntry(action)
    }

    private fun copyOf(data: CutoutData) = CutoutData(data.combineEffectId, data.filterId, data.filterAlpha,
            data.backgroundId, data.backgroundColor, data.strokeId, data.strokeColor, data.strokeThickness,
            data.effectPath, data.positionInfo).also {
        // Layers always come from the live list, not from data, so a copy reflects the engine's
        // layers at copy time.
        it.layers = layers.let { ArrayList(it) }
        it.layerInfo = data.layerInfo
    }

    /**
     * Plain concatenation: contentDir must already end with a separator for the path to be valid.
     */
    private fun configPath(entity: CutoutImgMaterialEntity) = entity.contentDir + entity.CONFIG_NAME

    // ---- the engine's answers (GL thread) ----

    private fun onMain(block: () -> Unit) {
        // released is checked twice: before posting, and again when the block runs, since
        // clearDelegate may come in between.
        if (!released) BackgroundExecutor.runOnMainThread { if (!released) block() }
    }

    override fun completeWithInit() {
        // The source is set before any mask is added. Only the first detected mask goes to
        // pendingMask, so only its layer gets a cached mask.
        effect.setOriginPhoto(sourceBitmap)
        val masks = detectHelper.collectVisibleMaskBitmaps()
        if (masks.isNotEmpty()) {
            pendingMask = masks[0]
            effect.addNewMaskPhoto(masks)
        }
        onMain {
            // Mode 1 when detected masks were added, else 0. The controller is hidden only when
            // the area guide is on and nothing was detected.
            controller.setMode(if (masks.isEmpty()) 0 else 1)
            if (showAreaGuide && masks.isEmpty()) controller.hide()
        }
    }

    override fun completeWithInitAiEngine(success: Boolean) {
        PugLog.recordLevel1Format(TAG, "ai engine: $success")
    }

    override fun completeWithCommonOperator(layerInfo: MTCutoutLayerInfo?) {
        layerInfo?.let { currentLayer = it }
    }

    override fun completeWithCopyLayer(layerInfo: MTCutoutLayerInfo?) {
        layerInfo?.let { currentLayer = it }
        // A copy changes the layer count, so the full list is requested again.
        effect.getAllLayersInfo()
    }

    override fun completeWithDeleteLayer() {
        currentLayer = null
        effect.getAllLayersInfo()
    }

    override fun completeWithGetAllLayersInfo(layersInfo: ArrayList<MTCutoutLayerInfo>?) {
        // A null list becomes empty, and the history manager gets the same list.
        layers = layersInfo ?: ArrayList()
        actionHandler.setLayerInfo(layers)
    }

    override fun completeWithGetBodyEffectImage(image: Bitmap?) {
        listener.stickerBitmap = image
    }

    override fun completeWithGetLayerMask(mask: Bitmap?) {
        // The mask is filed under the selected layer, so it must still be the layer the mask was
        // asked for.
        val layer = currentLayer ?: return
        mask?.let { layerMasks[layer.layerID] = it }
    }

    override fun completeWithGetResultImage(image: Bitmap?) {
        image?.let { resultBitmaps.add(it) }
        // Cleared even when the image is null. The controller is released on the main thread.
        changedSinceSave = false
        onMain { controller.release() }
    }

    override fun completeWithGetSelectLayerInfo(layerInfo: MTCutoutLayerInfo?) {
        currentLayer = layerInfo
    }

    override fun completeWithRecoverBgConfig(layersInfo: ArrayList<MTCutoutLayerInfo>?) {
        completeWithGetAllLayersInfo(layersInfo)
    }

    override fun completeWithRecoverComboConfig(layersInfo: ArrayList<MTCutoutLayerInfo>?) {
        completeWithGetAllLayersInfo(layersInfo)
    }

    override fun completeWithRecoverLayerMaskReset(layerInfo: MTCutoutLayerInfo?) {
        layerInfo?.let { currentLayer = it }
    }

    override fun completeWithRecoverLayerOrder(layersInfo: ArrayList<MTCutoutLayerInfo>?) {
        completeWithGetAllLayersInfo(layersInfo)
    }

    override fun completeWithResetBodyMask(layerInfo: MTCutoutLayerInfo?) {
        layerInfo?.let { currentLayer = it }
    }

    override fun completeWithRestartEffect() {
        effect.getAllLayersInfo()
    }

    override fun completeWithSelect(layerInfo: MTCutoutLayerInfo?) {
        currentLayer = layerInfo
    }

    override fun completeWithApplyBg(layersInfo: ArrayList<MTCutoutLayerInfo>?) {
        completeWithGetAllLayersInfo(layersInfo)
    }

    override fun completeWithApplyComboEffect(layersInfo: ArrayList<MTCutoutLayerInfo>?) {
        completeWithGetAllLayersInfo(layersInfo)
    }

    override fun completeWithSetFillGB() {
    }

    override fun completeWithApplyFilterAlpha() {
    }

    override fun completeWithApplyFilter(layersInfo: ArrayList<MTCutoutLayerInfo>?) {
        completeWithGetAllLayersInfo(layersInfo)
    }

    override fun completeWithApplyStroke(layerInfo: MTCutoutLayerInfo?) {
        layerInfo?.let { currentLayer = it }
    }

    override fun completeWithRecoverLayer() {
        effect.getAllLayersInfo()
    }

    override fun completeWithAddNewMaskPhoto(layerInfo: MTCutoutLayerInfo?) {
        layerInfo?.let { layer ->
            currentLayer = layer
            // pendingMask is cleared even when the engine reports no layer, so a failed add leaves
            // no stale mask for the next one.
            pendingMask?.let { layerMasks[layer.layerID] = it }
        }
        pendingMask = null
        effect.getAllLayersInfo()
        onMain { controller.release() }
    }

    override fun completeWithVideoProgress(frame: Long, total: Long) {
    }
}
