/*
 * Wraps the album detail network calls: paging the feed list with a stored cursor, plus one-shot
 * posts that remove album users, delete comments or feeds, and create comments. Each call fills a
 * MutableLiveData from its HTTP callback with postValue, so results arrive asynchronously and may
 * come from a background thread. Fetched pages pass through handleNewFeedData, which drops
 * duplicates, tags album ids, merges into the accumulated list, marks year dividers and posts the
 * merged list. Only loadFeeds uses instance state (the cursor), and the companion functions keep
 * none.
 */
package com.renvozo.community.album.ui.detail.repository

import result.AlbumCreateResult
import result.AlbumListResult
import androidx.lifecycle.MutableLiveData
import album.share.AlbumFacade
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.bean.CommentBean
import com.renvozo.community.album.util.AlbumHttpClient
import com.renvozo.community.album.util.FlaggedHttpCallback
import com.renvozo.community.album.util.PlainHttpCallback
import java.util.Calendar
import java.util.Locale

class DetailFeedRepository {

    /**
     * Cursor returned by the last successful page, where null means start from the first page. It
     * changes only in onListSuccess, so a failed request leaves it in place for a retry.
     */
    private var cursor: String? = null

    fun loadFeeds(isRefresh: Boolean, albumId: Long, topFeedId: Long, newFeedData: MutableLiveData<AlbumListResult<AlbumFeedBean>>, allFeedData: MutableLiveData<MutableList<AlbumFeedBean>>) {
        if (isRefresh) {
            cursor = null
        }

        val feedListParams = mutableMapOf<String, String>()
        feedListParams["album_id"] = albumId.toString()

        // A first-page request sends no cursor parameter, and an empty string is treated the same
        // as null.
        if (!cursor.isNullOrEmpty())
            feedListParams["cursor"] = cursor!!

        // A value of 0 means no pinned feed, so the top_feed_id parameter is left out.
        if (topFeedId != 0L)
            feedListParams["top_feed_id"] = topFeedId.toString()

        AlbumHttpClient.get("album/feed/list.json", feedListParams, object : FlaggedHttpCallback<AlbumFeedBean>() {

            override fun onListSuccess(list: List<AlbumFeedBean>, nextCursor: String?) {
                // As with the album list, the flag is true on the last page: no cursor follows.
                val hasNext = nextCursor.isNullOrEmpty() || nextCursor == cursor
                // This is assigned after hasNext because that test compares the new cursor with
                // the previous one.
                cursor = nextCursor
                val feeds = list.toMutableList()
                // handleNewFeedData removes already-loaded feeds from this list in place, so
                // newFeedData carries only the feeds that were not yet in allFeedData.
                handleNewFeedData(albumId, feeds, allFeedData, isRefresh, true)
                newFeedData.postValue(AlbumListResult(hasNext, isRefresh, true, feeds, null))
            }

            override fun onError(code: Int, errorMsg: String) {
                // A failure posts an empty list with hasNext false, and the error code travels in
                // the time_stamp field.
                newFeedData.postValue(AlbumListResult(false, isRefresh, false, emptyList(), errorMsg, time_stamp = code))
            }
        })
    }

