/*
 * Runs the video editor's main menu. It shows a row of function buttons that open sub-menus by
 * name through activityHandler, and a timeline that is a frame strip for one clip or a cover strip
 * for several clips. onViewCreated orders the buttons, sets up feature tips and red points from
 * preferences, then pads and wires both RecyclerViews. onViewReady later refills videoClips from
 * the edit helper and picks the strip. onPrepareEnter and onPrepareExit show or hide the main view
 * and tips, and attach or detach the play-state listener, as this menu gains or loses focus.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.album2.util.ClickThrottle
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.recyclerViewUtil.MTLinearLayoutManager
import com.renvozo.pug.core.PugLog
import com.renvozo.tips.entity.MTTipsTable
import com.renvozo.tips.widget.MTHorizontalScrollView
import com.renvozo.util.ContextUtils2
import com.renvozo.util.HorizontalScrollCenterHelper
import com.renvozo.videoedit.R
import com.renvozo.videoedit.album.PageAlbumActivity
import com.renvozo.videoedit.edit.VideoEditActivity
import com.renvozo.videoedit.edit.adapter.VideoCoverAdapter
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.listener.OnFrameClickListener
import com.renvozo.videoedit.edit.listener.OnVideoCoverClickListener
import com.renvozo.videoedit.edit.listener.VideoTimelineListener
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.PlayStateListener
import com.renvozo.videoedit.edit.widget.TransitionTipsPopWindow
import com.renvozo.videoedit.edit.widget.VideoClipThumbnailDecoration
import com.renvozo.videoedit.edit.widget.VideoCoverRecyclerView
import com.renvozo.videoedit.edit.widget.VideoFrameRecyclerView
import app.abtest.AdConfig
import app.prefs.PreferenceUtils
import app.util3.AppTools
import app.window.WindowInsetsUtils
import stats.StatsCollector
import notch.NotchUtil
import tips.FilteredSubModuleTips
import videoedit.core.TimelineMath
import display.DensityUtils
import kotlinx.android.synthetic.main.fragment_menu_main.*
import kotlin.math.abs

class VideoEditMainMenuFragment : AbsMenuFragment() {
    companion object {
        /**
         * Preference keys for one-time hints. Each stored boolean becomes true once its hint is
         * used up, and reads as false while the key is absent.
         */
        private const val KEY_SP_GALTAREN_POINT = "SP_KEY_AR_STICKER_RED_POINT_SHOWN"
        private const val KEY_SP_BEAUTY_POINT = "SP_KEY_BEAUTY_RED_POINT_SHOWN"
        /**
         * Delays in milliseconds. The first is for the transition popup after the covers are laid
         * out; the second is for scrolling the button row toward the tip target.
         */
        private const val FIRST_POP_DELAY_TIME = 250L
        private const val SCROLL_DELAY_TIME = 1000L
        private const val KEY_TRANSITION_TIPS_SHOW = "transition_tips_show"
        private const val KEY_SCRIPT_TYPE = "key_script_type_id"

        /**
         * onCreate turns any stored type other than -1 or 0 into script mode. For example,
         * newInstance(2) gives script mode and newInstance(0) does not.
         */
        fun newInstance(type: Int): VideoEditMainMenuFragment {
            return VideoEditMainMenuFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_SCRIPT_TYPE, type)
                }
            }
        }

        /**
         * Once this has written true, isGaltaRenRedPointPending returns false, so onViewCreated
         * skips the red-point decision on every later view.
         */
        fun markGaltaRenRedPointShown() {
            PreferenceUtils.putBoolean(BaseApplication.getApplication(), KEY_SP_GALTAREN_POINT, true)
        }

        /**
         * Inverted read: this is true only while the key has never been set to true.
         */
        fun isGaltaRenRedPointPending(): Boolean =
            !PreferenceUtils.getBoolean(BaseApplication.getApplication(), KEY_SP_GALTAREN_POINT, false)

        fun markBeautyRedPointShown() {
            PreferenceUtils.putBoolean(BaseApplication.getApplication(), KEY_SP_BEAUTY_POINT, true)
        }

        /**
         * Unlike the check above, this is not inverted: it returns true once
         * markBeautyRedPointShown has run.
         */
        fun isBeautyRedPointShown(): Boolean =
            PreferenceUtils.getBoolean(BaseApplication.getApplication(), KEY_SP_BEAUTY_POINT, false)
    }

    override fun getFunctionTag() = "VideoEditMain"

    override fun getLayoutResId(): Int =
        BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_height)

    private var scrollHelper: HorizontalScrollCenterHelper? = null
    private var tipsController: FilteredSubModuleTips? = null
    private var coverDecoration: VideoClipThumbnailDecoration? = null
    private var coverAdapter: VideoCoverAdapter? = null
    /**
     * When true, showTransitionTips returns at once, so the transition popup never appears.
     */
    private var isScriptMode: Boolean = false
    /**
     * The same list instance is handed to the cover decoration, the cover adapter,
     * rvCover.listData and rvFrame. onViewReady therefore refills it in place and does not replace
     * it.
     */
    private val videoClips = arrayListOf<VideoClip>()
    /**
     * Held in memory and seeded from KEY_TRANSITION_TIPS_SHOW. Once it is true, showTransitionTips
     * does nothing.
     */
    private var hasShowTransitionTips = false
    /**
     * Each of these flags is false only while its red dot is visible. The click handlers hide the
     * dot and set the flag back to true.
     */
    private var galtaRenPointHasShow = true
    private var beautyPointHasShow = true

    // Pauses playback and stops the frame list when the player gets interrupted
    private val playStateListener = object : PlayStateListener {
        override fun onPlayerInterrupt(): Boolean {
            if (editHelper?.isPlaying() == true) {
                editHelper?.pause()
                rvFrame.stopAutoScroll()
            }
            // The pause is the only thing this override adds; the return value is the interface's
            // default result.
            return super.onPlayerInterrupt()
        }
    }

    /**
     * Overrides the value onCreate derived from the arguments. Only showTransitionTips reads it.
     */
    fun setScriptMode(mode: Boolean) {
        this.isScriptMode = mode
    }

    // 是否允许进入该界面的时候，显示新功能gif或者小点
    private fun isTipsAllowed(): Boolean {
        // A null activity, or one that is not a VideoEditActivity, counts as not opened from home,
        // so no tips are shown.
        val isOpenFromHomeClick =
            (activity as? VideoEditActivity)?.isFromHomeClick() ?: false
        return isOpenFromHomeClick
    }

    override fun onPrepareExit() {
        super.onPrepareExit()
        activityHandler?.getMainView()?.visibility = View.GONE
        // Removing the listener stops interruptions from pausing playback while another menu is in
        // front. onPrepareEnter adds it back.
        editHelper?.playStateListeners?.remove(playStateListener)
        dismissTips()
    }

    override fun onPrepareEnter() {
        super.onPrepareEnter()
        activityHandler?.getMainView()?.visibility = View.VISIBLE
        refreshTips()
        // The listener is added after refreshTips, mirroring the order of removal in
        // onPrepareExit.
        editHelper?.playStateListeners?.add(playStateListener)
    }

    override fun onReleaseResources() {
        super.onReleaseResources()
        zoomFrameLayout.dispatchTimeChange()
    }

    override fun onDestroy() {
        super.onDestroy()
        // tipsController exists only when the stats switch was on in onViewCreated; otherwise this
        // call is skipped.
        tipsController?.unregister()
    }

    override fun onDetach() {
        scrollHelper?.detach()
        super.onDetach()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // On a first attach the view does not exist yet, so the synthetic lookup yields null and
        // the call is skipped. bindListeners sets the same listener once the view exists.
        if (context is VideoTimelineListener)
            zoomFrameLayout?.setTimeChangeListener(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // -1 is used when the argument is missing, and that keeps script mode off.
            val type = it.getInt(KEY_SCRIPT_TYPE, -1)
            isScriptMode = type != -1 && type != 0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_menu_main, container, false)
    }

    override fun onClick(v: View) {
        if (ClickThrottle.isRapidClick())
            return

        // 引导图
        tipsController?.takeIf { it.isTargetId(v.id) && StatsCollector.isTemplateMode() }
            ?.let {
                activity?.let {
                    val activity = it as VideoEditActivity
                    activity.intent?.putExtra(
                        "extra_function_material_ids", activity.selectedIds
                    )
                    activity.openMenuByMode()
                    tipsController?.onTargetChanged(v.id)
                }
                return
            }

        when (v) {
            menu_edit -> openSubMenu("VideoEditEdit")
            menu_effect -> openSubMenu("VideoEditFilter")
            // The red dot is cleared on the first tap only. The preference is written here, so the
            // dot stays hidden in later sessions.
            menu_beauty -> {
                openSubMenu("VideoEditBeauty")
                if (!beautyPointHasShow) {
                    beautyPointHasShow = true
                    markBeautyRedPointShown()
                    v_main_beauty_point.visibility = View.GONE
                }
            }
            // Word and sticker share one timeline menu; setSelectTab picks the tab before it
            // opens. The sticker preference was already written in onViewCreated, so this flag
            // only clears the dot in memory and forwards the point to that fragment.
            menu_word, menu_sticker -> {
                val subModuleTab =
                    if (v == menu_word)
                        "Word"
                    else "Sticker"
                MenuStickerTimelineFragment.setSelectTab(subModuleTab)
                openSubMenu("VideoEditStickerTimeline")
                if (!galtaRenPointHasShow) {
                    galtaRenPointHasShow = true
                    v_main_sticker_point.visibility = View.GONE
                    (activityHandler?.findMenuFragment("VideoEditStickerTimeline") as MenuStickerTimelineFragment).setShowArPoint()
                }
            }
            menu_music -> openSubMenu("VideoEditMusic")
            menu_scene -> openSubMenu("VideoEditScene")
            // The album is launched with the current total duration, or 0 when there is no edit
            // helper.
            btnAdd -> {
                activity?.let {
                    EventReporter.onEvent("sp_add_button")
                    editHelper?.resumeIfIdle()
                    PageAlbumActivity.launchWithRetainDuration(it, false, false, editHelper?.totalDurationMs ?: 0L)
                }
            }
        }
    }

    /**
     * Every sub-menu here is opened with true as the second argument.
     */
    private fun openSubMenu(name: String) {
        activityHandler?.openMenuFragment(
            name,
            true
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs before the scroll helper attaches, so the helper sees the final button order.
        updateMenuLayout()
        scrollHelper = HorizontalScrollCenterHelper().apply {
            attach(menu_layout)
        }
        // Tips exist only behind this switch. Each table entry ties a menu button id to a number
        // passed to the tips controller.
        if (StatsCollector.isSwitchOn(19L)) {
            val tables = arrayListOf(
                MTTipsTable(R.id.menu_edit, 607),
                MTTipsTable(R.id.menu_music, 608),
                MTTipsTable(R.id.menu_word, 605),
                MTTipsTable(R.id.menu_effect, 602),
                MTTipsTable(R.id.menu_scene, 604),
                MTTipsTable(R.id.menu_sticker, 606),
                MTTipsTable(R.id.menu_beauty, 6090)
            ).toTypedArray()
            tipsController = FilteredSubModuleTips(
                activity!!.findViewById<ConstraintLayout>(R.id.root_layout),
                tables
            ).apply {
                // On notched screens the tips are shifted up by the status bar height; otherwise
                // the offset is 0.
                setVerticalOffset((if (NotchUtil.hasNotch()) -WindowInsetsUtils.getStatusBarHeight() else 0).toFloat())
            }
            menu_layout.setScrollListener {
                onMenuScrolled(it)
            }
        }
        // The flag is written as soon as it is found pending, so this decision is made once. Only
        // upgraded users then see the sticker dot; others get no dot.
        if (isGaltaRenRedPointPending()) {
            markGaltaRenRedPointShown()
            if (AppTools.isUpgraded()) {
                galtaRenPointHasShow = false
                v_main_sticker_point.visibility = View.VISIBLE
            } else {
                // 不是升级用户，不显示小红点
                galtaRenPointHasShow = true
            }
        } else {
            galtaRenPointHasShow = true
        }

        // A first-run user has the beauty flag stored without ever seeing the dot. A later user
        // whose flag is still false sees the dot until the beauty button is tapped.
        if (AppTools.isFirstRun()) {
            // 新用户,不显示
            markBeautyRedPointShown()
            beautyPointHasShow = true
        } else {
            if (!isBeautyRedPointShown()) {
                // 红点还没显示
                beautyPointHasShow = false
                v_main_beauty_point.visibility = View.VISIBLE
            }
        }

        // The preference is read only when the in-memory flag is still false.
        if (!hasShowTransitionTips) {
            hasShowTransitionTips = PreferenceUtils.getBoolean(
                view.context,
                KEY_TRANSITION_TIPS_SHOW, false
            )
        }

        rvCover.layoutManager =
            MTLinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)

        // super.onViewCreated runs after the cover layout manager is set and before the strips are
        // padded and listeners bound.
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViews()
        bindListeners()

        scheduleTipsScroll(menu_layout)
    }

    override fun onViewReady() {
        super.onViewReady()

        // Without a helper or a context, the clip list and timeline stay as they were.
        val helper = editHelper ?: return
        val context = context ?: return

        videoClips.clear()
        videoClips.addAll(helper.videoClipList2)

        // On the first pass the cover adapter may still be null; it is created in
        // handleMultipleVideoClips.
        rvCover.adapter?.notifyDataSetChanged()

        // Empty list hides both strips. One clip uses the zoomable frame strip. Two or more clips
        // use the cover strip.
        if (videoClips.isEmpty()) {
            rvCover.visibility = View.GONE
            rvFrame.visibility = View.GONE
        } else if (videoClips.size == 1) {
            // 单个视频片段
            handleSingleVideoClip()
        } else {
            // 多个视频片段
            handleMultipleVideoClips(context)
        }

        // Whichever branch ran, the timeline is then synced to the player's timer.
        zoomFrameLayout.apply {
            setTimeLineValue(helper.playTimer)
            updateTimelineRange()
            dispatchScaleChange()
            dispatchTimeChange()
        }
    }

    private fun setupRecyclerViews() {
        val context = context ?: return

        // Left padding is half the screen minus 76dp; right padding is half the screen. For
        // example, a 1080px screen at density 3 gives 540 - 228 = 312px on the left and 540px on
        // the right.
        val screenHalfWidth = ContextUtils2.getScreenWidth(context) / 2
        val selectLineWidth = ContextUtils2.dpToPx(context, 76f).toInt()

        rvFrame.setPadding(
            screenHalfWidth - selectLineWidth,
            0,
            screenHalfWidth,
            0
        )

        rvCover.setPadding(
            screenHalfWidth - selectLineWidth,
            0,
            screenHalfWidth,
            0
        )

        // 设置封面RecyclerView的装饰器
        coverDecoration = VideoClipThumbnailDecoration(context, rvCover).also {
            // The decoration shares videoClips, so the refills in onViewReady reach it without
            // being set again.
            it.clips = videoClips
        }.also {
            rvCover.addItemDecoration(it)
        }
    }

    private fun bindListeners() {
        // Every button routes to onClick, which tells them apart by view identity.
        btnAdd.setOnClickListener(this)

        menu_edit.setOnClickListener(this)
        menu_effect.setOnClickListener(this)
        menu_beauty.setOnClickListener(this)
        menu_word.setOnClickListener(this)
        menu_sticker.setOnClickListener(this)
        menu_music.setOnClickListener(this)
        menu_scene.setOnClickListener(this)

        (activity as? VideoTimelineListener)?.let {
            zoomFrameLayout?.setTimeChangeListener(it)
        }

        // Taps on the two strips are handled by the inner listener classes below.
        rvCover.addOnItemTouchListener(CoverClickListener(rvCover))
        rvFrame.addOnItemTouchListener(FrameClickListener(rvFrame))
    }

    private fun updateMenuLayout() {
        // Sort types 1 to 3 give fixed orders of the same seven buttons. Any other value returns
        // below and keeps the layout's own order.
        val r: Array<FrameLayout>? = when(AdConfig.getMenuSortType()) {
            1 -> {
                arrayOf(
                    menu_edit, menu_music, menu_effect, menu_beauty, menu_scene, menu_word, menu_sticker
                )
            }
            2 -> {
                arrayOf(
                    menu_edit, menu_music, menu_scene, menu_effect, menu_beauty, menu_sticker, menu_word
                )
            }
            3 -> {
                arrayOf(
                    menu_edit, menu_music, menu_word, menu_sticker, menu_scene, menu_effect, menu_beauty
                )
            }
            else -> null
        }
        r?:return
        // Removing first detaches the buttons, because addView throws for a view that still has a
        // parent.
        menuContainer.removeAllViews()
        r.forEach {
            menuContainer.addView(it)
        }
    }

    /**
     * Single clip: the frame strip is shown, zoom scaling is enabled, and the strip gets the clip
     * list and the helper.
     */
    private fun handleSingleVideoClip() {
        rvCover.visibility = View.GONE
        rvFrame.visibility = View.VISIBLE

        lineCover.visibility = View.GONE
        lineFrame.visibility = View.VISIBLE

        zoomFrameLayout.setScaleEnable(true)

        rvFrame.run {
            setVideoData(videoClips)
            setVideoHelper(editHelper)
        }
    }

    /**
     * Several clips: scaling is turned off, and the cover adapter is created once and then reused
     * with the same list.
     */
    private fun handleMultipleVideoClips(context: Context) {
        coverDecoration?.clips = videoClips

        rvCover.visibility = View.VISIBLE
        rvFrame.visibility = View.GONE

        lineCover.visibility = View.VISIBLE
        lineFrame.visibility = View.GONE

        zoomFrameLayout.setScaleEnable(false)

        rvCover.listData = videoClips
        if (coverAdapter == null) {
            coverAdapter = VideoCoverAdapter(context, videoClips).apply {
                rvCover.adapter = this
            }
        }

        // Posting waits for layout, so the first cover's right edge can be measured for the popup.
        rvCover.post {
            showTransitionTips()
        }
    }

    fun refreshTips() {
        // Needs both a tips controller and a host that allows tips.
        val controller = tipsController ?: return
        if (!isTipsAllowed()) {
            return
        }
        controller.showOrNotify()
    }

    fun dismissTips() {
        tipsController?.postDismissEvent()
    }

    private fun scheduleTipsScroll(scrollView: MTHorizontalScrollView) {
        if (!isTipsAllowed()) {
            return
        }
        // Runs one second later, after the tips controller has had time to place its target.
        scrollView.postDelayed({ scrollToTipsLocation(scrollView) }, SCROLL_DELAY_TIME)
    }

    // Scrolls the menu so that the tips target gets into the middle of the screen
    private fun scrollToTipsLocation(scrollView: MTHorizontalScrollView) {
        // Only scrolls when the target lies right of centre. On a 1080px screen (half 540), a
        // target at x=900 scrolls to 360, and a target at x=400 causes no scroll.
        if (activity == null) return
        val location = tipsController?.location ?: return
        PugLog.d(logTag, "scrollShowTipsLocation-x:" + location.horizontalLocation)
        val horizontalLocation = location.horizontalLocation
        val screenHalfWidth = DensityUtils.getScreenWidth() / 2
        if (horizontalLocation > screenHalfWidth) {
            scrollView.smoothScrollTo(location.horizontalLocation - screenHalfWidth, 0)
        }
    }

    private fun showTransitionTips() {
        if (isScriptMode || hasShowTransitionTips) return
        val activity = activity ?: return

        editHelper?.resumeIfIdle()

        val helper = coverDecoration ?: return
        val previewXEnd = helper.getFirstItemRightEdge(rvCover) ?: return

        // The flag is set before the delayed show, so there is no second attempt this session even
        // if the show never happens. The preference is written only when the popup is actually
        // shown.
        hasShowTransitionTips = true

        val tips = TransitionTipsPopWindow(activity).apply {
            setClickListener {
                // When crossfade is needed at clip index 0, the transition menu opens for that
                // index; otherwise a toast says the clip is too short.
                if (TimelineMath.needsCrossfade(0, editHelper?.videoClipList2)) {
                    editHelper?.saveState = 0
                    activityHandler?.openMenuFragment("VideoEditTransition", true)
                } else {
                    this@VideoEditMainMenuFragment.showToast(R.string.meitu_app__video_edit_translation_clip_too_short)
                }
            }
        }

        rvCover.postDelayed({
            // Null-checked because the view can be gone by the time the delayed task runs.
            rvCover?.let {
                tips.showAboveAnchor(it, previewXEnd)
                PreferenceUtils.putBoolean(activity, KEY_TRANSITION_TIPS_SHOW, true)
            }
        }, FIRST_POP_DELAY_TIME)
    }

    /**
     * Recomputes the tip location after each scroll so the tip follows its button.
     */
    private fun onMenuScrolled(scrollX: Int) {
        tipsController?.updateLocationInfo()
    }

    inner class CoverClickListener(recyclerView: VideoCoverRecyclerView) :
        OnVideoCoverClickListener(recyclerView) {
        /**
         * saveState takes the tapped index before the transition menu opens, the same way the
         * popup click stores 0.
         */
        override fun onItemTap(position: Int) {
            editHelper?.run {
                saveState = position
                activityHandler?.openMenuFragment(
                    "VideoEditTransition",
                    true
                )
            }
        }

        /**
         * Tapping the current clip opens the edit menu. Any other clip seeks to the edge nearer
         * the play time, moved inward by the offset except at the outer ends. With durations 3000,
         * 5000 and 2000 ms, tapping index 1 gives start 3000 and end 8000. At time 1000, the start
         * is nearer, so the seek goes to 3000 plus the offset. At time 9500, the end is nearer, so
         * it goes to 8000 minus the offset.
         */
        override fun onChildTap(v: View, position: Int) {
            val clips = videoClips

            // Positions outside the list are ignored.
            if (position !in clips.indices) return

            val clip = clips[position]
            val helper = editHelper

            if (clip == helper?.currentClip) {
                activityHandler?.openMenuFragment("VideoEditEdit", true)
            } else {
                var clipStartTime = 0L
                for (i in 0 until position) {
                    clipStartTime += clips[i].durationMs
                }

                val clipEndTime = clipStartTime + clips[position].durationMs
                val currentTime = editHelper?.playTimer?.getTime() ?: 0L

                rvCover.run {
                    val seekTime = if (
                        abs(currentTime - clipEndTime) > abs(currentTime - clipStartTime)
                    ) {
                        if (position > 0)
                            clipStartTime + getClipDurationOffset(clips[position])
                        else clipStartTime
                    } else {
                        if (position < clips.size - 1)
                            clipEndTime - getClipDurationOffset(clips[position])
                        else clipEndTime
                    }

                    editHelper?.run {
                        seekInternal(seekTime, false)
                        resumeIfIdle()
                    }
                }
            }
        }

        /**
         * A long press stops the vibration and opens the sort and delete menu.
         */
        override fun onItemLongPress(position: Int) {
            editHelper?.resumeIfIdle()
            context?.let { ContextUtils2.cancelVibrate(it) }
            activityHandler?.openMenuFragment("VideoEditSortDelete", true)
        }
    }

    inner class FrameClickListener(recyclerView: VideoFrameRecyclerView) :
        OnFrameClickListener(recyclerView) {
        /**
         * Any single tap on the frame strip opens the edit menu and consumes the event.
         */
        override fun onSingleTap(e: MotionEvent): Boolean {
            editHelper?.resumeIfIdle()
            activityHandler?.openMenuFragment("VideoEditEdit", true)
            return true
        }

        /**
         * Returning false leaves long presses on the frame strip unhandled.
         */
        override fun onFrameLongPress(event: MotionEvent): Boolean {
            return false
        }
    }

}
