/*
 * Lets the user pick a friend, either from a list grouped by section keys or from a live filter
 * over all loaded users, and then opens a private chat (page type 1) or hands the choice back to
 * the caller (page type 2). onCreate reads the page type and seeds the view model's keys,
 * initViews builds the adapters and placeholder, and reloadAfterLogin decides whether loading can
 * start. The view model then sends numbered actions that drive the placeholder, the progress
 * indicator, list refreshes and further page requests. Typing swaps the grouped list for filtered
 * results, and a full search can be opened whose result returns through onActivityResult. Every
 * pick goes through selectUser, which finishes the activity.
 */
package com.renvozo.mtcommunity.privatechat.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.AtUserBean
import com.renvozo.mtcommunity.common.bean.SearchUserBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.privatechat.activity.mvvm.PickFriendData
import com.renvozo.mtcommunity.privatechat.activity.mvvm.PickFriendView
import com.renvozo.mtcommunity.privatechat.activity.mvvm.PickFriendViewModel
import com.renvozo.mtcommunity.search.activity.CommunitySearchActivity
import com.renvozo.mtcommunity.widget.SideBar

import account.config.KeyboardUtils
import app.ads.download.PlaceHolderView
import app.chat.FriendsAdapter
import app.chat.PickFriendAdapter
import app.databinding.FriendsListBinding
import app.database.CommunityDatabase
import app.window.StatusBarUtils2
import app.window.WindowInsetsUtils
import clickutil.RapidActionGuard
import toast.ToastUtil
import utils.NetworkUtils

import java.util.Collections

/**
 * One instance serves as its own text watcher, list click listeners, search item listener and
 * PickFriendView, so all UI callbacks land on the methods below.
 */
class PickFriendActivity : CommunityBaseActivity(), TextWatcher, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, View.OnClickListener, PickFriendAdapter.OnItemClickListener, PickFriendView {
    private lateinit var binding: FriendsListBinding
    private var placeHolderManager: PlaceHolderView? = null
    private var searchAdapter: PickFriendAdapter? = null
    private var friendAdapter: FriendsAdapter? = null
    /**
     * Obtained from PickFriendViewModel; it holds the section keys, the grouped users and the flat
     * user list that every refresh and filter reads.
     */
    private lateinit var viewModel: PickFriendData

    /**
     * Defaults to 1 when no extra is given; both start helpers pass 2. It selects the search type,
     * what selectUser does, how the search result is handled and whether a result is set on exit.
     */
    private var pageType = 1

    companion object {
        /**
         * Request code for the search activity; onActivityResult reacts only to this code.
         */
        private const val RESULT_OPEN_SEARCH = 1001

        /**
         * Always starts in page type 2, so the fragment receives a RESULT_SELECT_FRIEND Parcelable
         * extra in its onActivityResult.
         */
        fun startForFragment(fragment: Fragment, requestCode: Int) {
            val intent = Intent(fragment.context, PickFriendActivity::class.java)
            intent.putExtra("key_page_type", 2)
            fragment.startActivityForResult(intent, requestCode)
        }

        fun startForActivity(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, PickFriendActivity::class.java)
            intent.putExtra("key_page_type", 2)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils2.setFullScreenLayout(this)
        binding = DataBindingUtil.setContentView(this, R.layout.community_activity_pick_friend)
        viewModel = ViewModelProviders.of(this, PickFriendViewModel.Factory(this)).get(PickFriendViewModel::class.java)
        PageStatisticsObserver.observe(lifecycle, "at_select_page") { this }
        // In page type 2 the current key is set to the recent-contacts label and the last key to
        // "*". This must happen before initViews, which passes both keys to FriendsAdapter.
        intent?.let {
            pageType = it.getIntExtra("key_page_type", 1)
            if (pageType == 2) {
                viewModel.setCurrentKey(resources.getString(R.string.community_recent_contacts))
                viewModel.setLastKey("*")
            }
        }
        // initViews must run first: bindListeners attaches the item listener to searchAdapter
        // through a safe call, and that call would be skipped silently if the adapter did not
        // exist yet.
        initViews()
        bindListeners()
    }

