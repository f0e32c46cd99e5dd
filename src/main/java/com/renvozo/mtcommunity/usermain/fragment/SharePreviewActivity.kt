/*
 * Shows the bitmap held by UserMainShareDialogFragment full screen and zoomable, entering through
 * a shared-element transition from the caller's view. launch tags the source view with the
 * "main_image" transition name and starts the activity. onCreate postpones the enter transition,
 * gives the target ImageView the same name and hides the download row until the transition ends.
 * setupPhotoView then either finishes, when no valid bitmap exists, or loads the bitmap and
 * resumes the transition. A back press or tap releases the PhotoViewAttacher and finishes after
 * the reverse transition.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import clickutil.RapidActionGuard
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.detail.widget.photoview.PhotoViewAttacher

class SharePreviewActivity : CommunityBaseActivity(), View.OnClickListener {

    private var mainImage: ImageView? = null
    private var photoViewAttacher: PhotoViewAttacher? = null


    private fun setupPhotoView() {
        // Without a valid shared bitmap the activity closes before the transition postponed in
        // onCreate is ever resumed.
        if (!UserMainShareDialogFragment.isSharedBitmapValid) {
            finish()
            return
        }
        mainImage!!.setImageBitmap(UserMainShareDialogFragment.bitmap)
        photoViewAttacher = PhotoViewAttacher(mainImage!!).apply {
            // Taps are taken by the attacher's view-tap listener, so they close the preview the
            // same way a back press does.
            setOnViewTapListener { _, _, _ ->
                onBackPressed()
            }
        }
        // The transition resumes only after the bitmap is set, so the shared element animates onto
        // the loaded image rather than an empty view.
        supportStartPostponedEnterTransition()
    }

    override fun onBackPressed() {
        // The attacher is released first, and the click listener cleared, before the reverse
        // transition starts.
        photoViewAttacher?.cleanup()
        mainImage!!.setOnClickListener(null)

        ActivityCompat.finishAfterTransition(this)
    }

    override fun onClick(view: View) {
        // Repeated taps that RapidActionGuard reports as rapid are dropped, so a double tap cannot
        // save twice or finish twice.
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        when (view.id) {
            R.id.main_image -> onBackPressed()
            R.id.preview_download -> {
                UserMainShareDialogFragment.saveBitmap(this, true, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Postponing here, before the transition can start, makes the enter animation wait until
        // setupPhotoView has shown the bitmap.
        supportPostponeEnterTransition()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_preview_fullscreen)

        //沉浸式
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.statusBarColor = Color.TRANSPARENT

        mainImage = findViewById<ImageView>(R.id.main_image).apply {
            // This name must match the one set in launch, or the shared element is not paired
            // between the two screens.
            ViewCompat.setTransitionName(this, "main_image")
            setOnClickListener(this@SharePreviewActivity)
        }

        findViewById<View>(R.id.preview_download).setOnClickListener(this)

        val downloadViewLL = findViewById<View>(R.id.preview_download_rl)
        downloadViewLL.visibility = View.GONE

        // TransitionVisibilityListener shows the download row only when the enter transition ends.
        window
                .sharedElementEnterTransition
                .addListener(TransitionVisibilityListener(downloadViewLL))

        setupPhotoView()
    }

    companion object {

        fun launch(activity: Activity, view: View) {
            val intent = Intent(activity, SharePreviewActivity::class.java)

            val pair = Pair.create<View, String>(
                    view,
                    "main_image"
            )
            // The source view is tagged with the same name as in the pair, so the pair and the
            // target ImageView agree.
            ViewCompat.setTransitionName(view, "main_image")
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity,
                    pair
            )
            ContextCompat.startActivity(activity, intent, options.toBundle())
        }
    }
}
