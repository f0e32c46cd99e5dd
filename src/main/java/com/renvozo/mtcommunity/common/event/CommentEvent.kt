/*
 * Describes a comment change as a type code, with an optional comment or reply attached.
 */
package com.renvozo.mtcommunity.common.event

import androidx.annotation.Keep

import com.renvozo.mtcommunity.common.bean.CommentBean
import com.renvozo.mtcommunity.common.bean.ReplyBean

@Keep
class CommentEvent(var type: Int) {
    /**
     * Both beans start null and are filled in after construction.
     */
    var commentBean: CommentBean? = null
    var replyBean: ReplyBean? = null

    /**
     * The companion shares the class's name, and its getters expose the private codes 1, 2 and 3
     * for created, deleted and liked.
     */
    companion object CommentEvent {

        val commentCreated: Int
            get() = COMMENT_CREATED

        private const val COMMENT_CREATED = 0x1

        val commentDeleted: Int
            get() = COMMENT_DELETED

        private const val COMMENT_DELETED = 0x2

        val commentLike: Int
            get() = COMMENT_LIKE

        private const val COMMENT_LIKE = 0x3

    }
}
