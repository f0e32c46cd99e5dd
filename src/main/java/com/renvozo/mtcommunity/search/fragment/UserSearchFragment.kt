/*
 * Runs a user search and shows the results as a paged list, or an empty state when there is
 * nothing to show. onCreate reads the caller's arguments, onViewCreated builds the views and the
 * single shared PagerResponseCallback, and then search() sends the query through FeedListApi. The
 * callback moves back to the UI thread and either replaces the list (asc) or appends to it, then
 * stores the next cursor that onLoadMore sends with the following request. Feed, follow, login and
 * block events find a row by uid, change its bean and redraw only that row's visible holder.
 * searchFromType decides whether the current user is removed from results and what tapping a row
 * does.
 */
package com.renvozo.mtcommunity.search.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import toast.ToastUtil
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.SearchUserBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.privatechat.activity.PrivateChatActivity
import com.renvozo.mtcommunity.search.activity.CommunitySearchActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import feedback.ProgressFragment
import app.ads.download.FollowStateMapper
import app.net.params.NumberFormatter
import search.SearchUserAdapter
import app.model.CursorState
import api.requests.FeedListApi
import clickutil.RapidActionGuard
import app.recycler2.TaskCallback
import utils.NetworkUtils

/**
 * 搜索用户及相关结果列表页
 */
open class UserSearchFragment : ProgressFragment(), TaskCallback
{
    // The list is also the load-more trigger: onViewCreated registers this fragment as its
    // load-more listener, so scrolling to the end calls onLoadMore.
    private var recyclerView:LoadMoreRecyclerView? = null
    // Created lazily by applyList on the first non-empty page, so it stays null before that and
    // every handler checks it first.
    private var adapter:SearchUserAdapter? = null
    // Built once by ensureCallback and reused for every query and page; searchByKeyword resets its
    // paging before a new keyword is searched.
    private var responseCallback:PagerResponseCallback<*>? = null
    /**
     * 当前分页的游标
     */
    private var nextPageKey:String? = null
    /**
     * 用于判断重新输入搜索词时，是否需要清空原结果集
     * null 表示新搜索或不需要清空
     */
    private var lastQuery:String? = null
    // Told the page is shown when results arrive, and hidden when a request fails or the device is
    // offline.
    private var subPageDataListener:FragmentCallback? = null
    // Set to true only by showNoNetwork and cleared by the other two view-state methods, so it
    // tells which empty state is up.
    private var networkErrorShown = false
    private val pager = FeedListApi()
    // Starts as the argument passed in, then search() overwrites it with the trimmed query;
    // applyList gives it to a newly created adapter so matches can be marked.
    private var searchKey:String? = null
    private var noResultLayout:RelativeLayout? = null
    private var noResultText:TextView? = null
    private var noResultIcon:ImageView? = null
    // Read from the "search_from_type" argument and 0 when that is absent. Values 0 and 1 open a
    // profile on tap, 2 drops the current user from results and opens a private chat, and 3
    // returns the tapped user to the caller.
    private var searchFromType = 0
    // Only type 2 changes the list. It removes the first entry whose uid equals the logged-in uid
    // and stops at once, so the iterator is never advanced after the list has been changed.
    private fun removeCurrentUser(users:MutableList<SearchUserBean>?)
    {
        when (searchFromType) {
            0, 1 -> {}
            2 -> {
                val iterator = users!!.iterator()
                while (iterator.hasNext()) {
                    val user = iterator.next()
                    if (!TextUtils.isEmpty(user.uid) && user.uid.toLong() == AccountLoginHelper.getCurrentUid()) {
                        users.remove(user)
                        break
                    }
                }
            }
            else -> {}
        }
    }

    // Linear scan of the adapter's users by numeric uid. It returns -1 for uid 0, no adapter, an
    // empty list or no match. Example: with uids ["5", "9"], looking up 9 gives 1.
    private fun indexOfUid(uid:Long):Int
    {
        if (uid == 0L || adapter == null || adapter!!.getUsers() == null || adapter!!.itemCount <= 0)
        {
            return -1
        }
        for (i in adapter!!.getUsers().indices)
        {
            val user = adapter!!.getUsers()[i]
            if (user.uid.toLong() == uid)
            {
                return i
            }
        }
        return -1
    }

    // The host must be a CommunitySearchActivity, because the cast requires it.
    private fun dismissSearchInput()
    {
        if (activity != null)
        {
            (activity as CommunitySearchActivity).hideKeyboard()
        }
    }

