/*
 * Shows a bottom-anchored dialog listing one feed's favorites-trend entries, each rendered as a
 * clickable user name followed by a clickable favorites name. The feed arrives through the
 * arguments that newInstance builds. initViews sends the first request, pull-to-refresh resets
 * paging and requests again, and reaching the list end requests more, all through one shared
 * callback. That callback moves to the UI thread and merges results into dataList, which the
 * adapter, click handlers and exposure tracker all read. If a request fails and nothing is shown
 * yet, the feed's embedded favorites_items are displayed instead.
 */
package com.renvozo.mtcommunity.favorites.dialog

import com.renvozo.community.album.base.extension.FragmentExtension.getSafeActivity
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.report.StatisticsManager
import api.requests.FavoritesApi
import app.ads.download.UserDisplayHelper
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.common.SafeDialogFragment
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FavoritesTrendsBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.StatisticsFavoritesBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.util.RecyclerViewExposureHelper
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import toast.ToastUtil
import display.DensityUtils

class FavoritesTrendsDialog : SafeDialogFragment() {
    private var pullDownLayout: FavoritesTrendsPullDownLayout? = null
    private var refreshLayout: PullToRefreshLayout? = null
    private var recyclerView: LoadMoreRecyclerView? = null
    private var adapter: FavoritesAdapter? = null
    private var feedBean: FeedBean? = null
    /**
     * Reads dataList through getItems, so it sees exactly what the adapter shows; it is created
     * only after initViews has set recyclerView.
     */
    private var exposureTracker: RecyclerViewExposureHelper<FavoritesTrendsBean, BaseBean>? = null

    private val favoritesPresenter = FavoritesApi()

    /**
     * Backing list for the adapter, the click handlers and exposure reporting; it is mutated only
     * inside runOnUiThread blocks of the callback.
     */
    private val dataList = ArrayList<FavoritesTrendsBean>()
    /**
     * A single instance is reused for first load, refresh and load-more, so its paging state
     * carries over between requests.
     */
    private val callback = FavoritesResponseCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host activity is looked up lazily through getSafeActivity, so it may be null once
        // the fragment is detached.
        PageStatisticsObserver.observe(lifecycle, "world_favorites_list") { getHostActivity(this) }
        if (arguments != null) {
            feedBean = arguments!!.getParcelable(KEY_FEED)
        }
        // Every request reads feedBean!!.feed_id, so without a feed in the arguments the dialog
        // asks to dismiss itself.
        if (feedBean == null) {
            dismissAllowingStateLoss()
        }
        // Keyed by hashCode(), the same key the trace-id calls in bindListeners and
        // loadMoreFavorites pass to FeedEventReporter.
        AutoRefreshHelper.create(hashCode(), lifecycle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Android only honours requestWindowFeature before the dialog's content is set, so it is
        // done here, before the inflated view is attached.
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(
            R.layout.community_dialog_fragment_favorites_trends, container, false
        )
    }

    override fun onPause() {
        super.onPause()
        // Flushes queued statistics, including batched exposure reports, whenever the dialog
        // leaves the foreground.
        StatisticsManager.getInstance().flush()
    }

