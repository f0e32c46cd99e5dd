/*
 * Binds one ad entry of a feed list to a card: a cover sized within aspect bounds, an optional
 * round icon, description, ad tag, call-to-action button and a muted autoplay video. bind stores
 * the ad, report info, tracking, download URL and package name that the click handlers and status
 * code read later, so it must run before clicks or onBind. Each click reports an event, then the
 * shared ClickHandler opens the ad link and, for the find-out button, may start an APK download.
 * The action area shows find-out, open, install or a progress bar, refreshed on bind, on activity
 * start while attached, and on download events.
 */
package com.renvozo.mtcommunity.widget.viewholder

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.renvozo.business.ads.core.bean.AllReportInfoBean
import com.renvozo.business.ads.meitu.MtbAdLinkUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.AdsBean
import com.renvozo.mtcommunity.common.bean.TrackingBean
import com.renvozo.mtcommunity.widget.player.VideoProxyCache
import com.renvozo.mtcpdownload.DownloadManager
import com.renvozo.mtcpdownload.entity.AppInfo
import com.renvozo.util.ImageThumbnailUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.home.HomeTopConfig
import topview.TransitionSplashEvent
import app.launch.HomeStyleHelper
import ads.analytics.MacroReplaceManager
import analytics.report.ReportHelper
import app.ads.download.AdDownloadHelper
import app.ads.download.AppInfoCache
import app.ads.download.FeedStyle
import download.DownloadHelper2
import download.DownloadProgressEvent
import app.system.android.AppUtils
import frame.GlideRequestsFactory
import display.DensityUtils

/**
 * smallIcon picks a 32 dp icon instead of 24 dp. Every child view is looked up once in init, so
 * the item layout must contain all the ids used there.
 */
open class AdsItemHolder(itemView: View, smallIcon: Boolean = false) : BaseVideoHolder(itemView) {

