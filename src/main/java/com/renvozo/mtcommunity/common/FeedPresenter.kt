/*
 * Loads feed lists for many feed kinds, with the kind chosen by the integer feedType that the
 * private constructor receives from the companion factories. dispatchRequest picks the request for
 * that type, and paged results arrive in pagerCallback. pagerCallback tags each bean, rewrites the
 * database cache on refresh and stamps exposure data, then posts to the handler to merge the page
 * into dataList and notify secondaryCallback and callback3. loadData reads the database cache once
 * on a background thread. openFeedDetail and feedDetailResponseCallback swap a single list item
 * for its fetched detail and track those ids in handledFeedIds. Every response path clears
 * isLoading.
 */
package com.renvozo.mtcommunity.common

import android.text.TextUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.setting.SecuritySettingActivity
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.analyticswrapper.FeedEventReporter
import utils.CollectionUtils
import app.ads.download.FollowStateMapper
import app.database.CommunityDatabase
import app.ads.download.FeedUtils
import location.LocationManager2
import toast.ToastUtil
import utils.NetworkUtils
import org.greenrobot.eventbus.EventBus
import app.async.BackgroundExecutor
import app.model.CursorState
import java.util.ArrayList
import java.util.HashSet
import feed.FeedControlStrategy
import feed.FeedDspData
import presenter.PlainPresenter
import presenter.PresenterArgs
import presenter.PresenterCreator

/**
 *
 * @ClassName FeedPresenter
 * @Description 数据获取和处理
 */

open class FeedPresenter() : BaseFeedPresenter(), PresenterCreator<FeedDspData, FeedControlStrategy> {
    /**
     * 返回页面回调
     */
    protected var callback3: DataCallback? = null
    /**
     * Set by the private constructor from each factory's DataCallback. It receives every data and
     * error notification, and it is the only listener that cached feeds from loadLocalFeeds reach.
     */
    protected var secondaryCallback: DataCallback? = null

    private var pageListener: PageChangeCallback? = null
    /**
     * The feed the list starts from. setCurrentFeed also appends it to dataList. While it is
     * non-null, a refresh in pagerCallback does not clear dataList, and requestFeedsByTab sends
     * its scm and code.
     */
    private var currentFeed: FeedBean? = null
    /**
     * Sent as the last argument of similarFeed for type 22 requests.
     */
    private var selectedPosition: Int = 0
    /**
     * Receives loadFeedDetail results. Each loadFeedDetail call replaces it, so only the latest
     * caller is notified.
     */
    private var detailCallback: FeedCallback? = null
    /**
     * startReport is called just before dataList is cleared and scheduleReport just after new
     * items are added, so both calls bracket every replacement of the list.
     */
    private var exposeHelper: ListDataExposeHelper? = null
    /**
     * Copied into the expose info of each bean from the network. Cached beans get the literal
     * "NULL" instead. setTraceId leaves this value unchanged while a load is in flight.
     */
    private var traceId: String = "NULL"
    /**
     * Replaced for every page by FeedEventReporter.nextRefreshNumber, keyed on this presenter's
     * hashCode.
     */
    private var refreshNum = 0
    /**
     * Running exposure counter shared by cached and network beans. It is incremented before it is
     * assigned, so from 0 the first bean gets 1. Only setRelativePos resets it.
     */
    private var relativePos = 0
    /**
     * Sticker id from createStickerFeeds, sent with type 38 requests.
     */
    private var targetId: Long = 0
    /**
     * Id of the detail that openFeedDetail last requested. If the server reports that feed
     * missing, the id is posted as a FeedEvent. An empty id clears it.
     */
    private var pendingFeedId: String? = null
    /**
     * The list being shown. Response paths change it inside handler posts, but setInitialData,
     * setCurrentFeed, onFollowChanged, onLoadFinished and the type 22/33 head swap in
     * pagerCallback change it directly.
     */
    var dataList: ArrayList<FeedBean> = arrayListOf()
    /**
     * Ids whose fetched detail has already replaced the list item. openFeedDetail answers these
     * from dataList without a request. Any follow change clears the set.
     */
    private val handledFeedIds: HashSet<String> = HashSet()
    /**
     * Read once when the presenter is built. When it is false, type 22 pages have feed_distance
     * removed before they are cached or shown.
     */
    private val securityEnabled = SecuritySettingActivity.isHotLocationVisible()

    /**
     * 第几页
     */
    private var pageNumber = 1

    /**
     * 数据回调接口
     */
    interface DataCallback {
        /**
         * 获取到数据成功回调
         */
        fun onDataLoaded(
            result: List<FeedBean>?,
            refresh: Boolean,
            checkSame: Boolean,
            noCache: Boolean,
            sameData: Boolean
        )

        /**
         * 服务端返回错误消息回调
         */
        fun onResponse(respone: ResponseBean?)
    }

    /**
     * callback3 gets onDetailLoaded only when it implements this interface. A plain DataCallback
     * never receives detail results.
     */
    interface FeedDetailDataCallback : DataCallback {
        fun onDetailLoaded(feed: FeedBean)
    }

    interface PageChangeCallback {
        /**
         * @param position Int
         */
        fun onPageChanged(position: Int)
    }

    /**
     * Both calls shown pass false for isHotFeed, and feed is null when the request fails.
     */
    interface FeedCallback {
        fun onFeedLoaded(feed: FeedBean?, isHotFeed: Boolean)
    }


