/*
 * Shows a full-width bottom dialog of report reasons for a feed, a comment or a user, configured
 * by the factory that created it. A tap maps the chosen view to a reason code. For reasons that
 * need login, it queues a ReportLoginAction with the login helper and dismisses. Otherwise it
 * opens ReportInputActivity while only hiding the dialog. The reportPending flag ties onClick,
 * onStart and onActivityResult together, so the hidden dialog stays hidden while the input screen
 * is up and reappears only if the user cancels there.
 */
package report

import com.renvozo.community.album.base.extension.FragmentExtension.getSafeActivity
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.renvozo.common.SafeDialogFragment
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.report.ReportInputActivity
import display.DensityUtils

/**
 * 举报弹出框
 */
class ReportDialogFragment : SafeDialogFragment(), View.OnClickListener {
    /**
     * Defaults to 0, the feed type, when the fragment has no arguments.
     */
    private var reportType: Int = 0
    private var feedId: String? = null
    private var commentId: String? = null
    private var uid: Long = 0
    /**
     * True from the hand-off to ReportInputActivity until its result arrives or show is called
     * again.
     */
    private var reportPending: Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_CANCELED means the user backed out, so the hidden dialog is shown again after
        // 200 ms; any other result ends the flow.
        if (resultCode == Activity.RESULT_CANCELED && view != null && dialog != null) {
            (view as View).postDelayed({ showDialog() }, 200)
        } else {
            dismiss()
        }
        // Cleared on either path so a later onStart no longer re-hides the dialog.
        reportPending = false
    }

    private fun showDialog() {
        dialog?.show()
    }

    /**
     * Porn (2) and politics (3) need login unless a user is being reported. Ad 1, harassment 4,
     * piracy 5, spam 6 and other 99 go straight to the input screen, as do porn and politics for a
     * user report. Cancel dismisses without a report.
     */
    override fun onClick(v: View) {
        var id: String? = feedId
        val commentId = this.commentId
        var loginNeeded = false
        var reason: String? = null
        if (v.id == R.id.community_report_ad) {
            reason = "1"
        } else if (v.id == R.id.community_report_porn) {
            reason = "2"
            loginNeeded = this.reportType != REPORT_TYPE_USER
        } else if (v.id == R.id.community_report_politic) {
            reason = "3"
            loginNeeded = this.reportType != REPORT_TYPE_USER
        } else if (v.id == R.id.community_report_harassment) {
            reason = "4"
        } else if (v.id == R.id.community_report_piracy || v.id == R.id.community_report_user_piracy) {
            reason = "5"
        } else if (v.id == R.id.community_report_spam) {
            reason = "6"
        } else if (v.id == R.id.community_report_other) {
            reason = "99"
        } else if (v.id == R.id.community_report_cancel) {
            dismiss()
            return
        }
        if (loginNeeded) {
            // With no activity available, nothing happens and the dialog stays open.
            val activity = getSafeActivity()
            if (activity != null) {
                // The remark is null on this path, since no text input screen is shown.
                ContinueActionAfterLoginHelper.getInstance().action(activity,
                        ReportLoginAction(activity, this.reportType, reason, id, commentId, uid, null))

                dismiss()
            }
        } else {
            ReportInputActivity.start(this, reason, id, commentId, uid, reportType)
            // Hidden rather than dismissed so onActivityResult can show it again on
            // RESULT_CANCELED.
            dialog?.hide()
            reportPending = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_community_report, container, false)
    }

    /**
     * Sizes the window to the screen width and full height, with a transparent background and the
     * bottom show animation.
     */
    override fun onStart() {
        super.onStart()
        val window = dialog?.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setWindowAnimations(R.style.dialog_show_bottom_style)
            val lp = window.attributes
            lp.width = DensityUtils.getScreenWidth()
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes = lp
        }
        // DialogFragment.onStart shows the dialog, so returning from the input screen would reveal
        // it without this re-hide.
        if (reportPending) {
            dialog?.hide()

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        if (args != null) {
            // Missing keys yield 0 or null: a feed report has no comment id and uid 0, and a user
            // report has no feed id.
            this.reportType = args.getInt(REPORT_TYPE)
            this.feedId = args.getString(REPORT_FEED_ID)
            this.commentId = args.getString(REPORT_COMMENT_ID)
            this.uid = args.getLong(REPORT_UID)
        }
        // Each type reveals one extra reason: piracy for feeds, user piracy for users and spam for
        // comments.
        when (this.reportType) {
            REPORT_TYPE_FEED -> view.findViewById<View>(R.id.community_report_piracy).visibility = View.VISIBLE
            REPORT_TYPE_USER -> view.findViewById<View>(R.id.community_report_user_piracy).visibility = View.VISIBLE
            REPORT_TYPE_SHOW_COMMENT -> view.findViewById<View>(R.id.community_report_spam).visibility = View.VISIBLE
        }
        // Listeners go on all nine views whatever their visibility.
        view.findViewById<View>(R.id.community_report_ad).setOnClickListener(this)
        view.findViewById<View>(R.id.community_report_porn).setOnClickListener(this)
        view.findViewById<View>(R.id.community_report_politic).setOnClickListener(this)
        view.findViewById<View>(R.id.community_report_harassment).setOnClickListener(this)
        view.findViewById<View>(R.id.community_report_piracy).setOnClickListener(this)
        view.findViewById<View>(R.id.community_report_user_piracy).setOnClickListener(this)
        view.findViewById<View>(R.id.community_report_spam).setOnClickListener(this)
        view.findViewById<View>(R.id.community_report_other).setOnClickListener(this)
        view.findViewById<View>(R.id.community_report_cancel).setOnClickListener(this)

    }

    /**
     * Both show overloads reset reportPending and show any existing dialog before the fragment is
     * shown again.
     */
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        this.reportPending = false
        if (this.dialog != null) {
            this.dialog!!.show()
        }
        return super.show(transaction, tag)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        this.reportPending = false
        if (this.dialog != null) {
            this.dialog!!.show()
        }
        super.show(manager, tag)
    }

    companion object {
        private val REPORT_TYPE = "report_type"
        private val REPORT_FEED_ID = "report_feed_id"
        private val REPORT_COMMENT_ID = "report_comment_id"
        private val REPORT_UID = "report_uid"

        /**
         * Type codes stored under REPORT_TYPE and compared by ReportLoginAction to pick the
         * endpoint.
         */
        val REPORT_TYPE_FEED = 0
        val REPORT_TYPE_USER = 1
        val REPORT_TYPE_SHOW_COMMENT = 2

        fun newFeedReport(feedId: String): ReportDialogFragment {
            val args = Bundle()
            args.putInt(REPORT_TYPE, REPORT_TYPE_FEED)
            args.putString(REPORT_FEED_ID, feedId)
            val reportDialog = ReportDialogFragment()
            reportDialog.arguments = args
            return reportDialog
        }

        fun newCommentReport(feedId: String, commentId: String): ReportDialogFragment {
            val args = Bundle()
            args.putInt(REPORT_TYPE, REPORT_TYPE_SHOW_COMMENT)
            args.putString(REPORT_FEED_ID, feedId)
            args.putString(REPORT_COMMENT_ID, commentId)
            val reportDialog = ReportDialogFragment()
            reportDialog.arguments = args
            return reportDialog
        }

        fun newUserReport(uid: Long): ReportDialogFragment {
            val args = Bundle()
            args.putInt(REPORT_TYPE, REPORT_TYPE_USER)
            args.putLong(REPORT_UID, uid)
            val reportDialog = ReportDialogFragment()
            reportDialog.arguments = args
            return reportDialog
        }

    }
}
