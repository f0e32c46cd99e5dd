/*
 * Screen with two draft tabs, posts and videos, shown in a view pager that is linked to a tab
 * layout whose selections are reported as events. On first creation, tracked by a preference flag
 * that is set at once, it shows a tips pop-up from a task posted to the toolbar. Dismissing the
 * pop-up asks the posts fragment to show a toast. Views are looked up through findCachedView,
 * which keeps findViewById results per id.
 */
package com.renvozo.toolcollection.videoeditor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayoutFix
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import album.DraftFragment
import app.prefs.PreferenceUtils
import com.renvozo.community.album.util.StatusBarUtils
import app.window.WindowInsetsUtils
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.community.ui.publish.draft.DraftListFragment
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.videoedit.album.DraftTipsPopWindow

class DraftsActivity : CommunityBaseActivity() {

	companion object {
		@JvmStatic
		fun start(activity: Activity?) {
			// A null activity is ignored instead of throwing.
			if (activity == null) return
			activity.startActivity(Intent(activity, DraftsActivity::class.java))
		}
	}

	private var fragments: Array<Fragment>? = null
	private val viewCache = LinkedHashMap<Int, View>()
	private val videoTipsShown by lazy {
		PreferenceUtils.getBoolean(this, "sp_key_draft_activity_video_tips_show", false)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		StatusBarUtils.setFullScreenLayout(this)
		setContentView(R.layout.community_activity_drafts)
		PageStatisticsObserver.observe(
			lifecycle,
			"world_draft_page"
		) { this }
		initView()
		if (!videoTipsShown) {
			// The flag is written before the pop-up is shown, so the tips are not offered again on
			// later creations even if this screen closes before they appear.
			PreferenceUtils.putBoolean(this, "sp_key_draft_activity_video_tips_show", true)
			findCachedView(R.id.toolBar)?.post {
				val tipsPopWindow = DraftTipsPopWindow(
					this,
					true,
					findCachedView(R.id.v_tips_cover)
				)
				tipsPopWindow.setOnDismissListener {
					tipsPopWindow.hideTips()
					(fragments?.get(0) as? DraftListFragment)?.showDraftTipToast()
				}
				val toolBar = findCachedView(R.id.toolBar)!!
				tipsPopWindow.showAt(toolBar)
			}
		}
	}

	private fun initView() {
		val toolBar = findCachedView(R.id.toolBar) as ViewGroup
		WindowInsetsUtils.adjustForStatusBar(toolBar)
		findViewById<View>(R.id.btn_toolbar_right_navi).visibility = View.GONE
		findViewById<View>(R.id.btn_back).setOnClickListener {
			finish()
		}
		val fragments = arrayOf(DraftListFragment(), DraftFragment.newInstance(false, true, "我页面草稿箱"))
		val titles = arrayOf(getString(R.string.community_drafts_tab_posts), getString(R.string.community_drafts_tab_videos))
		(findCachedView(R.id.viewPager) as ViewPager).adapter = DraftsPagerAdapter(
			fragments,
			titles,
			supportFragmentManager
		)
		(findCachedView(R.id.tabLayout) as TabLayoutFix).setupWithViewPager(findCachedView(R.id.viewPager) as ViewPager)
		(findCachedView(R.id.tabLayout) as TabLayoutFix).addOnTabSelectedListener(DraftsTabListener())
		// The dismiss handler reads index 0 of this array as the posts fragment.
		this.fragments = fragments
	}

	/** Looks a view up by id once and keeps it for later calls. */
	fun findCachedView(id: Int): View? {
		var view = viewCache[id]
		// Misses, including ids absent from the layout, are not cached, so they are looked up
		// again on every call.
		if (view == null) {
			view = findViewById(id)
			if (view != null) {
				viewCache[id] = view
			}
		}
		return view
	}
}
