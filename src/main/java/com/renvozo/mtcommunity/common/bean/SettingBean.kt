/*
 * Holds a user's settings as mutable int switches plus one nullable string, on top of BaseBean.
 * Most switches start at 0, while the photo effect, watermark, video download and soundtrack
 * fields start at 1 through the companion constants.
 */
package com.renvozo.mtcommunity.common.bean

import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean

class SettingBean : BaseBean() {

    var push_like_on = 0 //点赞

    var push_comment_on = 0 //评论 点赞

    var push_mention_on = 0 //提到我的

    var push_mt_on = 0 //审核通知

    var push_conversation_on = 0 //私信

    var push_feed_on = 0 //关注的人发布了作品

    var push_fav_on = 0 //有人收藏了作品

    var receive_message = 0 //谁可以给我发私信

    var hide_nearby = 0 //隐身

    var push_fan_on = 0 //只接受 关注用户的新 粉丝 消息推送

    /**
     * Defaults to SHARE_EFFECT, which is 1; NOT_SHARE_EFFECT is 0.
     */
    var share_pic_effects = SHARE_EFFECT //照片效果

    var save_pic_with_watermark = ADD_WATER_MARK //照片水印

    var show_feed_location = 0 //显示位置

    /**
     * Unlike the other settings this is a string, and it stays null until assigned.
     */
    var min_feed_distance: String? = null //用值代表美拍的单位

    var allow_download_video = ALLOW_DOWNLOAD_VID //允许下载视频

    var share_soundtrack = SHARE_EFFECT //分享音乐

    companion object {
        val ALL_PERSON = 0
        val MY_FOLLOWER = 1
        val CLOSE = 2

        val OFF = 0
        val ON = 1

        val SHARE_EFFECT = 1
        val NOT_SHARE_EFFECT = 0

        val ADD_WATER_MARK = 1
        val NOT_ADD_WATER_MARK = 0

        val ALLOW_DOWNLOAD_VID = 1
        val NOT_ALLOW_DOWNLOAD_VID = 0
    }
}
