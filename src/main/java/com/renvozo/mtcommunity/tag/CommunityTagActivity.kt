/*
 * Shows one tag's page by hosting a TagFragment in the window content area, built from the TagBean
 * that createIntent puts in the intent. onCreate reuses a fragment already restored under its tag
 * instead of adding a second copy. It hides the base class's current fragment, if there is one, in
 * the same transaction.
 */
package com.renvozo.mtcommunity.tag

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.FragmentTransaction
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.TagBean
import notch.ActivityCallbacks
import tag.ui.TagFragment

class CommunityTagActivity : CommunityBaseActivity(), ActivityCallbacks {
    companion object {
        fun createIntent(context: Context, tagBean: TagBean): Intent {
            val intent = Intent(context, CommunityTagActivity::class.java)
            intent.putExtra("KEY_TAG_BEAN", tagBean as Parcelable)
            return intent
        }
    }

    private var topicFragment: TagFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PageStatisticsObserver.observe(lifecycle, "world_tag") { this@CommunityTagActivity }
        val tag: TagBean? = intent.getParcelableExtra("KEY_TAG_BEAN")
        if (tag == null) {
            finish()
        }
        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is found here and shown rather than added again.
        topicFragment = fragmentManager.findFragmentByTag("CommunityTopicFragment") as TagFragment?
        if (topicFragment == null) {
            topicFragment = TagFragment.createInstance(tag)
        }
        val transaction = fragmentManager.beginTransaction()
        // If the base class reports a current fragment, its onShowHook runs before it is hidden in
        // this transaction.
        if (currentFragment != null) {
            currentFragment!!.onShowHook()
            transaction.hide(currentFragment!!)
        }
        if (!topicFragment!!.isAdded) {
            transaction.add(android.R.id.content, topicFragment!!, "CommunityTopicFragment")
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        } else {
            transaction.show(topicFragment!!)
        }
        // Committing allowing state loss does not throw if state was already saved; in that case
        // the change may not survive a restore.
        transaction.commitAllowingStateLoss()
    }
}
