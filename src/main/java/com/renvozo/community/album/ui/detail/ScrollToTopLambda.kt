/*
 * When run, scrolls the detail fragment's recycler view to its first position. The fragment's view
 * must exist, because the non-null cast fails otherwise.
 */
package com.renvozo.community.album.ui.detail

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.R

internal class ScrollToTopLambda(private val fragment: MelveBexDetailFragment) :
    (FragmentActivity) -> Unit {

    override fun invoke(it: FragmentActivity) {
        (fragment.findCachedView(R.id.melveBexRecyclerView) as RecyclerView).layoutManager?.scrollToPosition(
            0
        )
    }
}
