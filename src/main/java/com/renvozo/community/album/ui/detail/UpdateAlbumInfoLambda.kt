/*
 * Updates an album's counters after a new feed is added, then posts the bean as an AlbumBeanEvent
 * with true.
 */
package com.renvozo.community.album.ui.detail

import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.bean.AlbumCounterBean
import com.renvozo.community.album.bean.AlbumFeedBean
import album.event.AlbumBeanEvent
import org.greenrobot.eventbus.EventBus

internal class UpdateAlbumInfoLambda(
    private val newFeedBean: AlbumFeedBean
) : (AlbumBean) -> Unit {

    override fun invoke(change: AlbumBean) {
        // 类型 2 为视频
        if (newFeedBean.media.type == 2) {
            // A counter is created on demand, so the increments below never meet null.
            if (change.albumCounter == null) {
                change.albumCounter = AlbumCounterBean()
            }
            // A video feed adds exactly one, however many medias it carries, and leaves
            // lastUpdateTime unchanged.
            change.albumCounter!!.albumVideoCount++
        } else {
            if (change.albumCounter == null) {
                change.albumCounter = AlbumCounterBean()
            }
            // For pictures the update time comes from the feed and the count grows by the media
            // list size; for example, 4 medias add 4.
            change.lastUpdateTime = newFeedBean.createTime
            if (newFeedBean.medias.isNotEmpty()) {
                change.albumCounter?.apply {
                    albumPictureCount += newFeedBean.medias.size
                }
            }
        }
        EventBus.getDefault().post(AlbumBeanEvent(change, true))
    }

}
