/*
 * Hosts a one-to-one chat screen. It resolves the other user from the intent and builds a reversed
 * RecyclerView whose item 0 is the newest message. PrivateChatPresenter then drives the screen
 * through the ChatView callbacks, which change the messages list and notify ChatMsgAdapter. Typed
 * input comes from an emoji action-bar fragment and passes through a login continuation before the
 * presenter sends it. EventBus events update blacklist, follow and login state. On finish, the
 * conversation summary is written to CommunityDatabase and posted as a ConversationState.
 */
package com.renvozo.mtcommunity.privatechat.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MotionEventCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.BlacklistManager
import app.ads.download.PopupMenuHelper
import app.chat.ChatMsgAdapter
import app.database.CommunityDatabase
import app.model.ConversationState
import app.model.CursorState
import app.webhandler.CommandDispatcher
import app.window.StatusBarUtils2
import app.window.WindowInsetsUtils
import analytics.CommunityUriUtil
import analytics.report.StatisticsManager
import chat.ChatView
import clickutil.RapidActionGuard
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.event.ScriptRedirectEvent
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.library.uxkit.widget.WaitingDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.ChatMsgBean
import com.renvozo.mtcommunity.common.bean.ConversationBean
import com.renvozo.mtcommunity.common.bean.FriendShipBean
import com.renvozo.mtcommunity.common.bean.StatisticsChatMsgBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.emoji.ImageEmoticonBean
import com.renvozo.mtcommunity.emoji.EmojiActionBarFragment
import com.renvozo.mtcommunity.emoji.widget.EmojiEditText
import com.renvozo.mtcommunity.emoji.widget.EmojiRelativeLayout
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.util.RecyclerViewExposureHelper
import app.ads.download.FollowStateMapper
import java.io.Serializable
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import toast.ToastUtil
import utils.NetworkUtils

class PrivateChatActivity : CommunityBaseActivity(), ChatView, View.OnClickListener {
    /**
     * A user passed here takes precedence in onCreate, where its uid replaces any uid extra.
     */
    companion object IntentFactory {
        fun createIntentWithUser(
            context: Context,
            userChatWith: Serializable,
            isFromUnfollow: Boolean
        ): Intent {
            val i = Intent(context, PrivateChatActivity::class.java)
            i.putExtra("EXTRA_USER_CHAT_WITH", userChatWith)
            i.putExtra("EXTRA_IS_FROM_UNFOLLOW", isFromUnfollow)
            return i
        }

        /**
         * No user extra is set, so onCreate looks the user up in CommunityDatabase by this uid;
         * isRedirectScript makes onCreate post a sticky ScriptRedirectEvent.
         */
        fun createIntentWithUid(
            context: Context,
            uid: Long?,
            isFromUnfollow: Boolean,
            isRedirectScript: Boolean
        ): Intent {
            val i = Intent(context, PrivateChatActivity::class.java)
            i.putExtra("EXTRA_UID_CHAT_WITH", uid)
            i.putExtra("EXTRA_IS_FROM_UNFOLLOW", isFromUnfollow)
            i.putExtra("EXTRA_IS_REDIRECT_SCRIPT", isRedirectScript)
            return i
        }
    }

    /**
     * Read from the intent. When true, initData does not set shouldSaveConversation, and
     * saveConversation starts its unfollow flag from this value.
     */
    private var isFromUnfollow: Boolean = false
    private var deleteDialog: CommonAlertDialog? = null
    private var resendDialog: CommonAlertDialog? = null
    private var emojiLayout: EmojiRelativeLayout? = null
    /**
     * Internal so ChatLoginContinuation can clear the input after a send.
     */
    internal var emojiFragment: EmojiActionBarFragment? = null
    private var emptyView: View? = null
    private var titleView: TextView? = null
    private var refreshLayout: PullToRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ChatMsgAdapter? = null
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Null until initData runs, which makes saveConversation return at once. Each later initData
     * call releases the old presenter and replaces it.
     */
    internal var presenter: PrivateChatPresenter? = null
    private var chatUser: UserBean? = null
    private var currentUser: UserBean? = null
    /**
     * Taken from the passed user when there is one, otherwise from the uid extra; onCreate
     * finishes before initData when both are missing.
     */
    private var chatUid: Long = 0
    private var blackListManager: BlacklistManager? = null
    /**
     * Makes saveConversation write even with no stored conversation. initData sets it unless the
     * screen was opened from unfollow, a status-2 message with flow_type 0 sets it, and
     * sendMessage clears it when a non-type-1 chat empties.
     */
    private var shouldSaveConversation = false
    private var waitingDialog: WaitingDialog? = null
    /**
     * Kept so the waiting dialog's back-key handler can reach the presenter of the pending share
     * load.
     */
    private var shareHelper: FeedPresenter? = null

