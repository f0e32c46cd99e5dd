/*
 * Loads a paged hot feed of mixed item types and hands each page to the registered callbacks
 * through the shared handler. The init block sets responseCallback as the request callback and
 * installs parseHotBean as its item converter, so each raw JSON item becomes a HotBean chosen by
 * item_type, or is dropped. onPageResult stamps request times, reports impressions, saves
 * qualifying first pages to the database, may put an H5 banner on top and removes items already
 * held, then posts notifySuccess. notifySuccess appends to hotBeans and dataList. loadData can
 * show database feeds first, until a network page sets isRefreshed.
 */
package com.renvozo.mtcommunity.common

import android.text.TextUtils
import api.requests.FeedListApi
import app.async.BackgroundExecutor
import com.google.gson.JsonElement
import com.renvozo.album2.util.SpUtils
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.common.bean.AdsBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.H5BannerBean
import com.renvozo.mtcommunity.common.bean.HotBean
import com.renvozo.mtcommunity.common.bean.HotH5Bean
import com.renvozo.mtcommunity.common.bean.InterestFeedBean
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import app.database.CommunityDatabase
import app.ads.download.FeedUtils
import app.ads.download.FollowStateMapper
import json.JsonUtils
import location.LocationManager2
import analytics.report.ReportHelper
import toast.ToastUtil

/**
 * type becomes feedType: 1 is the hot feed built by create, while 23 and 32 are the topic and tab
 * variants that dispatchRequest hands to the parent's request path.
 */
class HotFeedPresenter(private val hotCallback: HotFeedCallback?, type: Int) : FeedPresenter() {
    private var tabName: String? = null

    /**
     * Receives every page of the hot-channel request; its paging state (isFirstPage, end reached)
     * also decides isBlocked.
     */
    private val responseCallback = object : PagerResponseCallback<HotBean>() {
        public override fun handleResponseFailure(respone: ResponseBean) {
            // cityName is cleared on failure as on success, so the next request sends an empty
            // city unless it is set again.
            cityName = null
            onNetworkError(respone)
            BaseFeedPresenter.obtainHandler().post { notifyFailure(respone) }
        }

        override fun onPageResult(list: MutableList<HotBean>?, firstPage: Boolean, dataEmpty: Boolean, endPage: Boolean) {
            // Once a network page has arrived, dispatchLocalFeeds ignores database results that
            // come later.
            isRefreshed = true
            if (useLocalCache) {
                FeedListApi.markSaveShareRefresh()
            } else {
                FeedListApi.markHotRefresh()
            }
            cityName = null
            //分析模块：保存热门feed 并数据补充
            if (list != null && !list.isEmpty()) {
                // On a page that is not the last, the page number restarts at 1 for a first page
                // and otherwise advances by one, e.g. 3 becomes 4; report.refresh_num below reads
                // the updated value.
                if (!endPage) {  //不是最后一页
                    // One timestamp is shared by every item of this page.
                    val now = System.currentTimeMillis()
                    this@HotFeedPresenter.setPageNumber(if (firstPage) 1 else this@HotFeedPresenter.getPageNumber() + 1)//如果是第一页
                    var i = list.size - 1
                    while (i >= 0) {
                        val hotBean = list[i]
                        hotBean.feedBean?.let { it.requestTime = now }
                        hotBean.interestFeedBean?.let { it.requestTime = now }
                        //分析模块：上报信息
                        hotBean.report?.let { report ->
                            val loadType = if (useLocalCache) 2 else 1
                            val ext_flag = ReportHelper.getPageId(loadType)
                            ReportHelper.setRealtimeLoad(report, ext_flag)
                            report.refresh_num = this@HotFeedPresenter.getPageNumber()
                            ReportHelper.reportImpression(report, if (firstPage) 0 else 1, hotBean.tracking)
                        }

                        when (hotBean.item_type) {
                            1, 0 -> {
                                val feedBean = hotBean.feedBean
                                // Only types 0 and 1 carry a FeedBean that needs sanitizing and
                                // configuring for the current feedType; other types stay as
                                // parsed.
                                FeedUtils.sanitizeText(feedBean)
                                FeedBean.configBean(feedBean, feedType)
                            }

                            4, 2 -> {
                            }

                            else -> {
                            }
                        }
                        --i
                    }
                }

                //分析模块：保存热门feed
                // 收到网络请求 firstPage 为true ，并且本地下拉刷新才保存（useLocalCache：false 为网络刷新下拉）
                if (firstPage && !endPage && feedType == 1 && !useLocalCache) {
                    CommunityDatabase.getInstance().saveHotFeeds(list)
                }
                // 获取 h5 banner.
                if (firstPage && !endPage && bannerRatio != 0f && !TextUtils.isEmpty(bannerUrl)) {
                    val hotBean = HotBean()
                    val h5BannerBean = H5BannerBean()
                    h5BannerBean.setRatio(bannerRatio)
                    h5BannerBean.setUrl(bannerUrl)
                    hotBean.h5BannerBean = h5BannerBean
                    hotBean.item_type = 13
                    list.add(0, hotBean)
                }

                // Later pages drop items already held in hotBeans, as judged by HotBean equality,
                // so an item repeated across pages shows once.
                if (!firstPage && !hotBeans.isEmpty()) {
                    //分析模块：分页 去重
                    list.removeAll(hotBeans)
                }
            }
            //分析模块：需要放在for循环之前
            setRefreshNum(FeedEventReporter.nextRefreshNumber(this@HotFeedPresenter.hashCode()))
            // Every item, including an inserted banner, gets a running relative position that
            // continues across pages, e.g. after 12 items the next page starts at 13, plus the
            // current trace id and refresh number.
            for (hotBean in list.orEmpty()) {
                val exposeInfo = hotBean.exposeInfo
                setRelativePos(getRelativePos() + 1)
                exposeInfo.mRelativePos = getRelativePos()
                exposeInfo.mTraceID = getTraceId()
                exposeInfo.mRefreshNum = getRefreshNum()
            }
            // Presenter lists are changed only inside the posted notifySuccess, on the handler's
            // thread.
            BaseFeedPresenter.obtainHandler().post { notifySuccess(firstPage, list, dataEmpty, endPage) }
        }

        private fun notifyFailure(response: ResponseBean) {
            // A toast appears only for a non-ignored error with a non-empty message, but both
            // callbacks are always told and isLoading is always reset.
            if (!this@HotFeedPresenter.isErrorIgnored(response.error)) {
                val msg = response.msg
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showShortToast(msg)
                }
            }

            this@HotFeedPresenter.hotCallback?.onError(response)
            callback3?.onResponse(response)
            isLoading = false
        }

