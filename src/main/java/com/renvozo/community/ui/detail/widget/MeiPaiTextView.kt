/*
 * Shows a feed's source description and opens the source link on click. bind stores the FeedBean
 * and shows the label only when the source has both a description and an icon. onClick drops rapid
 * clicks and invalid activities, then handleSourceClick reports the click and routes the link by
 * its URI scheme. Links whose scheme contains "mtmv" first go through a confirmation dialog. Its
 * buttons call the companion helpers, which report the choice, then launch the link in the target
 * app or fall back to that app's store page.
 */
package com.renvozo.community.ui.detail.widget

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.renvozo.album2.util.ClickThrottle
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.util.ActivityUtils
import app.webhandler.CommandDispatcher

class MeiPaiTextView : AppCompatTextView, View.OnClickListener {

    lateinit var feedBean: FeedBean
    /**
     * Resolved once when the view is constructed and not refreshed by bind; openMarket and the
     * companion helpers do nothing when it is null.
     */
    var activity: AppCompatActivity? = ActivityUtils.findActivityForView(this)

    private fun openMarket(appPackageName: String) {
        val uri = Uri.parse("market://details?id=$appPackageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity?.startActivity(goToMarket)
    }

    private fun handleSourceClick() {
        if (!this::feedBean.isInitialized) {
            return
        }
        if (feedBean.source_info != null && !TextUtils.isEmpty(feedBean.source_info?.link)) {
            val link = feedBean.source_info?.link
            // The "id" query parameter from this URI is sent with the click report and with the
            // dialog choice.
            val contentUrl = Uri.parse(link) ?: return
            FeedEventReporter.reportMeipaiClick(feedBean, contentUrl.getQueryParameter("id"), feedBean.source_info?.name)
            // Both scheme checks use contains, so any scheme that includes one of these substrings
            // matches.
            if (contentUrl.scheme?.contains("meituxiuxiu") == true) {
                // This branch resolves the activity from the context at click time rather than
                // using the activity field.
                CommandDispatcher.handleCommandUrl(ActivityUtils.findContextActivity(this),
                    link)
            } else if (contentUrl.scheme?.contains("mtmv") == true) {
                CommonAlertDialog.Builder(activity)
                    .setTitle(null)
                    .setMessage(R.string.meitu_community_jump_meipai_tips)
                    .setNegativeButton(R.string.cancel) { dialog, which ->
                        onJumpCancelled(
                            this,
                            contentUrl,
                            dialog,
                            which
                        )
                    }
                    .setPositiveButton(R.string.meitu_app__action_open) { dialog, which ->
                        onOpenMeipaiClicked(
                            this,
                            contentUrl,
                            "com.renvozo.meipaimv",
                            dialog,
                            which
                        )
                    }
                    .setCanceledOnTouchOutside(false)
                    .create()
                    .show()
            } else {
                CommandDispatcher.handleCommandUrl(activity, link)
            }
        }
    }

    fun bind(feedBean: FeedBean) {
        this.feedBean = feedBean
        updateSourceLabel()
        setOnClickListener(this)
    }

    fun updateSourceLabel() {
        if (!this::feedBean.isInitialized) {
            return
        }
        // The icon is only checked here; this view does not display it.
        if (feedBean.source_info != null && !TextUtils.isEmpty(feedBean.source_info?.desc) && !TextUtils.isEmpty(
                feedBean.source_info?.icon
            )
        ) {
            text = feedBean.source_info?.desc
            visibility = View.VISIBLE
        } else {
            text = ""
            visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        if (ClickThrottle.isRapidClick()) {
            return
        }
        if (ActivityUtils.isActivityInvalid(this)) {
            return
        }
        handleSourceClick()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {
        private fun onJumpCancelled(
            view: MeiPaiTextView, contentUrl: Uri,
            dialog: DialogInterface?, which: Int
        ) {
            // Reports choice 0 for cancel, while onOpenMeipaiClicked reports 1.
            FeedEventReporter.buildMeipaiParams(view.feedBean, contentUrl.getQueryParameter("id"), 0)
        }

        private fun onOpenMeipaiClicked(
            view: MeiPaiTextView, contentUrl: Uri, packageName: String,
            dialog: DialogInterface?, which: Int
        ) {
            FeedEventReporter.buildMeipaiParams(view.feedBean, contentUrl.getQueryParameter("id"), 1)
            try {
                // The result is not used; the call throws NameNotFoundException when the target
                // package is not installed, which sends the user to its store page.
                view.activity?.packageManager?.getApplicationInfo(packageName,
                    0)
                val intent = Intent(Intent.ACTION_VIEW, contentUrl)
                // Exact match, so the package is pinned only when the scheme is exactly "mtmv";
                // other matching schemes leave the choice of app to the system.
                if ("mtmv" == contentUrl.scheme) {
                    intent.setPackage(packageName)
                }
                view.activity?.startActivity(intent)
            } catch (e: PackageManager.NameNotFoundException) {
                view.openMarket(packageName)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                view.openMarket(packageName)
            }
        }
    }

}
