/*
 * Runs the canvas editing menu of the video editor. From it the user picks an output aspect ratio,
 * a background colour or blur, a per-clip scale and an adapt mode, and drags the selected clip
 * inside the canvas. onPrepareEnter copies the helper's VideoData and current clip index into
 * fields and hooks a gesture listener onto the video container. From then on, seek bar, gesture,
 * palette and button events write into the VideoData clips and push the same values to the tracks
 * through VideoTrackHelper. The apply-all toggle decides whether a change touches only
 * selectedClipIndex or every clip, while confirm, cancel and back compare videoData with
 * functionBackup to record, revert or drop the edit.
 */
package com.renvozo.videoedit.edit.menu.edit

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import analytics.AnalyticsUtil
import colorpicker.ColorListBase
import videoedit.clip.select.VideoClipSelectAdapter
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.core.MvVideoBeauty.MvVideoBeautyEffectTemplate
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager
import com.renvozo.library.uxkit.widget.CircleImageView
import com.renvozo.library.uxkit.widget.color.AbsColorBean
import com.renvozo.mtxx.views.ColorfulSeekBar
import com.renvozo.mtxx.views.ColorfulSeekBarWrapper
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ColorUtils3
import com.renvozo.util.DrawableUtils
import com.renvozo.util.ViewAnimUtils
import com.renvozo.util.getColors
import com.renvozo.util.vibrate
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.RGB
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.RatioEnum
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.action.EditAction
import com.renvozo.videoedit.edit.widget.ColorfulBorderLayout
import com.renvozo.videoedit.edit.widget.VideoContainerLayout
import com.renvozo.view.BlurTransformation
import frame.FrameDataModel
import frame.GlideRequestsFactory
import display.DensityUtils
import video.effects.CameraEffectHolder
import video.effects.VideoTrackHelper

import java.util.Objects

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 画布编辑界面
 */
class MenuCanvasFragment : AbsMenuFragment() {

    /**
     * The VideoData being edited. It is taken from editHelper on entry and set to null on exit, so
     * every handler that starts from it does nothing once the menu has been left.
     */
    private var videoData: VideoData? = null
    /**
     * Index of the clip that single-clip edits target. onPrepareEnter, onReleaseResources and the
     * clip strip's selection listener keep it in step with the strip.
     */
    private var selectedClipIndex: Int = 0
    /**
     * Seek bar position from 0 to 100 for the selected clip's scale. 50 means scaleRatio 0, 100
     * means 1 and 0 means -1, as converted by progressToScale and scaleRatioToProgress.
     */
    private var scaleProgress: Int = 0
    /**
     * Palette adapter created in initColorPicker. It stays null until the view exists, so every
     * use goes through a safe call.
     */
    private var colorPickerAdapter: ColorListAdapter<AbsColorBean>? = null

