/*
 * Pages through location results for a presenter, either nearby places with no key or a keyword
 * search, via LocationApi.searchLocations with the stored coordinates. Instances come only from
 * createNearby or createSearch, which fix the search mode. A loading flag allows one request at a
 * time: loadNextPage sets it, and it is cleared on the main thread when a page or a failure is
 * dispatched. New pages are merged into items with duplicates removed. setSearchKey and reset
 * restart paging by clearing the pager's cursor.
 */
package listing

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.renvozo.community.bean.LocationBean
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.BaseFeedPresenter.PresenterCallback
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.LocationApi
import toast.ToastUtil

class LocationSearchLoader private constructor(
    searchKey: String?,
    private val callback: PresenterCallback<LocationBean>?
) {
    /**
     * Gathers every page since the last first-page result or key change.
     */
    val items: ArrayList<LocationBean> = ArrayList<LocationBean>()
    private val pagerCallback: PagerResponseCallback<LocationBean> =
        object : PagerResponseCallback<LocationBean>() {
            override fun handleResponseFailure(response: ResponseBean) {
                super.handleResponseFailure(response)
                // Failure handling moves to the main thread, where loading is also cleared.
                handler.post { postFailure(response) }
            }

            override fun onPageResult(
                data: List<LocationBean>?,
                firstPage: Boolean,
                hasNextPage: Boolean,
                cached: Boolean
            ) {
                super.onPageResult(data, firstPage, hasNextPage, cached)
                handler.post {
                    postPageResult(firstPage, this@LocationSearchLoader, data, hasNextPage, cached)
                }
            }

            private fun postPageResult(
                firstPage: Boolean,
                loader: LocationSearchLoader,
                list: List<LocationBean>?,
                hasNext: Boolean,
                fromCache: Boolean
            ) {
                handler.post { dispatchPageResult(firstPage, loader, list, hasNext, fromCache) }
            }

            private fun dispatchPageResult(
                firstPage: Boolean,
                loader: LocationSearchLoader,
                list: List<LocationBean>?,
                hasNext: Boolean,
                fromCache: Boolean
            ) {
                // A first page starts a new list; later pages append to it.
                if (firstPage) getItemsOf(loader).clear()
                // The merge runs only for a MutableList; a null list skips everything below,
                // including the presenter call.
                if (list is MutableList<LocationBean>) {
                    // Entries already held are removed from the incoming page by equality before
                    // it is appended. Example: items [A, B] and page [B, C] give items [A, B, C],
                    // and the presenter receives only [C].
                    list.removeAll(getItemsOf(loader))
                    if (!list.isEmpty()) getItemsOf(loader).addAll(list)
                    // loading is cleared before the presenter is called, so onListLoaded can call
                    // loadNextPage right away.
                    setLoading(loader, false)
                    getCallbackOf(loader)?.onListLoaded(list, firstPage, hasNext, fromCache)
                }
            }

            /**
             * 统一的网络请求异常处理
             *
             * @param response 异常数据
             */
            private fun postFailure(response: ResponseBean) {
                val message: String? = response.msg
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showShortToast(message)
                } else if (response.isNetworkError()) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
                val loader = this@LocationSearchLoader
                getCallbackOf(loader)?.onResponseFailure(response)
                // Clearing loading after the failure callback lets a later loadNextPage try again.
                setLoading(loader, false)
            }
        }
    private val repository = LocationApi()
    private var searchKey: String?
    private var searchMode = false
    /**
     * Blocks loadNextPage from starting overlapping requests.
     */
    private var loading = false
    /**
     * Coordinates stay 0 until setLocation is called and are sent with every request, in search
     * mode too.
     */
    private var latitude = 0f
    private var longitude = 0f

    fun reset() {
        loading = false
        // Clearing the pager cursor makes the next request start from the first page; items is
        // left as it is.
        pagerCallback.setNextCursor(null)
    }

    fun loadNextPage() {
        if (loading) return
        // In search mode with no key nothing is sent and loading stays false.
        if (searchMode && TextUtils.isEmpty(searchKey)) return
        // Set before the request, so a second call that comes before the response is ignored.
        loading = true
        repository.searchLocations(searchKey, latitude, longitude, pagerCallback)
    }

    fun setLocation(latitude: Float, longitude: Float) {
        this.latitude = latitude
        this.longitude = longitude
    }

    fun setSearchKey(key: String) {
        // An empty key is ignored, keeping the current key and results.
        if (TextUtils.isEmpty(key)) return
        if (key !== searchKey) {
            searchKey = key
            // A different key discards the old results and restarts paging.
            items.clear()
            reset()
        }
    }

    companion object {
        private var mainHandler = Handler(Looper.getMainLooper())

        private val handler: Handler
            get() = mainHandler

        /**
         * Nearby mode needs no key, so loadNextPage sends a null searchKey.
         */
        fun createNearby(callback: PresenterCallback<LocationBean>): LocationSearchLoader {
            val loader = LocationSearchLoader(null, callback)
            setSearchMode(loader, false)
            return loader
        }

        fun createSearch(
            searchKey: String,
            callback: PresenterCallback<LocationBean>
        ): LocationSearchLoader {
            // Search mode refuses to load while the key is empty.
            val loader = LocationSearchLoader(searchKey, callback)
            setSearchMode(loader, true)
            return loader
        }

        /**
         * Companion helpers reach the private fields of a given instance; a null loader is
         * ignored.
         */
        private fun setLoading(loader: LocationSearchLoader?, loading: Boolean) {
            loader?.loading = loading
        }

        private fun setSearchMode(loader: LocationSearchLoader?, searchMode: Boolean) {
            loader?.searchMode = searchMode
        }

        private fun getItemsOf(loader: LocationSearchLoader): ArrayList<LocationBean> {
            return loader.items
        }

        private fun getCallbackOf(loader: LocationSearchLoader?): PresenterCallback<LocationBean>? {
            return loader?.callback
        }
    }

    init {
        // Runs after the property initializers above, including pagerCallback, have been set.
        this.searchKey = searchKey
    }


}
