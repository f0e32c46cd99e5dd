/*
 * Collects a free-text remark for a report and hands it, with the report parameters, to a
 * login-gated submitter. `start` packs those parameters into the intent, `initViews` reads them
 * back and wires the character counter, the commit gate and the standards link, and `onResume`
 * raises the keyboard after a short delay. A global layout listener measures the keyboard and
 * slides the input panel up or back down. Submitting shows a progress dialog, and a ReportResult
 * event, received through EventBus between onCreate and onDestroy, dismisses it and closes the
 * screen on success.
 */
package com.renvozo.mtcommunity.report

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import clickutil.RapidActionGuard
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo
import com.renvozo.library.uxkit.util.codingUtil.TextCounter
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import app.network.ApiUrls
import report.ReportLoginAction
import report.ReportResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.window.WindowInsetsUtils
import link.LinkClickSpan
import linktext.LinkRange
import link.LinkSpan
import watcher.SimpleTextWatcher

class ReportInputActivity : AppCompatActivity() {
    private var inputLayout: View? = null
    private var reportEdit: EditText? = null
    private var textCount: TextView? = null
    private var commitButton: View? = null
    private var progressDialog: CommonProgressDialog? = null
    private var scrollView: ScrollView? = null
    /**
     * Bottom of the visible window frame with no keyboard; 0 means it is not yet captured, and the
     * first layout pass sets it.
     */
    private var windowBottom = 0
    /**
     * Keyboard height last acted on; the layout listener moves the panel only when the measured
     * height differs from this.
     */
    private var keyboardOffset = 0
    private var reportType = 0
    private var reportReason: String? = null
    private var feedId: String? = null
    private var commentId: String? = null
    private var reportUid: Long = 0
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Filled by findCachedView; only non-null lookups are stored.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    private fun submitReport() {
        if (inputMethodManager != null) {
            // The keyboard is hidden before the login helper runs, so it does not stay open over
            // any login screen or the progress dialog.
            inputMethodManager!!.hideSoftInputFromWindow(reportEdit?.windowToken, 0)
        }
        // The remark is the raw editor text, untrimmed, even though the commit gate checks the
        // trimmed length.
        ContinueActionAfterLoginHelper.getInstance().action(this, ReportSubmitter(this,
            reportType, reportReason, feedId, commentId, reportUid,
            reportEdit?.editableText.toString()))
    }

    private class ReportSubmitter(
        activity: Activity, reportType: Int, reportReason: String?, feedId: String?,
        commentId: String?, reportUid: Long, remark: String
    ) :
        ReportLoginAction(activity, reportType, reportReason, feedId, commentId, reportUid, remark) {
        /**
         * Runs once the user is logged in; if the activity has gone or is finishing, nothing
         * happens, so no dialog is shown on a dead window.
         */
        override fun onLoggedIn() {
            val activity = activityRef.get() as ReportInputActivity?
            if (activity != null && !activity.isFinishing) {
                showProgress(activity)
                super.onLoggedIn()
            }
        }

    }

    private fun showProgressDialog() {
        progressDialog = CommonProgressDialog(this)
        // Taps outside cannot dismiss the dialog; only onReportFinish closes it.
        progressDialog!!.setCanceledOnTouchOutside(false)
        progressDialog?.show()
    }


