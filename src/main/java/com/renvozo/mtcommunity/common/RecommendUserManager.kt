/*
 * Holds the recommended-user list for one target user and fetches it with the device location.
 * Results reach a presenter callback on the main thread. Managers can be chained: the second
 * constructor copies users and paging state from a previous manager and links the two to each
 * other. pushToNext then writes this manager's list and cursor into the linked one. A
 * last-close-all time shared across the process, kept in the companion and in preferences, gates
 * refreshIfExpired. No request is made within three days of the last close-all.
 */
package com.renvozo.mtcommunity.common

import android.os.Handler
import android.os.Looper
import api.requests.UserApi
import app.prefs.PreferenceUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import location.LocationManager2

/**
 * 推荐关注用户列表管理器
 */
class RecommendUserManager {

    /**
     * The second constructor sets this to the previous manager, and sets the previous manager's
     * link to the new one, so each points at the other.
     */
    private var nextManager: RecommendUserManager? = null
    /**
     * Cleared after each result or failure is delivered.
     */
    private var loading = false

    private val apiRequest =
        UserApi()

    /**
     * Cleared on a first page and appended on later pages. pushToNext from a linked manager
     * replaces it wholesale.
     */
    var users= mutableListOf<RecommendUserBean>()
    private var callback: BaseFeedPresenter.PresenterCallback<RecommendUserBean>? = null

    private var pageNumber = 0
    /**
     * Star-projected because the second constructor accepts any PagerResponseCallback. The default
     * instance appends RecommendUserBean pages to users.
     */
    private var responseCallback: PagerResponseCallback<*>? =
        object : PagerResponseCallback<RecommendUserBean>() {
            override fun onPageResult(
                list: MutableList<RecommendUserBean>?,
                isFirstPage: Boolean,
                hasMore: Boolean,
                dataChanged: Boolean
            ) {
                mainHandler.post {
                    if (isFirstPage) users.clear()
                // position is read from the response's data object. A missing key resets it to -1,
                // so an earlier position never carries over.
                val positionJson = responseBean.data.asJsonObject.get("position")
                if (positionJson!=null){

                    position = positionJson.asInt

                }else{
                    position =-1
                }
                // title is overwritten only when the key is present and not JSON null. Any parse
                // exception leaves the previous title in place.
                try {
                    val titleJson = responseBean.data.asJsonObject.get("title")
                    if (titleJson!=null && !titleJson.isJsonNull){
                        title = titleJson.asString
                    }
                }catch (e:Exception){
                    e.toString()
                }

                    if (list != null) {
                        users.addAll(list)
                    }
                    callback?.onListLoaded(list, isFirstPage, hasMore, dataChanged)
                    loading = false
                }
            }

            override fun handleResponseFailure(responseBean: ResponseBean) {
                mainHandler.post {
                    callback!!.onResponseFailure(responseBean)
                    loading = false
                }
            }
        }

    companion object RecommendUserManagerCompanion {
        /**
         * Zero means the value has not yet been read from preferences; refreshIfExpired loads it
         * lazily on that value.
         */
        private var lastCloseAllTime = 0L
        private const val lastCloseAllTimeKey = "SP_KEY_LAST_CLOSE_ALL_TIME"
        /**
         * One main-thread handler shared by every instance to deliver results.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        fun getLastCloseAllTime(): Long {
            return lastCloseAllTime
        }

        fun setLastCloseAllTime(time: Long) {
            lastCloseAllTime = time
        }

        /**
         * 记录最近一次全部关闭的时间并持久化
         */
        fun saveLastCloseAllTime(time: Long) {
            // Updates the in-memory copy before writing, so later checks in this process use the
            // new time without rereading preferences.
            lastCloseAllTime = time
            PreferenceUtils.putLong(
                BaseApplication.getApplication(),
                lastCloseAllTimeKey,
                lastCloseAllTime
            )
        }

    }

