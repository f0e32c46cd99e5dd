/*
 * Shows a detail guide screen: on creation it stores HAD_SHOW as true, and any tap on the content
 * view closes it with no transition animation.
 */
package com.renvozo.mtcommunity.homepager.guide

import android.os.Bundle
import android.view.View
import app.prefs.PreferenceUtils
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity

class DetailGuildActivity : CommunityBaseActivity() {
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.community_activity_detail_guild)
        // 置为已经显示过的状态
        PreferenceUtils.putBoolean3(this, "HAD_SHOW", true)
        // The whole content area acts as the close button.
        findViewById<View>(android.R.id.content).setOnClickListener {
            finish()
            overridePendingTransition(0, 0)
        }
    }

    companion object
}
