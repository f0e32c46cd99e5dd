/*
 * Shows a list of private-chat conversations in one of two modes chosen by an intent extra: the
 * main list (pageType 0) or the list of conversations with people the user does not follow
 * (pageType 1). onCreate reads the mode, registers the event listener and builds the views,
 * adapter and presenter. The presenter answers through the ConversationView methods, which change
 * the shared conversations list in place and then notify the adapter. EventBus events merge live
 * updates into that list; on the main page, unfollowed conversations collapse into one aggregate
 * row whose conversation_id is -1. When the unfollow page finishes, it posts a ChatState so the
 * main page can refresh or drop that aggregate row.
 */
package com.renvozo.mtcommunity.privatechat.activity

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.PlaceHolderView
import app.chat.ConversationAdapter
import app.database.CommunityDatabase
import app.model.ChatState
import app.model.ConversationState
import app.net.params.ScrollToTopHelper
import com.renvozo.community.album.util.StatusBarUtils
import app.window.WindowInsetsUtils
import analytics.report.StatisticsManager
import chat.ConversationView
import clickutil.RapidActionGuard
import toast.ToastUtil
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.event.CountEvent
import com.renvozo.library.analytics.annotation.TeemoPageIgnore
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.ConversationBean
import com.renvozo.mtcommunity.common.bean.SearchUserBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import display.DensityUtils
import utils.NetworkUtils

/**
 * Acts as the presenter's ConversationView and handles clicks on the back button and the right
 * toolbar button.
 */
@TeemoPageIgnore
class ConversationActivity : CommunityBaseActivity(), ConversationView, View.OnClickListener {

    private var titleView: TextView? = null
    private var recyclerView: LoadMoreRecyclerView? = null
    private var adapter: ConversationAdapter? = null
    /**
     * The adapter is built around this same list instance, so every update mutates it in place and
     * then notifies the adapter rather than assigning a new list.
     */
    private var conversations: MutableList<ConversationBean>? = null
    private var refreshLayout: PullToRefreshLayout? = null
    private var presenter: ConversationPresenter? = null
    private var unfollowHintView: View? = null
    private var deleteDialog: CommonAlertDialog? = null
    /**
     * Set by a long press and read when the delete dialog is confirmed; cleared on cancel and in
     * onConversationUpdated.
     */
    private var selectedConversation: ConversationBean? = null
    /**
     * Read from EXTRA_TYPE_CONVERSATION, defaulting to 0; only the values 0 and 1 have branches in
     * this class.
     */
    private var pageType: Int = 0
    private var placeHolderView: PlaceHolderView?= null

    /**
     * Lets the first onResume skip the reload, because initRecyclerView has already started a
     * local load.
     */
    private var firstResume = true

    /**
     * Gates the aggregate row and unread reloads. It is false between onPause and onResume. Not
     * named isResumed: under Activity.isResumed's name the event listener's reads of it failed
     * with IllegalAccessError.
     */
    private var pageResumed = true

    /**
     * Registered in onCreate and unregistered in onDestroy; on the unfollow page it is also
     * unregistered in postUnfollowState.
     */
    private val eventListener = ConversationEventListener()

    private val comparator: Comparator<ConversationBean> = Comparator { t1, t2 -> compareConversations(t1, t2) }

    companion object {
        /**
         * Request code checked in onActivityResult.
         */
        private val REQUEST_SELECT_FRIEND = 1

        /**
         * Exposes the extra name so a row click can open this activity in unfollow mode.
         */
        fun key(): String {
            return EXTRA_TYPE_CONVERSATION
        }

        private val EXTRA_TYPE_CONVERSATION = "EXTRA_TYPE_CONVERSATION"
    }

    /**
     * Runs only on the unfollow page. The listener is unregistered before posting, so the
     * ChatState reaches other subscribers, such as a main-list instance.
     */
    private fun postUnfollowState() {
        if (pageType != 0) {
            if (pageType == 1) {
                //发送未关注对话信息
                EventBus.getDefault().unregister(eventListener)
                val chatState = ChatState()
                // enabled is true when this page ends with no rows; the main page then removes its
                // aggregate row, and otherwise resets the row's unread count to 0.
                chatState.enabled = conversations == null || conversations!!.size == 0
                chatState.count = 0
                EventBus.getDefault().post(chatState)
            }
        }
    }

