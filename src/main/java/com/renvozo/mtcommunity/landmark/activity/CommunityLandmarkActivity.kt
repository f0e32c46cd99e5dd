/*
 * Shows LandmarkFragment for a LandmarkBean passed in the intent. The launcher builds that intent
 * either from a full bean or from an id and name only. Before adding, onCreate reuses a fragment
 * found by tag and only creates one when a bean is present.
 */
package com.renvozo.mtcommunity.landmark.activity

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.os.Bundle
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import app.landmark2.LandmarkFragment
import app.window.WindowInsetsUtils

class CommunityLandmarkActivity : CommunityBaseActivity() {

    companion object LandmarkLauncher {
        /**
         * The bean here carries only the name and id, and every other field keeps LandmarkBean's
         * defaults.
         */
        fun createIntentById(context: Context, landmarkId: Long, landmarkName: String?): Intent {
            val intent = Intent(context, CommunityLandmarkActivity::class.java)
            val landmarkBean = LandmarkBean()
            landmarkBean.city_landmark_name = landmarkName
            landmarkBean.landmark_id = landmarkId
            intent.putExtra("KEY_LANDMARK_BEAN", landmarkBean as Parcelable)
            return intent
        }

        fun createIntentFromBean(context: Context, landmarkBean: LandmarkBean): Intent {
            val intent = Intent(context, CommunityLandmarkActivity::class.java)
            intent.putExtra("KEY_LANDMARK_BEAN", landmarkBean as Parcelable)
            return intent
        }
    }

    private var fragment: LandmarkFragment? = null
    private var landmark: LandmarkBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This is assigned before super.onCreate, so it already holds true while the base class's
        // onCreate runs.
        legacyFlag = true
        super.onCreate(savedInstanceState)

        PageStatisticsObserver.observe(lifecycle, "world_landmark") { this }

        WindowInsetsUtils.clearFullScreenFlag(window)

        val intent = intent
        if (intent != null) {
            // The bean stays null when the extra is absent.
            landmark = intent.getParcelableExtra("KEY_LANDMARK_BEAN")
        }

        // A fragment restored under this tag after recreation is reused.
        fragment = supportFragmentManager.findFragmentByTag("CommunityLandmarkFragment") as LandmarkFragment?

        if (fragment == null) {
            // With no bean, no new fragment can be built and fragment stays null.
            fragment = if (landmark != null) LandmarkFragment.newInstance(landmark!!) else null
        }

        addFragment(android.R.id.content, fragment, "CommunityLandmarkFragment")
    }
}
