/*
 * Runs the video editor's filter menu. A child picker fragment reports each filter pick, and this
 * fragment writes the chosen filter and its alpha onto the playing clip or, when apply-all is
 * selected, onto every clip, then refreshes each clip's effect group on the timeline.
 * filterAlphaMap holds one map per clip from material id to an alpha on a 0–100 scale. A value of
 * -1 there means the default alpha is used on the first pick. A horizontal clip strip picks the
 * playing clip and seeks to it, while the strip, picker container and slider are slid vertically
 * by offsets that depend on clip count, apply-all and slider visibility.
 */
package com.renvozo.videoedit.edit.menu.main

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.annotation.FloatRange
import androidx.recyclerview.widget.LinearLayoutManager
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager
import com.renvozo.meitupic.meltenor.core.entities.VideoEditFilterEntity
import com.renvozo.mtxx.views.ColorfulSeekBar
import com.renvozo.util.DrawableUtils
import com.renvozo.util.ListUtils
import com.renvozo.util.ViewAnimUtils
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.VideoEditActivity
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.bean.VideoFilter
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.PlayStateListener
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.action.MainAction
import videofilter.VideoFilterFragment
import videoedit.clip.select.VideoClipSelectAdapter
import video.effects.FilterGroupHolder
import clickutil.RapidActionGuard
import analytics.AnalyticsUtil
import com.renvozo.pug.core.PugLog
import mathutil.MathUtils2
import display.DensityUtils
import kotlinx.android.synthetic.main.fragment_menu_effect.*
import kotlin.math.abs

class MenuFilterFragment : AbsMenuFragment(), VideoFilterFragment.FilterCallback {
    /**
     * Backs the clip strip. On a full rebuild, its clips list decides how many maps filterAlphaMap
     * gets.
     */
    private val videoClipAdapter by lazy { VideoClipSelectAdapter(1) }

    /**
     * One map per clip position, keyed by material id. Each value is an alpha from 0 to 100, or
     * -1L when the filter has no stored value for that clip. onFilterSelected and the slider's
     * onSeekStop read and write the entry at playingVideoClipIndex.
     */
    var filterAlphaMap: ArrayList<HashMap<Long, Long>> = ArrayList()
        private set

    /**
     * The first access runs showFilterSelector, which places the picker fragment into its
     * container. bindListeners makes that first access unless rebuildFilterAlphaMap gets there
     * earlier.
     */
    private val videoFilterSelector by lazy { showFilterSelector() }

    /**
     * Added to the helper's listeners in onPrepareEnter and removed in onExitWithState.
     */
    private val timelineListener: PlayStateListener = MenuFilterTimelineListener()


    /**
     * Hides the "applied to all" toast on this fragment's first apply-all tap when videoData
     * already had apply-all on. It is cleared after any apply-all tap.
     */
    private var firstApplyAllToggle = true

    /**
     * Becomes false once showFilterSelector has run. onPrepareEnter only syncs the slider with the
     * current clip after that.
     */
    private var initialSelectorPending = true
    /**
     * Set from isShrinkVideo in updateNewVideoClips. The next syncSeekBarWithClip uses it up,
     * turning apply-all off if it is still selected.
     */
    private var pendingApplyAll = false

    /**
     * Only the number of entries matters: rebuildFilterAlphaMap inserts one fresh map per entry.
     */
    private var newVideoClips: ArrayList<VideoClip>? = null

    /**
     * Pixel values converted from dp. baseOffset is the resting translation, and the other three
     * are how far each panel slides.
     */
    private val baseOffset = DensityUtils.dpToPxFloat(22f)
    private val rvVideoClipOffset = DensityUtils.dpToPxFloat(80f)
    private val filterMaterialOffset = DensityUtils.dpToPxFloat(26f)
    private val seekBarOffset = DensityUtils.dpToPxFloat(34f)

    /**
     * Translations used while the slider is hidden. setLayoutOffsets recomputes them.
     */
    private var rvVideoClipBaseY = baseOffset
    private var filterMaterialBaseY = baseOffset
    private var seekBarBaseY = baseOffset

