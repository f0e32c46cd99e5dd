/*
 * Lets the user pick a community topic and returns it to the calling activity. A two-column grid
 * shows history and hot topics until the input holds non-blank text. From then on, a paged list
 * shows search results. Each text change sends the current input to the view model and clears the
 * result adapter. The view model's LiveData then fill the adapters, drive the placeholder and
 * schedule exposure reports. onCreate must run initView before initExposureHelpers, because the
 * helpers dereference both recycler views with !!.
 */
package com.renvozo.mtcommunity.search.activity

import listener.OnTopicClickListener
import android.app.Activity
import android.content.Intent
import android.os.Bundle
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
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.StringWidthUtil
import com.renvozo.mtcommunity.R
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.ExposeTopicBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.RecyclerViewExposureHelper
import analytics.exposure.ExposeTopicCache
import analytics.report.StatisticsManager
import account.config.KeyboardUtils
import app.ads.download.PlaceHolderView
import search.TagSearchTopicAdapter
import search.TopicSearchAdapter
import toast.ToastUtil
import utils.NetworkUtils
import watcher.SimpleTextWatcher
import java.io.Serializable
import kotlin.math.min

/**
 * The view fields are nullable and stay null until initView assigns them in onCreate, so every use
 * goes through a safe call.
 */
class CommunityTopicSearchActivity : CommunityBaseActivity() {

    private var cancelButton: TextView? = null
    private var editText: EditText? = null
    private var clearButton: ImageView? = null

    private var historyRecyclerView: RecyclerView? = null
    private var topicAdapter: TagSearchTopicAdapter? = null
    /**
     * Reports exposures for the history/hot grid; searchExposureHelper does the same for the
     * search list, with a different source and type code.
     */
    private var hotExposureHelper: RecyclerViewExposureHelper<TopicBean, BaseBean>? = null

    private var searchRecyclerView: LoadMoreRecyclerView? = null
    private var searchAdapter: TopicSearchAdapter? = null
    private var searchExposureHelper: RecyclerViewExposureHelper<TopicBean, BaseBean>? = null

    private var statusView: PlaceHolderView? = null

    private var viewModel: CommunityTopicSearchViewModel? = null

