/*
 * Shows a bottom-sheet dialog from which the user can share a feed, topic, tag, favorites
 * collection, music page or real-shot page to social platforms, copy its link, download its media,
 * report it, dislike it, pin it or delete it. The companion factories put the content bean and
 * flags into the arguments, and onCreate copies them into fields. onViewCreated calls bindViews,
 * which inflates the share bar for the channel and region and decides which action buttons are
 * shown; onClick then routes each tap. Share and link actions take the first non-null bean in a
 * fixed priority to derive a content id, a content type string and a page code, then hand off to
 * CommonShareManager with a ShareCallback that holds this fragment only weakly. Network actions
 * (delete, pin, author settings) report back on callbacks that check the host is still alive
 * before touching the UI, and the spm segments live in the companion, so every instance shares
 * them.
 */
package com.renvozo.mtcommunity.widget.dialogFragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.google.gson.JsonObject
import com.renvozo.common.SafeDialogFragment
import com.renvozo.community.album.base.util.DownloadInfo
import com.renvozo.community.album.base.util.DownloadManager2
import com.renvozo.community.album.base.util.DownloadStateEnum
import com.renvozo.community.album.base.util.DownloadTask
import com.renvozo.community.ui.detail.video.VideoDetailActivity
import com.renvozo.community.ui.redpacket.redpacket.login.CommonActiveHelper
import com.renvozo.gdpr.RegionUtils
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.library.uxkit.dialog.SecureAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.CommunitySharePlatform
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.MusicBean
import com.renvozo.mtcommunity.common.bean.SettingBean
import com.renvozo.mtcommunity.common.bean.ShareBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.event.FeedPinEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.utils.share.CommonShareManager
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.usermain.UserMainActivity
import com.renvozo.mtcommunity.widget.DownloadProgressDialog
import com.renvozo.mtcommunity.widget.player.VideoProxyCache
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.util.ActivityUtils
import com.renvozo.pug.core.PugLog
import com.renvozo.libmtsns.framwork.i.ShareListener
import com.renvozo.libmtsns.framwork.i.SharePlatform2
import share.ShareResult
import org.greenrobot.eventbus.EventBus
import toast.ToastUtil
import app.system.android.ResourceUtils
import app.media.MediaScanner
import app.database.CommunityDatabase
import app.network.ApiUrls
import api.requests.FeedApi
import api.requests.SettingsApi
import analytics.report.StatisticsManager
import detail.ui.DownloadDialogHelper
import feed.viewmodel.FeedViewModel
import report.ReportDialogFragment
import display.DensityUtils
import utils.NetworkUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.Objects

/**
 * 底部分享弹出框
 */
class BottomShareDialogFragment : SafeDialogFragment(), View.OnClickListener {

    /**
     * Created in onCreate and reset in onDestroy; ShareCallback also reaches it through its weak
     * reference to record share events.
     */
    private var shareManager: CommonShareManager? = null
    /**
     * Read from the "feed" argument; the favorites and music factories never set it, so it is null
     * for those entries.
     */
    private var feedBean: FeedBean? = null
    /**
     * bindViews treats this as isSelfFeed: it shows delete, turns the watermark off and hides
     * dislike and report.
     */
    private var argDelete: Boolean = false  // 是否显示删除，作用同时否为本人
    /**
     * When true, bindViews returns right after wiring the close and share buttons, and the share
     * page code becomes 8.
     */
    private var argHot: Boolean = false // 是否是热门页面
    private var musicBean: MusicBean? = null
    private var topicBean: TopicBean? = null
    private var tagBean: TagBean? = null
    private var favoritesBean: FavoritesBean? = null
    /**
     * Set only by newRealShotInstance; it gives page code 11 and content type "6".
     */
    private var isRealShotPage = false  // 是否为实拍页面来源
    /**
     * Created lazily in showProgress and reused; togglePin checks whether it is showing to ignore
     * repeated taps.
     */
    private var progressDialog: CommonProgressDialog? = null
    /**
     * Stays 0 unless the feed factory passes it; 8 skips the copy-link click event in
     * copyShareLink, and 4 is required for the pin button to show.
     */
    private var fromType: Int = 0
    /**
     * Only passed on to recordShareEvent.
     */
    private var hotExpose: Boolean = false
    /**
     * The dislike button shows only when this is true and the feed is not the user's own.
     */
    private var showDislike = false
    /**
     * Index into feedBean.medias used when saving an image; defaults to 0.
     */
    private var imagePosition = 0
    /**
     * Kept so updatePinText can relabel the button after a toggle; null when the inflated layout
     * has no tv_pin.
     */
    private var pinView: TextView? = null

    /**
     * Starts true. It is turned off for the user's own feed in bindViews and after login when the
     * uid matches, and is otherwise set from the author's setting. For images, false means
     * saveMedia builds no DownloadCallback.
     */
    private var saveWithWatermark = true

    /**
     * Read when the dialog is built, so the arguments must already be set; a null bundle also
     * yields the bright style.
     */
    override fun getTheme(): Int {
        return if (arguments != null) {
            // Only the feed newInstance sets black mode; every other factory gets the bright theme.
            val blackMode = arguments!!.getBoolean("ARGS_IS_BLACK_MODE")
            if (blackMode) R.style.BottomShareDialog_Dark
            else R.style.BottomShareDialog_Bright
        } else {
            R.style.BottomShareDialog_Bright
        }
    }