        // tab_name is parsed from the raw body only while it is still empty; a malformed body, or
        // data that is not an object, is caught and only printed.
        override fun onResponse(respCode: Int, headers: Map<String, List<String>>, respBody: String) {
            super.onResponse(respCode, headers, respBody)

            if (TextUtils.isEmpty(getTabName()) && !TextUtils.isEmpty(respBody)) {
                try {
                    val responseBean = JsonUtils.getGson().fromJson(respBody, ResponseBean::class.java)
                    val jsonObject = responseBean.data
                    if (jsonObject != null && jsonObject.getAsJsonObject().has("tab_name")) {
                        tabName = jsonObject.getAsJsonObject()["tab_name"].asString
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        private fun notifySuccess(firstPage: Boolean, list: List<HotBean>?, dataEmpty: Boolean, endPage: Boolean) {
            //分析模块：下拉刷新后通知
            if (firstPage) {
                this@HotFeedPresenter.getExposeHelper()?.startReport()
                if (list != null && !list.isEmpty()) {
                    hotBeans.clear()
                    this@HotFeedPresenter.dataList.clear()
                }
            }
            //清除荣誉徽章
            this@HotFeedPresenter.clearTreasure()
            list?.let {
                // Only the newly appended range is walked, so dataList gains just the new
                // item_type 1 feeds, in order.
                var i = hotBeans.size
                hotBeans.addAll(it)
                val size = hotBeans.size
                while (i < size) {
                    val hotBean = hotBeans[i]
                    if (hotBean.item_type == 1 && hotBean.feedBean != null) {
                        dataList.add(hotBean.feedBean!!)
                    }
                    ++i
                }
            }

            //分析模块：刷新完成，进入计时
            this@HotFeedPresenter.getExposeHelper()?.scheduleReport()
            //完成更新数据的操作
            this@HotFeedPresenter.hotCallback?.onListLoaded(list, firstPage, dataEmpty, endPage)
            secondaryHotCallback?.onListLoaded(list, firstPage, dataEmpty, endPage)

            // callback3 receives only the item_type 1 feeds of this page.
            callback3?.onDataLoaded(convertToFeedBeans(list ?: emptyList()), firstPage, dataEmpty, endPage, false)
            isLoading = false
        }
    }

    private fun requestHotList(clearCache: Boolean, type: Int) {
        // The parity of held items is sent, e.g. 25 held items gives 1 and 24 gives 0.
        val requestParam = hotBeans.size % 2
        val feedRequester = feedRequester
        val cursor = if (callback != null) callback?.getNextCursor() else null
        val pageSize = pageSize
        val city = cityName ?: ""
        // Coordinates go as strings, or as null when no cached location exists.
        val latitude = if (geoLocation == null) null else geoLocation?.latitude.toString()
        val longitude = if (geoLocation == null) null else geoLocation?.longitude.toString()
        val pageNumber = getPageNumber()
        feedRequester.hotChannelFeed(cursor, pageSize, 0, clearCache, type, city, requestParam, latitude, longitude, pageNumber, callback)
    }

    interface HotFeedCallback {
        fun onListLoaded(list: List<HotBean>?, clearCache: Boolean, dataEmpty: Boolean, endPage: Boolean)

        fun onError(response: ResponseBean?)
    }

    /**
     * bannerRatio and bannerUrl change only through setBanner; onPageResult reads them for the
     * first page.
     */
    protected var bannerRatio = 0f
        private set
    protected var bannerUrl = ""
        private set

    private var secondaryHotCallback: HotFeedCallback? = null
    private var needRefresh: Boolean = true
    private var useLocalCache: Boolean = false
    /**
     * All items currently shown, in order; notifySuccess, dispatchLocalFeeds, clearTreasure and
     * onFollowChanged all work on this list.
     */
    private val hotBeans = ArrayList<HotBean>()

    fun clearTreasure() {
        for (hotBean in hotBeans) {
            val feedBean = hotBean.feedBean
            if (feedBean != null) {
                feedBean.treasure = 0
            }
        }
    }

    /**
     * The topic and tab types use the parent's request; a local-cache refresh always requests type
     * 2 with clearCache true and skips location; otherwise the cached location is used, and when
     * there is none a locate starts while this request goes without coordinates.
     */
    override fun dispatchRequest(requestNow: Boolean, initReq: Int) {
        if (feedType == 23 || feedType == 32) {
            super.dispatchRequest(requestNow, initReq)
            return
        }
        if (useLocalCache) {
            requestHotList(true, LOCAL_CACHE_REQUEST_TYPE)
            return
        }
        geoLocation = LocationManager2.getInstance().cachedLocation
        if (geoLocation == null) {
            LocationManager2.getInstance().locate(activity, null)
        }
        requestHotList(requestNow,initReq)
    }

    override fun isBlocked(): Boolean {
        // Blocked only when the end was reached on a page after the first.
        return !responseCallback.isFirstPage && responseCallback.isEndReached()
    }

    override fun loadData() {
        // Database feeds are read on a background thread only for the network-refreshed main feed;
        // the result is posted back to dispatchLocalFeeds.
        isNoCache = true
        if (!useLocalCache && feedType == 1) {
            BackgroundExecutor.execute(Runnable { factory.loadLocalFeeds(this@HotFeedPresenter) })
        }
    }

    override fun onFollowChanged(followBean: FollowEventBean) {
        var shouldClearCache = false
        // Each item_type 1 item by the followed user gets the new friendship status; handled feed
        // ids are cleared once if at least one matched.
        val friendshipStatus = FollowStateMapper.toFriendshipStatus(followBean.need_show_state!!)
        val otherUid = followBean.other_uid
        val size = getHotBeanList().size
        for (i in 0 until size) {
            val hotBean = getHotBeanList()[i]
            if (hotBean.item_type == 1) {
                val user = hotBean.feedBean!!.user!!
                if (user.uid == otherUid) {
                    hotBean.feedBean!!.user!!.setFriendship_status(friendshipStatus)
                    shouldClearCache = true
                }
            }
        }
        if (shouldClearCache) {
            clearHandledFeedIds()
        }
    }

    /**
     * Returns the backing list itself, so changes by callers change the presenter's state.
     */
    fun getHotBeanList(): MutableList<HotBean> {
        return hotBeans
    }

    fun getTabName(): String? {
        return tabName
    }

    override fun setRefreshing(refreshing: Boolean) {
        super.setRefreshing(refreshing)
    }

    fun setBanner(url: String, ratio: Float) {
        bannerUrl = url
        bannerRatio = ratio
    }

    fun setNeedRefresh(needRefresh: Boolean) {
        this.needRefresh = needRefresh
    }

    fun setUseLocalCache(useLocalCache: Boolean) {
        this.useLocalCache = useLocalCache
    }

    companion object factory {
        private const val ONE_WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000L

        private const val PAGE_SIZE = 12

        // 使用本地缓存时请求所用的类型
        private const val LOCAL_CACHE_REQUEST_TYPE = 2

        private const val LOCATION_PERMISSION_KEY = "checkLocationPermission"

        /**
         * Builds a presenter of feedType 23 whose keyword is the topic id.
         */
        @JvmStatic
        fun createForTopic(topicId: String, callback: HotFeedCallback): HotFeedPresenter {
            val newHotFeedPresenter = HotFeedPresenter(callback, 23)
            newHotFeedPresenter.keyword = topicId
            return newHotFeedPresenter
        }

        fun getLocalCacheRequestType(): Int {
            return LOCAL_CACHE_REQUEST_TYPE
        }

        /**
         * Database feeds of type 1 are wrapped as item_type 1 items and posted only if the list is
         * non-empty and hotCallback or callback3 is set.
         */
        private fun loadLocalFeeds(presenter: HotFeedPresenter) {
            val feedBeanList = CommunityDatabase.getInstance().queryFeedsByType(1)
            if (feedBeanList != null && !feedBeanList.isEmpty() && (presenter.hotCallback != null || presenter.callback3 != null)) {
                val hotBeans = ArrayList<HotBean>()
                for (i in 0 until feedBeanList.size) {
                    val feedBean = feedBeanList[i]
                    val hotBean: HotBean = HotBean()
                    hotBean.item_type = 1
                    hotBean.feedBean = feedBean
                    hotBeans.add(hotBean)
                }
                BaseFeedPresenter.obtainHandler().post { presenter.dispatchLocalFeeds(hotBeans) }
            }
        }

        /**
         * Each element is parsed twice, once for the shared HotBean fields and again as the bean
         * for its item_type; an unknown type yields null.
         */
        private fun parseHotBean(jsonElement: JsonElement, position: Int): HotBean? {
            val hotBean = JsonUtils.getGson().fromJson(jsonElement, HotBean::class.java)
            hotBean.positionInPager = position
            val feedBean: FeedBean?
            when (hotBean.item_type) {
                0, 1 -> {
                    feedBean = JsonUtils.getGson().fromJson(jsonElement, FeedBean::class.java)
                    hotBean.feedBean = feedBean
                }

                2 -> hotBean.topicBean = JsonUtils.getGson().fromJson(jsonElement, TopicBean::class.java)

                3 -> hotBean.hotH5Bean = JsonUtils.getGson().fromJson(jsonElement, HotH5Bean::class.java)

                4, 8 -> {
                    val adsBean = JsonUtils.getGson().fromJson(jsonElement, AdsBean::class.java)
                    // Type 8 is always video; type 4 is video only with template mt_feed_video_zt.
                    adsBean.isVideo = hotBean.item_type == 8 || TextUtils.equals("mt_feed_video_zt", adsBean.templateType)
                    hotBean.adsBean = adsBean
                }

                6 -> hotBean.landmarkBean = JsonUtils.getGson().fromJson(jsonElement, LandmarkBean::class.java)

                7 -> hotBean.tagBean = JsonUtils.getGson().fromJson(jsonElement, TagBean::class.java)

                9 -> hotBean.interestFeedBean = JsonUtils.getGson().fromJson(jsonElement, InterestFeedBean::class.java)

                else -> {
                    return null
                }
            }

            return hotBean
        }

        /**
         * Builds the main hot feed presenter, feedType 1.
         */
        @JvmStatic
        fun create(callback: HotFeedCallback): HotFeedPresenter {
            return HotFeedPresenter(callback, 1)
        }

        /**
         * Builds a presenter of feedType 32 whose keyword is the tab id.
         */
        @JvmStatic
        fun createForTab(tabId: String, callback: HotFeedCallback): HotFeedPresenter {
            val newHotFeedPresenter = HotFeedPresenter(callback, 32)
            newHotFeedPresenter.keyword = tabId
            return newHotFeedPresenter
        }
    }

    init {
        // Every request result goes to responseCallback, which turns raw items into HotBeans; each
        // request asks for 12 items.
        callback = responseCallback
        feedType = type
        responseCallback.setItemConverter(PagerResponseCallback.ItemConverter<HotBean> { jsonElement, position ->
            parseHotBean(jsonElement, position)
        })
        pageSize = PAGE_SIZE
    }

    private fun dispatchLocalFeeds(cachedHotFeeds: ArrayList<HotBean>) {
        // Database feeds count only before the first network page; they are delivered to
        // hotCallback alone, as a first and final page.
        if (isRefreshed) return
        if (hotCallback != null) {
            hotBeans.clear()
            hotBeans.addAll(cachedHotFeeds)
            hotCallback?.onListLoaded(cachedHotFeeds, true, false, true)
        }
    }

    private fun convertToFeedBeans(hotBeans: List<HotBean>): ArrayList<FeedBean> {
        val feedBeans = ArrayList<FeedBean>()
        for (i in 0 until hotBeans.size) {
            val hotBean = hotBeans[i]
            if (hotBean.item_type == 1 && hotBean.feedBean != null) {
                feedBeans.add(hotBean.feedBean!!)
            }
        }
        return feedBeans
    }

    fun saveLocationCheckTime() {
        // Stores the current time in shared preferences under the location-check key.
        SpUtils.putLongValue(BaseApplication.getApplication(), LOCATION_PERMISSION_KEY, System.currentTimeMillis())
    }
}
