/*
 * Drives a one-to-one private chat screen by combining messages stored locally with pages fetched
 * from the server and pushing the result into a ChatView. Background work (the local load task,
 * the polling and sync threads, network callbacks) never touches the view directly. Instead it
 * posts numbered messages to PresenterHandler, which applies them on the handler's thread.
 * Outgoing texts are saved first and then sent one at a time through SendQueue, while
 * MessagePollThread keeps requesting new messages about five seconds after each response. Callers
 * start with startLoading and must call release when the screen closes, so polling, queued sends
 * and pending handler messages stop.
 */
package com.renvozo.mtcommunity.privatechat.activity

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import api.requests.MessageApi
import api.requests.UnloginMessageApi
import api.requests.UserApi
import app.async.BackgroundExecutor
import app.database.CommunityDatabase
import chat.ChatView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.ChatMsgBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.pug.core.PugLog
import toast.ToastUtil
import utils.NetworkUtils
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean

// 私信：沟通相关主要功能Presenter
class PrivateChatPresenter(private val view: ChatView?, private val conversationId: Long?, userChatWith: UserBean) {
    // 登录用户信息
    private val currentUser = AccountLoginHelper.getCurrentUserBean()
    // 分页大小
    private val pageSize = Integer.parseInt("20")
    // 数据是否还有更多
    private var hasMore = true

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the presenter, and every view update below runs there. It holds the
     * presenter only weakly.
     */
    private val handler: PresenterHandler = PresenterHandler(this)

    /**
     * Can be null until userCallback stores the loaded user. loadLocalData, loadMessages and the
     * poll thread all dereference it with !!, so they must only run once it is set.
     */
    private var chatWith: UserBean? = userChatWith ?: CommunityDatabase.getInstance().getUserById(conversationId!!)

    // 正在删除的消息
    private var pendingBean: ChatMsgBean? = null

    /**
     * Set by loadLocalData. queryCallback blocks on its get() so that the first server page can be
     * combined with the local first page.
     */
    private var loadTask: FutureTask<ArrayList<ChatMsgBean?>?>? = null

    // 聊天本地缓存数据
    private var cachedMessages: ArrayList<ChatMsgBean?>? = null
    // 数据拉取线程，5S拉取，数据回来就更新。
    private var pollThread: MessagePollThread? = null
    // chat消息同步线程
    private var syncThread: ChatSyncThread? = null

    /**
     * Serialises outgoing sends: only one request is in flight at a time, and the next queued
     * message goes out when the previous response arrives.
     */
    private val sendQueue = SendQueue()

    /**
     * Chosen when AccountLoginHelper.isSkipAllowed() is true; offlineApi is used otherwise. The
     * same test decides list and delete requests throughout.
     */
    private val onlineApi = MessageApi()
    private val offlineApi = UnloginMessageApi()


    /**
     * Callback for deleteMessage's destroyMessage request. It acts on pendingBean, the message
     * being deleted, which deleteMessage sets before sending the request.
     */
    private val sendCallback = object : BaseResponseCallback<ResponseBean>() {
        override fun handleResponseSuccess(responseBean: ResponseBean?, code: Boolean) {
            super.handleResponseSuccess(responseBean, code)
            // Message 515 makes the handler hide the progress indicator and pass the deleted bean
            // to view.sendMessage. The database row is removed afterwards on this callback's
            // thread.
            handler.obtainMessage(515, pendingBean)
                    .sendToTarget()
            CommunityDatabase.getInstance().deleteChatMsg(pendingBean)
            pendingBean = null
        }

        override fun handleResponseFailure(responseBean: ResponseBean?) {
            super.handleResponseFailure(responseBean)
            // Error code 3110001 is handled exactly like a successful delete: the message is
            // removed from both the view and the database.
            if (responseBean != null && responseBean.error_code == 3110001L) {
                handler.obtainMessage(515, pendingBean)
                        .sendToTarget()
                CommunityDatabase.getInstance().deleteChatMsg(pendingBean)
            } else {
                // Any other failure posts 516, which shows the server's message as a toast when it
                // is non-empty and hides the progress indicator.
                handler.obtainMessage(516, responseBean?.msg)
                        .sendToTarget()
            }
            // Cleared in both branches, so a later deleteMessage starts with no stale target.
            pendingBean = null
        }
    }

    // 消息按时间降序排列
    private val messageComparator: Comparator<ChatMsgBean?> = Comparator { left, right ->
        compareMessages(left, right)
    }