    /**
     * Needs initViews to have run, and pageType to be set, because it dereferences the views and
     * the presenter takes the page type. The list is created before the adapter so both share one
     * instance.
     */
    private fun initRecyclerView() {
        // 设置占位区域
        val placeContainer = findViewById<ViewStub>(R.id.vs_place_holder)
        placeHolderView = PlaceHolderView.Builder()
            .setViewStub(placeContainer)
            .addNoNetworkState()
            .addEmptyState(R.string.conversation_empty_hint,R.drawable.community_icon_no_data_default)
            .build()

        conversations = ArrayList()
        updateTitleForPageType()
        val llm = LinearLayoutManager(this)
        recyclerView!!.layoutManager = llm
        adapter = ConversationAdapter(this, conversations)
        adapter!!.setRecyclerView(recyclerView!!)
        recyclerView!!.addItemDecoration(ConversationDividerDecoration(adapter!!))
        recyclerView!!.adapter = adapter
        recyclerView!!.setLoadMoreLayoutBackgroundRes(R.color.color_f7f7f7)
        presenter = ConversationPresenter(this, pageType)
        refreshLayout!!.showRefreshing()
        presenter!!.startLocalLoad()
        ScrollToTopHelper.create().bind(findViewById(R.id.top_bar), recyclerView)
    }

    /**
     * The main page shows the add-chat button. The unfollow page hides that button and shows the
     * hint view instead.
     */
    private fun updateTitleForPageType() {
        if (pageType == 0) {
            titleView!!.setText(R.string.private_chat)
            findViewById<View>(R.id.btn_toolbar_right_navi).visibility = View.VISIBLE
            val btn = findViewById<ImageButton>(R.id.btn_toolbar_right_navi)
            btn.setImageResource(R.drawable.community_chat_add_chat_selector)
        } else if (pageType == 1) {
            titleView!!.setText(R.string.chat_unfollow_people)
            findViewById<View>(R.id.btn_toolbar_right_navi).visibility = View.GONE
            unfollowHintView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Orders rows newest first: if lhs has create_time 100 and rhs has 200, the result is
     * 200.compareTo(100), which is positive, so rhs comes first. A row with no last_message
     * compares as equal to any other row.
     */
    private fun compareConversations(lhs: ConversationBean, rhs: ConversationBean): Int {
        if (lhs === rhs) return 0
        val lm1 = lhs.last_message
        val lm2 = rhs.last_message
        return if (lm1 == null || lm2 == null) {
            0
        } else lm2.create_time!!.compareTo(lm1.create_time!!)
        // 按时间倒序
    }

    /**
     * Expects adapter, refreshLayout and recyclerView to be set already by initViews and
     * initRecyclerView.
     */
    private fun bindListeners() {
        findViewById<View>(R.id.btn_back).setOnClickListener(this)
        findViewById<View>(R.id.btn_toolbar_right_navi).setOnClickListener(this)
        adapter!!.setListener(object : ConversationAdapter.ConversationListener {

            override fun onItemClick(pos: Int) {
                // The position can fall outside the list, so out-of-range values are dropped
                // before indexing.
                if (pos >= conversations!!.size || pos < 0)
                    return
                // The tracked list position is 1-based: row 0 is reported as "1".
                PageTracker.getInstance().setOutSegments("list", (pos + 1).toString())
                val bean = conversations!![pos]
                // A row with a user and a real id opens the chat, flagged as unfollowed when this
                // is the unfollow page. The aggregate row (id -1) instead opens another instance
                // of this activity in unfollow mode.
                if (bean.user != null && bean.conversation_id != -1L) {
                    val intent = PrivateChatActivity.createIntentWithUser(this@ConversationActivity, bean.user!!, pageType == 1)
                    startActivity(intent)
                } else {
                    val intent = Intent(this@ConversationActivity, ConversationActivity::class.java)
                    intent.putExtra(key(), 1)
                    startActivity(intent)
                }
            }

            override fun onItemLongClick(pos: Int) {
                if (pos >= conversations!!.size || pos < 0)
                    return
                selectedConversation = conversations!![pos]
                showDeleteDialog()
            }

            override fun onAvatarClick(pos: Int) {
                if (pos >= conversations!!.size || pos < 0)
                    return
                PageTracker.getInstance().setOutSegments("list", (pos + 1).toString())
                val bean = conversations!![pos]
                // Avatar taps on the aggregate row, or on a row without a user, do nothing.
                if (bean.user != null && bean.conversation_id != -1L) {
                    val id = bean.uidChatWith
                    if (id != null) {
                        UserHelper.startUserMainActivity(this@ConversationActivity, id)
                    }
                }
            }
        })

        // Pull-to-refresh uses trace value "0.0" and load-more uses "1.0". When offline, a refresh
        // falls back to the local load and stops the spinner itself.
        refreshLayout!!.setOnPullToRefresh {
            FeedEventReporter.refreshFeedTraceId(this@ConversationActivity.hashCode(), "0.0")
            if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                recyclerView?.resetLoadMore() // 清除之前加载更多失败的错误信息
                presenter!!.loadOnline(true)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
                presenter!!.startLocalLoad()
                refreshLayout!!.setRefreshing(false)
            }
        }
        // When offline, the loading state is reset so the footer can trigger another attempt
        // later.
        recyclerView!!.setLoadMoreListener {
            FeedEventReporter.refreshFeedTraceId(this@ConversationActivity.hashCode(), "1.0")
            if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                presenter!!.loadOnline(false)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
                recyclerView!!.resetLoadingState()
            }
        }
    }

