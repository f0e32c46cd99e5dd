/*
 * Lets the view model read the chat type and trigger a reload.
 */
package com.renvozo.mtcommunity.privatechat.activity.mvvm

interface PickFriendView {

    fun getChatType(): Int

    fun reloadAfterLogin()
}