    var currentFilterEntity: VideoEditFilterEntity? = null
        private set

    /**
     * The clip that single-clip edits and alpha-map lookups target. onReleaseResources reads it
     * from the helper's current clip index.
     */
    private var playingVideoClipIndex = 0
    /**
     * Translations used while the slider is shown. setLayoutOffsets sets the seek bar and picker
     * values to 0 or to negative offsets. rvVideoClipTranslationY is not reassigned in this class,
     * so it stays 0f.
     */
    private var rvVideoClipTranslationY = 0f
    private var filterMaterialTranslationY = 0f
    private var seekBarTranslationY = 0f


    /**
     * With applyToAll, every clip index gets filter?.copy() rather than the same instance. Each
     * applyFilterToClip call also resyncs the slider with the playing clip.
     */
    private fun applyFilterToClips(filter: VideoFilter?, applyToAll: Boolean, forceUpdateGroup: Boolean) {
        val videoEditHelper = editHelper ?: return
        if (applyToAll) {
            videoEditHelper.videoClipList2.orEmpty().forEachIndexed { index, _ ->
                applyFilterToClip(filter?.copy(), index, forceUpdateGroup)
            }
        } else {
            applyFilterToClip(filter, playingVideoClipIndex, forceUpdateGroup)
        }
    }

    /**
     * Builds a template with every material in the picker adapter set to -1. With rebuild, it
     * replaces the list with one template copy per clip in the strip adapter. If the strip has no
     * clip list, it returns after clearing, leaving the list empty. Otherwise it inserts one copy
     * at index for each new clip, shifting later maps right. For example, size 3, index 1 and two
     * new clips give size 5 with fresh maps at 1 and 2. An index at or past the end falls back to
     * a full rebuild.
     */
    @SuppressLint("UseSparseArrays")
    private fun rebuildFilterAlphaMap(rebuild: Boolean, index: Int) {
        val alphaMap: HashMap<Long, Long> = HashMap()
        val data = videoFilterSelector.panelAnimator.materialAdapter?.items ?: return
        val count = data.size
        for (i in 0 until count) {
            // Every adapter item must be a VideoEditFilterEntity, or this cast throws.
            val filterEntity = data[i] as VideoEditFilterEntity
            alphaMap[filterEntity.materialId] = -1L
            PugLog.recordLevel1Format("filterMap", "id:" + filterEntity.materialId + "  alpha" + alphaMap[filterEntity.materialId])
        }
        if (rebuild) {
            filterAlphaMap.clear()
            for (j in videoClipAdapter.clips ?: return) {
                HashMap(alphaMap).let {
                    filterAlphaMap.add(it)
                    PugLog.recordLevel1Format("filterMap", "filterAlphaMap index:" + (filterAlphaMap.size - 1))
                }
            }
        } else {
            newVideoClips?.let {
                for (j in it.reversed()) {
                    val copyMap: HashMap<Long, Long> = HashMap(alphaMap)
                    if (index + 1 > filterAlphaMap.size) {
                        rebuildFilterAlphaMap(true, 0)
                    } else {
                        filterAlphaMap.add(index, copyMap)
                    }
                }
            }
        }

    }

    /**
     * Reuses the picker found by tag, or creates one preselecting the current clip's filter id,
     * falling back to the first of the activity's selectedIds. commitAllowingStateLoss lets the
     * commit go through after state has been saved.
     */
    private fun showFilterSelector(): VideoFilterFragment {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        var fragment = fm.findFragmentByTag("FragmentVideoFilterSelector") as VideoFilterFragment?
        if (fragment == null) {
            val filterId: Long? = editHelper?.currentClip?.filter?.materialId
                    ?: (activity as VideoEditActivity).selectedIds?.get(0)
            fragment = VideoFilterFragment.newInstance(filterId) as VideoFilterFragment
        }
        ft.replace(R.id.layout_filter_material_container, fragment, "FragmentVideoFilterSelector")
        ft.commitAllowingStateLoss()
        initialSelectorPending = false
        return fragment
    }

