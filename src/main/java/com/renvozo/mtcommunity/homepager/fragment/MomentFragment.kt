package com.renvozo.mtcommunity.homepager.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.community.hot.AttentionFragment
import app.community.hot.HotFragment
import app.launch.HomeStyleHelper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.homepager.message.TabMessageFragment

/**
 * The community home page: holds the hot feed, the follow tab or the message tab as its child. The hot feed calls
 * [checkCurrentItem] after each load so that the home keeps its tab attached and shown.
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
     * Adds the current tab (the hot feed, or the follow tab or the messages when the home intent asked for them)
     * when it is missing (first show, a tab switch, or lost with the state) and shows it when it
     * was hidden. Does nothing once the state is saved.
     */
    fun checkCurrentItem() {
        if (!isAdded || childFragmentManager.isStateSaved) {
            return
        }
        val tag = arguments?.getString(ARG_TAB) ?: TAG_HOT
        val current = childFragmentManager.findFragmentByTag(tag)
        if (current == null) {
            val tab = when (tag) {
                TAG_MESSAGE -> TabMessageFragment()
                TAG_ATTENTION -> AttentionFragment.newInstance(HomeStyleHelper.shouldUseNewHomePage())
                else -> HotFragment()
            }
            childFragmentManager.beginTransaction()
                .replace(R.id.moment_container, tab, tag)
                .commitNow()
            if (tab is HotFragment) {
                // the tab is shown: it loads its feed once it is resumed (FeedCallback)
                tab.onLoadingChanged(true)
                tab.onRefresh3()
            }
            if (tab is AttentionFragment) {
                // the follow tab is seen while it is resumed: it loads its feeds then
                tab.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME || event == Lifecycle.Event.ON_PAUSE) {
                        tab.setUserVisible(event == Lifecycle.Event.ON_RESUME)
                    }
                })
            }
        } else if (current.isHidden) {
            childFragmentManager.beginTransaction().show(current).commitNow()
        }
    }

    companion object {
        private const val TAG_HOT = "HotFragment"
        private const val TAG_MESSAGE = "TabMessageFragment"
        private const val TAG_ATTENTION = "AttentionFragment"
        private const val TAG_MOMENT = "MomentFragment"
        private const val ARG_TAB = "tab"

        /** Extras of the home intent (action GO_HOME) that ask for the hot feed tab, put as a flag or as 1. */
        private val HOT_TAB_EXTRAS = arrayOf("GO_HOME_EXTRA_KEY_REDIRECT_HOT", "GO_HOME_EXTRA_KEY_REDIRECT_HOT_FROM_PUBLISH")
        private const val MESSAGE_TAB_EXTRA = "GO_HOME_EXTRA_KEY_REDIRECT_MESSAGE_TAB"
        /** Extras that ask for the follow tab: the tab itself, or a refresh of the home's follow module. */
        private val ATTENTION_TAB_EXTRAS = arrayOf("GO_HOME_EXTRA_KEY_REDIRECT_ATTENTION", "COMMUNITY_HOME_EXTRA_REFRESH_TYPE")

        /**
         * Shows the community page in the home activity's container on the tab the home intent
         * asks for (hot feed, follow tab or messages); Back takes it off again. Returns false for other
         * intents.
         */
        @JvmStatic
        fun showForHomeIntent(activity: FragmentActivity, intent: Intent?, containerId: Int): Boolean {
            val tab = when {
                intent == null -> return false
                HOT_TAB_EXTRAS.any { intent.hasExtra(it) } -> TAG_HOT
                intent.hasExtra(MESSAGE_TAB_EXTRA) -> TAG_MESSAGE
                ATTENTION_TAB_EXTRAS.any { intent.hasExtra(it) } -> TAG_ATTENTION
                else -> return false
            }
            val manager = activity.supportFragmentManager
            val moment = manager.findFragmentByTag(TAG_MOMENT) as MomentFragment?
            if (moment == null) {
                val page = MomentFragment()
                page.arguments = Bundle().apply { putString(ARG_TAB, tab) }
                manager.beginTransaction().add(containerId, page, TAG_MOMENT)
                    .addToBackStack(TAG_MOMENT).commitAllowingStateLoss()
            } else {
                moment.requireArguments().putString(ARG_TAB, tab)
                moment.checkCurrentItem()
            }
            return true
        }
    }
}