    /**
     * Handles server pages for loadMessages. When result is true, the page is combined with the
     * local first page and any unsent messages, stored, and polling is scheduled. When it is
     * false, the page is merged with cachedMessages from ChatSyncThread and prepended to the view.
     */
    private val queryCallback: PagerResponseCallback<ChatMsgBean?> = object : PagerResponseCallback<ChatMsgBean?>() {
        override fun onPageResult(list: List<ChatMsgBean?>?, result: Boolean,
            isRefresh: Boolean, isUp: Boolean) {
            super.onPageResult(list, result, isRefresh, isUp)
            val first: ArrayList<ChatMsgBean?>?
            if (result) {
                // A non-empty server page turns hasMore off. An empty page resets the paging
                // cursors instead.
                if (list != null && list.size > 0) {
                    hasMore = false
                } else {
                    resetPaging(true)
                }
                // get() blocks this callback until loadLocalData's task has finished. If
                // loadLocalData was never called, or the task fails, only the messages from
                // SendQueue are used.
                first = if (loadTask != null) {
                    try {
                        loadTask!!.get() as ArrayList<ChatMsgBean?>
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        null
                    } catch (e: ExecutionException) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    null
                }
                val localMessages = first ?: ArrayList()
                // sendQueue 本地等待发送队列数据处理，缓存表中bean.status == 1
                if (sendQueue.currentMessage != null) {
                    // The message currently being sent and those still queued are added, so they
                    // survive the merge even though the server does not yet know them.
                    localMessages.add(sendQueue.currentMessage!!)
                }
                localMessages.addAll(sendQueue.queue)
                // Keeps only non-null beans whose status is 0 or 1; status 2, status 3 and a null
                // status are dropped. Example: A(2), B(0), C(1), D(3) leaves B and C. Rows from
                // loadTask already had 1 and 3 reset to 0 by resetPendingStatus, so all of them
                // stay, while a queued resend still at 3 is dropped.
                if (!localMessages.isEmpty()) {
                    val iterator = localMessages.iterator()
                    while (iterator.hasNext()) {
                        val bean = iterator.next()
                        if (bean != null) {
                            if (bean.status != null && bean.status == 0) {
                                continue
                            }
                            if (bean.status != null && bean.status == 1) {
                                continue
                            }
                        }
                        iterator.remove()
                    }
                }
                // Server messages that already match a kept local message are skipped, so the
                // local copy with its status wins.
                val messages = mergeMessages(list, localMessages)
                // Message 517 appends the list, clears the loading state, and calls reloadMessages
                // when the list is empty or clearMessages otherwise.
                handler.obtainMessage(517, messages)
                        .sendToTarget()
                // The delete runs before saveChatMsgs, so the merged list, which still holds the
                // kept unsent messages, is written after it.
                CommunityDatabase.getInstance().deleteUnsentChat(conversationId)
                // 将数据存入本地数据库
                CommunityDatabase.getInstance().saveChatMsgs(messages)
                // After five seconds, message 256 calls startPolling with this callback's
                // preCursor as the poll thread's starting cursor.
                val msg = handler.obtainMessage(256, this.preCursor)
                handler.sendMessageDelayed(msg, 5 * 1000)
            } else {
                // Wait for ChatSyncThread so cachedMessages is filled before it is merged. join()
                // blocks this thread.
                if (syncThread != null) {
                    if (syncThread!!.isAlive) {
                        try {
                            syncThread!!.join()
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    }
                }
                // If cachedMessages is null, the raw server page is used as-is.
                var localMessages: List<ChatMsgBean?>? = list
                if (cachedMessages != null) {
                    localMessages = mergeMessages(list, cachedMessages)
                }
                // Message 521 prepends the older page to the view. On a refresh, 528 also scrolls
                // to the bottom.
                handler.obtainMessage(521, localMessages)
                        .sendToTarget()

                if (isRefresh) {
                    handler.obtainMessage(528, localMessages)
                            .sendToTarget()
                }
                CommunityDatabase.getInstance()
                        .saveChatMsgs(localMessages)
            }
        }

        // Message 518 toasts the error and clears the loading state. Polling is still scheduled
        // when no preCursor has been obtained yet, so a failed first load keeps retrying through
        // the poll thread.
        override fun handleResponseFailure(responseBean: ResponseBean?) {
            super.handleResponseFailure(responseBean)
            handler.obtainMessage(518, responseBean?.msg)
                    .sendToTarget()
            if (TextUtils.isEmpty(this.preCursor)) {
                val msg = handler.obtainMessage(256, this.preCursor)
                handler.sendMessageDelayed(msg, 5 * 1000)
            }

            // Error code 3110003 closes the screen.
            if (responseBean != null && responseBean.error_code == 3110003L) {
                view!!.finish()
            }
        }
    }

    /**
     * Result of loadUserInfo. The cached user is refreshed every time, but local and server
     * loading only start here when chatWith was still null, since startLoading skipped them in
     * that case.
     */
    private val userCallback = object : BaseResponseCallback<UserBean>() {
        override fun handleResponseSuccess(bean: UserBean?, checkData: Boolean) {
            super.handleResponseSuccess(bean, checkData)
            view!!.hideProgress()
            if (bean != null) {
                CommunityDatabase.getInstance().cacheUser(bean)
                if (chatWith == null) {
                    chatWith = bean
                    loadLocalData()
                    loadMessages(true)
                } else {
                    chatWith = bean
                }
                // Message 529 hides the progress indicator and shows the chat partner's info.
                handler.obtainMessage(529).sendToTarget()
            }
        }

        override fun handleResponseFailure(responseBean: ResponseBean?) {
            super.handleResponseFailure(responseBean)
            // Message 530 hides progress and toasts any message. It closes the screen only when
            // chatWith is still null and conversationId is -1.
            if (responseBean == null) {
                handler.obtainMessage(530).sendToTarget()
            } else {
                handler.obtainMessage(530, responseBean.msg)
                        .sendToTarget()
            }
        }
    }

    /**
     * Used by deleteMessage for messages that never reached the server; it makes the same view
     * call as message 515.
     */
    private fun appendMessage(bean: ChatMsgBean?) {
        view!!.sendMessage(bean!!)
        view.hideProgress()
    }

    /**
     * Returns a send time in seconds that is never earlier than the newest message in the view.
     * Example: last create_time 1000 with a local clock of 990 returns 1001; with a clock of 1005
     * it returns 1005.
     */
    private fun getProperSendTime(): Long {
        val lastMessage = view!!.getLastMessage()
        val lastTime = if (lastMessage != null && lastMessage.create_time != null) {
            lastMessage.create_time!!
        } else {
            -1L
        }

        // 本地时间
        val localTime = System.currentTimeMillis() / 1000

        if (localTime < lastTime) {
            PugLog.recordLevel1Format(TAG, "getProperSendTime need adjust time local")
            return lastTime + 1
        }

        return localTime
    }


    /**
     * Orders messages newest first by create_time, then by descending message_id on a tie. If
     * either time is null the pair compares equal. Example: left time 10 and right time 12 gives
     * 2, so left sorts after right.
     */
    private fun compareMessages(left: ChatMsgBean?, right: ChatMsgBean?): Int {
        if (left != null && right != null) {
            if (left.create_time == null || right.create_time == null) {
                return 0
            }
            // This difference is the sort result for beans with different times.
            val delta = (right.create_time!! - left.create_time!!).toInt()
            if (delta != 0) {
                return delta
            }
            if (left.message_id != null && right.message_id != null) {
                return right.message_id!!.compareTo(left.message_id!!)
            }
        }
        return 0
    }


    /**
     * Compares by localId when both beans have one and right's is non-zero; otherwise both
     * message_ids must be non-null and equal. An unsent local message with no message_id can
     * therefore only match by localId.
     */
    private fun isSameMessage(left: ChatMsgBean?, right: ChatMsgBean?): Boolean {
        if (left?.localId != null && right?.localId != null && right.localId != 0L) {
            return left.localId == right.localId
        }
        return left?.message_id != null && right?.message_id != null && left.message_id == right.message_id
    }

    /**
     * Appends server messages that have no match in localMessages, then sorts. It mutates and
     * returns localMessages itself. If either argument is null, the other is returned unchanged
     * and unsorted.
     */
    private fun mergeMessages(serverMessages: List<ChatMsgBean?>?, localMessages: ArrayList<ChatMsgBean?>?): List<ChatMsgBean?>? {
        if (serverMessages == null) {
            return localMessages
        }
        if (localMessages == null) {
            return serverMessages
        }
        val list = ArrayList<ChatMsgBean?>()
        for (netMsg in serverMessages) {
            var match = false
            for (localMsg in localMessages) {
                if (isSameMessage(netMsg, localMsg)) {
                    match = true
                    break
                }
            }
            if (!match) {
                list.add(netMsg)
            }
        }
        localMessages.addAll(list)
        Collections.sort(localMessages, messageComparator)
        return localMessages
    }


    /**
     * At most one poll thread runs: a call while it is alive is ignored, even if the cursor
     * differs. The cursor is set before start so the first request uses it.
     */
    private fun startPolling(localPreCursor: String?) {
        if (pollThread != null && pollThread!!.isAlive) {
            return
        }
        pollThread = MessagePollThread(this)
        localPreCursor?.let {
            pollThread!!.fetchFrom(it)
        }
        pollThread!!.start()
    }

    /**
     * Turns status 1 and 3 into 0, so rows loaded from storage while in the middle of a send show
     * the same status a failed send gets.
     */
    private fun resetPendingStatus(chatMsgBeans: ArrayList<ChatMsgBean?>?) {
        // 找到发送中：status == 1 的消息
        var i = 0
        if (chatMsgBeans != null && chatMsgBeans.size > 0) {
            while (i < chatMsgBeans.size) {
                val bean = chatMsgBeans[i]
                if (bean != null && bean.status != null && (bean.status == 1 || bean.status == 3)) {
                    bean.status = 0
                }
                i++
            }
        }
    }

    /**
     * Stopping the poll thread takes both steps: stopThread ends the loop at its next check, and
     * interrupt breaks out of wait or sleep with an InterruptedException that ends run. Removing
     * all handler callbacks also drops a delayed 256 that would otherwise start polling again.
     */
    fun release() {
        if (pollThread != null && pollThread!!.isAlive) {
            pollThread!!.stopThread()
            pollThread!!.interrupt()
            pollThread = null
        }
        // Marks the queue stopped so no further sends start, and resets the remaining queued
        // messages to status 0 in storage.
        sendQueue.cancelAll()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Loads the first page when isFirstPage is true; otherwise it loads the next older page. For
     * older pages it also starts ChatSyncThread, whose result queryCallback joins on before
     * merging.
     */
    fun loadMessages(isFirstPage: Boolean) {
        if (isFirstPage) {
            queryCallback.resetPaging(true)
        } else {
            cachedMessages = null
            val messages = view!!.getMessages()
            val lastTime: Long? = if (messages != null && messages.size > 0) {
                // Uses the create_time of the last message the view holds as the sync bound; -1 is
                // used when the view is empty.
                messages[messages.size - 1]!!.create_time
            } else {
                (-1).toLong()
            }
            if (currentUser != null && chatWith != null) {
                syncThread = ChatSyncThread(currentUser.uid, chatWith!!.uid, lastTime!!)
                syncThread!!.start()
            }
        }
        // The cursor comes from queryCallback, which resetPaging clears for the first page.
        if (AccountLoginHelper.isSkipAllowed()) {
            onlineApi.listMessages(chatWith!!.uid, queryCallback.nextCursor,
                queryCallback)
        } else {
            offlineApi.loadMessages(chatWith!!.uid, queryCallback.nextCursor,
                queryCallback)
        }
    }

    /**
     * Entry point for the screen. The local preview is requested before any network call, so
     * cached messages can appear first.
     */
    fun startLoading() {
        // 1、加载本地数据，先从本地数据读取一章预览，体验感更好
        loadLocalData()
        val app = BaseApplication.getApplication()
        // 2、判断网络是否连通，如果连通，去加载用户信息和网络分页数据
        if (NetworkUtils.isNetworkAvailable(app)) {
            // chatWith == null,用户信息没有拿到，则调用更新view，展示进度条
            if (chatWith == null) {
                // Without the partner's user data nothing can be loaded, so userCallback starts
                // loading once the user arrives.
                view?.showProcessing()
                // 加载用户信息接口
                loadUserInfo()
            } else {
                // The user is refreshed in parallel; userCallback does not reload messages in this
                // case because chatWith is already set.
                loadUserInfo()
                loadMessages(true)
            }
        } else {
            // 网络不通，展示本地数据
            ToastUtil.showResToast(R.string.feedback_error_network)
            // When offline, polling is still scheduled with no cursor; the poll thread checks the
            // network on each loop.
            val msg = handler.obtainMessage(256, null)
            handler.sendMessageDelayed(msg, 5 * 1000)
        }
    }

    fun isHasMore(): Boolean {
        return hasMore
    }


    // 加载本地数据
    fun loadLocalData() {
        // Reads up to pageSize messages for this pair, with -1 as the time bound, on
        // BackgroundExecutor. It sorts them newest first and resets pending statuses. loadTask is
        // stored so queryCallback can wait for the same result.
        loadTask = object : FutureTask<ArrayList<ChatMsgBean?>?>(Callable {
            val messages: ArrayList<ChatMsgBean?>? = if (currentUser != null) {
                CommunityDatabase.getInstance()
                        .queryChatMessages(currentUser.uid, chatWith!!.uid, pageSize, (-1).toLong()) as ArrayList<ChatMsgBean?>?
            } else
                CommunityDatabase.getInstance()
                    .queryChatMessages(AccountLoginHelper.getCurrentUid(), chatWith!!.uid, pageSize, (-1).toLong()) as ArrayList<ChatMsgBean?>?
            if (messages != null && messages.size > 0) {
                Collections.sort(messages, messageComparator)
                hasMore = false
            }
            resetPendingStatus(messages)
            messages
        }) {
            override fun done() {
                try {
                    // done runs on the executor thread once the task completes. Message 262
                    // carries the list to the handler thread, which marks each bean as local data
                    // and appends it.
                    handler.obtainMessage(262, get()).sendToTarget()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                }
            }
        }
        BackgroundExecutor.submit(loadTask!!)
    }

    fun loadUserInfo() {
        // 发送请求加载用户信息
        val userApi = UserApi()
        // Requires a non-null conversationId.
        userApi.loadUserById(conversationId!!, userCallback)
    }

    /**
     * Status 3 marks a resend, so a successful reply posts 512 to remove this bean from the view
     * instead of 514 to update it in place.
     */
    fun resendMessage(bean: ChatMsgBean?) {
        if (bean != null) {
            bean.status = 3
            view?.updateMessage(bean)
            sendQueue.enqueue(bean)
        }
    }

    /**
     * Starts a poll thread if none exists, then asks it to poll.
     */
    fun resumePolling() {
        if (pollThread == null) {
            pollThread = MessagePollThread(this)
            pollThread!!.start()
        }
        pollThread!!.wakeUp()
    }

    /**
     * Does nothing without both users. The message is saved with status 1 before any network
     * check. When online it is shown and queued; when offline it is shown with status 0 and not
     * queued, so resendMessage is needed later.
     */
    fun sendText(content: String) {
        if (chatWith != null && currentUser != null) {
            val msgBean = ChatMsgBean().apply {
                receiver_id = chatWith!!.uid
                sender_id = currentUser.uid
                flow_type = 0
                type = 0
                text = content
                create_time = getProperSendTime()
                status = 1
            }
            CommunityDatabase.getInstance()
                    .saveChatMsg(msgBean)
            val app = BaseApplication.getApplication()
            if (NetworkUtils.isNetworkAvailable(app)) {
                view!!.addMessage(msgBean)
                sendQueue.enqueue(msgBean)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
                msgBean.status = 0
                view!!.addMessage(msgBean)
            }
        }
    }

    /**
     * Three cases follow. A message with a positive server id is deleted through the API and
     * sendCallback. One that is still sending (status 1 or 3) only shows a wait toast. Anything
     * else is removed locally.
     */
    fun deleteMessage(bean: ChatMsgBean?) {
        if (bean != null && chatWith != null) {
            val msgId: Long? = bean.message_id
            if (msgId != null && msgId > 0) {
                view!!.showProcessing()
                pendingBean = bean
                if (AccountLoginHelper.isSkipAllowed()) {
                    val messageApi = MessageApi()
                    messageApi.destroyMessage(msgId, sendCallback)
                } else {
                    val unloginMessageApi = UnloginMessageApi()
                    unloginMessageApi.destroyMessage(msgId, sendCallback)
                }
            } else if ((bean.status != null && bean.status == 1) || (bean.status != null && bean.status == 3)) {
                ToastUtil.showResToast(R.string.chatmsg_sending_waiting)
            } else {
                view!!.showProcessing()
                CommunityDatabase.getInstance().deleteChatMsg(bean)
                // Deferred through the handler so the view call runs on the handler thread after
                // showProcessing.
                handler.post {
                    appendMessage(bean)
                }
            }
        }
    }

    /**
     * Each loop pass, when the network is up and the presenter is still reachable, marks itself
     * active and requests messages from pageCallback's cursor. It then waits on lock until the
     * response clears active, sleeps five seconds, and repeats until stopped. The presenter is
     * held weakly so the thread does not keep it alive.
     */
    @SuppressLint("ThreadNameRequired ", "WildThread")
    private class MessagePollThread(presenter: PrivateChatPresenter) : Thread() {
        /**
         * True from the moment a request is sent until pageCallback handles its response; run
         * waits while it is set.
         */
        private val active = AtomicBoolean(false)
        private var stopped: Boolean = false
        private val lock = Object()
        /**
         * The last non-empty cursor seen; pageCallback falls back to it when a response carries
         * none.
         */
        private var preCursor: String? = null
        private val presenterRef = WeakReference<PrivateChatPresenter>(presenter)
        private val onlineApi = MessageApi()
        private val offlineApi = UnloginMessageApi()

        /**
         * Clearing the flag notifies lock so the wait loop in run re-checks active and continues.
         */
        private fun setRunnableActive(value: Boolean) {
            PugLog.recordLevel1Format(TAG, "setRunnableActiveValue:$value")
            if (value) {
                active.set(true)
            } else {
                active.set(false)
                synchronized(lock) {
                    (lock as Object).notify()
                }
            }
        }

        /**
         * Only notifies when no request is in flight, so a response is not skipped.
         */
        fun wakeUp() {
            if (!active.get()) {
                synchronized(lock) {
                    (lock as Object).notify()
                }
            }
        }

        /**
         * Sets both copies of the cursor so the first request and the fallback agree.
         */
        fun fetchFrom(cursor: String) {
            preCursor = cursor
            pageCallback.setPreCursor(cursor)
        }

        /**
         * The notify releases a wait in progress; the loop then exits at its next check of
         * stopped.
         */
        fun stopThread() {
            stopped = true
            synchronized(lock) {
                (lock as Object).notify()
            }
        }

        override fun run() {
            try {
                while (!stopped) {
                    val app = BaseApplication.getApplication()
                    if (NetworkUtils.isNetworkAvailable(app)) {
                        // If the presenter has been collected, the flag is cleared and the loop
                        // keeps sleeping without sending requests.
                        val presenter = presenterRef.get()
                        if (presenter != null) {
                            setRunnableActive(true)
                            if (AccountLoginHelper.isSkipAllowed()) {
                                onlineApi.listMessages(presenter.chatWith!!.uid,
                                    pageCallback.preCursor, pageCallback)
                            } else {
                                offlineApi.loadMessages(presenter.chatWith!!.uid,
                                    pageCallback.preCursor, pageCallback)
                            }
                        } else {
                            setRunnableActive(false)
                        }
                    }
                    // Blocks until pageCallback or handleResponseFailure calls
                    // setRunnableActive(false).
                    synchronized(lock) {
                        while (active.get()) {
                            (lock as Object).wait()
                        }
                    }
                    sleep(5 * 1000.toLong())
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        /**
         * Stores every polled message in the database and keeps the cursor chain going for the
         * next request.
         */
        private val pageCallback: PagerResponseCallback<ChatMsgBean?> = object : PagerResponseCallback<ChatMsgBean?>() {

            override fun handleResponseFailure(respone: ResponseBean) {
                super.handleResponseFailure(respone)
                // Clearing active on failure lets run continue, so polling retries after the next
                // sleep.
                setRunnableActive(false)
            }

            override fun onPageResult(list: List<ChatMsgBean?>?, result: Boolean,
                isRefresh: Boolean, isUp: Boolean) {
                super.onPageResult(list, result, isRefresh, isUp)
                if (list != null && !list.isEmpty()) {
                    for (chatMsgBean in list) {
                        CommunityDatabase.getInstance()
                                .saveChatMsg(chatMsgBean)
                    }
                }
                // 游标为空时沿用线程保存的游标，否则记录新的游标
                if (TextUtils.isEmpty(this.preCursor)) {
                    setPreCursor(this@MessagePollThread.preCursor)
                } else {
                    this@MessagePollThread.preCursor = this.preCursor
                }
                // Released before the view update is posted, so the next poll can start while the
                // handler applies this one.
                setRunnableActive(false)
                val presenter = presenterRef.get()
                // Message 519 replaces the view's messages with this list through setMessages.
                if (presenter != null) {
                    //加载聊天数据
                    presenter.handler.obtainMessage(519,
                            list)
                            .sendToTarget()
                }
            }
        }
    }

    /**
     * An inner class so it can reach handler, chatWith and onlineApi. Example with two messages:
     * enqueue(A) sends A and sets busy; enqueue(B) only queues it; A's response clears busy, which
     * sends B; B's response polls null and leaves the queue idle.
     */
    private inner class SendQueue {
        val queue = ArrayDeque<ChatMsgBean?>()
        private val busy = AtomicBoolean(false)
        private var stopped: Boolean = false
        /**
         * The message whose request is in flight; queryCallback also reads it to keep it through a
         * merge.
         */
        internal var currentMessage: ChatMsgBean? = null
        private val sendCallback = object : BaseResponseCallback<ChatMsgBean?>() {
            // On success the server's id and time are copied into the local bean and its status is
            // set to 2 before it is saved. A resend (status 3) then posts 512 to remove it, while
            // a first send posts 514 to update it in place.
            override fun handleResponseSuccess(chatMsgBean: ChatMsgBean?, dataValid: Boolean) {
                super.handleResponseSuccess(chatMsgBean, dataValid)
                val uid = if (chatWith == null) -1L else chatWith!!.uid
                val name = if (chatWith == null) null else chatWith!!.screen_name
                FeedEventReporter.reportLetterSendSuccess(uid, name)
                if (chatMsgBean != null && currentMessage != null) {
                    val resendMsg = currentMessage!!.status == 3
                    currentMessage!!.message_id = chatMsgBean.message_id
                    currentMessage!!.create_time = chatMsgBean.create_time
                    currentMessage!!.status = 2
                    CommunityDatabase.getInstance()
                            .saveChatMsg(currentMessage)
                    if (resendMsg) {
                        handler.obtainMessage(512, currentMessage)
                                .sendToTarget()
                    } else {
                        handler.obtainMessage(514, currentMessage)
                                .sendToTarget()
                    }
                }
                // A successful send clears the local blacklist flag and refreshes the partner info
                // on the handler thread.
                if (chatWith != null && chatWith!!.in_blacklist != 0) {
                    chatWith!!.in_blacklist = 0
                    handler.post { refreshBlacklist(this@PrivateChatPresenter) }
                }
                // Releasing busy triggers sendNext, which continues with the next queued message.
                setBusyState(false)
            }

            // A failed send is stored with status 0 and re-rendered through 513, so the user can
            // resend it.
            override fun handleResponseFailure(responseBean: ResponseBean?) {
                super.handleResponseFailure(responseBean)
                if (currentMessage != null) {
                    currentMessage!!.status = 0
                    CommunityDatabase.getInstance()
                            .saveChatMsg(currentMessage)
                    handler.obtainMessage(513, currentMessage)
                            .sendToTarget()
                }
                handler.post { handleBlacklistError(responseBean, this@PrivateChatPresenter) }
                setBusyState(false)
            }

            private fun handleBlacklistError(responseBean: ResponseBean?, presenter: PrivateChatPresenter) {
                // Error code 3050009 marks the partner as blacklisted and refreshes their info,
                // but only when the flag actually changes.
                if (responseBean != null && responseBean.error_code == 3050009L) {
                    if (presenter.chatWith != null && presenter.chatWith!!.in_blacklist != 1) {
                        presenter.chatWith!!.in_blacklist = 1
                        presenter.view!!.showUserInfo(presenter.chatWith)
                    }
                }
                if (responseBean != null && !TextUtils.isEmpty(responseBean.msg)) {
                    ToastUtil.showShortToast(responseBean.msg)
                }
            }

            private fun refreshBlacklist(presenter: PrivateChatPresenter) {
                presenter.view!!.showUserInfo(presenter.chatWith)
            }
        }

        /**
         * Setting false chains straight into sendNext, which is how the queue advances after each
         * response.
         */
        private fun setBusyState(busyState: Boolean) {
            PugLog.recordLevel1Format(TAG, "setRunnableActiveValue:$busyState")
            if (busyState) {
                busy.set(true)
            } else {
                busy.set(false)
                sendNext()
            }
        }

        /**
         * Takes the next message and marks the queue busy before sending. After cancelAll the
         * stopped check returns early, leaving busy set, so nothing else is sent. Sends go through
         * onlineApi in both login modes.
         */
        @Synchronized
        protected fun sendNext() {
            currentMessage = queue.poll()
            if (currentMessage != null) {
                setBusyState(true)
                if (stopped) {
                    return
                }
                onlineApi.sendMessage(
                    currentMessage!!.receiver_id!!,
                    currentMessage!!.text!!,
                    sendCallback)
            }
        }

        /**
         * Ignored while chatWith is null. A send starts only when nothing is already in flight.
         */
        fun enqueue(chatMsgBean: ChatMsgBean) {
            if (chatWith == null) {
                return
            }
            queue.offer(chatMsgBean)
            PugLog.recordLevel1Format(TAG, "send: isRunnableActive" + busy.get() + chatMsgBean)
            if (!busy.get()) {
                sendNext()
            }
        }

        /**
         * The first message is taken on the calling thread and the rest on BackgroundExecutor.
         * Each one is set to status 0 and saved, so it reloads as unsent.
         */
        @Synchronized
        fun cancelAll() {
            stopped = true
            var messsage = queue.poll()
            val task = Runnable {
                while (messsage != null) {
                    messsage!!.status = 0
                    CommunityDatabase.getInstance()
                        .saveChatMsg(messsage)
                    messsage = queue.poll()
                }
            }
            BackgroundExecutor.execute(task)
        }
    }


    /**
     * Dispatches the numbered messages posted above to the view. Once the presenter has been
     * collected, incoming messages are dropped.
     */
    private class PresenterHandler(privateChatPresenter: PrivateChatPresenter) : Handler() {
        private val presenterRef = WeakReference(privateChatPresenter)

        override fun handleMessage(msg: Message) {
            val presenter = presenterRef.get()
            if (presenter != null) {
                handleMessageFor(presenter, msg)
            }
        }

        fun handleMessageFor(presenter: PrivateChatPresenter, msg: Message) {
            val chatView = presenter.view
            when (msg.what) {
                // 开启轮询
                256 -> presenter.startPolling(msg.obj as String?)
                // 本地数据加载完成
                262 -> {
                    // Local rows are flagged as local data before being appended. An empty or null
                    // list makes the view reload instead.
                    val localList = msg.obj as ArrayList<ChatMsgBean>?
                    if (chatView != null) {
                        if (localList != null) {
                            for (bean in localList) {
                                bean.isLocalData = true
                            }
                        }
                        chatView.appendMessages(localList)
                        if (localList == null || localList.size == 0) {
                            chatView.reloadMessages()
                        }
                        chatView.setLoading(false)
                    }
                }
                // Sent for a successful resend: the resent bean is removed from the view.
                512 -> if (chatView != null && msg.obj != null) {
                    chatView.removeMessage(msg.obj as ChatMsgBean)
                }
                // message更新
                513, 514 -> {
                    // Shared by failed sends (513) and first-time successes (514); both re-render
                    // the bean with its new status.
                    val bean = msg.obj as ChatMsgBean?
                    if (bean != null) {
                        chatView!!.updateMessage(bean)
                    }
                }
                // Completion of a delete: progress is hidden and the deleted bean is passed to the
                // view.
                515 -> {
                    chatView!!.hideProgress()
                    val pendingMsg = msg.obj as ChatMsgBean?
                    if (pendingMsg != null) {
                        chatView.sendMessage(pendingMsg)
                    }
                }
                // Failure of a delete: any server message is toasted and progress is hidden.
                516 -> {
                    val deleteMsg = msg.obj
                    if (deleteMsg != null && !TextUtils.isEmpty(deleteMsg as String)) {
                        ToastUtil.showShortToast(deleteMsg)
                    }
                    chatView!!.hideProgress()
                }
                // The merged first page. A missing view returns immediately.
                517 -> {
                    val list = msg.obj as ArrayList<ChatMsgBean>?
                    if (chatView == null) {
                        return
                    }
                    chatView.appendMessages(list)
                    chatView.setLoading(false)
                    if (list == null || list.size == 0) {
                        chatView.reloadMessages()
                    } else {
                        chatView.clearMessages()
                    }
                }
                518 -> {
                    val msgError = msg.obj
                    if (msgError != null && msgError is String && !TextUtils.isEmpty(msgError)) {
                        ToastUtil.showShortToast(msg.obj as String)
                    }
                    chatView!!.setLoading(false)
                }
                // Poll results replace the view's list with the polled page.
                519 -> {
                    val pendingList = msg.obj as ArrayList<ChatMsgBean>?
                    chatView!!.setMessages(pendingList)
                }
                // An older page is added at the front of the view's list.
                521 -> {
                    val sendList = msg.obj as ArrayList<ChatMsgBean>?
                    if (chatView != null) {
                        chatView.prependMessages(sendList)
                        chatView.setLoading(false)
                    }
                }
                //滚动到底部
                528 -> if (chatView != null) {
                    chatView.scrollToBottom()
                    chatView.setLoading(false)
                }
                //私信对方信息是否加载成功
                529 -> if (chatView != null) {
                    // The partner's user data is loaded or refreshed.
                    chatView.hideProgress()
                    chatView.showUserInfo(presenter.chatWith)
                }
                // Loading the partner failed. The screen closes only when no user is known and
                // conversationId is -1.
                530 -> if (chatView != null) {
                    chatView.hideProgress()
                    val errorMsg = msg.obj
                    if (errorMsg != null && !TextUtils.isEmpty(errorMsg as String)) {
                        ToastUtil.showShortToast(errorMsg)
                    }
                    if (presenter.chatWith == null && presenter.conversationId != null
                            && presenter.conversationId == -1L) {
                        chatView.finish()
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Reads up to pageSize rows for this pair with maxSendTime as the time bound. It keeps only
     * beans with a non-null status other than 2, then resets 1 and 3 to 0. Example: statuses 2, 1
     * and null leave one bean with status 0. queryCallback joins this thread before reading
     * cachedMessages.
     */
    @SuppressLint("ThreadNameRequired ", "WildThread")
    private inner class ChatSyncThread internal constructor(private val selfUid: Long, private val peerUid: Long, private val maxSendTime: Long) : Thread() {
        override fun run() {
            cachedMessages = CommunityDatabase.getInstance().queryChatMessages(selfUid, peerUid, pageSize, maxSendTime) as ArrayList<ChatMsgBean?>?
            if (cachedMessages == null) {
                cachedMessages = ArrayList()
            } else {
                val sendingMeesage = ArrayList<ChatMsgBean?>()
                val n = cachedMessages!!.size
                for (i in 0 until n) {
                    val bean = cachedMessages!![i]
                    if (bean?.status != null && bean.status != 2) {
                        continue
                    }
                    sendingMeesage.add(bean)
                }
                if (!sendingMeesage.isEmpty()) {
                    cachedMessages!!.removeAll(sendingMeesage)
                }
                resetPendingStatus(cachedMessages)
            }
        }
    }

    companion object {
        /**
         * Log tag used by the PugLog calls in this class and its nested classes.
         */
        private val TAG = PrivateChatPresenter::class.java.simpleName
    }
}
