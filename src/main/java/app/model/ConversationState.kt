/*
 * Mutable per-conversation state: the conversation bean, a muted flag and a pinned flag written
 * through setPinned.
 */
package app.model

import com.renvozo.mtcommunity.common.bean.ConversationBean

class ConversationState {
    var conversation: ConversationBean? = null
    var muted = false
    private var pinned = false

    fun setPinned(pinned: Boolean) {
        this.pinned = pinned
    }
}