    // Each of these three methods shows exactly one of the empty layout and the list, and sets
    // networkErrorShown to match.
    private fun showNoResult()
    {
        noResultText?.setText(R.string.search_no_result)
        noResultIcon?.setImageResource(R.drawable.community_icon_no_data_default)
        noResultLayout?.visibility = View.VISIBLE
        recyclerView?.visibility = View.GONE
        networkErrorShown = false
    }

    private fun showNoNetwork()
    {
        noResultText?.setText(R.string.community_no_notwork_notify_without_refresh)
        noResultIcon?.setImageResource(R.drawable.bg_nonetwork)
        noResultLayout?.visibility = View.VISIBLE
        recyclerView?.visibility = View.GONE
        networkErrorShown = true
    }

    private fun showResultList()
    {
        noResultLayout?.visibility = View.GONE
        recyclerView?.visibility = View.VISIBLE
        networkErrorShown = false
    }

    private fun ensureCallback()
    {
        if (responseCallback == null)
        {
            responseCallback = object : PagerResponseCallback<SearchUserBean>()
            {
                // Runs after super.onPageResult, so the base callback's own cursor and paging
                // state are up to date before nextCursor is read below.
                override fun onPageResult(objects:MutableList<SearchUserBean>?, asc:Boolean, refresh:Boolean, hasMoreAfter:Boolean)
                {
                    super.onPageResult(objects, asc, refresh, hasMoreAfter)
                    val activity = activitySafely
                    // Nothing happens if activitySafely is null. Otherwise the work runs on
                    // the UI thread, because it touches views.
                    activity?.runOnUiThread {
                        subPageDataListener?.onFragmentShown(this@UserSearchFragment)
                        // asc marks a fresh result set: the view scrolls to the top and the
                        // adapter contents are replaced. Otherwise the page is added to the end.
                        if (asc)
                        {
                            recyclerView?.scrollToPosition(0)
                            applyList(objects, hasMoreAfter)
                        }
                        else
                        {
                            appendList(objects, hasMoreAfter)
                        }
                        recyclerView?.resetLoadingState()
                        // When refresh is set the footer is marked as having no more pages;
                        // otherwise load-more is re-armed for the next scroll to the end.
                        if (refresh)
                        {
                            recyclerView?.markNoMore()
                        }
                        else
                        {
                            recyclerView?.resetLoadMore()
                        }
                        // 记录下一页的游标
                        nextPageKey = nextCursor
                    }
                }

                // Picks the empty state from the error and the rows already shown. error_code 0
                // with no rows shows the offline view. Any other error with no rows shows "no
                // result". If rows exist they stay visible. The server message, when there is one,
                // is shown as a toast.
                override fun handleResponseFailure(responseBean:ResponseBean?)
                {
                    super.handleResponseFailure(responseBean)
                    val activity = activitySafely
                    activity?.runOnUiThread {
                        subPageDataListener?.onFragmentHidden(this@UserSearchFragment)
                        val isEmpty = adapter?.getUsers().isNullOrEmpty()
                        if (responseBean != null && responseBean.error_code == 0L && isEmpty)
                        {
                            showNoNetwork()
                        }
                        else if (isEmpty)
                        {
                            showNoResult()
                        }
                        else
                        {
                            showResultList()
                        }
                        recyclerView?.resetLoadingState()
                        val msg = responseBean?.msg
                        if (!TextUtils.isEmpty(msg))
                        {
                            ToastUtil.showShortToast(msg)
                        }
                    }
                }
            }
        }
    }

    // Type 4 carries a follow change and is ignored if its followBean is null. Type 1 lowers the
    // logged-in user's feed count by one.
    fun onFeedEvent(event:FeedEvent)
    {
        val eventType = event.eventType
        if (eventType == 4)
        {
            val followBean = event.followBean ?: return
            // 操作关注的情况
            onFollowChanged(followBean.other_uid, followBean)
        }
        if (eventType == 1)
        {
            decrementFeedCount(AccountLoginHelper.getCurrentUid())
        }
    }

    // On login event type 0, redraws the logged-in user's row if it is in the list, so
    // refreshItemView can hide that row's follow button. Uids are compared as strings, e.g. uid 42
    // matches "42".
    fun onLoginEvent(loginEvent:AccountEvent)
    {
        if (loginEvent.type == 0)
        {
            if (adapter != null)
            {
                val list = adapter!!.getUsers()
                if (list != null)
                {
                    val uid = AccountLoginHelper.getCurrentUid()
                    var i = 0
                    val size = list.size
                    while (i < size)
                    {
                        if (list[i].uid == "" + uid)
                        {
                            refreshItemView(i, null)
                            break
                        }
                        i++
                    }
                }
            }
        }
    }

