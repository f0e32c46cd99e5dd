/*
 * Subtracts a deleted feed's media count from the album's video or picture counter, then posts the
 * bean as an AlbumBeanEvent with true.
 */
package com.renvozo.community.album.ui.detail

import com.renvozo.community.album.bean.AlbumBean
import album.event.AlbumBeanEvent
import app.album.event.FeedDeletedEvent
import org.greenrobot.eventbus.EventBus

internal class DeleteFeedCounterLambda(private val event: FeedDeletedEvent) :
    (AlbumBean) -> Unit {
    override fun invoke(changeIf: AlbumBean) {
        // 类型 2 为视频
        if (event.feedBean.media.type == 2) {
            // The type is read from media but the amount from medias; for example, deleting a
            // video feed with 3 medias lowers albumVideoCount by 3.
            changeIf.albumCounter!!.albumVideoCount -= event.feedBean.medias.size
        } else {
            changeIf.albumCounter!!.albumPictureCount -= event.feedBean.medias.size
        }
        EventBus.getDefault().post(AlbumBeanEvent(changeIf, true))
    }

}
