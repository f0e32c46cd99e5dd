/*
 * Loads the conversation list for one conversation type, first from the local database on a
 * background thread and then from the network page by page, and deletes single conversations.
 * Network and database results arrive in callbacks that post Messages to a PresenterHandler, which
 * holds the presenter weakly and drives the ConversationView on the handler's thread. Each network
 * page is enriched with derived fields, merged with locally stored fault conversations by user and
 * message time, posted to the view, and then written back to the database. The loading flag and
 * the two paging callbacks' cursors decide whether a refresh or load-more request may start.
 * selectedConversation links a delete request to its result handling and is cleared once that
 * result has been shown.
 */
package com.renvozo.mtcommunity.privatechat.activity

import android.os.Handler
import android.os.Message
import android.text.TextUtils
import api.requests.MessageApi
import api.requests.UnloginMessageApi
import chat.ConversationView
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.ConversationBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import app.database.CommunityDatabase
import app.async.BackgroundExecutor
import utils.NetworkUtils
import toast.ToastUtil
import java.lang.ref.WeakReference

/**
 * A conversationType of 1 makes every database query and every bean use the unfollow flag.
 */
class ConversationPresenter(conversationView: ConversationView?, private var conversationType: Int) {
    /**
     * Handler() binds to the Looper of the thread constructing the presenter, so all view calls in
     * handleMessage run there.
     */
    private val handler = PresenterHandler(this)
    private val view: ConversationView? = conversationView
    private val onlineRepository = MessageApi()
    private val localRepository = UnloginMessageApi()
    /**
     * Set by requestConversation and read by both actionCallback and the handler, then reset to
     * null after either result message.
     */
    private var selectedConversation: ConversationBean? = null
    /**
     * Set only by loadMore and cleared only by loadMoreCallback; while true, loadMore and
     * refreshing loadOnline calls return early.
     */
    private var loading: Boolean = false
    private val refreshCallback: PagerResponseCallback<ConversationBean> =
        object : PagerResponseCallback<ConversationBean>() {
            override fun onPageResult(
                list: MutableList<ConversationBean>,
                firstPage: Boolean,
                lastPage: Boolean,
                cached: Boolean
            ) {
                super.onPageResult(list, firstPage, lastPage, cached)
                // Runs before the merge, so last_message_time and message_id keep the server
                // message's values even if the merge then replaces last_message.
                fillConversationFields(list)
                val isUnfollow = conversationType == 1
                val faultConversationList = CommunityDatabase.getInstance().queryFaultConversations(isUnfollow)
                mergeFaultMessages(list, faultConversationList)
                // On a first page, fault conversations left unmatched after the merge and not
                // equal to any bean in the page are appended to its end.
                if (firstPage && !faultConversationList.isEmpty()) {
                    faultConversationList.removeAll(list)
                    list.addAll(faultConversationList)
                }
                val message = handler.obtainMessage(MSG_ONLINE_SUCCESS)
                message.obj = list
                // arg1 and arg2 carry firstPage and lastPage as 1 or 0 for the handler's
                // MSG_ONLINE_SUCCESS branch.
                message.arg1 = if (firstPage) 1 else 0
                message.arg2 = if (lastPage) 1 else 0
                handler.sendMessage(message)
                if (firstPage) {
                    // Clearing happens only for a first page, so a refresh replaces the stored
                    // list while later pages are added to it.
                    CommunityDatabase.getInstance().clearConversations(isUnfollow)
                }
                CommunityDatabase.getInstance().saveConversations(list)
            }

            override fun handleResponseFailure(bean: ResponseBean?) {
                super.handleResponseFailure(bean)
                val message = handler.obtainMessage(MSG_ONLINE_FAULT)
                if (bean != null) {
                    // Without a bean the message object stays null, which the handler treats like
                    // an empty error text.
                    message.obj = bean.msg
                }
                handler.sendMessage(message)
            }
        }

