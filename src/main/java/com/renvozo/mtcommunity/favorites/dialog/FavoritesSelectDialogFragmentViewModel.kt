/*
 * Exposes the favorites list as read-only LiveData backed by a MediatorLiveData that is passed to
 * a FavoritesViewModel as its first argument. requestFavorites asks that object to load by uid,
 * and observers read the same mediator through favoritesBeanList.
 */
package com.renvozo.mtcommunity.favorites.dialog

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import favorites.FavoritesViewModel

/***
 * 负责与 FavoritesViewModel 对接
 */
class FavoritesSelectDialogFragmentViewModel : ViewModel() {
  private val mediatorFavoritesBeanList by lazy {
    MediatorLiveData<Resource<List<FavoritesBean>>>()
  }
  /**
   * Created on the first requestFavorites call, which in turn creates the mediator, since that
   * mediator is its constructor argument.
   */
  private val favoritesRepertory by lazy {
    FavoritesViewModel(mediatorFavoritesBeanList, null, null)
  }

  /**
   * Returns the mediator typed as LiveData, so callers can only observe it.
   */
  val favoritesBeanList: LiveData<Resource<List<FavoritesBean>>>
    get() = this.mediatorFavoritesBeanList

  fun requestFavorites(uid: String) {
    favoritesRepertory.loadFavorites(uid)
  }
}
