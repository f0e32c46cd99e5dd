/*
 * Runs the main edit menu of the video editor. It shows a zoomable frame strip with a selection
 * area over one clip, undo and redo icons, and small status dots, plus controls that rotate,
 * mirror, cut, copy, delete or flash back the current clip, toggle original sound, or open the
 * canvas, speed and volume sub menus. Edits made here are pushed to
 * VideoActionHandler.INSTANCE.editActions. An observer on that history refreshes the icons, dots
 * and volume label and shows a tip naming each undone or redone action. Entering the menu adds
 * playback listeners to the edit helper. Exiting removes them, hides the icons, clears the
 * selection and, unless the page is being left, drops the history. The selected clip, canUpdate
 * and isTouching are shared with FrameTouchListener, SelectAreaChangeListener and
 * DelegatingTimeChangeListener, which drive selection and trimming through selectClip and the
 * internal accessors.
 */
package com.renvozo.videoedit.edit.menu.main

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.async.BackgroundExecutor
import app.prefs.PreferenceUtils
import app.util3.AppTools
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.InputProgressDialogFragment
import com.renvozo.media.tools.editor.MTMVVideoEditor
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ContextUtils2
import com.renvozo.util.DrawableUtils
import com.renvozo.util.HorizontalScrollCenterHelper
import com.renvozo.util.ViewAnimUtils
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.bean.VideoFlashbacksItem
import com.renvozo.videoedit.edit.listener.VideoTimelineListener
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.ActionDispatcher
import com.renvozo.videoedit.edit.video.PlayStateListener
import com.renvozo.videoedit.edit.video.PlaybackListener
import com.renvozo.videoedit.edit.video.RatioEnum
import com.renvozo.videoedit.edit.video.RotationHelper
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.VideoEditHelper
import com.renvozo.videoedit.edit.video.action.EditAction
import com.renvozo.videoedit.edit.video.action.MainAction
import com.renvozo.videoedit.edit.widget.EditTipsPopWindow
import com.renvozo.videoedit.edit.widget.RulerView
import com.renvozo.videoedit.edit.widget.SelectAreaTipsPopWindow
import com.renvozo.videoedit.edit.widget.SelectAreaView
import com.renvozo.videoedit.edit.widget.TimeLineLeftLineaLayout
import com.renvozo.videoedit.edit.widget.VideoFrameRecyclerView
import com.renvozo.videoedit.edit.widget.VideoInfoItemDecoration
import com.renvozo.videoedit.edit.widget.ZoomFrameLayout
import toast.ToastUtil
import video.flashback.FlashbackImporter
import video.flashback.FlashbackListener
import java.io.File
import kotlin.math.abs

class EditMainMenuFragment : AbsMenuFragment(), View.OnClickListener {
    companion object {
        /**隐藏标记 true 当前页面已经被隐藏*/
        private var hidden = false

        /**
         * Attaches an empty argument bundle, so arguments is non-null from creation on.
         */
        fun createInstance(): EditMainMenuFragment {
            return EditMainMenuFragment().apply {
                arguments = Bundle()
            }
        }

        fun setHiddenFlag(hiddenFlag: Boolean) {
            hidden = hiddenFlag
        }
    }

    /**按 id 缓存已找到的控件*/
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun getLayoutResId(): Int {
        return BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    /**
     * Written only through selectClip. onViewReady and selectClip match it against videoClipList2
     * by identity, so an equal but different clip object does not count as the same clip.
     */
    var selectedClip: VideoClip? = null
        private set
    private var scrollHelper: HorizontalScrollCenterHelper? = null

    /**
     * SelectAreaChangeListener sets this to true in onSelectAreaEnd, when a handle drag starts,
     * and back to false in reset. While it is true, clearSelectionIfIdle keeps the current
     * selection.
     */
    internal var isTouching = false

    /** 编辑按钮 Tips 提示是否显示了*/
    private var tipsShown = false

    /**上一次选中的位置*/
    private var lastPosition = -1

    /**为 true 时允许更新选中片段*/
    internal var canUpdate = true

    /**
     * Reacts only to looping playback: each looping position report re-checks the status dots.
     * refreshPoints itself skips the work unless the current clip index differs from lastPosition.
     */
    private val timeChangeListener = object : PlaybackListener {
        override fun onPlayPosition(time: Long, looping: Boolean) {
            if (looping) {
                refreshPoints()
            }
        }

        override fun onTimeChanged(time: Long) {
        }

        override fun onPause() {
        }

        override fun onSeekTo(time: Long) {
        }
    }

    private var progressDialog: InputProgressDialogFragment? = null

    /**
     * When playback completes and the helper reports an effect correction, the flag is cleared and
     * the frame strip redrawn before the default result is returned.
     */
    private val videoActionListener = object : PlayStateListener {
        override fun onPlayComplete(): Boolean {
            editHelper?.apply {
                if (isEffectCorrected()) {
                    setEffectCorrected(false)
                    findViewById<VideoFrameRecyclerView>(R.id.rvFrame).refreshFrames()
                }
            }
            return super.onPlayComplete()
        }
    }

    private val application: Application = BaseApplication.getApplication()

    /**
     * Read once when the fragment is constructed, and true only while the stored tips version is
     * still the default 0. A tip shown during this instance does not change this field; tipsShown
     * covers that case instead.
     */
    private val editTipsEnable =
        PreferenceUtils.getIntWithDefault(application, "edit_btn_tips_show_version", 0) == 0

    /**
     * Holds the inverse of the stored select-area-tip flag. showSelectAreaTips sets both this
     * field and the preference just before the tip is displayed.
     */
    private var selectAreaTipsEnable =
        !PreferenceUtils.getBoolean4(BaseApplication.getApplication(), "edit_select_area_tips_show", false)

    /**
     * These three accessors hand the base class's helper, activity handler and data backup to the
     * listener classes in this package.
     */
    internal fun videoHelper(): VideoEditHelper? = editHelper

    internal fun activityHandler() = activityHandler

    internal fun videoDataBackup(): VideoData? = functionBackup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views are configured first, then the scroll helper, click and touch listeners, and
        // finally the LiveData observer, which depends on viewLifecycleOwner existing, as it does
        // from onViewCreated on.
        initViews()
        scrollHelper = HorizontalScrollCenterHelper().apply {
            attach(findViewById<HorizontalScrollView>(R.id.menu_layout))
        }
        setupClickListeners()
        observeVideoData()
    }

