/*
 * Contract for querying soft keyboard visibility and registering an EmojiPanelCallback listener.
 */
package keyboard

import com.renvozo.mtcommunity.emoji.EmojiPanelCallback

/**
 * 软键盘操作接口
 *
 */
interface SoftKeyboardHandler {

    fun isKeyboardVisible(): Boolean

    fun setOnSoftKeyboardListener(listener: EmojiPanelCallback)
}
