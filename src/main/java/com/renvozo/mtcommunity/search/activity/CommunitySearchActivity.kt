/*
 * Runs the community search screen: a search bar whose text drives three views, which are the
 * history and recommendation list, the live suggestion list and a fragment container holding the
 * search results. Each text change goes through onTextChanged. Non-blank text hides the history
 * and requests suggestions from SearchApi, unless mEnableSuggest was cleared beforehand. Blank
 * text brings the history back. A confirmed keyword goes through startSearch to whichever result
 * fragment initFragment created for the launch type, and the cancel button, back button and search
 * field slide via animateSearchBar. Results from CommunitySearchViewModel and EventBus events are
 * routed into the adapters and fragments.
 */
package com.renvozo.mtcommunity.search.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import analytics.exposure.ExposeTopicCache
import analytics.report.ReportHelper
import analytics.report.StatisticsManager
import account.config.KeyboardUtils
import app.ads.download.RecyclerViewPositions
import app.model.CursorState
import app.window.StatusBarUtils2
import app.window.WindowInsetsUtils
import api.requests.SearchApi
import clickutil.RapidActionGuard
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.business.ads.core.bean.AllReportInfoBean
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.meitupic.meltenor.data.Resource.Status.ERROR
import com.renvozo.meitupic.meltenor.data.Resource.Status.NONET
import com.renvozo.meitupic.meltenor.data.Resource.Status.SUCCESS
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.ExposeTopicBean
import com.renvozo.mtcommunity.common.bean.HotSearchAdBean
import com.renvozo.mtcommunity.common.bean.HotSearchBean
import com.renvozo.mtcommunity.common.bean.RecommendTopicBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.SearchTipBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.search.fragment.FragmentCallback
import com.renvozo.mtcommunity.search.fragment.SearchAggregationFragment
import com.renvozo.mtcommunity.search.fragment.UserSearchFragment
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import app.system.android.ResourceUtils
import display.DensityUtils
import search.SearchAdapter
import search.SuggestAdapter
import toast.ToastUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import watcher.SimpleTextWatcher
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable

/**
 * @desc 社区搜索
 */
class CommunitySearchActivity : CommunityBaseActivity(), FragmentCallback {

    /**
     * Holds the cancel button; its width also sets how far animateSearchBar slides the bar.
     */
    private var mCancelBtn: TextView? = null
    private var mSearchBackBtn: ImageView? = null
    private var mInputEditText: EditText? = null
    private var mSearchTextLayout: RelativeLayout? = null

    private var mEliminateBtn: ImageView? = null

    private var mHistoryRecyclerView: LoadMoreRecyclerView? = null
    private var mSuggestRecyclerView: RecyclerView? = null
    private var mHistoryAdapter: SearchAdapter? = null
    private var mSuggestAdapter: SuggestAdapter? = null
    private var mViewModel: CommunitySearchViewModel? = null

    private var mAggregationFragment: SearchAggregationFragment? = null
    private var mUserFragment: UserSearchFragment? = null
    private var mFragmentContainer: ViewGroup? = null

    /**
     * Keyword that the current suggestion request was made for; it is re-applied to the suggestion
     * adapter when results arrive.
     */
    private var mCurrentKeyword: String? = null

    /**
     * One-shot switch: code that sets the text itself clears it first, so the next onTextChanged
     * skips the suggestion request and turns it back on.
     */
    private var mEnableSuggest = true
    /**
     * Last text suggestions were requested for; onInputTouchEvent compares against it to avoid
     * re-requesting for unchanged text.
     */
    private var mLastInput = ""
    /**
     * Keyword from the launch intent at first, then overwritten by each keyword passed to
     * startSearch.
     */
    private var mSearchKey: String? = null
    private var mSearchHint: String? = null
    /**
     * Set only for homepage launches and cleared after the first onResume, so the feed trace id is
     * refreshed once per launch from there.
     */
    private var mFirstLaunch = false
    /**
     * Counts down each initial load that finishes (hot searches, first topic page, first
     * hot-search ad). At 0 the history list is refreshed and its loading state cleared.
     */
    private var mRetryCount = MAX_RETRY_COUNT

    /**
     * One of the SEARCH_FROM_* constants, read from the intent. It chooses the hint, the result
     * fragment, the suggestion type and whether the initial lists load.
     */
    private var mSearchFromType = 0

    private val mRequester = SearchApi()

    /**
     * Receives suggestion pages from mRequester. The list is applied on the UI thread because the
     * callback is not assumed to arrive there.
     */
    private val mSearchCallback = object : PagerResponseCallback<SearchTipBean>() {
        override fun onPageResult(
            dataList: List<SearchTipBean>, noMoreData: Boolean, isRequestSuccess: Boolean, pagerIsEmpty: Boolean
        ) {
            super.onPageResult(dataList, noMoreData, isRequestSuccess, pagerIsEmpty)
            securelyRunOnUiThread {
                dispatchSearchResult(dataList)
            }
        }

        // Written as an extension on the activity so it can reach the activity's private fields
        // from inside the anonymous callback object.
        private fun CommunitySearchActivity.dispatchSearchResult(dataList: List<SearchTipBean>) {
            mCurrentKeyword?.let {
                mSuggestAdapter?.setKeyword(it)
            }
            mSuggestAdapter?.items = dataList
            // Posted to the list so exposure is measured after the new items have been laid out;
            // measuring earlier would read stale visible positions.
            mSuggestRecyclerView?.post { reportExposureDelayed() }
        }

        private fun reportExposureDelayed() {
            reportSuggestExposureInView()
        }
    }

