/*
 * Feeds the beauty pager the child pages held in BeautyMenuFragment's list. It reads that list on
 * every call, so the count and the items follow it.
 */
package com.renvozo.videoedit.edit.menu.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

class BeautyPagerAdapter(fragment: BeautyMenuFragment, fragmentManager: FragmentManager): FragmentStatePagerAdapter(
        fragmentManager
) {
    private val beautyFragment = fragment

    override fun getItem(position: Int): Fragment {
        // Casts the list entry to Fragment; position must lie within the list.
        return beautyFragment.getBeautyMenus()[position] as Fragment
    }

    override fun getCount() = beautyFragment.getBeautyMenus().size

    /**
     * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged instead of
     * keeping the old fragments.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
