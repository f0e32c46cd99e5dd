/*
 * Turns the callbacks of a RecommendUserManager into Resource values for the LiveData passed in.
 * The manager is built lazily with the current user id, the value 4 and the callback object below.
 * A loaded list is posted as success, a failure with a bean as an error, and on finish the
 * manager's users list is posted.
 */
package com.renvozo.mtcommunity.search.repertory

import androidx.lifecycle.MediatorLiveData
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.RecommendUserManager
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean

class RecommendUserRepertory(private val mRecommendUsers: MediatorLiveData<Resource<List<RecommendUserBean>>>) {
    private var loading = false
    /**
     * Lazy creation matters because callback is declared below; an eager initializer would run
     * before callback is set and pass null.
     */
    private val presenter: RecommendUserManager by lazy {
        RecommendUserManager(AccountLoginHelper.getCurrentUid(), 4, callback)
    }

    private val callback = object : BaseFeedPresenter.PresenterCallbackAdapter<RecommendUserBean>() {
        override fun onListLoaded(dataList: List<RecommendUserBean>?, bClearDataList: Boolean, isNoData: Boolean, endReached: Boolean) {
            super.onListLoaded(dataList, bClearDataList, isNoData, endReached)
            loading = false
            // The second argument is the inverse of endReached, true while more users remain.
            mRecommendUsers.postValue(Resource.success(dataList, !endReached))
        }

        override fun onResponseFailure(bean: ResponseBean?) {
            super.onResponseFailure(bean)
            loading = false
            // A null bean posts nothing.
            if (bean != null) {
                mRecommendUsers.postValue(Resource.error(bean.getMsg()))
            }
        }

        override fun onFinished() {
            super.onFinished()
            loading = false
            // On finish the manager's own users list is posted with the second argument true,
            // rather than the list from the last load.
            mRecommendUsers.postValue(Resource.success(presenter.users, true))
        }
    }
}
