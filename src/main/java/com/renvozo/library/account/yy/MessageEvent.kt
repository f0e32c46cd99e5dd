/*
 * Event posted on the EventBus carrying a numeric type and a message.
 */
package com.renvozo.library.account.yy

class MessageEvent constructor(private val type: Int) {
    private var duration: Long? = -1L
    var message: String? = null
    private var dismissable: Boolean? = false

    companion object
}