    /**
     * The dialog is built once and reused. Its confirm handler reads selectedConversation when
     * clicked, so it acts on the row pressed most recently.
     */
    private fun showDeleteDialog() {
        if (selectedConversation == null) {
            return
        }

        if (deleteDialog == null) {
            deleteDialog = CommonAlertDialog.Builder(this)
                    .setMessage(R.string.conversation_delete_dialog_tips)
                    .setPositiveButton(R.string.sure) { _, _ ->
                        deleteDialog!!.dismiss()
                        presenter!!.requestConversation(selectedConversation)
                    }
                    .setNegativeButton(R.string.meitu_cancel) { _, _ ->
                        selectedConversation = null
                        deleteDialog!!.dismiss()
                    }
                    .setCanceledOnTouchOutside(false)
                    .createWithStyle(2)
        }
        deleteDialog!!.show()
    }

    /**
     * Draws a 1dp line under each visible row except the last adapter item, starting 15dp in from
     * the left padding. getItemOffsets adds no space, and onDrawOver paints above the children, so
     * each line overlays the top of the next row. With 3 items, lines appear under positions 0 and
     * 1 only.
     */
    class ConversationDividerDecoration(private val adapter: RecyclerView.Adapter<*>) : RecyclerView.ItemDecoration() {
        private val paint = Paint()
        private val inset = DensityUtils.dipToPx(15f)
        private val dividerHeight = DensityUtils.dipToPx(1f)
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
        }

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDrawOver(c, parent, state)
            val left = parent.paddingLeft + inset
            val right = parent.width - parent.paddingRight
            val childCount = parent.childCount

