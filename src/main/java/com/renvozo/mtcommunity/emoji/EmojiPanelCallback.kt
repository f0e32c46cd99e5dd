/*
 * Callbacks for section selection and change, dismissal and height changes.
 */
package com.renvozo.mtcommunity.emoji

interface EmojiPanelCallback {
    fun onSectionSelected(type: Int)
    fun onSectionChanged(type: Int)
    fun onDismiss()
    fun onHeightChanged(height: Int)
}