    /**
     * Event ids handed to reportEvent. Video and image ads use different ids for the same click
     * target, chosen by adsBean.isVideo. The helpers below take the holder explicitly so that the
     * listeners created in init can reach its private state.
     */
    companion object {
        private val eventCodeVideoDesc = "12002"
        private val eventCodeVideoFindOut = "12003"
        private val eventCodeVideoIcon = "12005"
        private val eventCodeImageDesc = "41002"
        private val eventCodeImageIcon = "41003"
        private val eventCodeImageFindOut = "41004"
        val eventCodeCover = "41000"
        val eventCodeDownload = "41001"

        /**
         * The view tag holds the feedback list set in bind. The click is dropped when there is no
         * tag or no listener. Otherwise the listener also gets the adapter position and the bound
         * report info and tracking.
         */
        private fun onFeedbackClick(holder: AdsItemHolder, it: View) {
            //为防止拉取到的数据有问题，这里进行判断
            if (it.tag != null && holder.feedbackListener != null) {
                holder.feedbackListener!!.onFeedbackClick(it, it.tag as java.util.ArrayList<AdsBean.AdFeedBack>, holder.adapterPosition, holder.reportInfo, holder.tracking)
            }
        }

        /**
         * Reports first, then delegates, so the event is sent even when the handler then finds no
         * link and does nothing. adsBean must already be bound, or the !! throws.
         */
        private fun onDescClick(holder: AdsItemHolder, it: View) {
            holder.reportEvent(
                    if (holder.adsBean!!.isVideo)
                        eventCodeVideoDesc
                    else
                        eventCodeImageDesc
            )
            holder.descClickHandler.onClick(it)
        }

        private fun onIconClick(holder: AdsItemHolder, it: View) {
            holder.reportEvent(
                    if (holder.adsBean!!.isVideo)
                        eventCodeVideoIcon
                    else
                        eventCodeImageIcon
            )
            holder.iconClickHandler.onClick(it)
        }

        private fun onFindOutClick(holder: AdsItemHolder, it: View) {
            // In the compact layout the find-out click is not reported here, but the handler still
            // runs.
            if (!holder.compact) {
                holder.reportEvent(
                        if (holder.adsBean!!.isVideo)
                            eventCodeVideoFindOut
                        else
                            eventCodeImageFindOut
                )
            }
            holder.findOutClickHandler.onClick(it)
        }

        /**
         * Runs once the cover has a measured width. The video height scales that width by the
         * cover's height-to-width ratio; for example, a ratio of 2 with a width of 540 gives 1080.
         * When the cover width is zero or less, it falls back to a square.
         */
        private fun playVideoWhenLaidOut(holder: AdsItemHolder) {
            // After layout, here, we can get the actual size of cover image view.
            val height = if (holder.adsBean!!.ad_cover_width > 0) {
                (holder.coverView!!.width * (holder.adsBean!!.ad_cover_height / holder.adsBean!!.ad_cover_width)).toInt()
            } else {
                holder.coverView!!.width
            }
            holder.startVideo(null, holder.adsBean!!.getVideo_url(), null, holder.coverView!!.width, height)
        }

        /**
         * Reads the package name stored inside an APK file through PackageManager. Returns null
         * for an empty path or when the archive info cannot be read.
         */
        private fun resolveApkPackageName(context: Context, path: String?): String? {
            if (TextUtils.isEmpty(path)) {
                return null
            }
            val packageManager = context.packageManager
            val info = packageManager.getPackageArchiveInfo(path!!, PackageManager.GET_ACTIVITIES)
            var result: String? = null
            if (info != null) {
                result = info.packageName
            }
            return result
        }

        /**
         * For business ads (isBusinessAd == 1), mTag true shows adTypeTxt unstyled, while mTag
         * false shows cornerMark in white bold 10 dp text on the regular corner background. Any
         * other isBusinessAd, null included, shows cornerMark with the same styling on the yellow
         * background. An empty text hides the view.
         */
        fun applyAdTag(tvTag: TextView, adTypeTxt: String?, cornerMark: String?, isBusinessAd: Int?,
                       mTag: Boolean) {
            if (isBusinessAd != null && isBusinessAd == 1) {
                if (mTag) {
                    if (!TextUtils.isEmpty(adTypeTxt)) {
                        tvTag.visibility = View.VISIBLE
                        tvTag.text = adTypeTxt
                    } else {
                        tvTag.visibility = View.GONE
                    }
                } else {
                    if (!TextUtils.isEmpty(cornerMark)) {
                        tvTag.visibility = View.VISIBLE
                        tvTag.text = cornerMark
                        tvTag.setTextColor(Color.WHITE)
                        tvTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                        tvTag.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        tvTag.setBackgroundResource(R.drawable.community_bg_feed_item_corner)
                    } else {
                        tvTag.visibility = View.GONE
                    }
                }
            } else {
                if (!TextUtils.isEmpty(cornerMark)) {
                    tvTag.visibility = View.VISIBLE
                    tvTag.text = cornerMark
                    tvTag.setTextColor(Color.WHITE)
                    tvTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                    tvTag.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    tvTag.setBackgroundResource(R.drawable.community_bg_feed_item_corner_yellow)
                } else {
                    tvTag.visibility = View.GONE
                }
            }
        }
    }

    /**
     * There is one handler per clickable area, each holding its own link, and all of them fall
     * back to the cover link set in bind. openClickHandler and installClickHandler are attached to
     * operateView depending on the install or download state.
     */
    private val descClickHandler = ClickHandler()
    private val iconClickHandler = ClickHandler()
    private val findOutClickHandler = ClickHandler()
    private val openClickHandler = OpenClickHandler()
    private val installClickHandler = InstallClickHandler()
    private val descView: TextView
    private val iconView: ImageView
    @JvmField protected val findOutView: TextView
    @JvmField protected val operateView: TextView
    @JvmField protected val downloadingLayout: View
    @JvmField protected val downloadingText: TextView
    private val adTagView: TextView
    @JvmField protected val bottomLayout: ViewGroup
    private val cardContent: RelativeLayout
    /**
     * Assigned only in findThumbnail. Every use below goes through !!, so that lookup must have
     * happened first.
     */
    private var coverView: ImageView? = null
    private var feedbackListener: FeedbackListener? = null
    private val iconSize: Int
    /**
     * Both values are reset and re-parsed on every bind. An empty packageName makes the status
     * code fall back to the URL-based download state.
     */
    private var downloadUrl: String? = null
    private var packageName: String? = null
    private var reportInfo: AllReportInfoBean? = null
    private var tracking: TrackingBean? = null
    /**
     * True unless both the icon and the description are visible. It drives updateLayoutParams,
     * hides the find-out button in hideActionButtons and skips find-out reporting.
     */
    protected var compact: Boolean = false
        private set

    protected var adsBean: AdsBean? = null
        private set