    /**
     * Uses the nullable lookup. At attach time the fragment's view normally does not exist yet, so
     * the listener is set only if a view is already there. setupClickListeners later installs the
     * delegating wrapper around the activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? VideoTimelineListener)?.let {
            findViewById<ZoomFrameLayout?>(R.id.zoomFrameLayout)?.setTimeChangeListener(it)
        }
    }

    override fun onViewReady() {
        super.onViewReady()
        editHelper?.apply {
            findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).setScaleEnable(true)
            findViewById<VideoFrameRecyclerView>(R.id.rvFrame).setVideoData(videoClipList2)
            findViewById<VideoFrameRecyclerView>(R.id.rvFrame).setVideoHelper(editHelper)
            // On the first pass, canUpdate is cleared and the helper's current clip is selected.
            // On later passes, the earlier selection is kept only if the same object is still in
            // videoClipList2; otherwise it is cleared.
            if (canUpdate) {
                canUpdate = false
                playTimer.getTime()
                selectClip(currentClip)
            } else {
                selectedClip?.let {
                    // An identity match ends the search early. If the loop finishes without a
                    // match, the selected clip is no longer in the list and the selection is
                    // dropped.
                    for (clip in videoClipList2.withIndex()) {
                        if (clip.value === it) {
                            return@let
                        }
                    }
                    selectClip(null)
                }
            }

            findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).setTimeLineValue(playTimer)
            findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).updateTimelineRange()
            findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).dispatchScaleChange()

            // The volume label is synced from the project data and the edit-button tip is offered
            // each time the view becomes ready; showEditTips decides whether it actually appears.
            updateVolumeIcon(getVideoData().volumeOn)
            showEditTips()
        }
    }

    override fun onMenuRefresh() {
        super.onMenuRefresh()
        // Re-sends the current time and drops a selection that no gesture holds. The dots are
        // re-checked only if the current clip index changed, because force is false.
        findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).dispatchTimeChange()
        clearSelectionIfIdle()
        refreshPoints(false)
    }

    override fun getReportKey(): String? {
        return "sp_editpage"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Empties the view cache, so a later view creation never gets views from the destroyed
        // layout.
        clearCache()
    }

    override fun onDetach() {
        // The scroll helper attached in onViewCreated is detached before the base class detaches
        // the fragment.
        scrollHelper?.detach()
        super.onDetach()
    }

    override fun getFunctionTag(): String = "VideoEditEdit"

    @Suppress("UNCHECKED_CAST")
    fun <T : View?> findViewById(id: Int): T {
        var cached = viewCache[id]
        if (cached == null) {
            cached = view?.findViewById(id)
            if (cached != null) {
                viewCache[id] = cached
            }
        }
        return cached as T
    }

    override fun clearCache() {
        viewCache.clear()
    }

    override fun onEnterWithState(isFromPreStage: Boolean) {
        super.onPrepareEnter()
        hidden = false
        editHelper?.apply {
            // These additions are paired with the removals in onExitWithState, so every enter must
            // be followed by an exit before the next enter.
            progressListeners?.add(timeChangeListener)
            playStateListeners?.add(videoActionListener)
        }
        // Only when not returning from a previous stage does the helper's resumeIfIdle run and the
        // entry event get reported.
        if (!isFromPreStage) {
            editHelper?.resumeIfIdle()
            EventReporter.onEvent("sp_edit")
        }
        // The undo and redo icons use isSelected to mean "available". onClickUndo and onClickRedo
        // read it back before acting.
        findViewById<ImageView?>(R.id.iv_undo)?.isSelected = VideoActionHandler.INSTANCE.editActions.canUndo()
        findViewById<ImageView?>(R.id.iv_redo)?.isSelected = VideoActionHandler.INSTANCE.editActions.canRedo()
        // The icons are shown only when history exists. Otherwise they stay hidden, as
        // onExitWithState leaves them.
        if (VideoActionHandler.INSTANCE.editActions.canUndo() || VideoActionHandler.INSTANCE.editActions.canRedo()) {
            ViewAnimUtils.setVisible(findViewById<ImageView>(R.id.iv_undo))
            ViewAnimUtils.setVisible(findViewById<ImageView>(R.id.iv_redo))
        }
        // Forced, because lastPosition may still equal the current index from an earlier visit
        // even though that clip's settings changed meanwhile.
        refreshPoints(true)
    }

    override fun onExitWithState(isLeavePrage: Boolean) {
        super.onExitWithState(isLeavePrage)
        hidden = true
        ViewAnimUtils.setGone(findViewById<ImageView>(R.id.iv_undo))
        ViewAnimUtils.setGone(findViewById<ImageView>(R.id.iv_redo))
        editHelper?.apply {
            progressListeners?.remove(timeChangeListener)
            playStateListeners?.remove(videoActionListener)
        }
        // When not leaving the page, the edit history is dropped and canUpdate is re-armed, so the
        // next onViewReady selects the current clip again.
        if (!isLeavePrage) {
            VideoActionHandler.INSTANCE.editActions.clear()
            canUpdate = true
        }
        // The selection area is hidden on every exit.
        selectClip(null)
    }

    override fun onBackPressed(): Boolean {
        if (VideoActionHandler.INSTANCE.editActions.canUndo()) {
            // With undoable edits, applyCurrentPosition receives the helper's idle state, or false
            // when there is no helper, before the base class handles back.
            applyCurrentPosition(editHelper?.isIdle() ?: false)
        }
        EventReporter.onEvent("sp_editno")
        return super.onBackPressed()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.iv_undo).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                findViewById<ImageView>(R.id.iv_undo).context,
                R.drawable.meitu_magicphoto__daub_undo_dark,
                R.drawable.meitu_magicphoto__daub_undo
            )
        )
        findViewById<ImageView>(R.id.iv_redo).setImageDrawable(
            DrawableUtils.createSelectorDrawable(
                findViewById<ImageView>(R.id.iv_redo).context,
                R.drawable.meitu_magicphoto__daub_redo_dark,
                R.drawable.meitu_magicphoto__daub_redo
            )
        )
        // Both sides get half the screen width as padding, so the first and last frames can scroll
        // to the centre. FrameTouchListener treats paddingLeft as the play-head position. Example:
        // a 1080 px wide screen gives 540 px of padding on each side.
        ContextUtils2.getScreenWidth(findViewById<VideoFrameRecyclerView>(R.id.rvFrame).context).div(2).let {
            findViewById<VideoFrameRecyclerView>(R.id.rvFrame).setPadding(
                it,
                0,
                it,
                0
            )
        }
        findViewById<VideoFrameRecyclerView>(R.id.rvFrame).addItemDecoration(
            VideoInfoItemDecoration(
                findViewById<VideoFrameRecyclerView>(
                    R.id.rvFrame
                ).context
            )
        )
    }

    /**
     * Shows or hides the dots beside speed, rotate, mirror, canvas and volume that mark
     * non-default settings. Work happens only when the current clip index differs from
     * lastPosition or force is true. If no clip exists at that index, the index is still recorded
     * but the dots keep their old state.
     */
    private fun refreshPoints(force: Boolean = false) {
        editHelper?.apply {
            val videoData = getVideoData()
            val currentPosition = getCurrentClipIndex()
            if (lastPosition != currentPosition || force) {
                lastPosition = currentPosition
                getClipAt(currentPosition)?.also {
                    findViewById<View>(R.id.v_point_speed).visibility =
                        if (it.isChangeSpeed()) View.VISIBLE else View.INVISIBLE
                    findViewById<View>(R.id.v_point_rotate).visibility =
                        if (it.rotate != 0) View.VISIBLE else View.INVISIBLE
                    findViewById<View>(R.id.v_point_mirror).visibility =
                        if (it.mirror) View.VISIBLE else View.INVISIBLE
                    // The canvas dot is hidden only when the ratio is original and the clip has
                    // zero scale ratio, zero x and y offsets and the default background colour.
                    // Any one difference shows it.
                    findViewById<View>(R.id.v_point_cancas).visibility =
                        if (videoData.ratioEnum == RatioEnum.RATIO_ORIGINAL
                            && it.scaleRatio == 0f
                            && it.centerXOffset == 0f
                            && it.centerYOffset == 0f
                            && it.bgColor == VideoClip.getDefaultBgColor()
                        ) View.INVISIBLE else View.VISIBLE
                    // The volume dot depends on project-wide data, not the clip. It shows when the
                    // video volume is not 0.5, when music exists with a volume other than 0.5, or
                    // when original sound is off. Because && binds tighter than ||, the music null
                    // check and its volume form one term.
                    findViewById<View>(R.id.v_point_volume).visibility =
                        if (videoData.volume != 0.5f
                            || videoData.music != null && videoData.music!!.volume != 0.5f
                            || !videoData.volumeOn
                        ) View.VISIBLE else View.INVISIBLE
                }
            }
        }
    }

