/*
 * Provides the speed-editing menu for a single clip, with a standard tab driven by a seek bar and
 * a curve tab driven by CurveSpeedView. On entry, bindClip loads only the chosen clip into the
 * edit helper as preview data. Seek-bar and curve edits are written into that clip by
 * applySpeedToClip, which then reloads the preview. Confirming splices the edited clip back into
 * the backed-up full clip list, pushes an undo action if anything changed, and reloads the full
 * timeline. Back restores the backup. A play-state listener, registered on enter and removed on
 * exit, resumes playback after each reload and warns about dropped frames in curve mode.
 */
package com.renvozo.videoedit.edit.menu.edit

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TabLayoutFix
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtxx.views.ColorfulSeekBar
import com.renvozo.pug.core.PugLog
import com.renvozo.util.DrawableUtils
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.listener.VideoTimelineListener
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.PlayStateListener
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.action.EditAction
import com.renvozo.videoedit.edit.widget.CurveSpeedView
import math.MathUtils2
import videoedit.core.TimelineMath
import toast.ToastUtil

@SuppressLint("SetTextI18n")
class SpeedMenuFragment : AbsMenuFragment() {

    /**
     * Analytics category values, indexed by tab position; initViews adds the standard tab at 0 and
     * the curve tab at 1 to match.
     */
    private val tabNames = arrayOf("经典", "曲线")

    /**
     * Speed the clip had when bound; confirmSpeedChanges passes it to the undo action as the
     * previous speed.
     */
    private var initialSpeed = 1.0f
    /**
     * Current standard-tab speed. It is written by the seek bar's text converter and by
     * resetSpeed, and copied into the clip whenever the clip is not in curve mode.
     */
    private var speedValue = 1.0f

    /**
     * Duration of the bound clip before speed is applied, shown as the original duration.
     */
    private var clipDurationMs = 0L

    /**
     * Decides whether a reload after a seek starts playback (true) or only seeks. A null value,
     * which the curve tab can copy from isIdle, counts as not playing.
     */
    var playOnSeek: Boolean? = true

    /**
     * Index of the bound clip within the full video data; the preview data holds only that clip.
     */
    private var playingClipIndex = 0

    /**
     * Timeline position saved when a curve drag ends. The next onPlayPrepared consumes it to
     * resume at the same spot.
     */
    var curveAbsoluteTime: Long? = null

    val viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * Only non-null lookups are cached, so a miss before the view exists is retried on the next
     * call.
     */
    fun findViewCached(resId: Int): View? = viewCache[resId] ?: view?.findViewById<View>(resId)
    ?.also {
        viewCache[resId] = it
    }

    override fun clearCache() {
        // Called from onDestroyView so that views from a destroyed hierarchy are not returned once
        // a new one is created.
        viewCache.clear()
    }

    // 曲线变速播放掉帧时提示卡顿
    private val playDropRateListener = object : PlayStateListener {
        // Warns only while playback is wanted on the curve tab with no apply in progress and a
        // drop rate above 0.7. Once the one-time dialog has been shown, later drops only set a
        // title tip.
        override fun onPlayDropRate(rate: Float, wantToPlay: Boolean): Boolean {
            PugLog.recordLevel1Format(getFunctionName(), "Tomo: onPlayDropRate $rate ")
            if (wantToPlay && !isStandardTab() && editHelper?.isApplying != true && rate > 0.7) {
                if (isBlockDialogShown()) {
                    activityHandler?.setTitle(R.string.video_edit_speed_block_tip)
                } else {
                    showBlockDialog()
                }
            }
            return true
        }

        override fun onPlayComplete(): Boolean {
            // Playback restarts when it completes, so the preview keeps looping while the menu is
            // open.
            editHelper?.resumePlay()
            return true
        }

        // Runs after each reload started by applySpeedToClip or bindClip, and chooses where and
        // whether playback resumes.
        override fun onPlayPrepared(): Boolean {
            val helper = editHelper ?: return super.onPlayPrepared()
            // A saved curve position takes priority. It is cleared first so that it is used only
            // once, then mapped from timeline time to clip time.
            curveAbsoluteTime?.let {
                curveAbsoluteTime = null
                val currentClip = helper.currentClip ?: return false
                val track = helper.getTrack(0)
                val localTimeMs = TimelineMath.timelineToClipMs(
                    it, currentClip, track
                )
                // The track from getTrack(0) is released right after the time conversion that
                // needed it.
                track?.release()
                if (playOnSeek == true) {
                    helper.startPlayback(localTimeMs)
                } else {
                    helper.seekTo(localTimeMs)
                }
                helper.playTimer.updateTime(localTimeMs)
                (findViewCached(R.id.curveSpeedView) as CurveSpeedView?)?.clearDragValue()
                // Returns false on this path and does not call the super implementation, unlike
                // the default path below.
                return false
            }
            // The standard tab always resumes. The curve tab restarts from the timer's current
            // time only when playOnSeek is true.
            if (isStandardTab()) {
                helper.resumePlay()
            } else {
                if (playOnSeek == true) {
                    helper.startPlayback(helper.playTimer.currentTime())
                }
            }
            (findViewCached(R.id.curveSpeedView) as CurveSpeedView?)?.clearDragValue()
            return super.onPlayPrepared()
        }
    }

