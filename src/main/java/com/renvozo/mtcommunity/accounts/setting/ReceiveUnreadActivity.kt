/*
 * Hosts a single ReceiveFragment in a container built in code, with the list type read from the
 * launch intent. The companion's start helpers build that intent and may add a back intent, which
 * finish launches as the page closes.
 */
package com.renvozo.mtcommunity.accounts.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renvozo.mtcommunity.R
import android.widget.FrameLayout
import app.receive.ReceiveFragment
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity

/**
 * One list of unread messages (likes 3, comments 4, fans 5, mentions 6) in a page of its own.
 * Opened from a push or a link, it goes to the given back intent (the home) when it closes.
 */
class ReceiveUnreadActivity : CommunityBaseActivity() {

    companion object {
        private const val KEY_TYPE = "KEY_RECEIVE_TYPE"
        private const val KEY_BACK_INTENT = "KEY_BACK_INTENT"

        @JvmStatic
        fun start(activity: Activity, type: Int) {
            startWithBackIntent(activity, null, type)
        }

        @JvmStatic
        fun startWithBackIntent(activity: Activity, backIntent: Intent?, type: Int) {
            val intent = Intent(activity, ReceiveUnreadActivity::class.java)
            intent.putExtra(KEY_TYPE, type)
            if (backIntent != null) {
                // Added only when given, so finish reads null and just closes.
                intent.putExtra(KEY_BACK_INTENT, backIntent)
            }
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        // A fixed id lets the fragment manager find the container again after the activity is
        // recreated.
        container.id = R.id.community_receive_unread_container
        setContentView(container)
        // After recreation the fragment manager restores the fragment itself; replacing it again
        // would drop the restored one and its state.
        if (savedInstanceState == null) {
            // 3 is used when the intent carries no type.
            val type = intent.getIntExtra(KEY_TYPE, 3)
            supportFragmentManager.beginTransaction()
                .replace(container.id, ReceiveFragment.newInstance(type), ReceiveFragment.tag)
                .commit()
        }
    }

    override fun finish() {
        val backIntent = intent.getParcelableExtra<Intent>(KEY_BACK_INTENT)
        if (backIntent != null) {
            // Started before super.finish, so the back target opens as this page closes.
            startActivity(backIntent)
        }
        super.finish()
    }
}
