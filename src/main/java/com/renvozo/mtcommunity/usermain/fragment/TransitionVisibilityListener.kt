/*
 * Makes the given view visible when a transition ends; the other callbacks do nothing, so a
 * cancelled transition leaves the view as it was.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.transition.Transition
import android.view.View

internal class TransitionVisibilityListener(private val targetView: View) : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) {
        targetView.visibility = View.VISIBLE
    }

    override fun onTransitionCancel(transition: Transition) {

    }

    override fun onTransitionPause(transition: Transition) {

    }

    override fun onTransitionResume(transition: Transition) {

    }

    override fun onTransitionStart(transition: Transition) {

    }
}
