/*
 * Drives the menu for choosing the transition at the end of one clip, the one at the editor's
 * saved index, which plays into the next clip. A child selector fragment reports picks: each pick
 * is checked against the two clip lengths, stored on the clip, and pushed to the player with
 * reloadVideoDataAt. A seek bar sets the transition speed, and an apply-all toggle copies the
 * choice to the other clip boundaries. The entry state is held in functionBackup. Cancel and back
 * compare the live data against it, and confirm records it as an undo action. The playback
 * listeners are added in onPrepareEnter and removed in onPrepareExit, so preview keeps looping
 * around the boundary.
 */
package com.renvozo.videoedit.edit.menu.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.core.entities.VideoEditTranslationEntity
import com.renvozo.mtxx.views.ColorfulSeekBar
import com.renvozo.pug.core.PugLog
import com.renvozo.util.DrawableUtils
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.bean.VideoTransition
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.PlayStateListener
import com.renvozo.videoedit.edit.video.PlaybackListener
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.VideoEditHelper
import com.renvozo.videoedit.edit.video.action.MainAction
import kotlinx.android.synthetic.main.fragment_menu_translation.*
import app.videoedit.translation.VideoTranslationFragment
import analytics.AnalyticsUtil
import mathutil.MathUtils2
import toast.ToastUtil
import java.text.DecimalFormat
import kotlin.math.max

class MenuTransitionFragment : AbsMenuFragment() {

    companion object {
        fun create(): MenuTransitionFragment {
            return MenuTransitionFragment().also {
                it.arguments = Bundle()
            }
        }
    }

    /**
     * Index of the clip whose end transition is edited. It is set from the editor's saveState on
     * each entry.
     */
    var currentIndex: Int = 0
        private set

    var currentClip: VideoClip? = null
        private set

    /**
     * Last entity reported by the selector. It is used to tell a repeated selection apart from a
     * new one.
     */
    var translationEntity: VideoEditTranslationEntity? = null

    /**
     * Built on first use, which happens in initListeners when the listener is attached.
     */
    private val selector: VideoTranslationFragment by lazy {
        createSelector()
    }

    private fun createSelector(): VideoTranslationFragment {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        // An existing child fragment is reused by tag, so a recreated view does not add a second
        // selector. The replace still runs in either case.
        val fragment = fm.findFragmentByTag("FragmentVideoTranslationSelector") as VideoTranslationFragment?
                ?: VideoTranslationFragment.newInstance()
        ft.replace(
            R.id.layout_translation_material_container,
            fragment,
            "FragmentVideoTranslationSelector"
        )
        ft.commitAllowingStateLoss()
        return fragment
    }

    private fun initViews() {
        tv_apply_all.setCompoundDrawablesRelativeWithIntrinsicBounds(
            DrawableUtils.createSelectorDrawable(
                context,
                R.drawable.video_edit_apply_all,
                R.drawable.video_edit_apply_all_selected
            ), null, null, null
        )
        // The apply-all state starts from the project data, and onPrepareEnter sets it again on
        // each entry.
        tv_apply_all.isSelected =
            editHelper?.videoData?.isTransitionApplyAll ?: false
        // The speed controls stay hidden until a transition is shown, and setControlsVisible fades
        // them in.
        tv_translation_speed.visibility = View.INVISIBLE
        sb_translation_speed.visibility = View.INVISIBLE
    }

    /**
     * Fades both speed controls over 100 ms. When showing, the views become visible at the start
     * of the fade; when hiding, they become invisible only at the end. With isReset, progress goes
     * to 0, which is 1.0x: before the fade-in, or after the fade-out so the value does not jump
     * while visible.
     */
    private fun setControlsVisible(isVisible: Boolean, isReset: Boolean) {
        when {
            isVisible -> {
                if (isReset) {
                    sb_translation_speed.setProgress(0)
                }
                tv_translation_speed
                    .animate()
                    .alpha(1f)
                    .withStartAction {
                        tv_translation_speed.isVisible = true
                    }
                    .setDuration(100).start()

                sb_translation_speed
                    .animate()
                    .alpha(1f)
                    .withStartAction {
                        sb_translation_speed.isVisible = true
                    }
                    .setDuration(100).start()
            }
            else -> {
                sb_translation_speed
                    .animate()
                    .alpha(0f)
                    .withEndAction {
                        if (isReset) {
                            sb_translation_speed.setProgress(0)
                        }
                        sb_translation_speed.isInvisible = true
                    }
                    .setDuration(100).start()

                tv_translation_speed
                    .animate()
                    .alpha(0f)
                    .withEndAction {
                        tv_translation_speed.isInvisible = true
                    }
                    .setDuration(100).start()
            }
        }
    }


