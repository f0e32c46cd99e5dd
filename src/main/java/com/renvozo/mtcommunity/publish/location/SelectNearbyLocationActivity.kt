/*
 * Hosts the nearby-location picker: the launching intent may carry an already chosen LocationBean
 * under one extra key, and onCreate reads it and hands it to a fragment placed in the content
 * frame. After the activity is recreated, the fragment that is already there is found again by its
 * tag, so a second one is not added.
 */
package com.renvozo.mtcommunity.publish.location

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.community.bean.LocationBean
import com.renvozo.library.uxkit.util.divideUX.CentralController
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import nearby.location.SelectNearbyLocationFragment

class SelectNearbyLocationActivity : CommunityBaseActivity(),
        CentralController {
    private var locationFragment: SelectNearbyLocationFragment? = null
    private var selectedLocation: LocationBean? = null

    companion object {
        fun createIntent(context: Context, selectedLocation: LocationBean?): Intent {
            return Intent(context, SelectNearbyLocationActivity::class.java).apply {
                // The extra is only put when a location was given, so the reading side gets null
                // when nothing was preselected.
                selectedLocation?.let { putExtra("extra_selected_poi", it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_nearby_location)
        PageStatisticsObserver.observe(lifecycle, "location_set_page") { this }

        // On recreation the fragment manager has already restored the fragment, so looking it up
        // by the same tag used in the commit below avoids a duplicate.
        if (savedInstanceState != null) {
            locationFragment = supportFragmentManager.findFragmentByTag(
                "SelectNearbyLocationFragment") as SelectNearbyLocationFragment?
        }
        selectedLocation = intent.getParcelableExtra("extra_selected_poi")
        val location = selectedLocation
        if (locationFragment == null) {
            locationFragment = SelectNearbyLocationFragment.newInstance(location)
            supportFragmentManager.beginTransaction().replace(R.id.content_frame,
                    locationFragment!!, "SelectNearbyLocationFragment").commit()
        }
    }

    // CentralController interface
    override fun setUiDelay(delay: Long) {
    }

    override fun setUiEnabled(enabled: Boolean) {
    }

    override fun runOnUi(action: Runnable?) {
    }

    /**
     * The other three controller methods do nothing; this one returns mainHandler.
     */
    override fun getUiHandler(): Handler {
        return mainHandler
    }
}