    /**
     * Undoes what onPrepareEnter set up: removes the drop-rate listener and shows the overlay view
     * again.
     */
    override fun onPrepareExit() {
        super.onPrepareExit()
        (findViewCached(R.id.curveSpeedView) as CurveSpeedView?)?.clearDragValue()
        editHelper?.playStateListeners?.remove(playDropRateListener)
        activityHandler?.getOverlayView()?.visibility = View.VISIBLE
    }

    /**
     * Hides the overlay, gives the curve view the helper, registers the listener, then binds the
     * helper's current clip, which loads the single-clip preview.
     */
    override fun onPrepareEnter() {
        clipDurationMs = 0L
        activityHandler?.getOverlayView()?.visibility = View.GONE
        editHelper?.let { edit ->
            (findViewCached(R.id.curveSpeedView) as CurveSpeedView).videoHelper = edit
            edit.playStateListeners.add(playDropRateListener)
            bindClip(edit.getCurrentClipIndex(), edit.getVideoData())
        }
        EventReporter.onEvent("sp_speed")
    }

    override fun getLayoutResId(): Int =
            BaseApplication.getApplication().resources
                    .getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)

    /**
     * Restores the backed-up video data, seeking to the start time that the backup gives for the
     * bound clip and keeping the helper's idle state.
     */
    override fun onBackPressed(): Boolean {
        editHelper?.let { helper ->
            functionBackup?.let { data ->
                applyVideoData(data.getClipSeekTime(playingClipIndex, true), helper.isIdle())
            }
        }
        EventReporter.onEvent("sp_speedno")
        return super.onBackPressed()
    }

    override fun onReleaseResources() {
        super.onReleaseResources()
        (findViewCached(R.id.curveSpeedView) as CurveSpeedView).release()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View =
            inflater.inflate(R.layout.fragment_menu_edit_speed, container, false)

    /**
     * Tabs and listeners are set up here, after the view exists, because findViewCached needs it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setupListeners()
    }

    /**
     * The curve view is linked to the helper's play timer only when a helper is present.
     */
    override fun onViewReady() {
        super.onViewReady()
        val helper = editHelper ?: return
        (findViewCached(R.id.curveSpeedView) as CurveSpeedView).timeLineValue = helper.playTimer
    }

    override fun getStatusType(): Int = 1

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun getFunctionTag(): String = "VideoEditEditSpeed"

    /**
     * The reset icon and text share one selector color list, so both follow the selected state
     * that refreshResetButton sets. Tabs are added standard first, curve second.
     */
    private fun initViews() {
        val colorList = DrawableUtils.createSelectorColorList(-1, getHighlightColor())
        (findViewCached(R.id.tv_reset) as TextView).setCompoundDrawablesRelativeWithIntrinsicBounds(
            DrawableUtils.tintDrawable(
                ContextCompat.getDrawable(
                    (findViewCached(R.id.tv_reset) as TextView).context,
                    R.drawable.video_edit_menu_edit_speed_reset
                )!!,
                colorList
            ),
            null, null, null
        )
        (findViewCached(R.id.tv_reset) as TextView).setTextColor(colorList)
        (findViewCached(R.id.tabLayout) as TabLayoutFix).addTab(
            (findViewCached(R.id.tabLayout) as TabLayoutFix).newTab().setText(R.string.video_edit_speed_standard)
        )
        (findViewCached(R.id.tabLayout) as TabLayoutFix).addTab(
            (findViewCached(R.id.tabLayout) as TabLayoutFix).newTab().setText(R.string.video_edit_speed_curve)
        )
    }

    /**
     * Wires clicks to onClick and connects the seek bar, tabs and curve view to the apply and
     * refresh methods below.
     */
    private fun setupListeners() {
        (findViewCached(R.id.btn_cancel) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_ok) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.tv_reset) as TextView).setOnClickListener(this)

        (activity as? VideoTimelineListener)?.let { listener ->
            (findViewCached(R.id.curveSpeedView) as CurveSpeedView?)?.timeChangeListener = listener
        }
        (findViewCached(R.id.sb_speed) as ColorfulSeekBar).setProgressTextConverter(object : ColorfulSeekBar.ProgressTextConverter {

            // The label converter is where speedValue is updated from the bar. The seek listeners
            // below read speedValue instead of converting the progress again.
            override fun convert(progress: Int): String {
                speedValue = progressToSpeed(progress)
                return "${String.format("%.1f", speedValue)}x"
            }
        })

        (findViewCached(R.id.sb_speed) as ColorfulSeekBar).setOnSeekBarListener(object : ColorfulSeekBar.OnSeekBarListener {
                override fun onSeekStart(seekBar: ColorfulSeekBar) {}
                // The clip is applied and reloaded only when the drag stops. During the drag only
                // the duration text and reset state change.
                override fun onSeekStop(seekBar: ColorfulSeekBar) {
                    applySpeedToClip()
                    (findViewCached(R.id.tv_reset) as TextView).isSelected = speedValue != 1.0f
                }

                override fun onProgressChanged(seekBar: ColorfulSeekBar, progress: Int, isTouch: Boolean) {
                    updateDurationText()
                    (findViewCached(R.id.tv_reset) as TextView).isSelected = speedValue != 1.0f
                }
            })

        (findViewCached(R.id.sb_speed) as ColorfulSeekBar).post { setupMagnetHandler() }

        (findViewCached(R.id.tabLayout) as TabLayoutFix).addOnTabSelectedListener(object : TabLayoutFix.OnTabSelectedListener{
            // The standard tab turns off play-on-seek. The curve tab copies the helper's idle
            // state into playOnSeek. Both then set the clip's curve mode to match the tab and
            // reapply, which reloads the preview.
            override fun onTabSelected(tab: TabLayoutFix.Tab) {
                EventReporter.onEvent("sp_speed_tab","分类",tabNames[tab.position])
                if (tab.position ==0) {
                    playOnSeek = false
                    (findViewCached(R.id.standardLayout) as ConstraintLayout).visibility = View.VISIBLE
                    (findViewCached(R.id.curveLayout) as FrameLayout).visibility = View.GONE
                }else {
                    playOnSeek = editHelper?.isIdle()
                    (findViewCached(R.id.standardLayout) as ConstraintLayout).visibility = View.GONE
                    (findViewCached(R.id.curveLayout) as FrameLayout).visibility = View.VISIBLE
                }
                editHelper?.currentClip?.speedCurveMode = !isStandardTab()
                refreshResetButton()
                applySpeedToClip()
            }

            override fun onTabReselected(tab: TabLayoutFix.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayoutFix.Tab?) {
            }
        })

        (findViewCached(R.id.curveSpeedView) as CurveSpeedView).speedChangeListener = object :
            CurveSpeedView.SpeedChangeListener {
            // While the finger is down, the speed under it is shown in the title view.
            override fun onSpeedDown(speed: Float) {
                showSpeedTips(speed)
            }

            // On release, the title is hidden, whether playback was running at press time is
            // remembered, and the clip is applied without reset. That keeps curveAbsoluteTime, so
            // onPlayPrepared resumes at the same position.
            override fun onSpeedUp() {
                onSingleTap()
                playOnSeek = (findViewCached(R.id.curveSpeedView) as CurveSpeedView).downPlaying
                applySpeedToClip(false)
            }

            override fun onSpeedChanged(speed: Float) {
                showSpeedTips(speed)
                updateDurationText()
                refreshResetButton()
            }

            override fun onSingleTap() {
                activityHandler?.getTitleView()?.visibility = View.GONE
            }

            // Speeds below 1 get three decimals and others two: 0.125 shows as "0.125" and 1.5 as
            // "1.50".
            private fun showSpeedTips(speed: Float) {
                activityHandler?.getTitleView()?.let { view ->
                    view.visibility = View.VISIBLE
                    val speedStr = if (speed < 1.0f) {
                        String.format("%.3f", speed)
                    } else {
                        String.format("%.2f", speed)
                    }
                    val tipsStr =
                        (findViewCached(R.id.curveSpeedView) as CurveSpeedView).context
                            .getString(R.string.video_edit_speed_show_tips, speedStr)
                    view.text = tipsStr
                }
            }

        }
    }

    /**
     * 设置磁铁吸附处理器
     */
    private fun setupMagnetHandler() {
        (findViewCached(R.id.sb_speed) as ColorfulSeekBar).magnetHandler =
            SpeedMagnetHandler((findViewCached(R.id.sb_speed) as ColorfulSeekBar).context)
    }

    /**
     * 重置速度
     */
    private fun resetSpeed() {
        // Acts only when the reset button is selected, meaning the speed or curve differs from the
        // default. The standard tab sets speed 1.0 and moves the bar; the curve tab restores the
        // default curve.
        if ((findViewCached(R.id.tv_reset) as TextView).isSelected) {
            if (isStandardTab()) {
                speedValue = 1.0f
                (findViewCached(R.id.sb_speed) as ColorfulSeekBar).setProgress(speedToProgress(speedValue))
            } else {
                (findViewCached(R.id.curveSpeedView) as CurveSpeedView).curveSpeed = VideoClip.DEFAULT_CURVE_SPEED
            }
            applySpeedToClip()
            EventReporter.onEvent("sp_speed_reset")
            refreshResetButton()
        }
    }

    /**
     * The selected state is taken from the last clip in the helper's video data, using its curve
     * mode to choose between the curve check and the speed-not-1 check.
     */
    private fun refreshResetButton() {
        editHelper?.let { helper ->
            val clip = helper.getVideoData().videoClipList.lastOrNull()
            if (clip != null) {
                //判断是经典还是曲线 tab，取反
                (findViewCached(R.id.tv_reset) as TextView).isSelected = if (clip.speedCurveMode)
                    !(findViewCached(R.id.curveSpeedView) as CurveSpeedView).isDefaultCurve()
                else
                    clip.speed != 1.0f
            }
        }
    }

    /**
     * Per-instance guard against opening a second dialog while one is on screen; blockDialogShown
     * in the companion keeps the dialog from appearing again once it has been shown.
     */
    private var blockDialogShowing = false

    private fun showBlockDialog() {
        context?.also {
            if (!blockDialogShowing && !blockDialogShown) {
                blockDialogShowing = true
                blockDialogShown = true
                // Both buttons share this listener, and only the negative button resets the speed.
                // The positive button just closes the dialog.
                val listener = DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        resetSpeed()
                    }
                }
                val dialog = CommonAlertDialog.Builder(it)
                        .setMessage(R.string.video_edit_speed_block_dialog)
                        .setNegativeButton(R.string.video_edit_speed_block_dialog_give_up, listener)
                        .setPositiveButton(R.string.video_edit_speed_block_dialog_continue, listener)
                        .create()
                dialog.setOnDismissListener {
                    blockDialogShowing = false
                }
                dialog.show()
            }
        }
    }

    /**
     * 当前是否选中标准 Tab
     */
    private fun isStandardTab(): Boolean = (findViewCached(R.id.tabLayout) as TabLayoutFix).selectedTabPosition != 1
    /**
     * 确认速度变更
     */
    private fun confirmSpeedChanges() {
        // Compares the edited clip, which is the first clip of the preview list, with the backup's
        // clip at playingClipIndex. An undo action is pushed only if the mode changed or the value
        // of the active mode changed.
        editHelper?.let { helper ->
            functionBackup?.let { bkData ->
                val currentClip = helper.videoClipList2[0]
                val bkClip = bkData.videoClipList[playingClipIndex]
                if (bkClip.speedCurveMode != currentClip.speedCurveMode ||
                    (currentClip.speedCurveMode && currentClip.curveSpeed != bkClip.curveSpeed) ||
                    (!currentClip.speedCurveMode && currentClip.speed != bkClip.speed)
                ) {
                    VideoActionHandler.INSTANCE.editActions.push(
                        EditAction.createSpeed(
                            playingClipIndex,
                            speedValue,
                            initialSpeed,
                            currentClip.speedCurveMode,
                            bkClip.speedCurveMode,
                            currentClip.curveSpeed,
                            bkClip.curveSpeed
                        )
                    )
                }
                // Puts the edited clip into the backup's full list and makes that list the
                // helper's data again, then corrects effects and transitions for the new
                // durations.
                bkData.videoClipList[playingClipIndex] = currentClip
                helper.getVideoData().videoClipList = bkData.videoClipList
                helper.getVideoData().correctEffectInfoIfNeed(helper)
                helper.getVideoData().correctMiddleTransition()
                // Preview play time is clip-local, so the duration that subClipsDurationMs gives
                // for the clips before the bound one is added to turn it back into a timeline
                // position.
                helper.reloadVideoDataLoop(
                    bkData.subClipsDurationMs(
                        0,
                        playingClipIndex - 1
                    ) + helper.getPlayTime(),
                    helper.isIdle()
                )
            }
        }

        activityHandler?.onConfirm()
        EventReporter.onEvent("sp_speedyes","分类",tabNames[(findViewCached(R.id.tabLayout) as TabLayoutFix).selectedTabPosition])
    }

    /**
     * Standard mode writes speedValue. Curve mode copies the view's curve and records its absolute
     * time. With shouldReset, that time is cleared again and the reload starts at 0; otherwise the
     * reload gets -1 and the time is kept for onPlayPrepared.
     */
    private fun applySpeedToClip(shouldReset: Boolean = true) {
        editHelper?.let { helper ->
            val clip = helper.currentClip ?: return
            if (!clip.speedCurveMode) clip.speed = speedValue
            else {
                clip.curveSpeed = (findViewCached(R.id.curveSpeedView) as CurveSpeedView).curveSpeed //曲线tab把当前选中的曲线赋给选中的clip
                curveAbsoluteTime = (findViewCached(R.id.curveSpeedView) as CurveSpeedView).getCurrentAbsoluteTime()
            }

            val renderEffectStart: Long = if (shouldReset) {
                curveAbsoluteTime = null
                0L
            } else {
                -1L
            }
            updateDurationText()
            helper.getVideoData().correctEffectInfoIfNeed(helper)
            helper.stopPlayback()
            helper.loadVideoData(helper.getVideoData(), startTimeMs = renderEffectStart, forceRefresh = false)
        }
    }

    /**
     * Recomputes the clip's speed-adjusted duration and the timer length. The duration text is
     * shown only when speed or curve differ from default; for example, a durationMsWithSpeed of
     * 2500 shows " 2.5s".
     */
    fun updateDurationText() {
        editHelper?.let { helper ->
            val clip = helper.currentClip ?: return
            if (!clip.speedCurveMode) clip.speed = speedValue
            clip.updateDurationMsWithSpeed()
            editHelper?.updateTimerDuration(false)
            val visible = if (clip.speedCurveMode)
                !(findViewCached(R.id.curveSpeedView) as CurveSpeedView).isDefaultCurve()
            else
                clip.speed != 1.0f
            if (visible) {
                (findViewCached(R.id.tv_duration) as TextView).text =
                    "${String.format(" %.1f", clip.durationMsWithSpeed / 1000f)}s"
                (findViewCached(R.id.tv_duration) as TextView).visibility = View.VISIBLE
            } else {
                (findViewCached(R.id.tv_duration) as TextView).visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Converts the play time to clip-local time by subtracting what subClipsDurationMs returns for
     * the earlier clips. For example, a return of 3000 with play time 4200 starts the preview at
     * 1200 ms. With no helper, it starts at 0.
     */
    private fun bindClip(newIndex: Int, data: VideoData) {
        playingClipIndex = newIndex

        val startAtMs = editHelper?.let {
            it.getPlayTime() - data.subClipsDurationMs(0, newIndex - 1)
        } ?: 0L
        //开始播放新素材
        val pickVideoData = data.pickClip(playingClipIndex)
        val videoClip = pickVideoData?.videoClipList?.get(0)
        // Still-picture clips are refused with a toast, and the menu is cancelled before any state
        // is bound.
        if (videoClip!!.isNormalPic()) {
            ToastUtil.showResToast(R.string.video_edit_speed_pic_not_support)
            activityHandler?.onCancel()
            return
        }
        (findViewCached(R.id.curveSpeedView) as CurveSpeedView).videoClip = videoClip
        val showTitle = activityHandler?.getVideoContainer() != null
        // Binding continues only when the activity has a video container. The clip's own mode
        // chooses the tab and clears the value of the other mode: curve mode resets speed to 1,
        // standard mode drops the curve.
        if (showTitle) {
            var selectTab = if (videoClip.speedCurveMode) {
                videoClip.speed = 1.0f
                1
            } else {
                videoClip.curveSpeed = null
                0
            }
            // A tab requested through selectTab overrides the clip's mode when it is 0 or 1, and
            // is consumed even when out of range.
            pendingSelectTab?.let {
                if (it in 0..1) {
                    selectTab = it
                }
                pendingSelectTab = null
            }
            (findViewCached(R.id.tabLayout) as TabLayoutFix).post { selectTabDeferred(selectTab) }

            // Only the picked single-clip data is loaded, with autoplay, so the preview plays just
            // this clip from startAtMs.
            editHelper?.loadVideoData(
                pickVideoData!!,
                startTimeMs = startAtMs,
                autoPlay = true,
                forceRefresh = false
            )

            // initialSpeed and speedValue are taken after the tab branch above, so a clip in curve
            // mode starts both at 1.0.
            initialSpeed = videoClip.speed
            speedValue = videoClip.speed

            clipDurationMs = videoClip.durationMsWithClip
            (findViewCached(R.id.tv_original_duration) as TextView).text =
                "${(findViewCached(R.id.tv_original_duration) as TextView).context.getString(R.string.meitu_app__video_duration)}${String.format(
                    "  %.1f",
                    clipDurationMs / 1000f
                )}s"

            (findViewCached(R.id.sb_speed) as ColorfulSeekBar).setProgress(speedToProgress(speedValue))
            (findViewCached(R.id.curveSpeedView) as CurveSpeedView).curveSpeed = videoClip.getCurveSpeedList()
            updateDurationText()
            refreshResetButton()
        }
    }

    /**
     * When the tab is already selected only the analytics event is sent. Otherwise selecting it
     * runs onTabSelected, which sends the event and applies the tab's mode.
     */
    private fun selectTabDeferred(selectTab: Int) {
        playOnSeek = true
        if ((findViewCached(R.id.tabLayout) as TabLayoutFix).selectedTabPosition == selectTab) {
            EventReporter.onEvent("sp_speed_tab","分类",tabNames[selectTab])
        } else {
            (findViewCached(R.id.tabLayout) as TabLayoutFix).getTabAt(selectTab)?.select()
        }
    }

    /**
     * Before onCreateView the fragment has no view, so the lookup here returns null and the
     * assignment is skipped. setupListeners sets the same listener once the view exists.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? VideoTimelineListener)?.let { listener ->
            (findViewCached(R.id.curveSpeedView) as CurveSpeedView?)?.timeChangeListener = listener
        }
    }
    /**
     * Views are matched by comparing the clicked view with the cached views.
     */
    override fun onClick(v: View) {
        when (v) {
            findViewCached(R.id.btn_cancel) -> activityHandler?.onCancel()
            findViewCached(R.id.btn_ok) -> confirmSpeedChanges()
            findViewCached(R.id.tv_reset) -> resetSpeed()
        }
    }

    /**
     * 速度值转换为SeekBar进度位置
     */
    private fun speedToSeekPosition(speed: Float): Int {
        // Speeds above 1 scale by 100/3 and speeds below 1 by 125. For example, 2.0 gives 33.3 and
        // 0.5 gives -62.5, before the seek bar's progressToLeft maps the value to a position.
        val targetProgress = if (speed > 1.0f) {
            100f * (speed - 1) / 3
        } else if (speed < 1.0f) {
            125f * (speed - 1)
        } else 0f
        return (findViewCached(R.id.sb_speed) as ColorfulSeekBar).progressToLeft(targetProgress)
    }

    private fun progressToSpeed(progress: Int): Float {
        // Positive progress adds 0.03 per step and negative progress 0.008 per step. For example,
        // 100 gives 4.0, -100 gives 0.2, and 0 gives exactly 1.
        val multiple = if (progress > 0) {
            0.03f
        } else if (progress < 0) {
            0.008f
        } else {
            return 1f
        }
        // y = ax + 1
        return progress * multiple + 1
    }

    /**
     * Inverse of progressToSpeed, rounded: speed 4.0 gives 2.99999 × 33.333, which rounds to 100,
     * and 0.2 gives 125 × -0.8 = -100.
     */
    private fun speedToProgress(speed: Float): Int {
        return when {
            speed > 1f -> MathUtils2.roundToInt((speed - 1) * 33.333f)
            speed < 1f -> MathUtils2.roundToInt(125 * (speed - 1))
            else -> 0
        }
    }

    /**
     * 磁铁吸附处理器
     */
    inner class SpeedMagnetHandler(context: Context) :
        ColorfulSeekBar.MagnetHandler(context) {

        /**
         * Each magnet is built from a target speed and the speeds 0.05 below and above it, all
         * converted to seek-bar positions. The handler is created in a posted call rather than
         * during onViewCreated.
         */
        private val magnets = listOf(
            ColorfulSeekBar.MagnetHandler.MagnetData(
                speedToSeekPosition(0.5f),
                speedToSeekPosition(0.45f),
                speedToSeekPosition(0.55f)
            ),
            ColorfulSeekBar.MagnetHandler.MagnetData(
                speedToSeekPosition(1f),
                speedToSeekPosition(0.95f),
                speedToSeekPosition(1.05f)
            ),
            ColorfulSeekBar.MagnetHandler.MagnetData(
                speedToSeekPosition(2f),
                speedToSeekPosition(1.95f),
                speedToSeekPosition(2.05f)
            ),
            ColorfulSeekBar.MagnetHandler.MagnetData(
                speedToSeekPosition(3f),
                speedToSeekPosition(2.95f),
                speedToSeekPosition(3.05f)
            ),
            ColorfulSeekBar.MagnetHandler.MagnetData(
                speedToSeekPosition(4f),
                speedToSeekPosition(3.95f),
                speedToSeekPosition(4.05f)
            )
        )

        override fun getMagnets(): List<ColorfulSeekBar.MagnetHandler.MagnetData> = magnets
    }

    /**
     * State kept here is shared by all instances of the fragment.
     */
    companion object {

        /**
         * 弹框只弹一次，一旦弹了就不再弹
         */
        private var blockDialogShown = false
        /**
         * Once blockDialogShown is set by showBlockDialog, it stays set for every later instance,
         * so the dialog can be shown only once.
         */
        fun isBlockDialogShown(): Boolean = blockDialogShown
        fun newInstance() = SpeedMenuFragment().apply {
            arguments = Bundle()
        }

        /**
         * 打开调速时自动选中的 tab
         */
        private var pendingSelectTab: Int? = null

        /**
         * 在 speed tab 打开之前调用
         */
        fun selectTab(index: Int?) {
            // Must be called before the menu opens; bindClip reads the value once and then clears
            // it.
            pendingSelectTab = index
        }
    }
}
