/*
 * Shows LocationFeedFragment for a location name taken from the intent, under a full-screen layout
 * with space reserved for the toolbar. Back presses go first to DetailViewPagerFragment. onCreate
 * finds or creates the fragment, hides the base class's current fragment, and adds or shows its
 * own in one transaction. The toolbar is wired last, once the location name is known.
 */
package com.renvozo.mtcommunity.landmark.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import app.landmark2.LocationFeedFragment
import click.SingleClickListener
import app.window.StatusBarUtils2
import app.window.WindowInsetsUtils
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.detail.DetailViewPagerFragment

class LocationFeedsActivity: CommunityBaseActivity() {

	companion object LocationFeedsLauncher {
		private const val TAG_FRAGMENT_LANDMARK_FEEDS = "LocationFeedsFragment"

		/**
		 * The name is read back under the same key in onCreate.
		 */
		fun createIntent(activity: Activity, locationName: String): Intent {
			val intent = Intent(activity, LocationFeedsActivity::class.java)
			intent.putExtra("KEY_LOCATION_NAME", locationName)
			return intent
		}
	}

	private var fragment: LocationFeedFragment? = null
	private var locationName: String? = null

	private fun setupToolbar() {
		// Tapping the bar reads fragment at tap time, so it scrolls whichever fragment is held
		// then.
		findViewById<ViewGroup>(R.id.top_bar).setOnClickListener(object : SingleClickListener() {
			override fun onSingleClick(v: View) {
				fragment?.scrollToTop()
			}
		})

		findViewById<TextView>(R.id.tv_toolbar_title).text = locationName
		// GONE here, so the button takes up no space.
		findViewById<View>(R.id.btn_toolbar_right_navi).visibility = View.GONE
		findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressed() }
	}

	override fun onBackPressed() {
		// If the detail pager consumes the back press, the activity stays open.
		if (DetailViewPagerFragment.handleBackPressed(this)) {
			return
		}
		super.onBackPressed()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The full-screen layout is set before the content view, and the top bar is then given
		// toolbar spacing.
		StatusBarUtils2.setFullScreenLayout(this)
		setContentView(R.layout.community_activity_location_feeds)
		WindowInsetsUtils.setToolbarSpace(findViewById(R.id.top_bar))

		PageStatisticsObserver.observe(lifecycle, "world_positionpage") { this }
		locationName = intent.getStringExtra("KEY_LOCATION_NAME")

		// On a new instance this field is still null, so this only picks up a fragment the manager
		// restored under the tag.
		if (fragment == null) {
			fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_LANDMARK_FEEDS) as LocationFeedFragment?
		}
		if (fragment == null) {
			// A missing name becomes an empty string, so the factory always gets a non-null value.
			fragment = LocationFeedFragment.newInstance(locationName ?: "")
		}

		val transaction = supportFragmentManager.beginTransaction()
		// The base class's current fragment gets its hook call and is then hidden in the same
		// transaction.
		currentFragment?.let {
			it.onShowHook()
			transaction.hide(it)
		}
		fragment?.let {
			// A restored fragment is already added, so it is only shown; a new one is added under
			// the tag.
			if (!it.isAdded) {
				transaction.add(R.id.comment_container, it, TAG_FRAGMENT_LANDMARK_FEEDS)
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
			} else {
				transaction.show(it)
			}
		}
		// This commits even if state has already been saved, accepting that the change may be
		// lost.
		transaction.commitAllowingStateLoss()
		// This runs after locationName is read, so the title gets the name.
		setupToolbar()
	}
}
