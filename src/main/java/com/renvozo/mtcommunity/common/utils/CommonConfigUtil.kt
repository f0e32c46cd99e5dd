/*
 * Holds the community's app-wide configuration, which is fetched from the server, kept in memory
 * and saved in the "COMMON_CONFIG" preferences. initSwitch() sends the init request. Its success
 * callback passes each value to in-memory fields, preference keys and several helper singletons,
 * then posts UI work to the main thread. A failed request still posts the tips refresh. Getters
 * read the in-memory field first where one exists and otherwise fall back to what the last
 * successful response saved, so values survive a restart but only change once a response arrives.
 */
package com.renvozo.mtcommunity.common.utils

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.annotation.StringRes
import app.abtest.AdConfig
import api.requests.CommonApi
import api.requests.TopicApi
import app.bridge.ImgFeatureLauncher
import com.google.gson.JsonSyntaxException
import com.renvozo.community.ui.redpacket.redpacket.FancyCarpHelper
import com.renvozo.community.ui.redpacket.redpacket.TabMeConfigHelper
import com.renvozo.community.ui.redpacket.redpacket.login.ActiveRedPacketController
import com.renvozo.community.ui.redpacket.redpacket.login.RedPacketLoginHelper
import com.renvozo.community.ui.redpacket.redpacket.publish.PublishRedPacketManager
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.InitBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.homepager.tips.CommunityHomeTipsManager
import com.renvozo.mtcommunity.widget.LikeAnimView
import com.renvozo.mtxx.global.config.InterestHelper
import com.renvozo.pug.core.PugLog
import com.renvozo.util.BindPhoneUtil
import app.community.hot.HotFragment
import json.JsonUtils
import app.launch.HomeStyleHelper
import app.prefs.PreferenceUtils
import app.system.android.ResourceUtils
import shadow.ShadowGuideConfig
import community2.TopicStatusStore

/**
 * Every member lives on this single object, so in-memory values are shared process-wide and change
 * whenever initSwitch gets a response or a setter is called.
 */
object CommonConfigUtil {

    /**
     * 自己的卡片是否显示相似度
     */
    private var selfFeedSimilar = false

    /**
     * 自定义流是否显示相似度
     */
    private var customFeedSimilar = false;

    /**
     * 首页气泡文字
     */
    var homeBubbleText: String? = null

    /**
     * 是否显示提示
     */
    private var beautyTeamGuideShow = false
    /**
     * 已经显示过的次数
     */
    private var beautyTeamGuideShowTimes: Int = -1