    /**
     * Allows a cut only if the play time is strictly more than the timer's minimum duration away
     * from both the start and the end of the current clip. Reading subClipsDurationMs(0, k) as the
     * total of clips 0..k, as cutClip's offset does: with clips of 3000 and 4000 ms, index 1 and a
     * minimum of 100, time 3500 gives distances 500 and 3500, so the cut is allowed; time 3050
     * gives 50, so it is refused.
     */
    private fun canCutClip(): Boolean {
        var canCut = false
        editHelper?.apply {
            val currentTime = playTime
            val currentClipIndex = getCurrentClipIndex()
            val duration0 = abs(currentTime - getVideoData().subClipsDurationMs(0, currentClipIndex - 1))
            val duration = abs(currentTime - getVideoData().subClipsDurationMs(0, currentClipIndex))
            if (duration0 > playTimer.getMinDuration() && duration > playTimer.getMinDuration()) {
                canCut = true
            }
        }
        return canCut
    }

    /**
     * Pins the timer to the time getClipStartTimeMs returns for the selected clip and side, then
     * seeks there. It does nothing without a selection or helper. SelectAreaChangeListener calls
     * it with true after start moves and with false after end moves.
     */
    internal fun applyTimeLineChange(left: Boolean) {
        val clip = selectedClip ?: return
        val helper = editHelper ?: return

        val time = helper.getClipStartTimeMs(clip, left)
        helper.playTimer.setFixedTime(time)
        helper.seekInternal(time, true)
    }

