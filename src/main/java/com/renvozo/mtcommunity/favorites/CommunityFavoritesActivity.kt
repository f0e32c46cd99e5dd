/*
 * Opens the favorites screen by reading a FavoritesBean from the launching intent under "KEY_BEAN"
 * and showing a CommunityFavoritesFragment that fills the window content. createIntent packs the
 * bean under that same key, so callers should build the intent through it. On recreation the
 * fragment is looked up by tag before a new one is built, so a restored instance is reused rather
 * than stacked.
 */
package com.renvozo.mtcommunity.favorites

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.fragment.app.FragmentTransaction
import app.window.StatusBarUtils2
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FavoritesBean

class CommunityFavoritesActivity : CommunityBaseActivity() {

    private val viewCache: MutableMap<Int, View> = mutableMapOf()
    private var favoritesFragment: CommunityFavoritesFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils2.setFullScreenLayout(this)
        PageStatisticsObserver.observe(lifecycle, "world_favorites") { this }
        val extra = intent.getParcelableExtra<FavoritesBean>("KEY_BEAN")!!
        if (null == extra) {
            finish()
        }
        // The tag looked up here is the same one passed to add below, and the two must match for a
        // restored fragment to be found.
        favoritesFragment = supportFragmentManager.findFragmentByTag("CommunityFavoritesFragment") as CommunityFavoritesFragment?
        if (null == favoritesFragment) {
            favoritesFragment = CommunityFavoritesFragment.newInstance(extra)
        }
        val transaction = supportFragmentManager.beginTransaction()
        val oldFragment = currentFragment
        // Whatever fragment is reported as current gets its onShowHook call and is hidden, so only
        // the favorites fragment stays visible.
        if (null != oldFragment) {
            oldFragment.onShowHook()
            transaction.hide(oldFragment)
        }
        val newFragment = favoritesFragment!!
        // A restored fragment is already attached and is only shown, because adding the same
        // instance twice makes the fragment manager throw.
        if (!newFragment.isAdded) {
            transaction.add(android.R.id.content, newFragment, "CommunityFavoritesFragment")
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
        } else {
            transaction.show(newFragment)
        }
        // This commit still goes through after state has been saved, at the cost that the change
        // may not survive a later restore.
        transaction.commitAllowingStateLoss()
    }

    companion object {
        /**
         * Casts to Parcelable so the bean is stored with putExtra(String, Parcelable), which
         * matches getParcelableExtra in onCreate.
         */
        fun createIntent(context: Context, favoritesBean: FavoritesBean): Intent {
            val intent = Intent(context, CommunityFavoritesActivity::class.java)
            intent.putExtra("KEY_BEAN", favoritesBean as Parcelable)
            return intent
        }
    }
}
