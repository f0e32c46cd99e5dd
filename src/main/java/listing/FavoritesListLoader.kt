/*
 * Loads favorites for a presenter through FavoritesApi in two ways: loadPage lists folders using
 * lastId and keyword, and loadFolderItems fetches one folder by folderId. Each request has its own
 * response callback. Both move results onto the main thread through a shared Handler before
 * touching items or the PresenterCallback. The list path replaces items with the newest page; the
 * folder path only forwards the bean. On failure a toast may appear and the presenter is then
 * told.
 */
package listing

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.BaseFeedPresenter.PresenterCallback
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.FavoritesApi
import toast.ToastUtil
import utils.NetworkUtils

class FavoritesListLoader(private val callback: PresenterCallback<FavoritesBean>?) {
    companion object {
        /**
         * Shared by all instances and bound to the main Looper, so posted work runs on the UI
         * thread.
         */
        private var mainHandler = Handler(Looper.getMainLooper())

    }
    /**
     * Holds only the most recently dispatched page; see dispatchPageResult.
     */
    val items: ArrayList<FavoritesBean> = ArrayList<FavoritesBean>()
    private val repository: FavoritesApi = FavoritesApi()
    var keyword: String? = null
    /**
     * Read on every loadPage call and never changed in this class, so moving to a later page
     * depends on the caller updating it.
     */
    var lastId: Long = 0L
    var folderId: Long = 0L

    private val itemCallback: BaseResponseCallback<FavoritesBean?> =
        object : BaseResponseCallback<FavoritesBean?>() {
            override fun handleResponseSuccess(loadCacheData: FavoritesBean?, fromCache: Boolean) {
                // The base handling runs first on the calling thread; only the presenter
                // notification moves to the main thread.
                super.handleResponseSuccess(loadCacheData, fromCache)
                mainHandler.post { postSuccess(loadCacheData) }
            }

            private fun postSuccess(model: FavoritesBean?) {
                // A null bean is dropped without notifying the presenter.
                if (model == null) return
                val callback: PresenterCallback<FavoritesBean>? = this@FavoritesListLoader.callback
                callback?.onItemLoaded(model, false)
            }

            private fun postFailure(response: ResponseBean) {
                val message: String? = response.getMsg()
                // A server message takes priority. The generic network toast appears only when
                // there is no message and the device is offline; otherwise no toast is shown.
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.showShortToast(message)
                } else if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
                val callback: PresenterCallback<FavoritesBean>? = this@FavoritesListLoader.callback
                // Folder failures reach the presenter through onNetworkFailure, whether or not a
                // toast was shown.
                callback?.onNetworkFailure(response)
            }

            override fun handleResponseFailure(response: ResponseBean) {
                super.handleResponseFailure(response)
                mainHandler.post { postFailure(response) }
            }


        }

    private val pagerCallback: PagerResponseCallback<FavoritesBean?> =
        object : PagerResponseCallback<FavoritesBean?>() {
            override fun handleResponseFailure(response: ResponseBean) {
                super.handleResponseFailure(response)
                mainHandler.post { postFailure(response) }
            }

            override fun onPageResult(
                data: MutableList<FavoritesBean?>,
                firstPage: Boolean,
                hasNextPage: Boolean,
                cached: Boolean
            ) {
                super.onPageResult(data, firstPage, hasNextPage, cached)
                mainHandler.post {
                    // postPageResult posts again, so the dispatch runs one further queued message
                    // later on the main thread.
                    postPageResult(firstPage, this@FavoritesListLoader, data, hasNextPage, cached)
                }
            }

            private fun postPageResult(
                firstPage: Boolean,
                loader: FavoritesListLoader,
                list: List<FavoritesBean?>,
                hasNext: Boolean,
                fromCache: Boolean
            ) {
                mainHandler.post { dispatchPageResult(firstPage, loader, list, hasNext, fromCache) }
            }

            private fun dispatchPageResult(
                firstPage: Boolean,
                loader: FavoritesListLoader,
                list: List<FavoritesBean?>,
                hasNext: Boolean,
                fromCache: Boolean
            ) {
                // items is cleared for every page, first or not. After pages 1 and 2 load, it
                // holds only page 2's entries, and an empty page leaves it empty.
                loader.items.clear()
                if (!list.isEmpty()) {
                    loader.items.addAll(list as Collection<FavoritesBean>)
                }
                val callback: PresenterCallback<FavoritesBean>? = loader.callback
                // The presenter receives the same list that was copied into items, with firstPage,
                // hasNext and fromCache passed through unchanged.
                callback?.onListLoaded(list as List<FavoritesBean>, firstPage, hasNext, fromCache)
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
                } else if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
                val callback: PresenterCallback<FavoritesBean>? = this@FavoritesListLoader.callback
                // List failures go to onResponseFailure, while the folder callback uses
                // onNetworkFailure.
                callback?.onResponseFailure(response)
            }
        }

    fun loadPage() {
        // Each call sends the current lastId and keyword, and keyword may be null.
        repository.listFolders(lastId, keyword, pagerCallback)
    }

    fun loadFolderItems() {
        repository.showFolder(folderId, itemCallback)
    }

}
