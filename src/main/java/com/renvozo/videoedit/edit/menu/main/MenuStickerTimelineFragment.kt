package com.renvozo.videoedit.edit.menu.main

import android.view.View
import com.renvozo.library.application.BaseApplication
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.menu.AbsMenuFragment

/**
 * The sticker and text timeline menu, as far as its callers use it: the tab it opens on (chosen
 * before it opens) and the AR-sticker dot. Its own screen is not in this build (see README).
 */
class MenuStickerTimelineFragment : AbsMenuFragment() {

    companion object companion {
        /** "Word" or "Sticker": the tab the menu opens on. */
        private var tab: String? = null

        /** The redirect that opened the menu ("RedirectToSticker": straight to a sticker); none opens it here. */
        val redirectTarget: String? = null

        fun getSelectTab(): String? = tab

        fun setSelectTab(tab: String) {
            this.tab = tab
        }
    }

    /** Whether the AR-sticker tab shows its new-feature dot. */
    var isArPointShown = false
        private set

    fun setShowArPoint() {
        isArPointShown = true
    }

    override fun getFunctionTag(): String = "VideoEditStickerTimeline"

    override fun getLayoutResId(): Int =
        BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)

    override fun onClick(v: View) {}
}
