/*
 * Binds to an activity's lock-state views and shows whether the current landmark is locked. When
 * the camera frame is clicked, control passes through a chain: a rapid-tap guard, a location
 * permission check, a location fix, a server unlock check, and then either the camera opens or a
 * tip is shown. `bindViews` must run first, because it supplies the activity and views and
 * attaches the click listener. `updateLandmark` supplies the landmark that every later callback
 * reads. Each outcome reports a `landmark/unlock` event with its own type value, and callbacks
 * reach the UI only through `getValidActivity`.
 */
package app.landmark

import android.Manifest
import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.async.CameraLauncher
import api.requests.LandmarkApi
import analytics.report.StatisticsManager
import clickutil.RapidActionGuard
import com.google.gson.JsonObject
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.util.SharedElementUtils
import location.LocationManager2
import toast.ToastUtil

class LandmarkUnlockController {
    /**
     * Set only by `bindViews` and held strongly for the controller's lifetime; while it is null,
     * clicks and callbacks do nothing that needs an activity.
     */
    private var activity: CommunityBaseActivity? = null
    /**
     * Read by the callbacks at the moment they run, not when the click happened, so an
     * `updateLandmark` call between click and response changes the reported id and the copied
     * location fields.
     */
    private var landmark: LandmarkBean? = null
    private var cameraLayout: FrameLayout? = null
    private var unlockStateView: TextView? = null
    private var unlockTipsView: TextView? = null
    private val locationHelper = LandmarkApi()
    /**
     * Returns null if no activity is bound, or if it is finishing or destroyed. Response and
     * location callbacks call this before touching the UI, since they may arrive after the screen
     * has closed.
     */
    fun getValidActivity(): Activity? {
        val activity = activity
        if (activity == null || activity.isFinishing) return null
        return if (activity.isDestroyed) null else activity
    }

    /**
     * A null argument is ignored and any earlier binding kept. Any looked-up view may be null; the
     * click listener is attached only when the camera frame exists, so without it the unlock flow
     * can never start.
     */
    fun bindViews(activity: CommunityBaseActivity?) {
        if (activity == null) return
        this.activity = activity
        unlockTipsView = activity.findViewById(R.id.tv_unlock_tips)
        unlockStateView = activity.findViewById(R.id.tv_unlock_state)
        cameraLayout = activity.findViewById<FrameLayout>(R.id.fl_camera)?.apply {
            this.setOnClickListener(cameraClickListener)
        }
    }

    /**
     * A `lock_status` of 0 shows the unlock background and visible label; any other value shows
     * the unlocked background and hides the label. The label text is set only while the activity
     * is valid, but its visibility changes regardless.
     */
    fun updateLandmark(newLandmark: LandmarkBean?) {
        if (newLandmark == null) return
        landmark = newLandmark
        if (newLandmark.lock_status == 0) {
            cameraLayout?.setBackgroundResource(R.drawable.community_icon_lanmark_page_unlock)
            getValidActivity()?.let {
                unlockStateView?.text = it.resources?.getString(R.string.meitu_community_landmark_unlock)
            }
            unlockStateView?.visibility = View.VISIBLE
        } else {
            cameraLayout?.setBackgroundResource(R.drawable.community_icon_lanmark_page_unlocked)
            unlockStateView?.visibility = View.GONE
        }
    }

