/*
 * Shows a one-time hint on the image detail screen: a centered like-tip toast for a feed the user
 * hasn't liked, or otherwise a shimmer over the follow button. Counters kept in preferences limit
 * each hint to one showing until clearDetailGuildDataInUpdate sets them back to 0. Companion-level
 * flags, shared by every instance, stop showGuide from trying again for the rest of the process.
 * showGuide tries the like hint first and falls back to the follow hint.
 */
package com.renvozo.mtcommunity.detail

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtcommunity.widget.follow.FollowView
import io.supercharge.shimmerlayout.ShimmerLayout
import app.prefs.PreferenceUtils
import toast.ToastCompat

class DetailGuideManager {
    companion object {
        val instance: DetailGuideManager by lazy { DetailGuideManager() }
        private const val KEY_FEED_LIKE_SHOW_TIMES = "KEY_FEED_LIKE_SHOW_TIMES"
        private const val KEY_FEED_FOLLOW_SHOW_TIMES = "KEY_FEED_FOLLOW_SHOW_TIMES"
        /**
         * Not persisted: once set, showGuide does nothing until the process restarts.
         */
        private var isGuideShown = false
        /**
         * Set on the first like check even when the stored counter blocks the toast, so that check
         * runs at most once per process.
         */
        private var likeTipShown = 0
        // 重置关注和点赞引导的展示次数
        @ExportedMethod
        @JvmStatic
        fun clearDetailGuildDataInUpdate() {
            PreferenceUtils.putInt2(BaseApplication.getApplication(), KEY_FEED_FOLLOW_SHOW_TIMES, 0)
            PreferenceUtils.putInt2(BaseApplication.getApplication(), KEY_FEED_LIKE_SHOW_TIMES, 0)
        }

        fun showFollowGuideOnce(followView: FollowView) {
            // The shimmer runs only while the stored count is 0, and writing count+1 keeps it from
            // running again until a reset.
            val showTimes = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_FEED_FOLLOW_SHOW_TIMES, 0)
            if (showTimes < 1) {
                startShimmer(followView)
                PreferenceUtils.putInt2(BaseApplication.getApplication(), KEY_FEED_FOLLOW_SHOW_TIMES, showTimes + 1)
            }
        }

        private fun startShimmer(view: FollowView) {
            // The FollowView must sit directly inside a ShimmerLayout; otherwise this cast throws.
            val shimmerLayout = view.parent as ShimmerLayout
            shimmerLayout.setShimmerAnimationDuration(1000)
            // Timeline: the shimmer starts after 1000 ms and stops 3000 ms after that.
            shimmerLayout.postDelayed({ runShimmer(shimmerLayout) }, 1000)
        }

        private fun runShimmer(shimmerLayout: ShimmerLayout) {
            shimmerLayout.startShimmerAnimation()
            shimmerLayout.postDelayed({ stopShimmer(shimmerLayout) }, 3000)
        }

        private fun stopShimmer(shimmerLayout: ShimmerLayout) {
            shimmerLayout.stopShimmerAnimation()
        }
    }

    /**
     * Returns true whenever the follow button is visible, even when the stored count suppresses
     * the shimmer, so showGuide still marks the guide as done.
     */
    private fun showFollowGuide(imageDetailLayout: ImageDetailLayout): Boolean {
        val followView = imageDetailLayout.getFollowView()
        if (followView != null && followView.visibility == View.VISIBLE) {
            val showTimes = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_FEED_FOLLOW_SHOW_TIMES, 0)
            if (showTimes < 1) {
                startShimmer(followView)
                PreferenceUtils.putInt2(BaseApplication.getApplication(), KEY_FEED_FOLLOW_SHOW_TIMES, showTimes + 1)
            }
            return true
        }
        return false
    }

    @SuppressLint("InflateParams")
    private fun showLikeGuide(imageDetailLayout: ImageDetailLayout): Boolean {
        if (imageDetailLayout.feedBean != null &&
                imageDetailLayout.feedBean!!.is_liked != 1 &&
                likeTipShown == 0) {
            likeTipShown = 1
            val showTimes = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_FEED_LIKE_SHOW_TIMES, 0)
            // Returns true only when the toast is actually shown, which lets showGuide fall
            // through to the follow hint.
            if (showTimes < 1) {
                PreferenceUtils.putInt2(BaseApplication.getApplication(), KEY_FEED_LIKE_SHOW_TIMES, showTimes + 1)
                val layoutInflater = LayoutInflater.from(imageDetailLayout.context)
                // The toast is created with empty text, and its view is then replaced by the
                // inflated like-tip layout.
                val toast = ToastCompat.makeText(BaseApplication.getApplication(), "", Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.duration = Toast.LENGTH_SHORT
                val rootView = layoutInflater.inflate(R.layout.like_tip_toast_view, null)
                toast.setView(rootView)
                toast.show()
                return true
            }
        }
        return false
    }

    /**
     * Example: on a first run with an unliked feed and both counters at 0, the toast shows and the
     * flag is set. If the feed is liked, the like check fails and a visible follow button gets the
     * shimmer instead.
     */
    fun showGuide(imageDetailLayout: ImageDetailLayout?) {
        if (imageDetailLayout != null && !isGuideShown) {
            if (showLikeGuide(imageDetailLayout)) {
                isGuideShown = true
                return
            }
            if (showFollowGuide(imageDetailLayout)) {
                isGuideShown = true
                return
            }
        }
    }
}