    private var exposeHelper: RecyclerViewExposureHelper<ChatMsgBean, BaseBean>? = null

    /**
     * The message that the reused delete or resend dialog acts on; their buttons read this field
     * when tapped, not when the dialog was built.
     */
    private var pendingMessage: ChatMsgBean? = null
    /**
     * Lets onResume skip polling and the avatar refresh on the resume that directly follows
     * onCreate.
     */
    private var firstResume: Boolean = true
    /**
     * Ordered newest first: addMessage inserts at 0, prependMessages appends older pages at the
     * end, and saveConversation treats item 0 as the last message.
     */
    private val messages = arrayListOf<ChatMsgBean>()
    override fun getMessages(): ArrayList<ChatMsgBean> {
        return messages
    }

    private val eventReceiver = ChatEventReceiver()

    /**
     * Event receiver
     */
    inner class ChatEventReceiver {
        // A CursorState whose timestamp equals chatUid carries blacklist state in hasMore. True
        // marks the user blacklisted and unfollowed, and false only clears the blacklist flag,
        // which showMoreMenu reads to pick its menu.
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onBlackListChageEvent(c: CursorState?) {
            c?.let { event ->
                if (event.timestamp == chatUid){
                    if (event.hasMore){
                        chatUser?.in_blacklist = FriendShipBean.STATE_IN_BLACK_LIST
                        chatUser?.friendship_status = FollowStateMapper.toFriendshipStatus(FollowView.FollowState.UN_FOLLOW)
                    }else{
                        chatUser?.in_blacklist = FriendShipBean.STATE_NO_IN_BLACK_LIST
                    }
                }
            }

        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onDeleteChatMsg(bean: ChatMsgBean?) {
            bean?.let { bean ->
                if (messages.contains(bean)) sendMessage(bean)
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onFollowChangeEvent(event: FeedEvent?) {
            // Only eventType 4 for chatUid changes the stored follow state. A null need_show_state
            // counts as UN_FOLLOW, and saveConversation reads the result later.
            val followBean = event?.followBean
            if (event?.eventType == 4 && null != followBean
                && followBean.other_uid == chatUid && null != chatUser
            ) {
                chatUser?.friendship_status =
                    FollowStateMapper.toFriendshipStatus(followBean.need_show_state
                        ?: FollowView.FollowState.UN_FOLLOW)
            }

        }

        /**
         * * 登录后续操作逻辑在这里进行处理
         * @param event
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onLogin(event: AccountEvent) {
            // isSkipAllowed serves as the logged-in check. After login the current user is read
            // again, and initData rebuilds the presenter and blacklist manager.
            if (AccountLoginHelper.isSkipAllowed()) {
                currentUser = AccountLoginHelper.getCurrentUserBean()
                initData()
            }
        }

    }

    /**
     * The avatar comparison must run before chatUser is replaced, because it needs the old URL; a
     * changed avatar forces a full adapter refresh.
     */
    override fun showUserInfo(user: UserBean?) {
        user?.let {
            chatUser?.let { c ->
                if (it.avatar_url != c.avatar_url) {
                    adapter?.setHeAvatarUrl(it.avatar_url)
                    adapter?.notifyDataSetChanged()
                }
            }
            chatUser = it
            titleView?.text = it.screen_name
            blackListManager?.setUser(it)
        }
    }

    /**
     * Shows the empty view and hides the adapter's no-more footer; clearMessages below hides the
     * empty view again.
     */
    override fun reloadMessages() {
        emptyView?.visibility = View.VISIBLE
        adapter?.hideNoMore()
    }

    override fun clearMessages() {
        emptyView?.visibility = View.GONE
    }

    /**
     * Replaces the whole list with a fresh load. A null list leaves everything as it is, while an
     * empty one shows the empty view.
     */
    override fun appendMessages(messages: MutableList<ChatMsgBean>?) {
        if (null == messages) return
        this.messages.clear()
        this.messages.addAll(messages)
        val isEmpty = this.messages.isEmpty()
        if (!isEmpty){
            recyclerView?.scrollToPosition(0)
        }
        // The adapter refresh is posted to the RecyclerView's queue, so it runs after this method
        // returns and after the scroll request above.
        recyclerView?.post{
            adapter?.notifyDataSetChanged()
        }
        if (this.messages.isEmpty()) {
            reloadMessages()
        } else {
            clearMessages()
        }
        // Exposure reports exist only for type-1 chat users, the only case where onCreate builds
        // exposeHelper.
        if (chatUser?.type == 1)
            exposeHelper?.scheduleReport()
    }

    /**
     * Adds an older page at the end of the list. Any of the page's items already present are
     * removed first, so the page's copies replace them without duplicates. Example: 20 messages
     * with none shared and a page of 10 give oldLastIndex 19 and a scroll to position 20, the
     * page's first item.
     */
    override fun prependMessages(messages: MutableList<ChatMsgBean>?) {
        if (messages == null) return
        this.messages.removeAll(messages)
        val oldLastIndex = this.messages.size - 1
        this.messages.addAll(messages)
        adapter?.notifyDataSetChanged()
        recyclerView?.scrollToPosition(oldLastIndex + 1)
    }

    /**
     * Called when there is no more history. Pull-to-refresh is turned off, and the no-more footer
     * shows unless the empty view is visible.
     */
    override fun scrollToBottom() {
        refreshLayout?.isEnabled = false
        emptyView?.let {
            if (it.visibility != View.VISIBLE)
                adapter?.showNoMore()
        }
    }

    override fun setLoading(loading: Boolean) {
        refreshLayout?.isRefreshing = loading
    }

    /**
     * Adds newer messages at index 0, the bottom of the reversed list. Entries already shown are
     * first dropped from the incoming list, which changes the caller's list. If the list cannot
     * scroll in the checked direction, it snaps to item 0.
     */
    override fun setMessages(messages: MutableList<ChatMsgBean>?) {
        if (null == messages || messages.size == 0) return

        messages.removeAll(this.messages)
        this.messages.addAll(0, messages)
        adapter?.notifyDataSetChanged()

        val isFullScreen = recyclerView?.canScrollVertically(0) ?: false
        if (!isFullScreen) {
            layoutManager?.scrollToPositionWithOffset(0, 0)
        }
        clearMessages()
    }

    /**
     * Removes msg and notifies the adapter. An absent msg removes nothing, but the empty-list and
     * scroll handling below still runs.
     */
    override fun sendMessage(msg: ChatMsgBean?) {
        if (msg == null) return

        val index = messages.indexOf(msg)
        // Captured before the removal, so the snap to item 0 reflects the position before the
        // layout shifted.
        val atTopBefore = recyclerView?.canScrollVertically(0) == false
        if (index != -1) {
            messages.removeAt(index)
            // ChatEventReceiver.onDeleteChatMsg receives this post and finds the message already
            // gone.
            EventBus.getDefault().post(msg)
            adapter?.notifyItemRemoved(index)
            adapter?.notifyDataSetChanged()
        }
        if (messages.size == 0) {
            val isSelfType = chatUser?.let { it.type == 1 } ?: false
            // When the list empties and the chat user is not type 1, a single remaining adapter
            // item clears shouldSaveConversation. saveConversation then writes nothing unless a
            // stored conversation exists, and a stored one is deleted.
            if (adapter?.itemCount == 1 && !isSelfType) shouldSaveConversation =
                false
            this.reloadMessages()
        } else if (atTopBefore) {
            layoutManager?.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Returns the adapter's first data item, or null when the adapter or its list is missing or
     * empty.
     */
    override fun getLastMessage(): ChatMsgBean? {
        adapter?.let { adapter ->
            return adapter.dataList?.takeIf { it.size > 0 }?.get(0)
        }
        return null
    }

    /**
     * Puts a new message at index 0, which the reversed layout draws at the bottom. The empty view
     * is hidden first when the list was empty, and the view always snaps to the new item.
     */
    override fun addMessage(msg: ChatMsgBean?) {
        if (msg == null) return

        if (messages.size == 0) {
            clearMessages()
        }
        messages.add(0, msg)
        adapter?.notifyDataSetChanged()
        layoutManager?.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Places msg by create_time in the newest-first list, at the first index whose time is at or
     * before msg's. Example: times [50, 40, 30] and msg at 35 give index 2 and [50, 40, 35, 30].
     * An existing equal entry, and then one more duplicate, are removed first.
     */
    override fun insertMessage(msg: ChatMsgBean?) {
        if (msg == null) return

        val oldIndex = messages.indexOf(msg)
        //按创建时间找到插入位置，找不到时插到最前
        var insertIndex = 0
        for (i in 0 until messages.size) {
            if (messages[i].create_time.toLong() <= msg.create_time.toLong()) {
                insertIndex = i
                break
            }
        }
        val atTopBefore = recyclerView?.canScrollVertically(0) == false
        if (oldIndex != -1) {
            messages.removeAt(oldIndex)
            // Removing an element before the target shifts later elements left, so the index
            // follows. Example: [50, M at 45, 40, 30] with msg equal to M at 35 finds index 3,
            // removes M at 1 and inserts at 2, giving [50, 40, 35, 30].
            if (oldIndex < insertIndex) insertIndex--
        }
        val duplicateIndex = messages.indexOf(msg)
        if (duplicateIndex != -1) {
            messages.removeAt(duplicateIndex)
            if (duplicateIndex < insertIndex) insertIndex--
        }
        messages.add(insertIndex, msg)
        adapter?.notifyDataSetChanged()
        if (atTopBefore) {
            layoutManager?.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Notifies the adapter only when msg was actually in the list.
     */
    override fun removeMessage(msg: ChatMsgBean?) {
        if (msg == null || !messages.remove(msg)) return
        adapter?.notifyDataSetChanged()
    }

    /**
     * Copies message_id and status from msg into the list's own equal entry, so that object keeps
     * its place in the list.
     */
    override fun updateMessage(msg: ChatMsgBean?) {
        if (msg == null) return

        val iterator = messages.iterator()
        val atTopBefore = recyclerView?.canScrollVertically(0) == false
        //更新第一条相同的消息，再出现的相同消息则移除
        var isFirstMatch = true
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item != msg) continue
            if (!isFirstMatch) {
                iterator.remove()
                // At most one later duplicate is removed per call, because the loop stops after
                // removing it.
                break
            }
            item.message_id = msg.message_id
            item.status = msg.status
            isFirstMatch = false
        }
        adapter?.notifyDataSetChanged()
        if (atTopBefore) {
            layoutManager?.scrollToPositionWithOffset(0, 0)
        }
    }

    /**
     * Every finish path, including the early exits in onCreate and initData, runs saveConversation
     * first.
     */
    override fun finish() {
        saveConversation()
        super.finish()
    }

    private fun findViews() {
        refreshLayout = findViewById(R.id.refreshLayout)
        emojiLayout = findViewById(R.id.rl_emoji_parent)
        recyclerView = findViewById(R.id.rv_chat_msg)
        emptyView = findViewById(R.id.empty_view)
        titleView = findViewById(R.id.tv_toolbar_title)
    }

    override fun onClick(v: View) {
        if (RapidActionGuard.isRapidTap()) return
        if (v.id == R.id.btn_back) {
            finish()
        } else if (v.id == R.id.btn_toolbar_right_navi) {
            showMoreMenu(v)
        }
    }

    /**
     * Writes or removes the stored conversation for chatUid and posts a ConversationState
     * describing it. Nothing happens when no presenter exists, when there is neither a stored
     * conversation nor a reason to save, or when the device is offline and isSkipAllowed is false.
     */
    private fun saveConversation() {
        if (presenter == null) return

        val conversation =
            CommunityDatabase.getInstance().getConversationByUid(chatUid)
        if (hasFailedSentMessage()) { /*有发送失败的消息时需要保存会话*/
            shouldSaveConversation = true
        }
        if (null == conversation && !shouldSaveConversation) return

        val isNetworkAvailable = NetworkUtils.isNetworkAvailable(this)
        val isSkipAllowed =
            AccountLoginHelper.isSkipAllowed()
        if (!isNetworkAvailable && !isSkipAllowed) return

        // conversationState.muted works as the delete flag for the write below, and it is also set
        // after an update, before the state is posted.
        val conversationState = ConversationState()
        var conversationBean: ConversationBean? = conversation
        if (null == conversationBean) {
            conversationBean = ConversationBean()
        }
        // Item 0 is the newest message, so it becomes the summary; an empty chat instead marks the
        // conversation for deletion.
        if (messages.size > 0) {
            val bean = messages[0]
            conversationBean.last_message = bean
            conversationBean.last_message_time = bean.create_time
            conversationBean.message_id = bean.localId
        } else {
            conversationBean.last_message = null
            conversationState.muted = true
        }
        conversationBean.unread_count = 0
        conversationBean.uidChatWith = chatUid
        conversationBean.user = chatUser
        conversationBean.setIsUnfollowConversation(isFromUnfollow)

        // The unfollow flag is written up to three times and the last write wins: first from the
        // intent, then from the follow state (followed or type 1 gives false), then forced to
        // false by shouldSaveConversation. Example: an unfollowed non-type-1 user opened normally
        // still ends false, because initData set shouldSaveConversation.
        chatUser?.let {
            val isMutual = FollowStateMapper.isFollowed(it.friendship_status) || it.type == 1
            conversationBean.setIsUnfollowConversation(!(isMutual))
        }
        if (shouldSaveConversation) {
            conversationBean.setIsUnfollowConversation(false)
        }

        try {
            // An empty chat is deleted. Otherwise a chat with any status-2 message, whatever its
            // flow_type, goes through saveConversation, and one without goes through
            // updateConversation.
            if (conversationState.muted) {
                CommunityDatabase.getInstance().deleteConversation(conversationBean)
            } else {
                if (!hasFailedMessage()) {
                    CommunityDatabase.getInstance().updateConversation(conversationBean)
                    conversationState.muted = true
                } else {
                    CommunityDatabase.getInstance().saveConversation(conversationBean)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        conversationState.conversation = conversationBean
        conversationState.setPinned(presenter?.isHasMore() ?: false)
        EventBus.getDefault().post(conversationState)
    }

    /**
     * True when any message with flow_type 0 has status 2; this is what forces
     * shouldSaveConversation.
     */
    private fun hasFailedSentMessage(): Boolean {
        if (messages.isEmpty()) return false

        messages.forEach { bean ->
            if (bean.flow_type == 0 && null != bean.status && bean.status == 2) {
                return true
            }
        }
        return false
    }

    /**
     * Like hasFailedSentMessage but ignores flow_type, so any status-2 message counts; it decides
     * between save and update.
     */
    private fun hasFailedMessage(): Boolean {
        if (messages.isEmpty()) return false

        messages.forEach { bean ->
            if (null != bean.status && bean.status == 2) {
                return true
            }
        }
        return false
    }

    /**
     * Internal so FeedShareCallback can close the dialog when the share feed load returns.
     */
    internal fun dismissWaitingDialog() {
        if (waitingDialog?.isShowing == true) {
            waitingDialog?.dismiss()
        }
    }

    /**
     * Needs emojiLayout from findViews; the fragment is registered under its class simple name.
     */
    private fun initEmojiView() {
        val fragment =
            EmojiActionBarFragment.newInstance(emojiLayout, "", "", 1000)
        emojiFragment = fragment
        this.addFragment(R.id.fl_emoji_view, fragment, EmojiActionBarFragment::class.java.simpleName)
    }

    /**
     * Built only from onCreate for type-1 chat users, after initView; recyclerView must be
     * non-null here.
     */
    private fun initExposeHelper() {
        exposeHelper = object : RecyclerViewExposureHelper<ChatMsgBean, BaseBean>(recyclerView!!) {
            override fun getItems(): MutableList<ChatMsgBean> = messages

            override fun getItem(position: Int): ChatMsgBean? = null

            override fun createStatistic(
                position: Int,
                item: ChatMsgBean
            ): BaseBean {
                val bean = StatisticsChatMsgBean()
                bean.scheme = item.scheme ?: ""
                // A missing scheme is reported as an empty string, and a missing message_id as
                // "0".
                bean.message_id = item.message_id?.toString() ?: "0"
                return bean
            }

            // Batches go to conversation/expose through StatisticsManager, which onPause flushes.
            override fun onReport(item: List<BaseBean>) {
                StatisticsManager.getInstance().reportBatch("conversation/expose", item)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener(this)
        findViewById<View>(R.id.btn_toolbar_right_navi).setOnClickListener(this)

        emojiFragment?.setSubmitListener(object : EmojiActionBarFragment.OnSubmitListener {

            override fun onSubmit(filterContent: String, resource: Uri?, sticker: ImageEmoticonBean?) {
                // Trims every char up to the space code point, which covers ASCII whitespace and
                // control chars; an all-blank entry becomes empty, and ChatLoginContinuation then
                // only clears the input.
                val content = filterContent.trim { it <= ' ' }
                FeedEventReporter.reportLetterSendConfirm(chatUser?.uid ?: -1L, chatUser?.screen_name)
                // The send goes through a ChatLoginContinuation so that login comes first when
                // needed; the trimmed text is captured when submitted.
                ContinueActionAfterLoginHelper.getInstance().action(this@PrivateChatActivity, ChatLoginContinuation(this@PrivateChatActivity, content))
            }
        })
        refreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                FeedEventReporter.refreshFeedTraceId(this@PrivateChatActivity.hashCode(), "0.0")
                if (NetworkUtils.isNetworkAvailable(this@PrivateChatActivity)) {
                    // A pull loads older history through the presenter. When offline, the spinner
                    // is stopped here because no load will end it.
                    presenter?.loadMessages(false)
                } else {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                    refreshLayout?.isRefreshing = false
                }
            }

        })
        // Touches on the list close the emoji board. UP and MOVE are consumed only when
        // handleBackPressed reports it handled them. DOWN goes to the list first and reaches the
        // emoji fragment only if the list did not handle it.
        recyclerView?.setOnTouchListener { v, event ->
            when (MotionEventCompat.getActionMasked(event)) {
                MotionEvent.ACTION_UP -> emojiFragment?.handleBackPressed() == true
                MotionEvent.ACTION_MOVE -> emojiFragment?.handleBackPressed() == true
                MotionEvent.ACTION_DOWN -> {
                    val result = v.onTouchEvent(event)
                    if (!result) {
                        result || emojiFragment?.handleBackPressed() == true
                    } else result
                }
                else -> false
            }
        }
        // Keeps the bottom of the list stable as it resizes, for example when the keyboard opens.
        // The first layout (oldBottom 0) snaps to item 0. Shrinking from bottom 1800 to 1200
        // scrolls by 600. Growing back scrolls by -600, but only while the list can still scroll.
        recyclerView?.addOnLayoutChangeListener { view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft, oldTop, oldRight, oldBottom ->
            if (layoutManager != null && oldBottom == 0) {
                layoutManager?.scrollToPositionWithOffset(0, 0)
            } else if (bottom < oldBottom) {
                recyclerView?.scrollBy(0, oldBottom - bottom)
            } else {
                recyclerView?.let { r ->
                    if (r.canScrollVertically(0)) {
                        r.scrollBy(0, oldBottom - bottom)
                    }
                }
            }
        }
        adapter?.setMessageListener(object : ChatMsgAdapter.MessageListener {

            // Gives the adapter the on-screen rectangle of the emoji area, or null when findViews
            // did not find it.
            override fun getAnchorRect(): Rect? {
                val layout = emojiLayout
                if (layout != null) {
                    val rect = Rect()
                    layout.getGlobalVisibleRect(rect)
                    return rect
                }
                return null
            }

            // showResendDialog stores the message in pendingMessage for the dialog's confirm
            // button.
            override fun onSendFailClick(position: Int) {
                if (position < messages.size) {
                    showResendDialog(messages[position])
                }
            }

            override fun onAvatarClick(position: Int) {
                val bean = messages[position]
                emojiFragment?.handleBackPressed()
                UserHelper.startUserMainActivity(
                    this@PrivateChatActivity,
                    bean.sender_id.toLong()
                )
            }

            // Empty schemes are ignored. Other schemes get community type 8 appended by
            // CommunityUriUtil and are dispatched, and any dispatch error is only logged.
            override fun onSeeDetailClick(position: Int, scheme: String, bean: ChatMsgBean) {
                if (TextUtils.isEmpty(scheme)) return

                val script = CommunityUriUtil.appendCommunityTypeToUrl(
                    scheme,
                    8
                )
                try {
                    CommandDispatcher.handleCommandUrl(this@PrivateChatActivity, script)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Each tap creates a new FeedPresenter and stores it in shareHelper, so the waiting
            // dialog's back key can reach it. FeedShareCallback then closes the dialog and opens
            // the share sheet. An empty feedId does nothing.
            override fun onShareHotClick(position: Int, scheme: String, feedId: String) {
                if (!TextUtils.isEmpty(feedId)) {
                    showWaitingDialog()
                    shareHelper = FeedPresenter()
                    shareHelper?.loadFeedDetail(
                        feedId,
                        FeedShareCallback(this@PrivateChatActivity)
                    )
                }
            }

            override fun onDeleteClick(position: Int) {
                if (position < messages.size) {
                    showDeleteDialog(messages[position])
                }
            }
        })
        // Opening the emoji board closes any adapter popup; hiding it does nothing.
        emojiFragment?.setEmojiBoardListener(object : EmojiActionBarFragment.EmojiBoardListener {
            override fun onBoardShow() {
                adapter?.dismissPopup()
            }

            override fun onBoardHide() {
            }

        })
    }

    /**
     * The dialog is built once and reused, and its confirm handler reads pendingMessage when
     * tapped, so each show acts on the latest bean. A status-0 message is deleted even when
     * offline; any other status needs the network, and offline the pending message is dropped with
     * a toast.
     */
    private fun showDeleteDialog(bean: ChatMsgBean?) {
        if (null == bean) return

        this.pendingMessage = bean
        if (null == deleteDialog) {
            deleteDialog =
                CommonAlertDialog.Builder(this).setMessage(R.string.conversation_delete_msg_dialog_tips)
                    .setPositiveButton(
                        R.string.sure,
                        { _, _ ->
                            deleteDialog?.dismiss()
                            if (pendingMessage?.status == 0 || NetworkUtils.isNetworkAvailable(
                                    BaseApplication.getApplication()
                                )
                            ) {
                                presenter?.deleteMessage(pendingMessage)
                            } else {
                                ToastUtil.showResToast(R.string.feedback_error_network)
                                pendingMessage = null
                            }
                        })
                    .setNegativeButton(R.string.meitu_cancel, { _, _ ->
                        deleteDialog?.dismiss()
                        pendingMessage = null
                    })
                    .setCanceledOnTouchOutside(false)
                    .createWithStyle(2)
        }
        deleteDialog?.show()
    }

    /**
     * Chooses the menu by in_blacklist == 1. Removing from the blacklist needs a logged-in
     * account; otherwise login is started instead and the item still counts as handled. Every item
     * returns true.
     */
    private fun showMoreMenu(anchor: View) {
        var isInBlackList = false
        chatUser?.let { isInBlackList = it.in_blacklist == 1 }

        val menu = PopupMenu(this, anchor)
        val inflater = menu.menuInflater
        inflater.inflate(
            if (isInBlackList) R.menu.menu_private_chat_more_in_blacklist else R.menu.menu_private_chat_more,
            menu.menu
        )
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.add_to_black_list -> {
                    blackListManager?.showDialog(this@PrivateChatActivity)
                }
                R.id.remove_from_black_list -> {
                    if (!AccountLoginHelper.isSkipAllowed()) {
                        //还没有登录
                        AccountLoginHelper.loginWithDefaultTag(
                            this@PrivateChatActivity,
                            7
                        )
                        return@setOnMenuItemClickListener true
                    }
                    blackListManager?.removeFromBlacklist()
                }
                R.id.cancel -> menu.dismiss()
            }
            true
        }
        PopupMenuHelper.show3(menu)
    }

    /**
     * Uses the same reuse pattern as showDeleteDialog, with pendingMessage read on confirm. A
     * resend reports a send confirm and always needs the network. Unlike the delete dialog, an
     * outside touch cancels this one and leaves pendingMessage set until the next show replaces
     * it.
     */
    private fun showResendDialog(bean: ChatMsgBean?) {
        if (bean == null) return

        pendingMessage = bean
        if (resendDialog == null) {
            resendDialog = CommonAlertDialog.Builder(this)
                .setMessage(R.string.conversation_resend_dialog_tips)
                .setPositiveButton(R.string.sure) { _, _ ->
                    resendDialog?.dismiss()
                    FeedEventReporter.reportLetterSendConfirm(chatUser?.uid ?: -1L, chatUser?.screen_name)
                    if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                        presenter?.resendMessage(pendingMessage)
                    } else {
                        ToastUtil.showResToast(R.string.feedback_error_network)
                        pendingMessage = null
                    }
                }.setNegativeButton(R.string.meitu_cancel) { _, _ ->
                    pendingMessage = null
                    resendDialog?.dismiss()
                }.setCanceledOnTouchOutside(true)
                .createWithStyle(2)

        }
        resendDialog?.show()
    }

    /**
     * Built once. Pressing back while it shows cancels it, logging any cancel error, and calls
     * setDetailCallback(null) on shareHelper. The listener returns false, so the dialog's own key
     * handling still runs.
     */
    private fun showWaitingDialog() {
        if (waitingDialog == null) {
            waitingDialog = WaitingDialog(this)
            waitingDialog?.setCanceledOnTouchOutside(false)
            waitingDialog?.setCancelable(true)
            waitingDialog?.setOnCancelListener {
            }
            waitingDialog?.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK && waitingDialog?.isShowing == true) {
                    try {
                        waitingDialog?.cancel()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    shareHelper?.setDetailCallback(null)
                }
                false
            }
        }
        waitingDialog?.show()
    }

    /**
     * Runs from onCreate and again after each login event. Chatting with oneself ends the screen
     * with a toast; that check is skipped while chatUser is null. The adapter is bound, and a
     * fresh presenter and BlacklistManager replace earlier ones.
     */
    private fun initData() {
        if (this.chatUser != null && chatUser?.uid == AccountLoginHelper.getCurrentUid()) {
            ToastUtil.showResToast(R.string.community_private_chat_self)
            finish()
            return
        }
        // Only ever sets the flag to true, so an earlier true value stays when the screen was
        // opened from unfollow.
        if (!isFromUnfollow) shouldSaveConversation = true

        this.chatUser?.let { adapter?.setHeAvatarUrl(it.avatar_url) }
        adapter?.setMeAvatarUrl(currentUser?.avatar_url)

        // The adapter comes from initView. The previous presenter is released below because
        // onLogin calls initData again.
        recyclerView?.setAdapter(adapter)
        // With no user known yet (a uid the database lacks), the presenter gets the uid's user and loads it from the server.
        presenter?.release()
        presenter = PrivateChatPresenter(
                this, chatUid,
                chatUser ?: UserBean().apply { uid = chatUid }
            )
        presenter?.startLoading()
        val manager = BlacklistManager(chatUid)
        this.blackListManager = manager
        chatUser?.let { manager.setUser(it) }

    }

    /**
     * Creates the emoji fragment, the reversed layout manager and the adapter, all of which
     * initData and bindListeners rely on.
     */
    private fun initView() {
        findViewById<View>(R.id.btn_toolbar_right_navi).visibility = View.VISIBLE
        (findViewById<View>(R.id.btn_toolbar_right_navi) as ImageButton).setImageResource(R.drawable.community_more_black_bg)
        if (chatUser != null) {
            titleView?.text = chatUser?.screen_name
        }
        initEmojiView()
        //默认自动滚动到底部，先实例化后设置属性
        layoutManager = LinearLayoutManager(this)
        layoutManager?.let {
            // With both flags set, index 0 is laid out at the bottom and the list fills upward
            // from there.
            it.stackFromEnd = true
            it.reverseLayout = true
        }
        recyclerView?.setLayoutManager(layoutManager)
        adapter = ChatMsgAdapter(this, messages)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils2.setFullScreenLayout(this)
        intent?.let {
            // A passed user wins over a uid, because its uid replaces chatUid. With only a uid,
            // the user comes from CommunityDatabase and may still be null.
            isFromUnfollow = it.getBooleanExtra("EXTRA_IS_FROM_UNFOLLOW", false)
            chatUser = it.getSerializableExtra("EXTRA_USER_CHAT_WITH") as? UserBean
            chatUid = it.getLongExtra("EXTRA_UID_CHAT_WITH", -1)
            val isRedirectScript: Boolean = it.getBooleanExtra("EXTRA_IS_REDIRECT_SCRIPT", false)
            currentUser = AccountLoginHelper.getCurrentUserBean()
            // With neither extra there is no one to chat with. finish runs saveConversation, which
            // returns at once because no presenter exists yet.
            if (chatUser == null && chatUid == -1L) {
                finish()
                return
            }
            chatUser?.let { u -> chatUid = u.uid }
            if (chatUser == null) {
                chatUser = CommunityDatabase.getInstance().getUserByUid(chatUid)
            }
            // Posted sticky so that a subscriber registering later still receives it.
            if(isRedirectScript){
                EventBus.getDefault().postSticky(ScriptRedirectEvent())
            }
        }

        setContentView(R.layout.community_activity_private_chat)
        WindowInsetsUtils.setToolbarSpace(findViewById<ViewGroup>(R.id.top_bar))
        // The order matters: findViews looks up the views, initView creates the adapter and emoji
        // fragment, initData binds the adapter and starts the presenter, and bindListeners
        // attaches to all of them.
        findViews()
        initView()
        initData()
        bindListeners()
        val manager = BlacklistManager(chatUid)
        this.blackListManager = manager
        chatUser?.let { manager.setUser(it) }
        // Registered after initData, so login, follow and delete events can only arrive once the
        // presenter exists.
        EventBus.getDefault().register(eventReceiver)
        if (chatUser?.type == 1) {
            initExposeHelper()
        }

        val lifecycle = this.lifecycle
        // The page statistics observer and AutoRefreshHelper follow this activity's lifecycle, and
        // AutoRefreshHelper uses the same hashCode key as the trace id refreshed on pull.
        PageStatisticsObserver.observe(lifecycle, "lettering_page") {
            this@PrivateChatActivity
        }
        AutoRefreshHelper.create(hashCode(), lifecycle)

    }

    /**
     * Unregisters the event receiver, releases the presenter and closes any waiting dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(eventReceiver)
        presenter?.release()
        dismissWaitingDialog()
    }

    /**
     * Lets the emoji fragment handle back once its edit field exists, then flushes pending
     * statistics.
     */
    override fun onPause() {
        super.onPause()
        val et = emojiFragment?.view?.findViewById<EmojiEditText>(R.id.editEmojiContent)
        if (null != et) {
            emojiFragment?.handleBackPressed()
        }
        StatisticsManager.getInstance().flush()
    }

    override fun onResume() {
        super.onResume()
        // Runs the same back handling as onPause and keeps the field from raising the soft
        // keyboard on focus.
        val et = emojiFragment?.view?.findViewById<EmojiEditText>(R.id.editEmojiContent)
        if (null != et) {
            emojiFragment?.handleBackPressed()
            emojiFragment?.view?.findViewById<EmojiEditText>(R.id.editEmojiContent)?.setShowSoftInputOnFocus(
                false
            )
        }

        // With no logged-in user from onCreate, onLogin or the last resume, nothing below runs.
        if (currentUser == null) return
        adapter?.dismissPopup()
        // The first resume follows onCreate's own load, so polling and the avatar refresh start
        // from the second resume.
        if (!firstResume) {
            presenter?.resumePolling()
            //登录账号可能已经变化
            val newUser = AccountLoginHelper.getCurrentUserBean()
            // Only an avatar change of the current account triggers a redraw. currentUser is then
            // replaced even when newUser is null, which stops later resumes at the check above.
            if (null != newUser && null != currentUser) {
                if (newUser.avatar_url != currentUser?.avatar_url) {
                    adapter?.let {
                        it.setMeAvatarUrl(newUser.avatar_url)
                        it.notifyDataSetChanged()
                    }
                }
            }
            currentUser = newUser
        }
        firstResume = false
    }
}