    /**
     * Both location permissions are flagged as required just for this check; the flags are cleared
     * again in both the granted and the denied paths.
     */
    private val cameraClickListener = View.OnClickListener { v ->
        if (RapidActionGuard.isRapidTap()) return@OnClickListener
        val permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
        PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.ACCESS_FINE_LOCATION
            , true)
        PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.ACCESS_COARSE_LOCATION
            , true)
        activity?.checkPermission(permissions, object : SimplePermissionResultAdapter() {
            override fun onAllGranted(allRequestedPermissions: Array<String>) {
                // Locating starts before the flags are cleared; its result arrives later in
                // `locationCallback`.
                LocationManager2.getInstance().locate(activity, locationCallback)
                PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    false)
                PermissionCompatActivity.setIsRequiredPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                    false)
            }

            // Clears the same flags as the granted path, reports type "3" and returns false.
            override fun shouldHandleDenied(): Boolean {
                PermissionCompatActivity.setIsRequiredPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    false
                )
                PermissionCompatActivity.setIsRequiredPermission(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    false
                )
                val jsonObject = JsonObject().apply {
                    addProperty("landmark_id", landmark?.landmark_id)
                    addProperty("type", "3")
                }
                StatisticsManager.getInstance().onEvent("landmark/unlock", jsonObject)
                return false
            }
        })
    }

    /**
     * A null fix reports type "4" and shows a locate-error toast on the UI thread if the activity
     * is still valid. Otherwise the coordinates are converted to Float and sent with the landmark
     * id, and the reply goes to `responseCallback`.
     */
    private val locationCallback = LocationManager2.LocationCallback { bean ->
        if (bean == null) {
            val jsonObject = JsonObject().apply {
                addProperty("landmark_id", landmark?.landmark_id)
                addProperty("type", "4")
            }
            StatisticsManager.getInstance().onEvent("landmark/unlock", jsonObject)
            getValidActivity()?.runOnUiThread {
                ToastUtil.showResToast(R.string.meitu_community_locate_error)
            }
            return@LocationCallback
        }
        locationHelper.checkUnlock(landmark?.landmark_id.toString(),
            bean.latitude.toFloat(), bean.longitude.toFloat(),
            responseCallback)
    }

    /**
     * On success, the `is_can` field of the response data decides the outcome: 1 opens the camera,
     * and any other value shows the `tip` string from the same data.
     */
    private val responseCallback: BaseResponseCallback<String> =
        object : BaseResponseCallback<String>() {
            override fun handleResponseSuccess(
                responseBean: ResponseBean,
                target: String,
                isFromCache: Boolean,
            ) {
                super.handleResponseSuccess(responseBean, target, isFromCache)
                val activity = getValidActivity()
                val responseData = responseBean.data
                // With no valid activity or no data it returns silently, so no unlock event is
                // reported.
                if (activity == null || responseData == null) return
                val isUnlocked = responseData.asJsonObject.get("is_can").asInt
                if (isUnlocked == 1) {
                    val jsonObject = JsonObject().apply {
                        addProperty("landmark_id", landmark?.landmark_id)
                        addProperty("type", "1")
                    }
                    StatisticsManager.getInstance().onEvent("landmark/unlock", jsonObject)

                    // The publish state is reset before the title below is assigned.
                    PublishStore.reset()

                    val sourceJsonObject = JsonObject()
                    sourceJsonObject.addProperty("from", 5)
                    StatisticsManager.getInstance().onEvent("feed/camera", sourceJsonObject)
                    CommunityStaticsticsHelper.statisticClickCommunityCamera()
                    PublishStore.title = "其他"
                    // Copies the name and counts from the landmark onto its location object, with
                    // null counts becoming 0.
                    landmark?.location?.apply {
                        name = landmark?.name
                        feed_count = landmark?.feed_count ?: 0
                        unlock_count = landmark?.unlock_count ?: 0
                    }
                    // If no camera intent can be built, a short toast is shown instead and nothing
                    // starts.
                    val cameraIntent = CameraLauncher.buildDefaultCameraIntent(null)
                    if (cameraIntent != null) {
                        // The camera screen scales up from the camera frame's bounds.
                        val options = SharedElementUtils.makeScaleUpOptions(activity, cameraLayout)
                        activity.startActivity(cameraIntent, options)
                    } else {
                        ToastUtil.showShortToast("相机模块不存在")
                    }
                } else {
                    val tips = responseData.asJsonObject.get("tip").asString
                    val jsonObject = JsonObject().apply {
                        addProperty("landmark_id", landmark?.landmark_id)
                        addProperty("type", "2")
                    }
                    StatisticsManager.getInstance().onEvent("landmark/unlock", jsonObject)
                    // The tip is shown on the UI thread and hidden again 3000 ms after it is
                    // posted.
                    activity.runOnUiThread {
                        // Without a tips view the tip is dropped, although event type "2" has
                        // already been reported.
                        val view = unlockTipsView ?: return@runOnUiThread
                        view.text = tips
                        view.visibility = View.VISIBLE
                        view.postDelayed({ view.visibility = View.GONE }, 3000)
                    }
                }
            }

            // Does nothing once the activity is gone. Otherwise it reports type "5"; a null bean
            // or a network error shows the network toast, a non-empty message is shown as given,
            // and in any other case no toast appears.
            override fun handleResponseFailure(bean: ResponseBean?) {
                super.handleResponseFailure(bean)
                val activity = getValidActivity() ?: return
                activity.runOnUiThread {
                    val jsonObject = JsonObject().apply {
                        addProperty("landmark_id", landmark?.landmark_id)
                        addProperty("type", "5")
                    }
                    StatisticsManager.getInstance().onEvent("landmark/unlock", jsonObject)
                    if (bean == null || bean.isNetworkError) {
                        ToastUtil.showResToast(R.string.feedback_error_network)
                    } else if (!TextUtils.isEmpty(bean.msg)) {
                        ToastUtil.showShortToast(bean.msg)
                    }
                }
            }
        }

}
