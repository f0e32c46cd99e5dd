/*
 * Reports each tab selection as a me_draft_tab event, labelled community drafts for position 0 and
 * video drafts for any other tab, including a null one.
 */
package com.renvozo.toolcollection.videoeditor

import android.support.design.widget.TabLayoutFix
import com.renvozo.analyticswrapper.EventReporter

class DraftsTabListener : TabLayoutFix.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayoutFix.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayoutFix.Tab?) {
    }

    override fun onTabSelected(tab: TabLayoutFix.Tab?) {
        EventReporter.onEvent("me_draft_tab", "分类", if (tab != null && tab.position == 0) "社区草稿" else "视频草稿")
    }

}