    /**
     * 负责接收服务端返回的数据
     */
    private val feedResponseCallback: BaseResponseCallback<FeedBean> =
        object : BaseResponseCallback<FeedBean>() {
            // Used only by the type 37 request. The whole dataList is replaced by the single bean,
            // or by nothing if it is null, and listeners get it as a refresh with checkSame true.
            override fun handleResponseSuccess(
                bean: FeedBean?,
                cache: Boolean
            ) {
                super.handleResponseSuccess(bean, cache)

                // List changes and listener calls run on the handler, the same place pagerCallback
                // merges its pages.
                obtainHandler().post {
                    exposeHelper?.startReport()

                    dataList.clear()
                    if (bean != null) {
                        // The server bean is tagged with this presenter's feed type.
                        bean.type = feedType
                        dataList.add(bean)
                    }

                    exposeHelper?.scheduleReport()

                    // Cleared before the listeners run, so they see the presenter as idle.
                    isLoading = false

                    // The cache flag from the response goes into the noCache argument, and
                    // sameData is always false on this path.
                    secondaryCallback?.onDataLoaded(dataList, true, true, cache, false)
                    // Identity check: a listener that was passed both to the constructor and to
                    // setCallback is notified once.
                    if (secondaryCallback != null && callback3 != null && secondaryCallback === callback3) {
                        //SecondaryCallback和callback3相同，则不重复回调
                    } else {
                        callback3?.onDataLoaded(dataList, true, true, cache, false)
                    }
                }
            }

            // Shows the server message as a toast, or the network-error string when there is no
            // message and the error is a network error. isErrorIgnored returns false, so every
            // error reaches this choice.
            override fun handleResponseFailure(response: ResponseBean) {
                super.handleResponseFailure(response)
                obtainHandler().post {

                    if (!isErrorIgnored(response.error)) {
                        val message: String? = response.msg
                        if (!TextUtils.isEmpty(message)) {
                            message?.let { ToastUtil.showShortToast(it) }
                        } else if (response.isNetworkError) {
                            ToastUtil.showResToast(R.string.feedback_error_network)
                        }
                    }

                    secondaryCallback?.onResponse(response)
                    callback3?.onResponse(response)
                    // Here isLoading is cleared only after both listeners have run.
                    isLoading = false
                }
            }
        }