    override fun finish() {
        super.finish()
        // Replaces the default exit animation with a fade, matching the fade-in set by start.
        overridePendingTransition(0, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_input)
        WindowInsetsUtils.setStatusBarColor(window, resources.getColor(R.color.transparent))
        EventBus.getDefault().register(this)
        initViews()
        //底部菜单栏处理
        window.decorView.rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            //获取当前界面可视部分
            window.decorView.rootView.getWindowVisibleDisplayFrame(r)
            // 获取屏幕高度
            if (windowBottom == 0) {
                windowBottom = r.bottom
            } else if (keyboardThreshold > 0) {
                val value = Math.abs(windowBottom - r.bottom)
                if (value == keyboardThreshold) {
                    windowBottom = r.bottom
                }
            }
            // 获取虚拟键盘高度
            val location = IntArray(2)
            window.decorView.getLocationOnScreen(location)
            // For example, baseline 2000 and frame bottom 1200 give a keyboard height of 800; 0
            // means the keyboard is closed.
            val heightDifference = windowBottom - r.bottom
            if (heightDifference != keyboardOffset) {
                var translationY = 0
                var animate = true
                // A decor view at the top of the screen means the window itself was not pushed up,
                // so the panel has to be moved by hand.
                if (location[1] == 0) {
                    // With text present, a manual animator raises the panel in step with the
                    // keyboard and re-reads the window position on each frame.
                    if (reportEdit?.editableText?.isNotEmpty() == true && heightDifference != 0) {
                        animate = false
                        val valueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(220)
                        // With zero tension this interpolator eases out with no overshoot.
                        valueAnimator.interpolator = OvershootInterpolator(0f)
                        valueAnimator.addUpdateListener {
                            val value = (it.animatedValue as Float)
                            window.decorView.getLocationOnScreen(location)
                            var newTl =
                                -(heightDifference * value + location[1] - 10)
                            // Translation is negative for upward moves, so only smaller values are
                            // applied and the panel never drops back during this animation.
                            if (newTl < (inputLayout?.translationY ?: 0f)) {
                                //只允许动画更新上移
                                inputLayout?.translationY = newTl
                            }
                        }
                        valueAnimator.start()
                    } else if (heightDifference != 0) {
                        // Empty editor with the keyboard open: the offset comes from the measured
                        // sizes of the panel, scroll view and editor rather than the keyboard
                        // height.
                        translationY = inputLayout!!.measuredHeight - scrollView!!.bottom +
                            scrollView!!.measuredHeight - reportEdit!!.bottom
                    }
                } else if (heightDifference > 0) {
                    // The window was shifted, so the panel moves by that shift plus the keyboard
                    // height, less 10; e.g. shift 50 and keyboard 800 give a lift of 840.
                    translationY = location[1] + heightDifference - 10
                }
                // Stored before animating, so later layout passes with the same height skip this
                // block.
                keyboardOffset = heightDifference
                // When the keyboard closes, translationY stays 0 and the panel animates back to
                // its resting place.
                if (animate) {
                    inputLayout!!.animate().translationY(-translationY.toFloat()).setDuration(200)
                        .setInterpolator(OvershootInterpolator(0f)).start()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onReportFinish(event: ReportResult) {
        // The dialog is dismissed on any result, while the screen stays open after a failure so
        // the user can retry.
        progressDialog?.dismiss()
        if (event.success) {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun initViews() {
        // Keys must match those written by start; missing extras fall back to 0, 0L or null.
        reportType = intent.getIntExtra("report_type", 0)
        reportReason = intent.getStringExtra("report_reason")
        feedId = intent.getStringExtra("report_feed_id")
        commentId = intent.getStringExtra("report_comment_id")
        reportUid = intent.getLongExtra("report_uid", 0L)
        reportEdit = findViewById(R.id.report_edit)
        textCount = findViewById(R.id.text_count)
        commitButton = findViewById(R.id.report_commit_btn)
        inputLayout = findViewById(R.id.input_layout)
        textCount?.text = resources.getString(R.string.community_report_text_count, 0)
        scrollView = findViewById(R.id.report_edit_scrollView)
        findViewById<View>(R.id.report_back).setOnClickListener { onBackClick(this, it) }
        findViewById<View>(R.id.report_input_root).setOnClickListener { finishOnRootClick(this, it) }
        // Being clickable, the panel consumes taps on itself so they do not fall through to the
        // views beneath it.
        inputLayout?.isClickable = true
        inputLayout?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Only for reason "5" is the hint swapped, and only for types 0 and 1; other types keep
        // the layout hint.
        if ("5" == reportReason) {
            if (reportType == 0) {
                reportEdit?.setHint(R.string.community_report_input_hint_link_feed)
            } else if (reportType == 1) {
                reportEdit?.setHint(R.string.community_report_input_hint_link_user)
            }
        }
        reportEdit?.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = TextCounter.measure(s.toString(), true)
                // Rounds half up, e.g. 4.5 becomes 5 and 4.4 becomes 4.
                val sum = (value + 0.5f).toInt()
                textCount?.text = resources.getString(R.string.community_report_text_count, sum)
                // Selected state marks the counter once the text exceeds the 200 limit.
                textCount?.apply { isSelected = sum > 200 }
                val input = s.toString()
                var start = 0
                var end = input.length - 1
                var checkEnd = false
                // Strips leading and trailing characters at or below a space, like String.trim;
                // e.g. "  abcde " gives start 2 and end 6, so "abcde". Empty or all-blank input
                // leaves start past end and yields an empty string.
                while (start <= end) {
                    val char = input[if (!checkEnd) start else end]
                    val isSpaceChar = char <= ' '
                    if (!checkEnd) {
                        if (!isSpaceChar) {
                            checkEnd = true
                        } else {
                            start++
                        }
                    } else if (!isSpaceChar) {
                        break
                    } else {
                        end--
                    }
                }
                val newInput = input.subSequence(start, end + 1).toString()
                val length = (TextCounter.measure(newInput, true) + 0.5f).toInt()
                // Commit is allowed only when the trimmed text measures at least 5 and the full
                // text at most 200; the count uses the untrimmed text.
                if (length < 5 || sum > 200) {
                    commitButton?.alpha = 0.3F
                    commitButton?.isEnabled = false
                } else {
                    commitButton?.alpha = 1F
                    commitButton?.isEnabled = true
                }
            }
        })
        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        commitButton?.setOnClickListener { onCommitClick(this, it) }
        val baseText = getString(R.string.community_report_understand_standard)
        val linkText = getString(R.string.community_report_standard)
        // The link is built only when the link phrase occurs in the sentence; otherwise the text
        // view keeps its layout text.
        val start = baseText.indexOf(linkText)
        if (start >= 0) {
            val linkSpan = LinkSpan(linkText)
            linkSpan.setRange(LinkRange(start, start + linkText.length))
            linkSpan.setTextColor(Color.parseColor("#FD3960"))
            linkSpan.setClickListener(object : LinkSpan.ClickSpanListener {
                override fun onSpanClick(link: LinkSpan, clickedText: String) {
                    // Ignores taps repeated within 1000 ms, so a double tap opens only one page.
                    if (RapidActionGuard.isRapidTapWithin(1000))
                        return
                    // Preview builds open a separate address for the standards page.
                    val url = if (ApiUrls.isPreview())
                        "http://preapi.report-standard.example/api/"
                    else
                        "http://report-standard.example/api/"
                    val context: Context = this@ReportInputActivity
                    val intent = Intent(this@ReportInputActivity, WebviewH5Activity::class.java)
                    intent.putExtra("EXTRA_ONLINE_HTML_FILE", url)
                    intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
                    context.startActivity(intent)
                }
            })
            (findCachedView(R.id.communityReportStandard) as TextView).movementMethod = LinkMovementMethod.getInstance()
            val spannableString = SpannableString(baseText)
            spannableString.setSpan(LinkClickSpan(this, linkSpan), start, start + linkText.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            (findCachedView(R.id.communityReportStandard) as TextView).text = spannableString
        }
    }

    override fun onResume() {
        super.onResume()
        // Together with the inner post this waits about 250 ms before asking for the keyboard,
        // giving the window time to gain focus.
        reportEdit?.postDelayed({ showKeyboardDelayed(this) }, 150)
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val string = savedInstanceState.getString("input_text")
        // Only non-empty text is restored, matching what onSaveInstanceState stores.
        if (!TextUtils.isEmpty(string))
            reportEdit?.setText(string);
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val inputText = reportEdit?.editableText.toString()
        if (!TextUtils.isEmpty(inputText))
            outState.putString("input_text", inputText);
    }

    companion object {
        fun start(
            fragment: Fragment,
            reportReason: String?,
            feedId: String?,
            commentId: String?,
            uid: Long,
            type: Int
        ) {
            // A fragment with no activity cannot launch anything, so the call does nothing.
            if (fragment.activity == null)
                return;
            val intent = Intent(fragment.activity, ReportInputActivity::class.java)
            intent.putExtra("report_reason", reportReason)
            intent.putExtra("report_feed_id", feedId)
            intent.putExtra("report_comment_id", commentId)
            intent.putExtra("report_uid", uid)
            intent.putExtra("report_type", type)
            // Request code 1 lets the fragment receive RESULT_OK when a report succeeds or the
            // background is tapped.
            fragment.startActivityForResult(intent, 1)
            fragment.activity?.overridePendingTransition(R.anim.fade_in, 0);
        }

        /**
         * Navigation bar height, read once when the companion is first used; 0 turns off the
         * bar-toggle check in the layout listener.
         */
        @JvmStatic
        private val keyboardThreshold: Int =
            ScreenInfo.getInstance().getNavigationBarHeight()

        @JvmStatic
        private fun finishOnRootClick(activity: ReportInputActivity, view: View) {
            // Tapping outside the panel also closes the screen with RESULT_OK.
            activity.setResult(RESULT_OK)
            activity.finish()
        }

        @JvmStatic
        private fun onBackClick(activity: ReportInputActivity, view: View) {
            activity.onBackPressed()
        }

        @JvmStatic
        private fun showKeyboardDelayed(activity: ReportInputActivity) {
            // Second delay of the keyboard sequence begun in onResume.
            activity.reportEdit?.postDelayed({ showSoftInput(activity) }, 100)
        }

        @JvmStatic
        private fun showSoftInput(activity: ReportInputActivity) {
            if (activity.inputMethodManager != null) {
                activity.inputMethodManager!!.showSoftInput(activity.reportEdit, 0)
            }
        }

        @JvmStatic
        private fun onCommitClick(activity: ReportInputActivity, view: View) {
            activity.submitReport()
        }

        @JvmStatic
        private fun showProgress(activity: ReportInputActivity) {
            // Called from ReportSubmitter, which can reach the activity only through this
            // companion helper.
            activity.showProgressDialog()
        }
    }

    fun findCachedView(viewID: Int): View? {
        // A null lookup is not cached, so a missing id triggers findViewById again on the next
        // call.
        var view = viewCache.get(viewID)
        if (view == null) {
            view = findViewById<View>(viewID)
            if (view != null) {
                viewCache.put(viewID, view)
            }
        }
        return view
    }
}