    /**
     * 处理 followEvent 和 relationship 变化
     */
    private fun onFollowChanged(uid:Long, followBean:FollowEventBean?)
    {
        // followBean is dereferenced with !! below, so callers must pass it non-null. UN_FOLLOW
        // sets status 0 and lowers fans by one. HAS_FOLLOW sets status 1 and raises fans by one,
        // e.g. 10 becomes 11. BOTH_FOLLOW and BE_FOLLOWED change only the status.
        val position = indexOfUid(uid)
        if (position < 0)
        {
            return
        }
        if (adapter != null && adapter!!.getUsers() != null)
        {
            val user = adapter!!.getUsers()[position]
            if (followBean!!.need_show_state != null)
            {
                val state = followBean.need_show_state
                when (state) {
                    FollowView.FollowState.UN_FOLLOW            -> {
                        user.friendshipStatus = 0
                        user.setFanCount(user.fan_count - 1)
                    }
                    FollowView.FollowState.HAS_FOLLOW           -> {
                        user.friendshipStatus = 1
                        user.setFanCount(user.fan_count + 1)
                    }
                    FollowView.FollowState.BOTH_FOLLOW          -> user.friendshipStatus = 2
                    FollowView.FollowState.BE_FOLLOWED          -> user.friendship_status = 3
                    else                                        -> {}
                }
            }
            refreshItemView(position, followBean)
        }
    }

    /**
     * 拉黑或解除拉黑
     */
    fun onBlackListEvent(event:CursorState)
    {
        // Does nothing unless event.hasMore is set. event.timestamp is then used as the uid to
        // look up the row.
        if (!event.hasMore)
        {
            return
        }
        val position = indexOfUid(event.timestamp)
        if (position < 0)
        {
            return
        }
        if (adapter != null && adapter!!.getUsers() != null)
        {
            val user = adapter!!.getUsers()[position]
            // Blocking someone the user follows (status 1 or 2) drops the status to 0 and the fan
            // count by one, e.g. status 2 with 7 fans becomes status 0 with 6 fans. Other statuses
            // are only redrawn.
            if (user.friendship_status == 1 || user.friendship_status == 2)
            {
                user.friendshipStatus = 0
                user.setFanCount(user.fan_count - 1)
            }
            refreshItemView(position, null)
        }
    }

    /**
     * 将对应用户的动态数减一
     */
    private fun decrementFeedCount(uid:Long)
    {
        // Used for the logged-in user's own row; for example, feed_count 3 becomes 2, and the row
        // is redrawn.
        val position = indexOfUid(uid)
        if (position < 0)
        {
            return
        }
        if (adapter != null && adapter!!.getUsers() != null)
        {
            val searchUserBean = adapter!!.getUsers()[position]
            searchUserBean.feed_count = searchUserBean.feed_count - 1
            refreshItemView(position, null)
        }
    }

    // Redraws only a holder that is currently attached at that position; rows off screen get no
    // direct view update here. The bean changes already made by the callers stay in the adapter's
    // list.
    private fun refreshItemView(position:Int, followBean:FollowEventBean?)
    {
        if (adapter == null || adapter!!.getUsers() == null)
        {
            return
        }
        val user = adapter!!.getUsers()[position]
        val viewHolder = recyclerView?.findViewHolderForAdapterPosition(position)
        if (viewHolder !is SearchUserAdapter.ViewHolder)
        {
            return
        }
        //自己隐藏关注按钮
        if (!TextUtils.isEmpty(user.uid) && user.uid.toLong() == AccountLoginHelper.getCurrentUid())
        {
            viewHolder.followView.visibility = View.INVISIBLE
        }
        else
        {
            // A follow event's need_show_state is passed to the button as it stands. Without an
            // event, the state is derived from the bean's friendshipStatus through
            // FollowStateMapper and bound together with the uid.
            if (followBean != null)
            {
                val state = followBean.need_show_state
                if (state != null)
                {
                    viewHolder.followView.tryUpdateShowState(state)
                }
            }
            else
            {
                val state = FollowStateMapper.toFollowState(user.friendshipStatus)
                viewHolder.followView.bindUser(user.uid.toLong(), state)
            }
            viewHolder.followView.visibility = View.VISIBLE
        }
        // 更新粉丝数
        viewHolder.fansCountView!!.text = String.format("%s%s", getString(R.string.fans), NumberFormatter.formatCount(user.fan_count))
    }

