package com.renvozo.mtcommunity.homepager.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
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
            val hot = HotFragment()
            childFragmentManager.beginTransaction()
                .add(R.id.moment_container, hot, TAG_HOT)
                .commitNow()
            // the tab is shown: it loads its feed once it is resumed (FeedCallback)
            hot.onLoadingChanged(true)
            hot.onRefresh3()
        } else if (current.isHidden) {
            childFragmentManager.beginTransaction().show(current).commitNow()
        }
    }

    companion object {
        private const val TAG_HOT = "HotFragment"
        private const val TAG_MOMENT = "MomentFragment"

        /** Extras of the home intent (action GO_HOME) that ask for the hot feed tab, put as a flag or as 1. */
        private val HOT_TAB_EXTRAS = arrayOf("GO_HOME_EXTRA_KEY_REDIRECT_HOT", "GO_HOME_EXTRA_KEY_REDIRECT_HOT_FROM_PUBLISH")

        /**
         * Shows the community home in the home activity's container when its intent asks for the
         * hot tab; Back takes it off again. Returns false for other intents.
         */
        @JvmStatic
        fun showForHomeIntent(activity: FragmentActivity, intent: Intent?, containerId: Int): Boolean {
            if (intent == null || HOT_TAB_EXTRAS.none { intent.hasExtra(it) }) {
                return false
            }
            val manager = activity.supportFragmentManager
            val moment = manager.findFragmentByTag(TAG_MOMENT)
            if (moment == null) {
                manager.beginTransaction().add(containerId, MomentFragment(), TAG_MOMENT)
                    .addToBackStack(TAG_MOMENT).commitAllowingStateLoss()
            } else {
                (moment as MomentFragment).checkCurrentItem()
            }
            return true
        }
    }
}