    /**
     * True only for a topview ad whose video URL equals HomeTopConfig.pageSubtitle. canPlayVideo
     * refuses such videos.
     */
    val isTopviewVideo: Boolean
        get() = adsBean != null && adsBean!!.isTopview && adsBean!!.getVideo_url() == HomeTopConfig.pageSubtitle

    /**
     * Half the screen width after removing 24 dp. For example, a 1080 px screen where dp(24f) is
     * 72 gives 504. Subclasses may override it for other card widths.
     */
    protected open val coverWidth: Float
        get() {
            return ((DensityUtils.screenWidth() - DensityUtils.dp(24f)) / 2).toFloat()
        }

    private val isPlayingTopView: Boolean
        get() = HomeTopConfig.isVisible && isTopviewVideo

    /**
     * Returned by getLogId. It is set through setItemPosition so that subclasses can hook the
     * assignment.
     */
    private var itemPosition: Int = 0

    interface FeedbackListener {
        fun onFeedbackClick(view: View, feedbacks: ArrayList<AdsBean.AdFeedBack>, position: Int, reportInfo: AllReportInfoBean?, trackingBean: TrackingBean?)

    }

    protected open fun setItemPosition(position: Int) {
        itemPosition = position
    }

    fun setFeedbackListener(listener: FeedbackListener) {
        this.feedbackListener = listener
    }

