/*
 * EventBus contract for the results of feed uploads. Both handlers run on the main thread, and an
 * implementer receives them only while registered with EventBus.
 */
package com.renvozo.community.album.base.upload

import com.renvozo.community.album.base.upload.event.UploadFeedFailEvent
import com.renvozo.community.album.base.upload.event.UploadFeedSuccessEvent
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe

interface UploadFeedEventSubscriber {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFeedSuccess(event: UploadFeedSuccessEvent)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadFeedFail(event: UploadFeedFailEvent)

}
