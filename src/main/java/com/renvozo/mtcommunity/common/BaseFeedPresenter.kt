/*
 * Abstract presenter that chooses a feed request by the numeric `feedType` and passes one shared
 * `PagerResponseCallback` to the request API objects, which deliver the results. `request` is the
 * entry point. It refuses to send while `isLoading` is set or `isBlocked` reports an exhausted
 * pager. Type 3 goes straight to `friendTimeline` and every other type goes through
 * `dispatchRequest`. A subclass must assign `callback` before calling `request`, `reset` or
 * `isBlocked`, since they dereference it with `!!`. The setter helpers only forward paging state
 * to that callback and do nothing while it is null.
 */
package com.renvozo.mtcommunity.common

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.renvozo.library.uxkit.util.weather.location.GeoBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback

import api.requests.FavoritesApi
import api.requests.FeedApi
import api.requests.FeedListApi
import api.requests.MagazineApi

abstract class BaseFeedPresenter {

    /**
     * 数据项加载回调
     *
     * @param T 实体类型
     */
    interface PresenterCallback<T> {
        fun onListLoaded(list: List<T>?, refresh: Boolean, hasMore: Boolean, dropList: Boolean)

        /**
         * 实体加载完成的回调
         */
        fun onItemLoaded(item: T?, add: Boolean)

        fun onNetworkFailure(response: ResponseBean?)

        fun onResponseFailure(response: ResponseBean?)

        fun onFinished()
    }

    abstract class PresenterCallbackAdapter<T> : PresenterCallback<T> {
        override fun onListLoaded(list: List<T>?, refresh: Boolean, hasMore: Boolean, dropList: Boolean) {
        }

        override fun onItemLoaded(item: T?, add: Boolean) {}

        override fun onNetworkFailure(response: ResponseBean?) {}

        override fun onResponseFailure(response: ResponseBean?) {}

        override fun onFinished() {}
    }

    /**
     * Set true by `request` before sending and cleared here only by `reset`; while true, `request`
     * returns false and sends nothing.
     */
    var isLoading: Boolean = false
        protected set

    protected var callback: PagerResponseCallback<*>? = null
        protected set

    var feedType: Int = 0
        protected set

    var feedId: Long = 0L

    var cursor: Long = 0L

    protected var channel: String? = null
        protected set

    var keyword: String = ""
        set(strParam) {
            // Only feed types 4 and 23 update `paramHash`, from the new keyword; for other types
            // it keeps its old value, even after the keyword changes.
            if (feedType == 4 || feedType == 23) {
                this.paramHash = strParam.hashCode().toLong()
            }
            field = strParam
        }

    protected var paramHash: Long = 0L
        private set

    /** Set once the owner is gone, so results that arrive later are dropped. */
    var isDestroyed: Boolean = false

    protected var isNoCache: Boolean = false

    /**
     * 已刷新状态
     */
    var isRefreshed: Boolean = false

    var cityName: String? = null

    var activity: Activity? = null

    protected var geoLocation: GeoBean? = null

    var rangeStart: Long = 0

    var rangeEnd: Long = 0

    var autoRefresh: Boolean = false

    var forceLoad: Boolean = false

    var topFeedMode: Boolean = false

    var likedFeedIds: String? = null

    protected val feedRequester: FeedListApi

    private val likeRequester: MagazineApi

    protected val commentRequester: FeedApi

    private val favoriteRequester: FavoritesApi

    /**
     * Always 20 at construction; passed as the page size to `friendTimeline`, `getHotFeeds` and
     * `userLikeTimeline`.
     */
    protected var pageSize = "20".toInt()

    protected var extraParam = ""

    /**
     * Passed to `topicHotFeed` and then cleared, so only the first type-23 request made by this
     * instance sees true.
     */
    private var firstRequest = true