    private fun initListeners() {
        btn_cancel.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        tv_apply_all.setOnClickListener(this)
        selector.setListener(object : VideoTranslationFragment.VideoTranslationListener {
            override fun onItemSelected(entity: VideoEditTranslationEntity?, fromUser: Boolean) {
                // A null entity gives a null transition here, which stands for "no transition" and
                // hides the speed controls below.
                val videoTransition = VideoTransition.fromEntity(entity)
                if (fromUser) {
                    // Picking the entity already chosen does nothing, so its speed and state are
                    // kept.
                    if (entity == translationEntity) {
                        return
                    }

                    var applyMaterialResult = false

                    videoTransition?.let {
                        val originalSpeed = it.speed
                        //先按1倍速检查时长是否满足要求
                        it.speed = progressToSpeed(0)
                        val clipDurationMs = editHelper?.getClipAt(currentIndex)?.let { oldClip -> oldClip.durationMsWithSpeed } ?: 0L
                        val nextClipDurationMs = editHelper?.getClipAt(currentIndex + 1)?.let { newClip -> newClip.durationMs } ?: 0L
                        // True means a clip is too short: the current clip, counted with its
                        // speed, is shorter than the quit time, or the next clip's raw length is
                        // shorter than the enter time.
                        applyMaterialResult = clipDurationMs < it.quitTimeMs || nextClipDurationMs < it.enterTimeMs
                        PugLog.recordLevel1Format(
                                getFunctionName(),
                                "applyMaterial videoClipDurationMs=$clipDurationMs,nextVideoClipDurationMs=$nextClipDurationMs,it.quitTimeMs=${it.quitTimeMs},it.enterTimeMs=${it.enterTimeMs},result=$applyMaterialResult"
                        )
                        //恢复原速度
                        it.speed = originalSpeed
                    }

                    if (applyMaterialResult) {
                        // A rejected pick scrolls the selector back to the clip's existing
                        // material, or to -1 when there is none, and the clip is left as it was.
                        val currentClipId = currentClip?.endTransition?.materialId ?: -1L
                        //恢复
                        selector.scrollToMaterial(currentClipId)

                        ToastUtil.showResToast(R.string.meitu_app__video_edit_transition_time_not_allow)
                        return
                    }

                    currentClip?.endTransition = videoTransition
                    // A newly picked transition always starts at 1.0x, because the controls are
                    // reset before applyTransition reads the bar.
                    setControlsVisible(videoTransition != null, true)
                    editHelper?.resumeIfIdle()
                    applyTransition(videoTransition, tv_apply_all.isSelected)
                    videoTransition?.let {
                        EventReporter.onEvent("sp_transit_try", "素材ID", it.materialId.toString())
                    }
                } else if (translationEntity != null && entity == translationEntity) {
                    setControlsVisible(videoTransition != null, false)
                } else {
                    setControlsVisible(videoTransition != null, true)
                }
                // Updated for user picks and programmatic reports alike, so the next equality
                // check compares against the latest selection.
                translationEntity = entity
                editHelper?.videoData?.addTopicScheme(entity?.topicScheme)
            }

            override fun onItemLocked() {
                // Previews the existing transition by looping from its display quit time before
                // the boundary to its display enter time after it. A missing value falls back to
                // 1000 ms.
                if (currentClip?.endTransition != null) {
                    editHelper?.let {
                        val clipsDurationMs = it.videoData.subClipsDurationMs(0, currentIndex)
                        val startMs = clipsDurationMs - (currentClip?.endTransition?.displayQuitTimeMs
                                ?: 1000L)
                        val endMs =
                                clipsDurationMs + (currentClip?.endTransition?.displayEnterTimeMs
                                        ?: 1000L)
                        it.playWithPeriod(startMs, endMs, true)
                    }
                }
            }
        })

        sb_translation_speed.setProgressTextConverter(object : ColorfulSeekBar.ProgressTextConverter {
            override fun convert(progress: Int): String {
                // Shows the speed with one decimal, for example progress 100 gives 1 + 100 × 0.005
                // = 1.5, shown as "1.5x".
                val speed = progressToSpeed(progress)
                return String.format("%.1f", speed) + "x"
            }
        })


        sb_translation_speed.setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {
            override fun onProgressChanged(seekBar: ColorfulSeekBar, progress: Int, fromUser: Boolean) {
                val endTransition = currentClip?.endTransition ?: return

                // The current clip's length comes from functionBackup, the state on entry, and the
                // next clip's from the live data.
                val clipDurationMs = functionBackup?.videoClipList?.get(currentIndex)?.durationMs
                        ?: 0L
                val nextClipDurationMs = editHelper?.getClipAt(currentIndex + 1)?.durationMs
                        ?: 0L
                //根据原始进入时间和离开时间计算当前允许的最小速度进度
                val minProgress = speedToProgress(
                        max((endTransition.originalEnterTimeMs.toFloat()) / nextClipDurationMs, (endTransition.originalQuitTimeMs.toFloat()) / clipDurationMs)
                )

                // Only user drags below the limit snap back. The toast shows at most once per
                // drag, because hasShow is cleared in onSeekStart.
                if (fromUser && progress < minProgress) {
                    seekBar.setProgress(minProgress)
                    if (!hasShow) {
                        hasShow = true
                        ToastUtil.showResToast(R.string.meitu_app__video_edit_transition_speed_time_not_allow)
                    }
                }
            }

            override fun onSeekStart(seekBar: ColorfulSeekBar) {
                hasShow = false
            }

            override fun onSeekStop(seekBar: ColorfulSeekBar) {
                // The speed is applied once, when the drag ends, rather than on every progress
                // change, so the player reloads only once per drag.
                val speed = progressToSpeed(seekBar.getProgress())
                applyTransitionSpeed(speed, tv_apply_all.isSelected)
            }

            //是否显示过吐司
            private var hasShow = false
        })
    }

    override fun getLayoutResId(): Int {
        return BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    /**
     * This is the inverse of progressToSpeed, with 200 steps per 1.0x. For example, 2.0x gives
     * progress 200.
     */
    private fun speedToProgress(speed: Float): Int {
        return MathUtils2.roundToInt((speed - 1f) * 200f)
    }

    private fun progressToSpeed(progress: Int): Float {
        return 1f + progress * 0.005f
    }

    override fun onBackPressed(): Boolean {
        // Equality with functionBackup decides what back does: if only the apply-all flag changed,
        // just that flag is restored, with no further action.
        editHelper?.resumeIfIdle()
        // If only the apply-all flag differs from functionBackup, the flag is restored; otherwise
        // applyCurrentPosition runs.
        if (editHelper?.videoData != functionBackup) {
            if (VideoData.equalsIgnoringTransitionApplyAll(editHelper?.videoData!!, functionBackup!!)) {
                editHelper?.videoData!!.isTransitionApplyAll = functionBackup!!.isTransitionApplyAll
            } else {
                applyCurrentPosition(editHelper?.isIdle() ?: false)
            }
        }

        EventReporter.onEvent("sp_transitno")
        return super.onBackPressed()
    }

    override fun onPrepareExit() {
        super.onPrepareExit()
        // Removes the listeners added in onPrepareEnter and clears the loop period, so playback
        // outside this menu is no longer bound to the boundary.
        editHelper?.playStateListeners?.remove(playbackListener)
        editHelper?.progressListeners?.remove(seekListener)
        editHelper?.resetPeriod()
    }

    override fun onPrepareEnter() {
        super.onPrepareEnter()
        editHelper?.let {
            // Registered on each entry and removed in onPrepareExit, so entering and exiting must
            // alternate or the listeners would be added twice.
            it.progressListeners.add(seekListener)
            it.playStateListeners.add(playbackListener)

            val videoClipList = it.videoData.videoClipList
            // Apply-all is hidden with two or fewer clips: two clips have only one boundary, so
            // there is nothing else to apply to.
            tv_apply_all.isInvisible = videoClipList.size <= 2
            currentIndex = it.saveState
            currentClip = videoClipList[currentIndex]
            tv_apply_all.isSelected = it.videoData.isTransitionApplyAll
            // Total length of the clips before and including the current one, per
            // subClipsDurationMs(0, currentIndex). The code treats it as the time of the boundary.
            val clipsDurationMs = it.videoData.subClipsDurationMs(0, currentIndex)
            if (currentClip?.endTransition == null) {
                translationEntity = null
                setControlsVisible(false, true)
                selector.scrollToMaterial(-1L)
                it.resumeIfIdle()
                // With no transition, playback starts one second before the boundary, clamped at
                // 0. For example, a boundary at 600 ms starts at 0.
                it.seekInternal(max(clipsDurationMs - 1000L, 0L), false)
            } else {
                currentClip?.endTransition?.let { endTransition ->
                    sb_translation_speed.setProgress(speedToProgress(endTransition.speed))
                    setControlsVisible(true, false)
                    selector.scrollToMaterial(endTransition.materialId)
                    it.playWithPeriod(
                        clipsDurationMs - (currentClip?.endTransition?.displayQuitTimeMs
                            ?: 1000L),
                        clipsDurationMs + (currentClip?.endTransition?.displayEnterTimeMs
                            ?: 1000L),
                        true
                    )
                }
            }

        }
        EventReporter.onEvent("sp_transit")
    }

    override fun onClick(v: View) {
        when (v) {
            btn_cancel -> {
                activityHandler?.onCancel()
            }
            btn_ok -> {
                // On confirm, if only the apply-all flag changed, the flag is restored and no undo
                // step is pushed. Otherwise a deep copy of the new data is pushed together with
                // functionBackup, so later edits do not change the recorded step.
                if (editHelper?.videoData != functionBackup) {
                    if (VideoData.equalsIgnoringTransitionApplyAll(editHelper?.videoData!!, functionBackup!!)) {
                        editHelper?.videoData!!.isTransitionApplyAll = functionBackup!!.isTransitionApplyAll
                    } else {
                        VideoActionHandler.INSTANCE.mainActions.push(
                            MainAction.createVideoEditTransition(
                                editHelper?.videoData!!.deepCopy(),
                                functionBackup!!
                            )
                        )
                    }
                }
                PugLog.recordLevel1Format(getFunctionName(), "mVideoHelper?.pause() & mActivityHandler?.onActionOk()")
                editHelper?.resumeIfIdle()
                activityHandler?.onConfirm()
                if(currentClip?.endTransition != null) {
                    currentClip?.endTransition?.let {
                        AnalyticsUtil.reportTransitYes(it.materialId.toString(), DecimalFormat("0.0").format(it.speed).toString(), tv_apply_all.isSelected, editHelper?.videoData?.videoClipList?.size ?: 0)
                    }
                } else {
                    // With no transition, analytics gets the same placeholder for both the
                    // material and the speed.
                    AnalyticsUtil.reportTransitYes("无", "无", tv_apply_all.isSelected, editHelper?.videoData?.videoClipList?.size ?: 0)
                }
            }
            tv_apply_all -> {
                // Turning the toggle on pushes the current clip's transition to the other
                // boundaries through applyTransition, which may clear the flag again if a clip is
                // too short.
                tv_apply_all.isSelected = !tv_apply_all.isSelected
                if (tv_apply_all.isSelected) {
                    showStringToast(R.string.meitu_app__video_edit_applied_all)
                    currentClip?.let {
                        applyTransition(it.endTransition, true)
                    }
                } else {
                    // Switching apply-all off restores every other clip's transition from
                    // functionBackup. The current clip keeps its own.
                    editHelper?.videoData?.isTransitionApplyAll = false
                    // Turning apply-all off restores every other clip's transition from
                    // functionBackup; the current clip keeps its own.
                    functionBackup?.videoClipList?.forEachIndexed { index, clip ->
                        if (index != currentIndex) {
                            editHelper?.videoData?.videoClipList?.get(index)?.endTransition = clip.endTransition
                        }
                    }
                    // Reloads at the current play time, so the player keeps its place after the
                    // clips change.
                    editHelper?.reloadVideoDataAt(editHelper?.playTime ?: 0L)
                }
            }
        }
    }

    private val playbackListener = object : PlayStateListener {
        // When playback state changes, preview goes back to the loop around the boundary, or plays
        // from the start with the period cleared when there is no transition.
        override fun onPlayStateChanged(): Boolean {
            editHelper?.let {
                if (currentClip?.endTransition == null) {
                    it.resetPeriod()
                    it.playFromStart()
                } else {
                    val clipsDurationMs = it.videoData.subClipsDurationMs(0, currentIndex)
                    val startMs = clipsDurationMs - (currentClip?.endTransition?.displayQuitTimeMs ?: 1000L)
                    val endMs = clipsDurationMs + (currentClip?.endTransition?.displayEnterTimeMs ?: 1000L)
                    PugLog.recordLevel1Format(
                            getFunctionName(),
                            "clipsDurationMs=$clipsDurationMs,startMs=$startMs,endMs=$endMs,endTransition=${currentClip?.endTransition}"
                    )
                    // Uses the same window and 1000 ms defaults as onPrepareEnter and
                    // onItemLocked.
                    it.playWithPeriod(startMs, endMs, true)
                }
            }
            return true
        }

    }


    private val seekListener = object : PlaybackListener {
        override fun onSeekTo(position: Long) {
        }

        override fun onPlayPosition(position: Long, fromUser: Boolean) {
            // A user seek drops the loop period, so the user can scrub the whole video freely.
            if (fromUser) {
                editHelper?.resetPeriod()
            }
        }

        override fun onTimeChanged(position: Long) {}

        override fun onPause() {
        }
    }


    /**
     * 应用转场到单个或者全部
     */
    private fun applyTransition(transition: VideoTransition?, applyAll: Boolean) {
        editHelper?.let {
            // The transition takes the speed shown on the bar, so a fresh pick, reset just before,
            // is applied at 1.0x.
            transition?.speed =
                progressToSpeed(sb_translation_speed.getProgress())
            // In apply-all mode, the loop skips the last clip, which has no next clip, and the
            // current clip, which already holds the transition. Each other clip is checked with
            // the same length rule as a single pick. A clip that fails keeps its old transition
            // and clears the project's apply-all flag, while the clips that pass still change. A
            // null transition clears all of them.
            if (applyAll) {
                var applyAllSuccess = true
                it.videoClipList2.forEachIndexed { i, clip ->
                    if (i + 1 != it.videoClipList2.size && currentIndex != i) {
                        if (transition == null) {
                            clip.endTransition = null
                        } else {
                            val videoClipDurationMs: Long = clip.durationMsWithSpeed

                            //验证由nextClip确定的转场动画类型，是否满足显示时长
                            val timeNotAllow = videoClipDurationMs < transition.quitTimeMs

                                    || it.videoClipList2[i + 1].durationMs < transition.enterTimeMs
                            PugLog.recordLevel1Format(
                                    "VideoData",
                                    "correctMiddleTransition index=$i, videoClipDurationMs=$videoClipDurationMs," +
                                            "nextVideoClipDurationMs=${it.videoClipList2[i + 1].durationMs}," +
                                            "transition.quitTimeMs=${transition.quitTimeMs}," +
                                            "transition.enterTimeMs=${transition.enterTimeMs},timeNotAllow=$timeNotAllow"
                            )
                            if (timeNotAllow) {
                                applyAllSuccess = false
                            } else {
                                clip.endTransition = transition
                            }
                        }
                    }
                }
                it.videoData.isTransitionApplyAll = applyAllSuccess
                PugLog.recordLevel1Format(getFunctionName(), "applyTranslation applyAll applyAllSuccess=$applyAllSuccess")
            } else {
                // Without apply-all, only the current clip changes.
                currentClip?.endTransition = transition
            }
            PugLog.recordLevel1Format(getFunctionName(), "applyTranslation: applyAsync applyAll=$applyAll")
            it.reloadVideoDataAt(it.playTime)
        }
    }


    private fun applyTransitionSpeed(speed: Float, applyAll: Boolean) {
        editHelper?.let {
            if (applyAll) {
                // Speed goes to every clip that has a transition, whether or not it holds the same
                // material as the current clip.
                it.videoClipList2.forEach { clip ->
                    clip.endTransition?.speed = speed
                }
            } else {
                currentClip?.endTransition?.speed = speed
            }
            it.reloadVideoDataAt(it.playTime)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_translation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are set up before listeners, because initListeners creates the selector and reads
        // tv_apply_all state in its callbacks.
        initViews()
        initListeners()
    }


    override fun getFunctionTag(): String = "VideoEditTransition"
}
