/*
 * Opens a topic either as a web page or as a native topic screen. createTopicIntent checks the
 * cached topic list in TopicStatusStore. A topic whose name matches and whose activity URL is not
 * empty gets a WebView intent for that URL; any other topic gets an intent to this activity that
 * carries the name. The exported starter always targets the native screen. onCreate finishes at
 * once when no topic name is given. Otherwise it records a statistic keyed by the name and shows a
 * TopicFragment built from the intent extras, reusing one that already exists under its tag.
 */
package com.renvozo.mtcommunity.topic

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import app.image.TopicFragment
import community2.TopicStatusStore
import notch.ActivityCallbacks

class CommunityTopicsActivity : CommunityBaseActivity(), ActivityCallbacks {

    companion object {

        fun createTopicIntent(context: Context, topicName: String): Intent {
            // A null list skips the loop, so the caller gets the native topic intent.
            val topics = TopicStatusStore.topicList
            topics?.forEach {
                // Entries are checked in order, and the first one with this name and a non-empty
                // URL wins. A same-named entry with an empty URL does not stop the search. For
                // example, topic "cats" with a URL opens the web page, while "cats" without one
                // falls through to the native screen.
                if (TextUtils.equals(topicName, it.topic_name) && !TextUtils.isEmpty(it.topic_activity_url)) {
                    val intent = Intent(context, WebviewH5Activity::class.java)
                    // Hides the status bar and the top menu of the WebView page, which loads the
                    // topic's activity URL.
                    intent.putExtra("SHOW_STATUS_BAR", false)
                    intent.putExtra("tag_key_should_show_top_menu", false)
                    intent.putExtra("EXTRA_ONLINE_HTML_FILE", it.topic_activity_url)
                    return intent

                }
            }
            val intent = Intent(context, CommunityTopicsActivity::class.java)
            intent.putExtra("KEY_TOPIC_NAME", topicName)
            return intent
        }

        @ExportedMethod
        @JvmStatic
        fun startCommunityTopicsActivity(context: Context, topicName: String?, clearTop: Boolean, showOperateDialog: Boolean) {
            val intent = Intent(context, CommunityTopicsActivity::class.java)
            intent.putExtra("KEY_TOPIC_NAME", topicName)
            intent.putExtra("KEY_SHOW_OPERATE_DIALOG", showOperateDialog)
            if (clearTop) {
                // Assignment replaces any other flags. With CLEAR_TOP, an existing instance in the
                // task is brought forward and the activities above it are removed.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val topicName = intent.getStringExtra("KEY_TOPIC_NAME")
        // The check runs before the statistic and the fragment, so a null or empty name never
        // produces a page event.
        if (TextUtils.isEmpty(topicName)) {
            finish()
            return
        }
        //统计:进入话题页面  话题名称
        PageStatisticsObserver.observe(lifecycle, "world_topic_page_$topicName") { this }

        var topicFragment: Fragment? = supportFragmentManager.findFragmentByTag("CommunityTopicFragment")
        if (topicFragment == null) {
            // The whole extras bundle becomes the fragment's arguments, so it can read
            // KEY_TOPIC_NAME and KEY_SHOW_OPERATE_DIALOG itself.
            topicFragment = Fragment.instantiate(this, TopicFragment::class.java.name, intent.extras)
        }

        supportFragmentManager
                .beginTransaction()
                .apply {
                    // If a current fragment exists, its onShowHook runs and it is hidden in the
                    // same transaction that shows the topic fragment.
                    currentFragment?.let { curr ->
                        curr.onShowHook()
                        hide(currentFragment)
                    }
                    // A newly created fragment is added to the content view; one that is already
                    // added is only shown again.
                    if (!topicFragment!!.isAdded) {
                        add(android.R.id.content, topicFragment, "CommunityTopicFragment")
                        setTransition(FragmentTransaction.TRANSIT_NONE)
                    } else {
                        show(topicFragment)
                    }
                }
                .commitAllowingStateLoss()
    }
}
