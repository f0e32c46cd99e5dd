/*
 * Base for editing menus that the host shows and hides as fragments. Showing a menu
 * (onViewCreated, or onHiddenChanged(false)) runs onPageEnter: it takes a deep copy of the video
 * data as functionBackup, runs the enter hooks, starts page tracking and sets the timeline height.
 * Hiding it, or destroying its view while shown, runs onPageExit. needsRestore and keepDataOnShow
 * each change a single exit or entry and then reset. editHelper and activityHandler are injected,
 * and applyVideoData restores functionBackup through the helper.
 */
package com.renvozo.videoedit.edit.menu

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.util.RomUtils
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.menu.main.TemplateMenuHost
import com.renvozo.videoedit.edit.video.VideoEditHelper
import toast.ToastUtil

abstract class AbsMenuFragment : Fragment(), View.OnClickListener {
    private var _editHelper: VideoEditHelper? = null
    protected val editHelper: VideoEditHelper?
        get() = _editHelper

    open fun setEditHelper(value: VideoEditHelper?) {
        // If the view already exists, onViewReady runs now; otherwise onViewCreated runs it later.
        _editHelper = value
        if (view != null) {
            onViewReady()
        }
    }

    private var _activityHandler: TemplateMenuHost? = null
    protected val activityHandler: TemplateMenuHost?
        get() = _activityHandler

    fun setActivityHandler(IActivityHandler: TemplateMenuHost) {
        _activityHandler = IActivityHandler
    }

    /**
     * 置为 true 时，下次退出不上报页面退出，退出后复位
     */
    var needsRestore = false

    /**
     * 置为 true 时，下次进入保留原有数据备份且不上报页面进入，进入后复位
     */
    var keepDataOnShow = false

    /**
     * Set only on entry and kept across entries when keepDataOnShow is set. It is null when there
     * is no helper or video data.
     */
    protected var functionBackup: VideoData? = null
        private set

    /** 返回时要打开的菜单，打开后清空 */
    var pendingFunction: String? = null

    /** The menu's name in the log. */
    protected val logTag: String
        get() = javaClass.simpleName

    protected val disabledColor by lazy {
        Color.parseColor("#565454")
    }

    abstract fun getLayoutResId(): Int

    abstract fun getFunctionTag(): String

    fun getFunctionName(): String = getFunctionTag()

    /**
     * A null or empty key turns page tracking off for both entry and exit.
     */
    protected open fun getReportKey(): String? = null

    /** Drops the views a menu keeps found by id (a menu with such a cache empties it). */
    open fun clearCache() {}

    /**
     * Passed to setTimelineHeight on every entry.
     */
    open fun getStatusType(): Int = 0

    private fun onPageExit() {
        // The order is: both exit hooks first, then tracking (skipped when restoring), then the
        // flag resets.
        onPrepareExit()
        onExitWithState(needsRestore)
        if (!needsRestore) {
            reportPageExit()
        }
        needsRestore = false
    }

    private fun onPageEnter() {
        if (!keepDataOnShow) {
            functionBackup = editHelper?.videoData?.deepCopy()
        }
        onPrepareEnter()
        onEnterWithState(keepDataOnShow)
        if (!keepDataOnShow) {
            reportPageEnter()
        }
        // Runs on every entry, including those that keep data.
        activityHandler?.setTimelineHeight(getStatusType())
        keepDataOnShow = false
    }

    open fun onPrepareExit() {}

    open fun onExitWithState(needsData: Boolean) {}

    open fun onPrepareEnter() {}

    open fun onEnterWithState(keepData: Boolean) {}

    open fun onReleaseResources() {}

    private fun reportPageEnter() {
        val tag = getReportKey()
        if (!TextUtils.isEmpty(tag)) {
            PageTracker.getInstance().startPageTrack(activity, 0, tag, tag, arrayListOf())
        }
    }

    private fun reportPageExit() {
        val tag = getReportKey()
        if (!TextUtils.isEmpty(tag)) {
            PageTracker.getInstance().stopPageTrack(activity, tag, arrayListOf())
        }
    }

    open fun onBackPressed(): Boolean {
        // A pending menu takes the back press: it is cleared before opening so a second back press
        // does not reopen it.
        if (!TextUtils.isEmpty(pendingFunction)) {
            val function = pendingFunction!!
            pendingFunction = null
            activityHandler?.openMenuFragment(function, true)
            return true
        }
        return false
    }

    open fun onSecondaryBackPressed(): Boolean {
        // Same as onBackPressed.
        if (!TextUtils.isEmpty(pendingFunction)) {
            val function = pendingFunction!!
            pendingFunction = null
            activityHandler?.openMenuFragment(function, true)
            return true
        }
        return false
    }

    protected fun applyVideoData(playTime: Long, withLoop: Boolean) {
        // Does nothing without a backup or a helper.
        val data = functionBackup ?: return
        val videoEditHelper = editHelper ?: return
        videoEditHelper.applyVideoDataWithLoop(data, playTime, withLoop)
    }

    protected fun applyCurrentPosition(loop: Boolean) {
        val helper = editHelper ?: return
        // Restores the backup at the helper's current playTime.
        applyVideoData(helper.playTime, loop)
    }

    protected fun setIconEnabled(icon: ImageView, flag: Boolean) {
        // Returning early skips reapplying the same filter.
        if (icon.isEnabled == flag) return
        icon.isEnabled = flag
        if (flag) {
            icon.setColorFilter(Color.WHITE)
        } else {
            icon.setColorFilter(disabledColor)
        }
    }

    open fun onViewReady() {}

    /** The host's timeline changed (refreshTimeline): the menu shows it again. */
    open fun onMenuRefresh() {
        onViewReady()
    }

    /** The colour of a menu's selected controls. */
    protected fun getHighlightColor(): Int = ContextCompat.getColor(requireContext(), R.color.colorSelected)

    /** Tells what an undo or redo just did. */
    protected fun showUndoRedoTip(@StringRes stringId: Int) {
        showToast(stringId)
    }

    protected fun showStringToast(@StringRes stringId: Int) {
        ToastUtil.showResToast(stringId)
    }


    protected fun showToast(@StringRes stringId: Int) {
        // Fragment.getString needs an attached context, so without one the toast is skipped.
        if (context != null) {
            RomUtils.createToast(BaseApplication.getApplication()).setText(R.id.tv_content_default, getString(stringId))
                .setGravity(Gravity.CENTER).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // A hidden menu already ran onPageExit when it was hidden, so only a shown one exits here.
        if (!isHidden) {
            onPageExit()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            onPageExit()
        } else {
            onPageEnter()
        }
        // onPageEnter runs before onViewReady, so the backup exists when the view refreshes.
        if (!hidden && view != null) {
            onViewReady()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onPageEnter()
        onViewReady()
    }

    fun lerp(start: Float, stop: Float, fraction: Float): Float {
        // Linear interpolation: lerp(10, 20, 0.25) = 12.5; fractions outside 0..1 extrapolate.
        return start + fraction * (stop - start)
    }

}
