/*
 * Base activity that sends delete-key presses to an emoji input field when one is on screen, runs
 * a data-init hook after creation, and adds or shows fragments.
 */
package com.renvozo.mtcommunity.common.base

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.fragment.app.Fragment

import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.emoji.widget.EmojiEditText

open class CommunityBaseActivity : CommonCommunityBaseActivity() {

    //按下删除键时，交给表情输入框处理
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are checked; with no view under that id, or one that is not an
        // EmojiEditText, the event takes the normal path.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val editText = findViewById<View>(R.id.editEmojiContent)
            if (editText is EmojiEditText) {
                // Delete goes straight to the emoji field only while it shows the soft keyboard on
                // focus; any other key falls through to super.
                if (editText.showSoftInputOnFocus && event.keyCode == KeyEvent.KEYCODE_DEL) {
                    return editText.dispatchKeyEvent(event)
                }
                return super.dispatchKeyEvent(event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate; the Boolean it returns is not read here.
        shouldInitData()
    }

    protected open fun shouldInitData(): Boolean {
        return true
    }

    /**
     * Puts the fragment into the container under the tag, or shows it when the manager already
     * holds it (after recreation). A null fragment is ignored.
     */
    fun addFragment(containerId: Int, fragment: Fragment?, tag: String) {
        fragment ?: return
        val transaction = supportFragmentManager.beginTransaction()
        if (fragment.isAdded) {
            transaction.show(fragment)
        } else {
            transaction.add(containerId, fragment, tag)
        }
        // commitAllowingStateLoss lets the transaction run even after the activity state is saved,
        // but then the change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss()
    }
}
