/*
 * Builds the HTTP calls that read and change comments on a feed. Each method fills a fresh
 * HttpRequest2, using URL parameters for reads sent with GET and form fields for writes sent with
 * POST. It points the request at an endpoint under ApiUrls.getApiUrl() and hands it, with the
 * caller's callback, to the inherited GET or POST helper. Optional values such as cursors or reply
 * ids are added only when non-empty, so a first-page request simply has no cursor.
 */
package api.requests

import android.text.TextUtils
import app.network.ApiUrls
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback

class CommentApi : BaseApi() {

    fun showComment(feedId: String, commentId: String, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.addUrlParam("feed_id", feedId)
        request.addUrlParam("comment_id", commentId)
        request.url(ApiUrls.getApiUrl() + "comment/show.json")
        GET(request, callback)
    }

    /**
     * The request is returned after being handed to POST, so the caller keeps a reference to it;
     * unlikeComment does the same.
     */
    fun likeComment(feedId: String, commentId: String, callback: BaseResponseCallback<*>): HttpRequest2 {
        val request = HttpRequest2()
        request.addForm("feed_id", feedId)
        request.addForm("comment_id", commentId)
        request.url(ApiUrls.getApiUrl() + "comment/like.json")
        POST(request, callback)
        return request
    }

    fun unlikeComment(feedId: String, commentId: String, callback: BaseResponseCallback<*>): HttpRequest2 {
        val request = HttpRequest2()
        request.addForm("feed_id", feedId)
        request.addForm("comment_id", commentId)
        request.url(ApiUrls.getApiUrl() + "comment/unlike.json")
        POST(request, callback)
        return request
    }

    /**
     * Fetches one page of replies under a comment. The from argument is sent as the count
     * parameter, and replyId goes out as top_comment_id only when non-empty.
     */
    fun listReplies(feedId: String,
                    commentId: String,
                    replyId: String,
                    cursor: String?,
                    callback: BaseResponseCallback<*>,
                    from: Int) {
        val request = HttpRequest2()
        // A null or empty cursor omits the parameter, as for the first page.
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("feed_id", feedId)
        request.addUrlParam("comment_id", commentId)
        if (!TextUtils.isEmpty(replyId)) {
            request.addUrlParam("top_comment_id", replyId)
        }
        request.addUrlParam("count", from.toString())
        request.url(ApiUrls.getApiUrl() + "comment/replies.json")
        GET(request, callback)
    }

    /**
     * Fetches one page of a feed's comments, with the page size taken from the pager callback.
     * With a null callback no count is sent, and GET is still called with null.
     */
    fun listComments(feedId: String, cursor: String?, commentId: String?, callback: PagerResponseCallback<*>?) {
        val request = HttpRequest2()
        if (!TextUtils.isEmpty(cursor)) {
            request.addUrlParam("cursor", cursor)
        }
        request.addUrlParam("feed_id", feedId)
        if (!TextUtils.isEmpty(commentId)) {
            request.addUrlParam("comment_id", commentId)
        }
        if (callback != null) {
            request.addUrlParam("count", callback.pageSize)
        }
        request.url(ApiUrls.getApiUrl() + "comment/lists.json")
        GET(request, callback)
    }

    fun deleteComment(feedId: String, commentId: String, callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()
        request.addForm("feed_id", feedId)
        request.addForm("comment_id", commentId)
        request.url(ApiUrls.getApiUrl() + "comment/destroy.json")
        POST(request, callback)
    }


    /**
     * Plain-text variant that forwards to createCommentWithMedia with null media and isFromCamera
     * false, so source is sent as 0 and no medias field is added; distance fills the locationStr
     * parameter.
     */
    fun createComment(feedId: String,
                      text: String,
                      replyCommentId: String,
                      showLocationState: Int,
                      distance: String,
                      eventFrom: Int,
                      isHotExpose: Boolean,
                      feedNum: Int,
                      callback: BaseResponseCallback<*>) {
        createCommentWithMedia(feedId, text, replyCommentId, null, showLocationState, distance, eventFrom, isHotExpose, feedNum, false, callback)
    }

    /**
     * Posts a new comment, optionally as a reply and with a single media item attached.
     */
    fun createCommentWithMedia(feedId: String,
                               comment: String?,
                               replyIdStr: String?,
                               mediaBean: FeedMedia?,
                               showLocationState: Int,
                               locationStr: String,
                               eventFrom: Int,
                               isHotExpose: Boolean,
                               feedNum: Int,
                               isFromCamera: Boolean,
                               callback: BaseResponseCallback<*>) {
        val request = HttpRequest2()

        // reply_comment_id is sent only for a non-empty id; without it the request names no reply
        // target.
        if (!TextUtils.isEmpty(replyIdStr)) {
            request.addForm("reply_comment_id", replyIdStr)
        }
        request.addForm("feed_id", feedId)
        request.addForm("text", comment)

        // showLocationState travels under the form name code.
        request.addForm("code", showLocationState.toString())

        request.addForm("from", eventFrom)

        // source is 1 when isFromCamera is true and 0 otherwise.
        request.addForm("source", if (isFromCamera) "1" else "0")
        // The media goes out as a JSON array string holding one object, e.g.
        // [{"url":"…","width":720,"height":1280}]; file_size is added to that object only for
        // camera media.
        if (mediaBean != null) {
            val medias = JsonArray()
            val mediaJson = JsonObject()
            mediaJson.addProperty("url", mediaBean.url)
            mediaJson.addProperty("width", mediaBean.width)
            mediaJson.addProperty("height", mediaBean.height)
            if (isFromCamera) {
                mediaJson.addProperty("file_size", mediaBean.file_size)
            }
            medias.add(mediaJson)
            request.addForm("medias", medias.toString())
        }
        // is_from_hot_expose is sent only when eventFrom is 1, as 1 if isHotExpose is true and 0
        // if not; any other eventFrom omits the field.
        if (eventFrom == 1) {
            request.addForm("is_from_hot_expose", if (isHotExpose) 1 else 0)
        }
        request.addForm("feed_num", feedNum)
        request.url(ApiUrls.getApiUrl() + "comment/create.json")
        POST(request, callback)
    }
}