    companion object {

        fun removeAlbumUsers(albumId: Long, uids: Array<Long>): MutableLiveData<AlbumCreateResult<Any?>> {
            val requestAlbumUserRemove = MutableLiveData<AlbumCreateResult<Any?>>()

            // contentToString turns the ids into "[1, 2, 3]", and stripping the first and last
            // characters sends "1, 2, 3". An empty array sends an empty string.
            AlbumHttpClient.post("album/user/remove_album_user.json", mapOf("album_id" to albumId.toString(), "uids" to uids.contentToString().let { it.substring(1, it.length - 1) }), object : PlainHttpCallback<Any>() {
                override fun onSuccess(bean: Any) {
                    requestAlbumUserRemove.postValue(AlbumCreateResult(true, null, null))
                }

                override fun onError(code: Int, errorMsg: String) {
                    requestAlbumUserRemove.postValue(AlbumCreateResult(false, null, errorMsg))
                }
            })
            return requestAlbumUserRemove
        }

        fun destroyComment(feedId: Long, commentId: Long): MutableLiveData<AlbumCreateResult<Any?>> {
            val commentDestroy = MutableLiveData<AlbumCreateResult<Any?>>()
            AlbumHttpClient.post("comment/destroy.json", mapOf("feed_id" to feedId.toString(), "comment_id" to commentId.toString()), object : PlainHttpCallback<Any>() {
                override fun onSuccess(bean: Any) {
                    commentDestroy.postValue(AlbumCreateResult(true, null, null))
                }

                override fun onError(code: Int, errorMsg: String) {
                    commentDestroy.postValue(AlbumCreateResult(false, null, errorMsg))
                }
            })
            return commentDestroy
        }

        fun destroyFeed(feed: AlbumFeedBean): MutableLiveData<AlbumCreateResult<Any?>> {
            val requestFeedCreater = MutableLiveData<AlbumCreateResult<Any?>>()
            AlbumHttpClient.post("album/feed/destroy.json", mapOf("feed_id" to feed.feedId.toString()), object : PlainHttpCallback<Any>() {
                override fun onSuccess(bean: Any) {
                    requestFeedCreater.postValue(AlbumCreateResult(true, null, null))
                    // The event is reported only after a successful delete. content_type is "1"
                    // when media.type is 2 and "0" otherwise, and words_number falls back to 0
                    // when the text is null.
                    AlbumFacade.reportEvent(
                            "private_album_content_create_delete",
                            mapOf("album_id" to feed.albumId.toString(),
                                    "content_id" to feed.feedId.toString(),
                                    "content_type" to if (feed.media.type != 2) "0" else "1",
                                    "content_number" to feed.medias.size.toString(), "words_number" to (feed.text?.length
                                    ?: 0).toString())
                    )
                }

                override fun onError(code: Int, errorMsg: String) {
                    requestFeedCreater.postValue(AlbumCreateResult(false, null, errorMsg))
                }
            })
            return requestFeedCreater
        }

        /**
         * On load-more, feeds whose id is already in allFeedData are removed from the caller's
         * newFeedData list. On refresh, newFeedData replaces the accumulated list outright, and
         * appendToEnd false inserts the page at the front.
         */
        fun handleNewFeedData(albumId: Long, newFeedData: MutableList<AlbumFeedBean>, allFeedData: MutableLiveData<MutableList<AlbumFeedBean>>, isRefresh: Boolean, appendToEnd: Boolean) {

            if (!isRefresh) {
                allFeedData.value?.map { it.id }?.apply { newFeedData.removeAll { this.contains(it.id) } }
            }

            newFeedData.forEach {
                it.albumId = albumId
            }

            // Outside refresh, the list held in allFeedData.value is changed in place and then
            // posted again as the same object.
            val mergedData = if (isRefresh) newFeedData else (allFeedData.value ?: mutableListOf()).also {
                if (appendToEnd) it.addAll(newFeedData) else it.addAll(0, newFeedData)
            }

            // lastYear starts at the current year. So if feeds were created this year, this year
            // and last year, only the third one gets a divider. createTime is in seconds, hence
            // the multiplication by 1000.
            val calendar = Calendar.getInstance(Locale.getDefault())
            calendar.timeInMillis = System.currentTimeMillis()
            var lastYear = calendar.get(Calendar.YEAR)
            mergedData.forEach {
                calendar.timeInMillis = it.createTime * 1000L
                val year = calendar.get(Calendar.YEAR)
                // The flag is only ever set here and never cleared, so a divider marked in an
                // earlier merge stays set.
                if (lastYear != year) it.showYearDivider = true
                lastYear = year
            }


            mergedData.forEach {
                // Null or empty comment lists are replaced with a fresh mutable list, so later
                // code can add comments without a null check.
                if (it.comments.isNullOrEmpty())
                    it.comments = mutableListOf()
            }

            //抛出结果
            allFeedData.postValue(mergedData)
        }

        fun createComment(albumId: Long, userId: Long, feedId: Long, comment: String, commentBeanReplyTo: CommentBean?): MutableLiveData<AlbumCreateResult<CommentBean?>> {
            val requestPostComment = MutableLiveData<AlbumCreateResult<CommentBean?>>()
            // reply_comment_id is sent only when replying to an existing comment.
            AlbumHttpClient.post("comment/create.json", if (commentBeanReplyTo == null) mapOf("feed_id" to feedId.toString(), "text" to comment) else mapOf("feed_id" to feedId.toString(), "text" to comment, "reply_comment_id" to commentBeanReplyTo.commentId.toString()), object : PlainHttpCallback<CommentBean>() {
                override fun onSuccess(bean: CommentBean) {
                    val data = bean
                    // The reply target and user are filled in on the returned bean from the local
                    // reply comment.
                    commentBeanReplyTo?.let {
                        data.apply {
                            this.replyCommentId = it.commentId
                            this.replyUser = it.user
                        }
                    }
                    requestPostComment.postValue(AlbumCreateResult(true, data, null))

                    // The analytics event is sent after the success result has been posted.
                    AlbumFacade.reportEvent(
                            "private_album_content_comment_success",
                            mapOf("\u02dacomment_id" to data.commentId.toString(), "\u02daalbum_id" to albumId.toString(), "\u02dacontent_id" to feedId.toString(), "\u02dauser_id" to userId.toString())
                    )

                }

                override fun onError(code: Int, errorMsg: String) {
                    requestPostComment.postValue(AlbumCreateResult(false, null, errorMsg))
                }
            })
            return requestPostComment

        }
    }

}