    /**
     * Setup order matters: initView reads mSearchFromType and mSearchKey, so the intent extras are
     * read first. bindListeners must run before the preset text is set so the watcher sees it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils2.setFullScreenLayout(this)
        setContentView(R.layout.community_search_activity_layout)
        WindowInsetsUtils.addStatusBarPadding(findViewById(R.id.root))
        EventBus.getDefault().register(this)

        // Obtained from ViewModelProviders, so the same view model instance survives configuration
        // changes.
        mViewModel = ViewModelProviders.of(this).get(CommunitySearchViewModel::class.java)
        mSearchFromType = intent.getIntExtra(COM_SEARCH_FROM_TYPE, SEARCH_FROM_HOMEPAGE_BUTTON)
        mSearchKey = intent.getStringExtra(EXTRA_SEARCH_KEY)
        mSearchHint = intent.getStringExtra(KEY_SEARCH_HINT)

        initView()
        initFragment(savedInstanceState)
        bindListeners()
        observeViewModel()

        // With a preset keyword the screen opens straight on results. mEnableSuggest is cleared so
        // this setText does not request suggestions, and the cursor is hidden.
        if (!mSearchKey.isNullOrEmpty()) {
            mHistoryRecyclerView?.visibility = View.GONE
            mEnableSuggest = false
            mInputEditText?.setText(mSearchKey)
            mEliminateBtn?.visibility = View.VISIBLE
            mInputEditText?.setSelection(mSearchKey!!.length)
            mInputEditText?.isCursorVisible = false
            // Posted so mCancelBtn is likely laid out and has a width; animateSearchBar derives
            // its slide distance from that width.
            mCancelBtn?.post {
                showSearchBarDelayed()
            }
        }

        // Only homepage launches fill the history area with search words, hot searches,
        // recommended topics and the hot-search ad. Other launch types leave those lists unloaded.
        if (mSearchFromType == SEARCH_FROM_HOMEPAGE_BUTTON ||
            mSearchFromType == SEARCH_FROM_HOMEPAGE_INPUT_BAR) {
            mFirstLaunch = true
            mViewModel?.loadSearchWords()
            mViewModel?.loadHotSearches()
            mViewModel?.loadRecommendTopics(false)
            mViewModel?.loadHotSearchAd()
        }
    }

    /**
     * Balances the EventBus registration made in onCreate, so the destroyed activity no longer
     * receives onEvent calls.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Binds the views and adapters. The hint depends on the launch type, and on homepage paths the
     * keyboard is opened after 500 ms.
     */
    private fun initView() {
        mCancelBtn = findViewById(R.id.cancel_btn)
        mInputEditText = findViewById(R.id.edit_text)
        mEliminateBtn = findViewById(R.id.eliminate)
        mFragmentContainer = findViewById(R.id.fl_content)
        mSearchTextLayout = findViewById(R.id.rl_search_text)
        mSearchBackBtn = findViewById(R.id.iv_search_back)

        // A homepage input bar with a non-empty hint shows that hint and raises the keyboard. An
        // empty hint falls back to the default hint with no keyboard.
        if (mSearchFromType == SEARCH_FROM_HOMEPAGE_BUTTON) {
            mInputEditText?.setHint(R.string.meitu_community_search_hint)
            mInputEditText?.postDelayed(this::showKeyboardOnInit, 500L)
        } else if (mSearchFromType == SEARCH_FROM_HOMEPAGE_INPUT_BAR) {
            if (TextUtils.isEmpty(mSearchHint)) {
                mInputEditText?.setHint(R.string.meitu_community_search_hint)
            } else {
                mInputEditText?.setHint(mSearchHint)
                mInputEditText?.postDelayed(this::showKeyboardOnHint, 500L)
            }
        } else {
            mInputEditText?.setHint(R.string.community_search_input_key_hint)
        }


        mSuggestRecyclerView = findViewById(R.id.rv_suggest)
        val suggestAdapter = SuggestAdapter(this)
        mSuggestRecyclerView?.adapter = suggestAdapter
        mSuggestRecyclerView?.addItemDecoration(SearchDividerDecoration(suggestAdapter))
        mSuggestRecyclerView?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mSuggestAdapter = suggestAdapter

        // The history adapter is attached to its list after being set as the adapter, so
        // attachRecyclerView sees a list already bound to it.
        mHistoryRecyclerView = findViewById<LoadMoreRecyclerView>(R.id.rv_history_and_recommend)?.also {
            it.layoutManager = LinearLayoutManager(secureContextForUI)
            mHistoryAdapter = SearchAdapter()
            it.adapter = mHistoryAdapter!!

            mHistoryAdapter?.attachRecyclerView(it)
        }
        // History starts expanded only for launches from the challenge or user pages; homepage
        // launches start collapsed.
        mHistoryAdapter?.isHistoryExpanded = mSearchFromType != SEARCH_FROM_HOMEPAGE_BUTTON &&
            mSearchFromType != SEARCH_FROM_HOMEPAGE_INPUT_BAR
    }