    override fun onStart() {
        super.onStart()
        // A transparent window background lets the layout's own background show; the window is
        // then sized to full screen width and to the pull-down layout's dismissDistance, and
        // pinned to the bottom.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layoutParams = dialog!!.window!!.attributes
        layoutParams.width = DensityUtils.getScreenWidth()
        layoutParams.height =
            FavoritesTrendsPullDownLayout.dismissDistance
        layoutParams.gravity = Gravity.BOTTOM
        dialog!!.window!!.attributes = layoutParams
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val window = dialog!!.window
        window?.setWindowAnimations(R.style.dialog_show_bottom_style)
        // Order matters: initExposureTracker uses recyclerView!! and bindListeners uses
        // pullDownLayout!!, both of which initViews assigns.
        initViews(view)
        initExposureTracker()
        bindListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each visible entry is turned into a StatisticsFavoritesBean holding the favorites id, name
     * and owner uid, and the resulting batch is sent to "collects/expose" through
     * StatisticsManager.
     */
    private fun initExposureTracker() {
        exposureTracker =
            object : RecyclerViewExposureHelper<FavoritesTrendsBean, BaseBean>(recyclerView!!) {
                override fun onReport(baseBeans: List<BaseBean>) {
                    StatisticsManager.getInstance()
                        .reportBatch("collects/expose", baseBeans)
                }

                override fun getItems(): List<FavoritesTrendsBean> {
                    return dataList
                }

                override fun createStatistic(
                    index: Int,
                    statsBean: FavoritesTrendsBean
                ): BaseBean? {
                    return (StatisticsFavoritesBean()).apply {
                        collect_id = statsBean.favoritesBean.id
                        collect_name = statsBean.favoritesBean.name
                        from = 3
                        collect_uid = statsBean.userBean.uid
                    }
                }

                override fun getItem(index: Int): FavoritesTrendsBean? {
                    return null
                }
            }
    }

    private fun initViews(view: View) {
        refreshLayout = view.findViewById(R.id.pullToRefresh)
        recyclerView = view.findViewById(R.id.recycler_view)
        pullDownLayout = view.findViewById(R.id.fl_root)
        view.findViewById<View>(R.id.btn_toolbar_right_navi)
            .setOnClickListener(View.OnClickListener { dismissOnClick(it) })
        adapter = FavoritesAdapter()
        // The cast is needed because setAdapter takes an Adapter of plain ViewHolder, while
        // FavoritesAdapter is typed on FavoritesViewHolder.
        @Suppress("UNCHECKED_CAST")
        recyclerView?.setAdapter(adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?)
        val llManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView?.setLayoutManager(llManager)
        // The spinner is cleared again by updateList on success or by showFailure on error.
        refreshLayout?.showRefreshing()
        favoritesPresenter.getTrends(feedBean!!.feed_id, callback)
    }

    private fun dismissOnClick(v: View) {
        dismissAllowingStateLoss()
    }

    private fun getHostActivity(rootFragment: FavoritesTrendsDialog): Activity? {
        return rootFragment.getSafeActivity()
    }

    private fun bindListeners() {
        refreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                // The trace id is "0.0" for a refresh and "1.0" for load-more, both keyed by this
                // dialog's hashCode.
                FeedEventReporter.refreshFeedTraceId(
                    this@FavoritesTrendsDialog.hashCode(),
                    "0.0"
                )
                // Paging is reset only here; load-more passes the same callback without resetting
                // it.
                callback.resetPaging(true)
                favoritesPresenter.getTrends(feedBean!!.feed_id, callback)
            }
        }
        )
        // The lambda's this is the dialog, so loadMoreFavorites receives the fragment explicitly.
        recyclerView?.setLoadMoreListener { this.loadMoreFavorites(this) }
        // Pulling the layout down far enough closes the dialog, the same as the toolbar button.
        pullDownLayout!!.setOnDismissListener(object : FavoritesTrendsPullDownLayout.OnDismissListener {
            override fun onDismiss() {
                dismissAllowingStateLoss()
            }
        }
        )
    }

    private fun loadMoreFavorites(rootFragment: FavoritesTrendsDialog) {
        FeedEventReporter.refreshFeedTraceId(
            rootFragment.hashCode(),
            "1.0"
        )
        rootFragment.favoritesPresenter.getTrends(rootFragment.feedBean!!.feed_id, rootFragment.callback)
    }

    /**
     * Both overrides call super first so the base pager updates its state, then drop the result if
     * the fragment has no activity, and otherwise post the UI work to the main thread.
     */
    inner class FavoritesResponseCallback :
        PagerResponseCallback<FavoritesTrendsBean>() {
        override fun onPageResult(
            list: MutableList<FavoritesTrendsBean?>?, isFirstPage: Boolean,
            noMore: Boolean, fromCache: Boolean
        ) {
            super.onPageResult(list, isFirstPage, noMore, fromCache)
            if (getSafeActivity() == null) {
                return
            }
            getSafeActivity()!!.runOnUiThread(Runnable {
                updateList(
                    this@FavoritesTrendsDialog, isFirstPage,
                    list, noMore
                )
            })
        }

        override fun handleResponseFailure(responseBean: ResponseBean) {
            super.handleResponseFailure(responseBean)
            if (getSafeActivity() == null) {
                return
            }
            getSafeActivity()!!.runOnUiThread(Runnable {
                showFailure(
                    this@FavoritesTrendsDialog, responseBean
                )
            })
        }

        private fun showFailure(rootFragment: FavoritesTrendsDialog, responseBean: ResponseBean) {
            rootFragment.refreshLayout!!.setRefreshing(false)
            // The fallback applies only when the list is empty, so pages that are already loaded
            // stay visible after a failed load-more.
            if (rootFragment.feedBean!!.favorites_items != null && rootFragment.dataList.isEmpty()) {
                rootFragment.dataList.addAll(rootFragment.feedBean!!.favorites_items)
                rootFragment.adapter!!.notifyDataSetChanged()
            }
            // Shows the server message when there is one, otherwise a generic network error
            // string.
            if (!TextUtils.isEmpty(responseBean.msg)) {
                ToastUtil.showShortToast(responseBean.msg)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }

        private fun updateList(
            rootFragment: FavoritesTrendsDialog,
            isFirstPage: Boolean,
            list: MutableList<FavoritesTrendsBean?>?,
            noMore: Boolean
        ) {
            rootFragment.refreshLayout!!.setRefreshing(false)
            // A first page replaces the list; a null first page falls back to the feed's embedded
            // favorites_items, or leaves the list empty if there are none.
            if (isFirstPage) {
                if (list != null) {
                    rootFragment.dataList.clear()
                    rootFragment.dataList.addAll(list as MutableList<FavoritesTrendsBean>)
                } else {
                    rootFragment.dataList.clear()
                    if (rootFragment.feedBean!!.favorites_items != null) {
                        rootFragment.dataList.addAll(rootFragment.feedBean!!.favorites_items)
                    }
                }
            } else {
                // Later pages drop entries already present (by equals) before appending, and list
                // shrinks to match. For example, with 20 shown and a page of 10 containing 2
                // repeats, 8 are appended and notifyItemRangeInserted(28 - 8 = 20, 8) is called.
                list!!.removeAll(rootFragment.dataList)
                rootFragment.dataList.addAll(list as MutableList<FavoritesTrendsBean>)
            }
            // Marks the end of the list when the server reports no more pages, so the recycler
            // stops asking for more.
            if (noMore) {
                recyclerView!!.markNoMore()
            } else {
                recyclerView!!.showLoadMoreError()
            }
            if (isFirstPage) {
                adapter!!.notifyDataSetChanged()
            } else {
                adapter!!.notifyItemRangeInserted(
                    adapter!!.itemCount - list!!.size, list.size
                )
            }
            // Exposure is re-evaluated after every data change so that newly visible rows get
            // reported.
            exposureTracker!!.scheduleReport()
        }
    }


    /**
     * Reads dataList live; positions match dataList indices because every change goes through
     * updateList or showFailure.
     */
    inner class FavoritesAdapter : RecyclerView.Adapter<FavoritesViewHolder>() {
        private val clickListener: View.OnClickListener = View.OnClickListener {
                val pos: Int
                // getChildAdapterPosition needs a direct child of the RecyclerView, so an avatar
                // click resolves through its parent, which is assumed to be the row root.
                if (it.id == R.id.iv_avatar) {
                    pos = recyclerView?.getChildAdapterPosition(it.parent as ViewGroup) ?: -1
                } else {
                    pos = recyclerView?.getChildAdapterPosition(it) ?: -1
                }
                // A missing recycler or an unattached view gives -1, which falls outside the range
                // and is ignored. The tracked segment is 1-based, so row 0 is sent as "1".
                if (pos in 0..dataList.size - 1) {
                    PageTracker.getInstance().setOutSegments("list",(pos+1).toString())
                    if (it.id == R.id.iv_avatar) {
                        val userBean = dataList[pos].userBean
                        UserHelper.startUserMainActivity(context, userBean.uid)
                    } else if (context != null) {
                        startActivity(
                            CommunityFavoritesActivity.createIntent(
                                context!!,
                                dataList[pos].favoritesBean
                            )
                        )
                    }
                }
            }

        override fun onCreateViewHolder(container: ViewGroup, viewType: Int): FavoritesViewHolder {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.community_item_favorites_trends, container, false)
            val holder = FavoritesViewHolder(view)
            // Row and avatar share one listener and are told apart by view id: the avatar opens
            // the user page by uid, and the row opens the favorites activity.
            holder.itemView.setOnClickListener(clickListener)
            holder.avatarView.setOnClickListener(clickListener)
            return holder
        }

        override fun onBindViewHolder(holder: FavoritesViewHolder, position: Int) {
            val trendsBean = dataList[position]
            val info = trendsBean.userBean.screen_name
            // This plain string is what is shown only when context is null; otherwise it is
            // replaced by the built link text below.
            var text: CharSequence? = BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites_trends_to_text)
            // The text is screen_name + to_text + " " + name + " ", with newlines in the name
            // turned into spaces. For example, with info "Ann" and a to_text of length 4, the user
            // link covers [0, 3) and the favorites link covers [7, ss.length), which includes the
            // spaces around the name.
            var ss = info + BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites_trends_to_text)
            ss += " " + trendsBean.favoritesBean.name.replace("\n".toRegex(), " ") + " "
            val spanList = ArrayList<LinkSpan>()
            val userLink = LinkSpan(info)
            userLink.range = LinkRange(0, info.length)
            userLink.setTextColor(Color.parseColor("#2c2e30"))
            userLink.setHighlightColor(Color.parseColor("#2c2e30"))
            userLink.setTextStyle(0)
            userLink.setClickListener(
                UserLinkClickListener(
                    position,
                    this@FavoritesTrendsDialog
                )
            )
            spanList.add(userLink)

            val channelLink =
                LinkSpan(" " + trendsBean.favoritesBean.name.replace("\n".toRegex(), " ") + " ")
            channelLink.range =
                LinkRange((info + BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites_trends_to_text)).length, ss.length)
            channelLink.setTextColor(Color.parseColor("#FF6187C6"))
            channelLink.setHighlightColor(Color.parseColor("#FF6187C6"))
            channelLink.setClickListener(
                FavoritesLinkClickListener(
                    position,
                    trendsBean, this@FavoritesTrendsDialog
                )
            )
            spanList.add(channelLink)
            // Always true here, since both links were just added.
            if (spanList.size > 0) {
                text = context?.let {
                    LinkTextBuilder.create(it, ss)
                        .addLinks(spanList).build()
                }
            }
            holder.infoView.setText(text)
            LinkTextBuilder.applyTo(holder.infoView, 1)

            // The avatar is loaded from a thumbnail URL derived from avatar_url, with the user's
            // identity_type passed to the loader.
            val thumbUrl =
                ImageThumbnailUtils.getThumbnailUrl(trendsBean.userBean.avatar_url, 45)
            UserDisplayHelper.loadAvatar(
                holder.avatarView,
                thumbUrl,
                trendsBean.userBean.identity_type,
                1
            )
        }

        /**
         * The count comes straight from dataList, which the notify calls in updateList depend on.
         */
        override fun getItemCount(): Int {
            return dataList.size
        }


        /**
         * The fragment is passed in explicitly.
         */
        inner class FavoritesLinkClickListener(
            private val position: Int,
            private val bean: FavoritesTrendsBean, private val rootFragment: FavoritesTrendsDialog
        ) : LinkSpan.ClickSpanListener {
            /**
             * Records the 1-based row, sends a favorites click statistic, and opens the favorites
             * page only while the fragment still has a context.
             */
            override fun onSpanClick(link: LinkSpan, text: String) {
                PageTracker.getInstance().setOutSegments("list", (position+1).toString())
                val favoritesBean = bean.favoritesBean
                StatisticsFavoritesBean.statisticClickEvent(favoritesBean.id, 3)
                val context = rootFragment.context
                if (context != null) {
                    rootFragment.startActivity(
                        CommunityFavoritesActivity.createIntent(
                            context,
                            favoritesBean
                        )
                    )
                }
            }


        }


        inner class UserLinkClickListener(
            private val position: Int,
            private val rootFragment: FavoritesTrendsDialog
        ) : LinkSpan.ClickSpanListener {
            /**
             * The user page is opened by the clicked span's text, which is the screen name,
             * whereas an avatar click opens it by uid.
             */
            override fun onSpanClick(link: LinkSpan, text: String) {
                PageTracker.getInstance().setOutSegments("list",(position+1).toString())
                val context = rootFragment.context
                if (context != null) {
                    UserHelper.startUserMainActivityByScreenName(
                        context,
                        text,
                        4
                    )
                }
            }
        }
    }

    /**
     * Both views are looked up once per holder and reused for every bind.
     */
    inner class FavoritesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
        val infoView: TextView = itemView.findViewById(R.id.tv_info)
    }

    companion object {
        private const val KEY_FEED = "KEY_FEED"

        /**
         * This is the only place KEY_FEED is written; onCreate reads it back and dismisses the
         * dialog if the feed is missing.
         */
        fun newInstance(feedBean: FeedBean): FavoritesTrendsDialog {
            val args = Bundle()
            args.putParcelable(KEY_FEED, feedBean)
            val fragment = FavoritesTrendsDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