    private fun initViews() {
        WindowInsetsUtils.setToolbarSpace(binding.topBar as ViewGroup)
        binding.topBar.findViewById<TextView>(R.id.tv_toolbar_title).setText(R.string.pick_friend)
        binding.friendsListView.setFastScrollEnabled(false)
        binding.friendsListView.setGroupIndicator(null)
        binding.friendsListView.setVerticalScrollBarEnabled(false)
        // Done with text opens the full search and consumes the action. With empty text it returns
        // false, so the default editor handling still runs.
        binding.searchEditText.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (TextUtils.isEmpty(view.text)) {
                    return@setOnEditorActionListener false
                }
                openSearch()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        val layoutManager = LinearLayoutManager(this)
        binding.searchResultList.layoutManager = layoutManager
        searchAdapter = PickFriendAdapter(this)
        binding.searchResultList.adapter = searchAdapter
        // The same login handler backs the buttons of both placeholder states 3 and 4.
        val clickListener = View.OnClickListener { AccountLoginHelper.loginWithOptions(this, 25, "default_tag", false, 16) }// 占位控制器
        // States: 1 no friends, 2 network error, 3 login required, 4 profile must be completed.
        // updatePlaceHolderState uses 1 and 2, and reloadAfterLogin uses 3 and 4.
        placeHolderManager = PlaceHolderView.Builder().setViewStub(findViewById<ViewStub>(R.id.vs_place_holder)).putState(2, R.string.community_net_error, R.drawable.bg_nonetwork).putState(1, R.string.empty_friends_hint, R.drawable.community_icon_no_data_default).putStateWithButton(3, R.string.community_login_to_pick_friend, R.drawable.community_icon_no_follow_others, R.string.account_please_login, clickListener).putStateWithButton(4, R.string.community_complete_info_to_pick_friend, R.drawable.community_icon_no_follow_others, R.string.meitu_app__complete_info, clickListener).build()
        val currentKey = viewModel.getCurrentKey()
        val lastKey = viewModel.getLastKey()
        friendAdapter = FriendsAdapter(this, currentKey, lastKey)
        binding.friendsListView.setAdapter(friendAdapter)
        reloadAfterLogin()
        // Codes 1 to 5 come from the view model. 2 shows an error message, 1 handles a loaded
        // page, 4 starts a network load, 3 shows current data and reloads, and 5 shows the empty
        // state when nothing was found.
        viewModel.observeActions(this) { action ->
            when (action.action) {
                2 -> {
                    action.message?.let { ToastUtil.showShortToast(it) }
                    hideProgress()
                }
                1 -> {
                    // The placeholder is hidden only after the last page (hasMore false) and only
                    // if at least one user exists. Otherwise it stays visible while pages keep
                    // arriving.
                    if (!viewModel.hasMore() && viewModel.getAllUsers().isNotEmpty()) {
                        hidePlaceHolder()
                    }
                    hideProgress()
                    refreshGroups()
                    // Each loaded page triggers the next request without a placeholder, so pages
                    // are fetched one after another until hasNextPage returns false.
                    if (viewModel.hasNextPage()) {
                        requestFriends(false)
                    }
                }
                4 -> {
                    if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                        showProcessing()
                        requestFriends(true)
                    } else {
                        ToastUtil.showResToast(R.string.feedback_error_network)
                        // true selects state 2, the network error placeholder.
                        updatePlaceHolderState(true)
                        hideProgress()
                    }
                }
                3 -> {
                    // hasMore is reset before a fresh network load, so the hide check under action
                    // 1 waits for the new final page.
                    viewModel.setHasMore(true)
                    refreshGroups()
                    hideProgress()
                    if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                        requestFriends(true)
                    } else {
                        ToastUtil.showResToast(R.string.feedback_error_network)
                    }
                }
                5 -> {
                    // The empty placeholder appears only when there are no groups and also no
                    // users.
                    if ((viewModel.getUserGroups().isEmpty() && viewModel.getAllUsers().size == 0)) {
                        updatePlaceHolderState(false)
                    }
                    refreshGroups()
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun bindListeners() {
        // Hides the keyboard on any touch of either list. Returning false leaves the touch
        // unconsumed, so scrolling and clicks still work.
        val touchEvent = View.OnTouchListener { _, _ ->
            KeyboardUtils.hideKeyboard(binding.searchEditText)
            false
        }
        findViewById<View>(R.id.btn_back).setOnClickListener(this)
        findViewById<View>(R.id.rl_search).setOnClickListener(this)
        binding.clearSearchButton.setOnClickListener(this)
        binding.friendsListView.setOnGroupClickListener(this)
        binding.friendsListView.setOnChildClickListener(this)
        binding.friendsListView.setOnTouchListener(touchEvent)
        binding.searchEditText.addTextChangedListener(this)
        binding.sideBar.setOnTouchingLetterChangedListener(object : SideBar.OnLetterChangedListener {
            override fun onLetterChanged(s: String) {
                // Maps a sidebar letter to a group index. Both lists come from getSectionKeys in
                // refreshGroups, so indexes match. A letter with no group (-1) is ignored.
                val position = viewModel.getSectionKeys().indexOf(s)
                if (position != -1) {
                    binding.friendsListView.setSelectedGroup(position)
                }
            }
        })
        searchAdapter?.setItemClickListener(this)
        binding.searchResultList.setOnTouchListener(touchEvent)
    }

    private fun openSearch() {
        // Chat mode (1) opens search type 2; pick mode opens type 3. The current search text is
        // passed along.
        val type = if (pageType == 1) 2 else 3
        CommunitySearchActivity.startSearchActivityForResult(this, binding.searchEditText.text.toString(), type, RESULT_OPEN_SEARCH)
    }

    /**
     * Pushes keys and groups to the adapter, then expands every group. onGroupClick consumes group
     * clicks, so the groups stay open. The sidebar letters are rebuilt from the same keys.
     */
    private fun refreshGroups() {
        friendAdapter?.setData(viewModel.getSectionKeys(), viewModel.getUserGroups())
        var i = 0
        val count = friendAdapter!!.groupCount
        while (i < count) {
            binding.friendsListView.expandGroup(i)
            i++
        }
        binding.sideBar.setLetterList(viewModel.getSectionKeys())
    }

    /**
     * true selects the network error state (2); false selects the empty friends state (1).
     */
    private fun updatePlaceHolderState(flag: Boolean) {
        placeHolderManager?.showState(if (flag) 2 else 1)
    }

    /**
     * Empty text brings back the grouped list and sidebar and hides the results and clear button.
     * Any other text reverses that and refilters. Deleting "ab" back to "" restores the grouped
     * list.
     */
    override fun afterTextChanged(s: Editable) {
        if (TextUtils.isEmpty(binding.searchEditText.text)) {
            binding.friendsListView.visibility = View.VISIBLE
            binding.sideBar.visibility = View.VISIBLE
            binding.searchResultList.visibility = View.GONE
            binding.clearSearchButton.visibility = View.GONE
        } else {
            binding.friendsListView.visibility = View.GONE
            binding.sideBar.visibility = View.GONE
            binding.searchResultList.visibility = View.VISIBLE
            binding.clearSearchButton.visibility = View.VISIBLE
            filterUsers(s.toString())
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * Scans every loaded user and casts each one to SearchUserBean. Users with no screen name are
     * skipped. Matching is a case-sensitive substring test.
     */
    private fun filterUsers(filterText: String) {
        val newDatas: MutableList<SearchUserBean> = ArrayList()
        var screenname: String
        var pingying: String?
        for (i in viewModel.getAllUsers().indices) {
            val bean = viewModel.getAllUsers()[i] as SearchUserBean
            if (TextUtils.isEmpty(bean.screen_name)) {
                continue
            }
            screenname = bean.screen_name
            pingying = bean.pingying
            // && binds tighter than ||, so a user matches on the screen name, or else on a
            // non-empty pingying. Filter "li" matches screen name "lily" or pingying "lihua".
            if ((screenname.contains(filterText)) || !TextUtils.isEmpty(pingying) && pingying!!.contains(filterText)) {
                newDatas.add(bean)
            }
        }
        // Uses the view model's comparator, so results are ordered the same way as the grouped
        // list.
        Collections.sort(newDatas, PickFriendViewModel.getUserComparator())
        // The adapter update is posted to the result list's message queue instead of running
        // inside the text callback.
        binding.searchResultList?.post {
            run {
                searchAdapter?.updateData(filterText, newDatas)
            }
        }
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    /**
     * The adapter's last position is treated as a "search more" row that opens the full search.
     * Any other row is tracked by its 1-based position (row 0 gives "1") and selected.
     */
    override fun onItemClick(position: Int, item: SearchUserBean?) {
        if (position == searchAdapter!!.itemCount - 1) {
            openSearch()
        } else {
            PageTracker.getInstance().setOutSegments("friend", (position + 1).toString() + "")
            selectUser(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the search request is handled. In page type 1 the picker just
        // closes.
        if (requestCode == RESULT_OPEN_SEARCH && resultCode == Activity.RESULT_OK) {
            when (pageType) {
                1 -> {
                    finish()
                }
                2 -> {
                    if (data != null) {
                        // The picked user is saved as an AtUserBean in the database and returned
                        // as a Parcelable UserBean. The activity finishes even without a pick, and
                        // then no result is set here.
                        val selectedUser = data.getSerializableExtra("RESULT_SELECT_FRIEND") as SearchUserBean?
                        if (selectedUser != null) {
                            val atUserBean = AtUserBean()
                            atUserBean.uid = selectedUser.uid.toLong()
                            atUserBean.name = selectedUser.screen_name
                            atUserBean.avatarUrl = selectedUser.avatar_url
                            CommunityDatabase.getInstance().saveAtUser(atUserBean)
                            val resultBean = UserBean()
                            resultBean.uid = selectedUser.uid.toLong()
                            resultBean.avatar_url = selectedUser.avatar_url
                            resultBean.screen_name = selectedUser.screen_name
                            val result = Intent()
                            result.putExtra("RESULT_SELECT_FRIEND", resultBean as Parcelable)
                            setResult(Activity.RESULT_OK, result)
                        }
                    }
                    finish()
                }
            }
        }
    }

    override fun onBackPressed() {
        // In page type 2 this reports RESULT_OK with no user extra, so the caller must allow a
        // missing RESULT_SELECT_FRIEND.
        setSelectResult(null)
        super.onBackPressed()
    }

    /**
     * Copies a SearchUserBean or AtUserBean into a UserBean. Any other bean, or null, leaves the
     * UserBean unfilled. Type 1 opens PrivateChatActivity, type 2 saves the user and sets the
     * result, and both then finish.
     */
    private fun selectUser(baseUserBean: BaseBean?) {
        val userBean = UserBean()
        if (baseUserBean is SearchUserBean) {
            userBean.uid = baseUserBean.uid.toLong()
            userBean.avatar_url = baseUserBean.avatar_url
            userBean.screen_name = baseUserBean.screen_name
        }
        if (baseUserBean is AtUserBean) {
            userBean.uid = baseUserBean.uid
            userBean.avatar_url = baseUserBean.avatarUrl
            userBean.screen_name = baseUserBean.name
        }
        if (pageType == 1) {
            startActivity(PrivateChatActivity.createIntentWithUser(this, userBean, false))
        }
        if (pageType == 2) {
            val bean = AtUserBean()
            bean.uid = userBean.uid
            bean.name = userBean.screen_name
            bean.avatarUrl = userBean.avatar_url
            CommunityDatabase.getInstance().saveAtUser(bean)
            setSelectResult(userBean)
        }
        finish()
    }

    /**
     * The flag is passed to the view model unchanged; page-chaining calls pass false.
     */
    private fun requestFriends(showPlaceHolder: Boolean) {
        viewModel.requestUsers(showPlaceHolder)
    }

    private fun hidePlaceHolder() {
        placeHolderManager?.hide()
    }

    /**
     * Does nothing outside page type 2. A null user still yields RESULT_OK with an empty intent.
     */
    private fun setSelectResult(userBean: UserBean?) {
        if (pageType == 2) {
            val intent = Intent()
            if (userBean != null) {
                intent.putExtra("RESULT_SELECT_FRIEND", userBean as Parcelable)
            }
            setResult(Activity.RESULT_OK, intent)
        }
    }

    /**
     * When isSkipAllowed is true, local data loads from the database behind a progress indicator.
     * Otherwise the account state picks placeholder 4 (complete profile) or 3 (log in).
     */
    override fun reloadAfterLogin() {
        if (AccountLoginHelper.isSkipAllowed()) {
            hidePlaceHolder()
            showProcessing()
            viewModel.loadDbData()
        } else if (AccountLoginHelper.isAccountEnabled()) {
            placeHolderManager?.showState(4)
        } else {
            placeHolderManager?.showState(3)
        }
    }

    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        // Consuming every group click stops the user from collapsing the expanded groups.
        return true
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // When group 0 holds the last key (the recent-contacts group in page type 2), the click is
        // tracked under "recent" by its 1-based child position.
        if ((groupPosition == 0) && (viewModel.getUserGroups().keyAt(0) == viewModel.getLastKey())) {
            PageTracker.getInstance().setOutSegments("recent", (childPosition + 1).toString())
            selectUser(friendAdapter!!.getChild(groupPosition, childPosition))
            return false
        }
        // Any other click is tracked by its 1-based position across all groups. With earlier
        // groups of sizes 3 and 5, child 2 of group 2 gives 1+3+5+2 = 11.
        var indexNumber = 1
        for (i in 0 until groupPosition) {
            indexNumber += friendAdapter!!.getGroup(i)!!.size
        }
        PageTracker.getInstance().setOutSegments("friend", (indexNumber + childPosition).toString())
        selectUser(friendAdapter!!.getChild(groupPosition, childPosition))
        return false
    }

    override fun onClick(v: View) {
        // Rapid repeated taps are dropped before any branch runs.
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        if (v.id == R.id.btn_back) {
            setSelectResult(null)
            finish()
        } else if (v.id == R.id.iv_eliminate) {
            // Clearing the text fires afterTextChanged, which restores the grouped list.
            binding.searchEditText.setText(null)
        } else if (v.id == R.id.rl_search) {
            //激活键盘
            binding.searchEditText.requestFocus()
            KeyboardUtils.showKeyboard(binding.searchEditText)
        }
    }

    /**
     * The page type is exposed as the chat type, so 1 means chat mode and 2 means pick mode.
     */
    override fun getChatType(): Int {
        return pageType
    }
}
