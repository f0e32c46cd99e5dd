/*
 * Grid item that is either a real media entry or, when media is null, a month placeholder. For
 * placeholders, the item type, time and id all fall back to monthStartTimeInMillis.
 */
package com.renvozo.community.album.ui.detail

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.renvozo.community.album.bean.MediaBean
import response.Identifiable

/**
 *
 * @param media [MediaBean]
 * @param mediaFeedId 媒体所属 Feed 的 id
 * @param monthStartTimeInMillis 月份开始的时间戳，可能包含占位数据
 */

data class ThreeColumnMediaWrapper(
    val media: MediaBean?,
    val mediaFeedId: Long,
    val monthStartTimeInMillis: Long
) : Identifiable, MultiItemEntity {

    override fun getItemType(): Int {
        return if (media != null) {
            ITEM_TYPE_MEDIA
        } else {
            ITEM_TYPE_PLACEHOLDER
        }
    }

    /**
     * createTime is multiplied by 1000 to match the millisecond fallback; for example, 1700
     * becomes 1700000.
     */
    fun getTimeMillis() = media?.createTime?.times(1000) ?: monthStartTimeInMillis

    fun isPlaceholder() = media == null

    /**
     * Placeholder ids are the month start, so two placeholders for the same month share an id.
     */
    override val id: Long
        get() = media?.id ?: monthStartTimeInMillis

    companion object {

        const val ITEM_TYPE_MEDIA = 1

        const val ITEM_TYPE_PLACEHOLDER = 2
    }

}
