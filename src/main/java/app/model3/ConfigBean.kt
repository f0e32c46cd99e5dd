/*
 * Limits and text settings mapped from JSON by Gson through the SerializedName keys; the
 * constructor defaults give the values used when an object is built without them.
 */
package app.model3

import com.google.gson.annotations.SerializedName

/**
 * The property miniProgramShareTitle reads the JSON key h5_share_text, so renaming either side
 * breaks the mapping; bubbleContent is the only property defaulting to null.
 */
data class ConfigBean(
        // 相册数量限制
        @SerializedName("album_limit")
        var albumLimit: Int = 10,
        // 每个相册最多添加成员限制
        @SerializedName("album_member_limit")
        var albumMemberLimit: Int = 10,
        // 每个相册上传照片限制
        @SerializedName("media_limit")
        var mediaLimit: Int = 18,

        @SerializedName("h5_share_text")
        var miniProgramShareTitle: String = "快来加入我的私人相册（该邀请12小时内有效）",
        // 上传照片的总数限制
        @SerializedName("total_media_limit")
        var totalMediaLimit: Int = 5000,
        // 每个用户能够加入的相册数量限制
        @SerializedName("user_join_album_limit")
        var userJoinAlbumLimit: Int = 100,

        @SerializedName("show_prompt_desc")
        var showPromptDesc: Int = 1,

        @SerializedName("bubble_content")
        var bubbleContent: String? = null

)
