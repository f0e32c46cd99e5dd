/*
 * Pager adapter that serves a fixed array of fragments, with titles taken from the same index, so
 * titles must be at least as long as fragments. Returning POSITION_NONE from getItemPosition makes
 * every data-set change rebuild all pages.
 */
package com.renvozo.toolcollection.videoeditor

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class DraftsPagerAdapter(
    private val fragments: Array<Fragment>,
    private val titles: Array<String>,
    manager: FragmentManager
) : FragmentStatePagerAdapter(
    manager
) {
    override fun getCount(): Int = fragments.size
    override fun getItem(position: Int): Fragment = fragments[position]
    override fun getPageTitle(position: Int): CharSequence = titles[position]

    /**
     * 是否重新创建新的Fragment
     */
    override fun getItemPosition(obj: Any): Int = POSITION_NONE
}