    /**
     * Runs the full startup sequence: the init request with a callback that applies every config
     * value, a red-packet user-state check, and a topic request whose list goes to
     * TopicStatusStore.topicList. Nothing here enforces an order between the two requests'
     * callbacks.
     */
    @ExportedMethod
    @JvmStatic
    fun initSwitch() {
        initSwitch(object : BaseResponseCallback<InitBean>() {

            override fun handleResponseSuccess(initData: InitBean, fromCache: Boolean) {
                super.handleResponseSuccess(initData, fromCache)
                // A zero style keeps the current value, which defaults to 1, so the response can
                // only replace the flag mask with a non-zero one.
                if (initData.video_black_style != 0) {
                    videoBlackStyle = initData.video_black_style
                }
                // -1 marks the count as not yet loaded, so the stored count is read at most once
                // per process. The guide shows for stored counts 0, 1 and 2; a stored 3 gives
                // false. Calling setBeautyTeamGuideShowTimes with 0 or more beforehand skips this
                // load.
                if (beautyTeamGuideShowTimes < 0) {
                    beautyTeamGuideShowTimes = PreferenceUtils.getIntNamedWithDefault(BaseApplication.getApplication().applicationContext
                        , "COMMON_CONFIG", "KEY_BEAUTY_TEAM_GUIDE_SHOW_TIMES", 0)
                    //小于3次可以显示
                    beautyTeamGuideShow = beautyTeamGuideShowTimes < 3
                }
                //沉浸式引导蒙层信息
                ShadowGuideConfig.applyGuideCover(initData.guideCover)
                //兴趣选择灰度开关
                val interestSwitch = 1 == initData.interestSelectSwitch
                PugLog.printLevel1Format("Interest","interestSwitch = %s", interestSwitch )
                InterestHelper.setWelcomeInterestSwitch(interestSwitch)
                //收藏夹上限
                if (initData.getMaxFavoriteFolderNum() > 0) {
                    maxFavoriteFolderNum = initData.getMaxFavoriteFolderNum().toInt()
                }
                //设置热门关注页面切换到关注List的Tab的阈值
                HotFragment.setPageSizeValue(initData.getFollowTypeThreshold())

                PreferenceUtils.putIntNamed(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG"
                    , "KEY_NAME_NUM_SHOW_DETAIL", initData.getAggregateNum())

                //需要展示地标相关设置
                PreferenceUtils.putBooleanNamed(BaseApplication.getApplication().applicationContext
                    , "COMMON_CONFIG"
                    , "KEY_NEED_SHOW_LANDMARK"
                    , 1 == initData.getEnableShowLandmark())

                // The list is serialized through getTabList() rather than from the response
                // directly. When the response's tabList is null, getTabList() parses the
                // previously stored JSON, so that older list is written back unchanged instead of
                // being erased.
                tabList = initData.tabList
                PreferenceUtils.putStringNamed(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG", "KEY_TAB_LIST_NEW"
                    , JsonUtils.getGson().toJson(getTabList()))
                //美印泰度新定制版
                PreferenceUtils.putBooleanNamed(BaseApplication.getApplication().applicationContext
                    , "COMMON_CONFIG"
                    , "KEY_MEIYIN_TAIDU_VERSION"
                    , 1 == initData.getCustomizedWay())

                // The interval is multiplied by 1000 into milliseconds, so 600 becomes 600000,
                // which equals the 10-minute default. Zero keeps the current interval.
                if (initData.getAutomatic_refresh_interval() != 0L) {
                    automaticRefreshInterval = initData.getAutomatic_refresh_interval() * 1000
                }

                selfFeedSimilar = initData.isSelfFeedSimilar
                customFeedSimilar = initData.isCustomFeedSimilar
                //首页气泡文字
                homeBubbleText = initData.getHomeBubbleText()

                // Ads count as on only when the AdConfig switch value is exactly 1.
                val adSwitch = AdConfig.adSwitch.getSwitchValue() == 1

                // If the fancy-carp master switch is 1 while ads are off, the red packet is
                // disabled with setEnable(0) before it is saved.
                var redPacketBean = initData.redPacket
                // 只有待审开关关闭且广告打开的情况下，抽卡才会生效
                if (initData.activitiesConfig != null && initData.activitiesConfig.fancyCarpConfig != null
                    && initData.activitiesConfig.fancyCarpConfig.masterSwitch == 1 && !adSwitch) {
                    redPacketBean.setEnable(0)
                }

                RedPacketLoginHelper.saveRedPacketBean(redPacketBean)

                // When activitiesConfig is present, each helper gets its nested config. Otherwise
                // each helper is given null, which replaces whatever config it was given before.
                if (initData.activitiesConfig != null) {
                    PublishRedPacketManager.saveRedPacketBean(initData.activitiesConfig.publishRedPacketBean)
                    TabMeConfigHelper.saveTabMeConfig(initData.activitiesConfig.tabMeConfig)
                    val fancyCarpConfig = initData.activitiesConfig.fancyCarpConfig
                    // The master switch stays 1 only when the server sent 1 and ads are on. For
                    // example, server 1 with ads off stores 0 here, and the red packet above is
                    // disabled as well.
                    fancyCarpConfig?.masterSwitch = if ((fancyCarpConfig?.masterSwitch == 1 && adSwitch)) 1 else 0

                    FancyCarpHelper.getInstance().setConfig(fancyCarpConfig)
                    // 练习手册
                    val practiceManualConfig = initData.activitiesConfig.practiceManualConfig
                    // The practice manual config is kept only when its master switch is on;
                    // otherwise null is stored.
                    practiceConfig = if (practiceManualConfig != null && practiceManualConfig.isMasterSwitch) {
                        initData.activitiesConfig.practiceManualConfig
                    } else {
                        null
                    }
                } else {
                    PublishRedPacketManager.saveRedPacketBean(null)
                    TabMeConfigHelper.saveTabMeConfig(null)
                    FancyCarpHelper.getInstance().setConfig(null)
                }

                // Each button style is stored as Gson JSON under its own key, and a null style is
                // stored as an empty string.
                saveShareOne(initData.getShare_one())
                saveShareToAlbumText(initData.saveAndSharePostToAlbumText)
                savePlusBubble(initData.plusBubble)
                saveReleaseWritten(initData.releaseWritten)

                BindPhoneUtil.setMustBindPhoneNum(1 == initData.getPhoneBind())
                //刷新UI
                Handler(Looper.getMainLooper()).post {
                    CommunityHomeTipsManager.refreshTips()

                    //先预加载一下点赞动画的icon
                    val iconList = initData.getIcons()
                    // A null or empty icon list passes null to loadFrames. Otherwise the icon URLs
                    // are passed in the order the response lists them.
                    if (iconList == null || iconList.isEmpty()) {
                        LikeAnimView.loadFrames(null)
                    } else {
                        val frames = ArrayList<String>()
                        for (iconType in iconList) {
                            frames.add(iconType.iconUrl)
                        }
                        LikeAnimView.loadFrames(frames)
                    }
                }
                //是否展示分享特效
                PreferenceUtils.putBoolean(BaseApplication.getApplication(), "KEY_SHOW_SHARE_EFFECTS", 2 == initData.effectsSwitch)
                HomeStyleHelper.setCommunityForceClosed(initData.getMasterSwitch())
                PreferenceUtils.putString(BaseApplication.getApplication(), "text_edit_pop_text", initData.getTextEditPopText())
                PreferenceUtils.putString(BaseApplication.getApplication(), "text_feed_pop_text", initData.getTextFeedPopText())

                // 评论页默认文案
                saveCommentHint(initData.commentHint)
                // Gson serializes a missing activitiesConfig or producerLevelConfig as the JSON
                // text "null".
                PreferenceUtils.putStringNamed(BaseApplication.getApplication(), "COMMON_CONFIG", "KEY_PRODUCER_CONFIG", JsonUtils.getGson().toJson(initData.activitiesConfig?.producerLevelConfig))
                ImgFeatureLauncher.applyRecommendText(initData.beautifyTipText)
                // 是否显示首页遮罩
                PreferenceUtils.putBoolean(BaseApplication.getApplication(), "show_home_feed_mask", 1 == initData.isShowHomeFeedMask)

                // The value is kept both in memory and in preferences. isForceBlackVideo() prefers
                // the in-memory value and falls back to preferences after a restart.
                forceBlackVideo = (1 == initData.isForceBlackVideo)
                PreferenceUtils.putBooleanNamed(BaseApplication.getApplication(), "COMMON_CONFIG", "KEY_FORCE_BLACK_VIDEO", 1 == initData.isForceBlackVideo)
            }

            // Even on failure, the tips are refreshed on the main thread so the home tips UI is
            // not left waiting on this response.
            override fun handleResponseFailure(respone: ResponseBean) {
                super.handleResponseFailure(respone)
                //失败亦刷新UI
                Handler(Looper.getMainLooper()).post { CommunityHomeTipsManager.refreshTips() }
            }

        })

        //检查最新抽红包信息
        PublishRedPacketManager.checkUserState()
        // Whatever list the topic callback gets, including null, replaces
        // TopicStatusStore.topicList.
        requestTopics(object : BaseResponseCallback<TopicBean>() {
            override fun handleResponseList(data: MutableList<TopicBean>?, fromCache: Boolean) {
                super.handleResponseList(data, fromCache)
                TopicStatusStore.topicList = data
            }

        })
    }

