/*
 * Hosts the feed detail screen in a DetailViewPagerFragment and provides static launchers that
 * pack extras such as "itemType", "communityFromType", "feedId", "KEY_FEED_BEAN" and
 * "clickPosition" into an Intent. onCreate reads those extras back to resolve the current feed:
 * first from an explicit feed id, then from a passed FeedBean, and last from the list of the
 * presenter stored statically on DetailViewPagerFragment. It then attaches the fragment, passing
 * all intent extras as its arguments. The static presenter and currentFeed are shared across
 * launches, so a launcher must set or clear them before starting the activity. The connectivity
 * receiver and the optional float window are set up in onCreate and torn down in onDestroy, while
 * onResume and onTrimMemory update ForegroundTracker when the new home page is active.
 */
package com.renvozo.mtcommunity.detail

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.launch.HomeStyleHelper
import app.window.StatusBarUtils2
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.business.ads.core.bean.AllReportInfoBean
import com.renvozo.community.ui.detail.video.VideoDetailActivity
import com.renvozo.community.ui.redpacket.redpacket.FancyCarpHelper
import com.renvozo.event.StatusEvent
import com.renvozo.library.analytics.TeemoPageInfo
import com.renvozo.library.analytics.annotation.TeemoPageIgnore
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.ReceiveBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.network.ConnectStateReceiver
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.common.utils.share.CommonShareManager
import org.greenrobot.eventbus.EventBus
import geometry.IntPair
import cache.PlayerCache
import display.DensityUtils

/**
 * @desc 详情页 Activity
 *
 */
@TeemoPageIgnore
class ImageDetailActivity : CommunityBaseActivity(), TeemoPageInfo {