    /**
     * 距离最近一次的全部关闭超过3天时请求推荐用户
     */
    fun refreshIfExpired() {

            // 尚未读取时从本地取出上次全部关闭的时间
            if (RecommendUserManager.getLastCloseAllTime() == 0L) {
                RecommendUserManager.setLastCloseAllTime(
                    PreferenceUtils.getLong(
                        BaseApplication.getApplication(),
                        RecommendUserManager.lastCloseAllTimeKey
                    )
                )
            }
            // Three days is 86400 × 3 × 1000 = 259,200,000 ms. A close-all 4 days ago gives about
            // 345,600,000 ms, so a request is posted. A close-all 2 days ago reports an empty list
            // instead.
            if (System.currentTimeMillis() - RecommendUserManager.getLastCloseAllTime() > (86400 * 3.toLong()) * 1000L) {
                mainHandler.post { requestWithLocation() }
            } else {
                // 与前一次关闭的时间不超过3天,不请求,返回空列表
                users.clear()

                // The empty list goes out as a first page, with hasMore true and dataChanged
                // false.
                callback?.onListLoaded(users, true, true, false)
            }

    }

    /**
     * 使用当前定位请求推荐用户
     */
    private fun requestWithLocation() {
        val location = LocationManager2.getInstance().getLocation()
        if (location != null) {
            // A null location sends 0.0 for both coordinates.
            apiRequest.loadRecommendsFirstPage(
                targetUid,"20",location.longitude,location.latitude,
                pageNumber,responseCallback as PagerResponseCallback<*>?)
        } else {

            apiRequest.loadRecommendsFirstPage(
                targetUid,"20",0.0,0.0,
                pageNumber,responseCallback as PagerResponseCallback<*>?)
        }
        // Starts a timed relocation with 1000 as its timeout. The request above was already sent
        // with the earlier location.
        LocationManager2.getInstance().locateWithTimeout(null,null,1000)
    }

    private var targetUid = 0L
    var title: String? = null
    /**
     * Only the response handler changes it. -1 means the response carried no position.
     */
    var position = -1
        private set

    /**
     * 构建一个推荐关注数据管理 要访问的用户id
     */
    constructor(targetUid: Long, pageNumber: Int,
                callback: BaseFeedPresenter.PresenterCallback<RecommendUserBean>) {
        this.callback = callback
        this.pageNumber = pageNumber
        this.targetUid = targetUid
    }

    /**
     * Copies users and targetUid from preManager. If a callback is given, it also copies the
     * first-page flag and next cursor into it. The presenter callback and pageNumber are not
     * copied, so they stay null and 0.
     */
    constructor(preManager: RecommendUserManager?, responseCallback: PagerResponseCallback<*>?) {
        if (preManager != null) {
            users.addAll(preManager.users)
            targetUid = preManager.targetUid
            preManager.nextManager = this
            if (responseCallback != null) responseCallback.resetPaging(preManager.responseCallback?.isFirstPage ?:false)
            if (responseCallback != null)
                responseCallback.nextCursor = preManager.responseCallback?.nextCursor
        }
        nextManager = preManager
        this.responseCallback = responseCallback
    }

    /**
     * 根据缓存的定位请求推荐用户,没有缓存定位时使用0坐标请求并重新定位
     */
    fun loadByLocation() {


        val ll = LocationManager2.getInstance().getCachedLocation()
        if (ll == null) {
            apiRequest.loadRecommendsFirstPage(
                targetUid, "20", 0.0, 0.0,
                pageNumber, responseCallback as PagerResponseCallback<*>?
            )
            LocationManager2.getInstance().locate(null,null)
            return
        }else{
            apiRequest.loadRecommendsFirstPage(
                targetUid, "20", ll.longitude, ll.latitude,
                pageNumber, responseCallback as PagerResponseCallback<*>?
            )
        }
    }

    /**
     * 重置分页状态
     */
    fun loadMore() {
        // Only resets paging to the first page; no request is sent here.
        responseCallback!!.resetPaging(true)
    }

    /**
     * 将当前的数据列表压入下一页
     */
    fun pushToNext() {
        // Does nothing without a linked manager. Otherwise it overwrites the linked manager's
        // users with this list and copies the next cursor when both have response callbacks. It
        // then tells the linked presenter callback the push is finished.
        if (nextManager != null) {
            nextManager?.users?.clear()
            nextManager?.users?.addAll(users)
            if (nextManager!!.responseCallback != null && responseCallback != null)
                nextManager!!.responseCallback!!.nextCursor = responseCallback!!.nextCursor
            nextManager!!.callback?.onFinished()
        }
    }


}
