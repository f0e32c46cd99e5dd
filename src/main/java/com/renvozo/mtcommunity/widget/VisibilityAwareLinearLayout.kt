/*
 * LinearLayout that recounts its visible children after every layout pass. When the count differs
 * from the stored one, it updates the count and passes the new and previous counts to a listener.
 * Visibility changes are therefore noticed only at layout time.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

class VisibilityAwareLinearLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Counted during construction, before any children are added, so it starts at 0. The first
     * layout with visible children then reports a change from 0.
     */
    private var visibleChildCount = countVisibleChildren(this)
    var childVisibilityChangedListener: OnChildVisibilityChangedListener? = null

    companion object {
        /**
         * Counts only VISIBLE children, so INVISIBLE and GONE children are left out.
         */
        fun countVisibleChildren(group: ViewGroup): Int {
            var count = 0
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                if (child.visibility == View.VISIBLE) {
                    count++
                }
            }
            return count
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val newValue = countVisibleChildren(this)
        val oldValue = visibleChildCount
        // Only a change in the number is reported. Hiding one child while showing another before
        // the same pass goes unnoticed.
        if (oldValue != newValue) {
            visibleChildCount = newValue
            childVisibilityChangedListener?.onChildVisibilityChanged(this, visibleChildCount,
                    oldValue)
        }
    }

    interface OnChildVisibilityChangedListener {
        fun onChildVisibilityChanged(parent: ViewGroup, visibleCount: Int, previousCount: Int)
    }

}
