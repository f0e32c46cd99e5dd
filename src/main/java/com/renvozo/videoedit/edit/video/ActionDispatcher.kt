/*
 * Contract for running, queueing and posting actions of one type, plus setting three flags.
 */
package com.renvozo.videoedit.edit.video

interface ActionDispatcher<ACTION> {

    fun setControls(first: Boolean, second: Boolean, third: Boolean)

    fun performAction(action: ACTION)

    fun enqueueAction(action: ACTION)

    fun postAction(action: ACTION)
}
