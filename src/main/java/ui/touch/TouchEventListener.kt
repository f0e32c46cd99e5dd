/*
 * Callback that receives a view together with a motion event on it.
 */
package ui.touch

import android.view.MotionEvent
import android.view.View

interface TouchEventListener {
    fun onTouchEvent(view: View, event: MotionEvent)
}