    /**
     * Wires every input, list and adapter callback. The touch listener returns false, so the
     * EditText still handles its own touches, which is why the accessibility lint is suppressed.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun bindListeners() {
        val clickListener = View.OnClickListener {
            onButtonClick(it)
        }
        mCancelBtn?.setOnClickListener(clickListener)
        mEliminateBtn?.setOnClickListener(clickListener)
        mSearchBackBtn?.setOnClickListener(clickListener)

        // Once the user edits text on an input-bar launch, the custom hint is dropped and
        // mSearchHint is nulled. After that, Enter on empty text no longer searches the old hint.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }
                if (mSearchFromType == SEARCH_FROM_HOMEPAGE_INPUT_BAR && !TextUtils.isEmpty(mSearchHint)
                    && mInputEditText?.hint != getString(R.string.meitu_community_search_hint)
                ) {
                    mInputEditText?.setHint(R.string.meitu_community_search_hint)
                    mSearchHint = null
                }
                onTextChanged(s)
            }
        }
        // Routes touches to onInputTouch, which reacts only to ACTION_DOWN and never consumes the
        // event.
        mInputEditText?.setOnTouchListener { view: View, event: MotionEvent ->
            onInputTouch(
                    view,
                    event
            )
        }
        mInputEditText?.addTextChangedListener(textWatcher)
        mInputEditText?.setOnKeyListener { view: View, keyCode: Int, keyEvent: KeyEvent ->
            onInputKey(
                    view,
                    keyCode,
                    keyEvent
            )
        }
        // Suggestion taps go to onSuggestClick with the item and its zero-based index, which
        // becomes a one-based rank for reporting.
        mSuggestAdapter?.setOnItemClickListener { data, index -> onSuggestClick(data, index) }

        // Shared by both lists: any scroll state change on a non-empty list hides the keyboard, so
        // dragging results or history closes the keyboard.
        val recyclerViewScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (recyclerView == mSuggestRecyclerView && mSuggestAdapter != null) {
                    if ((mSuggestAdapter?.itemCount ?: 0) > 0) {
                        hideKeyboard()
                    }
                }
                if (recyclerView == mHistoryRecyclerView && mHistoryAdapter != null) {
                    if ((mHistoryAdapter?.itemCount ?: 0) > 0) {
                        hideKeyboard()
                    }
                }
            }
        }
        mSuggestRecyclerView?.addOnScrollListener(recyclerViewScrollListener)
        mHistoryRecyclerView?.addOnScrollListener(recyclerViewScrollListener)


        mHistoryRecyclerView?.setLoadMoreListener { onHistoryLoadMore() }

        // Handles keyword taps, history removal and history clearing coming from the history
        // adapter.
        mHistoryAdapter?.setOnSearchOperationListener(object : SearchAdapter.OnSearchOperationListener {
            override fun onSearchKeyword(keyword: String) {
                // A non-blank keyword is searched at once. "  " counts as blank here because trim
                // drops every character up to and including the space.
                if (!TextUtils.isEmpty(keyword) && keyword.trim { it <= ' ' }.isNotEmpty()) {
                    mEnableSuggest = false
                    mInputEditText?.setText(keyword)
                    mEliminateBtn?.visibility = View.VISIBLE
                    mInputEditText?.setSelection(keyword.length)
                    hideKeyboard()
                    mInputEditText?.isCursorVisible = false

                    mHistoryRecyclerView?.visibility = View.GONE
                    startSearch(keyword)
                    return
                }

                // A keyword that is blank but not empty only updates the clear button's
                // visibility; nothing is searched.
                if (!TextUtils.isEmpty(keyword)) {
                    mEliminateBtn?.visibility = View.VISIBLE
                } else {
                    mEliminateBtn?.visibility = View.INVISIBLE
                }
            }

            // Removes the entry from the adapter's own list and picks a notify call from the new
            // size. Dropping to 2 or 0 entries rebinds everything. A collapsed history with more
            // than 2 left rebinds the slot, and its neighbour when position is 0, instead of
            // animating a removal.
            override fun onSearchHistoryRemove(position: Int, keyword: String) {
                mHistoryAdapter?.let { adapter ->
                    val list = adapter.getSearchHistory() ?: return
                    list.removeAt(position)
                    if (list.size == 2 || list.isEmpty()) {
                        adapter.notifyDataSetChanged()
                    } else if (!adapter.isHistoryExpanded && list.size > 2) {
                        adapter.notifyItemChanged(position)
                        if (position == 0) {
                            adapter.notifyItemChanged(position + 1)
                        }
                    } else {
                        adapter.notifyItemRemoved(position)
                    }

                    mViewModel?.addSearchWord(keyword)
                }
            }

            // Clears the stored words through the view model and empties the adapter's copy, so
            // the list empties immediately rather than waiting for the observer.
            override fun onHistoryToggle() {
                mViewModel?.clearSearchWords()
                if (mHistoryAdapter != null) {
                    mHistoryAdapter?.getSearchHistory()?.clear()
                    mHistoryAdapter?.notifyDataSetChanged()
                }
            }
        })

        mHistoryAdapter?.setOnTopicClickListener { onRecommendTopicClick(it) }
    }

    /**
     * Returns to the history view. setText(null) runs onTextChanged with empty text, which hides
     * suggestions and the result container.
     */
    fun clearSearch() {
        mInputEditText?.setText(null)
        mHistoryRecyclerView?.visibility = View.VISIBLE
        mHistoryAdapter?.setLoading(false)

        hideFragmentContainer()

        // The keyboard opens 100 ms later while the bar slides back to its collapsed position.
        mInputEditText?.postDelayed({
            showKeyboardDelayed()
        }, 100L)
        animateSearchBar(false, true)
    }

    /**
     * Central switch for the text: non-blank text shows suggestions (or only consumes the
     * mEnableSuggest skip), and blank text restores history. Both paths hide the result container.
     */
    fun onTextChanged(s: Editable) {
        val key = s.toString()
        if (!TextUtils.isEmpty(key) && key.trim { it <= ' ' }.isNotEmpty()) {
            mHistoryRecyclerView?.visibility = View.GONE
            mEliminateBtn?.visibility = View.VISIBLE
            // Hides the result container whenever live suggestions appear, so suggestions and
            // results are never shown together.
            if (mEnableSuggest) {
                mSuggestRecyclerView?.visibility = View.VISIBLE
                mCurrentKeyword = key
                mLastInput = key
                mSuggestAdapter?.setKeyword(key)

                hideFragmentContainer()

                // Suggestion source: 1 for challenge / user pages, 4 otherwise
                val type = if (mSearchFromType == SEARCH_FROM_USER_PAGE ||
                    mSearchFromType == SEARCH_FROM_CHALLENGE_DETAIL_PAGE) {
                    1
                } else {
                    4
                }
                mRequester.loadSearchSuggestions(key, type, mSearchCallback)
            } else {
                // Consumes the one-shot skip; the next change, typically the user's own typing,
                // requests suggestions again.
                mEnableSuggest = true
            }
            return
        }

        // Here the text is empty or only whitespace. The clear button stays visible for whitespace
        // so it can still be cleared, and is removed only for empty text.
        if (!TextUtils.isEmpty(key)) {
            mEliminateBtn?.visibility = View.VISIBLE
        } else {
            mEliminateBtn?.visibility = View.GONE
        }
        mSuggestRecyclerView?.visibility = View.GONE
        mSuggestAdapter?.setKeyword("")
        mSuggestAdapter?.items = null
        mHistoryRecyclerView?.visibility = View.VISIBLE
        mHistoryAdapter?.setLoading(false)

        hideFragmentContainer()
    }

