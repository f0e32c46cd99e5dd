/*
 * Shows the entry fragment inside the container activity.
 */
package com.renvozo.community.album.ui.entry

import android.os.Bundle
import com.renvozo.community.album.ui.base.MelveBexContainerActivity
import com.renvozo.community.album.util.StatusBarUtils

/**
 * Private album entry activity.
 */
class MelveBexEntryActivity : MelveBexContainerActivity<MelveBexEntryFragment>() {

    override fun createContentFragment(): MelveBexEntryFragment {
        return MelveBexEntryFragment.newInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both status bar calls run after super.onCreate, and the light setting is applied last.
        StatusBarUtils.setDarkStatusBar(this, null)
        StatusBarUtils.setLightStatusBar(this, null)
    }
}
