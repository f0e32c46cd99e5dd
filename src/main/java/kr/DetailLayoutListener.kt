package kr

import android.view.View

/**
 * What the community home tips need from the home screen that hosts them: the view the tip
 * points at (null while it isn't laid out) and the index of the tab being shown.
 */
interface DetailLayoutListener {
    fun getTipsAnchor(): View?

    fun getCurrentTabIndex(): Int
}