    /**
     * With one clip or none, it hides the strip and apply-all and computes the offsets for a
     * hidden slider. It then puts all three panels at their base Y. The slider starts invisible.
     */
    private fun initViews() {
        editHelper?.videoClipList2?.let { videoClipList ->
            val size = videoClipList.size
            tv_apply_all.visibility = if (size > 1) View.VISIBLE else View.INVISIBLE
            rv_video_clip.visibility = if (size > 1) View.VISIBLE else View.INVISIBLE
            // 初始化位置信息
            if (size <= 1) {
                setLayoutOffsets(false)
            }
        }

        layout_filter_material_container.translationY = filterMaterialBaseY
        rv_video_clip.translationY = rvVideoClipBaseY
        sb_video_effect_wrapper.translationY = seekBarBaseY

        val layoutManager = MTLinearLayoutManager(rv_video_clip.context, LinearLayoutManager.HORIZONTAL, false)
        layoutManager.setScrollSpeed(50f)
        rv_video_clip.layoutManager = layoutManager
        rv_video_clip.adapter = videoClipAdapter

        tv_apply_all.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableUtils.createSelectorDrawable(
                context, R.drawable.video_edit_apply_all, R.drawable.video_edit_apply_all_selected), null, null, null)
        // The toggle mirrors videoData.isFilterApplyAll and is false when there is no data.
        tv_apply_all.isSelected = this.editHelper?.videoData?.isFilterApplyAll ?: false
        sb_video_effect_wrapper.visibility = View.INVISIBLE
    }



    /**
     * Fades the slider in or out over 200 ms and moves the panels to their shown or base
     * translations. Without forceUpdate, it does nothing if the slider is already in the requested
     * state. The show path is posted to run after pending layout. The strip moves only while
     * apply-all is off, because slideViews positions it in apply-all mode.
     */
    private fun animateSeekBarPanel(show: Boolean, forceUpdate: Boolean) {
        if (show) {
            sb_video_effect.post {
                if ((!forceUpdate && sb_video_effect_wrapper.visibility == View.VISIBLE)) {
                    return@post
                }
                sb_video_effect_wrapper.animate()
                        .alpha(1f)
                        .setDuration(200)
                        .withStartAction { sb_video_effect_wrapper.visibility = View.VISIBLE }
                        .start()
                sb_video_effect_wrapper.animate().translationY(seekBarTranslationY).setDuration(200).start()
                layout_filter_material_container.animate().translationY(filterMaterialTranslationY).setDuration(200).start()
                if (!tv_apply_all.isSelected) {
                    rv_video_clip.animate().translationY(rvVideoClipTranslationY).setDuration(200).start()
                }
            }
        } else {
            if ((!forceUpdate && sb_video_effect_wrapper.visibility != View.VISIBLE)) {
                return
            }
            sb_video_effect_wrapper.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction { sb_video_effect_wrapper.visibility = View.INVISIBLE }
                    .start()
            sb_video_effect_wrapper.animate().translationY(seekBarBaseY).setDuration(200).start()
            layout_filter_material_container.animate().translationY(filterMaterialBaseY).setDuration(200).start()
            if (!tv_apply_all.isSelected) {
                rv_video_clip.animate().translationY(rvVideoClipBaseY).setDuration(200).start()
            }
        }
    }

    /**
     * Converts the clip's filter alpha to progress, so 0.75 gives 75. A clip with no filter hides
     * the slider and resets it to 50. After handling pendingApplyAll, it highlights the clip's
     * filter in the picker, or -1 when there is none.
     */
    private fun syncSeekBarWithClip(videoClip: VideoClip) {
        videoClip.filter?.let {
            val alphaValue = (it.alpha * 100).toInt()
            sb_video_effect.setProgress(alphaValue)
        } ?: run {
            animateSeekBarPanel(false, false)
            sb_video_effect.setProgress(50)
        }

        if (pendingApplyAll) {
            if (tv_apply_all.isSelected) {
                // onClick toggles the selection, so this turns apply-all off.
                onClick(tv_apply_all)
            }
            pendingApplyAll = false
        }

        videoFilterSelector.selectMaterialById(videoClip.filter?.materialId ?: -1L)
    }

    /**
     * In each PointF, x holds the current translation and y the change: plus the offset when
     * slideUp is true, minus it otherwise. The strip's sign decides whether to run: slideUp needs
     * a negative translation and the reverse needs a non-negative one. With slideUp while the
     * slider is shown, the strip's target is clamped to rvVideoClipTranslationY. For example, at
     * density 1 a strip at -58 would reach 22 but is held at 0.
     */
    private fun slideViews(slideUp: Boolean, animate: Boolean) {
        val rvVideoClipY = PointF(rv_video_clip.translationY, rvVideoClipOffset)
        val flFilterMaterialY = PointF(layout_filter_material_container.translationY, filterMaterialOffset)
        val sbFilterY = PointF(sb_video_effect_wrapper.translationY, seekBarOffset)

        if (!slideUp) {
            rvVideoClipY.y = -rvVideoClipY.y
            flFilterMaterialY.y = -flFilterMaterialY.y
            sbFilterY.y = -sbFilterY.y
        }

        if (slideUp && rv_video_clip.translationY >= 0) {
            return
        } else if (!slideUp && rv_video_clip.translationY < 0) {
            return
        }

        if (slideUp && sb_video_effect_wrapper.visibility == View.VISIBLE) {
            val max = rvVideoClipTranslationY
            val top = rvVideoClipY.x + rvVideoClipY.y
            if (top > max) {
                rvVideoClipY.y = max - rvVideoClipY.x
            }
        }

        if (animate) {
            // Each frame interpolates from start to target with deceleration over 200 ms and
            // rounds to whole pixels.
            ValueAnimator.ofFloat(0f, 1f).setDuration(200).apply {
                interpolator = DecelerateInterpolator()

                addUpdateListener { animator ->
                    val delta = animator.animatedValue as Float

                    ViewAnimUtils.setTranslationY(rv_video_clip,
                            MathUtils2.roundToInt(lerp(rvVideoClipY.x, rvVideoClipY.x + rvVideoClipY.y, delta)))

                    ViewAnimUtils.setTranslationY(layout_filter_material_container,
                            MathUtils2.roundToInt(lerp(flFilterMaterialY.x, flFilterMaterialY.x + flFilterMaterialY.y, delta)))

                    ViewAnimUtils.setTranslationY(sb_video_effect_wrapper,
                            MathUtils2.roundToInt(lerp(sbFilterY.x, sbFilterY.x + sbFilterY.y, delta)))
                }
            }.start()
        } else {
            ViewAnimUtils.setTranslationY(rv_video_clip, (rvVideoClipY.x + rvVideoClipY.y).toInt())
            ViewAnimUtils.setTranslationY(layout_filter_material_container, (flFilterMaterialY.x + flFilterMaterialY.y).toInt())
            ViewAnimUtils.setTranslationY(sb_video_effect_wrapper, (sbFilterY.x + sbFilterY.y).toInt())
        }
    }

    /**
     * Shown translations are 0 or minus the offset, and each base is baseOffset plus that value.
     * For example, at density 1 with the slider hidden, the seek bar gets -34 shown and -12 base,
     * and the picker gets -26 and -4.
     */
    private fun setLayoutOffsets(seekBarVisible: Boolean) {
        if (seekBarVisible) {
            seekBarTranslationY = 0f
            seekBarBaseY = baseOffset + seekBarTranslationY

            filterMaterialTranslationY = 0f
            filterMaterialBaseY = baseOffset + filterMaterialTranslationY
        } else {
            seekBarTranslationY = -seekBarOffset

            seekBarBaseY = baseOffset + seekBarTranslationY

            filterMaterialTranslationY = -filterMaterialOffset
            filterMaterialBaseY = baseOffset + filterMaterialTranslationY
        }
    }

    /**
     * Sets the alpha on the clip's filter model before looking up the group. A missing group or
     * timeline therefore still changes the model but skips the timeline update. Clips without a
     * filter are left untouched.
     */
    private fun setClipAlpha(@FloatRange(from = 0.0, to = 1.0) value: Float, index: Int) {
        val videoEditHelper = editHelper ?: return
        val videoClip = videoEditHelper.getClipAt(index) ?: return
        val filter = videoClip.filter ?: return
        filter.alpha = value
        val videoEffectGroup = videoEditHelper.getGroup(index) ?: return
        val timeLine = videoEditHelper.getTimeLine() ?: return
        FilterGroupHolder.updateFilterAlpha(timeLine, filter, videoEffectGroup)
        videoEffectGroup.refresh()
    }

    /**
     * The value is written as-is to every clip when applyToAll is set, or to the playing clip
     * otherwise.
     */
    private fun setAlphaForClips(@FloatRange(from = 0.0, to = 1.0) deltaAlpha: Float, applyToAll: Boolean) {
        if (editHelper == null) {
            return
        }
        if (applyToAll) {
            editHelper?.videoClipList2.orEmpty().forEachIndexed { index, _ ->
                setClipAlpha(deltaAlpha, index)
            }
        } else {
            setClipAlpha(deltaAlpha, playingVideoClipIndex)
        }
    }

    /**
     * Stores the filter on the clip model first, then applies it to the clip's effect group if a
     * group and timeline exist. The slider is then resynced with the playing clip, not with index,
     * so it follows the clip being watched.
     */
    private fun applyFilterToClip(filter: VideoFilter?, index: Int, forceUpdateGroup: Boolean) {
        val videoEditHelper = editHelper ?: return
        val videoClip = videoEditHelper.getClipAt(index) ?: return
        videoClip.filter = filter
        val videoEffectGroup = videoEditHelper.getGroup(index) ?: return
        videoEditHelper.getTimeLine()?.let { timeLine ->
            FilterGroupHolder.applyFilter(timeLine, videoClip.filter, videoEffectGroup, forceUpdateGroup)
            videoEffectGroup.refresh()
        }
        videoEditHelper.getClipAt(playingVideoClipIndex)?.let {
            syncSeekBarWithClip(it)
        }
    }

    /**
     * Toggles the slider: it shows it when hidden and hides it when shown.
     */
    override fun onItemClick(material: VideoEditFilterEntity?, position: Int) {
        animateSeekBarPanel(sb_video_effect_wrapper.visibility != View.VISIBLE, false)
    }

    override fun getLayoutResId(): Int {
        return BaseApplication.getApplication().resources
                .getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    /**
     * If the edited data differs from the backup, it reapplies each backup clip's filter by index
     * with a forced group update before leaving.
     */
    override fun onBackPressed(): Boolean {
        if (editHelper?.videoData != functionBackup) {
            functionBackup?.videoClipList?.forEachIndexed { index, videoClip ->
                applyFilterToClip(videoClip.filter, index, true)
            }
        }
        AnalyticsUtil.reportFilterNo()
        return super.onBackPressed()
    }

    /**
     * Called after clips are inserted at changePosition. If apply-all is on, it clears the data
     * flag and toggles the button off. It then inserts fresh alpha maps for the new clips.
     */
    fun updateNewVideoClips(isShrinkVideo: Boolean, changePosition: Int, addNewVideoClip: ArrayList<VideoClip>) {
        pendingApplyAll = isShrinkVideo
        newVideoClips = addNewVideoClip
        if (tv_apply_all.isSelected) {

            editHelper?.videoData?.isFilterApplyAll = false
            onClick(tv_apply_all)
        }
        rebuildFilterAlphaMap(false, changePosition) //只需针对新增的clip重新获取一次滤镜列表和其alpha、取消全选

    }

    /**
     * A null material clears the filter and sets the alpha to 0. A non-null pick that the user did
     * not make only refreshes the strip. A user pick looks up the stored alpha for the playing
     * clip, rebuilding the maps if they are too short, and gives up if there is still no entry.
     */
    override fun onFilterSelected(material: VideoEditFilterEntity?, formUser: Boolean) {
        currentFilterEntity = material
        val isApplyAll = tv_apply_all.isSelected
        if (material == null) {
            applyFilterToClips(null, isApplyAll, false)
            setAlphaForClips(0f, isApplyAll)
        } else if (formUser) {
            val filter = VideoFilter.fromEntity(material)

            if (playingVideoClipIndex >= filterAlphaMap.size) {
                rebuildFilterAlphaMap(true, 0)
            }
            if (filterAlphaMap.size <= 0 || playingVideoClipIndex >= filterAlphaMap.size) {
                return
            }
            val alpha = filterAlphaMap[playingVideoClipIndex][material.materialId] ?: return
            // Dividing by 1f turns the Long into a Float for the -1 check. A never-set entry takes
            // the filter's first default alpha, so 0.8 is stored as 80 and then read back as 0.8.
            if (alpha / 1f == -1f) {
                val adjusts = FilterGroupHolder.getDefaultAlphas(filter)
                filterAlphaMap[playingVideoClipIndex][material.materialId] = (adjusts[0] * 100).toLong()
            }

            PugLog.recordLevel1Format("filterMap", " alpha:" + filterAlphaMap[playingVideoClipIndex][filter.materialId])
            filter.alpha = (filterAlphaMap[playingVideoClipIndex][filter.materialId]?.toFloat() ?: 0f) / 100f
            PugLog.recordLevel1Format("filterMap", " 当前滤镜所对应的alpha值:" + filter.alpha)

            applyFilterToClips(filter, isApplyAll, false)
            setAlphaForClips(filter.alpha, isApplyAll)
            editHelper?.videoData?.addTopicScheme(material.topicScheme)
            // 统计使用
            AnalyticsUtil.reportFilterTry(filter.materialId.toString())
        }
        videoClipAdapter.notifyDataSetChanged()
    }

    /**
     * The picker's list changed, so every clip's map is rebuilt with all ids at -1 and stored
     * alphas are dropped.
     */
    override fun onMaterialsChanged() {
        rebuildFilterAlphaMap(true, 0)
    }

    override fun onExitWithState(withState: Boolean) {
        editHelper?.playStateListeners?.remove(timelineListener)
    }

    /**
     * Registers the timeline listener and loads the clips into the strip. The playing index comes
     * from onReleaseResources. Offsets use the slider-shown layout only with several clips and
     * apply-all off. The panels go to their base Y and then slide without animation. The slider
     * syncs only once the picker exists.
     */
    override fun onPrepareEnter() {
        editHelper?.run {
            playStateListeners.add(timelineListener)

            videoClipAdapter.updateClips(this.videoClipList2)

            onReleaseResources()

            tv_apply_all.visibility = if (this.videoClipList2.orEmpty().size > 1) View.VISIBLE else View.INVISIBLE
            tv_apply_all.isSelected = editHelper?.videoData?.isFilterApplyAll ?: false
            rv_video_clip.visibility = if (this.videoClipList2.orEmpty().size > 1) View.VISIBLE else View.INVISIBLE

            setLayoutOffsets(this.videoClipList2.orEmpty().size > 1 && !tv_apply_all.isSelected)

            layout_filter_material_container.translationY = filterMaterialBaseY
            rv_video_clip.translationY = rvVideoClipBaseY
            sb_video_effect_wrapper.translationY = seekBarBaseY
            slideViews(this.videoClipList2.orEmpty().size > 1 && !tv_apply_all.isSelected, false)

            if (!initialSelectorPending) {
                currentClip?.let { videoClip ->
                    syncSeekBarWithClip(videoClip)
                    animateSeekBarPanel(sb_video_effect_wrapper.visibility == View.VISIBLE, true)
                }
            }

            this.resumeIfIdle()
        }
        EventReporter.onEvent("sp_filter")
    }

    /**
     * Reads the helper's current clip index and selects it in the strip. onPrepareEnter also calls
     * this.
     */
    override fun onReleaseResources() {
        editHelper?.run {
            playingVideoClipIndex = this.getCurrentClipIndex()
            videoClipAdapter.selectItem(playingVideoClipIndex)
        }
    }

    /**
     * Returns early when RapidActionGuard reports a repeat tap within 300.
     */
    override fun onClick(v: View) {
        if (RapidActionGuard.isRapidTapWithin(300)) {
            return
        }
        when (v) {
            btn_cancel -> {
                activityHandler?.onCancel()
            }
            btn_ok -> {
                // For each backup index, videoFilterList gets the backup clip's filter and
                // oldFilterList gets the current clip's filter at the same index. Both lists and
                // both topic schemes are pushed as a MainAction.
                if (editHelper?.videoData != functionBackup) {
                    val videoFilterList: ArrayList<VideoFilter?> = ArrayList()
                    val oldFilterList: ArrayList<VideoFilter?> = ArrayList()

                    functionBackup?.videoClipList?.forEachIndexed { index, videoClip ->
                        videoFilterList.add(videoClip.filter)
                        val newVideoFilter = editHelper?.videoClipList2?.get(index)?.filter
                        oldFilterList.add(newVideoFilter)
                    }

                    editHelper?.videoData?.isFilterApplyAll = tv_apply_all.isSelected
                    VideoActionHandler.INSTANCE.mainActions.push(MainAction.createVideoEditFilter(
                            oldFilterList, videoFilterList, editHelper?.videoData?.topicScheme, functionBackup?.topicScheme
                    ))

                }
                activityHandler?.onConfirm()
                AnalyticsUtil.reportFilterYes(tv_apply_all.isSelected)
            }
            tv_apply_all -> {
                // Toggles apply-all, recomputes the offsets and slides the panels with animation.
                // When turning it on, it stores the slider value for the current filter in every
                // clip's map. It then applies the playing clip's filter to all clips with a forced
                // group update.
                tv_apply_all.isSelected = !tv_apply_all.isSelected

                setLayoutOffsets(!tv_apply_all.isSelected)
                slideViews(!tv_apply_all.isSelected, true)

                if (tv_apply_all.isSelected) {
                    editHelper?.videoData?.let { videoData ->
                        if (videoData.isFilterApplyAll) {
                            // When the data already had apply-all on, this branch shows the toast
                            // unless this is the first tap. Otherwise the toast is shown.
                            if (tv_apply_all.isSelected && !firstApplyAllToggle) {
                                showStringToast(R.string.meitu_app__video_edit_applied_all)
                            }
                        } else {
                            showStringToast(R.string.meitu_app__video_edit_applied_all)
                        }
                    }

                    editHelper?.videoClipList2?.get(playingVideoClipIndex)?.let { videoClip ->
                        saveCurrentAlphas()
                        applyFilterToClips(videoClip.filter, true, true)
                    }
                    videoClipAdapter.notifyDataSetChanged()
                }
                firstApplyAllToggle = false
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_menu_effect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        bindListeners()
    }

    override fun getReportKey(): String {
        return "sp_filterpage"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getFunctionTag(): String = "VideoEditFilter"

    /**
     * Writes the slider's 0–100 progress under the current filter's id into every clip's map. It
     * does nothing when no filter is current.
     */
    private fun saveCurrentAlphas() {
        filterAlphaMap.forEach {
            currentFilterEntity?.let {current ->
                it[current.materialId] = sb_video_effect.getProgress().toLong()

            }
        }

    }

    /**
     * Needs the inflated views. Touching videoFilterSelector here creates the picker fragment if
     * it does not exist yet.
     */
    private fun bindListeners() {
        btn_cancel.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        tv_apply_all.setOnClickListener(this)

        videoFilterSelector.setCallback(this)

        videoClipAdapter.setOnClipSelectedListener(object : VideoClipSelectAdapter.OnClipSelectedListener {
            // On a user tap, it seeks 1 ms past the time from subClipsDurationMs(0, newPosition -
            // 1), plus the previous clip's end-transition enterTimeMs when that is shorter than
            // the selected clip. For example, 3000 plus 500 gives 3501, while a transition of 2500
            // against a 2000 ms clip gives 3001. Then, for any change, it syncs the slider and
            // scrolls the strip.
            override fun onSelectionChanged(videoClip: VideoClip, oldPosition: Int, newPosition: Int, isFormUser: Boolean) {
                if (isFormUser) {
                    editHelper?.let {
                        it.videoData?.let { videoData ->
                            val timelineTimeAtVideo = videoData.subClipsDurationMs(0, newPosition - 1)
                            val endTransition = it.getClipAt(newPosition - 1)?.endTransition
                            val transTime = endTransition?.enterTimeMs ?: 0L
                            val videoEndTime = timelineTimeAtVideo +
                                    if (transTime < videoClip.durationMs)
                                        transTime
                                    else
                                        0
                            it.resumeIfIdle()
                            it.seekInternal(videoEndTime + 1, false)
                        }
                    }
                }
                syncSeekBarWithClip(videoClip)

                videoClipAdapter.clips?.let {
                    val selectedPosition = newPosition
                    val layoutManager = rv_video_clip.layoutManager
                    val imageSize = it.size
                    rv_video_clip.smoothScrollToPosition(
                            computeScrollPosition(layoutManager as LinearLayoutManager, selectedPosition, imageSize))
                }
            }

            // Tapping the selected clip again only scrolls the strip.
            override fun onSelectionRepeated(position: Int) {
                videoClipAdapter.clips?.let {
                    val selectedPosition = position
                    val layoutManager = rv_video_clip.layoutManager
                    val imageSize = it.size
                    rv_video_clip.smoothScrollToPosition(
                            computeScrollPosition(layoutManager as LinearLayoutManager, selectedPosition, imageSize))
                }
            }

        })

        // Selects the helper's current clip as the strip's initial selection.
        editHelper?.let {
            videoClipAdapter.selectItem(it.getCurrentClipIndex())
        }

        sb_video_effect.setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {
            // While the user drags, the progress is applied live, so 42 gives 0.42, to the playing
            // clip or to all clips.
            override fun onProgressChanged(seekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val deltaAlpha = seekBar.getProgress() / 100f
                    setAlphaForClips(deltaAlpha, tv_apply_all.isSelected)
                }
            }

            override fun onSeekStart(seekBar: ColorfulSeekBar) {
                // no-op
            }

            // When the drag ends, it stores the progress for the playing clip and current filter,
            // then reapplies it from the stored value.
            override fun onSeekStop(seekBar: ColorfulSeekBar) {
                val materialEntity = currentFilterEntity
                if (materialEntity != null) {
                    if (ListUtils.isValidIndex(filterAlphaMap, playingVideoClipIndex)) {
                        filterAlphaMap[playingVideoClipIndex][materialEntity.materialId] = seekBar.getProgress().toLong()
                        filterAlphaMap[playingVideoClipIndex][materialEntity.materialId]?.let {
                            setAlphaForClips(
                                    it.toFloat() / 100f,
                                    tv_apply_all.isSelected
                            )
                        }
                    }
                }

            }
        })
    }

    /**
     * Registered only so it can be added and removed. Its single callback returns the interface
     * default.
     */
    private class MenuFilterTimelineListener : PlayStateListener {
        override fun onPlayStateChanged(): Boolean {
            return super.onPlayStateChanged()
        }
    }

    /**
     * Aims one item past the selection on the side farther from the visible edge. If the selection
     * is farther from the first visible item, it targets position + 1, otherwise position - 1, and
     * the result is clamped to 0..imgSize-1. For example, with items 0–4 visible and 5 items,
     * position 4 gives 5, clamped to 4, and position 1 gives 0.
     */
    fun computeScrollPosition(layoutManager: LinearLayoutManager, position: Int, imgSize: Int): Int {
        var currentPosition: Int = layoutManager.findFirstVisibleItemPosition();
        var lastPosition: Int = layoutManager.findLastVisibleItemPosition();
        var scrollPosition = if ((abs(position - currentPosition) > abs(position - lastPosition))) position + 1 else position - 1;
        if (scrollPosition > imgSize - 1) {
            scrollPosition = imgSize - 1
        }
        if (scrollPosition < 0) {
            scrollPosition = 0
        }
        return scrollPosition
    }

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    companion object Factory{
        fun create(): MenuFilterFragment {
            val fragment = MenuFilterFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
