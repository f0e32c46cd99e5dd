/*
 * Routes a script URI from a web view to a community screen. execute first checks that the
 * activity is alive and that AppConfig.isTestingEnabled() is true. It then has dispatchRedirect
 * build one home intent and pass it, with the URI path segments, to onSegmentsDispatch, which
 * picks a target by the first segment and reads query values through getParam and its typed
 * helpers. Some branches add extras to that shared intent and start it; others start a different
 * screen and leave the intent unused. With no path segments, only the "community_enable" host has
 * any effect.
 */
package com.renvozo.mtcommunity.mtscript

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.SparseBooleanArray
import app.async.CameraLauncher
import app.bridge.ModuleBridge
import app.script2.ScriptBase
import abtest.ABTestingManager
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil
import com.renvozo.meitupic.framework.web.AbsMainActivity
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.setting.ReceiveUnreadActivity
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.MusicBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.detail.recommend.RecommendUserListActivity
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.mtcommunity.music.MusicFeedsActivity
import com.renvozo.mtcommunity.privatechat.activity.PrivateChatActivity
import com.renvozo.mtcommunity.realshot.CommunityRealShotActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.webview.core.CommonWebView
import toast.ToastUtil

/**
 * 跳转到社区界面
 */
class RedirectCommunityScript(activity: Activity, view: CommonWebView, uri: Uri) : ScriptBase(activity, view, uri) {

    /**
     * Static factory that returns a new script bound to the given activity, web view and URI.
     */
    companion object {
        @ExportedMethod
        @JvmStatic
        fun getRedirectCommunityScriptInstance(activity: Activity, view: CommonWebView, uri: Uri): ScriptBase {
            return RedirectCommunityScript(activity, view, uri)
        }
    }

    /**
     * Returns false only when the activity is no longer alive. When the testing flag is off it
     * returns true without redirecting anywhere.
     */
    override fun execute(): Boolean {
        val act = activity
        if (!MainThreadSecureUtil.isActivityAlive(act)) {
            return false
        }
        if (!AppConfig.isTestingEnabled()) {
            return true
        }

        dispatchRedirect(act)
        return true
    }

