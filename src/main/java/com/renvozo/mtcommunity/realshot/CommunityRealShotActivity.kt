/*
 * Opens a screen that hosts one RealShotFragment over the window's content view. onCreate sets a
 * base-class flag before calling super, registers page statistics, then reuses the fragment found
 * under its tag or creates a new one. One transaction hides any current fragment and adds or shows
 * the real-shot fragment.
 */
package com.renvozo.mtcommunity.realshot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import marker.ActivityMarker
import realshot.RealShotFragment

class CommunityRealShotActivity : CommunityBaseActivity(), ActivityMarker {
    private var realShotFragment: RealShotFragment? = null

    companion object {
        /**
         * With a null context nothing is started.
         */
        fun startRealShotActivity(context: Context?) {
            if (context == null) {
                return
            }
            context.startActivity(Intent(context, CommunityRealShotActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        legacyFlag = true
        super.onCreate(savedInstanceState)
        PageStatisticsObserver.observe(
            lifecycle, "mtsq_realshooting_page"
        ) { this }

        // The add below uses the same tag, so after a recreation the restored fragment is found
        // here and a second copy is not added.
        realShotFragment = supportFragmentManager.findFragmentByTag("CommunityShotFragment") as RealShotFragment?
        if (realShotFragment == null) {
            realShotFragment = RealShotFragment.newInstance()
        }

        val transaction = supportFragmentManager.beginTransaction()
        if (currentFragment != null) {
            currentFragment?.onShowHook()
            transaction.hide(currentFragment as Fragment)
        }

        // A new fragment is added to android.R.id.content under the tag with no transition
        // animation; an already attached one is only shown.
        if (!realShotFragment!!.isAdded) {
            transaction.add(android.R.id.content, realShotFragment!!, "CommunityShotFragment")
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        } else {
            transaction.show(realShotFragment!!)
        }
        // Commits even if instance state has been saved, at the cost that this change may not be
        // restored.
        transaction.commitAllowingStateLoss()
    }
}
