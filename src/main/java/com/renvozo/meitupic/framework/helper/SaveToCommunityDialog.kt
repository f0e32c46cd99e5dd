/*
 * A progress dialog whose task tells the callback it finished, then hands feedId to the wrapper;
 * all three lateinit fields must be set before runTask.
 */
package com.renvozo.meitupic.framework.helper

import com.renvozo.library.uxkit.widget.MtprogressDialog

class SaveToCommunityDialog protected constructor() : MtprogressDialog(null, false) {
    lateinit var feedId: String
    lateinit var callback: BeautyEditMainAdsHelper.FeedSelectionCallback
    lateinit var feedListener: BeautyEditMainAdsHelper.FeedCallbackWrapper


    override fun runTask() {
        callback.onFinished()
        feedListener.onFeedReady(feedId)
    }


}
