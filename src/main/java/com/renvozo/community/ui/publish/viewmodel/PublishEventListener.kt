/*
 * Declares the callbacks the publish screen's views call: clicks on buttons, entries and toolbar
 * icons, a checked-state change, text-change hooks, and two calls that clear the input and check
 * whether it is valid.
 */
package com.renvozo.community.ui.publish.viewmodel

import android.view.View

interface PublishEventListener {
    fun onClickBackBtn(view: View)
    fun onClickPublishBtn(view: View)
    fun onClickVideo(v: View)
    fun onClickPickVideoCover(v: View)
    fun onClickTopicEntry(v: View)
    fun onClickLocationEntry(v: View)
    fun onCheckedChanged(buttonView: View, isChecked: Boolean)

    fun onClickAddVideoTagBtn(v: View)

    /**
     * Takes no view, unlike the click callbacks, so it can be called without a click event.
     */
    fun scrollLocationListToStart()

    fun onClickToolBarEmojiIcon(v: View)
    fun onClickToolBarAtIcon(v: View)

    fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int)
    fun onTextChanged2(s: CharSequence, start: Int, before: Int, count: Int)
    fun clearInput()

    fun isInputValid(): Boolean

}
