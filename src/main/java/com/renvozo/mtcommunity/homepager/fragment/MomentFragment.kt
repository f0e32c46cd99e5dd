package com.renvozo.mtcommunity.homepager.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.community.hot.HotFragment
import com.renvozo.mtcommunity.R

/**
 * The community home page: holds the hot feed as its child. The hot feed calls
 * [checkCurrentItem] after each load so that the home keeps its feed attached and shown.
 */
class MomentFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_moment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkCurrentItem()
    }

    /**
     * Adds the hot feed when it is missing (first show, or lost with the state) and shows it when
     * it was hidden. Does nothing once the state is saved.
     */
    fun checkCurrentItem() {
        if (!isAdded || childFragmentManager.isStateSaved) {
            return
        }
        val current = childFragmentManager.findFragmentByTag(TAG_HOT)
        if (current == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.moment_container, HotFragment(), TAG_HOT)
                .commitNow()
        } else if (current.isHidden) {
            childFragmentManager.beginTransaction().show(current).commitNow()
        }
    }

    companion object {
        private const val TAG_HOT = "HotFragment"
    }
}
