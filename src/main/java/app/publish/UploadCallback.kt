/*
 * Reports an upload's outcome: the uploaded feed with its resulting feed bean, or a code and
 * message.
 */
package app.publish

import com.renvozo.community.ui.publish.bean.CommunityUploadFeed
import com.renvozo.mtcommunity.common.bean.FeedBean

interface UploadCallback {
    fun onFeedUploaded(uploadFeed: CommunityUploadFeed, feed: FeedBean)
    fun onResult(code: Int, message: String)
}
