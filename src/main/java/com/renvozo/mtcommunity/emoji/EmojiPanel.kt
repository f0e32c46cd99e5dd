/*
 * Panel control for show, hide, toggle, attaching a view and release, plus the callbacks.
 */
package com.renvozo.mtcommunity.emoji

import android.view.View

interface EmojiPanel : EmojiPanelCallback {
    fun show()
    fun hide()
    fun isShowing(): Boolean
    fun toggle()
    fun isEnabled(): Boolean
    fun attachView(view: View)
    fun release()
}
