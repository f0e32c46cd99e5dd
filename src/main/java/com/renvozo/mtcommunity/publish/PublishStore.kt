/*
 * Keeps the current publish session's settings as mutable fields on one process-wide object. Two
 * setters enforce rules: a publishType of 10 can only be cleared to 0, and setting beautyTeam
 * copies its topic names into topic and clears isSelfOnly. returnUrl can carry the page a publish
 * came from as a back_activity query parameter that getBackActivity reads back. resetAll clears
 * the session, optionally keeping the pending timestamp and URL.
 */
package com.renvozo.mtcommunity.publish

import android.net.Uri
import app.camera.settings.PhotoSizeConfig
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import com.renvozo.mtcommunity.common.bean.MusicBean

object PublishStore{

    private val topicDelegate = TopicDelegate

    /**
     * 来源
     */
    var sourceType = 0

    /**
     * The named page that a publish starts from (the home screen sets it when it opens the material center).
     */
    var source: String? = null

    /**
     * 发布类型
     */
    var publishType = 0
    set(value) {
        // 类型为 10 时只允许重置为 0
        if (field == 10 && value != 0){
            // E.g. after 10, setting 5 leaves 10; setting 0 clears it, and later values apply
            // again.
            return
        }
        field = value
    }

    /**
     * 入口类型
     */
    var entryType = 0

    /**
     * 标题
     */
    var title : String? = null

    /**
     * 是否隐私
     */
    var isPrivate = false

    /**
     * 发布的附加文本
     */
    var extraText: String? = null

    /**
     * 音乐
     */
    var selectedMusic: MusicBean? = null

    /**
     * 是否正在发布草稿
     */
    var isDraft = false

    var isLocked = false
        private set

    /**
     * 话题
     */
    var topic: String? by topicDelegate

    /**
     * BeautyTeam 发布信息
     */
    var beautyTeam: BeautyTeamPublishBean? = null
    set(value) {
        // The last non-null of topicName, subTopic and originTopic wins, e.g. "A", null, "C"
        // leaves topic "C"; if all are null, or value is null, topic keeps its previous value.
        field = value

        // 依次设置话题，后设置的会覆盖前面的
        value?.topicName?.let {
            topic = it
        }

        field?.subTopic?.let {
            topic = it
        }

        field?.originTopic?.let {
            topic = it
        }

        // 使用了美发入口, 自动关闭选中纯自拍 tab
        isSelfOnly = false
    }

    /**
     * 是否支持同步到围观
     */
    var isSyncToCircle = false

    /**
     * 是否纯自拍，true：纯自拍，false:非纯自拍
     */
    var isSelfOnly = false

    /**
     * 是否只有媒体内容
     */
    var isMediaOnly = false

    /**
     * 私域深链来源回退页面
     */
    var originUrl: String? = null

    /**
     * 发布入口页面的回退页面
     */
    var returnUrl : String? = null

    /**
     * 设置发布入口回退地址，并携带来源页 back_activity 参数
     */
    fun setReturnUrlWithBackActivity(url: String?, backActivity: String?) {
        // With either value empty the url is stored as given. Otherwise backActivity is encoded
        // here and again by appendQueryParameter, so "a/b" is stored as a%252Fb. A parse failure
        // falls back to the plain url.
        returnUrl = if (url.isNullOrEmpty() || backActivity.isNullOrEmpty()) {
            url
        } else {
            runCatching {
                Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter(
                        "back_activity",
                        Uri.encode(backActivity)
                    )
                    .toString()
            }.getOrDefault(url)
        }
    }

    /**
     * 获取 returnUrl 中携带的来源页
     */
    fun getBackActivity(): String? {
        // getQueryParameter undoes one encoding layer and Uri.decode the other, so the value given
        // to setReturnUrlWithBackActivity comes back unchanged; an empty parameter gives null.
        return returnUrl?.let {
            Uri.parse(it)
                .getQueryParameter("back_activity")
                ?.takeIf { value -> value.isNotEmpty() }
                ?.let { value -> Uri.decode(value) }
        }
    }

    /**
     * 按钮类型，可点击或不可点击
     */
    var isEnabled = true

    /**
     * 开始时间戳
     */
    var timestamp: Long = 0

    /**
     * 当前seesion发布的视频url
     */
    var pendingUrl: String? = null

    var coverPath: String? = null
        private set

    /**
     * 重置
     */
    fun reset(){
        resetAll(false)
    }

    fun resetPendingMeta() {
        timestamp = 0
        pendingUrl = null
    }

    /**
     * source, returnUrl and isEnabled are left as they are. The topic list is cleared before
     * beautyTeam = null, whose setter then leaves topic alone and sets isSelfOnly to false.
     */
    fun resetAll(fromCreateS: Boolean) {
        entryType = 0
        sourceType = 0
        publishType = 0
        title = null
        isPrivate = false
        extraText = null
        selectedMusic = null
        isDraft = false
        isLocked = false
        TopicDelegate.topics.clear()
        beautyTeam = null
        isSyncToCircle = false
        isSelfOnly = false
        isMediaOnly = false
        originUrl = null
        coverPath = null
        //fromCreateS为true时保留上一次的timestamp和pendingUrl
        if (!fromCreateS) {
            resetPendingMeta()
        }
        PhotoSizeConfig.resetReportInterval()
    }
}