    companion object {
        /**
         * The caller gets RESULT_OK with the chosen TopicBean under "key_result_topic", delivered
         * through onActivityResult with the given requestCode.
         */
        @ExportedMethod
        @JvmStatic
        fun startCommunityTopicSearchActivity(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, CommunityTopicSearchActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Records the selection in the view model first, so it can take part in the history shown next
     * time, then sets the result and closes the activity.
     */
    private fun returnSelectedTopic(bean: TopicBean) {
        viewModel?.selectTopic(bean)
        val intent = Intent()
        intent.putExtra("key_result_topic", bean as Serializable)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun bindListeners() {
        // Enter on key-down only hides the keyboard and warns when offline. Searching already
        // happens on every text change, so Enter is consumed here while other keys fall through.
        editText?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                KeyboardUtils.hideKeyboard(editText)
                if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        editText?.addTextChangedListener(
                object : SimpleTextWatcher() {

                    // Guards against re-entry: the setText call below fires onTextChanged again,
                    // and while this flag is false that nested call returns at once.
                    private var listening = true

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        if (!listening) {
                            return
                        }
                        var text = s.toString()
                        // Input wider than the limit is cut back until it fits
                        if (StringWidthUtil.calculateWidth(text, true) > 18f) {
                            // The cursor position is saved before setText moves it, then restored
                            // in the last step, clamped to the shortened length.
                            val curPost = editText?.selectionStart ?: 0
                            var cutPost = text.length - 1
                            while (StringWidthUtil.calculateWidth(text.substring(0, cutPost), true) > 18f) {
                                text = text.substring(0, cutPost)
                                cutPost--
                            }
                            text = text.substring(0, cutPost)
                            // From here to the re-enable step, the truncated text is written back
                            // and searched once, just as the else branch searches untruncated
                            // input.
                            listening = false
                            editText?.setText(text)
                            viewModel?.searchTopics(text)
                            searchRecyclerView?.let { searchAdapter?.clearTopics(it) }
                            searchAdapter?.splitKeyword(text)
                            listening = true
                            ToastUtil.showResToast(R.string.community_publish_over_text)
                            editText?.setSelection(min(curPost, text.length))
                        } else {
                            // Each change starts a new search for the current text, clears the old
                            // results and passes the text to splitKeyword.
                            viewModel?.searchTopics(text)
                            searchRecyclerView?.let { searchAdapter?.clearTopics(it) }
                            searchAdapter?.splitKeyword(text)
                        }
                    }

                    // Picks which list is visible: the search list only when the text has at least
                    // one character above a space.
                    override fun afterTextChanged(s: Editable?) {
                        if (s != null) {
                            val inputText = s.toString()
                            if (!TextUtils.isEmpty(inputText)) {
                                // Trim leading and trailing whitespace to decide whether anything was typed
                                var st = 0
                                var et = inputText.length - 1
                                var canceledSpace = false
                                while (st <= et) {
                                    val value = inputText[if (canceledSpace) et else st] <= ' '
                                    if (canceledSpace) {
                                        if (!value) {
                                            break
                                        } else {
                                            et--
                                        }
                                    } else {
                                        if (!value) {
                                            canceledSpace = true
                                        } else {
                                            st++
                                        }
                                    }
                                }
                                if (inputText.subSequence(st, et + 1).toString().isEmpty()) {
                                    switchResultViews(false)
                                } else {
                                    switchResultViews(true)
                                }
                            } else {
                                switchResultViews(false)
                            }
                        }
                    }
                }
        )

        // Load-more calls searchTopics with null instead of text, so which page comes next is up
        // to the view model. The trace id is keyed by this activity's hashCode, the same key given
        // to AutoRefreshHelper in onCreate.
        searchRecyclerView?.setLoadMoreListener {
            FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
            viewModel?.searchTopics(null)
        }

        // One listener serves both buttons and tells them apart by view identity.
        val clickListener = View.OnClickListener { view ->
            when (view) {
                clearButton -> {
                    // setText("") also passes through the text watcher, which searches for "" and
                    // switches to the history view. The explicit switch call repeats that, then
                    // the keyboard is reopened for new input.
                    editText?.setText("")
                    switchResultViews(false)
                    KeyboardUtils.showKeyboard(editText)
                }
                cancelButton -> finish()
            }
        }

        // Any scroll state change in either list hides the keyboard, whichever list is showing.
        val hideKeyboard = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                KeyboardUtils.hideKeyboard(editText)
            }
        }

        cancelButton?.setOnClickListener(clickListener)
        clearButton?.setOnClickListener(clickListener)

        historyRecyclerView?.addOnScrollListener(hideKeyboard)
        searchRecyclerView?.addOnScrollListener(hideKeyboard)

        // One listener is shared by both adapters, so a tap on a history, hot or search topic ends
        // the activity with that topic.
        val topicListener = OnTopicClickListener<TopicBean> { bean -> returnSelectedTopic(bean) }
        topicAdapter?.setTopicClickListener(topicListener)
        searchAdapter?.setOnTopicClickListener(topicListener)
        // The clear-history action in the grid adapter asks the view model to refreshTopics.
        topicAdapter?.setCleanHistoryListener(View.OnClickListener { viewModel?.refreshTopics() })
    }

    /**
     * INVISIBLE rather than GONE keeps both lists laid out. The clear button is shown only while
     * search results are visible.
     */
    private fun switchResultViews(isTopicSearch: Boolean) {
        if (isTopicSearch) {
            historyRecyclerView?.visibility = View.INVISIBLE
            searchRecyclerView?.visibility = View.VISIBLE
            clearButton?.visibility = View.VISIBLE
        } else {
            historyRecyclerView?.visibility = View.VISIBLE
            searchRecyclerView?.visibility = View.INVISIBLE
            clearButton?.visibility = View.INVISIBLE
        }
    }

