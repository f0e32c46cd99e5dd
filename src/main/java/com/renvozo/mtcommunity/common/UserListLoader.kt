/*
 * Loads pages of recommended users for a uid, plus single users, and delivers every result through
 * one main-looper handler. loadNextPage is guarded by the loading flag and requests 20 users
 * through pageCallback, whose notifySuccess replaces or extends the users list. Failures show a
 * server message or a network toast, then reset loading. createFrom builds a child loader that
 * copies a parent's users, uid, timestamp and paging cursor. syncToParent writes the child's list
 * and cursor back and calls the parent's onFinished.
 */
package com.renvozo.mtcommunity.common

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import api.requests.LandmarkApi
import api.requests.UserApi
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import app.database.CommunityDatabase
import utils.NetworkUtils
import toast.ToastUtil

class UserListLoader(userDataCallback: BaseFeedPresenter.PresenterCallback<UserBean>) {
    private var parent: UserListLoader? = null
    private var callback: BaseFeedPresenter.PresenterCallback<UserBean>? = null

    private val pagingState: LandmarkApi
    private var uid: Long = 0
    private val users: ArrayList<UserBean> = ArrayList<UserBean>()
    private val requester = UserApi()

    private val pageCallback = object : PagerResponseCallback<UserBean>() {
        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            // Failure handling is posted so that toasts and callbacks run on the main thread.
            getHandler().post { notifyFailure(response) }
        }

        private fun notifyFailure(response: ResponseBean) {
            val context = BaseApplication.getApplication()

            val msg = response.msg
            // A server message wins; the network string appears only when there is no message and
            // no connection; otherwise nothing is shown.
            if (!TextUtils.isEmpty(msg)) {
                ToastUtil.showShortToast(msg)
            } else if (!NetworkUtils.isNetworkConnected(context)) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }

            callback?.onResponseFailure(response)
            loading = false
        }

        override fun onPageResult(list: MutableList<UserBean>?, firstPage: Boolean, dataEmpty: Boolean, endPage: Boolean) {
            super.onPageResult(list, firstPage, dataEmpty, endPage)

            getHandler().post { notifySuccess(list, firstPage, dataEmpty, endPage) }
        }

        private fun notifySuccess(list: List<UserBean>?, firstPage: Boolean, dataEmpty: Boolean, endPage: Boolean) {
            // A first page replaces the list; later pages append.
            if (firstPage) {
                users.clear()
            }
            if (list != null && !list.isEmpty()) {
                users.addAll(list)
            }
            loading = false

            callback?.onListLoaded(list, firstPage, dataEmpty, endPage)
        }
    }

    private var loading: Boolean = false
    private var lastTimestamp: Long = 0L

    private val userResponseCallback = object : BaseResponseCallback<UserBean>() {
        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            getHandler().post { notifyError(response) }
        }

        // A loaded user is posted to the main thread, saved to the database, then passed on; a
        // null user is ignored.
        override fun handleResponseSuccess(userBean: UserBean?, dataEmpty: Boolean) {
            super.handleResponseSuccess(userBean, dataEmpty)
            getHandler().post { notifyUserLoaded(userBean) }
        }

        private fun notifyError(response: ResponseBean) {
            val context = BaseApplication.getApplication()

            val msg = response.msg
            if (!TextUtils.isEmpty(msg)) {
                ToastUtil.showShortToast(msg)
            } else if (!NetworkUtils.isNetworkConnected(context)) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }

            callback?.onNetworkFailure(response)
            loading = false
        }

        private fun notifyUserLoaded(userBean: UserBean?) {
            if (userBean != null) {
                CommunityDatabase.getInstance().updateUser(userBean)
                callback?.onItemLoaded(userBean, false)
            }
        }
    }

    companion object factory {
        /**
         * One main-looper handler is shared by every loader.
         */
        private var mainHandler: Handler = Handler(Looper.getMainLooper())

        @JvmStatic
        fun createFrom(parent: UserListLoader?, callback: BaseFeedPresenter.PresenterCallback<UserBean>): UserListLoader {
            val userListLoader = UserListLoader(callback)
            parent?.let {
                userListLoader.users.addAll(parent.getUserList())
                userListLoader.setUid(parent.getUid())
                userListLoader.lastTimestamp = parent.lastTimestamp
                userListLoader.parent = parent
                // The child continues paging where the parent stopped, with the same first-page
                // state and cursor.
                userListLoader.pageCallback.resetPaging(parent.pageCallback.isFirstPage)
                userListLoader.pageCallback.setNextCursor(parent.pageCallback.getNextCursor())
            }
            return userListLoader
        }

        @JvmStatic
        fun createForUid(uid: Long, callback: BaseFeedPresenter.PresenterCallback<UserBean>): UserListLoader {
            val userListLoader = UserListLoader(callback)
            userListLoader.setUid(uid)
            return userListLoader
        }

        protected fun getHandler(): Handler {
            return mainHandler
        }
    }

    init {
        callback = userDataCallback
        pagingState = LandmarkApi()
    }

    fun getUserList(): MutableList<UserBean> {
        return users
    }

    fun getUid(): Long {
        return uid
    }

    fun loadNextPage() {
        // While a request is in flight, further calls return at once; notifySuccess or
        // notifyFailure clears the flag.
        if (loading) return
        loading = true
        pagingState?.let {
            it.listRecommendedUsers(uid.toString(), pageCallback.getNextCursor(), "20", pageCallback)
        }
    }

    fun markPagingEnd() {
        pageCallback?.resetPaging(true)
    }

    fun isEndReached(): Boolean {
        return pageCallback.isEndReached()
    }

    fun setUid(uid: Long) {
        this.uid = uid
    }

    //把当前列表数据同步给 parent
    fun syncToParent() {
        // Without a parent nothing happens; the parent's list is replaced with this loader's
        // items, and its cursor is updated before onFinished runs.
        parent?.let {
            it.users.clear()
            it.users.addAll(users)
            it.pageCallback.setNextCursor(pageCallback.getNextCursor())
            if (it.callback != null) {
                it.callback?.onFinished()
            }
        }
    }
}