            for (i in 0 until childCount) {
                val view = parent.getChildAt(i)

                val position = parent.getChildAdapterPosition(view)
                // The loop stops at the first child with no valid adapter position, such as -1
                // while a row is being removed.
                if (position >= 0 && position < adapter.itemCount) {
                    val params = view.layoutParams as RecyclerView.LayoutParams
                    val top = view.bottom + params.bottomMargin
                    val bottom = top + dividerHeight
                    if (position != adapter.itemCount - 1) {
                        c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
                    }
                } else {
                    break
                }
            }
        }

        init {
            paint.color = -0x80809
        }
    }

    /**
     * Must run before initRecyclerView and bindListeners, which dereference these views with !!.
     */
    private fun initViews() {
        refreshLayout = findViewById(R.id.refreshLayout)
        recyclerView = findViewById(R.id.rv_conversation)
        titleView = findViewById(R.id.tv_toolbar_title)
        unfollowHintView = findViewById(R.id.unfollow_hint_view)
    }

    /**
     * Linear scan that returns the first row chatting with uid, or null. The aggregate row has uid
     * -1, so it can match only if -1 is passed.
     */
    private fun findConversationByUid(uid: Long): ConversationBean? {
        for (i in 0 until conversations!!.size) {
            val conversation = conversations!![i]
            if (conversation.uidChatWith == null) {
                continue
            }
            val userId = conversation.uidChatWith
            if (userId != null && userId == uid) {
                return conversation
            }
        }
        return null
    }

    fun getComparator(): Comparator<ConversationBean> {
        return comparator
    }

    /**
     * Removes the first row equal to bean. If the list is then empty, the empty placeholder is
     * shown.
     */
    override fun onConversationUpdated(bean: ConversationBean) {
        selectedConversation = null
        if (conversations != null) {
            val index = conversations!!.indexOf(bean)
            if (index != -1) {
                conversations!!.removeAt(index)
                adapter!!.notifyDataSetChanged()
            }
        }
        if (conversations == null || conversations!!.size == 0) {
            setRefreshing(false)
        }
    }

    override fun setLoading(loading: Boolean) {
        refreshLayout?.setRefreshing(loading)
    }

    /**
     * Merges rather than replaces: removeAll drops rows equal to incoming ones, so fresh copies
     * take their place. For example, [A, B] plus [B', C], where B' equals B, gives [A, B', C],
     * which is then sorted.
     */
    override fun showConversations(loaded: List<ConversationBean>) {
        if (conversations == null) {
            conversations = ArrayList()
        }
        conversations!!.removeAll(loaded)
        conversations!!.addAll(loaded)
        Collections.sort(conversations, comparator)
        adapter!!.notifyDataSetChanged()
        if (conversations != null && conversations!!.isNotEmpty()) {
            //数据不为空的状态
            hidePlaceHolder()
        } else {
            setRefreshing(false)
        }
    }

    /**
     * Returns the adapter's item count, or 0 before the adapter exists.
     */
    override fun getUnreadCount() : Int {
        return adapter?.itemCount ?: 0
    }

    /**
     * Every route that closes the page, including the back button and an emptied unfollow list,
     * passes through here, so the ChatState is always posted before the activity closes.
     */
    override fun finish() {
        postUnfollowState()
        super.finish()
    }

    /**
     * Does nothing while the list has rows, so the placeholder never covers data. Otherwise it
     * picks a placeholder state from the flag and hides the unfollow hint.
     */
    override fun setRefreshing(cache: Boolean) {
        if (conversations != null && conversations!!.isNotEmpty()) return
        if (cache) {
            placeHolderView!!.showState(2)
        } else {
            placeHolderView!!.showState(1)
        }
        // 空列表时隐藏未关注列表的说明文字
        if (unfollowHintView != null && pageType == 1) {
            unfollowHintView?.visibility = View.GONE
        }
    }

    /**
     * Only resets the footer's loading state; the list contents are left untouched.
     */
    override fun clearConversations() {
        recyclerView?.resetLoadingState()
    }

    /**
     * Marks the list as having no further pages.
     */
    override fun loadMore() {
        recyclerView?.markNoMore()
    }

    /**
     * Turns the picked friend into a UserBean carrying uid, avatar and screen name, then opens a
     * chat with it as a followed conversation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FRIEND) {
            // 选择私聊好友
            if (resultCode == RESULT_OK && data != null) {
                val bean = data.getSerializableExtra("RESULT_SELECT_FRIEND") as SearchUserBean
                val user = UserBean()
                user.uid = bean.uid.toLong()
                user.avatar_url = bean.avatar_url
                user.screen_name = bean.screen_name
                val intent = PrivateChatActivity.createIntentWithUser(this@ConversationActivity, user, false)
                startActivity(intent)
            }
        }
    }

    /**
     * Taps that RapidActionGuard reports as rapid are dropped.
     */
    override fun onClick(v: View) {
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        if (v.id == R.id.btn_back) {
            finish()
        } else if (v.id == R.id.btn_toolbar_right_navi) {
            startActivity(Intent(this, PickFriendActivity::class.java))
        }
    }

    /**
     * The layout must be set before any view lookup, and pageType must be read before
     * initRecyclerView uses it. The listener is registered before the first load so that updates
     * arriving during the load are merged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setFullScreenLayout(this)
        setContentView(R.layout.community_activity_conversation)
        WindowInsetsUtils.setToolbarSpace(findViewById<ViewGroup>(R.id.top_bar))
        if (intent != null) {
            pageType = intent.getIntExtra(EXTRA_TYPE_CONVERSATION, 0)
        }
        EventBus.getDefault().register(eventListener)
        initViews()
        initRecyclerView()
        bindListeners()
        AutoRefreshHelper.create(hashCode(), lifecycle)
    }

    /**
     * Cancels the presenter's pending work so it cannot call back into a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (presenter != null) {
            presenter!!.cancelPending()
        }
        EventBus.getDefault().unregister(eventListener)
    }

    override fun onPause() {
        super.onPause()
        pageResumed = false
    }

    /**
     * Every resume after the first calls presenter.loadMore when online, for example after
     * returning from a chat, and then reports a page-active statistics event.
     */
    override fun onResume() {
        super.onResume()

        if (presenter != null && !firstResume) {
            if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                presenter!!.loadMore()
            }
        }
        if (firstResume) {
            firstResume = false
        }
        pageResumed = true

        val map = JsonObject()
        map.addProperty("page_key", "priviateletter_page")
        StatisticsManager.getInstance().onEvent("community/active", map)
    }

    override fun onLoadMoreFailed() {
        recyclerView?.showLoadMoreError()
    }

    /**
     * Counterpart of setRefreshing: it hides the placeholder and brings the hint back on the
     * unfollow page.
     */
    fun hidePlaceHolder() {
        placeHolderView!!.hide()
        // 只有未关注页面才显示说明文字
        if (unfollowHintView != null && pageType == 1) {
            unfollowHintView?.visibility = View.VISIBLE
        }
    }

    /**
     * Clears and refills the existing list instead of reassigning it, so the adapter keeps the
     * same instance. An empty result shows the empty placeholder.
     */
    override fun setConversations(conversationList: List<ConversationBean>, cache: Boolean) {
        if (conversations == null) {
            conversations = ArrayList()
        } else {
            conversations!!.clear()
        }
        recyclerView?.setCache(cache)
        if (conversationList.size == 0) {
            adapter!!.notifyDataSetChanged()
            setRefreshing(false)
        } else {
            hidePlaceHolder()
            conversations!!.addAll(conversationList)
            Collections.sort(conversations, comparator)
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * An inner class, so its handlers read and change the activity's list, page type and
     * pageResumed.
     */
    inner class ConversationEventListener {
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onConversationUpdate(convState: ConversationState?) {
            if (convState == null) {
                return
            }
            val bean = convState.conversation ?: return
            if (bean.uidChatWith == null)
                return
            if (bean.user != null && bean.user!!.type == 1)
                return
            val isUnfollowPage = pageType == 1
            val existing = findConversationByUid(bean.uidChatWith!!)
            if (conversations == null) {
                conversations = ArrayList()
            }
            // On the resumed main page, an unmuted unfollowed message updates the aggregate row.
            // An existing row takes the new message only when it is newer: at time 100, an update
            // at 150 replaces it but one at 90 does not. The row is saved to the database each
            // time.
            if (pageResumed && bean.isUnfollowConversation && !isUnfollowPage //非"未关注列表"页
                    && bean.peakLast_Message() != null && !convState.muted) {
                var unfollowConversation: ConversationBean? = null
                for (conversation in conversations!!) {
                    if (conversation.conversation_id == -1L) {
                        unfollowConversation = conversation
                        break
                    }
                }
                if (unfollowConversation == null) {
                    unfollowConversation = ConversationBean()
                    unfollowConversation.uidChatWith = -1
                    unfollowConversation.conversation_id = -1
                    unfollowConversation.last_message = bean.peakLast_Message()
                    unfollowConversation.last_message_time = bean.last_message_time
                    unfollowConversation.unread_count = 0
                } else {
                    if (bean.last_message_time > unfollowConversation.last_message_time) {
                        unfollowConversation.last_message_time = bean.last_message_time
                        unfollowConversation.last_message = bean.last_message!!
                    }
                }
                CommunityDatabase.getInstance().saveConversation(unfollowConversation)
                if (!conversations!!.contains(unfollowConversation)) {
                    conversations!!.add(unfollowConversation)
                }
            }
            // A new row is added only if it belongs to this page's kind and has a message. An
            // existing row that switched kind, is now muted or has no message is removed.
            // Otherwise it is replaced by bean, which inherits the old conversation_id and is
            // saved.
            if (existing == null) {
                if (bean.isUnfollowConversation == isUnfollowPage && bean.peakLast_Message() != null)
                    conversations!!.add(bean)
            } else {
                if (bean.isUnfollowConversation == isUnfollowPage) {
                    if (convState.muted || bean.peakLast_Message() == null) {
                        conversations!!.remove(existing)
                    } else {
                        bean.conversation_id = existing.conversation_id //正常私聊列表有conversation_id
                        conversations!!.remove(existing)
                        conversations!!.add(bean)
                        CommunityDatabase.getInstance().saveConversation(bean)
                    }
                } else {
                    conversations!!.remove(existing)
                }
            }
            // This subscriber runs on the main thread, where the adapter reads the list. Sorting,
            // the placeholder and the adapter notification follow in a posted step.
            getMainHandler().post(Runnable {
                Collections.sort(conversations, comparator)
                if (conversations == null || conversations!!.isEmpty()) {
                    // When the unfollow page becomes empty it closes itself, and finish then
                    // reports the empty state to the main page.
                    if (isUnfollowPage) {
                        finish()
                    } else {
                        setRefreshing(false)
                    }
                    adapter!!.notifyDataSetChanged()
                } else {
                    hidePlaceHolder()
                    adapter!!.notifyDataSetChanged()
                }
            })
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onUnfollowConversationUpdate(chatState: ChatState?) {
            // Only the main page reacts. enabled removes the aggregate row from both the list and
            // the database. Otherwise the row takes the message fields, when a message is present,
            // and the unread count, and is then saved.
            if (chatState == null || pageType == 1) return
            if (conversations == null) {
                conversations = ArrayList()
            }
            for (conversation in conversations!!) {
                if (conversation.conversation_id == -1L) {
                    if (chatState.enabled) {
                        conversations!!.remove(conversation)
                        //同时删除数据库
                        CommunityDatabase.getInstance().deleteConversation(conversation)
                    } else {
                        val msg = chatState.chatMsg
                        if (msg != null) {
                            conversation.last_message = msg
                            conversation.last_message_time = msg.create_time
                            conversation.message_id = msg.localId
                        }
                        conversation.unread_count = chatState.count
                        CommunityDatabase.getInstance().saveConversation(conversation)
                    }
                    // Stopping right after the single aggregate row also ends the for-each loop
                    // before it can continue over a list it has just changed.
                    break
                }
            }
            getMainHandler().post {
                if (conversations?.isNotEmpty() == true) {
                    hidePlaceHolder()
                } else {
                    setRefreshing(false)
                }
                adapter!!.notifyDataSetChanged()
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onUnreadEvent(countEvent: CountEvent?) {
            // Reloads only for events whose count is 2, and only while the page is resumed.
            if (countEvent == null || countEvent.count != 2) return
            if (pageResumed) {
                presenter?.loadMore()
            }
        }
    }
}