    private fun initView() {
        cancelButton = findViewById<TextView>(R.id.cancel_btn)
        editText = findViewById<EditText>(R.id.edit_text)
        clearButton = findViewById<ImageView>(R.id.eliminate)

        historyRecyclerView = findViewById<RecyclerView>(R.id.rv_history_and_hot_tag)
        searchRecyclerView = findViewById<LoadMoreRecyclerView>(R.id.rv_search_tag)

        // Placeholder state 2 is the no-network state. The hot-topic observer shows it, and the
        // search observer checks for it before hiding it.
        statusView = PlaceHolderView.Builder().setViewStub(findViewById<ViewStub>(R.id.vs_place_holder))
                .putState(2, R.string.community_no_notwork_notify_without_refresh, R.drawable.bg_nonetwork)
                .build()

        editText?.setHint(R.string.meitu_community_topic_search)

        topicAdapter = TagSearchTopicAdapter(this)

        // The grid has two columns, and the adapter's spanSizeLookup decides how many columns each
        // item takes.
        val layoutManager = GridLayoutManager(this, 2)
        layoutManager.spanSizeLookup = topicAdapter?.spanSizeLookup
        historyRecyclerView?.layoutManager = layoutManager
        historyRecyclerView?.setHasFixedSize(true)
        historyRecyclerView?.itemAnimator = DefaultItemAnimator()
        historyRecyclerView?.adapter = topicAdapter

        searchAdapter = TopicSearchAdapter(null, this)
        searchRecyclerView?.layoutManager = LinearLayoutManager(this)
        searchRecyclerView?.setHasFixedSize(true)
        searchRecyclerView?.itemAnimator = DefaultItemAnimator()
        searchRecyclerView?.adapter = searchAdapter

        switchResultViews(false)
    }

    private fun initExposureHelpers() {

        // The !! throws if historyRecyclerView is still null, which is why onCreate calls this
        // after initView.
        hotExposureHelper = object : RecyclerViewExposureHelper<TopicBean, BaseBean>(historyRecyclerView!!) {
            override fun onReport(baseBeans: MutableList<BaseBean>) {
                StatisticsManager.getInstance().reportBatch("topic/expose", baseBeans)
            }

            // The source and type code depend on isHistorySelectTopic. Every exposed topic is also
            // added to ExposeTopicCache, which onPause clears.
            override fun createStatistic(position: Int, topicBean: TopicBean): BaseBean {
                val sec_id = topicBean.getTopic_name()
                val source = if (topicBean.isHistorySelectTopic) "topic_history" else "topic_hot"
                val spm = PageTracker.getInstance().getSpm(source, position.toString())
                ExposeTopicCache.addTopic(ExposeTopicBean(sec_id, spm, topicBean.getTopic_id().toString()))
                return StatisticsTopicBean(topicBean.getTopic_name(), topicBean.getTopic_id().toString(), if (topicBean.isHistorySelectTopic) "4" else "5")
            }

            // This helper looks topics up one position at a time from the adapter and returns null
            // from getItems. The search helper does the reverse.
            override fun getItem(position: Int): TopicBean? {
                return topicAdapter?.getTopicAt(position)
            }

            override fun getItems(): MutableList<TopicBean>? {
                return null
            }
        }

        searchExposureHelper = object : RecyclerViewExposureHelper<TopicBean, BaseBean>(searchRecyclerView!!) {
            override fun onReport(baseBeans: MutableList<BaseBean>) {
                StatisticsManager.getInstance().reportBatch("topic/expose", baseBeans)
            }

            override fun createStatistic(position: Int, topicBean: TopicBean): BaseBean {
                val sec_id = topicBean.getTopic_name()
                // Search positions in the SPM are 1-based, unlike the hot list, which passes the
                // position unchanged.
                val spm = PageTracker.getInstance().getSpm("search_result", (position + 1).toString())
                ExposeTopicCache.addTopic(ExposeTopicBean(sec_id, spm, topicBean.getTopic_id().toString()))
                return StatisticsTopicBean(topicBean.getTopic_name(), topicBean.getTopic_id().toString(), "6")
            }

            override fun getItem(position: Int): TopicBean? {
                return null
            }

            override fun getItems(): List<TopicBean>? {
                // Items come from the latest search LiveData value, so they match whatever the
                // observer last gave the adapter.
                return viewModel?.getSearchTopicResult()?.value?.data
            }
        }

    }