    private val loadMoreCallback: PagerResponseCallback<ConversationBean> =
        object : PagerResponseCallback<ConversationBean>() {
            override fun onPageResult(
                list: MutableList<ConversationBean>?,
                firstPage: Boolean,
                lastPage: Boolean,
                cached: Boolean
            ) {
                super.onPageResult(list, firstPage, lastPage, cached)
                // An empty or null page skips enrichment, merging, the list update and the
                // database write, but still sends MSG_ONLINE_SUCCESS so the view can finish
                // loading.
                if (list != null && !list.isEmpty()) {
                    fillConversationFields(list)
                    val isUnfollow = conversationType == 1
                    val faultConversationList = CommunityDatabase.getInstance().queryFaultConversations(isUnfollow)
                    mergeFaultMessages(list, faultConversationList)
                    if (firstPage && !faultConversationList.isEmpty()) {
                        faultConversationList.removeAll(list)
                        list.addAll(faultConversationList)
                    }
                    // Posted before MSG_ONLINE_SUCCESS, so the view receives these beans through
                    // showConversations before the success branch runs.
                    handler.obtainMessage(MSG_UPDATE_LIST, list).sendToTarget()
                    // As with a refresh, only a first page clears the stored conversations
                    // before saving.
                    if (firstPage) {
                        CommunityDatabase.getInstance().clearConversations(isUnfollow)
                    }
                    CommunityDatabase.getInstance().saveConversations(list)
                }
                val message = handler.obtainMessage(MSG_ONLINE_SUCCESS)
                message.obj = list
                message.arg1 = if (firstPage) 1 else 0
                message.arg2 = if (lastPage) 1 else 0
                handler.sendMessage(message)
                // Reset after the messages are posted, so a new loadMore is accepted only after
                // this page has been handed off.
                loading = false
            }

            override fun handleResponseFailure(bean: ResponseBean?) {
                super.handleResponseFailure(bean)
                loading = false
                // For this one code the bean's error_code is overwritten with -1; only bean.msg
                // reaches the handler.
                if (bean != null && bean.error_code == 3040030L) {
                    bean.error_code = -1L
                }
                val message = handler.obtainMessage(MSG_ONLINE_FAULT)
                if (bean != null) {
                    message.obj = bean.msg
                }
                handler.sendMessage(message)
            }
        }

    /**
     * Runs on BackgroundExecutor, so the database query in loadLocalConversations stays off the
     * handler's thread.
     */
    private val loadLocalTask: Runnable = Runnable { loadLocalConversations(this) }

    private val actionCallback: BaseResponseCallback<ResponseBean> =
        object : BaseResponseCallback<ResponseBean>() {
            override fun handleResponseSuccess(bean: ResponseBean?, cached: Boolean) {
                super.handleResponseSuccess(bean, cached)
                // The stored row is deleted before the success message, so the view is updated
                // only after the database matches the server result.
                CommunityDatabase.getInstance().deleteConversation(selectedConversation)
                handler.obtainMessage(MSG_REQUEST_SUCCESS).sendToTarget()
            }

            override fun handleResponseFailure(bean: ResponseBean?) {
                super.handleResponseFailure(bean)
                if (bean != null) {
                    // Error 3110003 is handled the same way as a successful removal
                    if (bean.error_code == 3110003L) {
                        CommunityDatabase.getInstance().deleteConversation(selectedConversation)
                        handler.obtainMessage(MSG_REQUEST_SUCCESS).sendToTarget()
                    } else {
                        handler.obtainMessage(MSG_REQUEST_FAILURE, bean.msg).sendToTarget()
                    }
                } else {
                    handler.obtainMessage(MSG_REQUEST_FAILURE).sendToTarget()
                }
            }
        }