    /**
     * Copies the arguments into fields once. Keys the chosen factory did not write read back as
     * null, false or 0, and the topic is kept only if the stored Serializable is a TopicBean.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shareManager = CommonShareManager()
        val args = arguments
        if (args != null) {
            feedBean = args.getParcelable("feed")
            favoritesBean = args.getParcelable("favorites")
            val serializableTop = args.getSerializable("topic")
            topicBean = if (serializableTop is TopicBean) serializableTop else null
            musicBean = args.getParcelable("MUSIC")
            tagBean = args.getParcelable("tag")
            argDelete = args.getBoolean("argDelete")
            argHot = args.getBoolean("argHot", false)
            isRealShotPage = args.getBoolean("ARGS_IS_REAL_SHOT_PAGE")
            fromType = args.getInt("fromType", 0)
            hotExpose =  args.getBoolean("hotExpose", false)
            showDislike = args.getBoolean("show_dislike")
            imagePosition = args.getInt("ARGS_IMAGE_POSITION_IN_FEED", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature has to be requested before the dialog gets its content, which is why
        // this runs here, before the layout is returned.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.meitu_community_share, container, false)
    }

    override fun onDestroy() {
        // Releases share state held by the manager before the fragment is destroyed.
        shareManager?.reset()
        super.onDestroy()
    }

    /**
     * Runs once the dialog window exists, so the attributes set here take effect. The height is
     * fixed at 236dp whatever rows bindViews shows or hides.
     */
    override fun onStart() {
        super.onStart()
        //dialog透明背景
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        //设置dialog宽度和高度
        var layoutParams = dialog!!.window!!.attributes
        layoutParams.width = DensityUtils.getScreenWidth()
        layoutParams.height = DensityUtils.dpToPx(236f)
        //设置dialog在底部显示
        layoutParams.gravity = Gravity.BOTTOM
        dialog!!.window!!.attributes = layoutParams
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These animations apply when the bottom window is shown and dismissed.
        dialog!!.window?.setWindowAnimations(R.style.dialog_show_bottom_style)
        bindViews(view)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns false and shows a network-error toast when offline; every caller abandons its action
     * on false.
     */
    private fun checkNetwork(): Boolean {
        return if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            false
        } else {
            true
        }
    }

    /**
     * Asks CommonShareManager whether the platform's app is installed. requireNonNull throws if
     * the fragment is detached. When the app is missing, the platform name is formatted into the
     * "unable" toast and false is returned.
     */
    private fun checkPlatformInstalled(shareType: CommunitySharePlatform): Boolean {
        val isInstalled = CommonShareManager.isPlatformInstalled(Objects.requireNonNull<FragmentActivity>(activity), shareType.shareType)
        if (!isInstalled) {
            val unableToInstallFormat = String.format(ResourceUtils.getString(R.string.share_unable_format), shareType.platformName)
            ToastUtil.showShortToast(unableToInstallFormat)
        }
        return isInstalled
    }