    private fun observeViewModel() {
        // Any non-null history list is copied into a mutable list for the grid adapter.
        viewModel?.getTopics()?.observe(this, Observer {
            if (it != null) {
                topicAdapter?.setHistoryTopics(it.toMutableList())
            }
        })

        // On success, the placeholder is hidden, an exposure report is scheduled and the hot
        // topics are shown. Error shows the message, if there is one, and hides the placeholder.
        viewModel?.getHotTopicResult()?.observe(this, Observer {
            if (it != null) {
                when (it.status) {
                    Resource.Status.SUCCESS -> {
                        statusView?.hide()
                        hotExposureHelper?.scheduleReport()
                        it.data?.let { hotTopics -> topicAdapter?.setHotTopics(hotTopics.toMutableList()) }
                    }
                    Resource.Status.ERROR -> {
                        if (!TextUtils.isEmpty(it.message)) {
                            ToastUtil.showShortToast(it.message)
                        }
                        statusView?.hide()
                    }
                    Resource.Status.NONET -> {
                        // The no-network placeholder appears only when there are no history
                        // topics, so existing history stays usable offline.
                        if (viewModel?.getTopics()?.value.isNullOrEmpty()) {
                            statusView?.showState(2)
                        }
                    }
                    else -> {}
                }
            }
        })

        viewModel?.getSearchTopicResult()?.observe(this, Observer {
            if (it != null) {
                when (it.status) {
                    Resource.Status.SUCCESS -> {
                        // Only the no-network placeholder is hidden here; any other placeholder
                        // state is left as it is.
                        if (statusView?.state == 2) {
                            statusView?.hide()
                        }
                        if (it.isLastPage) {
                            searchRecyclerView?.markNoMore()
                        } else {
                            searchRecyclerView?.showLoadMoreError()
                        }
                        searchExposureHelper?.scheduleReport()
                        // The second argument is true while more pages remain.
                        searchAdapter?.updateTopics(it.data?.toMutableList(), !it.isLastPage)
                    }
                    Resource.Status.ERROR -> {
                        if (!TextUtils.isEmpty(it.message)) {
                            ToastUtil.showShortToast(it.message)
                        }
                        // An error, or no network, gives the adapter no data, with the same true
                        // flag as a page that has more to come.
                        searchAdapter?.updateTopics(null, true)
                    }
                    Resource.Status.NONET -> {
                        searchAdapter?.updateTopics(null, true)
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Setup order: layout, page statistics, view model, views, exposure helpers (which need the
     * views), listeners, observers, and then the first load, so its results reach observers that
     * are already registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_tag_search)
        // The page is tracked under "world_choosetopic", bound to this activity's lifecycle.
        PageStatisticsObserver.observe(lifecycle, "world_choosetopic") {
            this@CommunityTopicSearchActivity
        }
        viewModel = ViewModelProviders.of(this).get(CommunityTopicSearchViewModel::class.java)
        initView()
        initExposureHelpers()
        bindListeners()
        observeViewModel()
        // Starts the first load of topics for the grid. Results arrive through the observers
        // registered just above.
        viewModel?.loadMoreTopics()
        // Uses the same hashCode key as the trace id refreshed in the load-more listener.
        AutoRefreshHelper.create(hashCode(), lifecycle)
    }

    /**
     * Each time the activity leaves the foreground, the keyboard is hidden, cached topic exposures
     * are dropped and pending statistics are flushed.
     */
    override fun onPause() {
        super.onPause()
        KeyboardUtils.hideKeyboard(editText)
        ExposeTopicCache.clear()
        StatisticsManager.getInstance().flush()
    }
}