    companion object {

        /**
         * Cached feed read by startVideoDetailActivityByFeedId. It is passed along only when its
         * feed_id equals the requested id, and is then set back to null so it is used at most
         * once.
         */
        var currentFeed: FeedBean? = null

        /**
         * 从feed流列表进入详情页
         */
        fun startDetailActivityWithTransition(
            activity: Activity,
            type: Int,
            transLayout: View?,
            refreshing: Boolean,
            userId: Long,
            position: Int,
            feedPresenter: FeedPresenter?,
            fromType: Int,
            pageName: String?,
            activeId: Int = 0,
            topicId: Long = 0L
        ) {
            // The list launch locates its feed through the presenter and "clickPosition" in
            // onCreate, so with no presenter nothing is started at all.
            if (feedPresenter == null) {
                return
            }

            // Stored statically before startActivity so the new activity's onCreate can read it;
            // this value stays in place until another launcher overwrites or clears it.
            DetailViewPagerFragment.setFeedPresenter(feedPresenter)

            val intent = Intent(activity, ImageDetailActivity::class.java)
            val bundle = Bundle()

            bundle.putInt("itemType", type)
            bundle.putString("keyTitle", pageName)
            // "keyRefreshing" is only added when true and "keyUid" only when positive, so the
            // receiving side sees a missing key instead of false or 0.
            if (refreshing) {
                bundle.putBoolean("keyRefreshing", refreshing)
            }
            bundle.putInt("communityFromType", fromType)
            if (userId > 0) {
                bundle.putLong("keyUid", userId)
            }
            bundle.putInt("clickPosition", position)
            bundle.putInt("active_id", activeId)
            bundle.putLong("topic_id", topicId)

            intent.putExtras(bundle)
            // With no source view the activity opens without animation; otherwise it scales up
            // from the view's own bounds, starting at its top-left corner (0, 0) and covering its
            // full width and height.
            if (transLayout == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                activity.startActivity(intent)
            } else {
                val options =
                    ActivityOptionsCompat.makeScaleUpAnimation(
                        transLayout,
                        0,
                        0,
                        transLayout.width,
                        transLayout.height
                    )
                activity.startActivity(intent, options.toBundle())
            }
        }

        /**
         * 进入详情页，传入 FeedBean
         */
        fun startDetailActivityForFeedBean(
            activity: Activity,
            type: Int,
            view: View?,
            title: String?,
            feedBean: FeedBean,
            communityFromType: Int,
            pageName: String?
        ) {
            // Clears any presenter left by an earlier list launch. The bean passed here then
            // identifies the feed, and onCreate only falls back to the presenter when no bean is
            // present.
            DetailViewPagerFragment.setFeedPresenter(null)

            val intent = Intent(activity, ImageDetailActivity::class.java)
            val bundle = Bundle()

            bundle.putInt("itemType", type)
            bundle.putInt("communityFromType", communityFromType)

            // The cast selects the Parcelable overload of putExtra, matching the
            // getParcelableExtra read in onCreate.
            intent.putExtra("KEY_FEED_BEAN", feedBean as Parcelable)
            bundle.putString("keyTitle", pageName)
            intent.putExtras(bundle)

            if (view == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                activity.startActivity(intent)
            } else {
                val options =
                    ActivityOptionsCompat.makeScaleUpAnimation(
                        view,
                        0,
                        0,
                        view.width,
                        view.height
                    )
                activity.startActivity(intent, options.toBundle())
            }
        }

        /**
         * Because "feedId" is set here, onCreate takes this id as the feed and skips both the bean
         * lookup and the presenter lookup.
         */
        fun startDetailActivityByFeedId(
            activity: Activity,
            type: Int,
            feedId: String,
            communityFromType: Int,
            pageName: String?,
            activeId: Int = 0,
            topicId: Long = 0L
        ) {
            val intent = Intent(activity, ImageDetailActivity::class.java)
            val bundle = Bundle()

            bundle.putInt("itemType", type)
            bundle.putInt("communityFromType", communityFromType)

            intent.putExtra("feedId", feedId)
            bundle.putString("keyTitle", pageName)
            intent.putExtras(bundle)

            // Although added after putExtras, these extras still end up in intent.extras, so
            // onCreate hands them to the fragment as arguments like the bundle values.
            intent.putExtra("active_id", activeId)
            intent.putExtra("topic_id", topicId)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.startActivity(intent)
        }

        /**
         * 进入详情页，传入 FeedBean
         */
        fun startDetailActivityForResult(
            fragment: Fragment,
            type: Int,
            view: View?,
            feedBean: FeedBean,
            communityFromType: Int,
            title: String,
            requestCode: Int,
            activeId: Int = 0,
            topicId: Long = 0L
        ) {
            DetailViewPagerFragment.setFeedPresenter(null)

            val intent = Intent(fragment.requireActivity(), ImageDetailActivity::class.java)
            val bundle = Bundle()

            bundle.putInt("itemType", type)
            bundle.putInt("communityFromType", communityFromType)

            bundle.putString("keyTitle", title)

            intent.putExtra("KEY_FEED_BEAN", feedBean as Parcelable)
            intent.putExtras(bundle)
            intent.putExtra("active_id", activeId)
            intent.putExtra("topic_id", topicId)

            if (view == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                fragment.startActivityForResult(intent, requestCode)
            } else {
                val options =
                    ActivityOptionsCompat.makeScaleUpAnimation(
                        view,
                        0,
                        0,
                        view.width,
                        view.height
                    )
                fragment.startActivityForResult(intent, requestCode, options.toBundle())
            }
        }

        /**
         * 从喜欢的Feed列表进入详情页
         */
        fun startDetailActivityForLikeFeeds(
            activity: FragmentActivity,
            likeFeedIds: String,
            feedId: Long,
            communityFromType: Int
        ) {
            val intent = Intent(activity, ImageDetailActivity::class.java)
            val bundle = Bundle()

            // Item type 39 makes onCreate replace feedId with the "likeFeedIndex" extra, which
            // here holds the feedId argument as a Long.
            bundle.putInt("itemType", 39)
            bundle.putInt("communityFromType", communityFromType)

            intent.putExtra("likeFeedIds", likeFeedIds)
            intent.putExtra("likeFeedIndex", feedId)
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.startActivity(intent)
        }

        /**
         * 进入详情页并定位到评论
         */
        fun startDetailActivityForComment(
            activity: Activity,
            feedId: String,
            commentId: String,
            commentParentId: String,
            communityFromType: Int
        ) {
            val intent = Intent(activity, ImageDetailActivity::class.java)
            // Extras are written straight onto the intent. onCreate reads them through
            // intent.extras just the same as values put through a bundle.
            intent.putExtra("itemType", 22)
            intent.putExtra("feedId", feedId)
            intent.putExtra("keyCommentId", commentId)
            intent.putExtra("KEY_COMMENT_PARENT_ID", commentParentId)
            intent.putExtra("communityFromType", communityFromType)
            activity.startActivity(intent)
        }

        fun startDetailActivityForReceive(
            activity: Activity,
            feedId: String,
            receiveBean: ReceiveBean
        ) {
            val intent = Intent(activity, ImageDetailActivity::class.java)
            // A receive bean with feed_type 1 opens as type 37 with the recommend title; any other
            // feed_type opens as type 22.
            if (receiveBean.feed_type == 1) {
                intent.putExtra("keyTitle", activity.getString(R.string.meitu_app__member_recommend))
                intent.putExtra("itemType", 37)
            } else {
                intent.putExtra("itemType", 22)
            }
            intent.putExtra("feedId", feedId)
            intent.putExtra("KEY_RECEIVE_BEAN", receiveBean)
            // A comment id of "0" is turned into null on the caller's bean. The comment extras
            // below then carry null, which the detail page can treat as having no comment to
            // locate.
            if ("0" == receiveBean.comment_parent_id) {
                receiveBean.comment_parent_id = null
            }
            if ("0" == receiveBean.comment_id) {
                receiveBean.comment_id = null
            }
            intent.putExtra("keyCommentId", receiveBean.comment_id)
            intent.putExtra("KEY_COMMENT_PARENT_ID", receiveBean.comment_parent_id)
            // The source type is fixed at 8 for this entry point, whatever page the call came
            // from.
            intent.putExtra("communityFromType", 8)
            activity.startActivity(intent)
        }

        /**
         * 视频详情：按配置进入视频详情页或图片详情页
         */
        fun startVideoDetailActivity(
            activity: Activity,
            feedBean: FeedBean?,
            communityFromType: Int,
            title: String?,
            activeId: Int = 0,
            topicId: Long = 0L
        ) {
            if (feedBean == null) {
                return
            }
            // Only an explicit true from the config routes to VideoDetailActivity; false, and null
            // if the config can return it, open this activity instead.
            if (CommonConfigUtil.isForceBlackVideo() == true) {
                VideoDetailActivity.startWithFeed(activity, feedBean, communityFromType, activeId, topicId)
            } else {
                // A clone is tagged with type 33 so the caller's bean keeps its own type.
                val copy = feedBean.clone() as FeedBean
                copy.type = 33
                val intent = Intent(activity, ImageDetailActivity::class.java)
                intent.putExtra("keyTitle", title)
                intent.putExtra("itemType", 33)
                intent.putExtra("KEY_FEED_BEAN", copy as Parcelable)
                intent.putExtra("communityFromType", communityFromType)
                intent.putExtra("active_id", activeId)
                intent.putExtra("topic_id", topicId)
                activity.startActivity(intent)
            }
        }

        /**
         * 视频详情：按配置进入视频详情页或图片详情页，传入 feedId
         */
        fun startVideoDetailActivityByFeedId(
            activity: Activity,
            feedID: String,
            communityFromType: Int,
            title: String?,
            activeId: Int = 0,
            topicId: Long = 0L
        ) {
            if (CommonConfigUtil.isForceBlackVideo() == true) {
                VideoDetailActivity.startWithFeedId(activity, feedID, communityFromType, activeId, topicId)
            } else {
                val intent = Intent(activity, ImageDetailActivity::class.java)
                intent.putExtra("keyTitle", title)
                intent.putExtra("itemType", 33)
                intent.putExtra("feedId", feedID)
                intent.putExtra("communityFromType", communityFromType)
                intent.putExtra("active_id", activeId)
                intent.putExtra("topic_id", topicId)
                // The cached feed is only attached when its id matches; if it does not match, the
                // cache stays in place and the detail page gets the id alone.
                if (currentFeed != null) {
                    val feed = currentFeed
                    // 缓存的 FeedBean 与目标 feed 一致时直接带过去，并清空缓存
                    if (feed?.feed_id == feedID) {
                        intent.putExtra("KEY_FEED_BEAN", currentFeed as Parcelable?)
                        currentFeed = null
                    }
                }
                activity.startActivity(intent)
            }
        }

        /**
         * 视频详情：按配置进入视频详情页或图片详情页，带请求码
         */
        fun startVideoDetailActivityForResult(
            fragment: Fragment,
            feedBean: FeedBean?,
            communityFromType: Int,
            title: String?,
            requestCode: Int,
            activeId: Int = 0,
            topicId: Long = 0L
        ) {
            if (feedBean == null) {
                return
            }
            if (CommonConfigUtil.isForceBlackVideo() == true) {
                VideoDetailActivity.startForResult(fragment, feedBean, communityFromType, requestCode, activeId, topicId)
            } else {
                val copy = feedBean.clone() as FeedBean
                copy.type = 33
                val intent = Intent(fragment.requireActivity(), ImageDetailActivity::class.java)
                intent.putExtra("keyTitle", title)
                intent.putExtra("itemType", 33)
                intent.putExtra("KEY_FEED_BEAN", copy as Parcelable)
                intent.putExtra("communityFromType", communityFromType)
                intent.putExtra("active_id", activeId)
                intent.putExtra("topic_id", topicId)
                fragment.startActivityForResult(intent, requestCode)
            }
        }

        @JvmStatic
        @ExportedMethod
        fun startDetailActivityByFeedIdWithFloatWindow(
            activity: Activity,
            type: Int,
            feedId: String?,
            communityFromType: Int,
            fromPageType: Int
        ) {
            val intent = Intent(activity, ImageDetailActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("itemType", type)
            bundle.putInt("communityFromType", communityFromType)
            intent.putExtra("feedId", feedId)
            // The presence of this extra makes onCreate mark the page as opened from the float
            // window and show that window.
            intent.putExtra("KEY_FLOAT_FROM_PAGE", fromPageType)
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            activity.startActivity(intent)
        }

        /**
         * 广告详情页
         */
        fun startDetailActivityForAd(
            activity: Activity,
            adIdeaId: String,
            reportInfoBean: AllReportInfoBean?,
            communityFromType: Int
        ) {
            val intent = Intent(activity, ImageDetailActivity::class.java)
            intent.putExtra("itemType", 37)
            // The ad report bean is only attached when non-null, so readers must treat a missing
            // "KEY_AD_REPORT_BEAN" as no report data.
            if (reportInfoBean != null) {
                intent.putExtra("KEY_AD_REPORT_BEAN", reportInfoBean)
            }
            intent.putExtra("KEY_AD_IDEA_ID", adIdeaId)
            intent.putExtra("keyTitle", activity.getString(R.string.meitu_app__member_recommend))
            intent.putExtra("communityFromType", communityFromType)
            activity.startActivity(intent)
        }

        @JvmStatic
        @ExportedMethod
        fun startDetailActivityForStickerRecommend(
            activity: Activity,
            stickerId: Long,
            saveChanged: Boolean,
            communityFromType: Int
        ) {
            val intent = Intent(activity, ImageDetailActivity::class.java)
            intent.putExtra("itemType", 38)
            intent.putExtra("KEY_STICKER_ID", stickerId)
            intent.putExtra("edit_content_changed", saveChanged)
            intent.putExtra("communityFromType", communityFromType)
            activity.startActivity(intent)
        }

        @JvmStatic
        @ExportedMethod
        fun startDetailActivityForFunctionRecommend(
            activity: Activity,
            communityFromType: Int,
            tabId: String
        ) {
            val intent = Intent(activity, ImageDetailActivity::class.java)
            intent.putExtra("itemType", 42)
            intent.putExtra("KEY_SAME_FUNCTION_TAB_ID", tabId)
            intent.putExtra("communityFromType", communityFromType)
            activity.startActivity(intent)
        }

    }

    /**
     * Called last in onDestroy to release the player cached under this key.
     */
    private fun releaseMtPlayer() {
        PlayerCache.release("releaseMtplayerKey")
    }

    private fun hasOverlayPermission(): Boolean {
        // Below API 23 this returns false without calling Settings.canDrawOverlays, which does not
        // exist before that version, so the float window is never shown there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(BaseApplication.getApplication())
    }

    /**
     * Restored by fragment tag after recreation, so a recreated activity reuses the existing
     * fragment instead of adding a second one.
     */
    private var viewPagerFragment: DetailViewPagerFragment? = null

    /**
     * Resolved in onCreate from the "feedId" extra, the passed bean, the presenter list or, for
     * type 39, "likeFeedIndex". It can remain null when none of these match.
     */
    private var feedId: String? = null

    private var feedBean: FeedBean? = null

    private var receiveBean: ReceiveBean? = null

    private lateinit var connectStateReceiver: ConnectStateReceiver

    private var communityFromType: Int = 0

    private var itemType: Int = 0

    private var backPressed: Boolean = false

    /**
     * Set only when the activity is created fresh with "KEY_FLOAT_FROM_PAGE". After recreation it
     * stays false, so the back-event report and the float-window dismissal are skipped.
     */
    private var fromFloatWindow: Boolean = false

    private var floatFromPage: Int = 0

    override fun getTeemoPageName(): String {
        return "world_feeddetail"
    }

    override fun getTeemoPageStartParams(): Array<EventParam.Param> {
        // "feed_id" is always sent, even when null. "feed_type" is added only when the bean exists
        // and has a non-empty medias list, so a launch by id alone reports no feed type.
        val paramList = mutableListOf<EventParam.Param>()
        paramList.add(EventParam.Param("feed_id", feedId))
        if (null != feedBean && null != feedBean!!.medias) {
            feedBean?.let {
                val medias = feedBean?.medias
                if (it != null && medias != null && !medias.isNullOrEmpty()) {
                    paramList.add(EventParam.Param("feed_type", FeedEventReporter.getFeedType(feedBean).toString()))
                }
            }
        }

        return paramList.toTypedArray()
    }

    override fun getTeemoPageStopParams(): Array<EventParam.Param> {
        // Built with the same rules as the start params, so the start and stop events carry
        // matching keys for the same feed.
        val paramList = mutableListOf<EventParam.Param>()
        paramList.add(EventParam.Param("feed_id", feedId))
        if (null != feedBean && null != feedBean?.medias) {
            feedBean?.let {
                val medias = feedBean?.medias
                if (it != null && medias != null && !medias.isNullOrEmpty()) {
                    paramList.add(EventParam.Param("feed_type", FeedEventReporter.getFeedType(feedBean).toString()))
                }
            }
        }

        return paramList.toTypedArray()
    }

    fun getFeedPageName(): String {
        // For example, feedId "123" gives "world_feeddetail_123"; a null feedId becomes
        // "world_feeddetail_null" through Kotlin's string template.
        return "world_feeddetail_$feedId"
    }

    fun isSpecialItemType(): Boolean {
        // Returns true only for item types 5 and 36. A missing extra gives false, and so does the
        // default of -1.
        if (intent != null && this.intent.hasExtra("itemType")) {
            val type = this.intent.getIntExtra("itemType", -1)
            return type == 5 || type == 36
        }
        return false
    }

    override fun isAutoCloseActivity(): Boolean {
        return true
    }

    override fun finish() {
        // The custom close animation is applied right after finish so it replaces the default exit
        // transition.
        super.finish()
        overridePendingTransition(R.anim.detail_activity_close_enter, R.anim.detail_activity_close_exit)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //回调分享结果
        CommonShareManager.onActivityResult(requestCode, resultCode, data)
        // The share manager is given the result before the base class handles it.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // Back handling runs in order: the fragment may consume the press first, then the static
        // handler. Only when both decline is the position reported and the activity closed.
        if (viewPagerFragment != null && viewPagerFragment!!.interceptBackPressed()) {
            return
        }

        if (DetailViewPagerFragment.handleBackPressed(this)) {
            return
        }

        viewPagerFragment?.reportCurrentPosition()

        backPressed = true
        super.onBackPressed()
        // Runs after super.onBackPressed, so the event is reported as the activity closes and only
        // for launches that came through the float window.
        if (fromFloatWindow) {
            // A capacity of 1 fits the single category entry.
            val map = HashMap<String, String>(1)
            // Any source page other than STATE_TWO (the beautify editor) is reported as the second category.
            if (floatFromPage == StatusEvent.STATE_TWO) {
                map["分类"] = "返回美化"
            } else {
                map["分类"] = "返回美容"
            }
            EventReporter.onEvent("recommendbacktoedit_back", map)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = intent
        CommonShareManager.handleShareIntent(this, intent)

        if (intent != null) {
            if (intent.hasExtra("KEY_RECEIVE_BEAN")) {
                // The bean's user is replaced by a new UserBean whose screen_name comes from the
                // "USERNAME" extra, which may be null.
                receiveBean = intent.getSerializableExtra("KEY_RECEIVE_BEAN") as ReceiveBean
                val userName = intent.getStringExtra("USERNAME")
                val userBean = UserBean()
                userBean.screen_name = userName
                receiveBean?.user = userBean
            }
            communityFromType = intent.getIntExtra("communityFromType", -1)
            feedId = intent.getStringExtra("feedId")
            // If there is no id, the passed bean is used; if there is no bean either, the
            // presenter list is indexed at clickPosition. For example, with clickPosition 3 and a
            // list of 5 the fourth item is used. A missing list gives size -1, so no lookup is
            // made.
            if (TextUtils.isEmpty(feedId)) {
                val feedBeanTmp = intent.getParcelableExtra<FeedBean>("KEY_FEED_BEAN")
                if (feedBeanTmp != null) {
                    feedBean = feedBeanTmp
                    feedId = feedBeanTmp.feed_id
                } else {
                    val clickPosition = intent.getIntExtra("clickPosition", 0)
                    if (DetailViewPagerFragment.getFeedPresenter() != null) {
                        val size = DetailViewPagerFragment.getFeedPresenter()?.dataList?.size
                                ?: -1
                        if (clickPosition < size) {
                            feedBean = DetailViewPagerFragment.getFeedPresenter()?.dataList?.get(clickPosition)
                            feedId = feedBean?.feed_id
                        }
                    }
                }
            }

            // The layout must be set before the findViewById calls for the back icon and root view
            // further down.
            setContentView(R.layout.activity_image_detail)

            EventBus.getDefault().post(IntPair(2, 2))

            // Defaults to -1 when absent; it is re-read from the extras bundle below when a new
            // fragment is created.
            itemType = intent.getIntExtra("itemType", -1)

            //如果存在，取出
            if (savedInstanceState != null) {
                val findFragment = supportFragmentManager.findFragmentByTag(DetailViewPagerFragment::class.java.simpleName)
                if (findFragment != null && findFragment is DetailViewPagerFragment) {
                    viewPagerFragment = findFragment
                }
            }

            if (viewPagerFragment == null) {
                //add fragment
                var bundle: Bundle? = null
                if (intent != null) {
                    // The full extras bundle, including values added with putExtra, becomes the
                    // fragment's arguments.
                    bundle = intent.extras
                    if (bundle != null && bundle.containsKey("itemType")) {
                        itemType = bundle.getInt("itemType")
                    }
                }

                viewPagerFragment = DetailViewPagerFragment()
                if (bundle != null) {
                    viewPagerFragment!!.arguments = bundle
                }

                if (viewPagerFragment != null) {
                    // commitAllowingStateLoss lets the add proceed even if state has already been
                    // saved, at the cost of the transaction being lost if the activity is then
                    // restored.
                    supportFragmentManager.beginTransaction()
                            .add(R.id.fragment_container, viewPagerFragment!!, DetailViewPagerFragment::class.java.simpleName).commitAllowingStateLoss()
                }
            }

            // Runs after the fragment setup, so for type 39 the reported feedId is the liked
            // feed's id, converted from Long to String.
            if (itemType == 39) {
                feedId = intent.getLongExtra("likeFeedIndex", 0).toString()
            }
        }

        val backIcon = findViewById<ImageView>(R.id.iv_back_icon)
        StatusBarUtils2.setTransparentLayout(this)
        val layoutParams = backIcon.layoutParams as ViewGroup.MarginLayoutParams
        // The back icon sits 8dp below the status bar. For example, at a density of 3 that is
        // 24px, and with a 72px status bar the top margin becomes 96px; if the status bar is not
        // supported, it is 24px.
        layoutParams.topMargin = DensityUtils.dp2px(8f) + (if (StatusBarUtils2.isStatusBarSupported()) StatusBarUtils2.getStatusBarHeight() else 0)
        backIcon.setOnClickListener { onBackPressed() }

        // Types 33 and 37 use the black back icon.
        if (itemType == 33 || itemType == 37) {
            backIcon.setImageResource(R.drawable.community_detail_page_back_icon_black)
        }

        connectStateReceiver = ConnectStateReceiver()
        // Registered on every create and unregistered in onDestroy. The lateinit receiver must be
        // initialized before that unregister call.
        registerReceiver(connectStateReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        if (HomeStyleHelper.isNewHomePage) {
            // The tracker is registered with the application only once; later detail pages see
            // hasApplication and skip this.
            if (!ForegroundTracker.instance.hasApplication()) {
                ForegroundTracker.instance.register(application)
            }
        }

        // The float window is shown only on a fresh creation with the extra present, and only when
        // overlay permission is granted. The default of 1 is not reached, because the extra was
        // checked with hasExtra.
        if (null == savedInstanceState && intent != null &&  intent.hasExtra("KEY_FLOAT_FROM_PAGE")) {
            fromFloatWindow = true
            floatFromPage = intent.getIntExtra("KEY_FLOAT_FROM_PAGE", 0)
            if (hasOverlayPermission()) {
                FloatingWindowService.showFloatWindow(this, intent.getIntExtra("KEY_FLOAT_FROM_PAGE", 1))
            }
        }
    }

    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy. The float window is dismissed and
        // the player released afterwards, and only when opened from the float window.
        CommonShareManager.cleanupOnExit(this)

        unregisterReceiver(connectStateReceiver)
        super.onDestroy()

        if (fromFloatWindow) {
            FloatingWindowService.dismissFloatWindowFromLauncher(this)
        }

        releaseMtPlayer()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent is only passed to the share manager; feed extras are not re-read, so the
        // shown feed stays the same.
        CommonShareManager.handleShareIntent(this, intent)
    }

    override fun onResume() {
        super.onResume()

        // The helper is attached to this lifecycle and root view only when it reports that it can
        // show.
        if (FancyCarpHelper.getInstance().canShow()) {
            FancyCarpHelper.getInstance().attach(lifecycle, findViewById<ViewGroup>(R.id.rootView), "ImageDetailActivity")
        }

        if (HomeStyleHelper.isNewHomePage) {
            // Returning from the mainland flow clears the flag and stops tracking before the
            // checks below.
            if (HomeStyleHelper.isInMainLand) {
                HomeStyleHelper.isInMainLand = false
                ForegroundTracker.instance.updateTracking(false)
            }

            val tracker = ForegroundTracker.instance
            if (!tracker.tracking) {
                return
            }
            if (tracker.suppressed) {
                return
            }

            // Suppression is set once the elapsed time since startTime exceeds the threshold. For
            // example, a start 6000 ms ago with a threshold of 5000 sets suppressed to true; a
            // later resume then returns early.
            tracker.suppressed = System.currentTimeMillis() - tracker.startTime > HomeStyleHelper.decideNewHomePage
            tracker.updateTracking(false)
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (HomeStyleHelper.isNewHomePage) {
            if (HomeStyleHelper.isCommunityForceClosed) {
                // TRIM_MEMORY_UI_HIDDEN means the app's UI has gone to the background. Tracking is
                // switched on then, but only when the new home page is active and the community
                // was force-closed.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    ForegroundTracker.instance.updateTracking(true)
                }
            }
        }
    }
}
