/*
 * Lets the user pick a tag, either from a two-column grid of history and hot tags or from a paged
 * list of keyword search results, and returns the chosen tag to the caller. onCreate sets up
 * views, exposure reporters, listeners and LiveData observers, then asks the view model to load
 * tags. The three view-model streams feed the two adapters and the no-network placeholder. Each
 * change to the search field starts a search and decides which of the two lists is visible. Tag
 * exposures are reported in batches under "tag/expose" and flushed when the activity pauses.
 */
package com.renvozo.mtcommunity.search.activity

import listener.OnTopicClickListener
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.CodingUtil
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.meitupic.routingannotation.ExportedMethod
import app.recycler2.TaskCallback
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.RecyclerViewExposureHelper
import search.TagSearchAdapter
import search.TagSearchAdapter2
import analytics.report.StatisticsManager
import account.config.KeyboardUtils
import app.ads.download.PlaceHolderView
import toast.ToastUtil
import utils.NetworkUtils
import watcher.SimpleTextWatcher

class CommunityTagSearchActivity : CommunityBaseActivity(){

    companion object {
        /**
         * Uses the fixed request code 2020, so the caller's onActivityResult must check for that
         * code; on success the tag comes back under the "key_result_tag" extra.
         */
        @ExportedMethod
        @JvmStatic
        fun startCommunityTagSearchActivity(activity: Activity) {
            activity.startActivityForResult(Intent(activity, CommunityTagSearchActivity::class.java), 2020)
        }

        /**
         * Same launch as above, but the caller supplies the request code.
         */
        @ExportedMethod
        @JvmStatic
        fun startCommunityTagSearchActivity(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, CommunityTagSearchActivity::class.java), requestCode)
        }
    }

    private var cancelBtn: TextView? = null
    private var editText: EditText? = null
    private var clearIcon: ImageView? = null
    /**
     * Grid for history and hot tags. It is shown in place of searchTagList, and only one of the
     * two is visible at a time (see showSearchResults).
     */
    private var historyTagList: RecyclerView? = null
    private var tagAdapter: TagSearchAdapter? = null
    private var historyExposureHelper: RecyclerViewExposureHelper<TagBean, BaseBean>? = null
    private var searchTagList: LoadMoreRecyclerView? = null
    private var searchAdapter: TagSearchAdapter2? = null
    private var searchExposureHelper: RecyclerViewExposureHelper<TagBean, BaseBean>? = null
    private var placeholderHelper: PlaceHolderView? = null
    /**
     * Source of the tags, hot-tag and search-tag LiveData streams that observeViewModel subscribes
     * to.
     */
    private var viewModel: CommunityTagSearchViewModel? = null

    /**
     * initView must run before initExposureHelpers, because both helpers dereference the two lists
     * with !!, which would throw on null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_tag_search)
        // Registers page statistics under "world_choosetag" for this lifecycle; the lambda
        // supplies this activity.
        PageStatisticsObserver.observe(lifecycle, "world_choosetag") { asActivity() }
        viewModel = ViewModelProviders.of(this).get(CommunityTagSearchViewModel::class.java)
        initView()
        initExposureHelpers()
        bindListeners()
        observeViewModel()
        viewModel?.loadTags()
        // Keyed by hashCode(), the same key loadMoreTags passes to FeedEventReporter.
        AutoRefreshHelper.create(hashCode(), lifecycle)
    }

    private fun initView() {
        cancelBtn = findViewById(R.id.cancel_btn)
        editText = findViewById(R.id.edit_text)
        clearIcon = findViewById(R.id.eliminate)
        historyTagList = findViewById(R.id.rv_history_and_hot_tag)
        searchTagList = findViewById(R.id.rv_search_tag)

        // state 2 shows the no-network hint
        placeholderHelper = PlaceHolderView.Builder()
            .setViewStub(findViewById<ViewStub>(R.id.vs_place_holder))
            .putState(2, R.string.community_no_notwork_notify_without_refresh, R.drawable.bg_nonetwork)
            .build()

        editText?.setHint(R.string.meitu_community_search_tag_tips)


        tagAdapter = TagSearchAdapter(this)
        // The grid has 2 columns, and the adapter's span lookup decides how many of them each item
        // takes.
        GridLayoutManager(this, 2).run {
            spanSizeLookup = tagAdapter?.getSpanSizeLookup()
            historyTagList?.layoutManager = this
        }
        historyTagList?.setHasFixedSize(true)
        historyTagList?.setItemAnimator(DefaultItemAnimator())
        historyTagList?.adapter = tagAdapter


        searchAdapter = TagSearchAdapter2(null, this)
        searchTagList?.layoutManager = LinearLayoutManager(this)
        searchTagList?.setHasFixedSize(true)
        searchTagList?.setItemAnimator(DefaultItemAnimator())
        searchTagList?.adapter = searchAdapter
        searchAdapter?.setRecyclerView(searchTagList)


        // The activity starts in history mode: the history grid is visible, while the search list
        // and clear icon are hidden.
        showSearchResults(false)

    }

    /**
     * 初始化曝光帮助类
     */
    private fun initExposureHelpers() {
        // The two helpers read items in opposite ways: this one looks up a tag by position through
        // getItem and returns null from getItems. The search helper returns null from getItem and
        // reads the whole current result list instead. Both turn a tag into a StatisticsTagBean of
        // id, name and from.
        historyExposureHelper = object : RecyclerViewExposureHelper<TagBean, BaseBean>(historyTagList!!) {
            override fun onReport(statisticsTagBeans: List<BaseBean>) {
                StatisticsManager.getInstance().reportBatch("tag/expose", statisticsTagBeans)
            }

            override fun createStatistic(position: Int, tagBean: TagBean): BaseBean {
                return StatisticsTagBean(tagBean.tagId, tagBean.tagName, tagBean.from)
            }

            override fun getItems(): List<TagBean>? {
                return null
            }

            override fun getItem(position: Int): TagBean? {
                return tagAdapter?.getTagAt(position)
            }
        }

        searchExposureHelper =
                object : RecyclerViewExposureHelper<TagBean, BaseBean>(searchTagList!!) {
                    override fun onReport(statisticsTagBeans: List<BaseBean>) {
                        StatisticsManager.getInstance().reportBatch("tag/expose", statisticsTagBeans)
                    }

                    override fun getItems(): List<TagBean>? {
                        // Yields null until the view model has posted a search result with data.
                        return viewModel?.getSearchTags()?.value?.data
                    }

                    override fun createStatistic(position: Int, tagBean: TagBean): BaseBean {
                        return StatisticsTagBean(tagBean.tagId, tagBean.tagName, tagBean.from)
                    }

                    override fun getItem(position: Int): TagBean? {
                        return null
                    }
                }
    }

    private fun bindListeners() {
        editText?.setOnKeyListener(View.OnKeyListener { v, keyCode, event -> handleEnterKey(v, keyCode, event) })

        editText?.addTextChangedListener(object : SimpleTextWatcher() {

            // setText inside onTextChanged fires onTextChanged again. Clearing this flag makes
            // that nested call return at once, so the search runs only once, with the truncated
            // text.
            private var open = true

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (!open) {
                    return
                }
                var text = s.toString()
                // Caps the text at 18 as measured by CodingUtil.calcLength. For example, if every
                // character measured 1 and 20 were typed: index 19 gives a prefix of 19 > 18, so
                // text shrinks to 19 characters and index becomes 18; that prefix measures 18, the
                // loop stops, and truncated keeps the first 18 characters.
                if (CodingUtil.calcLength(text, true) > 18f) {
                    // Taken before setText replaces the content, so the cursor can be put back
                    // afterwards.
                    val select = editText?.selectionStart ?: 0
                    var index = text.length - 1
                    // Trims from the end until the prefix measures 18 or less by
                    // CodingUtil.calcLength. Because index starts at length - 1, truncated always
                    // drops at least the last character of the text. After the loop, text is one
                    // character longer than index, so substring(0, index) stays in range.
                    while (CodingUtil.calcLength(text.substring(0, index), true) > 18f) {
                        text = text.substring(0, index)
                        index--
                    }
                    val truncated = text.substring(0, index)
                    open = false
                    editText?.setText(truncated)
                    // Searches with the truncated text and resets the result list to the new
                    // keyword, as the untruncated branch does.
                    viewModel?.searchTags(truncated)
                    searchAdapter?.clear()
                    searchAdapter?.setKeyword(truncated)
                    open = true
                    ToastUtil.showResToast(R.string.community_publish_over_text)
                    // Clamps the saved cursor to the new length, because setSelection beyond the
                    // text end throws.
                    if (select <= truncated.length) {
                        editText?.setSelection(select)
                    } else {
                        editText?.setSelection(truncated.length)
                    }
                } else {
                    // Every change searches, including deletions down to an empty string, and
                    // drops the previous results first.
                    viewModel?.searchTags(text)
                    searchAdapter?.clear()
                    searchAdapter?.setKeyword(text)
                }
            }

            // Only switches which list is visible. Text made only of blanks counts as empty, so "
            // " keeps the history shown even though onTextChanged has already searched with "  ".
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    val text = it.toString()
                    if (!TextUtils.isEmpty(text)) {
                        val charList = text.toCharArray()
                        var start = 0
                        var end = charList.size - 1
                        var foundHead = false
                        // First walks start forward to the first non-blank character, then walks
                        // end back to the last one. An all-blank string ends with start past end
                        // and trimmed empty.
                        while (start <= end) {
                            val c = charList[if (!foundHead) start else end]
                            // A space and every character with a code below it, such as tab or
                            // newline, count as blank.
                            val whitePlace = c - ' ' <= 0
                            if (!foundHead) {
                                if (!whitePlace) {
                                    foundHead = true
                                } else {
                                    start++
                                }
                            } else {
                                if (!whitePlace) {
                                    break
                                } else {
                                    end--
                                }
                            }
                        }
                        // For example, " ab " ends with start 1 and end 2, which gives "ab".
                        val trimmed = text.subSequence(start, end + 1).toString()
                        if (trimmed.isEmpty()) {
                            showSearchResults(false)
                        } else {
                            showSearchResults(true)
                        }
                    } else {
                        showSearchResults(false)
                    }
                }
            }
        })

        searchTagList?.setLoadMoreListener(TaskCallback {
            loadMoreTags()
        })

        val listener = View.OnClickListener { view -> handleViewClick(view) }
        // Any change in scroll state on either list hides the keyboard; the same listener object
        // is added to both lists.
        val histroyScrollListener : RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                KeyboardUtils.hideKeyboard(editText)
            }
        }
        cancelBtn?.setOnClickListener(listener)
        clearIcon?.setOnClickListener(listener)
        historyTagList?.addOnScrollListener(histroyScrollListener)
        searchTagList?.addOnScrollListener(histroyScrollListener)

        // History, hot and search tags all share this listener, so tapping any of them returns
        // that tag to the caller.
        val clickListener = OnTopicClickListener<TagBean> { handleTagClick(it) }
        tagAdapter?.setTagClickListener(clickListener)
        searchAdapter?.setOnTagClickListener(clickListener)
        // The clean-history action is routed to viewModel.retry() through retryLoad.
        tagAdapter?.setCleanHistoryListener(View.OnClickListener { v -> retryLoad(v) })
    }

    /**
     * On Enter key-down it hides the keyboard, shows a toast if offline and consumes the event. It
     * starts no search, since searches already run from onTextChanged. Other keys return false and
     * are left to the EditText.
     */
    private fun handleEnterKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event!!.action == KeyEvent.ACTION_DOWN) {
            KeyboardUtils.hideKeyboard(editText)
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            return true
        }
        return false
    }

    /**
     * Refreshes the feed trace id under this activity's hashCode(), then calls searchTags with
     * null; text changes pass the typed text instead.
     */
    private fun loadMoreTags() {
        FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
        viewModel?.searchTags(null)
    }

    /**
     * Emptying the text also fires the text watcher, which searches with "". Cancel finishes
     * without setResult, so the caller gets RESULT_CANCELED.
     */
    private fun handleViewClick(view: View?) {
        if (view === clearIcon) {
            editText?.setText("")
            showSearchResults(false)
            KeyboardUtils.showKeyboard(editText)
        } else if (view === cancelBtn) {
            finish()
        }
    }

    private fun handleTagClick(result: TagBean) {
        returnSelectedTag(result)
    }

    private fun retryLoad(view: View?) {
        viewModel?.retry()
    }

    /**
     * INVISIBLE rather than GONE keeps each list's layout space while the other list is shown.
     */
    private fun showSearchResults(show: Boolean) {
        if (show) {
            historyTagList?.visibility = View.INVISIBLE
            searchTagList?.visibility = View.VISIBLE
            clearIcon?.visibility = View.VISIBLE
        } else {
            historyTagList?.visibility = View.VISIBLE
            searchTagList?.visibility = View.INVISIBLE
            clearIcon?.visibility = View.INVISIBLE
        }
    }

    /**
     * Sends pending batched exposure reports whenever the page leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        StatisticsManager.getInstance().flush()
    }

    private fun observeViewModel() {
        // getTags feeds the history grid, getHotTags drives the hot tags and the placeholder, and
        // getSearchTags feeds the search list.
        viewModel?.getTags()?.observe(this, Observer<List<TagBean>> { result -> handleHistoryUpdate(result) })
        viewModel?.getHotTags()?.observe(this, androidx.lifecycle.Observer<Resource<List<TagBean>>> { result -> handleSearchState(result) })
        viewModel?.getSearchTags()?.observe(this, androidx.lifecycle.Observer<Resource<List<TagBean>>> { result -> handleSearchResult(result) })
    }

    /**
     * ERROR and NONET both pass null to updateTags with true; any other status, and a null result,
     * is ignored. On SUCCESS the no-network placeholder is hidden only if it is in state 2, and
     * the exposure report is scheduled before the adapter receives the new list.
     */
    private fun handleSearchResult(result: Resource<List<TagBean>>?) {
        if (result != null) {
            when (result.status) {
                Resource.Status.ERROR -> {
                    if(!TextUtils.isEmpty(result.message)) {
                        ToastUtil.showShortToast(result.message)
                    }
                    searchAdapter?.updateTags(null, true)
                }
                Resource.Status.NONET -> searchAdapter?.updateTags(null, true)
                Resource.Status.SUCCESS -> {
                    if (placeholderHelper?.state == 2) {
                        placeholderHelper?.hide()
                    }
                    // A last page marks the list as having no more; otherwise showLoadMoreError is
                    // called.
                    if (result.isLastPage) {
                        searchTagList?.markNoMore()
                    } else {
                        searchTagList?.showLoadMoreError()
                    }
                    searchExposureHelper?.scheduleReport()
                    searchAdapter?.updateTags(result.data?.toMutableList(), result.hasHeader())
                }
                else -> {
                }
            }
        }
    }

    /**
     * A null list is ignored; otherwise a mutable copy replaces the history tags in the adapter.
     */
    private fun handleHistoryUpdate(result: List<TagBean>?) {
        if (result != null) {
            tagAdapter?.setHistoryTags(result.toMutableList())
        }
    }

    private fun handleSearchState(result: Resource<List<TagBean>>?) {
        if (result != null) {
            when (result.status) {
                Resource.Status.ERROR -> {
                    if(!TextUtils.isEmpty(result.message)) {
                        ToastUtil.showShortToast(result.message)
                    }
                    placeholderHelper?.hide()
                }
                // != false is true both when the history list is null or absent and when it is
                // empty. So the no-network placeholder appears only when no history tags are there
                // to show.
                Resource.Status.NONET -> if (viewModel?.getTags()?.value?.isEmpty() != false) {
                    placeholderHelper?.showState(2)
                }
                Resource.Status.SUCCESS -> {
                    placeholderHelper?.hide()
                    historyExposureHelper?.scheduleReport()
                    (result.data as List<TagBean>?)?.let {
                        tagAdapter?.setHotTags(it.toMutableList())
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Adds the tag to the view model's history and reports the click before returning it. The
     * Parcelable cast throws ClassCastException if TagBean does not implement Parcelable.
     */
    private fun returnSelectedTag(result: TagBean) {
        viewModel?.addTag(result)
        StatisticsTagBean.statisticClickTag(result)
        val intent = Intent().apply {
            putExtra("key_result_tag", result as Parcelable)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Supplies this activity to the page-statistics lambda in onCreate.
     */
    private fun asActivity(): Activity {
        return this
    }


}
