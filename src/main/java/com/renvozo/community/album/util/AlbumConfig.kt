/*
 * Exposes the album module's limits, share text and load-more prompt flag as read-only properties.
 * Each getter first takes the field from cachedConfig. If cachedConfig or that field is null, it
 * reads the private_album_config preference file instead, with the matching ConfigBean default as
 * the fallback. Getters store nothing, so every access repeats this lookup.
 */
package com.renvozo.community.album.util

import androidx.lifecycle.MutableLiveData
import app.model3.ConfigBean

object AlbumConfig {

    private const val CONFIG_SP_TABLE = "private_album_config"
    private const val ALBUM_CREATE_LIMIT_KEY = "album_create_limit"
    private const val ALBUM_MEMBER_LIMIT_KEY = "album_member_limit"
    private const val ALBUM_UPLOAD_LIMIT_KEY = "album_upload_limit"
    private const val ALBUM_H5_SHARE_TEXT_KEY = "h5_share_text"
    /**
     * The prompt flag is stored as an int. The elvis result is compared with 1, so the cached or
     * stored value must equal 1, and the default of 1 shows the prompt when nothing is stored.
     */
    private const val SHOW_ALBUM_LOAD_MORE_PROMPT_KEY = "show_album_load_more_prompt"

    /**
     * A null here makes every getter fall through to preferences. A null field inside it has the
     * same effect for that property alone.
     */
    private var cachedConfig: ConfigBean? = null

    /**
     * Default-constructed ConfigBean whose field values become the preference defaults.
     */
    private val DEFAULT_CONFIG = ConfigBean()

    private val shareTextLiveData = MutableLiveData<String>()

    /**
     * 相册创建上限
     */
    val albumCreateLimit: Int
        get() = cachedConfig?.albumLimit
            ?: getInt2(CONFIG_SP_TABLE, ALBUM_CREATE_LIMIT_KEY, DEFAULT_CONFIG.albumLimit)

    /**
     * 相册支持最多member数量
     */
    val albumMemberLimit: Int
        get() = cachedConfig?.albumMemberLimit
            ?: getInt2(CONFIG_SP_TABLE, ALBUM_MEMBER_LIMIT_KEY, DEFAULT_CONFIG.albumMemberLimit)

    /**
     * 相册H5分享文案
     */
    val h5ShareText: String
        get() = cachedConfig?.miniProgramShareTitle
            ?: getString2(CONFIG_SP_TABLE, ALBUM_H5_SHARE_TEXT_KEY, DEFAULT_CONFIG.miniProgramShareTitle)!!

    /**
     * 是否展示相册加载更多提示
     */
    val isLoadMorePromptShown: Boolean
        get() = cachedConfig?.showPromptDesc
            ?: getInt2(CONFIG_SP_TABLE, SHOW_ALBUM_LOAD_MORE_PROMPT_KEY, 1) == 1

    /**
     * 上传限制
     */
    val albumUploadLimit: Int
        get() = cachedConfig?.mediaLimit ?: getInt2(CONFIG_SP_TABLE, ALBUM_UPLOAD_LIMIT_KEY, DEFAULT_CONFIG.mediaLimit)
}