    companion object Companion {
        /**
         * A single main-looper handler shared by every presenter instance, because it lives in the
         * companion object.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun obtainHandler(): Handler = mainHandler
    }

    init {
        feedRequester = FeedListApi()
        likeRequester = MagazineApi()
        commentRequester = FeedApi()
        favoriteRequester = FavoritesApi()
    }

    protected abstract fun canLoadMore(): Boolean

    private fun retryIfNeeded() {
        // Reloads only when caching is allowed, the subclass says no further page can load, and
        // `FeedBean` does not list this type as no-cache; otherwise it does nothing.
        if (!isNoCache && !canLoadMore() && !FeedBean.isInNoCacheTypeList(feedType)) {
            loadData()
        }
    }

    abstract fun loadData()

    protected fun onNetworkError(response: ResponseBean?) {
        // A null response, or a failure that is not a network error, triggers no retry.
        response?.let {
            if (response.isNetworkError()) {
                retryIfNeeded()
            }
        }
    }

    protected open fun dispatchRequest(refresh: Boolean, feedId: Int) {
        // A feed type that matches no branch sends nothing here, but `request` still leaves
        // `isLoading` true and returns true.
        when (feedType) {
            23 -> {
                feedRequester.topicHotFeed(keyword, refresh, firstRequest, callback!!.nextCursor, null, callback)
                firstRequest = false
            }
            30 -> feedRequester.landmarkFeeds(
                rangeStart,
                rangeEnd, this.feedId, null, callback!!.nextCursor, callback
            )
            31 -> feedRequester.landmarkSimilarFeed(
                this.feedId, keyword,
                callback!!.nextCursor, null, callback
            )
            39 -> feedRequester.momentFeeds(this.likedFeedIds, callback!!.nextCursor, callback)
            13 -> likeRequester.getUserTimeline(cursor, callback?.nextCursor, callback)
            21 -> feedRequester.userLikeFeed(callback!!.nextCursor, cursor, callback)
            5 -> {
                // The top feed id is sent only in `topFeedMode` on a `FeedPresenter`, which then
                // requires a current feed; in every other case an empty string is sent.
                val feed = if (topFeedMode && this is FeedPresenter) this.getCurrentFeed()!! else null
                val topFeedId: String = if (feed == null) "" else feed.feed_id
                feedRequester.buildDefaultUserTimeline(callback!!.nextCursor, refresh, cursor, channel, callback, topFeedMode, topFeedId)
            }
            6 -> likeRequester.getHotFeeds(this.feedId, pageSize, callback?.nextCursor, callback)
            15 -> likeRequester.getUserFeeds(this.feedId, cursor, callback!!.nextCursor, callback)
            43 ->
                feedRequester.userLikeTimeline(callback!!.nextCursor, pageSize, callback)
            34 -> feedRequester.realShootTimeline(callback!!.nextCursor, callback)
            33 -> {
                // Non-`FeedPresenter` subclasses, or a missing current feed, send null for both
                // `scm` and `code`.
                val type = if (this is FeedPresenter) this.getCurrentFeed()?.scm else null
                val code = if (this is FeedPresenter) this.getCurrentFeed()?.code else null
                feedRequester.videoTimeline(keyword, callback!!.nextCursor, null, type, code, callback)
            }
            40 -> feedRequester.musicHotFeed(this.feedId, callback!!.nextCursor, refresh, callback)
            25 -> feedRequester.favoritesFeedList(this.feedId, refresh, callback!!.nextCursor, null, callback)
            24 -> {
                feedRequester.tagFeedList(this.feedId, keyword, refresh, callback!!.nextCursor, null, callback)
            }
            4 -> {
                feedRequester.locationTimeline(keyword, callback?.nextCursor ?: null, callback)
            }
        }
    }

    open fun setRefreshing(refreshing: Boolean) {
        if (callback != null) {
            // The refreshing flag is passed as the callback's end-reached flag, which `isBlocked`
            // reads.
            callback!!.setEndReached(refreshing)
        }
    }

    fun setLoadMoreEnabled(param: Boolean) {
        if (callback != null) {
            callback!!.resetPaging(param)
        }
    }

    fun setSearchTip(tip: String?) {
        if (callback != null) {
            callback!!.setNextCursor(tip)
        }
    }

    open fun onLoadFinished() {
        if (callback != null) {
            callback!!.resetPaging(true)
        }
    }

    /**
     * Returns the callback's next cursor, or null when there is no callback.
     */
    fun getCallbackKey(): String? {
        return callback?.nextCursor
    }

    fun load(): Boolean {
        // Returns true only when a request was actually sent.
        return request(true, 1)
    }

    fun refresh(force: Boolean) {
        request(force, 1)
    }

    fun request(refresh: Boolean, feedId: Int): Boolean {
        if (isLoading || isBlocked()) {
            return false
        }

        // Before the first refresh, and without auto-refresh, type 3 loads through `loadData`
        // instead of the network. It returns false and leaves `isLoading` unchanged.
        if (feedType == 3 && !autoRefresh && !isRefreshed) {
            loadData()
            return false
        }

        isLoading = true
        if (feedType == 3) {
            feedRequester.friendTimeline(callback?.nextCursor, callback, pageSize, refresh, forceLoad)
        } else {
            dispatchRequest(refresh, feedId)
        }
        return true
    }

    fun reset() {
        isLoading = false
        callback!!.resetPaging(true)
    }

    open fun isBlocked(): Boolean {
        // The first page is never blocked, even when end-reached is set, so a refresh can always
        // start.
        return !callback!!.isFirstPage && callback!!.isEndReached
    }
}