    /**
     * Only the init response goes to the caller's callback. The red-packet receive status and the
     * default texture texts are fetched alongside it with their own handling.
     */
    @ExportedMethod
    @JvmStatic
    fun initSwitch(callback: BaseResponseCallback<InitBean>) {
        val commonApi = CommonApi()
        commonApi.initCommon(callback)

        //检查最新抽红包信息
        PublishRedPacketManager.fetchReceiveStatus()
        //获取默认纹理图
        commonApi.getTemplateTexts(object : BaseResponseCallback<String>() {
            // The stored value is response.data re-serialized with Gson, not the data parameter.
            override fun handleResponseSuccess(response: ResponseBean, data: String, fromCache: Boolean) {
                super.handleResponseSuccess(response, data, fromCache)
                PreferenceUtils.putStringNamed(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG", "KEY_DEFAULT_TEXTURE_IMAGE", JsonUtils.getGson().toJson(response.data))
            }
        })
    }

    /**
     * Tab列表数据
     */
    private var tabList: List<InitBean.TabInfo>? = null

    /**
     * Returns the in-memory list when set. Otherwise it parses the stored JSON array on every
     * call, without caching the result. An empty string, a null parse result or malformed JSON all
     * give an empty list, so callers never get null.
     */
    @JvmStatic
    fun getTabList(): List<InitBean.TabInfo> {
        tabList?.let { return it }
        val json = PreferenceUtils.getStringPrefs(PreferenceUtils.getPrefs(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG"), "KEY_TAB_LIST_NEW")
        var list: ArrayList<InitBean.TabInfo>
        if (TextUtils.isEmpty(json)) {
            list = ArrayList()
        } else {
            try {
                list = ArrayList()
                val info = JsonUtils.getGson().fromJson(json, Array<InitBean.TabInfo>::class.java)
                info?.let { list.addAll(listOf(*it)) }
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                list = ArrayList()
            }
        }
        return list
    }

    /**
     * The getter is renamed on the JVM so it does not clash with the explicit
     * getMaxFavoriteFolderNum() function. The private setter can still be used from
     * setMaxFavoriteFolderNum within this object.
     */
    @get:JvmName("getMaxFavoriteFolderNumValue") var maxFavoriteFolderNum = 20
        private set

    /**
     * 视频标志位，默认值为1
     */
    private var videoBlackStyle = 1

    /**
     * 保存自动刷新间隔，默认为10分钟
     */
    private var automaticRefreshInterval = 10 * 60 * 1000L


    private fun requestTopics(callback: BaseResponseCallback<TopicBean>) {
        val api = TopicApi()
        api.loadRetouchTopics(callback)
    }

    private fun saveCommentHint(commentHint: String?) {
        PreferenceUtils.putStringNamed(BaseApplication.getApplication(), "COMMON_CONFIG", "KEY_COMMENT_HINT", commentHint)
    }

    /**
     * Overrides the flag computed in initSwitch until the next time the count is loaded there.
     */
    fun setBeautyTeamGuideShow(beautyTeamGuideShow: Boolean) {
        CommonConfigUtil.beautyTeamGuideShow = beautyTeamGuideShow
    }

    /**
     * Any value of 0 or more stops initSwitch from reloading the count from preferences.
     */
    fun setBeautyTeamGuideShowTimes(beautyTeamGuideShowTimes: Int) {
        CommonConfigUtil.beautyTeamGuideShowTimes = beautyTeamGuideShowTimes
    }

    fun setSelfFeedSimilar(selfFeedSimilar: Boolean) {
        CommonConfigUtil.selfFeedSimilar = selfFeedSimilar
    }

    fun setCustomFeedSimilar(customFeedSimilar: Boolean) {
        CommonConfigUtil.customFeedSimilar = customFeedSimilar
    }

    fun setMaxFavoriteFolderNum(maxFavoriteFolderNum: Int) {
        CommonConfigUtil.maxFavoriteFolderNum = maxFavoriteFolderNum
    }

    /**
     * Passing null makes isForceBlackVideo() fall back to the stored preference.
     */
    fun setForceBlackVideo(forceBlackVideo: Boolean?) {
        CommonConfigUtil.forceBlackVideo = forceBlackVideo
    }

    /**
     * A null text is stored as an empty string, so a stored null cannot be told apart from an
     * empty one when read back.
     */
    fun saveShareToAlbumText(text: String?) {
        PreferenceUtils.putStringNamed(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG", "save_and_share_post_to_album_text", text
            ?: "")
    }

    private var practiceConfig: InitBean.PracticeConfig? = null

    /**
     * Returns an empty string when nothing has been saved yet.
     */
    fun getSaveAndSharePostToAlbumText(): String? {
        return PreferenceUtils.getPrefs(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG")
            .getString("save_and_share_post_to_album_text", "")
    }

    /**
     * 收藏夹上限
     */
    fun getMaxFavoriteFolderNum(): Int {
        return maxFavoriteFolderNum
    }

    //是否强制黑色视频样式
    fun isForceBlackVideo(): Boolean? {
        // The in-memory value set by the last response or by the setter wins; when it is null, the
        // stored flag is used, defaulting to false.
        forceBlackVideo?.let {
          return  it
        }
        return PreferenceUtils.getBooleanNamed(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG", "KEY_FORCE_BLACK_VIDEO", false)
    }

    fun saveShareOne(shareOne: InitBean.SaveAndShareButtonStyle?) {
        saveButtonStyle(shareOne, "key_share_one")
    }

    /**
     * Writing an empty string for a null style is what makes loadSaveButtonStyle return null for
     * that key.
     */
    private fun saveButtonStyle(style: InitBean.SaveAndShareButtonStyle?, prefsKey: String) {
        if (style == null) {
            PreferenceUtils.putStringNamed(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG", prefsKey, "")
        } else {
            val json = JsonUtils.getGson().toJson(style)
            PreferenceUtils.putStringNamed(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG", prefsKey, json)
        }
    }

    private var forceBlackVideo: Boolean? = null

    /**
     * @return {@code ture} 如果该视频包含标志位{@code flag}.
     */
    fun isVideoWithFlag(feedBean: FeedBean?, flag: Int): Boolean {
        // Only feeds with mediaType 2 are checked. The test is (videoBlackStyle and flag) == flag,
        // so with the default mask 1, flag 1 gives true and flag 2 gives false.
        if (feedBean?.mediaType == 2) {
            return videoBlackStyle and flag == flag
        }
        return false
    }

    fun savePlusBubble(plusBubble: InitBean.SaveAndShareButtonStyle?) {
        saveButtonStyle(plusBubble, "key_plus_bubble")
    }

    fun saveReleaseWritten(releaseWritten: InitBean.SaveAndShareButtonStyle?) {
        saveButtonStyle(releaseWritten, "key_release_written")
    }

    /**
     * An empty or missing entry gives null; any other text is parsed with Gson as a button style.
     */
    private fun loadSaveButtonStyle(prefsKey: String): InitBean.SaveAndShareButtonStyle? {
        val json = PreferenceUtils.getStringNamedWithDefault(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG",
            prefsKey,
            "")
        return if (TextUtils.isEmpty(json)) {
            null
        } else {
            JsonUtils.getGson().fromJson(json, InitBean.SaveAndShareButtonStyle::class.java)
        }
    }


    //编辑状态下分享按钮文案，气泡提示文案等
    @ExportedMethod
    @JvmStatic
    fun getShare_oneFromSP(): InitBean.SaveAndShareButtonStyle? {
        return loadSaveButtonStyle("key_share_one")
    }

    //写的文章编辑，按钮文案
    fun getReleaseWrittenStyle(): InitBean.SaveAndShareButtonStyle? {
        return loadSaveButtonStyle("key_release_written")
    }

    @ExportedMethod
    @JvmStatic
    fun initActive() {
        // Registers the active red-packet listener; this does not depend on initSwitch having run.
        ActiveRedPacketController.getInstance().registerListener()
    }

    /**
     * 聚合数量，默认为3
     */
    fun getNameNumShowDetail(): Int {
        // Returns 3 until a successful init response has stored the aggregate number.
        val sp = PreferenceUtils.getPrefs(BaseApplication.getApplication().applicationContext, "COMMON_CONFIG")
        return PreferenceUtils.getIntPrefsWithDefault(sp, "KEY_NAME_NUM_SHOW_DETAIL", 3)
    }

    /**
     * A stored hint that is null or empty falls back to the given string resource, so the result
     * is never empty unless that resource is.
     */
    fun getCommentHint(@StringRes defaultRes: Int): String {
        var hint = PreferenceUtils.getStringNamedWithDefault(BaseApplication.getApplication(), "COMMON_CONFIG", "KEY_COMMENT_HINT", null)
        if (TextUtils.isEmpty(hint)) {
            hint = ResourceUtils.getString(defaultRes)
        }
        return hint
    }

    /**
     * Returns -1 until an init response has loaded the count or a setter has set it.
     */
    fun getBeautyTeamGuideShowTimes(): Int {
        return beautyTeamGuideShowTimes
    }

    fun isCustomFeedSimilar(): Boolean {
        return customFeedSimilar
    }

    fun isSelfFeedSimilar(): Boolean {
        return selfFeedSimilar
    }

    fun isBeautyTeamGuideShow(): Boolean {
        return beautyTeamGuideShow
    }
}
