package com.renvozo.mtcommunity.homepager.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renvozo.mtcommunity.R
import friendsmessage.FriendsMessageFragment

/**
 * The message tab of the community page: holds the friends' messages, which load as soon as they
 * are created. [isInitialized] tells the child that the tab is set up (its page tracking starts
 * on resume only then).
 */
class TabMessageFragment : Fragment() {

    var isInitialized = false
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_tab_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isInitialized = true
        if (childFragmentManager.findFragmentByTag(TAG_FRIENDS) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.tab_message_container, FriendsMessageFragment.newInstance(true), TAG_FRIENDS)
                .commitNow()
        }
    }

    companion object {
        private const val TAG_FRIENDS = "FriendsMessageFragment"
    }
}
