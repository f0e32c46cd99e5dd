/*
 * Carries one report's parameters through login. Once the user is logged in it sends the report
 * through ReportApi; if not, it starts the default login. Both paths act only while the weakly
 * held activity is alive and not finishing.
 */
package report

import android.app.Activity
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import java.lang.ref.WeakReference

/**
 * 登录后执行举报
 */
open class ReportLoginAction(activity: Activity, private val reportType: Int, private val reason: String?, private val feedId: String?, private val commentId: String?, private val uid: Long, private val remark: String?) : ContinueActionAfterLoginHelper.LoginActionCallback() {
    /**
     * Weak, so a pending action does not keep the activity reachable.
     */
    val activityRef: WeakReference<Activity?>

    init {
        this.activityRef = WeakReference(activity)
    }

    override fun onLoggedIn() {
        val activity = activityRef.get()
        if (activity != null && !activity.isFinishing) {
            // A null reason sends nothing. Feed reports need feedId, comment reports need both
            // ids, and user reports send uid even if it is 0.
            if (reason != null) {
                if (reportType == ReportDialogFragment.REPORT_TYPE_FEED) {
                    feedId?.let {
                        ReportApi.reportFeed(it, reason, remark)
                    }
                } else if (reportType == ReportDialogFragment.REPORT_TYPE_USER) {
                    ReportApi.reportUser(uid, reason, remark)
                } else if (reportType == ReportDialogFragment.REPORT_TYPE_SHOW_COMMENT) {
                    feedId?.let {
                        commentId?.let { commentId ->
                            ReportApi.reportComment(it, commentId, reason, remark)
                        }
                    }
                }
            }
        }
    }

    override fun onNotLoggedIn() {
        val activity = activityRef.get()
        if (activity != null && !activity.isFinishing) {
            AccountLoginHelper.loginWithDefaultTag(activity, 10)
        }
    }
}
