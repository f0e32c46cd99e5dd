/*
 * Turns a tab tap into a page change: it moves the pager, then runs the fragment's page setup.
 */
package com.renvozo.videoedit.edit.menu.main

import android.support.design.widget.TabLayoutFix
import kotlinx.android.synthetic.main.fragment_menu_beauty.*

class TabSelectListener (private val adapter: BeautyPagerAdapter, private val fragment: BeautyMenuFragment): TabLayoutFix.OnTabSelectedListener {
    // Reselecting or leaving a tab does nothing.
    override fun onTabReselected(tab: TabLayoutFix.Tab?) = Unit

    override fun onTabUnselected(tab: TabLayoutFix.Tab?) = Unit

    // Positions outside the adapter's count are ignored. For a valid one, the pager moves first,
    // then onTabPositionChanged and selectViewPage run with the same index.
    override fun onTabSelected(tab: TabLayoutFix.Tab?) {
        tab?.position?.let {
            if (it >= 0 && it < adapter.count) {
                fragment.viewPager.currentItem = it
                fragment.onTabPositionChanged(it)
                fragment.selectViewPage(it)
            }
        }
    }
}
