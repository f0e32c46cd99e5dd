/*
 * Hosts UserLandmarkFragment for a city uid and a user uid read from intent extras. It shares the
 * city landmark layout and toolbar setup: the title is formatted with the city name, back
 * finishes, and the right button is hidden. A new fragment is added only on a fresh start; after
 * recreation the restored one is found by tag.
 */
package com.renvozo.mtcommunity.landmark.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import app.landmark2.UserLandmarkFragment
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity

class CommunityUserCityLandmarkActivity : CommunityBaseActivity(), View.OnClickListener {
	/**
	 * These are the extra keys callers must use. Missing uids read as 0, and a missing name reads
	 * as null.
	 */
	companion object {
		const val ARG_CITY_UID = "city_uid"
		const val ARG_CITY_NAME = "city_name"
		const val ARG_USER_UID = "user_uid"
	}

	private var cityUid: Long = 0
	private var cityName: String? = null
	private var userUid: Long = 0
	private var topBar: ViewGroup? = null
	private var fragment: UserLandmarkFragment? = null

	private fun bindToolbar(listener: View.OnClickListener, topbar: ViewGroup, city_name: String?) {
		val topBarTittle: TextView = topbar.findViewById(R.id.tv_toolbar_title)
		// The cast requires the listener to be a Context; the activity passes itself.
		topBarTittle.text = (listener as Context).getString(
			R.string.community_city_landmark_str,
			city_name
		)
		topbar.findViewById<ImageButton>(R.id.btn_back).setOnClickListener(listener)
		topbar.findViewById<ImageButton>(R.id.btn_toolbar_right_navi).visibility = View.INVISIBLE
	}

	override fun onClick(v: View) {
		// Rapid repeat taps are ignored before finishing.
		if (RapidActionGuard.isRapidTap()) return
		finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.community_activity_city_landmark)
		PageStatisticsObserver.observe(lifecycle, "world_homepagecitylandmark") { this }
		cityUid = intent.getLongExtra(ARG_CITY_UID, 0)
		cityName = intent.getStringExtra(ARG_CITY_NAME)
		userUid = intent.getLongExtra(ARG_USER_UID, 0)
		val topBar = findViewById<ViewGroup>(R.id.top_bar)
		this.topBar = topBar
		bindToolbar(this, topBar!!, cityName)
		// Adding only when there is no saved state prevents a duplicate fragment, since the
		// manager restores the tagged one.
		if (savedInstanceState == null) {
			fragment = UserLandmarkFragment.newInstance(cityUid, userUid)
			val ft = supportFragmentManager.beginTransaction()
			ft.add(R.id.fl_content, fragment!!, "CityUserLandmarkFragment")
			ft.commit()
		} else {
			fragment = supportFragmentManager.findFragmentByTag(
				"CityUserLandmarkFragment"
			) as UserLandmarkFragment?
		}
	}
}