    /**
     * The icon size is computed once in pixels and used as Glide's override size in bindIcon.
     */
    init {
        iconSize = if (smallIcon) DensityUtils.dp(32f) else DensityUtils.dp(24f)
        descView = itemView.findViewById(R.id.meitu_app__feed_ad_item_desc_tv)
        iconView = itemView.findViewById(R.id.meitu_app__feed_ad_item_avatar_iv)
        findOutView = itemView.findViewById(R.id.meitu_app__feed_ad_item_find_out_tv)
        operateView = itemView.findViewById(R.id.meitu_app__feed_ad_item_operate_tv)
        downloadingLayout = itemView.findViewById(R.id.meitu_app__feed_ad_item_downloading_lyt)
        downloadingText = itemView.findViewById(R.id.meitu_app__feed_ad_item_downloading_tv)
        adTagView = itemView.findViewById(R.id.meitu_app__feed_ad_item_ad_tag_tv)
        bottomLayout = itemView.findViewById(R.id.meitu_app__feed_ad_item_bottom_lyt)
        cardContent = itemView.findViewById(R.id.meitu_app__feed_ad_item_card_content)

        descView.setOnClickListener {
            onDescClick(this, it)
        }

        iconView.setOnClickListener {
            onIconClick(this, it)
        }

        findOutView.setOnClickListener {
            onFindOutClick(this, it)
        }

        // The observer is registered only while the item view is attached, so detached holders are
        // not refreshed. On each ON_START it re-reads the package's cached AppInfo, or the URL's
        // download state when no package is known, so changes made while the activity was stopped
        // show up. Nothing is registered when the context is not an AppCompatActivity.
        val context = itemView.context
        if (context is AppCompatActivity) {
            val lifecycle = context.lifecycle
            val observer = object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                public fun onStart() {
                    if (!TextUtils.isEmpty(packageName)) {
                        applyAppInfoStatus(AppInfoCache.getAppInfo(packageName!!))
                    } else {
                        updateDownloadStatus(downloadUrl)
                    }
                }
            }
            itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    lifecycle.addObserver(observer)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    lifecycle.removeObserver(observer)
                }
            })
        }
    }

    /**
     * Resolves the target from its own link first, then from the cover link's sdk_url. With
     * neither, the click does nothing.
     */
    private open inner class ClickHandler : View.OnClickListener {

        private var link: String? = null
        private var coverLink: AdsBean.AdLinkBean? = null

        fun setCoverLink(coverLink: AdsBean.AdLinkBean) {
            this.coverLink = coverLink
        }

        fun setLink(link: String?) {
            this.link = link
        }

        override fun onClick(v: View) {
            val sdkInfoUrl = if (!TextUtils.isEmpty(link)) link else coverLink?.sdk_url
            if (TextUtils.isEmpty(sdkInfoUrl)) {
                // Link to nothing.
                return
            }

            // When a package is known, AdDownloadHelper.installOrLaunch gets the first chance, and
            // a true result ends the click without opening the link.
            if (!TextUtils.isEmpty(packageName) && AdDownloadHelper.installOrLaunch(packageName!!)) {
                return
            }

            // System macros in the URL are replaced before parsing, and the report info is turned
            // into ad params for the launch.
            val uri = Uri.parse(MacroReplaceManager.replaceSystemInfo2(sdkInfoUrl!!))
            MtbAdLinkUtils.launchByUri(v.context, uri, ReportHelper.toAdParams(reportInfo), null)

            // Only the find-out button can start a background download, only when both a download
            // URL and a package name were parsed, and only after the link has been opened.
            if (v.id == R.id.meitu_app__feed_ad_item_find_out_tv && !TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(packageName)) {
                // Start background downloading process

                try {
                    // The download needs web_url and app_name query parameters and a numeric
                    // version_code. A missing or non-numeric version_code throws into the catch,
                    // so no download starts and the error is only printed.
                    if (TextUtils.isEmpty(uri.getQueryParameter("web_url"))) {
                        return
                    }
                    val appName = uri.getQueryParameter("app_name")
                    if (TextUtils.isEmpty(appName)) {
                        return
                    }
                    val versionCode = uri.getQueryParameter("version_code")
                    val versionCodeValue = Integer.parseInt(versionCode!!)
                    DownloadManager.getInstance(BaseApplication.getApplication()).download(v.context, downloadUrl!!, packageName!!, versionCodeValue, appName!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Always reports the find-out event id, even in compact mode where onFindOutClick skips the
     * report, then runs the shared link logic.
     */
    private inner class OpenClickHandler : ClickHandler() {
        override fun onClick(v: View) {
            reportEvent(if (adsBean!!.isVideo)
                eventCodeVideoFindOut
            else
                eventCodeImageFindOut)
            super.onClick(v)
        }
    }

    /**
     * Same reporting as OpenClickHandler. It is a separate instance because operateView switches
     * between the two.
     */
    private inner class InstallClickHandler : ClickHandler() {
        override fun onClick(v: View) {
            reportEvent(if (adsBean!!.isVideo)
                eventCodeVideoFindOut
            else
                eventCodeImageFindOut)
            super.onClick(v)
        }
    }

    /**
     * With no icon or icon URL the icon is hidden. Otherwise it is loaded circle-cropped at
     * iconSize, with a default header placeholder and a cross-fade, and the icon's own link
     * becomes the click target.
     */
    private fun bindIcon(adsBean: AdsBean) {
        if (adsBean.ad_icon == null || TextUtils.isEmpty(adsBean.ad_icon.icon_url)) {
            iconView.visibility = View.GONE
        } else {
            iconView.visibility = View.VISIBLE
            GlideRequestsFactory.with(itemView.context).load(adsBean.ad_icon.icon_url)
                    .transform(CircleCrop())
                    .placeholder(R.drawable.icon_default_header)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .override(iconSize)
                    .into(iconView)
            iconClickHandler.setLink(adsBean.ad_icon.icon_link)
        }
    }

    /**
     * Hides the description when it is missing or empty. Otherwise it shows the text and uses the
     * description link for clicks.
     */
    private fun bindDescription(adsBean: AdsBean) {
        if (adsBean.ad_desc == null || TextUtils.isEmpty(adsBean.ad_desc.desc)) {
            descView.visibility = View.GONE
        } else {
            descView.visibility = View.VISIBLE
            descView.text = adsBean.ad_desc.desc
            descClickHandler.setLink(adsBean.ad_desc.desc_link)
        }
    }

    /**
     * Compact mode makes the bottom bar 28 dp with no side margins and stretches each action view
     * to fill it, with 12 dp text and the _1 backgrounds. Normal mode uses a 37.7 dp bar with 12
     * dp margins, right-aligned actions and 10 dp text, and lifts the description 37.7 dp above
     * the bar. Each params object is reassigned so the view relayouts, and compact must already be
     * set.
     */
    protected open fun updateLayoutParams() {
        (descView.layoutParams as RelativeLayout.LayoutParams).run {
            bottomMargin = if (compact) 0 else DensityUtils.dp(37.7f)
            descView.layoutParams = this
        }
        (bottomLayout.layoutParams as RelativeLayout.LayoutParams).run {
            height = DensityUtils.dp(if (compact) 28f else 37.7f)
            leftMargin = if (compact) 0 else DensityUtils.dp(12f)
            rightMargin = if (compact) 0 else DensityUtils.dp(12f)
            bottomLayout.layoutParams = this
        }
        (findOutView.layoutParams as FrameLayout.LayoutParams).run {
            gravity = if (compact) Gravity.CENTER else Gravity.RIGHT or Gravity.CENTER
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            height = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            findOutView.layoutParams = this
        }
        (operateView.layoutParams as FrameLayout.LayoutParams).run {
            gravity = if (compact) Gravity.CENTER else Gravity.RIGHT or Gravity.CENTER
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            height = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else DensityUtils.dp(20f)
            operateView.layoutParams = this
        }
        operateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (compact) 12f else 10f)
        (downloadingLayout.layoutParams as FrameLayout.LayoutParams).run {
            gravity = if (compact) Gravity.CENTER else Gravity.RIGHT or Gravity.CENTER
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            height = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            downloadingLayout.layoutParams = this
        }
        downloadingLayout.setBackgroundResource(if (compact) R.drawable.meitu_app__feed_ad_item_ad_download_inactive_bg_1 else R.drawable.meitu_app__feed_ad_item_ad_download_inactive_bg)
        (downloadingText.layoutParams as FrameLayout.LayoutParams).run {
            gravity = if (compact) Gravity.CENTER else Gravity.RIGHT or Gravity.CENTER
            width = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            height = if (compact) ViewGroup.LayoutParams.MATCH_PARENT else DensityUtils.dp(20f)
            downloadingText.layoutParams = this
        }
        downloadingText.setBackgroundResource(if (compact) R.drawable.meitu_app__feed_ad_item_ad_download_active_bg_1 else R.drawable.meitu_app__feed_ad_item_ad_download_active_bg)
        downloadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, if (compact) 12f else 10f)
    }

    /**
     * Does nothing without report info. It writes event_id and event_type into the bound
     * reportInfo object in place, so the last click's values stay on it. Image ads always get type
     * "1". Video ads get "1" only when cover_link has a non-empty sdk_url, otherwise "3".
     */
    private fun reportEvent(event_id: String) {
        if (reportInfo == null) return
        reportInfo!!.event_id = event_id
        reportInfo!!.event_type = if (adsBean!!.isVideo) {
            //视频广告
            if (adsBean!!.cover_link == null)
                "3"
            else
                if (!TextUtils.isEmpty(adsBean!!.cover_link.sdk_url))
                    "1"
                else
                    "3"
        } else {
            "1"
        }
        ReportHelper.reportClick(reportInfo, tracking)
    }

    /**
     * Accessors for subclasses, returning the same views as the protected fields.
     */
    protected fun getFindOutView(): TextView {
        return findOutView
    }

    protected fun getOperateView(): TextView {
        return operateView
    }

    protected fun getDownloadingLayout(): View {
        return downloadingLayout
    }

    protected fun getDownloadingText(): TextView {
        return downloadingText
    }

    protected fun getBottomLayout(): ViewGroup {
        return bottomLayout
    }

    /**
     * Without button text, all three handlers lose their own link and every action view is hidden.
     * With text, the three handlers share the button link, and the visible action is picked from
     * the package's cached AppInfo, or from the URL's download state when no package is known.
     */
    private fun bindFindOutButton(adsBean: AdsBean) {
        if (adsBean.ad_tz_button == null || TextUtils.isEmpty(adsBean.ad_tz_button.ad_tz_button)) {
            findOutClickHandler.setLink(null)
            openClickHandler.setLink(null)
            installClickHandler.setLink(null)
            findOutView.visibility = View.GONE
            operateView.visibility = View.GONE
            downloadingLayout.visibility = View.GONE
        } else {
            findOutView.text = adsBean.ad_tz_button.ad_tz_button

            findOutClickHandler.setLink(adsBean.ad_tz_button.ad_tz_link)
            openClickHandler.setLink(adsBean.ad_tz_button.ad_tz_link)
            installClickHandler.setLink(adsBean.ad_tz_button.ad_tz_link)
            if (!TextUtils.isEmpty(packageName)) {
                val info = AppInfoCache.getAppInfo(packageName!!)
                applyAppInfoStatus(info)
            } else {
                updateDownloadStatus(downloadUrl)
            }
        }
    }

    /**
     * Delivered on the main thread. Registration happens only in startVideo's topview branch and
     * is undone in onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTransitionSplash(event: TransitionSplashEvent) {
    }

    override fun canPlayVideo(): Boolean {
        return !isTopviewVideo
    }

    override fun getLogId(): Int {
        return itemPosition
    }

    /**
     * False when unbound, since a null adsBean makes the comparison false.
     */
    override fun isAutoPlayable(): Boolean {
        return adsBean?.isVideo == true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check is needed because startVideo registers in only one branch.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun findVideoFlagIv(view: View): ImageView? {
        return null
    }

    /**
     * Also stores the cover view in coverView, which loadCoverImage, onBind and bind rely on.
     */
    override fun findThumbnail(view: View): ImageView {
        coverView = itemView.findViewById(R.id.meitu_app__feed_ad_item_cover_iv)
        return coverView!!
    }

    override fun findVideoContainer(view: View): FrameLayout {
        return itemView.findViewById(R.id.meitu_community_square_feed_item_media_container)
    }

    /**
     * Saved on the bean so that a later bind passes it back to updateVideo and playback can
     * continue.
     */
    override fun onVideoPositionSaved(position: Long) {
        adsBean!!.playPosition = position
    }

    /**
     * Scales the source aspect ratio to coverWidth and clamps the result between 9:16 and 16:9 of
     * that width. With coverWidth 504, a 1000x500 source gives 252, raised to 283.5, and a
     * 500x2000 source gives 2016, capped at 896. A zero width with a nonzero height makes the
     * ratio infinite, which yields the maximum.
     */
    private fun computeCoverHeight(height: Double, width: Double): Float {
        var coverHeight = (height / width * coverWidth).toFloat()
        val maxHeight = coverWidth / 9 * 16f
        val minHeight = coverWidth / 16 * 9f
        coverHeight = if (coverHeight > maxHeight) {
            maxHeight
        } else {
            Math.max(coverHeight, minHeight)
        }
        return coverHeight
    }

    private fun loadCoverImage(adsBean: AdsBean, transition: Transformation<Bitmap>) {
        val url = ImageThumbnailUtils.getBaseThumbnailUrl(adsBean.cover_url)
        val imageHeight = computeCoverHeight(adsBean.ad_cover_height.toDouble(), adsBean.ad_cover_width.toDouble())
        // The view size is fixed before loading so the card takes its final height ahead of the
        // image. Glide then decodes at original size and the caller's transformation shapes it.
        coverView!!.layoutParams.apply {
            width = coverWidth.toInt()
            height = imageHeight.toInt()
        }
        coverView!!.requestLayout()
        GlideRequestsFactory.with(itemView.context).load(url)
                .transform(transition)
                .placeholder(FeedStyle.getPlaceholderResId())
                .transition(DrawableTransitionOptions.withCrossFade())
                .override(Target.SIZE_ORIGINAL)
                .into(coverView!!)

    }

    /**
     * When the cover's width or height is still 0, playback is posted to the cover's queue so it
     * runs after layout. Otherwise it starts at once.
     */
    override fun onBind() {
        Runnable { playVideoWhenLaidOut(this) }.apply {
            if (coverView!!.width == 0 || coverView!!.height == 0) {
                coverView!!.post(this)
            } else {
                run()
            }
        }

    }

    open fun bind(adsBean: AdsBean, reportInfo: AllReportInfoBean, tracking: TrackingBean?,
             transition: Transformation<Bitmap>, itemPosition: Int) {
        this.adsBean = adsBean
        setItemPosition(itemPosition)

        this.reportInfo = reportInfo
        this.tracking = tracking

        // Cleared first so that a recycled holder keeps no previous ad's download target when
        // parsing yields nothing.
        downloadUrl = null
        packageName = null

        val downloadAndPackage = AdDownloadHelper.parseDownloadAndPackage(adsBean)
        if (downloadAndPackage != null) {
            downloadUrl = downloadAndPackage.first // Maybe null.
            packageName = downloadAndPackage.second // Maybe null.
            if (!TextUtils.isEmpty(packageName)) {
                AppInfoCache.cacheReportInfo(packageName!!, reportInfo)
            }
        }

        // Every handler falls back to the cover link when it has no link of its own.
        descClickHandler.setCoverLink(adsBean.cover_link)
        iconClickHandler.setCoverLink(adsBean.cover_link)
        findOutClickHandler.setCoverLink(adsBean.cover_link)
        openClickHandler.setCoverLink(adsBean.cover_link)
        installClickHandler.setCoverLink(adsBean.cover_link)

        loadCoverImage(adsBean, transition)

        bindDescription(adsBean)
        bindIcon(adsBean)
        // This must come after both bind calls have set visibility, and before updateLayoutParams
        // and bindFindOutButton, which read it through hideActionButtons.
        compact = !(iconView.visibility == View.VISIBLE && descView.visibility == View.VISIBLE)
        updateLayoutParams()
        bindFindOutButton(adsBean)

        // The bar is shown in compact mode, or when any icon or action view is visible. The
        // description does not count.
        if (compact
                || iconView.visibility == View.VISIBLE
                || findOutView.visibility == View.VISIBLE
                || operateView.visibility == View.VISIBLE
                || downloadingLayout.visibility == View.VISIBLE
        ) {
            bottomLayout.visibility = View.VISIBLE
        } else {
            bottomLayout.visibility = View.GONE
        }

        // The ad colour keeps its hue but gets saturation 0.06 and value 0.96. For example,
        // #FF0000 becomes about #F5E6E6.
        if (!TextUtils.isEmpty(adsBean.getColor_number())) {
            val hsv = floatArrayOf(0f, 0f, 0f)
            Color.colorToHSV(Color.parseColor(adsBean.getColor_number()), hsv)
            hsv[1] = 0.06f
            hsv[2] = 0.96f
            val newColor = Color.HSVToColor(hsv)
            cardContent.setBackgroundColor(newColor)
        }
        // applyAdTag sets visibility and styling, but the text it sets is replaced just below by
        // either the close-ad or the advertisement string.
        applyAdTag(adTagView, adsBean.ad_type_txt, adsBean.corner_mark, adsBean.is_business_ad, true)
        // With feedbacks, the tag turns into a close button and carries the list as its view tag
        // for onFeedbackClick.
        if (adsBean.getFeedbacks() != null && !adsBean.getFeedbacks().isNullOrEmpty()) {
            adTagView.setOnClickListener(feedbackClickListener)
            adTagView.setTag(adsBean.getFeedbacks())
            adTagView.setText(R.string.meitu_community_close_ad)
        } else {
            adTagView.setText(R.string.function_name_advertisement)
            adTagView.setOnClickListener(null)
        }

        // Non-video ads pass a null URL. The cover height comes from the layout params set in
        // loadCoverImage, because the view may not be measured yet.
        val videoUrl = if (this.adsBean!!.isVideo) {
            this.adsBean!!.getVideo_url()
        } else {
            null
        }
        updateVideo(null, videoUrl, null, this.adsBean!!.playPosition,
                coverView!!.width, coverView!!.layoutParams.height)
    }


    /**
     * While downloading, a negative progress falls back to the find-out button. Otherwise the
     * bar's background level is progress * 100, which maps 0..100 onto drawable levels 0..10000;
     * for example, 37 gives 3700. A finished download shows open or install, and anything else
     * shows find-out.
     */
    private fun updateDownloadStatus(url: String?) {
        if (DownloadHelper2.isDownloading(url)) {
            val progress = DownloadHelper2.getProgress(url)
            if (progress < 0) {
                hideActionButtons()
            } else {
                findOutView.visibility = View.GONE
                operateView.visibility = View.GONE
                downloadingLayout.visibility = View.VISIBLE
                downloadingText.background.level = progress * 100
            }

        } else if (DownloadHelper2.isDownloaded(url)) {
            findOutView.visibility = View.GONE
            operateView.visibility = View.VISIBLE
            downloadingLayout.visibility = View.GONE

            // Determine the go-to action based on whether the app has already been installed.
            val apkPath = DownloadHelper2.getDownloadPathForUrl(url)
            // Reads the package from the downloaded APK itself, so it works even when the ad gave
            // no package name.
            val apkPackage = resolveApkPackageName(itemView.context, apkPath)
            if (!TextUtils.isEmpty(apkPackage) && AppUtils.isPackageInstalled(apkPackage)) {
                operateView.setText(R.string.meitu_app__action_open)
                operateView.setOnClickListener(openClickHandler)
            } else {
                operateView.setText(R.string.meitu_app__action_install)
                operateView.setOnClickListener(installClickHandler)
            }
        } else {
            hideActionButtons()
        }
    }

    /**
     * An installed package takes priority over any cached state. No info, or status 0, 7 or 8,
     * shows find-out, and status 6 shows install. Any other status shows the progress bar, but
     * only for progress within 0..100.
     */
    private fun applyAppInfoStatus(info: AppInfo?) {
        when {
            !TextUtils.isEmpty(packageName) && AppUtils.isPackageInstalled(packageName) -> {
                // Already installed
                findOutView.visibility = View.GONE
                operateView.visibility = View.VISIBLE
                downloadingLayout.visibility = View.GONE
                operateView.setText(R.string.meitu_app__action_open)
                operateView.setOnClickListener(openClickHandler)
            }
            info == null || info.status == 0 || info.status == 8 || info.status == 7 -> {
                hideActionButtons()
            }
            info.status == 6 -> {
                // Already downloaded, just wait for user to install
                findOutView.visibility = View.GONE
                operateView.visibility = View.VISIBLE
                downloadingLayout.visibility = View.GONE
                operateView.setText(R.string.meitu_app__action_install)
                operateView.setOnClickListener(installClickHandler)
            }
            else -> {
                // We don't care about other states currently.
                val progress = info.progress
                if (progress < 0 || progress > 100) {
                    hideActionButtons()
                } else {
                    findOutView.visibility = View.GONE
                    operateView.visibility = View.GONE
                    downloadingLayout.visibility = View.VISIBLE
                    downloadingText.background.level = progress * 100
                }
            }
        }
    }

    /**
     * Returns to the default action state. In compact mode this leaves no action view visible.
     */
    private fun hideActionButtons() {
        findOutView.visibility = if (compact) View.GONE else View.VISIBLE
        operateView.visibility = View.GONE
        downloadingLayout.visibility = View.GONE
    }

    /**
     * Events with an empty URL or another URL are ignored. A match re-reads the download state for
     * the URL rather than using the event's own fields.
     */
    fun onDownloadEvent(event: DownloadProgressEvent) {
        // Status update callback for specific app.
        if (!TextUtils.isEmpty(event.url)) {
            if (downloadUrl != null && downloadUrl == event.url) {
                updateDownloadStatus(event.url)
            }
        }
    }

    override fun startVideo(coverUrl: String?, videoUrl: String, videoPath: String?,
                           videoWidth: Int, videoHeight: Int) {
        // Empty URLs are ignored. A topview video on the new home page is not played in the card:
        // the holder hides the top config, registers for events and hands the video size to
        // HomeTopConfig instead.
        if (TextUtils.isEmpty(videoUrl)) {
            return
        }
        if (isPlayingTopView && HomeStyleHelper.shouldUseNewHomePage()) {
            HomeTopConfig.isVisible = false
            EventBus.getDefault().register(this)
            HomeTopConfig.setPadding(HomeTopConfig.getContentOffset(), HomeTopConfig.getExpandHeight(), videoWidth, videoHeight)
            return
        }
        // Every other path also hides the top config before the view is set up.
        HomeTopConfig.isVisible = false
        initVideoView(videoWidth, videoHeight)
        if (!videoView!!.isPlaying) {
            // The source is set only at position 0, so a paused video resumes instead of
            // restarting. A topview video uses the URL from HomeTopConfig.pageTitle when it
            // is non-empty, and the proxy cache otherwise.
            if (videoView!!.currentPosition == 0L) {
                var proxyUrl = ""
                if (isTopviewVideo) {
                    proxyUrl = HomeTopConfig.pageTitle
                }
                if (TextUtils.isEmpty(proxyUrl)) {
                    proxyUrl = VideoProxyCache.proxyCache.getProxyUrl(videoUrl)
                }
                videoView!!.setVideoPath(proxyUrl)
                videoView!!.visibility = View.INVISIBLE
            }
            videoView!!.setAudioVolume(0f)
            videoView!!.start()

            // The loading animation runs only when the view was just hidden for a fresh source and
            // a flag view exists.
            if (videoView!!.visibility == View.INVISIBLE && videoFlagIv != null) {
                videoFlagIv!!.startAnimation(AnimationUtils.loadAnimation(itemView.context, R.anim.meitu_community_feed_item_video_ic_loading))
            }
        } else if (videoView!!.visibility == View.INVISIBLE) {
            videoView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Initialized after the init block. This is fine because only bind attaches it, to the ad tag.
     */
    private val feedbackClickListener = View.OnClickListener {
        onFeedbackClick(this@AdsItemHolder, it)
    }
}
