/*
 * Hosts the cover-picking fragment for one album, passing it the album id taken from the launching
 * intent. Callers open it through start, which uses startActivityForResult, so the chosen cover
 * comes back to the caller's result callback. It sets a light status bar after creation, and
 * reports a page view as shown on resume and as hidden on pause.
 */
package com.renvozo.community.album.ui.manage.background

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import album.share.AlbumSdk
import com.renvozo.community.album.base.extension.ActivityExtension
import com.renvozo.community.album.ui.base.MelveBexContainerActivity
import com.renvozo.community.album.util.StatusBarUtils

class MelveBexChangeBackgroundActivity : MelveBexContainerActivity<MelveBexChangeBackgroundFragment>() {

    override fun createContentFragment(): MelveBexChangeBackgroundFragment {
        // With no "album_id" extra the id falls back to 0, and that is what the fragment loads.
        val albumId = intent.getLongExtra("album_id", 0)
        return MelveBexChangeBackgroundFragment.newInstance(albumId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setLightStatusBar(this, null)
    }

    override fun onPause() {
        super.onPause()
        AlbumSdk.initializer.trackPageView(this, false, "MelveBexChangeBackgroundActivity")
    }

    override fun onResume() {
        super.onResume()
        AlbumSdk.initializer.trackPageView(this, true, "MelveBexChangeBackgroundActivity")
    }

    companion object {

        fun start(activity: FragmentActivity, albumId: Long, requestCode: Int) {
            // If no usable activity comes back, the method returns and launches nothing.
            val safeActivity = ActivityExtension.getSafeActivity(activity) ?: return
            val intent = Intent(safeActivity, MelveBexChangeBackgroundActivity::class.java)
            intent.putExtra("album_id", albumId)
            // The request code lets the caller match the result that the fragment sets when a
            // cover is chosen.
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