    /**
     * Without a network connection only a toast is shown; a null conversation does nothing, and a
     * conversation without uidChatWith shows progress but sends no request.
     */
    fun requestConversation(conversation: ConversationBean?) {
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
        } else if (conversation != null) {
            view!!.showProcessing()
            selectedConversation = conversation
            conversation.uidChatWith?.also {
                // When isSkipAllowed returns true the request goes through MessageApi, otherwise
                // through UnloginMessageApi; loadOnline and loadMore pick their source the same
                // way.
                if (AccountLoginHelper.isSkipAllowed()) {
                    onlineRepository.destroyConversation(it, actionCallback)
                } else {
                    localRepository.destroyConversation(it, actionCallback)
                }
            }
        }
    }

    fun cancelPending() {
        // Passing null removes every pending message of this handler, so results not yet delivered
        // never reach the view; requests already in flight can still post later.
        handler.removeCallbacksAndMessages(null as Any?)
    }

    fun startLocalLoad() {
        BackgroundExecutor.execute(loadLocalTask)
    }

    fun loadOnline(refresh: Boolean) {
        // A refresh is ignored while a loadMore request is running, because both update the same
        // list.
        if (refresh && loading) {
            return
        }

        if (refresh) {
            // Resets the refresh callback's paging so the request below starts from the first
            // page.
            refreshCallback.resetPaging(true)
        } else {
            // A non-refresh call while the refresh callback is still on its first page sends no
            // request and only calls clearConversations on the view.
            if (refreshCallback.isFirstPage) {
                view?.clearConversations()
                return
            }
        }
        if (AccountLoginHelper.isSkipAllowed()) {
            onlineRepository.listConversations(
                conversationType,
                refreshCallback.nextCursor,
                refreshCallback
            )
        } else {
            localRepository.loadConversations(
                conversationType,
                refreshCallback.nextCursor,
                refreshCallback
            )
        }
    }

    fun loadMore() {
        if (loading) {
            return
        }
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            return
        }
        // The load-more callback's paging is reset here on every call, so its request uses the
        // cursor produced by that reset.
        loadMoreCallback.resetPaging(true)
        loading = true

        if (AccountLoginHelper.isSkipAllowed()) {
            onlineRepository.listConversations(
                conversationType,
                loadMoreCallback.nextCursor,
                loadMoreCallback
            )
        } else {
            localRepository.loadConversations(
                conversationType,
                loadMoreCallback.nextCursor,
                loadMoreCallback
            )
        }

    }

    /**
     * For each server conversation, a fault entry with the same user uid and a newer create_time
     * replaces its last_message and is removed from faultList. Example: a server entry for uid 7
     * with create_time 100 and a fault entry for uid 7 with create_time 150 gives the server entry
     * the fault message, and the fault entry is no longer appended to the first page later.
     */
    private fun mergeFaultMessages(
        netDataList: List<ConversationBean?>?,
        faultList: MutableList<ConversationBean>
    ) {
        if (netDataList == null || netDataList.size == 0) {
            return
        }
        val netDataSize = netDataList.size
        for (i in 0 until netDataSize) {
            // A null entry ends the whole merge, so entries after it are not matched.
            val netData = netDataList[i] ?: return
            val msgData = netData.last_message
            val user = netData.user
            val iterator = faultList.iterator()
            while (iterator.hasNext()) {
                val data = iterator.next()
                val faultData = data.last_message
                val faultUser = data.user
                if (msgData != null && faultData != null && user != null && faultUser != null) {
                    // Entries missing a message, a user or either create_time are never matched;
                    // the times are compared as longs.
                    if (user.uid == faultUser.uid && msgData.create_time != null && faultData.create_time != null) {
                        if (msgData.create_time!!.toLong() < faultData.create_time!!.toLong()) {
                            netData.last_message = faultData
                            iterator.remove()
                            // Only the first matching fault entry is used for each server
                            // conversation.
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Expects every bean to have a last_message and a user, and copies the message time, the
     * message's localId and the user uid into the bean's own fields.
     */
    private fun fillConversationFields(result: List<ConversationBean>?) {
        if (result == null || result.isEmpty()) {
            return
        }
        var i = 0
        val size = result.size

        while (i < size) {
            val bean = result[i]
            bean.setIsUnfollowConversation(conversationType == 1)
            val msgBean = result[i].last_message
            val userBean = result[i].user
            bean.last_message_time = msgBean!!.create_time
            bean.message_id = msgBean.localId
            bean.uidChatWith = userBean!!.uid
            i++
        }

    }

    /**
     * The weak reference lets the presenter be collected while messages are queued; messages
     * handled after that are ignored.
     */
    private class PresenterHandler(conversationPresenter: ConversationPresenter) : Handler() {
        private val presenterRef: WeakReference<ConversationPresenter> =
            WeakReference(conversationPresenter)

        override fun handleMessage(msg: Message) {
            val presenter = presenterRef.get()
            if (presenter != null) {
                val view = presenter.view
                val what = msg.what
                // Cached conversations are shown right away and a refresh follows when the network
                // is available; without a network the view stops loading and a toast is shown.
                if (what == MSG_LOCAL_LOAD) {
                    val conversationBeans = msg.obj as ArrayList<ConversationBean>
                    if (conversationBeans.size == 0) {
                        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                            //没有任何缓存数据时，立刻刷新
                            presenter.loadOnline(true)
                        } else {
                            view!!.setLoading(false)
                            view.hideProgress()
                            view.setRefreshing(true)
                            ToastUtil.showResToast(R.string.feedback_error_network)
                        }
                    } else {
                        view!!.hideProgress()
                        view.setConversations(conversationBeans, true)
                        // Called after the cached list is set, before any online page arrives.
                        view.onLoadMoreFailed()
                        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                            presenter.loadOnline(true)
                        } else {
                            ToastUtil.showResToast(R.string.feedback_error_network)
                            view.setLoading(false)
                        }
                    }
                } else if (what == MSG_ONLINE_FAULT) {
                    val error = msg.obj
                    if (error == null || TextUtils.isEmpty(error as String)) {
                        //没有任何缓存数据时，提示加载失败
                        if (view!!.getUnreadCount() == 0) {
                            view.setRefreshing(true)
                        }
                    } else {
                        ToastUtil.showShortToast(error as String)
                    }
                    view!!.setLoading(false)
                    view.clearConversations()
                } else if (what == MSG_ONLINE_SUCCESS) {
                    val conversationBeans = msg.obj as ArrayList<ConversationBean>
                    // arg1 of 1 replaces the list with a first page, or calls setRefreshing(false)
                    // if that page is empty; arg1 of 0 passes the page to showConversations.
                    when (msg.arg1) {
                        1 -> {
                            if (conversationBeans.size == 0) {
                                view!!.setRefreshing(false)
                            } else {
                                view!!.setConversations(conversationBeans, false)
                            }
                            view.hideProgress()
                        }
                        0 -> {
                            view!!.showConversations(conversationBeans)
                        }
                    }
                    // arg2 of 0 (not the last page) calls onLoadMoreFailed, otherwise loadMore is
                    // called on the view.
                    if (msg.arg2 == 0) {
                        view!!.onLoadMoreFailed()
                    } else {
                        view!!.loadMore()
                    }
                    view.setLoading(false)
                } else if (what == MSG_REQUEST_FAILURE) {
                    view!!.hideProgress()
                    val error = msg.obj
                    if (error != null) {
                        if (!TextUtils.isEmpty(error as String?)) {
                            ToastUtil.showShortToast(error as String?)
                        }
                    }
                    // Failure clears the selection without notifying the view about the
                    // conversation, so a later request starts fresh.
                    presenter.selectedConversation = null
                } else if (what == MSG_REQUEST_SUCCESS) {
                    view?.hideProgress()
                    val conversationBean = presenter.selectedConversation
                    if (conversationBean != null && view != null) {
                        // The view receives the same bean that was sent for deletion, taken from
                        // selectedConversation.
                        view.onConversationUpdated(conversationBean)
                    }
                    presenter.selectedConversation = null
                } else if (what == MSG_UPDATE_LIST) {
                    val conversationBeans = msg.obj as ArrayList<ConversationBean>
                    view!!.showConversations(conversationBeans)
                }
            }
        }
    }

    companion object {
        private val TAG = ConversationPresenter::class.java.simpleName

        private val MSG_ONLINE_FAULT = 1001
        private val MSG_ONLINE_SUCCESS = 1002
        private val MSG_REQUEST_FAILURE = 1003
        private val MSG_REQUEST_SUCCESS = 1004
        private val MSG_LOCAL_LOAD = 1005
        private val MSG_UPDATE_LIST = 1006

        /**
         * Runs on the background thread; removal goes through the iterator so the list can be
         * filtered while it is being walked.
         */
        private fun loadLocalConversations(presenter: ConversationPresenter) {
            val dbList = CommunityDatabase.getInstance()
                .queryConversations(presenter.conversationType == 1)
            if (dbList != null) {
                val iterator = dbList.iterator()
                while (iterator.hasNext()) {
                    val conversation = iterator.next()
                    // Drop entries without a valid conversation id or without a chat partner
                    if (conversation.conversation_id == null ||
                        conversation.conversation_id == -1L ||
                        (!(conversation.conversation_id != null
                                && conversation.conversation_id == -1L)
                                && (conversation.uidChatWith == null || conversation.user == null))
                    ) {
                        iterator.remove()
                    }
                }
            }
            // The filtered list, or null when the query returns none, is posted to the handler's
            // thread as MSG_LOCAL_LOAD.
            presenter.handler.obtainMessage(MSG_LOCAL_LOAD, dbList).sendToTarget()
        }
    }
}
