/*
 * Hosts the album detail fragment and builds it either from a parcelled AlbumBean or from an album
 * id and top feed id in the launch intent. The companion's start functions write exactly these
 * extras, and createContentFragment reads them back by the same keys. A static alive flag is set
 * in onCreate and cleared in onDestroy, so isAlive() reports it. Page views are tracked on resume
 * and on pause.
 */
package com.renvozo.community.album.ui.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import album.share.AlbumSdk
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.ui.base.MelveBexContainerActivity
import com.renvozo.community.album.util.StatusBarUtils

/**
 *
 * 相册页Activity
 */
class MelveBexDetailActivity : MelveBexContainerActivity<MelveBexDetailFragment>() {

    var viewCache7 = mutableMapOf<Int, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setDarkStatusBar(this, null)
        alive = true
    }

    override fun onDestroy() {
        super.onDestroy()
        alive = false
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A non-null new intent is passed on to the existing fragment instead of building a new
        // one.
        if (intent != null) {
            val content = contentFragment
            content?.handleNewIntent()
        }
    }

    override fun createContentFragment(): MelveBexDetailFragment {
        val album = intent.getParcelableExtra<AlbumBean>("album_bean")
        return if (album != null) {
            MelveBexDetailFragment.newInstanceByBean(album)
        } else {
            // Missing extras default to 0 for both ids.
            val albumId = intent.getLongExtra("album_id", 0L)
            val topFeedId = intent.getLongExtra("top_feed_id", 0L)
            MelveBexDetailFragment.newInstanceById(albumId, topFeedId)
        }
    }

    override fun onPause() {
        super.onPause()
        AlbumSdk.initializer.trackPageView(this, false, "MelveBexDetailActivity")
    }

    override fun onResume() {
        super.onResume()
        AlbumSdk.initializer.trackPageView(this, true, "MelveBexDetailActivity")
    }

    companion object {

        /**
         * One flag for the whole process, not one per instance.
         */
        private var alive = false

        fun startById(activity: Activity, albumId: Long, topFeedId: Long) {
            val intent = Intent(activity, MelveBexDetailActivity::class.java)
            intent.putExtra("album_id", albumId)
            intent.putExtra("top_feed_id", topFeedId)
            activity.startActivity(intent)
        }

        fun startByBean(activity: Activity, album: AlbumBean) {
            val intent = Intent(activity, MelveBexDetailActivity::class.java)
            intent.putExtra("album_bean", album)
            activity.startActivity(intent)
        }

        fun isAlive() = alive

    }

}
