/*
 * Defines what a menu host screen provides to its menu fragments: access to its layout views,
 * opening and looking up menu fragments, timeline and playback control, and cancel and confirm
 * actions.
 */
package com.renvozo.videoedit.edit.menu.main

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.widget.VideoContainerLayout
import com.renvozo.videoedit.edit.widget.VideoStickerLayerView

interface TemplateMenuHost {

    fun getRootLayout(): ViewGroup

    fun getContainerLayout(): FrameLayout

    fun getTitleView(): TextView

    fun getTopBarView(): View

    fun getOverlayView(): View

    fun getVideoContainer(): VideoContainerLayout

    fun getStickerLayerView(): VideoStickerLayerView

    fun getMainView(): View

    /** The view the video shows in (the canvas menu sizes it to the canvas ratio). */
    fun getVideoViewContainer(): View

    fun getConfirmView(): View

    fun getCurrentMenu(): AbsMenuFragment?

    fun setTimelineHeight(height: Int)

    /**
     * Both open methods return a nullable fragment, so callers must handle a null result.
     */
    fun openMenuFragment(function: String?, addToStack: Boolean): AbsMenuFragment?

    fun openSubMenu(function: String?, addToStack: Boolean, tag: String?): AbsMenuFragment?

    fun findMenuFragment(tag: String?): AbsMenuFragment?

    fun showPreview()

    fun restoreState()

    fun clearSelection()

    fun setTitle(@StringRes title: Int)

    fun refreshTimeline()

    fun clearTemplates()

    /**
     * Callers use this to turn playback on or off from within a menu.
     */
    fun setPlaybackEnabled(enabled: Boolean)

    fun onCancel()

    fun onConfirm()

}