    override fun onCreate(savedInstanceState:Bundle?)
    {
        super.onCreate(savedInstanceState)
        // Reads the same keys that newInstance writes. If there are no arguments, searchFromType
        // stays 0 and searchKey stays null.
        val arguments = arguments
        if (arguments != null)
        {
            searchFromType = arguments.getInt("search_from_type")
            searchKey = arguments.getString("EXTRA_SEARCH_KAY")
        }
    }

    override fun onCreateView(inflater:LayoutInflater, container:ViewGroup?, savedInstanceState:Bundle?):View?
    {
        return inflater.inflate(R.layout.community_search_user_or_topic_fragment_layout, container, false)
    }

    override fun onViewCreated(view:View, savedInstanceState:Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        noResultLayout = view.findViewById(R.id.search_no_result_rl)
        noResultText = view.findViewById(R.id.tv_no_result_text)
        noResultText?.setText(R.string.search_no_result)
        noResultIcon = view.findViewById(R.id.search_no_result_icon)
        noResultIcon?.setImageResource(R.drawable.community_icon_no_data_default)
        recyclerView = view.findViewById(R.id.user_list)
        recyclerView?.layoutManager = LinearLayoutManager(activitySafely)
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener()
        {
            override fun onScrollStateChanged(recyclerView:RecyclerView, newState:Int)
            {
                super.onScrollStateChanged(recyclerView, newState)
                // Any scroll-state change hides the keyboard once the list has rows.
                if (adapter != null && (adapter?.itemCount ?: 0) > 0)
                {
                    dismissSearchInput()
                }
            }
        })
        recyclerView?.setLoadMoreListener(this)
        // Must come before the automatic search below, which passes responseCallback to the
        // request.
        ensureCallback()
        if (!TextUtils.isEmpty(searchKey))
        {
            search(searchKey, null, responseCallback)
        }
    }

    private fun search(query:String?, nextPageKey:String?, responseCallback:PagerResponseCallback<*>?)
    {
        // Trims characters up to and including the space from both ends, and treats null as "", so
        // " abc " is searched as "abc".
        val query = query?.trim { it <= ' ' } ?: ""
        searchKey = query
        val activity = activitySafely
        // Offline: the user gets a toast, the offline view is shown, the loading footer is reset,
        // the listener is told the page is hidden, and no request is made.
        if (activity != null && !NetworkUtils.isNetworkAvailable(activity))
        {
            ToastUtil.showResToast(R.string.feedback_error_network)
            recyclerView?.resetLoadingState()
            showNoNetwork()
            subPageDataListener?.onFragmentHidden(this)
            return
        }
        else
        {
            adapter?.setSearchKeyword(query)
            // The old rows are cleared only when a previous query exists and differs. For example,
            // lastQuery "ab" followed by "abc" clears the list, while the first search (lastQuery
            // null) clears nothing.
            if (lastQuery != null && lastQuery != query)
            {
                adapter?.replaceUsers(null)
                adapter?.notifyDataSetChanged()
            }
            lastQuery = query
            showResultList()
            pager.searchUserDefaultCount(query, nextPageKey, responseCallback)
        }
    }

    // Drops null pages. It removes the current user where the type requires it and shows "no
    // result" if nothing is left. The adapter and its click handling are set up the first time;
    // after that only its data is swapped.
    private fun applyList(list:MutableList<SearchUserBean>?, fromLocalCache:Boolean)
    {
        if (list == null || fromLocalCache)
        {
            return
        }
        removeCurrentUser(list)
        if (list.isEmpty())
        {
            showNoResult()
            return
        }
        showResultList()
        if (adapter == null)
        {
            // With no context the adapter stays null, so no click listener or adapter is attached
            // and the next page tries again.
            adapter = if (context != null) SearchUserAdapter(context!!) else null
            if (searchKey != null && adapter != null)
            {
                adapter!!.setSearchKeyword(searchKey!!)
            }
            if (adapter != null)
            {
                adapter!!.setOnObjectClickListener { item, position ->
                    if (RapidActionGuard.isRapidTap())
                    {
                        return@setOnObjectClickListener
                    }
                    if (item != null)
                    {
                        val uid = item!!.uid
                        val activity = activitySafely
                        // Tracking positions are reported starting at 1. Type 2 converts the item
                        // to a UserBean, opens the chat (the last argument is true when
                        // friendship_status is 0), and finishes the host with RESULT_OK. Type 3
                        // finishes with RESULT_OK and puts the item under "RESULT_SELECT_FRIEND"
                        // only when its uid is non-empty. Other types ignore the tap.
                        when (searchFromType) {
                            0, 1 -> {
                                if (!TextUtils.isEmpty(uid))
                                {
                                    PageTracker.getInstance().setOutSegments("search_user_result_list", (position + 1).toString())
                                    UserHelper.startUserMainActivity(activitySafely, item!!.uid.toLong())
                                }
                            }
                            2                -> {
                                if (activity != null && !TextUtils.isEmpty(uid))
                                {
                                    PageTracker.getInstance().setOutSegments("search_user_result_list", (position + 1).toString())
                                    val user = UserBean(item!!.uid.toLong(), item!!.screen_name, item!!.avatar_url, item!!.desc,
                                                        item!!.friendship_status, item!!.country_id, item!!.province_id, item!!.city_id,
                                                        item!!.fan_count.toInt(), item!!.mt_num, item!!.feed_count, item!!.type,
                                                        item!!.identity_type, item!!.identity_desc, item!!.identity_time)
                                    startActivity(PrivateChatActivity.createIntentWithUser(activitySafely, user, item!!.friendship_status == 0))
                                    activity.setResult(Activity.RESULT_OK, null)
                                    activity.finish()
                                }
                            }
                            3                -> {
                                // 返回选中的用户
                                if (activity != null)
                                {
                                    val result = Intent()
                                    if (!TextUtils.isEmpty(uid))
                                    {
                                        PageTracker.getInstance().setOutSegments("list", (position + 1).toString())
                                        result.putExtra("RESULT_SELECT_FRIEND", item)
                                    }
                                    activity.setResult(Activity.RESULT_OK, result)
                                    activity.finish()
                                }
                            }
                        }
                    }
                }
            }
            adapter?.replaceUsers(list)
            recyclerView?.adapter = adapter
            recyclerView?.setLoadMoreLayoutBackgroundRes(R.color.white)
        }
        else
        {
            adapter!!.replaceUsers(list)
            adapter!!.notifyDataSetChanged()
        }
    }

    // Unlike applyList, an empty page here leaves the current view state as it is, and with no
    // adapter the page is not kept.
    protected fun appendList(list:MutableList<SearchUserBean>?, fromLocalCache:Boolean)
    {
        if (list == null || fromLocalCache)
        {
            return
        }
        removeCurrentUser(list)
        if (adapter != null)
        {
            adapter!!.addUsers(list)
        }
        adapter?.notifyDataSetChanged()
    }

    override fun onLoadMore()
    {
        // Only runs when the last query has non-blank text, and then reuses that query with the
        // stored cursor.
        if (!TextUtils.isEmpty(lastQuery) && TextUtils.getTrimmedLength(lastQuery) > 0)
        {
            val activity = activitySafely
            // Offline during paging keeps the rows already shown; only the footer is reset and the
            // user gets a toast.
            if (activity != null && !NetworkUtils.isNetworkAvailable(activity))
            {
                ToastUtil.showResToast(R.string.feedback_error_network)
                recyclerView?.resetLoadingState()
                subPageDataListener?.onFragmentHidden(this)
            }
            else
            {
                FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0") //重置一次FeedTraceId
                search(lastQuery, nextPageKey, responseCallback)
            }
        }
    }

    // May run before onViewCreated, so it creates the callback itself. It resets paging and passes
    // a null cursor so the first page of the new keyword is fetched.
    fun searchByKeyword(searchKey:String)
    {
        ensureCallback()
        //新关键词要重置分页
        responseCallback?.resetPaging(true)
        search(searchKey, null, responseCallback)
    }

    fun setSubPageDataListener(onSubPageDataListener:FragmentCallback)
    {
        this.subPageDataListener = onSubPageDataListener
    }

    companion object Factory
    {
        // Packs the caller type and the keyword to search on start under the keys that onCreate
        // reads.
        fun newInstance(searchFrom:Int, autoSearchKey:String):UserSearchFragment
        {
            val args = Bundle()
            args.putInt("search_from_type", searchFrom)
            args.putString("EXTRA_SEARCH_KAY", autoSearchKey)
            val fragment = UserSearchFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