    override fun getLayoutResId(): Int {
        return BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    /**
     * Look of the blur button's thumbnail: centre-crop, then a blur of radius 3, then corners
     * rounded by 20dp, applied in that order.
     */
    private val cornerTransformation: MultiTransformation<Bitmap> = MultiTransformation(
        CenterCrop(),
        BlurTransformation(3),
        RoundedCorners(DensityUtils.dp2px(20f))
    )

    /**
     * Adapter for the horizontal clip strip. It is created on first use and shared by initViews,
     * onPrepareEnter, onReleaseResources and bindListeners.
     */
    private val mSelectVideoClipAdapter by lazy {
        VideoClipSelectAdapter(0)
    }

    /**
     * Receives scale and drag gestures from the video container while this menu is open.
     * onPrepareEnter installs it and onPrepareExit removes it.
     */
    private val mVaryListener by lazy {
        object : VideoContainerLayout.VaryListener {
            override fun onVaryStarted() {
                // A gesture starts with no guide line flagged and the overlay shown, so the
                // snapping in dragClipTrack starts over from no flags.
                activityHandler?.let { handler ->
                    handler.getVideoContainer()?.updateLineFlag(0)
                    handler.getOverlayView()?.visibility = View.VISIBLE
                }
            }

            override fun onVary(scale: Float, dragX: Float, dragY: Float) {
                PugLog.d(getFunctionName(), "onVary: scale=$scale,dragX=$dragX,dragY=$dragY")
                editHelper?.resumeIfIdle()
                // A zero scale skips scaling entirely. Otherwise the pinch delta becomes seek bar
                // steps at one tenth, rounded and clamped to 0–100. For example, from 50 a scale
                // of 23 gives round(2.3)=2 and progress 52, while a scale of 4 rounds to 0 and
                // leaves the progress unchanged.
                if (scale != 0f) {
                    scaleProgress = (scaleProgress + (scale * 0.1f).roundToInt()).coerceIn(0, 100)
                    videoData?.let { data ->
                        val ratio = progressToScale(scaleProgress)
                        // The selected clip is refitted first. With apply-all on, the same ratio
                        // and its adapt mode are then copied to the other clips.
                        applyScaleToTrack(data, selectedClipIndex, ratio, isTouch = false, needUpdatePip = false, needSeekToStart = true)
                        if (requireView().findViewById<TextView>(R.id.tv_apply_all).isSelected) {
                            editHelper?.getClipAt(selectedClipIndex)?.let { clip ->
                                applyCanvasToAllClips(data, clip, ratio)
                            }
                        }
                    }
                    // Keeps the seek bar in step with the gesture so both controls show the same
                    // scaleProgress.
                    requireView().findViewById<ColorfulSeekBar>(R.id.sb_scale).setProgress(scaleProgress)
                }
                // The drag runs on every gesture step, including steps whose scale is zero.
                dragClipTrack(dragX, dragY)
            }

            /**
             * When the gesture ends, the overlay is hidden and the guide rectangle is fitted to
             * the picture container's current size.
             */
            override fun onVaryFinished() {
                activityHandler?.let { handler ->
                    handler.getOverlayView()?.visibility = View.INVISIBLE
                    handler.getVideoContainer()?.let { container ->
                        val parentWidth = container.width
                        val parentHeight = container.height
                        handler.getVideoViewContainer()?.let { pipContainer ->
                            val pipWidth = pipContainer.width
                            val pipHeight = pipContainer.height
                            // The picture container is centred. When it fills the width it is
                            // centred vertically, otherwise horizontally. For example, a 1080x1920
                            // container with a 1080x1080 picture gives top (1920-1080)/2=420 and
                            // rect (0, 420, 1080, 1500).
                            val dstRect = if (parentWidth == pipWidth) {
                                val pipTop = (parentHeight - pipHeight) / 2f
                                RectF(0f, pipTop, parentWidth.toFloat(), pipTop + pipHeight)
                            } else {
                                val pipLeft = (parentWidth - pipWidth) / 2f
                                RectF(pipLeft, 0f, pipLeft + pipWidth, parentHeight.toFloat())
                            }
                            container.lineRect.let {
                                // Guide paths are rebuilt only when the rectangle's size changed.
                                // Unlike updateLineRect, no invalidate is issued here.
                                if (it.width() != dstRect.width() || it.height() != dstRect.height()) {
                                    it.set(dstRect)
                                    container.buildTrisectorPath()
                                    container.buildEdgePaths()
                                    container.buildBisectorPaths()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the edited data with the backup taken on entry. When they differ only in the
     * apply-all flag, the flag is restored. Any other difference goes through
     * applyCurrentPosition. In both cases the output size is set back to the backup's dimensions.
     */
    override fun onBackPressed(): Boolean {
        val restore = functionBackup
        val current = videoData
        if (current != null && restore != null && current != restore) {
            if (VideoData.equalsIgnoringCanvasApplyAll(current, restore)) {
                current.isCanvasApplyAll = restore.isCanvasApplyAll
            } else {
                applyCurrentPosition(editHelper?.isIdle() == true)
            }
            editHelper?.setOutputSize(restore.videoWidth, restore.videoHeight)
        }
        EventReporter.onEvent("sp_canvasno")
        return super.onBackPressed()
    }

    override fun getFunctionTag(): String {
        return "VideoEditEditCanvas"
    }

    /**
     * Leaving clears videoData first, then unhooks and disables gestures on the container and
     * fades the tip label. The label stays attached to the container and is found again by its tag
     * on the next entry.
     */
    override fun onPrepareExit() {
        videoData = null
        activityHandler?.let { handler ->
            handler.getVideoContainer()?.let { container ->
                container.varyListener = null
                container.varyEnable = false
                container.findViewWithTag<TextView?>(getFunctionName() + "tvTip")?.let { tvTip ->
                    fadeOutTip(tvTip)
                }
            }
        }
    }

    /**
     * 计算片段列表需要滚动到的位置，使选中项旁边的一项也可见
     */
    fun calculateScrollTarget(
        layoutManager: LinearLayoutManager,
        clipIndex: Int,
        clipCount: Int
    ): Int {
        // If the selected index is farther from the first visible item than from the last, the
        // next item is the target, otherwise the previous one. With items 0–4 visible, index 3
        // gives |3-0|=3 > |3-4|=1, so 4; index 1 gives 1 ≤ 3, so 0.
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        val neighborIndex = if (abs(clipIndex - first) > abs(clipIndex - last)) {
            clipIndex + 1
        } else {
            clipIndex - 1
        }
        // Clamped into the list. coerceAtMost runs first, so with zero clips the bound of -1 is
        // then raised to 0.
        return neighborIndex.coerceAtMost(clipCount - 1).coerceAtLeast(0)
    }

    /**
     * Entry hooks the gesture listener onto the video container, enables gestures and shows a tip
     * label at the top centre of the container.
     */
    override fun onPrepareEnter() {
        activityHandler?.let { handler ->
            handler.getVideoContainer()?.let { container ->
                container.varyListener = mVaryListener
                container.varyEnable = true
                // The tip label is looked up by a tag built from the function name. Repeated
                // entries therefore reuse one label instead of adding another.
                val textView = container.findViewWithTag<TextView?>(getFunctionName() + "tvTip") ?: run {
                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    TextView(container.context).also { tv ->
                        tv.setText(R.string.meitu_app__video_edit_menu_canvas_title)
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                        tv.setTextColor(Color.WHITE)
                        tv.tag = getFunctionName() + "tvTip"
                        handler.getVideoContainer()?.addView(tv, params)
                    }
                }.also { tv ->
                    tv.alpha = 1f
                }
                // The label is made opaque on every entry and fades out after five seconds, unless
                // onPrepareExit has already faded it.
                textView.postDelayed({
                    fadeOutTip(textView)
                }, 5000)
            }
        }
        // videoData and selectedClipIndex are loaded before any control is updated, because the
        // controls below read them.
        editHelper?.let { helper ->
            videoData = helper.getVideoData()
            selectedClipIndex = helper.getCurrentClipIndex()
            mSelectVideoClipAdapter.updateClips(helper.videoClipList2)
            // Re-selects the helper's current clip in the strip.
            onReleaseResources()
            val tvApplyAll = requireView().findViewById<TextView>(R.id.tv_apply_all)
            // The apply-all toggle is shown only when there is more than one clip. INVISIBLE keeps
            // its space in the layout.
            tvApplyAll.visibility = if (helper.videoClipList2.size > 1) View.VISIBLE else View.INVISIBLE
            // The toggle's selection comes from the stored isCanvasApplyAll, so it overrides the
            // default set in initViews.
            tvApplyAll.isSelected = helper.getVideoData().isCanvasApplyAll
            helper.currentClip?.let { clip ->
                applyClipToControls(clip, scrollIntoView = false)
            }
            // Posted so the panel offsets are applied later, after the current pass. The panel is
            // shown only when apply-all is off, and without animation.
            requireView().findViewById<TextView>(R.id.tv_apply_all).post {
                toggleControlsPanel(
                    !requireView().findViewById<TextView>(R.id.tv_apply_all).isSelected,
                    animate = false
                )
            }
            helper.resumeIfIdle()
        }
        // Highlighting waits for the ratio row to be laid out, because scrollToView needs the
        // item's left and width.
        videoData?.let { data ->
            requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView).post {
                highlightRatioItem(data, this@MenuCanvasFragment)
            }
        }
        EventReporter.onEvent("sp_canvas")
    }

    /**
     * Reads the helper's current clip index into selectedClipIndex and selects it in the clip
     * strip.
     */
    override fun onReleaseResources() {
        editHelper?.let { helper ->
            selectedClipIndex = helper.getCurrentClipIndex()
            mSelectVideoClipAdapter.selectItem(selectedClipIndex)
        }
    }

    /**
     * All clicks share this handler. The views are told apart by identity with views looked up in
     * the fragment's layout.
     */
    override fun onClick(v: View) {
        when {
            // Each ratio item highlights itself and scrolls to itself before selectRatio applies
            // the ratio. selectRatio ignores a ratio that is already set, so only the highlight
            // changes then.
            v === requireView().findViewById<LinearLayout>(R.id.ll_original) -> {
                selectRatioView(v, needScrollTo = true)
                selectRatio(RatioEnum.RATIO_ORIGINAL)
            }
            v === requireView().findViewById<LinearLayout>(R.id.ll_1_1) -> {
                selectRatioView(v, needScrollTo = true)
                selectRatio(RatioEnum.RATIO_1_1)
            }
            v === requireView().findViewById<LinearLayout>(R.id.ll_4_5) -> {
                selectRatioView(v, needScrollTo = true)
                selectRatio(RatioEnum.RATIO_4_5)
            }
            v === requireView().findViewById<LinearLayout>(R.id.ll_16_9) -> {
                selectRatioView(v, needScrollTo = true)
                selectRatio(RatioEnum.RATIO_16_9)
            }
            v === requireView().findViewById<LinearLayout>(R.id.ll_9_16) -> {
                selectRatioView(v, needScrollTo = true)
                selectRatio(RatioEnum.RATIO_9_16)
            }
            v === requireView().findViewById<LinearLayout>(R.id.ll_3_4) -> {
                selectRatioView(v, needScrollTo = true)
                selectRatio(RatioEnum.RATIO_3_4)
            }
            v === requireView().findViewById<ImageView>(R.id.iv_adapt_mode) -> {
                // Toggling adapt mode passes index -1. That resets the seek bar and, with
                // apply-all on, skips no clip.
                val state = !v.isSelected
                v.isSelected = state
                applyAdaptModeToClips(
                    state,
                    requireView().findViewById<TextView>(R.id.tv_apply_all).isSelected,
                    -1
                )
            }
            v === requireView().findViewById<TextView>(R.id.tv_apply_all) -> {
                // The new state is stored on the helper's VideoData and decides whether the
                // control panel moves to its on position, which happens when apply-all is off.
                v.isSelected = !v.isSelected
                editHelper?.getVideoData()?.isCanvasApplyAll = v.isSelected
                toggleControlsPanel(!v.isSelected, animate = true)
                // Turning apply-all on copies the selected clip's background colour, adapt mode
                // and scale to every clip right away. Turning it off changes no clip.
                if (v.isSelected) {
                    showStringToast(R.string.meitu_app__video_edit_applied_all)
                    videoData?.let { data ->
                        editHelper?.getClipAt(selectedClipIndex)?.let { clip ->
                            applyBackgroundColor(clip.bgColor, true)
                            applyCanvasToAllClips(data, clip, progressToScale(scaleProgress))
                        }
                    }
                }
            }
            v === requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur) -> {
                val blurLayout = requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur)
                // Blur is applied only when it is not already selected. The palette selection is
                // cleared so that only one background choice shows as selected.
                if (!blurLayout.selectedState) {
                    blurLayout.selectedState = true
                    colorPickerAdapter?.clearSelection()
                    // The blur background goes to all clips or to the selected one, following the
                    // apply-all toggle.
                    applyBackgroundColor(RGB.Gauss, requireView().findViewById<TextView>(R.id.tv_apply_all).isSelected)
                    EventReporter.onEvent("sp_canvas_colortry", "背景", "模糊")
                }
            }
            v === requireView().findViewById<ImageView>(R.id.btn_cancel) -> {
                activityHandler?.onCancel()
            }
            v === requireView().findViewById<ImageView>(R.id.btn_ok) -> {
                // On confirm, when only the apply-all flag changed, the flag is set back to the
                // backup's value. Any other change pushes an edit action built from a deep copy of
                // the current data and the backup.
                if (videoData != null && functionBackup != null && !Objects.equals(videoData, functionBackup)) {
                    if (VideoData.equalsIgnoringCanvasApplyAll(videoData!!, functionBackup!!)) {
                        videoData!!.isCanvasApplyAll = functionBackup!!.isCanvasApplyAll
                    } else {
                        VideoActionHandler.INSTANCE.editActions.push(EditAction.createEditCanvas(videoData!!.deepCopy(), functionBackup!!))
                    }
                }
                // onConfirm runs in every case, followed by an analytics report of the ratio name,
                // which is null when videoData is null, and the apply-all state.
                activityHandler?.onConfirm()
                val ratioName = videoData?.ratioEnum?.ratioName
                AnalyticsUtil.reportCanvasYes(ratioName, requireView().findViewById<TextView>(R.id.tv_apply_all).isSelected)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_edit_canvas, container, false)
    }

    /**
     * Views are set up before listeners are bound. Both use requireView, so they run only after
     * onCreateView has returned the layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        bindListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Sets adaptModeLong on clips and refits them with scale ratio 0 for long mode and 1
     * otherwise. A negative currentClipIndex also resets the seek bar to the matching progress: 50
     * for ratio 0, 100 for ratio 1.
     */
    private fun applyAdaptModeToClips(adaptModeLong: Boolean, isApplyAll: Boolean, currentClipIndex: Int) {
        if (currentClipIndex < 0) {
            scaleProgress = if (adaptModeLong) 50 else 100
            requireView().findViewById<ColorfulSeekBar>(R.id.sb_scale).setProgress(scaleProgress)
        }
        val data = videoData ?: return
        // With apply-all, every clip is changed except the one at currentClipIndex. The only
        // caller passes -1, so no clip is skipped.
        if (isApplyAll) {
            data.videoClipList?.let { clips ->
                var index = 0
                for (clip in clips) {
                    clip.adaptModeLong = adaptModeLong
                    if (index != currentClipIndex) {
                        applyScaleToTrack(
                            videoData!!,
                            index,
                            if (adaptModeLong) 0f else 1f,
                            isTouch = true,
                            needUpdatePip = true,
                            needSeekToStart = true
                        )
                    }
                    index++
                }
            }
        } else {
            // Without apply-all, only the clip at selectedClipIndex changes; currentClipIndex
            // plays no part here.
            data.videoClipList?.get(selectedClipIndex)?.let { clip ->
                clip.adaptModeLong = adaptModeLong
                applyScaleToTrack(
                    videoData!!,
                    selectedClipIndex,
                    if (adaptModeLong) 0f else 1f,
                    isTouch = true,
                    needUpdatePip = true,
                    needSeekToStart = true
                )
            }
        }
    }

    /**
     * Builds the static look of the menu: the clip strip and palette lists, the shared background
     * for the ratio items, selector icons and text colours, and the first states of the apply-all
     * and adapt-mode toggles.
     */
    private fun initViews() {
        requireView().findViewById<RecyclerView>(R.id.rv_video_clip).let {
            it.layoutManager = MTLinearLayoutManager(it.context, RecyclerView.HORIZONTAL, false).apply {
                setClipToPaddingRatio(100f)
            }
            it.adapter = mSelectVideoClipAdapter
        }
        requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur).apply {
            selectedState = false
            setDefaultArcColorWidRatio(0.3f)
        }
        // The clip strip starts hidden. toggleControlsPanel makes it visible when it moves the
        // panel on.
        requireView().findViewById<RecyclerView>(R.id.rv_video_clip).visibility = View.INVISIBLE

        requireView().findViewById<RecyclerView>(R.id.rv_color_picker).let {
            it.layoutManager = MTLinearLayoutManager(it.context, RecyclerView.HORIZONTAL, false).apply {
                setClipToPaddingRatio(50f)
            }
        }
        initColorPicker()

        // One drawable with the white10 colour and 4dp corners is set on all six ratio items.
        val background = GradientDrawable().apply {
            setColor(requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView).context.getColors(R.color.white10))
            val radius = DensityUtils.dp2px(4f).toFloat()
            setCornerRadii(floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius))
        }
        requireView().findViewById<LinearLayout>(R.id.ll_original).background = background
        requireView().findViewById<LinearLayout>(R.id.ll_1_1).background = background
        requireView().findViewById<LinearLayout>(R.id.ll_4_5).background = background
        requireView().findViewById<LinearLayout>(R.id.ll_16_9).background = background
        requireView().findViewById<LinearLayout>(R.id.ll_9_16).background = background
        requireView().findViewById<LinearLayout>(R.id.ll_3_4).background = background

        requireView().findViewById<ImageView>(R.id.iv_original).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_menu_edit_canvas_original,
                R.drawable.video_edit_menu_edit_canvas_original_colorful
            )
        )
        requireView().findViewById<ImageView>(R.id.iv_1_1).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_menu_edit_canvas_1_1,
                R.drawable.video_edit_menu_edit_canvas_1_1_colorful
            )
        )
        requireView().findViewById<ImageView>(R.id.iv_4_5).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_menu_edit_canvas_1_1,
                R.drawable.video_edit_menu_edit_canvas_1_1_colorful
            )
        )
        requireView().findViewById<ImageView>(R.id.iv_16_9).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_menu_edit_canvas_16_9,
                R.drawable.video_edit_menu_edit_canvas_16_9_colorful
            )
        )
        requireView().findViewById<ImageView>(R.id.iv_9_16).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_menu_edit_canvas_9_16,
                R.drawable.video_edit_menu_edit_canvas_9_16_colorful
            )
        )
        requireView().findViewById<ImageView>(R.id.iv_3_4).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_menu_edit_canvas_3_4,
                R.drawable.video_edit_menu_edit_canvas_3_4_colorful
            )
        )
        // Labels take colorSelected when selected. One colour state list is shared by the six
        // ratio labels.
        val stateList = DrawableUtils.createSelectorColorList(
            requireView().findViewById<TextView>(R.id.tv_original).context.getColors(R.color.colorSelected),
            -1
        )
        requireView().findViewById<TextView>(R.id.tv_original).setTextColor(stateList)
        requireView().findViewById<TextView>(R.id.tv_1_1).setTextColor(stateList)
        requireView().findViewById<TextView>(R.id.tv_4_5).setTextColor(stateList)
        requireView().findViewById<TextView>(R.id.tv_16_9).setTextColor(stateList)
        requireView().findViewById<TextView>(R.id.tv_9_16).setTextColor(stateList)
        requireView().findViewById<TextView>(R.id.tv_3_4).setTextColor(stateList)

        requireView().findViewById<TextView>(R.id.tv_apply_all).setCompoundDrawablesRelativeWithIntrinsicBounds(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_apply_all,
                R.drawable.video_edit_apply_all_selected
            ), null, null, null
        )
        // Apply-all defaults to selected when no helper data is available. Adapt mode below
        // likewise defaults to long when there is no current clip.
        requireView().findViewById<TextView>(R.id.tv_apply_all).isSelected = editHelper?.getVideoData()?.isCanvasApplyAll ?: true

        requireView().findViewById<ImageView>(R.id.iv_adapt_mode).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_menu_edit_canvas_adapt_mode_long,
                R.drawable.video_edit_menu_edit_canvas_adapt_mode_short
            )
        )
        requireView().findViewById<ImageView>(R.id.iv_adapt_mode).isSelected = editHelper?.currentClip?.adaptModeLong
            ?: true
    }

    /**
     * Sets one track's background and then releases the track handle obtained from getTrack. A
     * missing track is skipped.
     */
    private fun setTrackBackground(color: RGB, index: Int) {
        editHelper?.getTrack(index)?.let {
            VideoTrackHelper.setBackground(it, color)
            it.release()
        }
    }

    /**
     * Stores the colour on the clip data and on the track, either for every clip by index or for
     * the selected clip only. It does nothing without videoData.
     */
    private fun applyBackgroundColor(color: RGB, isApplyAll: Boolean) {
        videoData?.let { data ->
            if (isApplyAll) {
                for (j in 0 until data.videoClipList.size) {
                    data.videoClipList[j].bgColor = color
                    setTrackBackground(color, j)
                }
            } else {
                data.videoClipList[selectedClipIndex].bgColor = color
                setTrackBackground(color, selectedClipIndex)
            }
        }
    }

    /**
     * Applies a canvas ratio. It updates VideoData and the output size, resets and refits every
     * clip, and recentres text stickers. It then animates the picture container to the new shape.
     */
    private fun applyRatio2(ratio: RatioEnum) {
        videoData?.let { data ->
            editHelper?.let { helper ->
                data.ratioEnum = ratio
                // The original ratio uses the first clip's height over its width. A 0/0 division
                // yields NaN, which falls back to 1.
                if (data.ratioEnum == RatioEnum.RATIO_ORIGINAL) {
                    data.originalHWRatio =
                        data.videoClipList[0].originalHeight.toFloat() / data.videoClipList[0].originalWidth.toFloat()
                    if (data.originalHWRatio.isNaN()) {
                        data.originalHWRatio = 1f
                    }
                }
                // The output size is read back from data after ratioEnum and originalHWRatio have
                // been set.
                helper.setOutputSize(data.videoWidth, data.videoHeight)
                CameraEffectHolder.updateScenes(data.sceneList)
                // This return leaves applyRatio2 entirely. Without a clip at selectedClipIndex,
                // neither the tracks nor the picture container are updated.
                val currentClip = helper.getClipAt(selectedClipIndex) ?: return
                // A blur background is skipped here. A solid colour is pushed to the timeline, and
                // onAnimationEnd below resets it to the default.
                if (currentClip.bgColor != RGB.Gauss) {
                    helper.getTimeLine()?.setBackgroundColor(
                        currentClip.bgColor.r,
                        currentClip.bgColor.g,
                        currentClip.bgColor.b
                    )
                }
                helper.getTracks()?.let { tracks ->
                    for (i in 0 until tracks.size) {
                        val track = tracks[i]
                        // Every track gets a mask box covering the whole output. The last argument
                        // is 2 when the selected clip's background is blur and 1 otherwise, so the
                        // selected clip's choice is used for all tracks.
                        track.setMaskBox(
                            0f,
                            0f,
                            data.videoWidth.toFloat(),
                            data.videoHeight.toFloat(),
                            if (data.videoClipList[selectedClipIndex].bgColor == RGB.Gauss) {
                                2
                            } else {
                                1
                            }
                        )
                        // Offsets and scale are reset, then the clip is refitted. The fit flag is
                        // true when the canvas ratio, or originalHWRatio for the original ratio,
                        // is within 0.1 of the clip's rotated height-to-width ratio.
                        helper.getClipAt(i)?.let { clip ->
                            clip.centerXOffset = 0f
                            clip.centerYOffset = 0f
                            clip.scaleRatio = 0f
                            VideoTrackHelper.applyFitTransform(
                                track,
                                clip.videoClipWidth,
                                clip.videoClipHeight,
                                data.videoWidth,
                                data.videoHeight,
                                data.ratioEnum != RatioEnum.RATIO_ORIGINAL && abs(
                                    data.ratioEnum.ratioHW() - clip.ratioHWWithRotate
                                ) <= 0.1f ||
                                        (data.ratioEnum == RatioEnum.RATIO_ORIGINAL && abs(
                                            data.originalHWRatio - clip.ratioHWWithRotate
                                        ) <= 0.1f),
                                0f,
                                true,
                                true,
                                true
                            )
                        }
                    }
                }
                // Text stickers are recentred from their relative centres. groupId must be
                // non-null, or the !! throws.
                helper.stickerList2.forEach { text ->
                    MvVideoBeautyEffectTemplate.updateTextTrackCenter(
                        helper.getTimeLine(),
                        text.groupId!!,
                        text.relativeCenterX,
                        text.relativeCenterY
                    )
                }
            }
            // Sizes the picture container. widthRatio is the canvas height over its width.
            activityHandler?.let {
                it.getVideoContainer()?.let { container ->
                    val pipWidth: Int
                    val pipHeight: Int
                    val videoWidth = data.videoWidth
                    // A zero width would divide by zero below, so the function logs and returns
                    // without resizing.
                    if (videoWidth == 0) {
                        PugLog.e(getFunctionName(), "applyRatio(ratio: RatioEnum, withAnim: Boolean) videoData.videoWidth == 0!!! ")
                        return
                    }
                    val widthRatio = if (ratio == RatioEnum.RATIO_ORIGINAL) {
                        data.videoHeight.toFloat() / data.videoWidth.toFloat()
                    } else {
                        ratio.ratioHW()
                    }
                    val containerHeightRatio = container.height.toFloat() / container.width.toFloat()
                    // A canvas taller than the container fills the container's height, otherwise
                    // its width. With a 1080x1440 container (ratio 1.333), widthRatio 0.5625 gives
                    // 1080x608, and 1.7778 gives 810x1440.
                    if (widthRatio >= containerHeightRatio) {
                        pipWidth = (container.height / widthRatio).roundToInt()
                        pipHeight = container.height
                    } else {
                        pipWidth = container.width
                        pipHeight = (container.width * widthRatio).roundToInt()
                    }
                    activityHandler?.getVideoViewContainer()?.let { pipContainer ->
                        ViewAnimUtils.animateSize(pipContainer, pipWidth, pipHeight,
                            object : AnimatorListenerAdapter() {
                                // After the resize, the timeline returns to the default background
                                // and the guide rectangle is fitted to the new size.
                                override fun onAnimationEnd(animation: Animator) {
                                    editHelper?.let {
                                        it.getTimeLine()?.setBackgroundColor(
                                            RGB.defaultColor().r,
                                            RGB.defaultColor().g,
                                            RGB.defaultColor().b
                                        )
                                    }
                                    updateLineRect(pipWidth, pipHeight)
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * 拖动当前片段，靠近画布中心或边缘时吸附
     */
    private fun dragClipTrack(dx: Float, dy: Float) {
        // Moves the selected clip's track by one gesture step and snaps it to the canvas centre
        // lines or edges. Screen deltas become output pixels through videoWidth/pipWidth: with a
        // picture 360 wide and output 1080, dx 10 gives 30. dy is negated and is also scaled by
        // the width.
        val data = videoData ?: return
        activityHandler?.let { handler ->
            handler.getVideoViewContainer()?.let { pipContainer ->
                val pipWidth = pipContainer.width
                editHelper?.let { helper ->
                    helper.getTrack(selectedClipIndex)?.let { track ->
                        activityHandler?.let {
                            it.getVideoContainer()?.let { container ->
                                val finalDx = dx / pipWidth.toFloat() * data.videoWidth
                                val finalDy = -(dy / pipWidth.toFloat() * data.videoWidth)
                                var mode: Int

                                // Snap distance of 2dp in pixels. Each axis checks the centre line
                                // first, then the near edge, then the far edge, and only the first
                                // match counts.
                                val threshold = DensityUtils.dp2px(2f).toFloat()

                                val halfVideoWidth = data.videoWidth * 0.5f
                                val halfVideoHeight = data.videoHeight * 0.5f

                                val halfTrackWidth = track.getWidth().toFloat() / 2f
                                val halfTrackHeight = track.getHeight().toFloat() / 2f

                                val movedX = track.getCenterX() + finalDx
                                val movedY = track.getCenterY() + finalDy
                                val trackX: Float
                                val trackY: Float
                                // Inside a zone, the flag passed to updateLineFlag on the previous
                                // step decides the result. Without it, the track jumps onto the
                                // line. With it, the track follows the drag, but a step smaller
                                // than the threshold holds it in place. Only the two centre lines
                                // vibrate on snapping.
                                if (abs(movedX - halfVideoWidth) < threshold) {
                                    mode = 32
                                    if (container.hasLineFlag(32)) {
                                        trackX = if (abs(dx) < threshold) track.getCenterX() else movedX
                                    } else {
                                        context?.vibrate()
                                        trackX = halfVideoWidth
                                    }
                                } else if (abs(movedX - halfTrackWidth) < threshold) {
                                    // Flag 1: the track's centre sits half its width from 0, so
                                    // that edge meets the canvas edge.
                                    mode = 1
                                    trackX = if (container.hasLineFlag(1)) {
                                        if (abs(dx) < threshold) track.getCenterX() else movedX
                                    } else {
                                        halfTrackWidth
                                    }
                                } else if (abs(movedX + halfTrackWidth - data.videoWidth) < threshold) {
                                    // Flag 4: the track's other edge meets videoWidth.
                                    mode = 4
                                    trackX = if (container.hasLineFlag(4)) {
                                        if (abs(dx) < threshold) track.getCenterX() else movedX
                                    } else {
                                        data.videoWidth - halfTrackWidth
                                    }
                                } else {
                                    // Outside every horizontal zone the mode starts at 0. If no
                                    // vertical zone matches either, updateLineFlag(0) clears the
                                    // guides.
                                    mode = 0
                                    trackX = movedX
                                }

                                // Vertical flags are ORed into the horizontal one: 16 for the
                                // centre, 8 where the centre sits half the track height from 0,
                                // and 2 where the far edge meets videoHeight. Resting on both
                                // centre lines gives 32|16=48.
                                if (abs(movedY - halfVideoHeight) < threshold) {
                                    mode = mode or 16
                                    if (!container.hasLineFlag(16)) {
                                        context?.vibrate()
                                        trackY = halfVideoHeight
                                    } else {
                                        trackY = if (abs(dy) < threshold) track.getCenterY() else movedY
                                    }
                                } else if (abs(movedY - halfTrackHeight) < threshold) {
                                    mode = mode or 8
                                    trackY = if (container.hasLineFlag(8)) {
                                        if (abs(dy) < threshold) track.getCenterY() else movedY
                                    } else {
                                        halfTrackHeight
                                    }
                                } else if (abs(movedY + halfTrackHeight - data.videoHeight) < threshold) {
                                    mode = mode or 2
                                    trackY = if (!container.hasLineFlag(2)) {
                                        data.videoHeight - halfTrackHeight
                                    } else {
                                        if (abs(dy) < threshold) track.getCenterY() else movedY
                                    }
                                } else {
                                    trackY = movedY
                                }
                                // The offsets are stored relative to the output centre, read back
                                // from the track after setTrackCenter. The track handle is then
                                // released.
                                VideoTrackHelper.setTrackCenter(track, trackX, trackY)
                                container.updateLineFlag(mode)
                                data.videoClipList[selectedClipIndex].centerXOffset =
                                    track.getCenterX() - halfVideoWidth
                                data.videoClipList[selectedClipIndex].centerYOffset =
                                    track.getCenterY() - halfVideoHeight
                                track.release()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the palette from the video_canvas_color array, storing each colour's 0–255 channels
     * as floats. The first entry gets a white outer ring and starts selected, and the TypedArray
     * is recycled once read.
     */
    private fun initColorPicker() {
        val resource = BaseApplication.getApplication().resources.obtainTypedArray(R.array.video_canvas_color)
        val arrayList = arrayListOf<AbsColorBean>()
        val size = resource.length()
        for (i in 0 until size) {
            val colorInt = resource.getColor(i, 0)
            val color = AbsColorBean(floatArrayOf(Color.red(colorInt).toFloat(), Color.green(colorInt).toFloat(), Color.blue(colorInt).toFloat()))
            if (i == 0) {
                color.setAddDefaultOutCircleColor(Color.parseColor("#ffffff"))
            }
            arrayList.add(color)
        }
        // Palette picks reach onColorPicked through MenuCanvasColorListener and onColorPickedFrom.
        val adapter = ColorListAdapter<AbsColorBean>(
            requireView().findViewById(R.id.rv_color_picker),
            @Suppress("UNCHECKED_CAST") (MenuCanvasColorListener(this) as ColorListBase.ColorCallback<AbsColorBean>),
            false
        )
        colorPickerAdapter = adapter
        adapter.setColorsAndSelect(arrayList, 0)
        resource.recycle()
    }

    /**
     * Copies the selected clip's adapt mode and the given scale to every other clip. The clip at
     * selectedClipIndex is skipped.
     */
    private fun applyCanvasToAllClips(data: VideoData, clip: VideoClip, pipScaleRatio: Float) {
        var clipIndex = 0
        data.videoClipList.forEach { cur ->
            if (clipIndex != selectedClipIndex) {
                cur.adaptModeLong = clip.adaptModeLong
                applyScaleToTrack(
                    data,
                    clipIndex,
                    pipScaleRatio,
                    isTouch = false,
                    needUpdatePip = false,
                    needSeekToStart = true
                )
            }
            clipIndex++
        }
    }

    /**
     * Stores the scale ratio on the clip and refits its track. The fit flag is true when the
     * canvas ratio, or originalHWRatio for the original ratio, is within 0.1 of the clip's rotated
     * ratio, e.g. 1.0 against 1.05. It returns early without a track and releases the track
     * afterwards.
     */
    private fun applyScaleToTrack(
        videoData: VideoData,
        index: Int,
        pipScaleRatio: Float,
        isTouch: Boolean,
        needUpdatePip: Boolean,
        needSeekToStart: Boolean
    ) {
        val track = editHelper?.getTrack(index) ?: return
        // index must be valid in videoClipList, or the lookup throws.
        val clip = videoData.videoClipList[index]
        clip.scaleRatio = pipScaleRatio
        VideoTrackHelper.applyFitTransform(
            track,
            clip.videoClipWidth, clip.videoClipHeight,
            videoData.videoWidth, videoData.videoHeight,
            videoData.ratioEnum != RatioEnum.RATIO_ORIGINAL && abs(
                videoData.ratioEnum.ratioHW() - clip.ratioHWWithRotate
            ) <= 0.1f ||
                    (videoData.ratioEnum == RatioEnum.RATIO_ORIGINAL && abs(
                        videoData.originalHWRatio - clip.ratioHWWithRotate
                    ) <= 0.1f),
            pipScaleRatio,
            isTouch,
            needUpdatePip,
            needSeekToStart
        )
        track.release()
    }

    /**
     * Centres a view in the ratio row. The target is the view's middle minus half the row width:
     * left 600, width 120 and a row 1080 wide give 600+60-540=120. The scroll is animated over
     * 150ms or set at once.
     */
    private fun scrollToView(view: View, needAnim: Boolean) {
        val startScrollX = requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView).scrollX.toFloat()
        val endScrollX = view.left.toFloat() + view.width / 2 - requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView).width / 2
        if (needAnim) {
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 150
                addUpdateListener {
                    val value = it.animatedValue as Float
                    requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView)
                        .scrollX = lerp(startScrollX, endScrollX, value).roundToInt()
                }
                start()
            }
        } else {
            requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView)
                .scrollX = endScrollX.toInt()
        }
    }

    /**
     * Switching ratio resets every clip to scale 0 and long adapt mode, and the seek bar to 50 to
     * match, before the ratio is applied. Reselecting the current ratio does nothing.
     */
    private fun selectRatio(ratio: RatioEnum) {
        videoData?.let { data ->
            if (data.ratioEnum == ratio) {
                return
            }
            data.videoClipList.forEach { clip ->
                clip.scaleRatio = 0f
                clip.adaptModeLong = true
            }
            requireView().findViewById<ImageView>(R.id.iv_adapt_mode).isSelected = true
            scaleProgress = 50
            requireView().findViewById<ColorfulSeekBar>(R.id.sb_scale).setProgress(scaleProgress)
            applyRatio2(ratio)
            EventReporter.onEvent("sp_canvas_sizetry", "尺寸", ratio.ratioName)
        }
    }

    private fun bindListeners() {
        requireView().findViewById<ImageView>(R.id.btn_cancel).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btn_ok).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.iv_adapt_mode).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_original).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_1_1).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_4_5).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_16_9).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_9_16).setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.ll_3_4).setOnClickListener(this)
        requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_apply_all).setOnClickListener(this)
        // Only user drags change scaleProgress and the clips. They follow the same order as the
        // pinch gesture: the selected clip first, then the others when apply-all is on.
        requireView().findViewById<ColorfulSeekBar>(R.id.sb_scale).setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {
            override fun onSeekStart(seekBar: ColorfulSeekBar) {
                editHelper?.resumeIfIdle()
            }

            override fun onProgressChanged(seekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    scaleProgress = progress
                    videoData?.let { data ->
                        val pipScaleRatio = progressToScale(scaleProgress)
                        applyScaleToTrack(data, selectedClipIndex, pipScaleRatio, isTouch = false, needUpdatePip = false, needSeekToStart = true)
                        if (requireView().findViewById<TextView>(R.id.tv_apply_all).isSelected) {
                            editHelper?.getClipAt(selectedClipIndex)?.let { clip ->
                                applyCanvasToAllClips(data, clip, pipScaleRatio)
                            }
                        }
                    }
                }
            }

            override fun onSeekStop(seekBar: ColorfulSeekBar) {
            }
        })
        requireView().findViewById<ColorfulSeekBar>(R.id.sb_scale)
            .setProgressTextConverter(object : ColorfulSeekBar.ProgressTextConverter {
                // Shows progress relative to the midpoint: 50 shows 0, 100 shows 50 and 0 shows
                // -50.
                override fun convert(progress: Int): String {
                    val pro = progress - 50
                    return "$pro"
                }
            })
        mSelectVideoClipAdapter.setOnClipSelectedListener(object : VideoClipSelectAdapter.OnClipSelectedListener {
            override fun onSelectionChanged(
                videoClip: VideoClip,
                oldSelectedIndex: Int,
                newSelectedIndex: Int,
                fromUser: Boolean
            ) {
                // The index is stored before the seek, so later edits target the newly selected
                // clip.
                selectedClipIndex = newSelectedIndex
                if (fromUser) {
                    videoData?.let { data ->
                        val desTime = editHelper?.getClipAt(newSelectedIndex - 1)?.endTransition?.enterTimeMs ?: 0L
                        val seekTime = data.subClipsDurationMs(0, newSelectedIndex - 1) + if (desTime < videoClip.durationMs) desTime else 0L
                        editHelper?.let {
                            it.resumeIfIdle()
                            it.seekInternal(seekTime + 1, false)
                        }
                    }
                }
                // Controls are refreshed for the new clip, then the strip scrolls so that a
                // neighbour of the selection is visible too.
                applyClipToControls(videoClip, scrollIntoView = true)
                mSelectVideoClipAdapter.clips?.let { clips ->
                    val clipCount = clips.size
                    requireView().findViewById<RecyclerView>(R.id.rv_video_clip).let {
                        val linearLayoutManager = it.layoutManager as LinearLayoutManager
                        val nextPosition = calculateScrollTarget(linearLayoutManager, newSelectedIndex, clipCount)
                        it.smoothScrollToPosition(nextPosition)
                    }
                }
            }

            // Tapping the already selected clip only rescrolls the strip.
            override fun onSelectionRepeated(selectedIndex: Int) {
                mSelectVideoClipAdapter.clips?.let { clips ->
                    val clipCount = clips.size
                    requireView().findViewById<RecyclerView>(R.id.rv_video_clip).let {
                        val linearLayoutManager = it.layoutManager as LinearLayoutManager
                        val nextPosition = calculateScrollTarget(linearLayoutManager, selectedIndex, clipCount)
                        it.smoothScrollToPosition(nextPosition)
                    }
                }
            }
        })
    }

    /**
     * Marks the given ratio item selected and the other five unselected, but only when the view is
     * one of them. The scroll happens either way, and needScrollTo only chooses whether it
     * animates.
     */
    private fun selectRatioView(view: View, needScrollTo: Boolean) {
        listOf(
            requireView().findViewById<LinearLayout>(R.id.ll_original),
            requireView().findViewById<LinearLayout>(R.id.ll_1_1),
            requireView().findViewById<LinearLayout>(R.id.ll_4_5),
            requireView().findViewById<LinearLayout>(R.id.ll_16_9),
            requireView().findViewById<LinearLayout>(R.id.ll_9_16),
            requireView().findViewById<LinearLayout>(R.id.ll_3_4)
        ).apply {
            if (contains(view)) {
                forEach { cur ->
                    cur.isSelected = cur === view
                }
            }
        }
        scrollToView(view, needScrollTo)
    }

    /**
     * Moves the controls by fixed offsets from their current translation: down when isOn, up
     * otherwise. The clip strip moves 56dp, the adapt button and seek bar 34dp, the blur button
     * and palette 26dp, and the ratio row 10dp. The adapt button starts from the seek bar
     * wrapper's translation, and the blur button from the palette's.
     */
    private fun toggleControlsPanel(isOn: Boolean, animate: Boolean) {
        val rvVideoClipY = PointF(requireView().findViewById<RecyclerView>(R.id.rv_video_clip).translationY, DensityUtils.dp2px(56f).toFloat())
        val sbScaleY = PointF(requireView().findViewById<ColorfulSeekBarWrapper>(R.id.sb_scale_wrapper).translationY, DensityUtils.dp2px(34f).toFloat())
        val rvColorY = PointF(requireView().findViewById<FrameLayout>(R.id.fl_color_picker).translationY, DensityUtils.dp2px(26f).toFloat())
        val horizontalScrollViewY = PointF(requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView).translationY, DensityUtils.dp2px(10f).toFloat())

        if (isOn.not()) {
            rvVideoClipY.y *= -1f
            sbScaleY.y *= -1f
            rvColorY.y *= -1f
            horizontalScrollViewY.y *= -1f
        }
        // Guards against moving twice in the same direction. An on call returns when the strip's
        // translation is already positive, and an off call when it is already negative. For
        // example, a strip at +56dp ignores another on, while from 0 an off moves it to -56dp.
        if (isOn && requireView().findViewById<RecyclerView>(R.id.rv_video_clip).translationY > 0f) {
            return
        }
        if (isOn.not() && requireView().findViewById<RecyclerView>(R.id.rv_video_clip).translationY < 0f) {
            return
        }
        if (animate) {
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 200
                interpolator = DecelerateInterpolator()
                addUpdateListener {
                    val value = it.animatedValue as Float

                    ViewAnimUtils.setTranslationY(
                        requireView().findViewById<RecyclerView>(R.id.rv_video_clip),
                        lerp(
                            rvVideoClipY.x,
                            rvVideoClipY.x + rvVideoClipY.y,
                            value
                        ).roundToInt()
                    )
                    ViewAnimUtils.setTranslationY(
                        requireView().findViewById<ImageView>(R.id.iv_adapt_mode),
                        lerp(
                            sbScaleY.x,
                            sbScaleY.x + sbScaleY.y,
                            value
                        ).roundToInt()
                    )
                    ViewAnimUtils.setTranslationY(
                        requireView().findViewById<ColorfulSeekBarWrapper>(R.id.sb_scale_wrapper),
                        lerp(
                            sbScaleY.x,
                            sbScaleY.x + sbScaleY.y,
                            value
                        ).roundToInt()
                    )
                    ViewAnimUtils.setTranslationY(
                        requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur),
                        lerp(
                            rvColorY.x,
                            rvColorY.x + rvColorY.y,
                            value
                        ).roundToInt()
                    )
                    ViewAnimUtils.setTranslationY(
                        requireView().findViewById<FrameLayout>(R.id.fl_color_picker),
                        lerp(
                            rvColorY.x,
                            rvColorY.x + rvColorY.y,
                            value
                        ).roundToInt()
                    )
                    ViewAnimUtils.setTranslationY(
                        requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView),
                        lerp(
                            horizontalScrollViewY.x,
                            horizontalScrollViewY.x + horizontalScrollViewY.y,
                            value
                        ).roundToInt()
                    )
                }
                // The strip is made visible for the whole animation and hidden at the end when
                // turning off.
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        requireView().findViewById<RecyclerView>(R.id.rv_video_clip).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        requireView().findViewById<RecyclerView>(R.id.rv_video_clip).visibility =
                            if (isOn) View.VISIBLE else View.INVISIBLE
                    }
                })
                start()
            }
        } else {
            // Without animation, the end positions are set at once, truncated to int.
            ViewAnimUtils.setTranslationY(
                requireView().findViewById<RecyclerView>(R.id.rv_video_clip),
                (rvVideoClipY.x + rvVideoClipY.y).toInt()
            )
            ViewAnimUtils.setTranslationY(
                requireView().findViewById<ImageView>(R.id.iv_adapt_mode),
                (sbScaleY.x + sbScaleY.y).toInt()
            )
            ViewAnimUtils.setTranslationY(
                requireView().findViewById<ColorfulSeekBarWrapper>(R.id.sb_scale_wrapper),
                (sbScaleY.x + sbScaleY.y).toInt()
            )
            ViewAnimUtils.setTranslationY(
                requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur),
                (rvColorY.x + rvColorY.y).toInt()
            )
            ViewAnimUtils.setTranslationY(
                requireView().findViewById<FrameLayout>(R.id.fl_color_picker),
                (rvColorY.x + rvColorY.y).toInt()
            )
            ViewAnimUtils.setTranslationY(
                requireView().findViewById<HorizontalScrollView>(R.id.HorizontalScrollView),
                (horizontalScrollViewY.x + horizontalScrollViewY.y).toInt()
            )
            // The strip's visibility follows isOn directly.
            requireView().findViewById<RecyclerView>(R.id.rv_video_clip).visibility =
                if (isOn) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Fits the container's guide rectangle around the picture container, centred as in
     * onVaryFinished. Null sizes fall back to the picture container's current size, and the call
     * returns if that container is missing. Paths are rebuilt and redrawn only when the size
     * changed.
     */
    private fun updateLineRect(newPipWidth: Int?, newPipHeight: Int?) {
        activityHandler?.let { handler ->
            handler.getVideoContainer()?.let { container ->
                val parentWidth = container.width
                val parentHeight = container.height
                val pipWidth = newPipWidth ?: handler.getVideoViewContainer()?.width ?: return
                val pipHeight = newPipHeight ?: handler.getVideoViewContainer()?.height ?: return
                val dstRect = if (parentWidth == pipWidth) {
                    val pipTop = (parentHeight - pipHeight) / 2f
                    RectF(0f, pipTop, parentWidth.toFloat(), pipTop + pipHeight)
                } else {
                    val pipLeft = (parentWidth - pipWidth) / 2f
                    RectF(pipLeft, 0f, pipLeft + pipWidth, parentHeight.toFloat())
                }
                container.lineRect.let {
                    if (it.width() != dstRect.width() || it.height() != dstRect.height()) {
                        it.set(dstRect)
                        container.buildTrisectorPath()
                        container.buildEdgePaths()
                        container.buildBisectorPaths()
                        container.invalidate()
                    }
                }
            }
        }
    }

    /**
     * Maps progress 0–100 to a scale ratio from -1 to 1, with 50 at 0: 75 gives 0.5, 25 gives -0.5
     * and 0 gives -1.
     */
    private fun progressToScale(progress: Int): Float {
        val value = progress.toFloat()
        return if (value >= 50f) {
            (value - 50f) / 50f
        } else {
            value / 50f - 1f
        }
    }

    /**
     * Maps a ratio back onto the two halves of the seek bar that progressToScale splits at 50.
     * Non-negative ratios fall between 50 and 100, negative ones between 0 and 50.
     */
    private fun scaleRatioToProgress(scaleRatio: Float): Int {
        return if (scaleRatio >= 0f) {
            (lerp(50f, 100f, scaleRatio).roundToInt())
        } else {
            (lerp(0f, 50f, scaleRatio + 1).roundToInt())
        }
    }

    /**
     * Loads a clip's state into the controls: the seek bar from scaleRatio, the palette selection
     * from the background colour, the blur button, the adapt mode and the blur thumbnail.
     */
    private fun applyClipToControls(clip: VideoClip, scrollIntoView: Boolean) {
        scaleProgress = scaleRatioToProgress(clip.scaleRatio)
        requireView().findViewById<ColorfulSeekBar>(R.id.sb_scale).setProgress(scaleProgress)

        var position = -1
        colorPickerAdapter?.let { adapter ->
            val color = clip.bgColor
            for ((index, cur) in adapter.getColors().withIndex()) {
                // The first palette entry whose integer RGB equals the clip's background becomes
                // the selection. With no match, position stays -1.
                if (cur.color[0].toInt() == color.r && cur.color[1].toInt() == color.g && cur.color[2].toInt() == color.b) {
                    position = index
                    break
                }
            }
        }
        // Scrolling goes to the matched entry, or to the first one. setSelectedIndex still
        // receives -1 when nothing matched.
        if (scrollIntoView) {
            requireView().findViewById<RecyclerView>(R.id.rv_color_picker).smoothScrollToPosition(if (position >= 0) position else 0)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_color_picker).scrollToPosition(if (position >= 0) position else 0)
        }
        colorPickerAdapter?.setSelectedIndex(position)
        // Blur is shown selected exactly when no palette colour matched. The change is posted to
        // the button's message queue.
        requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur).post {
            requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur).selectedState = position < 0
        }
        // The adapt toggle shows the clip's own mode.
        requireView().findViewById<ImageView>(R.id.iv_adapt_mode).isSelected = clip.adaptModeLong
        // Video clips load a frame at their start time through FrameDataModel, and other clips
        // load their file path as a bitmap. Both are sized to 26dp and use cornerTransformation.
        if (clip.isVideoFile) {
            GlideRequestsFactory.with(requireView().findViewById<CircleImageView>(R.id.iv_color_blur))
                .asDrawable()
                .load(FrameDataModel(clip.originalFilePath, clip.startAtMs))
                .override(DensityUtils.dp2px(26f))
                .transform(cornerTransformation)
                .into(requireView().findViewById<CircleImageView>(R.id.iv_color_blur))
        } else {
            GlideRequestsFactory.with(requireView().findViewById<CircleImageView>(R.id.iv_color_blur))
                .asBitmap()
                .load(clip.originalFilePath)
                .override(DensityUtils.dp2px(26f))
                .transform(cornerTransformation)
                .into(requireView().findViewById<CircleImageView>(R.id.iv_color_blur))
        }
    }

    /**
     * Highlights the item for the data's ratio without animating the scroll, and fits the guide
     * rectangle to the picture container's current size. Ratios outside the six items do neither.
     */
    private fun highlightRatioItem(
        it: VideoData,
        fragment: MenuCanvasFragment
    ) {
        when (it.ratioEnum) {
            RatioEnum.RATIO_ORIGINAL -> {
                val v = fragment.requireView().findViewById<LinearLayout>(R.id.ll_original)
                fragment.selectRatioView(v, false)
                fragment.updateLineRect(null, null)
            }
            RatioEnum.RATIO_1_1 -> {
                val v = fragment.requireView().findViewById<LinearLayout>(R.id.ll_1_1)
                fragment.selectRatioView(v, false)
                fragment.updateLineRect(null, null)
            }
            RatioEnum.RATIO_4_5 -> {
                val v = fragment.requireView().findViewById<LinearLayout>(R.id.ll_4_5)
                fragment.selectRatioView(v, false)
                fragment.updateLineRect(null, null)
            }
            RatioEnum.RATIO_16_9 -> {
                val v = fragment.requireView().findViewById<LinearLayout>(R.id.ll_16_9)
                fragment.selectRatioView(v, false)
                fragment.updateLineRect(null, null)
            }
            RatioEnum.RATIO_9_16 -> {
                val v = fragment.requireView().findViewById<LinearLayout>(R.id.ll_9_16)
                fragment.selectRatioView(v, false)
                fragment.updateLineRect(null, null)
            }
            RatioEnum.RATIO_3_4 -> {
                val v = fragment.requireView().findViewById<LinearLayout>(R.id.ll_3_4)
                fragment.selectRatioView(v, false)
                fragment.updateLineRect(null, null)
            }
            else -> {
            }
        }
    }

    /**
     * Fades only a label that is not already fully transparent, over 300ms.
     */
    private fun fadeOutTip(textView: TextView) {
        if (textView.alpha > 0f) {
            textView.animate().alpha(0f).setDuration(300L).start()
        }
    }

    /**
     * Applies a palette pick as the background of the selected clip or of all clips, truncating
     * the float channels to int. It reports the pick as a hex tag, deselects blur and scrolls the
     * palette to the pick. A null pick is ignored.
     */
    private fun onColorPicked(selected: AbsColorBean?) {
        if (selected != null) {
            val color = selected.color
            val rgb = RGB(color[0].toInt(), color[1].toInt(), color[2].toInt())
            applyBackgroundColor(rgb, requireView().findViewById<TextView>(R.id.tv_apply_all).isSelected)
            val tag = ColorUtils3.toHexString2(rgb.toInt())
            EventReporter.onEvent("sp_canvas_colortry", "背景", tag)
            requireView().findViewById<ColorfulBorderLayout>(R.id.bl_color_blur).selectedState = false
            colorPickerAdapter?.scrollToSelected()
        }
    }

    companion object {
        /** What the colour list's callback (MenuCanvasColorListener) hands a picked colour to. */
        @JvmStatic
        fun onColorPickedFrom(fragment: MenuCanvasFragment, bean: AbsColorBean?, from: Int) {
            // The from argument is not used.
            fragment.onColorPicked(bean)
        }

        /**
         * Creates the fragment with an empty argument bundle.
         */
        fun newInstance(): MenuCanvasFragment {
            val bundle = Bundle()
            val fragment = MenuCanvasFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
