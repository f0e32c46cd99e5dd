/*
 * Lets a dialog create a favorites folder, or move items into one, and watch the outcome. Two
 * MediatorLiveData holders are passed to a FavoritesViewModel when it is built, and createResult
 * and moveResult expose those same objects read-only.
 */
package com.renvozo.mtcommunity.favorites.dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import favorites.FavoritesViewModel

class FavoritesBuildDialogFragmentViewModel : ViewModel() {

    /**
     * Built lazily on the first create or move call, it receives the same LiveData objects that
     * the getters return. Observers attached before any request therefore watch the instances it
     * was given.
     */
    private val favoritesRepertory by lazy {
        FavoritesViewModel(
            null,
            getCreateBean(),
            getMoveBean()
        )
    }

    private val createBeanLiveData by lazy { MediatorLiveData<Resource<FavoritesBean>>() }
    private val moveBeanLiveData by lazy { MediatorLiveData<Resource<FavoritesBean>>() }

    private fun getRepertory() = favoritesRepertory
    private fun getCreateBean() = createBeanLiveData
    private fun getMoveBean() = moveBeanLiveData

    fun createFavorites(favoritesName: String, desc: String?, feedIds: String?, isPublic: Boolean, ) {
        getRepertory().createFavorites(favoritesName, desc, feedIds, isPublic)
    }

    /**
     * Goes through updateFavorites, and feed_ids is passed on unchanged as a single string.
     */
    fun moveFavorites(favoritesId: Long, folder_name: String, desc: String, isPublic: Boolean, feed_ids: String) {
        getRepertory().updateFavorites(favoritesId, folder_name, desc, isPublic, feed_ids)
    }

    val createResult: LiveData<Resource<FavoritesBean>>
        get() = getCreateBean()

    /**
     * 移动某些收藏到新收藏夹
     */
    val moveResult: LiveData<Resource<FavoritesBean>>
        get() =getMoveBean()
}