    internal fun clearSelectionIfIdle() {
        // Drops the selection only when all of these hold: the first selection pass is over
        // (canUpdate is false), a clip is selected, the selection area is not moving, and no
        // handle drag is active. It is called after timeline progress ends, on menu refresh, and
        // when the frame strip stops scrolling.
        if (!canUpdate &&
            selectedClip != null &&
            !findViewById<SelectAreaView>(R.id.selectAreaView).isMoving() &&
            !isTouching
        ) {
            selectClip(null)
        }
    }

    private fun observeVideoData() {
        // The observer is bound to viewLifecycleOwner, so it ends with the view. If the helper or
        // its LiveData is null at this point, nothing is observed for this view.
        editHelper?.videoDataLiveData?.observe(viewLifecycleOwner, Observer { updateDeleteVisibility(it) })
    }

    private fun updateDeleteVisibility(videoData: VideoData?) {
        // Null data counts as zero clips. Delete is enabled only with two or more clips, which
        // matches deleteClip refusing to act at one clip.
        val clipCount = videoData?.videoClipList?.size ?: 0
        setIconEnabled(findViewById(R.id.iv_delete), clipCount > 1)
    }

    private fun setupClickListeners() {
        findViewById<ImageView>(R.id.btn_cancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_ok).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_canvas).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_copy).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_cut).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_delete).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_speed).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_volume).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_flashbacks).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_rotate).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_mirror).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_undo).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_redo).setOnClickListener(this)
        findViewById<TimeLineLeftLineaLayout>(R.id.llVolumeOff).setOnClickListener(this)
        findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).setOnClickListener(this)

        val fragment = this

        // Registers an undo/redo observer on the shared handler singleton. setControls keeps the
        // icons in step with the history, while postAction and enqueueAction show a tip for the
        // action being redone or undone, chosen by its type string.
        VideoActionHandler.INSTANCE.addEditObserver(object : ActionDispatcher<EditAction> {
            // The icons always reflect canUndo and canRedo. The fuller refresh, which shows the
            // icons, forces the dots and updates the volume label, runs only when a flag is passed
            // or any history exists.
            override fun setControls(pre: Boolean, next: Boolean, start: Boolean) {
                findViewById<ImageView?>(R.id.iv_undo)?.isSelected = VideoActionHandler.INSTANCE.editActions.canUndo()

                findViewById<ImageView?>(R.id.iv_redo)?.isSelected = VideoActionHandler.INSTANCE.editActions.canRedo()

                if (pre || next || start || findViewById<ImageView?>(R.id.iv_undo)?.isSelected == true || findViewById<ImageView?>(
                        R.id.iv_redo
                    )?.isSelected == true
                ) {
                    ViewAnimUtils.setVisible(findViewById<ImageView>(R.id.iv_undo))
                    ViewAnimUtils.setVisible(findViewById<ImageView>(R.id.iv_redo))
                    refreshPoints(true)
                    editHelper?.getVideoData()?.apply {
                        updateVolumeIcon(volumeOn)
                    }
                }
            }

            // Receives the action being redone; types not listed here show no tip. Several keys
            // equal the menu tags passed to sendMenuAction, so renaming a tag means updating both
            // this mapping and the one below.
            override fun postAction(redoAction: EditAction) {
                when (redoAction.type) {
                    "VolumeOn" -> {
                        if (redoAction.volumeOn) {
                            showUndoRedoTip(R.string.meitu_video_edit_video_volume_on_redo_tips)
                        } else {
                            showUndoRedoTip(R.string.meitu_video_edit_video_volume_off_redo_tips)
                        }
                    }
                    "VideoEditEditCanvas" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_canvas)
                    "VideoEditEditSpeed" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_speed)
                    "VideoEditEditMirror" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_mirror)
                    "VideoEditEditRotate" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_rotate)
                    "VideoEditEditVolume" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_volume)
                    "Cut" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_cut)
                    "Copy" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_copy)
                    "Crop" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_crop)
                    "Delete" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_redo_delete)
                }
            }

            // Uses the same type mapping for the action being undone, with the undo wording of
            // each tip.
            override fun enqueueAction(undoAction: EditAction) {
                when (undoAction.type) {
                    "VolumeOn" -> {
                        if (undoAction.volumeOn) {
                            showUndoRedoTip(R.string.meitu_video_edit_video_volume_on_undo_tips)
                        } else {
                            showUndoRedoTip(R.string.meitu_video_edit_video_volume_off_undo_tips)
                        }
                    }
                    "VideoEditEditCanvas" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_canvas)
                    "VideoEditEditSpeed" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_speed)
                    "VideoEditEditMirror" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_mirror)
                    "VideoEditEditRotate" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_rotate)
                    "VideoEditEditVolume" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_volume)
                    "Cut" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_cut)
                    "Copy" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_copy)
                    "Crop" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_crop)
                    "Delete" -> showUndoRedoTip(R.string.meitu_app__video_edit_menu_undo_delete)
                }
            }

            override fun performAction(newAction: EditAction) {
            }
        })

        (activity as? VideoTimelineListener)?.apply {
            // Runs only when the activity implements the listener. It replaces any listener set in
            // onAttach with a wrapper that forwards to the activity and also clears an idle
            // selection when progress ends.
            findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).setTimeChangeListener(
                DelegatingTimeChangeListener(
                    this, fragment
                )
            )
        }
        findViewById<VideoFrameRecyclerView>(R.id.rvFrame).addOnItemTouchListener(
            FrameTouchListener(
                fragment,
                findViewById<VideoFrameRecyclerView>(R.id.rvFrame)
            )
        )
        findViewById<VideoFrameRecyclerView>(R.id.rvFrame).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
                // Once scrolling stops, canUpdate is cleared before the idle check, so
                // clearSelectionIfIdle may drop a selection that no drag holds.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    canUpdate = false
                    clearSelectionIfIdle()
                }
            }
        })
        findViewById<SelectAreaView>(R.id.selectAreaView).setOnChangeListener(
            SelectAreaChangeListener(
                fragment, findViewById<SelectAreaView>(R.id.selectAreaView).context
            )
        )
    }

    override fun onClick(v: View) {
        // All clicks are ignored while the helper is applying.
        if (editHelper?.isApplying == true) {
            PugLog.recordLevel3Format(getFunctionName(), "video is being Applied and do nothing")
            return
        }

        // Dispatch compares v against cached lookups in order. A view absent from the layout
        // yields null and never matches.
        when (v) {
            findViewById<LinearLayout>(R.id.ll_rotate) -> rotateClip()

            findViewById<LinearLayout>(R.id.ll_mirror) -> mirrorClip()

            findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout) -> selectClip(null)

            findViewById<ImageView>(R.id.iv_undo) -> onClickUndo()

            findViewById<ImageView>(R.id.iv_redo) -> onClickRedo()

            findViewById<ImageView>(R.id.btn_cancel) -> onClickCancel()

            findViewById<ImageView>(R.id.btn_ok) -> onClickOk()

            findViewById<LinearLayout>(R.id.ll_canvas) -> sendMenuAction("VideoEditEditCanvas")

            findViewById<LinearLayout>(R.id.ll_speed) -> onClickSpeed()

            findViewById<LinearLayout>(R.id.ll_volume) -> onClickVolume()

            findViewById<LinearLayout>(R.id.ll_flashbacks) -> onClickFlashbacks()

            findViewById<ImageView>(R.id.iv_copy) -> onClickCopy()

            findViewById<ImageView>(R.id.iv_cut) -> onClickCut()

            findViewById<ImageView>(R.id.iv_delete) -> onClickDelete()

            findViewById<TimeLineLeftLineaLayout>(R.id.llVolumeOff) -> toggleVolumeOn()
        }
    }

    /**
     * Delete, cut and copy all hide the selection first, because the selection area's times were
     * computed from the clip list that is about to change.
     */
    private fun onClickDelete() {
        selectClip(null)
        deleteClip()
    }

    private fun onClickCut() {
        selectClip(null)
        cutClip()
    }

    private fun onClickCopy() {
        selectClip(null)
        copyClip()
    }

    private fun onClickFlashbacks() {
        handleFlashbacks()
    }

    private fun onClickVolume() {
        sendMenuAction("VideoEditEditVolume")
    }

    private fun onClickSpeed() {
        // Speed is refused with a toast when there is no current clip or the clip is a normal
        // picture.
        var speedAble = false
        editHelper?.apply {
            val currentClip = currentClip
            if (currentClip != null && !currentClip.isNormalPic()) {
                speedAble = true
            }
        }
        if (speedAble) {
            sendMenuAction("VideoEditEditSpeed")
        } else {
            ToastUtil.showResToast(R.string.video_edit_speed_pic_not_support)
        }
    }

    private fun onClickOk() {
        // Without a helper, neither the push nor the confirm happens, though the event is still
        // reported. With undoable history, the whole session becomes one main action holding a
        // deep copy of the current data and the backup; functionBackup must be non-null then, or
        // !! throws.
        editHelper?.apply {
            if (VideoActionHandler.INSTANCE.editActions.canUndo()) {
                VideoActionHandler.INSTANCE.mainActions.push(
                    MainAction.createVideoEditEdit(
                        getVideoData().deepCopy(),
                        functionBackup!!
                    )
                )
            }
            activityHandler?.onConfirm()
        }

        EventReporter.onEvent("sp_edityes")
    }

    private fun onClickCancel() {
        // The play timer is reset before the activity handler cancels the menu.
        editHelper?.playTimer?.reset()
        activityHandler?.onCancel()
    }

    private fun onClickRedo() {
        selectClip(null)
        // Acts only when the icon was marked available by the last refresh. If the stack is empty,
        // nothing is redone; a speed action at its end gets resumeIfIdle first.
        if (findViewById<ImageView>(R.id.iv_redo)?.isSelected == true) {
            VideoActionHandler.INSTANCE.editActions.stack.lastOrNull()?.apply {
                if (type == "VideoEditEditSpeed") {
                    editHelper?.apply {
                        resumeIfIdle()
                    }
                }
                VideoActionHandler.INSTANCE.editActions.redo()
            }
        }
    }

    private fun onClickUndo() {
        selectClip(null)
        // Mirrors redo but inspects the entry through peek(). A null result skips the undo, and a
        // speed action gets resumeIfIdle first.
        if (findViewById<ImageView>(R.id.iv_undo)?.isSelected == true) {
            VideoActionHandler.INSTANCE.editActions.peek()?.apply {
                if (type == "VideoEditEditSpeed") {
                    editHelper?.apply {
                        resumeIfIdle()
                    }
                }
                VideoActionHandler.INSTANCE.editActions.undo()
            }
        }
    }

    /**
     * 发送菜单action
     */
    private fun sendMenuAction(menuTag: String) {
        activityHandler?.openMenuFragment(menuTag, true)
    }

    /**
     * Points the current clip at the file FlashbackImporter.buildTargetPath names for its source
     * path and start/end range. If that file exists, the clip is switched and an undo entry pushed
     * at once. Otherwise the file is produced on a background thread behind a progress dialog, and
     * the switch happens on the UI thread only when the result is 4097.
     */
    private fun handleFlashbacks() {
        editHelper?.apply {
            resumeIfIdle()
            val currentClipIndex = getCurrentClipIndex()
            getClipAt(currentClipIndex)?.apply {
                var toItem = videoFlashbacksItem
                val toPath = FlashbackImporter.buildTargetPath(
                    originalFilePath, startAtMs,
                    endAtMs
                )
                if (File(toPath).exists()) {
                    toItem = VideoFlashbacksItem(
                        toPath, startAtMs.toFloat(),
                        endAtMs.toFloat()
                    )
                    // The path and the item are replaced before the push, so the deep copy stored
                    // in the action already holds the new file. functionBackup must be non-null
                    // here.
                    originalFilePath = toPath
                    videoFlashbacksItem = toItem
                    VideoActionHandler.INSTANCE.editActions.push(
                        EditAction.createFlashbacks(
                            currentClipIndex,
                            getVideoData().deepCopy(),
                            functionBackup!!
                        )
                    )
                } else {
                    // The dialog is created once and reused for later imports. Its cancel callback
                    // aborts the import and logs any exception from abort instead of propagating
                    // it.
                    if (progressDialog == null) {
                        progressDialog = InputProgressDialogFragment.newInstance()
                        progressDialog?.updateProgress(0, false)
                        progressDialog?.setCancelCallback {
                            try {
                                PugLog.recordLevel4Format(getFunctionName(), "mtmvVideoEditor.abort()")
                                FlashbackImporter.abort()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                PugLog.recordLevel4Format(getFunctionName(), "mtmvVideoEditor.abort() Exception")
                            }
                        }
                    }
                    // The clip receiver, currentClipIndex and toPath are captured now, so the
                    // result is applied to this clip and index even if the current clip changes
                    // during the import. onBegan, onProgress and onResult post their UI work back
                    // with runOnUiThread.
                    BackgroundExecutor.execute {
                        FlashbackImporter.importVideo(
                            originalFilePath, toPath, startAtMs.toFloat(),
                            endAtMs.toFloat(), object : FlashbackListener {
                                override fun onCanceled(mtmvVideoEditor: MTMVVideoEditor) {
                                    PugLog.recordLevel4Format(
                                        getFunctionName(),
                                        "videoEditorCancel -> "
                                    )
                                }

                                override fun onBegan(mtmvVideoEditor: MTMVVideoEditor) {
                                    PugLog.recordLevel4Format(
                                        getFunctionName(),
                                        "videoEditorStart -> "
                                    )
                                    BackgroundExecutor.runOnUiThread {
                                        if (progressDialog != null) {
                                            progressDialog?.updateProgress(0, false)
                                            // The dialog appears only once the import reports its
                                            // start. requireFragmentManager throws if the fragment
                                            // is no longer attached by then.
                                            progressDialog?.show(
                                                requireFragmentManager(),
                                                "VideoSaveProgressDialog"
                                            )
                                        }
                                    }
                                }

                                override fun onProgress(
                                    mtmvVideoEditor: MTMVVideoEditor,
                                    progress: Int
                                ) {
                                    PugLog.recordLevel4Format(
                                        getFunctionName(),
                                        "videoEditorProgress -> progress = $progress"
                                    )
                                    BackgroundExecutor.runOnUiThread {
                                        if (progressDialog != null) {
                                            progressDialog?.updateProgress(
                                                progress,
                                                progress != 0
                                            )
                                        }
                                    }
                                }

                                override fun onResult(result: Int) {
                                    PugLog.recordLevel4Format(
                                        getFunctionName(),
                                        "videoEditorEnd -> "
                                    )
                                    BackgroundExecutor.runOnUiThread {
                                        if (progressDialog != null) {
                                            progressDialog?.updateProgress(0, false)
                                            // dismissAllowingStateLoss lets the result arrive
                                            // after the activity has saved its state without an
                                            // exception.
                                            progressDialog?.dismissAllowingStateLoss()
                                        }
                                        // 4097: 成功, 4098: 失败
                                        when (result) {
                                            4097 -> {
                                                // Performs the same switch as the existing-file
                                                // branch, using the index captured before the import
                                                // began.
                                                VideoFlashbacksItem(
                                                    toPath,
                                                    startAtMs.toFloat(),
                                                    endAtMs.toFloat()
                                                ).let { item ->
                                                    originalFilePath = toPath
                                                    videoFlashbacksItem = item
                                                    VideoActionHandler.INSTANCE.editActions.push(
                                                        EditAction.createFlashbacks(
                                                            currentClipIndex,
                                                            getVideoData().deepCopy(),
                                                            functionBackup!!
                                                        )
                                                    )
                                                }
                                            }
                                            // The failure result dismisses the dialog again and
                                            // shows a toast. Results other than 4097 and 4098 only
                                            // dismiss the dialog.
                                            4098 -> {
                                                if (progressDialog != null) {
                                                    progressDialog?.updateProgress(0, false)
                                                    progressDialog?.dismissAllowingStateLoss()
                                                }
                                                ToastUtil.showResToast(R.string.meitu_app__video_edit_input_video_coding_fial)
                                            }
                                        }
                                    }
                                }
                            })
                    }
                }
            }
        }
    }

    private fun mirrorClip() {
        editHelper?.apply {
            resumeIfIdle()
            val currentClipIndex = getCurrentClipIndex()
            getClipAt(currentClipIndex)?.apply {
                // The flipped value is pushed as the new state. rotateClip reads mirror to choose
                // the rotation direction.
                mirror = !mirror
                VideoActionHandler.INSTANCE.editActions.push(
                    EditAction.createMirror(
                        currentClipIndex,
                        mirror
                    )
                )
            }
        }

        EventReporter.onEvent("sp_mirror")
    }

    private fun rotateClip() {
        editHelper?.apply {
            resumeIfIdle()
            val currentClipIndex = getCurrentClipIndex()
            getClipAt(currentClipIndex)?.apply {
                val old = rotate
                // A mirrored clip steps to the previous rotation and an unmirrored one to the
                // next. Both the new and old values go into the action.
                rotate =
                    if (mirror) RotationHelper.getPreviousRotation(rotate) else RotationHelper.getNextRotation(
                        rotate
                    )
                VideoActionHandler.INSTANCE.editActions.push(
                    EditAction.createRotate(
                        currentClipIndex,
                        rotate, old
                    )
                )
            }
        }

        EventReporter.onEvent("sp_rotate")
    }

    fun selectClip(clip: VideoClip?) {
        // The field is assigned before the helper check, so with no helper, selectedClip changes
        // but the selection area stays as it was.
        selectedClip = clip
        if (clip == null) {
            findViewById<VideoFrameRecyclerView>(R.id.rvFrame).setHasBorder(true)
            findViewById<SelectAreaView>(R.id.selectAreaView).visibility = View.GONE
            findViewById<TimeLineLeftLineaLayout>(R.id.llVolumeOff).updateLayoutPosition()
        } else {
            val list = editHelper?.videoClipList2 ?: return

            // startTime accumulates the durations of the clips before the selected one. Inner
            // edges are inset by halfDurationSpace, while the first clip's start and the last
            // clip's end get 0. Example: durations 2000, 3000 and 1500 with the middle clip
            // selected give start 2000 and end 5000, with both offsets set. If no identity match
            // exists, startTime ends at the total duration and the offsets keep their earlier
            // values.
            findViewById<SelectAreaView>(R.id.selectAreaView).startTime = 0L

            for ((i, v) in list.withIndex()) {
                if (v === clip) {
                    findViewById<SelectAreaView>(R.id.selectAreaView).offsetStart = if (i > 0) {
                        findViewById<VideoFrameRecyclerView>(R.id.rvFrame).halfDurationSpace
                    } else {
                        0
                    }
                    findViewById<SelectAreaView>(R.id.selectAreaView).offsetEnd = if (i < list.size - 1) {
                        findViewById<VideoFrameRecyclerView>(R.id.rvFrame).halfDurationSpace
                    } else {
                        0
                    }
                    break
                }
                findViewById<SelectAreaView>(R.id.selectAreaView).startTime += v.durationMs
            }

            findViewById<SelectAreaView>(R.id.selectAreaView).endTime =
                findViewById<SelectAreaView>(R.id.selectAreaView).startTime + clip.durationMs

            findViewById<VideoFrameRecyclerView>(R.id.rvFrame).setHasBorder(false)
            findViewById<SelectAreaView>(R.id.selectAreaView).visibility = View.VISIBLE
            findViewById<TimeLineLeftLineaLayout>(R.id.llVolumeOff).updateLayoutPosition()

            showSelectAreaTips()
        }
    }

    private fun deleteClip() {
        // Refuses to act when one clip or none remains.
        editHelper?.apply {
            if (videoClipList2.size <= 1) {
                return
            }

            resumeIfIdle()
            // The deep copy is taken before anything changes and becomes the undo state of the
            // delete action.
            val preDeleteVideoData = getVideoData().deepCopy()

            val index = getCurrentClipIndex()
            val clip = getClipAt(index)
            clip?.also {
                videoClipList2.remove(it)
                getVideoData().correctMiddleTransition()
                PugLog.recordLevel1Format("VideoActionHandler", "videoClipDataValue:${System.identityHashCode(getVideoData())}")
                PugLog.recordLevel1Format("VideoActionHandler", "preDeleteVideoData:${System.identityHashCode(preDeleteVideoData)}")
                getVideoData().correctEffectInfoIfNeed(this, true, true, true)

                // After removal, the reload point is 10 ms past the end of the clips before the
                // index, which is the start of the clip that moved into that slot. Example: clips
                // of 3000, 4000 and 2000 ms with index 1 deleted reload at 3010.
                val playTime = getVideoData().subClipsDurationMs(0, index - 1)
                reloadVideoDataAt(playTime + 10L)
                VideoActionHandler.INSTANCE.editActions.push(
                    EditAction.createDelete(
                        index,
                        getVideoData().deepCopy(),
                        preDeleteVideoData
                    )
                )
            }
        }

        EventReporter.onEvent("sp_edit_delete")
    }

    private fun copyClip() {
        editHelper?.apply {
            val index = getCurrentClipIndex()
            val clip = getClipAt(index) ?: return
            // Refuses if the copy, plus a one-second margin, would push the total past 24 hours
            // (86,400,000 ms). Example: a total of 86,000,000 and a clip of 500,000 give
            // 86,501,000, so the copy is refused.
            if (totalDurationMs + clip.durationMs + 1000 > 24 * 3600 * 1000) {
                ToastUtil.showResToast(R.string.meitu_app__video_edit_album_duration_limit)
                return
            }

            resumeIfIdle()
            VideoActionHandler.INSTANCE.editActions.push(EditAction.createCopy(index))
        }

        EventReporter.onEvent("sp_edit_copy")
    }

    private fun cutClip() {
        editHelper?.apply {
            if (canCutClip()) {
                resumeIfIdle()
                // The offset into the clip is the player position minus the end of the earlier
                // clips. Example: earlier clips total 3000 and the position is 3500, so the cut
                // falls 500 ms into the clip. Nothing is pushed when there is no player or
                // position.
                player?.getCurrentPosition()?.also { time ->
                    getCurrentClipIndex().also { index ->
                        getClipAt(index)?.also {
                            val duration = time - getVideoData().subClipsDurationMs(0, index - 1)
                            PugLog.recordLevel1Format(getFunctionName(), "onClickCut offsetMs=$duration, offsetMs=$duration")
                            VideoActionHandler.INSTANCE.editActions.push(EditAction.createCut(index, duration))
                        }
                    }
                }
            } else {
                ToastUtil.showResToast(R.string.meitu_app__video_edit_cannot_cut_tip)
            }

            // The event is reported whether the cut was allowed or refused, but only when a helper
            // exists.
            EventReporter.onEvent("sp_edit_cut")
        }
    }

    /**
     * 刷新时间线控件显示
     */
    internal fun refreshTimeLine() {
        editHelper?.apply {
            // The timer duration is updated before the frames, ruler, selection area and sound-off
            // strip redraw, so they draw with it. SelectAreaChangeListener calls this after every
            // handle move.
            updateTimerDuration(true)
        }

        findViewById<VideoFrameRecyclerView>(R.id.rvFrame).refreshFrames()
        findViewById<RulerView>(R.id.rulerView).invalidate()
        findViewById<SelectAreaView>(R.id.selectAreaView).invalidate()
        findViewById<TimeLineLeftLineaLayout>(R.id.llVolumeOff).updateLayoutPosition()
    }

    /**
     * Schedules the selection tip only when the edit-button tip is disabled or already shown and
     * the selection tip has not been shown yet. It returns true once the tip is scheduled, not
     * once it is displayed. The selection area is hidden while the tip is up and restored on
     * dismiss.
     */
    private fun showSelectAreaTips(): Boolean {
        if (hidden) return false
        val context = activity ?: return false
        return editHelper?.let { videoHelper ->
            videoHelper.playTimer?.let { playTimer ->
                if ((!editTipsEnable || tipsShown) && selectAreaTipsEnable) {

                    val pop = SelectAreaTipsPopWindow(context, false)

                    findViewById<SelectAreaView>(R.id.selectAreaView).visibility = View.GONE

                    pop.setOnDismissListener {
                        pop.release()
                        findViewById<SelectAreaView>(R.id.selectAreaView).visibility = View.VISIBLE
                    }

                    findViewById<VideoFrameRecyclerView>(R.id.rvFrame).postDelayed({
                        if (!hidden) {
                            editHelper?.resumeIfIdle()
                            selectAreaTipsEnable = false
                            PreferenceUtils.putBoolean3(context, "edit_select_area_tips_show", true)

                            // If the play-head's x is smaller than the room the pop-up needs, the
                            // timeline is scrolled by the shortfall. Example: x of 40 and a
                            // minimum offset of 120 scroll it by 80.
                            val scale = playTimer.timeToX(playTimer.getTime())
                            if (scale < pop.getMinOffsetX()) {
                                /**位置不足时平移时间线，给pop留出位置*/
                                findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).post {
                                    findViewById<ZoomFrameLayout>(R.id.zoomFrameLayout).scrollByOffset(
                                        pop.getMinOffsetX() - scale, 0f
                                    )
                                }
                            }
                            // The tip is shown only while the fragment is still added and the
                            // frame strip can be found. The preference above is written either
                            // way.
                            isAdded.takeIf { it }?.also {
                                findViewById<VideoFrameRecyclerView?>(R.id.rvFrame)?.also {
                                    pop.show(it)
                                }
                            }
                        }
                    }, 250.toLong())

                    true
                } else false
            }
        } ?: false
    }

    private fun showEditTips() {
        if (hidden) return
        val context = activity ?: return
        // Dismissing this tip chains into showSelectAreaTips, which by then passes its tipsShown
        // check.
        if (editTipsEnable && !tipsShown) {
            EditTipsPopWindow(context).also { pop ->
                setIconEnabled(pop.getIconView(), (editHelper?.videoClipList2?.size
                    ?: 0) > 1)
                pop.getIconView().isEnabled = true

                pop.setOnDismissListener {
                    pop.release()
                    showSelectAreaTips()
                }

                findViewById<ImageView>(R.id.iv_copy).postDelayed({
                    if (!hidden && findViewById<ImageView?>(R.id.iv_copy) != null) {
                        // tipsShown and the stored app version code are written just before the
                        // pop-up shows, so a tip cancelled by hiding the menu during the delay
                        // does not count.
                        tipsShown = true
                        PreferenceUtils.putInt2(
                            context, "edit_btn_tips_show_version",
                            AppTools.getAppVersionCode(context)
                        )
                        pop.show(findViewById<ImageView>(R.id.iv_copy))
                    }
                }, 250.toLong())
            }
        }
    }

    /**
     * Only the label and icon change here; the project's volume state is not touched.
     */
    private fun updateVolumeIcon(volumeOn: Boolean) {
        val newIconDrawalbeId: Int
        val newTextId: Int
        if (volumeOn) {
            newIconDrawalbeId = R.drawable.video_edit_volume_on
            newTextId = R.string.meitu_video_edit_video_volume_on
        } else {
            newIconDrawalbeId = R.drawable.video_edit_volume_off
            newTextId = R.string.meitu_video_edit_video_volume_off
        }
        findViewById<TextView>(R.id.tvVolume).setText(newTextId)
        findViewById<ImageView>(R.id.ivVolume).setImageResource(newIconDrawalbeId)
    }

    private fun toggleVolumeOn() {
        editHelper?.getVideoData()?.also {
            val value = !it.volumeOn
            // The action carries the current volume and the flipped on/off value. Here only the
            // toast and event follow. The label is refreshed by updateVolumeIcon, called from
            // onViewReady and from the observer's setControls.
            VideoActionHandler.INSTANCE.editActions.push(EditAction.createVolumeOn(it.volume, value))
            val textId: Int
            val sound: String
            if (value) {
                textId = R.string.meitu_video_edit_video_volume_on_tips
                sound = "开"
            } else {
                textId = R.string.meitu_video_edit_video_volume_off_tips
                sound = "关"
            }
            ToastUtil.showResToast(textId)
            EventReporter.onEvent("sp_original_sound", "分类", sound)
        }
    }
}
