/*
 * Sends user, feed and comment reports as form POSTs and turns each outcome into a toast plus a
 * ReportResult event on the default EventBus. The public entry points live in the companion and
 * forward to one shared instance's private builders. Each builder sets the endpoint and the
 * reason, adds only the optional fields that are non-empty, and then posts with a new
 * ReportCallback.
 */
package report

import android.text.TextUtils
import app.network.ApiUrls
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import org.greenrobot.eventbus.EventBus
import toast.ToastUtil

/**
 * 社区举报Api
 */
class ReportApi : BaseApi() {

    /**
     * uid is always added as a form field, even when null or empty, unlike the optional fields of
     * the other two builders.
     */
    private fun postUserReport(uid: String?, reason: String, remark: String?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl()+"user/report.json")
        request.addForm("uid", uid)
        request.addForm("reason", reason)
        // TextUtils.isEmpty treats null and "" alike, so either leaves remark out of the form.
        if (!TextUtils.isEmpty(remark)) {
            request.addForm("remark", remark)
        }
        POST(request, ReportCallback())
    }

    private fun postFeedReport(feedId: String?, reason: String, remark: String?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl()+"feed/report.json")
        request.addForm("reason", reason)
        if (!TextUtils.isEmpty(feedId)) {
            request.addForm("feed_id", feedId)
        }
        if (!TextUtils.isEmpty(remark)) {
            request.addForm("remark", remark)
        }
        POST(request, ReportCallback())
    }

    private fun postCommentReport(feedId: String?, commentId: String?, reason: String, remark: String?) {
        val request = HttpRequest2()
        request.url(ApiUrls.getApiUrl()+"comment/report.json")
        request.addForm("reason", reason)
        if (!TextUtils.isEmpty(feedId)) {
            request.addForm("feed_id", feedId)
        }
        if (!TextUtils.isEmpty(commentId)) {
            request.addForm("comment_id", commentId)
        }
        if (!TextUtils.isEmpty(remark)) {
            request.addForm("remark", remark)
        }
        POST(request, ReportCallback())
    }

    /**
     * Shows a toast and hands a ReportResult to EventBus.getDefault().post on both success and failure, so
     * listeners hear of every outcome.
     */
    private class ReportCallback : BaseResponseCallback<Any>() {
        /**
         * The base success handler is not called here, and the payload o is not read.
         */
        override fun handleResponseSuccess(o: Any?, isFinal: Boolean) {
            ToastUtil.showShortToast(BaseApplication.getApplication().getString(R.string.meitu_community__feed_report_success))
            EventBus.getDefault().post(ReportResult(true))
        }

        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            // Falls back to a generic network-error string when there is no bean or its msg is
            // empty.
            if (bean != null && !TextUtils.isEmpty(bean.msg)) {
                ToastUtil.showShortToast(bean.msg)
            } else {
                ToastUtil.showResToast(R.string.community_net_error)
            }
            EventBus.getDefault().post(ReportResult(false))
        }
    }

    companion object {

        /**
         * One instance serves every call; each request still gets its own ReportCallback.
         */
        private val REPORT_API = ReportApi()

        fun reportFeed(feedId: String, reason: String, remark: String?) {
            REPORT_API.postFeedReport(feedId, reason, remark)
        }

        fun reportComment(feedId: String, commentId: String, reason: String, remark: String?) {
            REPORT_API.postCommentReport(feedId, commentId, reason, remark)
        }

        /**
         * uid is sent as its decimal string, so 42L becomes "42".
         */
        fun reportUser(uid: Long, reason: String, remark: String?) {
            REPORT_API.postUserReport(uid.toString(), reason, remark)
        }
    }

}