    private fun dispatchRedirect(activity: Activity) {
        // setPackage keeps this implicit action inside the app's own package. SINGLE_TOP together
        // with CLEAR_TOP lets an existing instance already on the stack receive the intent, and
        // clears the activities above it.
        val intent = Intent("com.renvozo.intent.action.GO_HOME")
        intent.setPackage(BaseApplication.getApplication().packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // 解析路由
        val segments = protocolUri.pathSegments
        // A URI whose host is "community_enable" and whose path is empty may recreate the main
        // activity. Any other host with no path returns without doing anything.
        if (segments == null || segments.isEmpty()) {
            if ("community_enable"  == protocolUri.host) {
                recreateIfNoMainFragment(activity)
            }
            return
        }

        onSegmentsDispatch(activity, segments, intent)
    }

    @Suppress("NON_EXHAUSTIVE_WHEN")
    private fun onSegmentsDispatch(activity: Activity, segments: List<String>?, intent: Intent) {
        // The non-null assertion holds because dispatchRedirect only calls this with a non-empty
        // list. A first segment that matches no branch does nothing.
        when (segments!![0]) {
            "community_nearby_timeline" -> {
                // 同城不再热
            }
            "message_fan" -> {   //粉丝消息
                intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT", true)
                ReceiveUnreadActivity.startWithBackIntent(activity, intent, 5)
            }
            "feed" -> {  // Feed 详情
                // getParamLong yields 0 for a missing or unparsable value, so the <= 0 check also
                // stops on bad input.
                val id: Long = getParamLong("id")
                if (id <= 0) return

                //视频详情
                val fromType: Int = getParamInt("communityFromType")
                if (getParamBoolean("is_video")) {
                    ImageDetailActivity.startVideoDetailActivityByFeedId(activity, "" + id, fromType, null)
                } else {
                    ImageDetailActivity.startDetailActivityByFeedId(activity, 1, "" + id, fromType, null)
                }
            }
            "mention" ->   //提及我的
                ReceiveUnreadActivity.start(activity, 6)

            "comment" -> {   //评论消息列表
                intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT", true)
                val clearStack: Boolean = getParamBoolean("clear_stack")
                // When clear_stack is set, the home intent is passed as the back intent. Otherwise
                // null is passed instead.
                ReceiveUnreadActivity.startWithBackIntent(activity, if (clearStack) intent else null, 4)
            }
            "like" -> {   //点赞消息
                intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT", true)
                ReceiveUnreadActivity.startWithBackIntent(activity, intent, 3)
            }
            "letter", "chat" -> {
                // "letter" and "chat" share one branch. "chat" opens a conversation with the user
                // id, while "letter" opens the home screen on its message tab.
                if ("chat" == segments[0]) {
                    //私信详情
                    val id: Long = getParamLong("id")
                    if (id <= 0) return
                    activity.startActivity(PrivateChatActivity.createIntentWithUid(activity, id, false, true))
                } else {
                    //去私信页面
                    intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_MESSAGE_TAB", true)
                    activity.startActivity(intent)
                }
            }
            "popular" -> {   //去热门
                intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT", true)

                // 专栏
                val id: Long = getParamLong("id")
                // The column extras and AB codes are only read for a positive id. The home intent
                // is started in either case.
                if (id > 0) {
                    intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT_COLUMN_ID", id)
                    intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT_HIGHT_LIGHT", getParamInt("highlight") == 1)
                    val abCodes = getParam("ab_codes")
                    if (!TextUtils.isEmpty(abCodes)) {
                        try {
                            // ab_codes is a comma-separated list of integers. For example,
                            // "12,34," becomes keys 12 and 34, each set to true; the trailing
                            // empty piece is dropped. A non-numeric entry throws
                            // NumberFormatException, which is caught, so updateJoinedTests is
                            // skipped for the whole list.
                            val strArray = abCodes.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            val abIds = SparseBooleanArray()
                            for (str in strArray) {
                                abIds.append(Integer.valueOf(str), true)
                            }
                            ABTestingManager.updateJoinedTests(BaseApplication.getApplication().applicationContext, abIds)
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                }
                activity.startActivity(intent)
            }
            "home" -> {   // 去首页（跟随tab）
                intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_ATTENTION", 1)
                activity.startActivity(intent)
            }
            "recommendUser" -> {   //推荐的用户列表页
                // Nothing happens unless AccountLoginHelper.isAccountEnabled() returns true.
                if (AccountLoginHelper.isAccountEnabled()) {
                    activity.startActivity(RecommendUserListActivity.createIntent(this.activity, 2))
                }
            }
            "refreshHome" -> {   // 刷新首页关注模块
                val extraType = getParamInt("type")
                val extraId = getParamInt("id")
                // The type and id are passed to the home screen as plain ints, with no range check
                // here.
                intent.putExtra("COMMUNITY_HOME_EXTRA_REFRESH_TYPE", extraType)
                intent.putExtra("COMMUNITY_HOME_EXTRA_REFRESH_ID", extraId)
                activity.startActivity(intent)
            }
            "topic" -> {  // 去话题
                val topicName = getParam("name")
                if (!TextUtils.isEmpty(topicName)) {
                    //统计点击话题
                    StatisticsTopicBean.statisticClickTopic(topicName, "", "12")
                    activity.startActivity(CommunityTopicsActivity.createTopicIntent(activity, topicName))
                }
            }
            "tag" -> {   // 去标签
                val tagId:Long = getParamLong("id")
                // Only the tag id is set on a fresh TagBean before it is passed on.
                if (tagId > 0) {
                    val tagBean = TagBean()
                    tagBean.setTagId(tagId)
                    activity.startActivity(CommunityTagActivity.createIntent(activity, tagBean))
                }
            }
            "realShoot" ->  // 去实拍
                CommunityRealShotActivity.startRealShotActivity(activity)

            "popularTimeline" -> {  // 不再热专用
                intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT", true)
                intent.putExtra("GO_HOME_EXTRA_KEY_ACTIVE_ID", getParamInt("active_id"))
                intent.putExtra("GO_HOME_EXTRA_KEY_IS_VIDEO", getParamBoolean("is_video"))

                val feedId = getParamLong("id")
                val isTakeTop = getParamInt("isTakeTop")
                val takeFirstMediaType = getParamInt("takeFirstMediaType")
                // The same feed-id extra can be written up to three times, and the last write
                // wins. With isTakeTop=1, takeFirstMediaType=2 and id=0 the result is -3; with
                // id=55 it is 55. A positive takeFirstMediaType outside 1 to 3 leaves the default
                // -1.
                if (1 == isTakeTop) { // 表示定位到不再热顶端
                    intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT_FEED_ID", -1L)
                }
                if (takeFirstMediaType > 0) {
                    var feed = -1L
                    when (takeFirstMediaType) {
                        1 ->   // 定位到不再热第一张图片位置
                            feed = -1
                        2 ->   // 定位到不再热第一个视频位置
                            feed = -3
                        3 ->   // 定位到不再热第一个长图位置
                            feed = -2
                    }
                    intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT_FEED_ID", feed)
                }
                if (feedId > 0) {
                    intent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT_FEED_ID", feedId)
                }

                activity.startActivity(intent)
            }
            "personal" -> {  // 查看个人中心
                val userId: Long = getParamLong("id")
                if (userId <= 0) return

                val extraFromType: Int = getParamInt("communityFromType")
                // A communityFromType of 9 opens the user page at tab 3. Any other value opens the
                // default page.
                if (9 == extraFromType) {
                    UserHelper.startUserMainActivityAtTab(activity, userId, 3)
                } else {
                    UserHelper.startUserMainActivity(activity, userId)
                }
            }
            "favorites" -> {    // 查看收藏
                val favoritesId: Long = getParamLong("id")
                val uid: Long = getParamLong("uid")
                val isPrivate: Int = getParamInt("is_private")

                // The id check comes after all three values are read, but it stops before any
                // screen opens.
                if (favoritesId <= 0) return

                // A private collection owned by someone other than the current user opens that
                // owner's page instead of the collection. A missing uid reads as 0.
                if (isPrivate != 0 && uid != AccountLoginHelper.getCurrentUid()) {
                    UserHelper.startUserMainActivity(activity, uid, false, 1)
                } else {
                    val favoritesBean = FavoritesBean()
                    favoritesBean.id = favoritesId
                    activity.startActivity(CommunityFavoritesActivity.createIntent(activity, favoritesBean))
                }
            }
            "music" -> { //音乐落地页
                // There is no id check in this branch, so a missing or invalid id opens the music
                // page with musicId 0.
                val musicId = getParamLong("id")
                val musicBean = MusicBean()
                musicBean.musicId = musicId
                MusicFeedsActivity.start(activity, musicBean)
            }
            "private_album" -> {
                // Uses the script's own activity property rather than the parameter. execute
                // passes that same object in.
                ModuleBridge.startMelveBexActivity(this@RedirectCommunityScript.activity)
            }
            "home_camera" -> {
                val cameraIntent = CameraLauncher.buildDefaultCameraIntent(null)
                // A null camera intent shows a toast instead of starting anything.
                if (cameraIntent == null) {
                    ToastUtil.showShortToast("相机模块不存在")
                } else {
                    activity.startActivity(cameraIntent)
                }
            }
        }
    }

    override fun canHandle(): Boolean {
        return false
    }

    override fun isNeedProcessInterval(): Boolean {
        return true
    }

    /**
     * Only an AbsMainActivity is checked. It is recreated when no fragment is tagged
     * "MainFragment", and other activity types are left alone.
     */
    private fun recreateIfNoMainFragment(activity: Activity) {
        if (activity is AbsMainActivity) {
            val mainFragment = activity.supportFragmentManager.findFragmentByTag("MainFragment")
            if (mainFragment == null) {
                activity.recreate()
            }
        }
    }

    /**
     * Returns 0 when the parameter is empty or fails to parse. For example, "12abc" throws, the
     * exception is caught, and 0 is returned. "-5" parses to -5, which the callers' positive-id
     * checks then reject.
     */
    fun getParamLong(paramName: String): Long {
        var value = 0L
        val param = getParam(paramName)
        if (!TextUtils.isEmpty(param)) {
            try {
                value = java.lang.Long.valueOf(param)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return value
    }
}
