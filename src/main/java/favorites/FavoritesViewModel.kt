/*
 * Runs three favorites-folder requests (listing, creating and updating) and reports each through
 * its own optional MediatorLiveData as Resource loading, success, error or network-error states.
 * Each public method posts loading first and checks connectivity. It then starts its request only
 * when no other request is in flight. One shared loading flag gates all three operations, and each
 * callback clears it on success or failure before posting the result.
 */
package favorites

import androidx.lifecycle.MediatorLiveData
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import api.requests.FavoritesApi
import utils.NetworkUtils

class FavoritesViewModel(
        private val listLive: MediatorLiveData<Resource<List<FavoritesBean>>>?,
        private val favoriteLive: MediatorLiveData<Resource<FavoritesBean>>?,
        private val folderLive: MediatorLiveData<Resource<FavoritesBean>>?
) {
    private val favoritesApi = FavoritesApi()

    /**
     * Shared by all three operations: while any request is pending, a call to any of the others
     * posts loading but sends nothing.
     */
    private var loading = false

    private val listCallback = object : PagerResponseCallback<FavoritesBean>() {
        override fun onPageResult(list: List<FavoritesBean>, isFirstPage: Boolean, isSearchData: Boolean, isEndReached: Boolean) {
            super.onPageResult(list, isFirstPage, isSearchData, isEndReached)
            loading = false
            // The second argument is true while more pages remain, the inverse of isEndReached.
            listLive?.postValue(Resource.success(list, !isEndReached))
        }

        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            loading = false
            // On a null failure bean nothing is posted, so observers keep the loading state posted
            // before the request.
            if (bean != null) {
                listLive?.postValue(Resource.error(bean.msg))
            }
        }
    }
    /**
     * Results of createFolder go to favoriteLive, not folderLive.
     */
    private val createCallback = object : BaseResponseCallback<FavoritesBean>() {

        override fun handleResponseSuccess(favoritesBean: FavoritesBean, isFinal: Boolean) {
            super.handleResponseSuccess(favoritesBean, isFinal)
            loading = false
            favoriteLive?.postValue(Resource.success(favoritesBean, !isFinal))
        }

        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            loading = false
            if (bean != null) {
                favoriteLive?.postValue(Resource.error(bean.msg))
            }
        }
    }
    /**
     * Results of moveFeeds go to folderLive.
     */
    private val updateCallback = object : BaseResponseCallback<FavoritesBean>() {

        override fun handleResponseSuccess(favoritesBean: FavoritesBean, isFinal: Boolean) {
            super.handleResponseSuccess(favoritesBean, isFinal)
            loading = false
            folderLive?.postValue(Resource.success(favoritesBean, !isFinal))
        }

        override fun handleResponseFailure(bean: ResponseBean?) {
            super.handleResponseFailure(bean)
            loading = false
            if (bean != null) {
                folderLive?.postValue(Resource.error(bean.msg))
            }
        }
    }


    fun createFavorites(favoritesName: String, favoritesDesc: String?, cover: String?, isPrivate: Boolean) {
        // Posted before any check, so it is sent even when the request is then skipped because
        // another is in flight.
        favoriteLive?.postValue(Resource.loading())
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            if (!loading) {
                favoritesApi.createFolder(favoritesName, favoritesDesc, cover, isPrivate, createCallback)
                // Set after the call is made, and cleared only by the matching callback.
                loading = true
            }
        } else {
            // The error message is read from app resources, not from a server response.
            favoriteLive?.postValue(Resource.networkError(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }

    fun loadFavorites (uid: String) {
        listLive?.postValue(Resource.loading())
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            if (!loading) {
                favoritesApi.chooseFolder(uid, listCallback)
                loading = true
            }
        } else {
            listLive?.postValue(Resource.networkError(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }

    /**
     * feedIds is passed to moveFeeds as given, as one string.
     */
    fun updateFavorites(folderId: Long, folderName: String, description: String, isPrivate: Boolean, feedIds: String) {
        folderLive?.postValue(Resource.loading())
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            if (!loading) {
                favoritesApi.moveFeeds(folderId, null, folderName, description, isPrivate, feedIds, updateCallback)
                loading = true
            }
        } else {
            folderLive?.postValue(Resource.networkError(BaseApplication.getApplication().resources.getString(R.string.feedback_error_network)))
        }
    }
}