    /**
     * Hides the soft keyboard using the window token of the search field. Nothing happens if no UI
     * context is available.
     */
    fun hideKeyboard() {
        secureContextForUI?.let { context ->
            (context.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.let { imm ->
                imm.hideSoftInputFromWindow(mInputEditText?.applicationWindowToken, 0)
            }
        }
    }

    /**
     * Hides suggestions before the null check, so a null keyword still clears them. The keyword is
     * removed from the stored words and the bar expands with animation.
     */
    private fun startSearch(keyword: String?) {
        mSuggestRecyclerView?.visibility = View.GONE
        if (keyword == null) {
            return
        }

        mSearchKey = keyword

        // removeSearchWord is called before the search is handed to the fragment; the list is
        // updated through the view model's search-words data that onHistoryChanged observes.
        mViewModel?.removeSearchWord(keyword)
        // The branch mirrors initFragment: homepage launches created only the aggregation fragment
        // and other launches only the user fragment, so the other reference is null and the call
        // is skipped.
        if (mSearchFromType == SEARCH_FROM_HOMEPAGE_BUTTON || mSearchFromType == SEARCH_FROM_HOMEPAGE_INPUT_BAR) {
            mAggregationFragment?.performSearch(keyword)
        } else {
            mUserFragment?.searchByKeyword(keyword)
        }
        animateSearchBar(true, true)
    }

    /**
     * Adds an exposure entry for each visible suggestion of type 2 that has text. The spm rank is
     * index + 1, so the first row reports "1".
     */
    private fun reportSuggestExposureInView() {
        val start: Int = RecyclerViewPositions.getFirstVisiblePosition(mSuggestRecyclerView?.layoutManager)
        val end: Int = RecyclerViewPositions.getLastVisiblePosition(mSuggestRecyclerView?.layoutManager)
        val list: List<SearchTipBean>? = mSuggestAdapter?.items
        if (list != null) {
            // Clamps the visible range to the list. For example start = -1, end = 5 and 3 items
            // gives 0..2. An empty list gives 0..-1, and the loop runs zero times.
            val first = start.coerceAtLeast(0)
            val last = end.coerceAtMost(list.size - 1)
            for (index in first..last) {
                val search = list[index]
                if (search.type == 2) {
                    search.text?.let {
                        val spm = PageTracker.getInstance().getSpm("word_recommend", (index + 1).toString())
                        val expose = ExposeTopicBean(it, spm)
                        ExposeTopicCache.addTopic(expose)
                    }
                }
            }
        }
    }

    private fun showKeyboardDelayed() {
        KeyboardUtils.showSoftInput(mInputEditText)
        mInputEditText?.isCursorVisible = true
    }

    /**
     * Called once per finished initial load. The count stops at 0, and the refresh runs on the
     * call that reaches 0 and on any later call made at 0.
     */
    private fun onRetryLoadDone() {
        if (mRetryCount > 0) {
            mRetryCount--
        }
        // With MAX_RETRY_COUNT = 3, the refresh runs on the third completed load, whether each one
        // succeeded or failed.
        if (mRetryCount == 0) {
            mHistoryAdapter?.notifyDataSetChanged()
            mHistoryAdapter?.setLoading(false)
        }
    }

    /**
     * Resets the aggregation fragment's app bar to expanded before hiding, so the results show the
     * bar again when they reappear.
     */
    private fun hideFragmentContainer() {
        mAggregationFragment?.expandAppBar()
        mFragmentContainer?.visibility = View.GONE
    }

    /**
     * Creates or reuses the single result fragment. Homepage launches use the aggregation fragment
     * under SEARCH_TAG_AGGREGATE, other launches use the user fragment under SEARCH_TAG_USER.
     */
    private fun initFragment(savedInstanceState: Bundle?) {
        if (mSearchFromType == SEARCH_FROM_HOMEPAGE_BUTTON || mSearchFromType == SEARCH_FROM_HOMEPAGE_INPUT_BAR) {
            // A tag lookup is done only when restoring from saved state, where the fragment
            // manager may already hold the fragment. A fresh start always builds a new one.
            var fragment =
                if (savedInstanceState != null) supportFragmentManager.findFragmentByTag(SEARCH_TAG_AGGREGATE) else null
            if (fragment == null) {
                fragment = SearchAggregationFragment.newInstance(mSearchKey ?: "")
                if (!TextUtils.isEmpty(mSearchKey)) {
                    mViewModel?.removeSearchWord(mSearchKey!!)
                }
            }

            // The activity registers itself as the fragment's callback on every path, including a
            // restored fragment, so onFragmentShown and onFragmentHidden reach this instance.
            mAggregationFragment = fragment as? SearchAggregationFragment
            mAggregationFragment?.setOnSubPageDataListener(this)
            val transaction = supportFragmentManager.beginTransaction()
            if (!fragment.isAdded) {
                transaction.add(R.id.fl_content, fragment, SEARCH_TAG_AGGREGATE)
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
            } else {
                transaction.show(fragment)
            }
            // Committed while allowing state loss, so the commit does not throw if state has
            // already been saved.
            transaction.commitAllowingStateLoss()
        } else {
            var fragment: Fragment? = if (savedInstanceState != null) {
                supportFragmentManager.findFragmentByTag(SEARCH_TAG_USER)
            } else {
                null
            }
            if (fragment == null) {
                fragment = UserSearchFragment.newInstance(mSearchFromType, mSearchKey ?: "")
                if (!TextUtils.isEmpty(mSearchKey)) {
                    mViewModel?.removeSearchWord(mSearchKey!!)
                }
            }

            // On this path the fragment is cast with as, so a fragment under SEARCH_TAG_USER that
            // is not a UserSearchFragment throws here instead of becoming null.
            mUserFragment = fragment as UserSearchFragment
            mUserFragment?.setSubPageDataListener(this)
            val transaction = supportFragmentManager.beginTransaction()
            if (!fragment.isAdded) {
                transaction.add(R.id.fl_content, fragment, SEARCH_TAG_USER)
                transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
            } else {
                transaction.show(fragment)
            }
            transaction.commitAllowingStateLoss()
        }
    }

    private fun showKeyboardOnInit() {
        KeyboardUtils.showSoftInput(mInputEditText)
    }

    private fun showKeyboardOnHint() {
        KeyboardUtils.showSoftInput(mInputEditText)
    }

    /**
     * True only when the container exists and is VISIBLE; the back key uses it to decide between
     * clearing results and leaving the screen.
     */
    private fun isFragmentContainerVisible(): Boolean {
        return mFragmentContainer != null && mFragmentContainer!!.visibility == View.VISIBLE
    }

    /**
     * Subscribes to the view model's five LiveData sources with this activity as owner, so updates
     * stop once the activity is destroyed.
     */
    private fun observeViewModel() {
        mViewModel?.apply {
            getSearchWords()?.observe(this@CommunitySearchActivity, androidx.lifecycle.Observer { onHistoryChanged(it) })
            getHotSearches()?.observe(this@CommunitySearchActivity, androidx.lifecycle.Observer { onHistoryResource(it) })
            getRecommendUsers()
                ?.observe(this@CommunitySearchActivity, androidx.lifecycle.Observer { onRecommendResource(it) })
            getRecommendTopics()
                ?.observe(this@CommunitySearchActivity, androidx.lifecycle.Observer { onSearchListResource(it) })
            getHotSearchAd()?.observe(this@CommunitySearchActivity, androidx.lifecycle.Observer { onHotAdResource(it) })
        }
    }

    /**
     * Replaces the adapter's history with a mutable copy, so later edits in onSearchHistoryRemove
     * do not touch the observed list.
     */
    private fun onHistoryChanged(keywordList: List<String>?) {
        if (keywordList != null) {
            mHistoryAdapter?.setSearchHistory(keywordList.toMutableList())
        }
    }

    /**
     * Hot searches: errors show their message if there is one, success passes the non-null
     * keywords to the adapter. Both paths count toward mRetryCount.
     */
    private fun onHistoryResource(resource: Resource<*>?) {
        if (resource != null) {
            when (resource.status) {
                ERROR, NONET -> {
                    if (!TextUtils.isEmpty(resource.message)) {
                        ToastUtil.showShortToast(resource.message)
                    }
                    onRetryLoadDone()
                }
                SUCCESS -> {
                    // Entries with a null keyword are dropped by mapNotNull, so [a, null, b]
                    // becomes [a, b].
                    val list = (resource.data as List<HotSearchBean>?)?.mapNotNull { it.keyword }
                    if (list != null) {
                        mHistoryAdapter?.setHotSearchList(list)
                    }
                    onRetryLoadDone()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Recommended users: same handling as hot searches. Every result, success or error, also calls
     * onRetryLoadDone, though this activity does not start that load itself.
     */
    private fun onRecommendResource(resource: Resource<*>?) {
        if (resource != null) {
            when (resource.status) {
                ERROR, NONET -> {
                    if (!TextUtils.isEmpty(resource.message)) {
                        ToastUtil.showShortToast(resource.message)
                    }
                    onRetryLoadDone()
                }
                SUCCESS -> {
                    val list = resource.data as List<RecommendUserBean>?
                    if (list != null) {
                        mHistoryAdapter?.setRecommendUsers(list)
                    }
                    onRetryLoadDone()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Recommended topics are paged. Every error reports a load-more error. Success updates the
     * list end marker and the adapter, and only a first page counts toward mRetryCount.
     */
    private fun onSearchListResource(resource: Resource<List<RecommendTopicBean>>?) {
        if (resource != null) {
            when (resource.status) {
                ERROR, NONET -> {
                    if (!TextUtils.isEmpty(resource.message)) {
                        ToastUtil.showShortToast(resource.message)
                    }
                    onRetryLoadDone()
                    mHistoryRecyclerView?.showLoadMoreError()
                }
                SUCCESS -> {
                    // On success the list is marked as finished only when the view model reports
                    // the end; otherwise showLoadMoreError is called.
                    if (resource.isEndReached) {
                        mHistoryRecyclerView?.markNoMore()
                    } else {
                        mHistoryRecyclerView?.showLoadMoreError()
                    }

                    mHistoryAdapter?.updateRecommendTopics(resource.data, resource.isFirstPage)
                    // Later pages from onHistoryLoadMore do not decrement the counter, so paging
                    // cannot trigger the initial-load refresh.
                    if (resource.isFirstPage) {
                        onRetryLoadDone()
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Hot-search ad: only a result that arrives while the adapter has no ad yet counts toward
     * mRetryCount. Reloads from onResume update the ad without counting.
     */
    private fun onHotAdResource(resource: Resource<*>?) {
        if (resource != null) {
            when (resource.status) {
                ERROR, NONET -> {
                    if (!TextUtils.isEmpty(resource.message)) {
                        ToastUtil.showShortToast(resource.message)
                    }
                    // On error the adapter's ad is left as it was; the counter is decremented only
                    // if no ad was ever set.
                    if (mHistoryAdapter?.getHotSearchAdBean() == null) {
                        onRetryLoadDone()
                    }
                }
                SUCCESS -> {
                    if (mHistoryAdapter?.getHotSearchAdBean() == null) {
                        mHistoryAdapter?.updateHotSearchAd(resource.data as HotSearchAdBean?)
                        onRetryLoadDone()
                    } else {
                        mHistoryAdapter?.updateHotSearchAd(resource.data as HotSearchAdBean?)
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Shows the result container; hideFragmentContainer is its counterpart.
     */
    private fun showFragmentContainer() {
        mFragmentContainer?.visibility = View.VISIBLE
    }

    private fun showSearchBarDelayed() {
        animateSearchBar(true, false)
    }

    /**
     * Slides the bar. Expanding moves the text field and cancel button right by distance and
     * brings the back button in from the left; collapsing reverses that. The translationX checks
     * make repeated calls in the same direction no-ops.
     */
    private fun animateSearchBar(expand: Boolean, animate: Boolean) {
        // Example: a cancel button 120 px wide and dp2px(15) = 45 gives distance 165; with gap 15,
        // the back button goes from -180 to -15 when expanding.
        val distance = (mCancelBtn?.width ?: 0) + DensityUtils.dp2px(15f)
        val gap = DensityUtils.dp2px(5f)
        if (expand) {
            // Expands only from the resting position, so an already expanded bar does not restart
            // the animation.
            if (mCancelBtn?.translationX == 0f) {
                if (animate) {
                    val animator = ValueAnimator.ofFloat(0f, distance.toFloat()).setDuration(250)
                    animator.addUpdateListener { onSearchBarAnimUpdate(distance, gap, it) }
                    // The back button is made visible and parked at -distance - gap when the
                    // animation starts, so it slides in together with the other views.
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            mSearchBackBtn?.visibility = View.VISIBLE
                            mSearchBackBtn?.translationX = -distance - gap.toFloat()
                        }
                    })
                    animator.start()
                } else {
                    mSearchBackBtn?.visibility = View.VISIBLE
                    mSearchTextLayout?.translationX = distance.toFloat()
                    mCancelBtn?.translationX = distance.toFloat()
                    mSearchBackBtn?.translationX = -gap.toFloat()
                }
            }
        } else {
            // Collapses only when the bar is currently shifted right. A collapsed bar, including
            // one that never expanded, is left alone.
            val translationX = mCancelBtn?.translationX ?: 0f
            if (translationX > 0) {
                if (animate) {
                    val animator = ValueAnimator.ofFloat(distance.toFloat(), 0f).setDuration(250)
                    animator.addUpdateListener { onSearchBarCollapseUpdate(distance, gap, it) }
                    animator.start()
                } else {
                    mSearchTextLayout?.translationX = 0f
                    mCancelBtn?.translationX = 0f
                    mSearchBackBtn?.translationX = -distance.toFloat() - gap.toFloat()
                }
            }
        }
    }

    /**
     * Moves all three views by the animated value. The back button stays distance + gap behind, so
     * at value = distance it rests at -gap.
     */
    private fun onSearchBarAnimUpdate(distance: Int, gap: Int, animator: ValueAnimator) {
        val translationX = animator.animatedValue as Float
        mSearchTextLayout?.translationX = translationX
        mCancelBtn?.translationX = translationX
        mSearchBackBtn?.translationX = translationX - distance - gap
    }

    /**
     * Same per-frame layout as onSearchBarAnimUpdate; only the direction of the animated value
     * differs.
     */
    private fun onSearchBarCollapseUpdate(distance: Int, gap: Int, animator: ValueAnimator) {
        val translationX = animator.animatedValue as Float
        mSearchTextLayout?.translationX = translationX
        mCancelBtn?.translationX = translationX
        mSearchBackBtn?.translationX = translationX - distance - gap
    }

    /**
     * Public way to put focus back in the field. It re-runs onTextChanged on the current text to
     * restore suggestions or history, collapses the bar, moves the cursor to the end and posts the
     * keyboard.
     */
    fun focusSearchInput() {
        mInputEditText?.isCursorVisible = true
        onTextChanged(mInputEditText!!.text)
        animateSearchBar(false, true)
        mInputEditText?.apply {
            setSelection(text?.length ?: 0)
        }
        mInputEditText?.post(this::showKeyboardOnFocus)
    }

    private fun showKeyboardOnFocus() {
        KeyboardUtils.showSoftInput(mInputEditText)
    }

    /**
     * Shows results only while the history list is gone, that is while a search is active.
     * Suggestions stay enabled only when the shown fragment is the aggregation one.
     */
    override fun onFragmentShown(fragment: Fragment) {
        if (mHistoryRecyclerView?.visibility == View.GONE) {
            showFragmentContainer()
            // For a UserSearchFragment this clears mEnableSuggest, so the next text change skips
            // its suggestion request.
            mEnableSuggest = fragment is SearchAggregationFragment
        }
    }

    /**
     * Keeps the container visible while searching even when the fragment reports it was hidden.
     */
    override fun onFragmentHidden(fragment: Fragment) {
        if (mHistoryRecyclerView?.visibility == View.GONE) {
            showFragmentContainer()
        }
    }

    /**
     * Back while results are visible returns to the history view instead of closing the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && isFragmentContainerVisible()) {
            clearSearch()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Stops page tracking, drops collected exposures and flushes statistics whenever the screen
     * leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        PageStatisticsObserver.stopTrackingPage(this, "world_searchpage")
        // The exposure cache is cleared on every pause, so suggestion exposures collected by
        // reportSuggestExposureInView do not carry over past a pause.
        ExposeTopicCache.clear()
        StatisticsManager.getInstance().flushEvent(RECOMMEND_USER_FLUSH_TAG)
        StatisticsManager.getInstance().flush()
    }

    /**
     * Restarts page tracking. It reloads the ad only after the initial loads have finished and
     * while history is on screen, and refreshes the trace id once on first launch.
     */
    override fun onResume() {
        super.onResume()
        PageStatisticsObserver.startTrackingPage(this, "world_searchpage", 0)
        // mRetryCount == 0 means all three initial loads have completed, so this reload is not
        // counted again by onHotAdResource.
        if (mRetryCount == 0 && mHistoryRecyclerView?.visibility == View.VISIBLE) {
            mViewModel?.loadHotSearchAd()
        }
        if (mFirstLaunch) {
            FeedEventReporter.refreshFeedTraceId(hashCode(), "3.0")
            mFirstLaunch = false
        }
    }

    override fun onStop() {
        super.onStop()
        hideKeyboard()
        mInputEditText?.isCursorVisible = false
    }

    /**
     * Always returns false, so the EditText still receives the touch and places the cursor.
     */
    private fun onInputTouch(view: View, event: MotionEvent): Boolean {
        onInputTouchEvent(event)
        return false
    }

    /**
     * Consumes only the ACTION_DOWN of Enter. Non-blank text is searched; empty text with a launch
     * hint searches the hint; otherwise a toast asks for input.
     */
    private fun onInputKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
            hideKeyboard()
            mInputEditText?.isCursorVisible = false
            val key = mInputEditText?.text.toString()
            FeedEventReporter.reportSearchConfirm(key, null, null)
            if (!TextUtils.isEmpty(key) && key.trim { it <= ' ' }.isNotEmpty()) {
                startSearch(key)
            } else if (!TextUtils.isEmpty(mSearchHint)) {

                // The hint is put into the field with mEnableSuggest cleared, so that setText does
                // not request suggestions before the search starts.
                val searchHint: String? = mSearchHint
                mInputEditText?.setText(searchHint)
                mInputEditText?.setSelection(searchHint?.length ?: 0)
                mEnableSuggest = false
                startSearch(searchHint)
                // The report info is taken from the launch intent only when the hint was searched,
                // and only if it is an AllReportInfoBean.
                if (intent != null && intent.hasExtra(SEARCH_REPORT_INFO)) {
                    val searchReportInfo: Serializable? = intent.getSerializableExtra(SEARCH_REPORT_INFO)
                    if (searchReportInfo is AllReportInfoBean) {
                        ReportHelper.reportClickEvent(searchReportInfo, "44001", "1", "xiu_searchhome", null)
                    }
                }
            } else {
                ToastUtil.showShortToast(getString(R.string.search_text_no_null))
            }
            return true
        }
        return false
    }

    /**
     * On ACTION_DOWN it shows the cursor and re-evaluates the text only if it differs from
     * mLastInput, then collapses the bar so the field has room.
     */
    private fun onInputTouchEvent(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            mInputEditText?.isCursorVisible = true
            if (mLastInput != mInputEditText!!.text.toString()) {
                onTextChanged(mInputEditText!!.text)
            }
            animateSearchBar(false, true)
        }
    }

    /**
     * Feed events go to both result fragments; only one is ever set, so the call on the null one
     * is skipped. For event type 4 the followBean is also passed to the history adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedEvent?) {
        event ?: return

        mUserFragment?.onFeedEvent(event)
        mAggregationFragment?.onFeedEvent(event)

        if (event.eventType == 4) {
            mHistoryAdapter?.onFollowEvent(event.followBean)
        }
    }

    /**
     * CursorState events update friendship state in the history adapter and are forwarded to the
     * result fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CursorState?) {
        event ?: return
        mHistoryAdapter?.updateUserFriendship(event)

        mUserFragment?.onBlackListEvent(event)
        mAggregationFragment?.onBlackListEvent(event)
    }

    /**
     * Account events reach only the user result fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccountEvent?) {
        event ?: return

        mUserFragment?.onLoginEvent(event)
    }

    /**
     * Type 1 opens the user's page and clears the search 500 ms later. Type 2 opens the topic
     * page. Any other type searches the text. The rank reported is index + 1.
     */
    private fun onSuggestClick(data: SearchTipBean?, index: Int) {
        data ?: return
        val rank = (index + 1).toString()
        val words = data.text

        when (data.type) {
            1 -> {
                val uid = data.uid
                UserHelper.startUserMainActivity(this, uid)
                FeedEventReporter.reportUserClick(uid, data.text, "", "word_recommend ", rank)
                // The clear is delayed 500 ms, so the search screen resets after the user page has
                // started.
                mHistoryRecyclerView?.postDelayed({ clearSearchDelayed() }, 500L)
            }
            // Type 2 opens the topic only when the text is non-null; the tracking segments and
            // click report are sent either way.
            2 -> {
                PageTracker.getInstance().setOutSegments("word_recommend", rank)
                FeedEventReporter.reportTopicClick(words, "", "word_recommend", rank)
                words?.let {
                    StatisticsTopicBean.statisticClickTopic(it, "", "7")
                    startActivity(CommunityTopicsActivity.createTopicIntent(this, it))
                }
            }
            else -> {
                // mEnableSuggest is cleared before setText so the chosen text does not trigger
                // another suggestion request; the suggestions are then emptied.
                mEnableSuggest = false
                mInputEditText?.setText(data.text)
                mInputEditText?.isCursorVisible = false
                hideKeyboard()
                FeedEventReporter.reportSearchConfirm(data.text, "word_recommend", rank)

                startSearch(data.text)
                mSuggestAdapter?.items = null
            }
        }
    }

    private fun clearSearchDelayed() {
        clearSearch()
    }

    /**
     * Next topic page on scroll; only homepage launches loaded topics, so other launch types
     * ignore load-more.
     */
    private fun onHistoryLoadMore() {
        if (mSearchFromType == SEARCH_FROM_HOMEPAGE_BUTTON ||
            mSearchFromType == SEARCH_FROM_HOMEPAGE_INPUT_BAR) {
            mViewModel?.loadRecommendTopics(true)
            FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
        }
    }

    private fun onRecommendTopicClick(data: RecommendTopicBean) {
        StatisticsTopicBean.statisticClickTopic(
                data.topicName,
                data.topicId.toString(),
                "9"
        )
        startActivity(CommunityTopicsActivity.createTopicIntent(this, data.topicName))
    }

    /**
     * Rapid taps are ignored. The cancel button hides the keyboard and finishes; the clear and
     * back buttons return to history.
     */
    private fun onButtonClick(v: View) {
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        val id = v.id
        val context: Activity? = secureContextForUI

        if (id == R.id.cancel_btn) {
            if (mInputEditText != null) {
                hideKeyboard()
            }
            context?.finish()
        } else if (id == R.id.eliminate || id == R.id.iv_search_back) {
            clearSearch()
        }
    }

    /**
     * Draws one line above the first suggestion across the full width, and one under every row
     * except the last, starting at the padding plus 16 dp.
     */
    inner class SearchDividerDecoration(private val mAdapter: RecyclerView.Adapter<*>) : RecyclerView.ItemDecoration() {
        private var mDividerPaint: Paint = Paint().apply {
            color = ResourceUtils.getColor(R.color.divider_grey)
        }

        private var mPaddingStart: Int = DensityUtils.dp2px(16F)
        private var mDividerHeight: Int = DensityUtils.dp2px(1F)

        override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDrawOver(c, parent, state)

            // Separator lines start at the list's left padding plus mPaddingStart; the line above
            // the first row starts at x = 0.
            val startX = parent.paddingLeft + mPaddingStart
            // Despite its name this is the right edge of every line: the width minus the right
            // padding.
            val left = parent.width - parent.paddingRight

            for (index in 0 until parent.childCount) {
                val child = parent.getChildAt(index)
                val position = parent.getChildAdapterPosition(child)
                // Stops at the first child without a valid adapter position (such as -1 during
                // removal), so lines are not drawn for stale children.
                if (position < 0 || position >= mAdapter.itemCount) {
                    break
                }
                val params = child.layoutParams as RecyclerView.LayoutParams
                val top = child.bottom + params.bottomMargin
                val bottom = top + mDividerHeight

                // The first row gets a line mDividerHeight tall along its top edge.
                if (position == 0) {
                    c.drawRect(0F, child.top.toFloat(), left.toFloat(),
                               (child.top + mDividerHeight).toFloat(),
                               mDividerPaint)
                }
                // The last row has no separator, so with 3 items lines are drawn under positions 0
                // and 1.
                if (position != mAdapter.itemCount - 1) {
                    c.drawRect(startX.toFloat(), top.toFloat(), left.toFloat(), bottom.toFloat(), mDividerPaint)
                }
            }
        }
    }

    /**
     * Intent keys and launch-type constants; the launch type controls hint, fragment, suggestion
     * type and initial loads in the activity.
     */
    companion object {
        private const val COM_SEARCH_FROM_TYPE = "search_from_type"
        private const val EXTRA_SEARCH_KEY = "EXTRA_SEARCH_KAY"
        private const val KEY_SEARCH_HINT = "KEY_SEARCH_HINT"
        // 点击主页上的搜索按钮
        private const val SEARCH_FROM_HOMEPAGE_BUTTON = 0x00
        // 点击主页上搜索相关的输入框
        private const val SEARCH_FROM_HOMEPAGE_INPUT_BAR = 0x01
        private const val SEARCH_FROM_CHALLENGE_DETAIL_PAGE = 0X02
        private const val SEARCH_FROM_USER_PAGE = 0x03

        private const val SEARCH_REPORT_INFO = "SEARCH_REPORT_INFO"


        private const val RECOMMEND_USER_FLUSH_TAG = "recommend_user/expose"

        private const val MAX_RETRY_COUNT = 3
        private const val SEARCH_TAG_USER = "CommunitySearchUserFragment"
        private const val SEARCH_TAG_AGGREGATE = "SearchAggregationFragment"

        /**
         * Builds the launch intent, adding key, hint and report info only when present, so
         * onCreate sees absent extras as null and defaults apply.
         */
        private fun startSearchActivityInternal(
            activity: Activity, searchKey: String?, searchHint: String?, searchFrom: Int, infoBean: AllReportInfoBean?
        ) {
            val intent = Intent(activity, CommunitySearchActivity::class.java).apply {
                // An empty key is left out, so the activity does not open on results.
                if (!TextUtils.isEmpty(searchKey)) {
                    putExtra(EXTRA_SEARCH_KEY, searchKey)
                }
                if (!TextUtils.isEmpty(searchHint)) {
                    putExtra(KEY_SEARCH_HINT, searchHint)
                }
                putExtra(COM_SEARCH_FROM_TYPE, searchFrom)
                if (infoBean != null) {
                    putExtra(SEARCH_REPORT_INFO, infoBean)
                }
            }
            activity.startActivity(intent)
        }

        /**
         * Opens the screen with neither a key nor a hint, only the launch type.
         */
        fun startSearchActivity(activity: Activity, searchFrom: Int) {
            startSearchActivityInternal(activity, null, null, searchFrom, null)
        }

        /**
         * Always sends the key, even an empty one, and starts for a result using the caller's
         * request code.
         */
        fun startSearchActivityForResult(activity: Activity, searchKey: String, searchFrom: Int, requestCode: Int) {
            val intent = Intent(activity, CommunitySearchActivity::class.java).apply {
                putExtra(EXTRA_SEARCH_KEY, searchKey)
                putExtra(COM_SEARCH_FROM_TYPE, searchFrom)
            }
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Homepage search button entry: no key and no hint, so the default hint is shown and the
         * keyboard opens after 500 ms.
         */
        @ExportedMethod
        @JvmStatic
        fun startCommunitySearchActivityFromHomePage(activity: Activity) {
            startSearchActivity(activity, SEARCH_FROM_HOMEPAGE_BUTTON)
        }

        /**
         * Homepage input-bar entry: the hint is shown in the field and searched on Enter with
         * empty text, and the report info is used for that click report.
         */
        @ExportedMethod
        @JvmStatic
        fun startCommunitySearchActivityFromHomePage(
            activity: Activity, hint: String, infoBean: AllReportInfoBean?
        ) {
            startSearchActivityInternal(activity, null, hint, SEARCH_FROM_HOMEPAGE_INPUT_BAR, infoBean)
        }
    }

}