    /**
     * Deletes the current feed on the server behind the progress dialog; feedBean must be non-null
     * here because its id is read with !!. On success the local cached row is removed and the
     * delete is tracked, then, if the host is still alive, progress is hidden, a FeedEvent is
     * posted and the sheet is dismissed.
     */
    private fun deleteFeed() {
        if (!checkNetwork()) return
        showProgress()
        val api = FeedApi()
        api.destroyFeed(feedBean!!.feed_id, object : BaseResponseCallback<Any>() {
            override fun handleResponseSuccess(data: Any?, hasData: Boolean) {
                if (feedBean != null) {
                    // The local row is removed before the liveness check, so the cache is updated
                    // even when the screen is already gone.
                    CommunityDatabase.getInstance().deleteFeedByKey(feedBean!!.feed_id)
                    trackFeedDelete()
                }
                ActivityUtils.runIfAlive(activity) {
                    if (getHostActivity() != null) {
                        hideProgress()
                        postFeedEvent()
                        dismissAllowingStateLoss()

                    }
                }
            }

            // On failure, any server message is toasted. When the response says the feed no longer
            // exists, the same FeedEvent as on success is posted; the sheet is dismissed in both
            // cases.
            override fun handleResponseFailure(respone: ResponseBean) {
                super.handleResponseFailure(respone)
                // Moves to the main thread before touching dialogs and stops if the host activity
                // is gone.
                Handler(Looper.getMainLooper()).post {
                    if (getHostActivity() == null) return@post
                    hideProgress()
                    val msg = respone.msg
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.showShortToast(msg)
                    }
                    if (respone.isFeedNotExist) {
                        postFeedEvent()
                    }
                    dismissAllowingStateLoss()
                }
            }
        })
    }

    /**
     * Listener handed to CommonShareManager. It keeps the reporting values captured when the share
     * began and holds the fragment weakly, so a share that outlives the dialog does not keep it
     * alive and skips the fragment work.
     */
    private class ShareCallback(dialogFragment: BottomShareDialogFragment,
                                private val pageCode: Int, // 页面
                                private val shareType: Int, // 分享类型
                                private val contentId: String, // 内容的ID
                                private val contentType: String, // 内容类别
                                private val platformType: String, // 平台
                                private val spmC: String?,
                                private val spmD: String?) :
        ShareListener() {
        private val dialogRef = WeakReference<BottomShareDialogFragment>(dialogFragment)

        override fun onResult(platform: SharePlatform2, errorCode: Int, data: ShareResult, vararg extra: Any?) {
            // Branches on the result code. -1001 only records the share event and leaves the
            // dialog open. 0 reports success, dismisses and posts the result. -1008 and every
            // other code dismiss and post the result without the success report.
            val resultCode = data.code
            if (resultCode == -1008) {
                val dialogFragment = dialogRef.get()
                dialogFragment?.dismissAllowingStateLoss()
                CommonActiveHelper.postShareResult(platformType, dialogFragment?.feedBean, resultCode)
            } else if (resultCode == -1001) {
                val dialogFragment = dialogRef.get()
                // The ?. on dialogFragment skips the whole call, so nothing is recorded once the
                // fragment has been collected.
                dialogFragment?.shareManager?.recordShareEvent(pageCode, shareType, dialogFragment.feedBean,
                    dialogFragment.topicBean, dialogFragment.tagBean, dialogFragment.favoritesBean,
                    dialogFragment.fromType, dialogFragment.hotExpose)
            } else if (resultCode == 0) {
                val dialogFragment = dialogRef.get()
                FeedEventReporter.reportShareSuccess(contentId, contentType, dialogFragment?.feedBean, platformType, spmC, spmD)
                dialogFragment?.dismissAllowingStateLoss()
                CommonActiveHelper.postShareResult(platformType, dialogFragment?.feedBean, resultCode)
            } else {
                val dialogFragment = dialogRef.get()
                dialogFragment?.dismissAllowingStateLoss()
                CommonActiveHelper.postShareResult(platformType, dialogFragment?.feedBean, resultCode)
            }
        }

        /**
         * Cancel only dismisses; nothing is reported or posted.
         */
        override fun onCancel(platform: SharePlatform2?, errorCode: Int) {
            val dialogFragment = dialogRef.get()
            dialogFragment?.dismissAllowingStateLoss()
        }
    }

    /**
     * Copies shareBean.url to the clipboard, records the share, logs click event 903 unless
     * fromType is 8, then toasts and dismisses. A null bean shows a retry toast instead and leaves
     * the sheet open.
     */
    private fun copyShareLink(pageCode: Int, shareBean: ShareBean?) {
        if (shareBean == null) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try))
            return
        }
        shareManager!!.recordShareEvent(pageCode, shareBean.share_type, feedBean, topicBean, tagBean, favoritesBean, fromType, hotExpose)
        if (fromType != 8){
            StatisticsManager.getInstance().onEvent("community/click", JsonObject().apply {
                addProperty("page", 9)
                addProperty("button", 903)
                feedBean?.let {
                    addProperty("feed_id", it.feed_id)
                }
            })
        }
        // requireNonNull throws if the fragment has lost its activity.
        val clipboardManager = Objects.requireNonNull<FragmentActivity>(activity).getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        val clipData = ClipData.newPlainText("mtxx", shareBean.url)
        clipboardManager?.setPrimaryClip(clipData)
        ToastUtil.showResToast(R.string.community_share_copy_success_notify)
        dismissAllowingStateLoss()
    }

    /**
     * Maps the tapped view id to a platform by its index in shareButtonIds, then looks up the same
     * index in sharePlatforms. For tv_share_more the index is 6, but sharePlatforms has only 6
     * entries (0 to 5), so getOrNull returns null and the tap does nothing. Unknown ids (index -1)
     * and platforms with shareType <= 0 are ignored the same way.
     */
    private fun shareToPlatform(id: Int) {
        var contentType = ""
        var pageCode = 0
        var contentID = ""
        var spmC: String? = null
        var spmD: String? = null
        val platformCode = shareButtonIds.indexOf(id)
        var platform: CommunitySharePlatform? = null
        if (platformCode >= 0) {
            platform = sharePlatforms.getOrNull(platformCode)
        }
        if (platform == null) return
        if (platform.shareType <= 0) return
        // Content priority is topic, tag, favorites, music, then the feed unless this is a
        // real-shot page. The first non-null bean decides the id, the content type string and the
        // page code.
        if (topicBean != null) {
            contentID = topicBean!!.topic_id.toString()
            pageCode = 7
            contentType = "4"
        } else if (tagBean != null) {
            contentID = tagBean!!.tagId.toString()
            pageCode = 9
            contentType = "3"
        } else if (favoritesBean != null) {
            contentID = favoritesBean!!.id.toString()
            pageCode = 10
            contentType = "5"
        } else if (musicBean != null) {
            contentID = musicBean!!.musicId.toString()
            pageCode = 12
            contentType = "8"
        } else if (!isRealShotPage) {
            // With no feed, the id and type stay empty and the page code stays 0.
            if (feedBean != null) {
                contentID = feedBean!!.feed_id
                contentType = if (feedBean!!.media!!.type == 2) "1" else "0"
                spmC = Companion.spmSegC
                spmD = Companion.spmSegD
                pageCode = if (argHot) {
                    8
                } else {
                    if (feedBean!!.user!!.uid == AccountLoginHelper.getCurrentUid()) {
                        if (feedBean!!.media!!.type == 1) {
                            1
                        } else {
                            3
                        }
                    } else {
                        if (feedBean!!.media!!.type == 1) {
                            2
                        } else {
                            4
                        }
                    }
                }
            }
        } else {
            // Real-shot shares use fixed page 11 and type "6" and leave contentID empty.
            pageCode = 11
            contentType = "6"
        }
        // The confirm report is sent before the install check, so it goes out even when the share
        // stops for a missing app; the platform index string is reported as the platform.
        FeedEventReporter.reportShareConfirmDetail(contentID, contentType, feedBean, platformCode.toString(), spmC, spmD)
        if (!checkPlatformInstalled(platform)) return

        val platformType = platform.shareType

        // The cover is the video thumb for media type 2 and the media url otherwise; then the
        // music thumbnail; then the first favorites thumb; otherwise null. The feed case wins even
        // for topic and tag shares, because those factories also pass the feed.
        val coverUrl = if (feedBean != null) {
            if (feedBean!!.media!!.type == 2) feedBean!!.media!!.thumb else feedBean!!.media!!.url
        } else if (musicBean != null) {
            musicBean!!.thumbnail
        } else if (favoritesBean != null && favoritesBean!!.thumbs != null && favoritesBean!!.thumbs.isNotEmpty()) {
            favoritesBean!!.thumbs[0]
        } else {
            null
        }

        // The listener receives the platform's shareType as its share type and the index string as
        // its platform.
        val shareListener = ShareCallback(this, pageCode, platformType, contentID, contentType, platformCode.toString(), spmC, spmD)
        // Dispatch follows the same priority as above. Topic and tag pass the fixed page codes 7
        // and 9; the feed path passes the computed page code.
        if (topicBean != null) {
            shareManager?.shareTopic(activity, topicBean, feedBean, 7, platformType, coverUrl, shareListener)
        } else if (tagBean != null) {
            shareManager?.shareTag(activity, tagBean, feedBean, 9, platformType, coverUrl, shareListener)
        } else if (favoritesBean != null) {
            shareManager?.shareFavorites(activity, favoritesBean, platformType, coverUrl, shareListener)
        } else if (musicBean != null) {
            shareManager?.shareMusicPage(activity, musicBean, platformType, coverUrl, shareListener)
        } else {
            shareManager?.shareSingle(activity, feedBean, pageCode, platformType, coverUrl, shareListener)
        }
    }

    companion object {

        /** Whether the share sheet shown in the activity (under its class name) is the black one. */
        fun isDarkMode(activity: FragmentActivity): Boolean {
            val dialog = activity.supportFragmentManager.findFragmentByTag(BottomShareDialogFragment::class.java.simpleName)
            // False when no fragment is registered under that tag or it has no arguments.
            return dialog?.arguments?.getBoolean("ARGS_IS_BLACK_MODE") == true
        }

        // 弹窗来源页ID之C段
        private var spmSegC: String? = null
        // 弹窗来源页ID之D段
        private var spmSegD: String? = null
        // 分享编辑条
        private val shareButtonIds = intArrayOf(
            R.id.tv_share_moments,
            R.id.tv_share_weixin,
            R.id.tv_share_sina,
            R.id.tv_share_qzone,
            R.id.tv_share_qq,
            R.id.tv_share_fb,
            R.id.tv_share_more
        )

        /**
         * Kept in step with shareButtonIds, so entry i is the platform for button i; this list is
         * one shorter, so the last button maps to nothing. Reordering either array changes which
         * platform each button shares to and the index reported as the platform.
         */
        private val sharePlatforms = arrayOf(
            CommunitySharePlatform.WEIXIN_CIRCLE,
            CommunitySharePlatform.WEIXIN_FRIEND,
            CommunitySharePlatform.SINA,
            CommunitySharePlatform.QQ_ZONE,
            CommunitySharePlatform.QQ,
            CommunitySharePlatform.FACEBOOK
        )

        /**
         * The only factory that sets fromType, hotExpose, the hot flag, dislike, black mode and
         * image position; every other factory leaves these at the defaults onCreate reads back.
         */
        fun newInstance(feedBean: FeedBean, isDelete: Boolean, fromType: Int, hotExpose: Boolean,
                            isHot: Boolean, hasDislike: Boolean = false, blackMode: Boolean = false,
                            imagePosition: Int = 0): BottomShareDialogFragment {
            val args = Bundle()
            args.putParcelable("feed", feedBean)
            args.putBoolean("argDelete", isDelete)
            args.putInt("fromType", fromType)
            args.putBoolean("hotExpose", hotExpose)
            args.putBoolean("ARGS_IS_BLACK_MODE", blackMode)
            args.putBoolean("argHot", isHot)
            args.putBoolean("show_dislike", hasDislike)
            args.putInt("ARGS_IMAGE_POSITION_IN_FEED", imagePosition)
            val fragment = BottomShareDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * No feed is stored, so feedBean stays null for this entry.
         */
        fun newInstance(favoritesBean: FavoritesBean): BottomShareDialogFragment {
            val args = Bundle()
            args.putParcelable("favorites", favoritesBean)
            args.putBoolean("argDelete", false)
            val fragment = BottomShareDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The topic is stored as a Serializable to match the getSerializable read in onCreate.
         */
        fun newInstance(topicBean: TopicBean, feedBean: FeedBean, isDelete: Boolean): BottomShareDialogFragment {
            val args = Bundle()
            args.putParcelable("feed", feedBean)
            args.putBoolean("argDelete", isDelete)
            args.putSerializable("topic", topicBean)
            val fragment = BottomShareDialogFragment()
            fragment.arguments = args
            return fragment
        }

        // 发现音乐页面分享
        fun newInstance(musicBean: MusicBean): BottomShareDialogFragment {
            // Stored under "MUSIC", the key onCreate reads back; no feed is stored.
            val args = Bundle()
            args.putParcelable("MUSIC", musicBean)
            args.putBoolean("argDelete", false)
            val fragment = BottomShareDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * The tag share also carries the feed, which supplies the cover image.
         */
        fun newInstance(tagBean: TagBean, feedBean: FeedBean, isDelete: Boolean): BottomShareDialogFragment {
            val args = Bundle()
            args.putParcelable("feed", feedBean)
            args.putBoolean("argDelete", isDelete)
            args.putParcelable("tag", tagBean)
            val fragment = BottomShareDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * 是否可以分享的条件
         * 1、MainActivity里面的MainFragment是可显示，含有分享按钮
         * 2、图片详情能显示分享按钮
         */
        fun canShowShareMenu(activity: FragmentActivity?): Boolean {
            // True for the image or video detail screens, or for any activity holding a fragment
            // tagged "MainFragment"; a null activity gives false.
            val shareMainFragment = activity != null && activity.supportFragmentManager.findFragmentByTag("MainFragment") != null
            return activity is ImageDetailActivity || activity is VideoDetailActivity || shareMainFragment
        }

        /**
         * Real-shot entry: no delete, and page code 11 for both platform shares and the copied
         * link.
         */
        fun newRealShotInstance(feedBean: FeedBean): BottomShareDialogFragment {
            val args = Bundle()
            args.putParcelable("feed", feedBean)
            args.putBoolean("argDelete", false)
            args.putBoolean("ARGS_IS_REAL_SHOT_PAGE", true)

            val fragment = BottomShareDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Stored in the companion, so every dialog instance sees the value until it is changed.
         * Feed shares, pin and dislike reports read it.
         */
        fun setSpmSegC(spmC: String?) {
            spmSegC = spmC
        }

        fun setSpmSegD(spmD: String?) {
            spmSegD = spmD
        }

        // state to dialog
        private fun handleDownloadState(state: DownloadInfo?, downloadDialog: DownloadProgressDialog?, bean: FeedBean, mediaId: Long, savePath: String, isVideo: Boolean) {
            // Maps each LiveData download update to the progress dialog. Success registers the
            // file with the media store, broadcasts a scan, toasts, reports and dismisses.
            // Downloading forwards the progress, failure dismisses with a network toast, and any
            // other state just dismisses. A null update is ignored.
            state?.let {
                when (it.state) {
                    DownloadStateEnum.STATE_SUCCESS -> {
                        MediaScanner.insertMediaRecord(savePath, BaseApplication.getApplication(), isVideo)
                        MediaScanner.broadcastMediaScan(savePath, BaseApplication.getApplication())
                        ToastUtil.showResToast(R.string.meitu_community_saved_to_album)
                        FeedEventReporter.reportBigPictureDownloadSuccess(bean, "", mediaId)
                        downloadDialog?.dismiss()
                    }
                    DownloadStateEnum.STATE_DOWNLOADING ->{
                        downloadDialog?.updateProgress(it.progress)
                    }
                    DownloadStateEnum.STATE_FAILED -> {
                        downloadDialog?.dismiss()
                        ToastUtil.showResToast(R.string.feedback_error_network)
                    }
                    else -> {
                        downloadDialog?.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Asks before deleting: the positive button runs deleteFeed and the negative one dismisses.
     * Back cancels but outside taps do not. Button colours are applied in the show listener, once
     * the buttons exist.
     */
    private fun deleteFeedDialog() {
        getHostActivity()?.let {
            SecureAlertDialog(it).apply {
                setButton(DialogInterface.BUTTON_POSITIVE,
                    BaseApplication.getApplication().resources.getString(R.string.check_ok)) { _, _ -> deleteFeed() }
                setButton(DialogInterface.BUTTON_NEGATIVE,
                    BaseApplication.getApplication().resources.getString(R.string.check_cancel)) { _, _ ->
                    dismiss()
                }
                setMessage(BaseApplication.getApplication().resources.getString(R.string.meitu_community_delete_feed_confirm))
                setCancelable(true)
                setCanceledOnTouchOutside(false)
                setOnShowListener {
                    this.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FD4965"))
                    this.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#B3B3B3"))
                }
                show()
            }
        }
    }

    /**
     * Saves the current video, or the image at imagePosition, to the album. If a file already
     * exists at the built save path, only the saved toast is shown. A video already in the player
     * cache is copied from that cache file; anything else is downloaded behind a progress dialog.
     */
    private fun saveMedia(reference: WeakReference<AppCompatActivity>) {
        val activity = reference.get() ?: return
        val feedBean = this.feedBean?: return
        val isVideo = feedBean.media!!.type == 2
        val media = if (isVideo) feedBean.media!! else feedBean.medias[imagePosition]
        val url = media.url
        val savePath = DownloadManager2.buildSavePath(activity, url, isVideo)
        val savedFile = File(savePath)
        if (savedFile.exists()) {
            ToastUtil.showResToast(R.string.meitu_community_saved_to_album)
            return
        }
        // This holds the cache file path when the video is cached and equals savePath otherwise;
        // the inequality check below relies on that to detect the cached case.
        val realDownloadUrl = if (isVideo && VideoProxyCache.proxyCache.isCached(url)){
            VideoProxyCache.proxyCache.getCacheFile(url).absolutePath
        }else savePath
        val media1 = if (isVideo) feedBean.media!! else feedBean.medias[imagePosition]
        val mediaId: Long = media1.media_id
        // For video this is true when the viewer owns the feed; for images it is true when no
        // watermark is wanted. When true, no DownloadCallback is built and null is passed on.
        val disableDownload = if (isVideo){
            feedBean.user?.uid == AccountLoginHelper.getCurrentUid()
        }else saveWithWatermark.not()
        FeedEventReporter.reportBigPictureDownload(feedBean, "", mediaId)
        val downloadCallback = if (disableDownload) null else DownloadCallback(reference, realDownloadUrl, savePath, feedBean, isVideo)
        // Cached video: with a callback, attach to the url's task and observe its state. Without
        // one, copy straight to the album and report success at once, with errors only logged.
        if (isVideo && realDownloadUrl != savePath) {
            if (downloadCallback!=null){
                val downloadDialog = DownloadDialogHelper.showProgressDialog(activity) {
                    DownloadManager2.cancelDownload(url, activity)
                    FeedEventReporter.reportDownloadCancel(feedBean.feed_id)
                }
                DownloadManager2.attachTask(url, downloadCallback, null).observe(activity,
                    { state ->
                        handleDownloadState(state, downloadDialog, feedBean, mediaId, savePath, isVideo)
                    })
            }else{
                DownloadManager2.saveToAlbum(activity, realDownloadUrl, savePath, true) {
                    PugLog.recordThrowable("DownloadUtils", it)
                }
                FeedEventReporter.reportBigPictureDownloadSuccess(feedBean, "", mediaId)
            }
        } else {
            // The weight is 1.0 for images or when there is no callback, and 0.5 for a video with
            // a callback; for example, another user's uncached video gets 0.5.
            downloadWithDialog(activity, url,
                savePath, if (downloadCallback==null||!isVideo) 1.0f else 0.5f, downloadCallback, feedBean, mediaId, isVideo)
        }
    }

    /**
     * Shows a progress dialog whose cancel action stops the download and reports it. The download
     * LiveData is observed with the host as lifecycle owner, so updates stop when the host is
     * destroyed.
     */
    private fun downloadWithDialog(hostActivity: FragmentActivity, url: String, savePath: String, weight: Float, callback: DownloadTask?, bean: FeedBean, mediaId: Long, isVideo: Boolean) {
        val downloadDialog = DownloadDialogHelper.showProgressDialog(hostActivity) {
            DownloadManager2.cancelDownload(url, hostActivity)
            FeedEventReporter.reportDownloadCancel(bean.feed_id)
        }
        DownloadManager2.startDownload(url, savePath, weight, callback).observe(hostActivity, {
            handleDownloadState(it, downloadDialog, bean, mediaId, savePath, isVideo)
        })
    }

    /**
     * Flips the pin state on the server. It returns early without a feed, or while the progress
     * dialog is showing, so a second tap during a request is dropped.
     */
    private fun togglePin() {
        val feedBean = feedBean ?: return
        if (progressDialog?.isShowing == true) return
        FeedEventReporter.reportTopButtonClick(feedBean, spmSegC, spmSegD)
        showProgress()
        FeedApi().pinOrUnpinFeed(feedBean.feed_id, object : BaseResponseCallback<Any>() {
            override fun handleResponseFailure(respone: ResponseBean) {
                super.handleResponseFailure(respone)
                ActivityUtils.runIfAlive(activity) {
                    if (getHostActivity() != null) {
                        hideProgress()
                        val msg = respone.msg
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtil.showShortToast(msg)
                        }
                        dismissAllowingStateLoss()
                    }
                }
            }

            override fun handleResponseSuccess(data: Any?, hasData: Boolean) {
                ActivityUtils.runIfAlive(activity) {
                    if (getHostActivity() != null) {
                        hideProgress()
                        // The local flag is inverted only after the server succeeds; the toast,
                        // the FeedPinEvent and the label all use the new value.
                        feedBean.setHasPin(!feedBean.isHasPin)
                        val isPinStr = if (feedBean.isHasPin){
                            getString(R.string.meitu_community__feed_pin)
                        }else getString(R.string.meitu_community__feed_cancel_pin)
                        ToastUtil.showShortToast(getString(R.string.meitu_community__feed_pin_action_success_fmt, isPinStr))
                        EventBus.getDefault().post(FeedPinEvent(feedBean))
                        updatePinText()
                        dismissAllowingStateLoss()
                    }
                }
            }
        })
    }

    /**
     * Inflates one of three share-bar stubs and wires its buttons. Unless the page is hot, it then
     * sets visibility and listeners for link, download, dislike, report, delete and pin.
     */
    private fun bindViews(view: View) {
        val isGooglePlayChannel = AppConfig.isGoogleChannel()
        val countryCode = RegionUtils.INSTANCE.countryCode()
        // 按渠道和地区选择分享栏布局
        if (isGooglePlayChannel && countryCode != RegionUtils.COUNTRY.China) {
            if (countryCode == RegionUtils.COUNTRY.HongKong ||
                countryCode == RegionUtils.COUNTRY.Macao ||
                countryCode == RegionUtils.COUNTRY.TaiWan) {
                view.findViewById<ViewStub>(R.id.share_stub_hongkong).inflate()
            } else {
                view.findViewById<ViewStub>(R.id.share_stub_oversea).inflate()
            }
        } else {
            view.findViewById<ViewStub>(R.id.share_stub_domestic).inflate()
        }

        view.findViewById<View>(R.id.cancel).setOnClickListener(this)
        // findViewById can return null because each stub holds a different set of platform
        // buttons, hence the ?.
        for (id in shareButtonIds) {
            view.findViewById<View>(id)?.setOnClickListener(this)
        }

        // Hot pages stop here, so the remaining buttons keep their layout defaults and get no
        // listeners.
        if (argHot) return

        view.findViewById<View>(R.id.tv_share_link).setOnClickListener(this)
        val isSelfFeed = argDelete
        val downloadTextView: View? = view.findViewById(R.id.tv_share_download)
        downloadTextView?.apply {
            setOnClickListener(this@BottomShareDialogFragment)
            // Download is hidden unless canShowShareMenu is true. Non-video feeds become visible,
            // and own feeds are visible with the watermark off. For other users' feeds, the
            // author's settings set the watermark flag and, for video, the visibility, which stays
            // at the layout default until that reply arrives.
            if (canShowShareMenu(activity)){
                if (feedBean!!.media!!.type != 2) visibility = View.VISIBLE
                if (isSelfFeed){
                    saveWithWatermark = false // 没带带水印标识，默认不带
                    visibility = View.VISIBLE
                }else {
                    // saveWithWatermark is set directly in the reply, while visibility is changed
                    // only inside runIfAlive.
                    SettingsApi().getUserSetting(feedBean!!.user!!.uid, object : BaseResponseCallback<SettingBean>() {
                        override fun handleResponseSuccess(settingBean: SettingBean, hasData: Boolean) {
                            saveWithWatermark = settingBean.save_pic_with_watermark == SettingBean.ADD_WATER_MARK
                            if (feedBean!!.media!!.type == 2){
                                val allowDownloadVideo = settingBean.allow_download_video == SettingBean.ALLOW_DOWNLOAD_VID
                                ActivityUtils.runIfAlive(activity) {
                                    visibility = if (allowDownloadVideo) View.VISIBLE else View.GONE
                                }
                            }
                        }
                    })
                }
            }else visibility = View.GONE
        }

        val dislikeTextView = view.findViewById<View>(R.id.tv_dislike)
        if (isSelfFeed || !showDislike){
            dislikeTextView.visibility = View.GONE
        }else{
            dislikeTextView.visibility = View.VISIBLE
            dislikeTextView.setOnClickListener(this)
        }

        val reportTextView = view.findViewById<View>(R.id.tv_share_report)
        // Report shows on the detail screens, the user main screen or a host holding
        // "MainFragment", and never on the user's own feed.
        val shareNeedReport = activity is ImageDetailActivity || activity is VideoDetailActivity || activity is UserMainActivity
                || activity?.supportFragmentManager?.findFragmentByTag("MainFragment") != null
        reportTextView.visibility = if (isSelfFeed || !shareNeedReport) View.GONE else View.VISIBLE
        reportTextView.setOnClickListener(this)
        val deleteTextView = view.findViewById<TextView>(R.id.tv_delete)
        deleteTextView.visibility = if (isSelfFeed) View.VISIBLE else View.GONE

        // Delete is limited to plain feed shares: a topic, tag, favorites, music or real-shot
        // entry hides it even for the owner.
        if (topicBean != null || tagBean != null || favoritesBean != null || isRealShotPage || musicBean != null) {
            deleteTextView.visibility = View.GONE
        }
        deleteTextView.setOnClickListener(this)

         // Pin needs fromType 4 and feedBean.pinEnable(); a null feed hides it.
         pinView = view.findViewById<TextView?>(R.id.tv_pin)?.apply {
             visibility = when {
                 fromType == 4 && feedBean?.pinEnable() == true -> {
                     View.VISIBLE
                 }
                else -> {
                    View.GONE
                }
            }
        }
        // Sets the label from the current pin state before any tap.
        updatePinText()
        pinView?.setOnClickListener(this@BottomShareDialogFragment)

    }

    /**
     * Posts FeedEvent(1) with the feed id on EventBus and does nothing without a feed; it runs
     * after a delete succeeds and after a feed-not-exist failure.
     */
    private fun postFeedEvent() {
        if (feedBean == null) return
        val feedEvent = FeedEvent(1)
        feedEvent.feedId = feedBean!!.feed_id
        EventBus.getDefault().post(feedEvent)
    }

    /**
     * Dismisses this sheet, then re-shows an existing report dialog found under the tag or creates
     * one for the feed id; without a feed, no new dialog is shown.
     */
    private fun showReportDialog() {
        val hostActivity = getHostActivity() ?: return
        dismissAllowingStateLoss()
        val fragmentManager = hostActivity.supportFragmentManager
        val fragment = fragmentManager.findFragmentByTag("report_dialog_feed")
        if (fragment is ReportDialogFragment) {
            fragment.show(fragmentManager, "report_dialog_feed")
        } else {
            val contentId = feedBean?.feed_id ?: return
            val reportFrag = ReportDialogFragment.newFeedReport(contentId)
            reportFrag.show(fragmentManager, "report_dialog_feed")
        }
    }

    /**
     * Sends a feed_delete page event carrying the feed id; it is called only after the server
     * confirms the deletion.
     */
    private fun trackFeedDelete() {
        if (feedBean == null) return
        val params = ArrayList<EventParam.Param>()
        params.add(EventParam.Param("feed_id", feedBean?.feed_id))
        PageTracker.getInstance().trackEventWithId(1,
            9999, "feed_delete", 0, 1, params)
    }

    /**
     * Creates the progress dialog once and shows it only if it is not already showing; any
     * exception is printed and swallowed, so callers carry on.
     */
    fun showProgress() {
        try {
            if (progressDialog == null) {
                progressDialog = CommonProgressDialog(context)
                progressDialog!!.setCancelable(true)
                progressDialog!!.setCanceledOnTouchOutside(false)
            }
            if (progressDialog != null && !progressDialog!!.isShowing) {
                val msg = resources.getString(R.string.processing)
                progressDialog!!.setMessage(msg)
                progressDialog!!.setDialogStyle(0)
                progressDialog!!.show()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    fun hideProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * The label names the action a tap would take: cancel-pin when pinned, pin otherwise. It does
     * nothing without a feed or a pin view.
     */
    private fun updatePinText() {
        feedBean?.let {
            pinView?.setText(if (it.isHasPin) R.string.meitu_community__feed_cancel_pin
                else R.string.meitu_community__feed_pin)
        }
    }

    /**
     * Routes taps by view id. Any id not matched below goes to shareToPlatform, which ignores ids
     * it does not know.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.cancel) {
            dismissAllowingStateLoss()
        } else if (id == R.id.tv_share_link) {
            var contentID = ""
            var contentType = ""
            var spmC: String? = null
            var spmD: String? = null
            var pageCode: Int
            val shareBean = ShareBean()
            if (tagBean != null) {
                contentID = tagBean!!.tagId.toString()
                contentType = "3"
                pageCode = 9
                shareBean.url = ApiUrls.buildTagUrl(-1, tagBean!!.tagId.toString() + "")
            } else if (topicBean != null) {
                contentID = topicBean!!.topic_id.toString()
                contentType = "4"
                pageCode = 7
                shareBean.url = ApiUrls.buildTopicUrl(-1, topicBean!!.topic_id.toString())
            } else if (favoritesBean != null) {
                contentID = favoritesBean!!.id.toString()
                contentType = "5"
                pageCode = 10
                shareBean.url = ApiUrls.buildCollectUrl(-1, favoritesBean!!.id.toString() + "")
            } else if (musicBean != null) {
                contentID = musicBean!!.musicId.toString()
                contentType = "8"
                pageCode = 12
                shareBean.url = ApiUrls.buildMusicUrl(-1, musicBean!!.musicId.toString() + "")
            } else if (!isRealShotPage) {
                contentID = feedBean!!.feed_id
                contentType = if (feedBean!!.media!!.type == 2) "1" else "0"
                spmC = Companion.spmSegC
                spmD = Companion.spmSegD
                pageCode = if (argHot) {
                    8
                } else {
                    if (feedBean!!.user!!.uid == AccountLoginHelper.getCurrentUid()) {
                        if (feedBean!!.media!!.type == 1) {
                            1
                        } else {
                            3
                        }
                    } else {
                        if (feedBean!!.media!!.type == 1) {
                            2
                        } else {
                            4
                        }
                    }
                }
                // The feed url includes the page code computed above; the real-shot branch below
                // passes 11.
                shareBean.url = ApiUrls.buildFeedDetailUrl(pageCode, -1, feedBean!!.feed_id)
            } else {
                pageCode = 11
                contentType = "6"
                shareBean.url = ApiUrls.buildFeedDetailUrl(11, -1, feedBean!!.feed_id)
            }

            FeedEventReporter.reportShareConfirmDetail(contentID, contentType, feedBean, "99", spmC, spmD)

            // Passed on through copyShareLink as the share type given to recordShareEvent.
            shareBean.share_type = 99
            copyShareLink(pageCode, shareBean)
            // Success is reported right after the copy, since no platform callback follows.
            FeedEventReporter.reportShareSuccess(contentID, contentType, feedBean, "99", spmC, spmD)
        } else if (id == R.id.tv_delete) {
            // These click events differ only by button code: 905 for delete, 904 for report and
            // 903 for copy link.
            StatisticsManager.getInstance().onEvent("community/click", JsonObject().apply {
                addProperty("page", 9)
                addProperty("button", 905)
                feedBean?.let {
                    addProperty("feed_id", it.feed_id)
                }
            })
            deleteFeedDialog()
        } else if (id == R.id.tv_share_report) {
            StatisticsManager.getInstance().onEvent("community/click", JsonObject().apply {
                addProperty("page", 9)
                addProperty("button", 904)
                feedBean?.let {
                    addProperty("feed_id", it.feed_id)
                }
            })
            showReportDialog()
        } else if (id == R.id.tv_share_download) {
            // Requires a host, a feed and a network. It then requests storage write permission
            // and, once granted, runs the save through the login gate, starting login with tag 17
            // when the user is not logged in.
            if (activity == null || feedBean == null) return
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())){
                ToastUtil.showResToast(R.string.feedback_error_network)
                return
            }
            (activity as PermissionCompatActivity).checkPermissionSync(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), null, false
            ) { _, _, result, _ ->
                if (result) {
                    val hostActivity = activity as? AppCompatActivity ?: return@checkPermissionSync
                    val activity = WeakReference<AppCompatActivity>(hostActivity)
                    // Weak references let the login callback run after this sheet is dismissed
                    // (just below) without holding it; saveMedia still runs on the dismissed
                    // fragment if it has not been collected.
                    val weakThis = WeakReference(this@BottomShareDialogFragment)
                    ContinueActionAfterLoginHelper.getInstance().action(hostActivity, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                        override fun onNotLoggedIn() {
                            AccountLoginHelper.loginWithDefaultTag(hostActivity, 17)
                        }

                        override fun onLoggedIn() {
                            if (activity.get() != null) {
                                val weakFrag  = weakThis.get()
                                val feedBean = weakFrag?.feedBean
                                // The feed's owner saves without a watermark, matching the
                                // own-feed rule in bindViews.
                                if (weakFrag!=null && feedBean!=null && AccountLoginHelper.getCurrentUid() == feedBean.uid){
                                    weakFrag.saveWithWatermark = false
                                }
                                weakFrag?.saveMedia(activity)
                            }

                        }
                    })
                }
            }
            // Dismisses at once; the permission and login flow carries on with the host activity.
            dismissAllowingStateLoss()
        } else if (id == R.id.tv_dislike) {
            if (activity == null || feedBean == null) return
            // Hands the feed to the activity-scoped FeedViewModel, so observers of feedLiveData in
            // that activity receive the disliked feed.
            ViewModelProviders.of(activity!!).get(FeedViewModel::class.java).feedLiveData.value = feedBean
            FeedEventReporter.reportDislikeInfo(feedBean, 1, spmSegC, spmSegD)
            ToastUtil.showResToast(R.string.community_dislike_toast)
            dismissAllowingStateLoss()
        } else if (id == R.id.tv_pin) {
            // Pin requires a network, and togglePin adds its own guard against repeated taps.
            if (checkNetwork()) {
                togglePin()
            }
        } else {
            // 所有的分享页
            shareToPlatform(id)
        }
    }
}