    /**
     * 分页请求回调
     */
    private val pagerCallback: PagerResponseCallback<FeedBean> =
        object : PagerResponseCallback<FeedBean>() {
            // Main paging path. Everything before the handler post, including the database deletes
            // and saves, runs on whatever thread delivers the page. Only the dataList merge and
            // the listener calls are posted.
            override fun onPageResult(
                list: MutableList<FeedBean>?,
                refresh: Boolean,
                checkSame: Boolean,
                noCache: Boolean
            ) {
                // isRefreshed is set only when the response carries error_code 0.
                if (responseBean.error_code == 0L) {
                    this@FeedPresenter.isRefreshed = true
                }
                // requestFeedList sends cityName for a single request. Every paged response,
                // success or failure, resets it.
                cityName = null

                // pageNumber is what requestFeedList sends. After a refresh and two more pages it
                // is 3.
                if (refresh) {
                    this@FeedPresenter.pageNumber = 1 //刷新第1页
                } else {
                    this@FeedPresenter.pageNumber++ //获取相应page
                }
                // Tells listeners whether a refreshed page matches what is already shown. It stays
                // false for load-more pages, empty pages and noCache pages.
                var sameDb = false
                if (list != null && list.isNotEmpty() && !noCache) {
                    if (refresh) {
                        // Order is ignored. dataList [B, A] and page [A, B] give true. Equality
                        // uses FeedBean's equals.
                        if (checkSame) {
                            sameDb =
                                dataList.size == list?.size && dataList.containsAll(list)
                        } else {
                            // containsAll is false when dataList is empty, so the && stops
                            // dataList[0] from being read on an empty list.
                            sameDb =
                                dataList.containsAll(list) && dataList[0] == list?.get(
                                    0
                                )
                            //首页数据的第一条与dataList的第一条一致时视为数据一致
                            if (feedType == 22 || feedType == 33) {
                                // For types 22 and 33, a matching first item is enough. dataList
                                // [A, X] and page [A, B, C] give true.
                                if (!dataList.isEmpty() && dataList[0] == list?.get(0)) {
                                    sameDb = true
                                }
                            }
                        }
                    }

                    //配置每条数据的类型和缓存key
                    list?.run {
                        // Walks the page from last to first. The j passed to configBean is still
                        // the bean's index in this page.
                        for (j in list.indices.reversed()) {
                            val bean = list[j]
                            // Type 22 drops distances unless securityEnabled is true.
                            if (feedType == 22 && !securityEnabled) {
                                bean.feed_distance = null
                            }
                            FeedBean.configBean(bean,feedType,j)
                            // Cache key per type: 21 uses cursor, 4 and 23 use paramHash only when
                            // it is positive, 30 uses feedId, and 24 uses paramHash when positive
                            // and feedId otherwise. Any other type keeps whatever configBean set.
                            if (feedType == 21) {
                                bean.dbCacheKey = cursor
                            } else if (feedType == 4 || feedType == 23) {
                                if (paramHash > 0) {
                                    bean.dbCacheKey = paramHash
                                }
                            } else if (feedType == 30) {
                                bean.dbCacheKey = feedId
                            } else if (feedType == 24) {
                                if (paramHash > 0) {
                                    bean.dbCacheKey = paramHash
                                } else {
                                    bean.dbCacheKey = feedId
                                }
                            }
                            // Type 24 also gets setType after configBean runs.
                            if (feedType == 24) {
                                bean.setType(feedType)
                            }
                        }
                    }
                    //刷新时更新数据库缓存
                    if (refresh) {
                        // Each cached type first deletes its old rows by its own key (cursor,
                        // feedId, paramHash or the whole type), and only then saves the page.
                        // Because of this order, stale rows are not mixed with the new page.
                        if (!FeedBean.isInNoCacheTypeList(feedType)) {
                            if (feedType == 5) {
                                CommunityDatabase.getInstance().deleteFeedsBeforeTime(
                                    feedType,
                                    cursor
                                )
                            } else if (feedType == 6) {
                                CommunityDatabase.getInstance().clearFeeds(feedType, feedId)
                            } else if (feedType == 3 || feedType == 2) {
                                CommunityDatabase.getInstance().deleteFeedsByType(feedType)
                            } else if (feedType == 21) {
                                CommunityDatabase.getInstance().deleteOldFeeds(feedType, cursor)
                            } else if (feedType == 4) {
                                CommunityDatabase.getInstance().deleteFeedsBefore(
                                    feedType,
                                    paramHash
                                )
                            } else if (feedType == 23) {
                                CommunityDatabase.getInstance().deleteFeedsAfter(feedType, paramHash)
                            } else if (feedType == 30) {
                                CommunityDatabase.getInstance().deleteFeedsByTimeDesc(feedType, feedId)
                            }
                            CommunityDatabase.getInstance().saveFeeds(list, false, feedType)
                        }
                    }
                }
                // A refresh that returns an empty page runs the same per-type deletes without
                // saving anything, so that key's cache is emptied.
                if (refresh && CollectionUtils.isEmpty(list) && !noCache) {
                    if (feedType == 5) {
                        CommunityDatabase.getInstance()
                            .deleteFeedsBeforeTime(feedType, cursor)
                    } else if (feedType == 6) {
                        CommunityDatabase.getInstance().clearFeeds(feedType, feedId)
                    } else if (feedType == 3 || feedType == 2) {
                        CommunityDatabase.getInstance().deleteFeedsByType(feedType)
                    } else if (feedType == 21) {
                        CommunityDatabase.getInstance()
                            .deleteOldFeeds(feedType, cursor)
                    } else if (feedType == 4) {
                        CommunityDatabase.getInstance()
                            .deleteFeedsBefore(feedType, paramHash)
                    } else if (feedType == 23) {
                        CommunityDatabase.getInstance()
                            .deleteFeedsAfter(feedType, paramHash)
                    } else if (feedType == 30) {
                        CommunityDatabase.getInstance()
                            .deleteFeedsByTimeDesc(feedType, feedId)
                    }
                }
                // For types 22 and 33 on refresh, the page's first bean overwrites dataList[0] in
                // place, outside the handler. It is also removed from list, so only the rest of
                // the page is appended later.
                if (refresh && (feedType == 22 || feedType == 33) && !dataList.isEmpty() && !list!!.isEmpty()) {
                    //单条动态请求当前动态
                    val bean = list.removeAt(0)
                    dataList[0] = bean
                }
                //去除已存在的数据
                if ((feedType == 23 || feedType == 24 || feedType == 30 || feedType == 25) && list != null && !list.isEmpty() &&
                    !noCache && !dataList.isEmpty() && !refresh
                ) {
                    // Load-more pages of types 23, 24, 30 and 25 drop beans already in dataList.
                    // With dataList [A, B] and page [B, C], only C is appended.
                    list.removeAll(dataList)
                }
                refreshNum =
                    FeedEventReporter.nextRefreshNumber(this@FeedPresenter.hashCode())

                // Each bean gets the next relative position. With relativePos at 10, a page of
                // three gets 11, 12 and 13, and all three share this traceId and refreshNum.
                list!!.forEach {
                    it.exposeInfo.apply {
                        this@FeedPresenter.relativePos++
                        mRelativePos = this@FeedPresenter.relativePos
                        mTraceID = this@FeedPresenter.traceId
                        mRefreshNum = this@FeedPresenter.refreshNum
                    }
                }

                // Text is sanitized before the page is handed to the handler and the listeners.
                FeedUtils.sanitizeTexts(list)

                obtainHandler().post {
                    // A refresh clears dataList only when no currentFeed is set. Otherwise the
                    // page is appended after the current feed.
                    var isClearData = refresh
                    if (isClearData) {
                        isClearData = currentFeed == null
                        if (isClearData) {
                            exposeHelper?.startReport()
                            dataList.clear()
                        }
                    }
                    // Types 22 and 33 always report a refresh, even though dataList was not
                    // cleared. For example, [A] became [P0] at the head swap and then becomes [P0,
                    // P1, P2].
                    if (refresh && (feedType == 22 || feedType == 33)) {
                        isClearData = true
                    }
                    if (list.isNotEmpty()) {
                        dataList.addAll(list)
                    }
                    // scheduleReport runs only for refreshes reported as resets, matching the
                    // startReport call before the clear.
                    if (isClearData) {
                        exposeHelper?.scheduleReport()
                    }

                    isLoading = false

                    // Listeners receive only this page, not the merged dataList, unlike
                    // feedResponseCallback, which passes dataList.
                    secondaryCallback?.onDataLoaded(list, isClearData, checkSame, noCache, sameDb)
                    if (secondaryCallback != null && callback3 != null && secondaryCallback === callback3) {
                        //SecondaryCallback和callback3相同，则不重复回调
                    } else {
                        callback3?.onDataLoaded(list, isClearData, checkSame, noCache, sameDb)
                    }
                }
            }


