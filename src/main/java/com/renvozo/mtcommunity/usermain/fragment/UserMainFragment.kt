/*
 * Extends UserMainBasicFragment with a short publish-button bounds transition and two nested
 * callbacks. BackgroundUploadListener follows a background image upload: onStart shows progress,
 * and onComplete deletes the local file and then, if the upload succeeded, sends the returned URL
 * in a user update request. A successful update copies the new background fields into the
 * fragment's user bean and database cache, posts an account event for the user's own profile and
 * hides the background tip; a failed update shows a toast only while the host is alive.
 * FollowReportListener sends a statistics click whenever the follow button is pressed.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.transition.ChangeBounds
import com.renvozo.account.AccountEvent
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.puff.PuffBean
import com.renvozo.puff.PuffModels
import app.database.CommunityDatabase
import files.FileUtils
import app.prefs.PreferenceUtils
import device.puff.PuffStatistics
import org.greenrobot.eventbus.EventBus
import toast.ToastUtil

/**
 * UserMain Fragment
 *
 */
class UserMainFragment : UserMainBasicFragment() {

    /**
     * Background tip view, hidden after a successful background save; while it is null, nothing is
     * hidden.
     */
    private var bgTipTextV: View? = null

    /**
     * Built on first access and then reused: a 150 ms bounds change with accelerate-decelerate
     * easing.
     */
    private val publishButtonTransition by lazy {
        val changeBounds = ChangeBounds()
        changeBounds.duration = 150
        changeBounds.interpolator = AccelerateDecelerateInterpolator()
        changeBounds
    }


    /**
     * Listener for the background image upload.
     */
    class BackgroundUploadListener(private val filePath: String, fragment: UserMainFragment) :
            PuffModels.UploadCallback {

        /**
         * The listener keeps a reference to the fragment until the upload and update callbacks
         * have finished.
         */
        private val fragment: UserMainFragment

        init {
            this.fragment = fragment
        }

        override fun onProgress(key: String, transferredBytes: Long, totalBytes: Double) {

        }

        override fun onStart(info: PuffBean) {
            fragment.showProgress()
        }

        override fun onComplete(info: PuffModels.UploadResult, stats: PuffStatistics) {
            // The local file is deleted before the result is checked, so it is removed whether or
            // not the upload succeeded.
            FileUtils.deleteFile(filePath)
            if (info.isSuccess) {
                // The upload response, as a string, becomes the new background URL sent with the
                // fragment's other request parameters.
                val url = info.response.toString()
                val requestParams = fragment.buildRequestParams()
                requestParams["background_url"] = url
                requestParams["is_preset"] = "1"
                val request = getUserUpdateRequest(fragment)
                if (request != null) {
                    request.update(requestParams, object : BaseResponseCallback<UserBean>() {

                        private fun hideBackgroundView(fragment: UserMainFragment) {
                            val tipView = fragment.bgTipTextV
                            if (tipView != null) {
                                tipView.visibility = View.GONE
                            }
                        }

                        private fun showSaveFailedToast(fragment: UserMainFragment) {
                            ToastUtil.showShortToast(fragment.resources.getString(R.string.save_failed))
                        }

                        override fun handleResponseSuccess(userBean: UserBean, isUseLess: Boolean) {
                            super.handleResponseSuccess(userBean, isUseLess)
                            val imageView = fragment.bgView
                            if (imageView != null) {
                                // The new URL is stored as a tag on the background view under the
                                // user_background_iv key.
                                imageView.setTag(R.id.user_background_iv, userBean.background_url)
                            }
                            fragment.hideLoading()
                            // If the fragment has no user bean, these safe calls skip the copy,
                            // and null is passed to the cache.
                            fragment.getUserBean()?.background_url = userBean.background_url
                            fragment.getUserBean()?.is_preset = userBean.is_preset
                            CommunityDatabase.getInstance().cacheUser(fragment.getUserBean())
                            if (fragment.isSelfUser) {
                                // The account event is posted only when the profile shown is the
                                // signed-in user's own.
                                EventBus.getDefault().post(AccountEvent(3))
                            }
                            // Sets the stored tip counter to 3 once a background has been saved.
                            PreferenceUtils.putInt(fragment.context, "USER_MAIN_BG_SHOW_TIMES", 3)
                            postRunnable(fragment) { hideBackgroundView(fragment) }
                        }

                        override fun handleResponseFailure(responseBean: ResponseBean) {
                            super.handleResponseFailure(responseBean)
                            fragment.hideLoading()
                            // hideLoading runs in every case, but the toast is posted only while
                            // the host is alive.
                            if (isHostAlive(fragment)) {
                                postRunnable(fragment) { showSaveFailedToast(fragment) }
                            }
                        }
                    })
                }
            } else {
                // A failed upload only hides the loading state; no request is sent and no toast is
                // shown.
                fragment.hideLoading()
            }
        }
    }


    class FollowReportListener : FollowView.FollowClickListener {

        override fun onFollowClick() {
            // Reports a community home page click with code 202 each time follow is tapped.
            CommunityStaticsticsHelper.reportCommunityHomePageClick(202)
        }
    }
}
