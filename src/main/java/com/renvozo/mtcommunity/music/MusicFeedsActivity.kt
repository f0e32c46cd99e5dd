/*
 * Opens a full-screen feed for one music item by hosting a MusicTopicFragment built from a
 * MusicBean that the static start method passes as a Parcelable extra. onCreate reads that bean,
 * registers page statistics under a name built from its musicId, and reuses the fragment already
 * tagged in the fragment manager (after recreation) or creates a new one. A single transaction
 * then hides the base class's currentFragment and adds or shows the music fragment over
 * android.R.id.content, and finish releases the fragment's player.
 */
package com.renvozo.mtcommunity.music

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.FragmentTransaction
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.MusicBean
import notch.ActivityCallbacks
import music.topic.MusicTopicFragment

class MusicFeedsActivity : CommunityBaseActivity(),
    ActivityCallbacks {

    companion object {
        fun start(context: Context, musicBean: MusicBean) {
            val intent = Intent(context, MusicFeedsActivity::class.java)
            // The cast picks the Parcelable overload of putExtra, and the key must match the one
            // read in onCreate.
            intent.putExtra("KEY_MUSIC_BEAN", musicBean as Parcelable)
            context.startActivity(intent)
        }
    }

    private var musicFragment: MusicTopicFragment? = null

    override fun finish() {
        super.finish()
        // Runs after super.finish, so the player is released whenever the activity is finished,
        // not only on destroy.
        musicFragment?.releaseMusicPlayer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val musicBean = intent.getParcelableExtra<MusicBean>("KEY_MUSIC_BEAN")
        if (musicBean == null) {
            finish()
        }
        PageStatisticsObserver.observe(
            lifecycle,
            "mtsq_music_page_${musicBean?.musicId}"
        ) { this }

        // The tag lookup finds a fragment restored by the framework, so a recreated activity does
        // not add a second copy; the tag must match the one used in add below.
        musicFragment = supportFragmentManager.findFragmentByTag("MusicFeedsFragment") as MusicTopicFragment?
        if (musicFragment == null && musicBean != null) {
            musicFragment = MusicTopicFragment.create(musicBean)
        }

        supportFragmentManager.beginTransaction().run {
            currentFragment?.let {
                it.onShowHook()
                hide(it)
            }
            musicFragment?.let {
                if (!it.isAdded) {
                    add(android.R.id.content, it, "MusicFeedsFragment")
                    setTransition(FragmentTransaction.TRANSIT_NONE)
                } else {
                    show(it)
                }
            }
            // Unlike commit, this does not throw when called after the state is saved; the change
            // may then be lost.
            commitAllowingStateLoss()
        }
    }
}