            // Toasts are chosen as in feedResponseCallback. cityName is reset here as well, so the
            // next request does not send it.
            override fun handleResponseFailure(respone: ResponseBean) {
                onNetworkError(respone)
                cityName = null
                obtainHandler().post {
                    if (!isErrorIgnored(respone.error)) {
                        val message: String? = respone.msg
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.showShortToast(message)
                        } else if (respone.isNetworkError) {
                            ToastUtil.showResToast(R.string.feedback_error_network)
                        }
                    }

                    secondaryCallback!!.onResponse(respone)
                    callback3?.onResponse(respone)
                    isLoading = false
                }
            }
        }

    /**
     * 获取动态详情
     */
    private val feedDetailResponseCallback: BaseResponseCallback<FeedBean> =
        object : BaseResponseCallback<FeedBean>() {
            // Detail result: for type 16 with an empty list, the feed becomes the only item.
            // Otherwise it replaces the list item with the same feed_id. If the list is empty or
            // no item matches, nothing changes and no listener is called.
            override fun handleResponseSuccess(feedBean: FeedBean,
                                               cache: Boolean) {
                super.handleResponseSuccess(feedBean,
                    cache)
                // cityName is reset after every detail response too.
                cityName = null

                FeedUtils.sanitizeText(feedBean)

                obtainHandler().post {
                    //dataList为空时直接添加
                    if (dataList.isEmpty() && feedType == 16) {
                        dataList.add(feedBean)
                        if (callback3 != null) {
                            if (callback3 is FeedDetailDataCallback) {
                                (callback3 as FeedDetailDataCallback).onDetailLoaded(feedBean)
                            }
                        }
                        return@post
                    }
                    if (dataList.isEmpty()) return@post

                    // Scans from the end, so if an id appears at indexes 2 and 5, index 5 is
                    // replaced.
                    for (i in dataList.indices.reversed()) {
                        val item = dataList[i]
                        if (item.feed_id == feedBean.feed_id) {
                            // Keeps the list item's type and position, so the detail occupies the
                            // same slot.
                            feedBean.type = item.type
                            feedBean.position = i

                            dataList[i] = feedBean
                            // Marked as handled, so a later openFeedDetail for this id at this
                            // position is answered from dataList.
                            handledFeedIds.add(feedBean.feed_id)

                            if (callback3 != null) {
                                if (callback3 is FeedDetailDataCallback) {
                                    (callback3 as FeedDetailDataCallback).onDetailLoaded(feedBean)
                                }
                            }
                            return@post
                        }
                    }

                }
            }

            // When there is no message, this failure checks connectivity itself instead of relying
            // on isNetworkError. The toast is posted to the handler.
            override fun handleResponseFailure(bean: ResponseBean?) {
                cityName = null
                obtainHandler().post {
                    val msg: String? = bean!!.msg
                    if (TextUtils.isEmpty(msg)) {
                        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                            ToastUtil.showResToast(R.string.feedback_error_network)
                        }
                    } else {
                        msg?.let { ToastUtil.showShortToast(it) }
                    }
                }

                //动态不存在时发送删除事件
                if (bean != null && bean.isFeedNotExist) {
                    // The FeedEvent with code 1 is posted to EventBus directly on the delivering
                    // thread, not through the handler, and only when a pending id exists.
                    if (!TextUtils.isEmpty(pendingFeedId)) {
                        val feedEvent = FeedEvent(1)
                        feedEvent.feedId = pendingFeedId
                        EventBus.getDefault().post(feedEvent)
                    }
                }
            }

        }

    /**
     * Installs pagerCallback as the base callback, so every paged request in dispatchRequest
     * reports to it. feedResponseCallback and feedDetailResponseCallback are passed to their
     * requests explicitly.
     */
    private constructor(feedType: Int, dataCallback: DataCallback) : this() {
        this.feedType = feedType
        secondaryCallback = dataCallback
        callback = pagerCallback
    }

    /**
     * Always returns false, so every failure goes on to the toast choice. It is protected but not
     * open, so subclasses cannot override it.
     */
    protected fun isErrorIgnored(error: String?): Boolean {
        return false
    }

    /**
     * Sends this presenter's own pageNumber, not the pager's. Latitude and longitude go as
     * strings, or null when geoLocation is null, and a null cityName is sent as an empty string.
     */
    private fun requestFeedList(refresh: Boolean, refreshType: Int) {
        feedRequester.hotChannelFeed(
            callback?.nextCursor,
            pageSize,
            1,
            refresh,
            refreshType,
            cityName.orEmpty(),
            0,
            geoLocation?.let { geoLocation!!.latitude.toString() },
            geoLocation?.let { geoLocation!!.longitude.toString() },
            pageNumber,
            callback
        )
    }

    /**
     * Sends keyword, location, the current feed's scm and code (null when there is no current
     * feed), the next cursor, the page size and selectedPosition.
     */
    private fun requestFeedsByTab(refresh: Boolean, refreshType: Int) {
        feedRequester.similarFeed(
            keyword,
            geoLocation?.let { geoLocation!!.latitude.toString() },
            geoLocation?.let { geoLocation!!.longitude.toString() },
            currentFeed?.scm,
            currentFeed?.code,
            callback?.nextCursor,
            pageSize,
            callback, selectedPosition
        )
    }

    /**
     * If no location is cached, locate is started but not waited for, and this request goes
     * without coordinates. A later request may find the location cached.
     */
    private fun requestNearbyFeeds(refresh: Boolean) {
        geoLocation = LocationManager2.getInstance().cachedLocation
        if (geoLocation == null) {
            LocationManager2.getInstance().locate(activity, null)
        }
        if (geoLocation == null) {
            feedRequester.tabFeedList(
                refresh,
                callback!!.nextCursor,
                keyword,
                "20",
                null,
                null,
                callback!!.pageNumber,
                callback
            )
        } else {
            feedRequester.tabFeedList(
                refresh,
                callback!!.nextCursor,
                keyword,
                "20",
                geoLocation!!.latitude.toString(),
                geoLocation!!.longitude.toString(),
                callback!!.pageNumber,
                callback
            )
        }
    }

    /**
     * 加载数据
     */
    override fun loadData() {
        // isNoCache is set on the first call, so the cache is read at most once per presenter.
        // Later calls return at once.
        if (isNoCache) {
            return
        }
        isNoCache = true
        // The database read runs off the calling thread.
        BackgroundExecutor.execute {
            loadLocalFeeds()
        }
    }

    /**
     * 从数据库读取缓存的动态
     */
    private fun loadLocalFeeds() {
        // Query per type: 2 and 3 read the first pageSize rows, 5 and 21 need a nonzero cursor, 4
        // and 23 need a positive paramHash, and 30 needs a positive feedId. Every other type reads
        // nothing. createScreenNameFeeds sets cursor 0, so it gets no cached page.
        val list: List<FeedBean>? = if (feedType != 3 && feedType != 2) {
            if (feedType == 6) {
                CommunityDatabase.getInstance().queryFeedsPageByTime(feedType, feedId)
            } else if (feedType == 5) {
                if (cursor != 0L) {
                    CommunityDatabase.getInstance().queryFeedsAfterTime(feedType, cursor)
                } else {
                    null
                }
            } else if (feedType == 21) {
                if (cursor != 0L) {
                    CommunityDatabase.getInstance().queryOrderedFeedsPage(feedType, cursor)
                } else {
                    null
                }
            } else if (feedType == 4) {
                if (paramHash > 0) {
                    CommunityDatabase.getInstance().queryFeedsLimitedByTime(feedType, paramHash)
                } else {
                    null
                }
            } else if (feedType == 23) {
                if (paramHash > 0) {
                    CommunityDatabase.getInstance().queryFeedsPageByTime(feedType, paramHash)
                } else {
                    null
                }
            } else if (feedType == 30 && feedId > 0L) {
                CommunityDatabase.getInstance().queryFeedsByTimeDesc(feedType, feedId)
            } else {
                null
            }
        } else {
            CommunityDatabase.getInstance().queryFeedsPage(feedType, pageSize)
        }
        // Cached beans advance the same relativePos counter as network beans, get trace id "NULL",
        // and use configBean without an index.
        if (list != null && list.isNotEmpty()) {
            for (bean in list) {
                val exposeInfo = bean.exposeInfo
                exposeInfo.mRelativePos = ++relativePos
                exposeInfo.mTraceID = "NULL"
                FeedBean.configBean(bean, feedType)
            }
            FeedUtils.sanitizeTexts(list)
            CommunityDatabase.markFeedsNotFromNet(list)
            obtainHandler().post {
                // The read can finish after the presenter is torn down. In that case the result is
                // dropped.
                if (isDestroyed) {
                    return@post
                }
                // Only secondaryCallback is told, as a refresh with noCache true. callback3 never
                // sees cached data, and without secondaryCallback dataList stays unchanged.
                if (secondaryCallback != null) {
                    dataList.clear()
                    dataList.addAll(list)
                    secondaryCallback!!.onDataLoaded(list as ArrayList<FeedBean>, true, false, true, false)
                }
            }
        }
    }

    /**
     * Routes by feed type. Types 2, 22, 32, 38 and 42 use paged requests reported to
     * pagerCallback, type 37 uses feedResponseCallback, and every other type goes to the base
     * implementation.
     */
    override fun dispatchRequest(refresh: Boolean, refreshType: Int) {
        if (feedType == 2) {
            // Once the end is reached, the cached location is re-read before the same request is
            // sent. Both branches send the same request.
            if (callback!!.isEndReached) {
                //加载到底之后就刷新定位
                geoLocation = LocationManager2.getInstance().cachedLocation
                if (geoLocation == null) {
                    LocationManager2.getInstance().locate(activity, null)
                }
                requestFeedList(refresh, refreshType)
            } else {
                requestFeedList(refresh, refreshType)
            }
        } else if (feedType == 22) {
            geoLocation = LocationManager2.getInstance().cachedLocation
            if (geoLocation == null) {
                LocationManager2.getInstance().locate(activity, null)
            }
            requestFeedsByTab(refresh, refreshType)
        } else if (feedType == 32) {
            requestNearbyFeeds(refresh)
        } else if (feedType == 37) {
            // Type 37 gets a single bean that replaces the whole list instead of a page.
            commentRequester.showAd(extraParam, keyword, feedResponseCallback)
        } else if (feedType == 38) {
            // Sends targetId with the sticker category id and the next cursor.
            feedRequester.sameFunctionFeed(targetId, Category.STICKER.categoryId, callback?.nextCursor, callback)
        } else if (feedType == 42) {
            // Same tab request as type 32 but always without coordinates, using the pager's page
            // number.
            feedRequester.tabFeedList(
                refresh,
                callback!!.nextCursor,
                keyword,
                "20",
                null,
                null,
                callback!!.pageNumber,
                callback
            )
        } else {
            super.dispatchRequest(refresh, refreshType)
        }
    }

    /**
     * Sets the second listener. Passing the same object as the constructor's listener still gives
     * a single data notification per load.
     */
    fun setCallback(callback: DataCallback?) {
        callback3 = callback
    }

    fun setPageListener(pageListener: PageChangeCallback?) {
        this.pageListener = pageListener
    }

    fun getPageListener(): PageChangeCallback? = pageListener

    /** Goes on paging from another list's next-page cursor instead of its first page. */
    fun setCursor(nextCursor: String?) {
        // The safe calls make this do nothing while callback is null.
        callback?.resetPaging(false)?.setNextCursor(nextCursor)
    }

    /** Starts from feeds another list has already loaded. */
    fun setInitialData(feeds: List<FeedBean>) {
        // Listeners are not notified. Later pages are appended to these feeds or, on refresh,
        // replace them.
        dataList.clear()
        dataList.addAll(feeds)
    }

    /**
     * Returns false when callback is null.
     */
    fun isNoMore(): Boolean = callback?.isEndReached == true

    fun setNoMore(noMore: Boolean) {
        callback?.setEndReached(noMore)
    }

    fun setDetailCallback(callback: FeedCallback?) {
        detailCallback = callback
    }

    fun setExposeHelper(exposeHelper: ListDataExposeHelper?) {
        this.exposeHelper = exposeHelper
    }

    fun getExposeHelper(): ListDataExposeHelper? = exposeHelper

    /**
     * Ignored while loading, so a page in flight is stamped with the trace id that was set before
     * it started.
     */
    fun setTraceId(traceID: String) {
        if (isLoading) {
            return
        }
        traceId = traceID
    }

    protected fun getTraceId(): String = traceId

    protected fun setRefreshNum(refreshNum: Int) {
        this.refreshNum = refreshNum
    }

    protected fun getRefreshNum(): Int = refreshNum

    protected fun setRelativePos(relativePos: Int) {
        this.relativePos = relativePos
    }

    protected fun getRelativePos(): Int = relativePos

    /**
     * After the base handling, dataList is emptied without notifying listeners.
     */
    override fun onLoadFinished() {
        super.onLoadFinished()
        dataList.clear()
    }

    protected fun setPageNumber(pageNumber: Int) {
        this.pageNumber = pageNumber
    }

    protected fun getPageNumber(): Int = pageNumber

    fun setScreenName(screenName: String?) {
        channel = screenName
    }


    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    /**
     * Appends rather than replaces, so calling it twice adds the feed twice. Passing null clears
     * currentFeed, which lets the next refresh clear dataList.
     */
    fun setCurrentFeed(currentFeed: FeedBean?) {
        this.currentFeed = currentFeed
        currentFeed?.let {
            dataList.add(it)
        }
    }

    fun getCurrentFeed(): FeedBean? = currentFeed

    /**
     * 关注状态变化时更新列表中对应用户的关注关系
     */
    open fun onFollowChanged(followBean: FollowEventBean) {
        // Every feed by other_uid gets the mapped friendship status. If any feed changed,
        // handledFeedIds is cleared so details are fetched again. Listeners are not notified.
        val needShowState = followBean.need_show_state
        val friendshipStatus = FollowStateMapper.toFriendshipStatus(needShowState!!)
        val otherUid = followBean.other_uid
        var changed = false
        for (i in 0 until dataList.size) {
            val feedBean = dataList[i]
            if (feedBean.user!!.uid == otherUid) {
                feedBean.user!!.setFriendship_status(friendshipStatus)
                changed = true
            }
        }
        if (changed) {
            clearHandledFeedIds()
        }
    }

    /**
     * Only when hasMore is true, a FollowEventBean is built from timestamp and
     * FollowState.UN_FOLLOW and passed to onFollowChanged.
     */
    fun onBlackListEvent(blackListEvent: CursorState) {
        if (blackListEvent.hasMore) {
            onFollowChanged(FollowEventBean(blackListEvent.timestamp, FollowView.FollowState.UN_FOLLOW))
        }
    }

    /**
     * 清除已处理的动态ID集合
     */
    fun clearHandledFeedIds() {
        handledFeedIds.clear()
    }

    /**
     * 在已加载的数据列表中查找指定 feedId 的动态
     * @param feedID 动态 ID
     * @return 返回动态对象及其位置，如果未找到则返回 null
     */
    fun findFeedById(feedID: String): Pair<FeedBean, Int>? {
        // Returns the first match from the start, while the detail callback replaces the last
        // match.
        for (i in 0 until dataList.size) {
            val feedBean = dataList[i]
            if (feedBean.feed_id == feedID) {
                return Pair(feedBean, i)
            }
        }
        return null
    }

    /**
     * 根据 feedId 加载动态详情
     *
     * @param feedId   目标动态 ID
     * @param position 动态在列表中的位置
     */
    fun openFeedDetail(
        feedId: String,
        position: Int
    ) {
        // An empty id clears pendingFeedId, so no deletion event can fire for an older request.
        if (feedId.isEmpty()) {
            pendingFeedId = null
            return
        }

        // 已处理过的动态直接回调列表中的数据
        val handledFeed = dataList.getOrNull(position)
        // The shortcut applies only if position is in range, the id is handled and the item at
        // that position still has this id. If the item has moved, the detail is fetched again.
        if (position >= 0 && handledFeedIds.contains(feedId) && handledFeed != null && handledFeed.feed_id == feedId) {
            callback3?.let {
                if (it is FeedDetailDataCallback) {
                    it.onDetailLoaded(handledFeed)
                }
            }
            return
        }

        // Set before the request so that a not-found failure can post its deletion event.
        pendingFeedId = feedId
        commentRequester.showFeed(feedId, feedDetailResponseCallback)
    }

    /**
     * Loading more is allowed only once dataList has items.
     */
    override fun canLoadMore() = this.dataList.isNotEmpty()

    /**
     * 加载动态详情
     * @param callBack FeedCallback
     */
    fun loadFeedDetail(feedId: String, callBack: FeedCallback) {
        // Only the latest callback is kept. The request starts on the background executor. Success
        // calls the callback directly without posting, and this method never touches dataList.
        detailCallback = callBack
        BackgroundExecutor.execute {
            commentRequester.showFeed(feedId, object : BaseResponseCallback<FeedBean>() {
                override fun handleResponseSuccess(feedBean: FeedBean, cache: Boolean) {
                    super.handleResponseSuccess(feedBean, cache)
                    FeedUtils.sanitizeText(feedBean)
                    if (detailCallback != null) {
                        detailCallback!!.onFeedLoaded(feedBean, false)
                    }
                }

                override fun handleResponseFailure(respone: ResponseBean) {
                    super.handleResponseFailure(respone)
                    obtainHandler().post {
                        val msg: String? = respone.msg
                        if (!TextUtils.isEmpty(msg)) {
                            ToastUtil.showShortToast(msg)
                        } else if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                            ToastUtil.showResToast(R.string.feedback_error_network)
                        }
                    }
                    // On failure the callback gets null, called outside the handler post, while
                    // the toast is posted.
                    if (detailCallback != null) {
                        detailCallback!!.onFeedLoaded(null, false)
                    }
                }
            })
        }
    }

    companion object FACTORY {
        fun createTabFeeds(
            feedDataCallback: DataCallback,
            currentFeed: FeedBean?,
            tabId: String
        ): FeedPresenter {
            // Type 42: the current feed starts the list and the tab id goes into extraParam.
            val feedPresenter =
                FeedPresenter(42, feedDataCallback)
            feedPresenter.setCurrentFeed(currentFeed)
            feedPresenter.extraParam = tabId
            return feedPresenter
        }

        fun createSingleFeed(
            currentFeed: FeedBean,
            feedDataCallback: DataCallback
        ): FeedPresenter {
            // Because the current feed is already in dataList, the first refresh swaps the page's
            // first bean into its slot.
            val feedPresenter = FeedPresenter(22, feedDataCallback)
            feedPresenter.setCurrentFeed(currentFeed)
            feedPresenter.extraParam = currentFeed.feed_id
            return feedPresenter
        }

        fun createSingleFeedById(
            feedId: String, feedDataCallback: DataCallback
        ): FeedPresenter {
            // With no current feed, dataList is empty, so the first refresh clears the list and
            // adds the page instead of swapping.
            val feedPresenter = FeedPresenter(22, feedDataCallback)
            feedPresenter.extraParam = feedId
            return feedPresenter
        }

        fun createRelatedFeedsById(
            feedID: String,
            feedDataCallback: DataCallback
        ): FeedPresenter {
            // Type 33 by id: extraParam holds the id and dataList starts empty.
            val feedPresenter =
                FeedPresenter(33, feedDataCallback)
            feedPresenter.extraParam = feedID
            return feedPresenter
        }

        fun createRelatedFeeds(
            currentFeed: FeedBean,
            feedDataCallback: DataCallback
        ): FeedPresenter {
            // Type 33 with the current feed kept as the first item and its id in extraParam.
            val feedPresenter =
                FeedPresenter(33, feedDataCallback)
            feedPresenter.setCurrentFeed(currentFeed)
            feedPresenter.extraParam = currentFeed.feed_id
            return feedPresenter

        }

        fun createStickerFeeds(
            stickerId: Long,
            feedDataCallback: DataCallback
        ): FeedPresenter {
            val feedPresenter =
                FeedPresenter(38, feedDataCallback)
            // dispatchRequest sends targetId for type 38.
            feedPresenter.targetId = stickerId
            return feedPresenter
        }

        fun createTagFeeds(tagId: Long, feedDataCallback: DataCallback): FeedPresenter {
            val feedPresenter =
                FeedPresenter(40, feedDataCallback)
            // Type 40 is not routed here, so the base dispatchRequest handles it.
            feedPresenter.feedId = tagId
            return feedPresenter
        }

        fun createCategoryFeeds(
            categoryId: Long,
            categoryTitle: String?,
            feedDataCallback: DataCallback
        ): FeedPresenter {
            val feedPresenter =
                FeedPresenter(24, feedDataCallback)
            // Type 24 uses feedId as its cache key when paramHash is not positive.
            feedPresenter.feedId = categoryId
            feedPresenter.extraParam = categoryTitle ?: ""
            return feedPresenter
        }

        fun createUserFeeds(uid: Long, feedDataCallback: DataCallback): FeedPresenter {
            val feedPresenter =
                FeedPresenter(5, feedDataCallback)
            // For type 5, cursor carries the uid, which keys the cache read and the refresh
            // delete.
            feedPresenter.cursor = uid
            feedPresenter.setScreenName(null) //如果是查询uid,则ScreeName为null
            return feedPresenter
        }

        /**
         * 普通首页流
         *
         * @param feedDataCallback DataCallback
         * @return FeedPresenter
         */
        fun createFollowingFeeds(feedDataCallback: DataCallback): FeedPresenter {
            // For type 16, a detail result for an empty list becomes its first item.
            return FeedPresenter(16, feedDataCallback)
        }

        /**
         * 精选
         * @return FeedPresenter
         */
        fun createRecommendFeeds(feedDataCallback: DataCallback): FeedPresenter {
            // Type 3 reads the first pageSize cached rows, and a refresh deletes all rows of the
            // type before saving.
            return FeedPresenter(3, feedDataCallback)
        }

        fun createScreenNameFeeds(
            screenName: String, feedDataCallback: DataCallback
        ): FeedPresenter {
            val feedPresenter =
                FeedPresenter(5, feedDataCallback)
            feedPresenter.setScreenName(screenName)
            // With cursor 0, loadLocalFeeds reads no cache for this type 5 list.
            feedPresenter.cursor = 0
            return feedPresenter

        }

        fun createFavoriteFeeds(
            favoriteFolderId: Long,
            feedDataCallback: DataCallback
        ): FeedPresenter {
            val feedPresenter =
                FeedPresenter(25, feedDataCallback)
            // Type 25 drops already-shown feeds from load-more pages.
            feedPresenter.feedId = favoriteFolderId

            return feedPresenter
        }

        fun createLocationFeeds(location: String, feedDataCallback: DataCallback): FeedPresenter {
            val feedPresenter =
                FeedPresenter(4, feedDataCallback)
            // Type 4 reads and writes its cache only when paramHash is positive.
            feedPresenter.keyword = location
            return feedPresenter
        }

        fun createLikedFeeds(likeIds: String, feedDataCallback: DataCallback): FeedPresenter {
            val presenter = FeedPresenter(
                39,
                feedDataCallback
            )
            // Type 39 goes to the base dispatchRequest, which uses likedFeedIds.
            presenter.likedFeedIds = likeIds
            return presenter
        }

        fun createLandmarkFeeds(
            landmarkBean: LandmarkBean,
            feedDataCallback: DataCallback
        ): FeedPresenter {
            val feedPresenter =
                FeedPresenter(30, feedDataCallback)
            feedPresenter.feedId = landmarkBean.landmark_id
            // If the name is null, extraParam keeps its previous value.
            if (landmarkBean.name != null) {
                feedPresenter.extraParam = landmarkBean.name
            }
            // Type 30 caches by feedId; the request takes the background and cover feed ids from
            // rangeStart and rangeEnd.
            feedPresenter.rangeStart = landmarkBean.background_feed_id
            feedPresenter.rangeEnd = landmarkBean.cover_feed_id
            return feedPresenter

        }


        fun createMyFeeds(feedDataCallback: DataCallback): FeedPresenter {
            // Types 34 and 43 both use the base request path.
            return FeedPresenter(34, feedDataCallback)
        }

        fun createSimpleFeeds(feedDataCallback: DataCallback): FeedPresenter {
            return FeedPresenter(43, feedDataCallback)
        }

        fun createTopicFeeds(
            topicName: String?,
            topicId: String?,
            feedDataCallback: DataCallback
        ): FeedPresenter {
            val feedPresenter =
                FeedPresenter(37, feedDataCallback)
            // The type 37 request passes extraParam (the topic id) and keyword (the topic name) to
            // showAd. Nulls become empty strings.
            feedPresenter.extraParam = topicId ?: ""
            feedPresenter.keyword = topicName ?: ""
            return feedPresenter
        }

    }

    /** The ad registry's feed format: shows a feed ad (its image and title) in its layout. */
    override fun create(args: PresenterArgs<FeedDspData, FeedControlStrategy>) {
        // Each call builds a new PlainPresenter and hands args to it. Nothing is kept on this
        // presenter.
        PlainPresenter<FeedDspData, FeedControlStrategy>().create(args)
    }
}
