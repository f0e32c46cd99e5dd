package com.renvozo.community.album.base.upload

import com.renvozo.community.album.base.upload.event.UploadFeedFailEvent
import com.renvozo.community.album.base.upload.event.UploadFeedSuccessEvent
import org.greenrobot.eventbus.ThreadMode
import ry.l_2

/**
 * Receives the outcome of a whole feed upload as two separate events; every implementer must
 * handle both.
 */
interface UploadFeedEventSubscriber {

    @l_2(threadMode = ThreadMode.MAIN)
    fun onUploadFeedSuccess(event: UploadFeedSuccessEvent)

    @l_2(threadMode = ThreadMode.MAIN)
    fun onUploadFeedFail(event: UploadFeedFailEvent)

}
