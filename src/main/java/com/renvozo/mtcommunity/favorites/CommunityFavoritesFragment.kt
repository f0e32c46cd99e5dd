/*
 * Shows one favorites folder as a header row above a two-column staggered grid of its feeds, and
 * lets the folder's owner edit or delete the folder and manage its feeds in batches. The folder
 * bean comes from the arguments. onViewCreated wires the views and sets needsRefresh, and the next
 * onResume builds a FeedPresenter for the feeds and a FavoritesListLoader for the folder details;
 * their callbacks fill the grid and the header. In edit mode, taps toggle feeds in selectedFeeds,
 * which the delete, move and build-folder flows send to FavoritesApi and then strip from the
 * presenter's dataList. EventBus events update likes, follows and folder membership in place, and
 * each folder change is broadcast as a FavoritesTabState.
 */
package com.renvozo.mtcommunity.favorites

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.favorites.dialog.FavoritesBuildDialogFragment
import com.renvozo.mtcommunity.favorites.dialog.FavoritesResultTipsPopWindow
import com.renvozo.mtcommunity.favorites.dialog.FavoritesSelectDialogFragment
import com.renvozo.mtcommunity.favorites.dialog.FavoritesUpdateDialogFragment
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.viewholder.SelectableFeedHolder
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import com.renvozo.util.ImageThumbnailUtils
import app.ads.download.FollowStateMapper
import api.requests.FavoritesApi
import app.model.FavoritesTabState
import listing.FavoritesListLoader
import app.net.params.NumberFormatter
import app.net.params.ScrollToTopHelper
import app.ads.download.FeedUtils
import app.ads.download.UserDisplayHelper
import analytics.report.StatisticsManager
import json.JsonUtils
import toast.ToastUtil
import app.window.WindowInsetsUtils
import clickutil.RapidActionGuard
import display.DensityUtils
import app.recycler2.TaskCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * 收藏夹编辑界面
 */
class CommunityFavoritesFragment : AbstractVideoFeedFragment() {

    /**
     * Owns dataList, the feeds shown below the header. Adapter position p maps to dataList index p
     * - 1 everywhere in this class, because getHeaderOffset returns 1. Stays null until
     * loadInitialData runs on the first resume after onViewCreated.
     */
    private var feedPresenter: FeedPresenter? = null
    /**
     * Loads the folder's own details and reports them to refreshCallback. It is created alongside
     * feedPresenter in loadInitialData.
     */
    private var favoritesLoader: FavoritesListLoader? = null
    /**
     * The folder being shown. It is read from the arguments in onCreateView and later replaced by
     * refreshCallback and by the edit dialog. Its user decides isOwner, and its id is the folder
     * id sent in every API call here.
     */
    private var favorites: FavoritesBean? = null
    /**
     * Target folder picked in the move dialog. moveCallback compares its id with the current
     * folder to decide whether the moved feeds leave this list or move to its front.
     */
    private var movedFavorites: FavoritesBean? = null

    /**
     * The inflated fragment layout. initViews and bindListeners look up views from it, and the
     * move and build tips anchor to its bottom.
     */
    private var rootView: View? = null
    /**
     * Top bar background whose alpha follows scrolling in updateTopBarAlpha.
     */
    private var maskView: View? = null
    private var titleView: TextView? = null
    private var followView: FollowView? = null
    private var shareView: ImageView? = null
    private var editView: TextView? = null
    private var manageView: TextView? = null

    /**
     * Edit-mode controls. setEditMode shows doneView and manageLayout only while editMode is true.
     */
    private var doneView: TextView? = null
    private var manageLayout: RelativeLayout? = null
    private var deleteView: TextView? = null
    private var moveView: TextView? = null
    private var selectAllView: TextView? = null

    /**
     * True while feeds are being selected. It changes what a feed tap does, disables the header
     * texts and keeps share hidden.
     */
    private var editMode = false
    /**
     * True when the folder user's uid equals the logged-in uid. It is recomputed in onCreateView,
     * after the folder loads and on login events, and wherever it is checked it only makes the
     * edit and manage controls visible.
     */
    private var isOwner = false
    /**
     * Set in onViewCreated and consumed by the next onResume, so data loads once per created view
     * rather than on every resume.
     */
    private var needsRefresh = false
    /**
     * Exposure tracker built in setupExposure; the same instance is handed to feedPresenter.
     */
    private var exposeHelper: com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper? = null

    /**
     * One listener for every clickable view, including the header name and avatar hooked in
     * createViewHolder; onViewClick dispatches on the view id.
     */
    private val clickListener = View.OnClickListener { view: View -> onViewClick(view) }

    /**
     * Registered with EventBus in onCreate and unregistered in onDestroy, so it also receives
     * events while no view exists; its handlers reach views and the adapter only through
     * null-checked calls.
     */
    private val eventSubscriber = EventSubscriber()
    /**
     * Feeds picked in edit mode, in tap order. The select-all button compares its size with
     * dataList's size. The delete, move and build flows read it, and setEditMode and
     * removeSelectedFeeds clear it.
     */
    private val selectedFeeds = ArrayList<FeedBean>()
    private val favoritesApi = FavoritesApi()
    /**
     * Formats the header's create time. create_time is treated as seconds and multiplied by 1000
     * before it becomes a Date.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    /**
     * Receives the folder details from favoritesLoader. On success it replaces favorites,
     * recomputes ownership, shows the owner controls, binds the top-bar follow view and rebinds
     * the header at position 0.
     */
    private val refreshCallback = object : BaseFeedPresenter.PresenterCallbackAdapter<FavoritesBean>() {
        override fun onItemLoaded(date: FavoritesBean?, isCache: Boolean) {
            super.onItemLoaded(date, isCache)
            // Results can arrive after the fragment loses its activity; in that case the result is
            // dropped.
            getActivitySafely() ?: return
            favorites = date
            isOwner = favorites?.user != null && favorites?.user?.uid == AccountLoginHelper.getCurrentUid()
            if (titleView != null) {
                titleView?.text = favorites?.user?.screen_name
            }
            if (isOwner) {
                editView?.visibility = View.VISIBLE
                manageView?.visibility = View.VISIBLE
            }
            // A missing user binds uid 0 and friendship status 0 through FollowStateMapper.
            followView?.bindUser(favorites?.user?.uid ?: 0, FollowStateMapper.toFollowState(favorites?.user?.friendship_status ?: 0))
            getAdapter()?.notifyItemChanged(0)
        }

        override fun onNetworkFailure(bean: ResponseBean?) {
            super.onNetworkFailure(bean)
            val activity = getActivitySafely() ?: return
            // Only this one error code closes the screen; other failures leave it open with
            // whatever data it already has.
            if (bean != null && bean.error_code == 3200007L) {
                activity.finish()
            }
        }
    }

    /**
     * Result of deleting the whole folder. On success the folder is announced as deleted and the
     * screen closes. On failure the server message, or a generic network error, is toasted. Both
     * paths run through runOnUi.
     */
    private val deleteCallback = object : BaseResponseCallback<String>() {
        override fun handleResponseSuccess(result: String, isCache: Boolean) {
            super.handleResponseSuccess(result, isCache)
            runOnUi { onDeleteSuccess(this@CommunityFavoritesFragment) }
        }

        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            runOnUi { showResponseError(response) }
        }

        private fun onDeleteSuccess(fragment: CommunityFavoritesFragment) {
            // The event is posted before finish so listeners receive the deleted folder bean. With
            // no folder, nothing is posted but the activity still finishes.
            fragment.getFavorites()?.let {
                EventBus.getDefault().post(FavoritesTabState(FavoritesTabState.MODE_DELETE, it))
            }
            fragment.activity?.finish()
        }

        private fun showResponseError(response: ResponseBean) {
            if (!TextUtils.isEmpty(response.msg)) {
                ToastUtil.showShortToast(response.msg)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }
    }
    /**
     * Callback of the main feedPresenter for both refresh and load-more pages. When onDataLoaded
     * runs, list is already part of dataList, which is why the insert start is derived from the
     * current itemCount.
     */
    private val feedListRefreshListener: FeedPresenter.DataCallback = object : FeedPresenter.DataCallback {
        override fun onDataLoaded(list: List<FeedBean>?, isRefresh: Boolean, noMore: Boolean, isCache: Boolean, extra: Boolean) {
            getActivitySafely() ?: return
            // Exposure is reported only for a fresh network refresh, not for cached or appended
            // pages.
            if (!isCache && isRefresh) {
                reportExposeWhenIdle()
            }
            if (noMore) {
                getRecyclerView()?.markNoMore()
            } else {
                getRecyclerView()?.showLoadMoreError()
            }
            if (isRefresh) {
                getAdapter()?.notifyDataSetChanged()
                // Autoplay restarts 100 ms after the full redraw, once the new rows have been laid
                // out.
                getRecyclerView()?.postDelayed({ restartAutoPlay() }, 100)
            } else {
                val added: Int = list?.size ?: 0
                // itemCount is the dataList size plus the header. Example: 10 old feeds and 5 new
                // ones give itemCount 16, so start is 11 and positions 11 to 15 are inserted after
                // header 0 and old feeds 1 to 10.
                val start = (getAdapter()?.itemCount ?: 0) - added
                if (start >= 0 && added > 0) {
                    getAdapter()?.notifyItemRangeInserted(start, added)
                }
            }
            if (editMode) {
                refreshSelectionButtons()
            }
            // A null presenter or a null list counts as empty here, through the != false test.
            if (feedPresenter?.dataList?.isEmpty() != false) {
                showEmptyState()
            } else {
                hideEmptyView()
            }
        }

        // Called on request errors. An empty list with error_code 0 shows the error state rather
        // than the empty state, and a non-empty list stays visible. A toast is shown every time:
        // the server message, or a generic network error.
        override fun onResponse(bean: ResponseBean?) {
            getActivitySafely() ?: return
            val isEmpty = feedPresenter?.dataList?.isEmpty() != false
            if (bean != null && isEmpty && bean.error_code == 0L) {
                showErrorState()
            } else if (isEmpty) {
                showEmptyState()
            } else {
                hideEmptyView()
            }
            // This error code stops further load-more attempts; any other response resets the
            // loading footer so the user can retry.
            if (bean != null && bean.error_code == 3040030L) {
                getRecyclerView()?.markNoMore()
            }
            else {
                getRecyclerView()?.resetLoadingState()
            }
            if (bean != null && !TextUtils.isEmpty(bean.msg)) {
                ToastUtil.showShortToast(bean.msg)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }
    }

    /**
     * Given to the presenter built for the detail screen in onItemClickAt, so pages that presenter
     * loads are also copied into this fragment's dataList. Cached results are ignored and a
     * refresh replaces the list. Appended pages are inserted after the existing rows with the same
     * itemCount arithmetic as the main listener.
     */
    private val feedListLoadMoreListener: FeedPresenter.DataCallback = object : FeedPresenter.DataCallback {
        override fun onDataLoaded(list: List<FeedBean>?, isRefresh: Boolean, noMore: Boolean, isCache: Boolean, extra: Boolean) {
            if (isCache) {
                return
            }
            if (noMore) {
                getRecyclerView()?.markNoMore()
            } else {
                getRecyclerView()?.showLoadMoreError()
            }
            if (isRefresh) {
                feedPresenter?.dataList?.clear()
                if (list != null) {
                    feedPresenter?.dataList?.addAll(list)
                }
                getAdapter()?.notifyDataSetChanged()
            } else if (list != null) {
                feedPresenter?.dataList?.addAll(list)
                val added = list.size
                val positionStart = (getAdapter()?.itemCount ?: 0) - added
                if (positionStart >= 0 && added > 0) {
                    getAdapter()?.notifyItemRangeInserted(positionStart, added)
                }
            }
            if (editMode) {
                refreshSelectionButtons()
            }
        }

        override fun onResponse(bean: ResponseBean?) {
            // 加载更多不处理 error response
        }
    }

    /**
     * EventBus handlers. Both run on the main thread, so they touch views directly.
     */
    inner class EventSubscriber {
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEvent(event: AccountEvent) {
            // Only account event type 0 is handled: ownership is recomputed against the current
            // login so the owner controls can appear. Other account events are ignored.
            if (event.type == 0) {
                isOwner = favorites?.user != null && favorites?.user?.uid == AccountLoginHelper.getCurrentUid()
                if (isOwner) {
                    editView?.visibility = View.VISIBLE
                    manageView?.visibility = View.VISIBLE
                }
            }
        }

        /**
         * priority = 1 makes EventBus deliver here before default-priority MAIN subscribers of the
         * same event. Type 4 carries a follow change; the other types look up the feed by id and
         * update it in place.
         */
        @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
        fun onFeedEvent(event: FeedEvent) {
            if (getAdapter() == null) {
                return
            }
            if (event.eventType == 4) {
                // A type-4 event without a follow bean is dropped. Otherwise the presenter's feeds
                // learn the new follow state, and if the followed uid is the folder's owner, the
                // header and the top-bar follow view are updated.
                val bean: FollowEventBean = event.followBean ?: return
                feedPresenter?.onFollowChanged(bean)
                val user: UserBean? = getFavorites()?.user
                if (user != null && user.uid == bean.other_uid) {
                    val state: FollowView.FollowState = bean.need_show_state ?: FollowView.FollowState.UN_FOLLOW
                    // The friendship status is written back onto the cached user, so later binds
                    // and shouldShowFollow see the new state.
                    user.friendship_status = FollowStateMapper.toFriendshipStatus(state)
                    followView?.bindUser(user.uid, state)
                    // Once the owner is followed, the top bar swaps follow for share at once.
                    // Otherwise updateTopBarAlpha decides, since follow appears only while the bar
                    // is opaque.
                    if (state.isStateFollow) {
                        followView?.visibility = View.GONE
                        shareView?.visibility = View.VISIBLE
                    } else {
                        updateTopBarAlpha()
                    }
                    getAdapter()?.notifyItemChanged(0)
                }
                return
            }
            val feedId = event.feedId
            if (feedId == null || TextUtils.isEmpty(feedId)) {
                return
            }
            var bean: FeedBean? = null
            val pair = feedPresenter?.findFeedById(feedId)
            if (pair != null) {
                bean = pair.first
            }
            // index is -1 when bean is null or the feed is not in this list.
            val index = feedPresenter?.dataList?.indexOf(bean) ?: -1
            when (event.eventType) {
                7 -> {
                    // Type 7 reports whether a feed belongs to a folder; only events whose
                    // favoritesId matches this folder change the list.
                    val newBean = event.feedBean
                    if (newBean != null) {
                        val favoritesBean = getFavorites()
                        if (favoritesBean != null && event.favoritesId == favoritesBean.id) {
                            // 加入了此收藏夹
                            if (newBean.is_favorites == 1) {
                                // Newly added here: the count goes up, the header is rebound, the
                                // feed is inserted at the top (adapter position 1 because of the
                                // header), and any empty view is removed.
                                if (index < 0) {
                                    getFavorites()?.let {
                                        it.feedCount = (getFavorites()?.feedCount ?: 0) + 1
                                    }
                                    getAdapter()?.notifyItemChanged(0)
                                    feedPresenter?.dataList?.add(0, newBean)
                                    getAdapter()?.notifyItemInserted(getHeaderOffset())
                                    val isEmpty = feedPresenter?.dataList?.isNullOrEmpty() ?: true
                                    if (!isEmpty) {
                                        // 如果之前空页面情况，现在添加后需要移除空页面
                                        hideEmptyView()
                                    }
                                } else if (index > 0) {
                                    // Already present below the top, so it moves to index 0. A
                                    // feed already at index 0 is left where it is.
                                    feedPresenter?.dataList?.removeAt(index)
                                    getAdapter()?.notifyItemRemoved(index + getHeaderOffset())
                                    feedPresenter?.dataList?.add(0, newBean)
                                    getAdapter()?.notifyItemInserted(getHeaderOffset())
                                }
                            } else if (newBean.is_favorites == 0) {
                                // 移除此收藏夹
                                if (index >= 0) {
                                    // Removed from this folder: the count goes down and the row is
                                    // deleted. If the list becomes empty, the empty state replaces
                                    // the grid.
                                    getFavorites()?.feedCount = (getFavorites()?.feedCount ?: 0) - 1
                                    getAdapter()?.notifyItemChanged(0)
                                    feedPresenter?.dataList?.removeAt(index)
                                    getAdapter()?.notifyItemRemoved(index + getHeaderOffset())
                                    val isEmpty = feedPresenter?.dataList?.isEmpty() == true
                                    if (isEmpty) {
                                        // 如果之前有数据并且移除后数据为空，就显示空页面
                                        showEmptyState()
                                    }
                                }
                            }
                        }
                    }
                }
                1 -> {
                    if (bean != null) {
                        // Type 1 sets the feed's status to 80 and rebinds that row; the adapter
                        // position adds the header offset to the list index.
                        bean.status = 80
                        getAdapter()?.notifyItemChanged(index + getHeaderOffset())
                    }
                }
                2 -> {
                    if (bean != null) {
                        // Type 2 copies the like state and like count from the event onto the
                        // cached feed.
                        bean.is_liked = event.is_liked
                        bean.like_count = event.like_count
                        getAdapter()?.notifyItemChanged(index + getHeaderOffset())
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Result of moving selectedFeeds into movedFavorites. Success is handled on the UI thread only
     * while the fragment still has an activity. Failures toast the server message or a generic
     * network error.
     */
    private val moveCallback = object : BaseResponseCallback<FavoritesBean>() {
        override fun handleResponseSuccess(favoritesBean: FavoritesBean, isCache: Boolean) {
            super.handleResponseSuccess(favoritesBean, isCache)
            val activity = getActivitySafely() ?: return
            activity.runOnUiThread { onMoveSuccess(this@CommunityFavoritesFragment) }
        }

        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            getActivitySafely() ?: return
            runOnUi { showResponseError(response) }
        }

        private fun onMoveSuccess(fragment: CommunityFavoritesFragment) {
            // Moving to another folder removes the feeds here and shows a tip naming the target
            // folder. Picking the current folder instead brings the moved feeds to the front. Both
            // branches post MODE_MOVE with the current folder.
            if (fragment.movedFavorites?.id != fragment.getFavorites()?.id) {
                //不是移到当前收藏夹
                fragment.removeSelectedFeeds()
                fragment.activity?.let { activity ->
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val tip: FavoritesResultTipsPopWindow? = fragment.context?.let { context ->
                            fragment.movedFavorites?.let { FavoritesResultTipsPopWindow(context, it, R.string.meitu_community_favorites_already_move_text) }
                        }
                        fragment.rootView?.let { rootView ->
                            tip?.showAtBottom(rootView)
                        }
                    }
                }
                fragment.getFavorites()?.let { EventBus.getDefault().post(FavoritesTabState(FavoritesTabState.MODE_MOVE, it)) }
            } else {
                // Order matters: the selected feeds are removed, unmarked, then reinserted at
                // index 0 in selection order, and only then is selectedFeeds cleared. Example:
                // with list A,B,C,D and D then B selected, the list becomes D,B,A,C.
                fragment.feedPresenter?.dataList?.removeAll(fragment.selectedFeeds)
                fragment.selectedFeeds.forEach { it.isSelected = false }
                fragment.feedPresenter?.dataList?.addAll(0, fragment.selectedFeeds)
                fragment.selectedFeeds.clear()

                fragment.refreshSelectionButtons()
                fragment.getAdapter()?.notifyDataSetChanged()

                fragment.getFavorites()?.let { EventBus.getDefault().post(FavoritesTabState(FavoritesTabState.MODE_MOVE, it)) }
            }
        }

        private fun showResponseError(response: ResponseBean) {
            if (!TextUtils.isEmpty(response.msg)) {
                ToastUtil.showShortToast(response.msg)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }
    }

    /**
     * Result of removing the selected feeds from this folder. On success they leave the list and
     * MODE_REMOVE_FEEDS is posted; failures are toasted.
     */
    private val deleteFeedsCallback = object : BaseResponseCallback<String>() {
        override fun handleResponseSuccess(result: String, isCache: Boolean) {
            super.handleResponseSuccess(result, isCache)
            runOnUi { onFeedsRemoved(this@CommunityFavoritesFragment) }
        }

        override fun handleResponseFailure(response: ResponseBean) {
            super.handleResponseFailure(response)
            getActivitySafely() ?: return
            runOnUi { showResponseError(response) }
        }

        private fun onFeedsRemoved(fragment: CommunityFavoritesFragment) {
            fragment.removeSelectedFeeds()
            fragment.getFavorites()?.let { EventBus.getDefault().post(FavoritesTabState(FavoritesTabState.MODE_REMOVE_FEEDS, it)) }
        }

        private fun showResponseError(response: ResponseBean) {
            if (!TextUtils.isEmpty(response.msg)) {
                ToastUtil.showShortToast(response.msg)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }
    }

    /**
     * Looks up all views from rootView, so it must run after onCreateView has inflated it. The
     * title is set here only if the folder already has a user; refreshCallback sets it again after
     * loading.
     */
    private fun initViews() {
        maskView = rootView?.findViewById(R.id.mask_view)
        titleView = rootView?.findViewById(R.id.tv_title)
        WindowInsetsUtils.fitStatusBar(maskView as ViewGroup?)
        editView = rootView?.findViewById(R.id.tv_edit)
        manageView = rootView?.findViewById(R.id.tv_manage)
        doneView = rootView?.findViewById(R.id.tv_done)
        followView = rootView?.findViewById(R.id.follow_view)
        shareView = rootView?.findViewById(R.id.iv_share)

        manageLayout = rootView?.findViewById(R.id.rl_manage)
        deleteView = rootView?.findViewById(R.id.tv_delete)
        moveView = rootView?.findViewById(R.id.tv_move)
        selectAllView = rootView?.findViewById(R.id.tv_select_all)

        if (isOwner) {
            editView?.visibility = View.VISIBLE
            manageView?.visibility = View.VISIBLE
        }
        if (favorites == null || favorites?.user == null) {
            return
        }
        titleView?.text = favorites?.user?.screen_name
    }

    private fun loadInitialData() {
        // A null folder id becomes 0 for the presenter and leaves the loader's folderId
        // unassigned.
        feedPresenter = FeedPresenter.createFavoriteFeeds(favorites?.id ?: 0, feedListRefreshListener)
        favoritesLoader = FavoritesListLoader(refreshCallback)
        favorites?.id?.let { favoritesLoader?.folderId = it }
        favoritesLoader?.loadFolderItems()
        // The initial load tags its trace id with 3.0; load-more in bindListeners uses 1.0.
        feedPresenter?.setTraceId(FeedEventReporter.refreshFeedTraceId(this.hashCode(), "3.0"))
        feedPresenter?.load()
        // Exposure tracking is attached after loading starts, and each call builds a new helper.
        setupExposure()
    }

    /**
     * The exposure helper reads beans straight from feedPresenter.dataList and maps an adapter
     * index to a list index by subtracting the header offset, so adapter position 1 is bean 0.
     */
    private fun setupExposure() {
        val helper = ListDataExposeHelper.create(getLifecycle(), getRecyclerView(), object : ListDataExposeHelper.ExposeDataHolder {
            override fun getBeans(): MutableList<ExposableBean>? {
                return feedPresenter?.dataList as MutableList<ExposableBean>?
            }
            override fun getListIndex(adapterIndex: Int): Int {
                return adapterIndex - getHeaderOffset()
            }
        })
        exposeHelper = helper
        feedPresenter?.setExposeHelper(helper)
    }

    private fun onViewClick(view: View) {
        // Repeated rapid clicks are ignored for every view handled here.
        if (RapidActionGuard.isRapidAction()) {
            return
        }
        if (view.id == R.id.iv_back) {
            activity?.finish()
        } else if (R.id.iv_share == view.id) {
            getFavorites()?.let { bean ->
                FeedEventReporter.reportShareClick(bean.id.toString(), "5", null)
                BottomShareDialogFragment.newInstance(bean).show(childFragmentManager, BottomShareDialogFragment::class.java.simpleName)
            }
        } else if (view.id == R.id.tv_edit) {
            showEditFavoritesDialog()
        } else if (view.id == R.id.tv_manage) {
            // Edit mode needs at least one feed; otherwise a toast is shown and edit mode stays
            // off.
            if (feedPresenter == null || feedPresenter?.dataList?.isEmpty() == true) {
                ToastUtil.showResToast(R.string.meitu_community_please_add_favorites_first)
            } else {
                setEditMode(true)
                refreshSelectionButtons()
            }
        } else if (view.id == R.id.tv_done) {
            setEditMode(false)
        } else if (view.id == R.id.tv_delete) {
            showDeleteConfirm()
        } else if (view.id == R.id.tv_move) {
            showMoveDialog()
        } else if (view.id == R.id.tv_select_all) {
            // The button's selected flag, set by refreshSelectionButtons, decides whether this tap
            // selects all or clears all.
            if (!view.isSelected) {
                // 全选
                val count = feedPresenter?.dataList?.size ?: 0
                // Marks every loaded feed and adds any that are not yet selected, so earlier picks
                // keep their place at the front of selectedFeeds.
                for (i in 0 until count) {
                    val feed = feedPresenter?.dataList?.get(i)
                    feed?.let {
                        it.isSelected = true
                        if (!selectedFeeds.contains(it)) {
                            selectedFeeds.add(it)
                        }
                    }
                }
            } else {
                // 取消全选
                selectedFeeds.clear()
                val count = feedPresenter?.dataList?.size ?: 0
                for (i in 0 until count) {
                    val feed = feedPresenter?.dataList?.get(i)
                    feed?.isSelected = false
                }
            }
            refreshSelectionButtons()
            getAdapter()?.also {
                // Rebinds every feed row after header 0; itemCount - 1 is the number of feeds.
                it.notifyItemRangeChanged(1, it.itemCount - 1)
            }
        } else if (view.id == R.id.iv_avatar || view.id == R.id.tv_user_name) {
            // The header name and avatar open the user's page only outside edit mode.
            if (!editMode) {
                val user: UserBean? = getFavorites()?.user
                user?.let {
                    UserHelper.startUserMainActivity(activity, it.uid)
                }
            }
        }
    }

    /**
     * Follow is offered only for someone else's folder whose owner is not already followed; with
     * no user it is never offered.
     */
    private fun shouldShowFollow(): Boolean {
        val user: UserBean? = getFavorites()?.user
        if (user == null || isOwner) { //自己打开自己创建的收藏夹 没有关注按钮
            return false
        }
        val state: FollowView.FollowState = FollowStateMapper.toFollowState(getFavorites()?.user?.friendship_status ?: 0)

        return !state.isStateFollow
    }

    /**
     * Posted from removeSelectedFeeds to redraw once more after the current layout pass.
     */
    private fun notifyAdapterChanged() {
        getAdapter()?.notifyDataSetChanged()
    }

    /**
     * Attaches the shared click listener to the top bar and edit-mode controls, lets a tap on the
     * top bar scroll the list back to the top, and hooks load-more and scroll handling onto the
     * recycler view.
     */
    private fun bindListeners() {
        rootView?.findViewById<View>(R.id.iv_back)?.setOnClickListener(clickListener)
        shareView?.setOnClickListener(clickListener)
        editView?.setOnClickListener(clickListener)
        manageView?.setOnClickListener(clickListener)
        doneView?.setOnClickListener(clickListener)
        manageLayout?.setOnClickListener(clickListener)
        moveView?.setOnClickListener(clickListener)
        deleteView?.setOnClickListener(clickListener)
        selectAllView?.setOnClickListener(clickListener)
        val helper = ScrollToTopHelper.create()
        helper.bind(rootView?.findViewById<View>(R.id.rl_top_bar), getRecyclerView())
        getRecyclerView()?.setLoadMoreListener(object : TaskCallback {
            override fun onLoadMore() {
                // Load-more is ignored while a request is in flight, so this listener never starts
                // a second page load on top of a running one.
                if (feedPresenter?.isLoading == true) {
                    return
                }
                val traceId = FeedEventReporter.refreshFeedTraceId(this@CommunityFavoritesFragment.hashCode(), "1.0")
                feedPresenter?.setTraceId(traceId)
                feedPresenter?.load()
            }
        })
        getRecyclerView()?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Every scroll recomputes the top bar alpha and the follow/share swap.
                updateTopBarAlpha()
            }
        })
    }

    /**
     * Confirms removal of the selected feeds and shows their count in the message. Touching
     * outside does not dismiss the dialog. Confirming with nothing selected sends no request,
     * because joinFeedIds returns null.
     */
    private fun showDeleteConfirm() {
        CommonAlertDialog.Builder(context)
            .setMessage(
                String.format(
                    getString(R.string.meitu_community_delete_favorites_format),
                    NumberFormatter.formatCount(selectedFeeds.size.toLong())
                )
            )
            .setPositiveButton(R.string.sure,
                DialogInterface.OnClickListener { di, which ->
                    di?.dismiss()
                    favorites?.id?.let { folderId ->
                        val feedIds = joinFeedIds(selectedFeeds) ?: return@let
                        favoritesApi.removeFeeds(
                            folderId,
                            feedIds,
                            deleteFeedsCallback
                        )
                    }
                })
            .setNegativeButton(R.string.meitu_cancel, DialogInterface.OnClickListener { di, which ->
                di?.dismiss()
            })
            .setCanceledOnTouchOutside(false)
            .create()
            .show()
    }

    /**
     * Creates a new folder from the selected feeds; it is reached through the move dialog's create
     * option. On success the new folder gets the first selected feed's media as its thumbnail, the
     * feeds leave this list and a tip names the new folder. MODE_BUILD is posted with the current
     * folder, not the new one.
     */
    private fun showBuildFavoritesDialog() {
        val currentFavorites = favorites ?: return
        val buildDialog = FavoritesBuildDialogFragment.newForFeeds(currentFavorites.id, selectedFeeds)
        buildDialog.setFavoritesBuildListener(object : FavoritesBuildDialogFragment.OnFavoritesBuildListener {
            override fun onSuccess(favoritesBean: FavoritesBean?) {
                val mediaNetUrls = ArrayList<String>()
                // The thumbnail is taken before removeSelectedFeeds clears the selection.
                if (selectedFeeds.size > 0) {
                    mediaNetUrls.add((FeedUtils.getMediaUrl(selectedFeeds[0].media)))
                }
                favoritesBean?.setThumbs(mediaNetUrls)
                removeSelectedFeeds()

                activity?.let {
                    if (!it.isFinishing && !it.isDestroyed && favoritesBean != null) {
                        val tip: FavoritesResultTipsPopWindow? = context?.let { context ->
                            FavoritesResultTipsPopWindow(context, favoritesBean, R.string.meitu_community_favorites_already_move_text)
                        }
                        rootView?.let { rootView ->
                            tip?.showAtBottom(rootView)
                        }
                    }
                }
                EventBus.getDefault().post(FavoritesTabState(FavoritesTabState.MODE_BUILD, currentFavorites))
            }

            // Failure leaves the selection and the list unchanged.
            override fun onFailure() {

            }
        })
        buildDialog.show(childFragmentManager, "FavoritesBuildDialogFragment")
    }

    /**
     * Opens the edit dialog for the current folder and does nothing while no folder is set.
     */
    private fun showEditFavoritesDialog() {
        if (favorites != null) {
            val updateDialog = FavoritesUpdateDialogFragment.newInstance(favorites!!)
            updateDialog.setOnFavoritesUpdateListener(object : FavoritesUpdateDialogFragment.OnFavoritesUpdateListener {
                override fun onFavoritesUpdated(b: FavoritesBean?) {
                    // favorites is replaced and the header is rebound before the null check.
                    // Updating the title and posting MODE_EDIT both need a non-null result.
                    favorites = b
                    getAdapter()?.notifyItemChanged(0)
                    if (b == null) {
                        return
                    }
                    titleView?.text = b.user.screen_name
                    EventBus.getDefault().post(FavoritesTabState(FavoritesTabState.MODE_EDIT, b))
                }

                // Deleting the folder asks for a second confirmation. Confirming calls
                // deleteFolder, whose callback closes the screen.
                override fun onFavoritesDeleted() {
                    CommonAlertDialog.Builder(context)
                        .setMessage(R.string.meitu_community_delete_favorites_alert)
                        .setPositiveButton(R.string.sure, DialogInterface.OnClickListener { di, which ->
                            di?.dismiss()
                            favorites?.id?.let { folderId ->
                                favoritesApi.deleteFolder(folderId, deleteCallback)
                            }
                        })
                        .setNegativeButton(R.string.meitu_cancel, DialogInterface.OnClickListener { di, which -> di?.dismiss() })
                        .setCanceledOnTouchOutside(false)
                        .create()
                        .show()
                }
            })
            updateDialog.show(childFragmentManager, FavoritesUpdateDialogFragment.getTag())
        }
    }

    /**
     * Opens the folder picker with the current uid. Picking a folder moves the selection there,
     * and the create option opens showBuildFavoritesDialog.
     */
    private fun showMoveDialog() {
        val targetDialog: FavoritesSelectDialogFragment = FavoritesSelectDialogFragment.newInstance(
            AccountLoginHelper.getCurrentUid().toString(),
            getString(R.string.meitu_community_favorites_move_text),
            false
        )
        targetDialog.setOnSelectOrCreateFavoritesListener(object: FavoritesSelectDialogFragment.OnSelectOrCreateFavoritesListener {
            override fun onFavoriteSelected(b: FavoritesBean?) {
                // With nothing selected, the buttons are only refreshed and no request is made.
                if (selectedFeeds.isEmpty()) {
                    refreshSelectionButtons()

                } else {
                    if (b != null) {
                        // Stored so moveCallback can tell whether the target is this same folder.
                        movedFavorites = b
                        val mediaNetUrls = ArrayList<String>()
                        // The target's thumbnail is the first selected feed's media. selectedFeeds
                        // is non-empty in this branch, so index 0 exists.
                        mediaNetUrls.add(FeedUtils.getMediaUrl(selectedFeeds[0].media))
                        movedFavorites?.setThumbs(mediaNetUrls)
                        favorites?.id?.let { folderId ->
                            val feedIds = joinFeedIds(selectedFeeds) ?: return@let
                            favoritesApi.moveFeeds(
                                folderId,
                                b.id.toString(),
                                null,
                                null,
                                b.status == 1,
                                feedIds,
                                moveCallback
                            )
                        }
                    }
                }
            }

            override fun onCreateFavorites() {
                showBuildFavoritesDialog()
            }
        })
        targetDialog.show(childFragmentManager, "FavoritesSelectDialogFragment")
    }

    /**
     * Switches between browsing and selecting. Entering clears every feed's selected flag. Both
     * directions clear selectedFeeds, swap the top-bar controls and redraw all rows, and leaving
     * posts a restart of the visible videos after the redraw.
     */
    private fun setEditMode(edit: Boolean) {
        editMode = edit
        selectedFeeds.clear()
        manageLayout?.visibility = if (editMode) View.VISIBLE else View.GONE
        doneView?.visibility = if (editMode) View.VISIBLE else View.GONE
        manageView?.visibility = if (editMode) View.GONE else View.VISIBLE
        editView?.visibility = if (editMode) View.GONE else View.VISIBLE
        shareView?.visibility = if (editMode) View.GONE else View.VISIBLE
        if (editMode) {
            val count = feedPresenter?.dataList?.size ?: 0
            for (i in 0 until count) {
                val feed = feedPresenter?.dataList?.get(i)
                feed?.isSelected = false
            }
        }
        getAdapter()?.notifyDataSetChanged()

        if (!editMode) {
            getRecyclerView()?.post {
                playVisibleVideos()
            }
        }
    }

    /**
     * Keeps the select-all text and selected flag in step with the number of picks, and enables
     * move and delete only with at least one pick. Example: with 3 of 3 feeds selected, the button
     * shows the unselect-all text and is marked selected, so the next tap clears all.
     */
    private fun refreshSelectionButtons() {
        selectAllView?.run {
            if (selectedFeeds.size == feedPresenter?.dataList?.size) {
                this.text = String.format(getString(R.string.meitu_community_unselect_all_format), NumberFormatter.formatCount(selectedFeeds.size.toLong()))
                this.isSelected = true
            } else {
                this.text = String.format(getString(R.string.meitu_community_select_all_format), NumberFormatter.formatCount(selectedFeeds.size.toLong()))
                this.isSelected = false
            }
        }

        moveView?.isEnabled = selectedFeeds.isNotEmpty()
        deleteView?.isEnabled = selectedFeeds.isNotEmpty()
    }

    private fun updateTopBarAlpha() {
        var alpha = 1.0f
        if (isScrolledToTop()) {
            // Outside isScrolledToTop() alpha stays 1.0. At the top it is the scroll offset over 120dp, so
            // scrolling 60dp gives 0.5.
            alpha = 1.0f * (getRecyclerView()?.computeVerticalScrollOffset() ?: 0) / DensityUtils.dp2px(120f)
        }
        // The follow check uses alpha before clamping, so follow shows only once the bar is fully
        // opaque. Clamping then keeps a value such as 2.0 from reaching the views.
        if (alpha >= 1.0f && shouldShowFollow()) {
            followView?.visibility = View.VISIBLE
            shareView?.visibility = View.GONE
        } else {
            followView?.visibility = View.GONE
            // Share stays hidden while editing.
            shareView?.visibility = if (editMode) View.GONE else View.VISIBLE
        }
        alpha = alpha.coerceAtMost(1.0f)
        maskView?.setAlpha(alpha)
        titleView?.setAlpha(alpha)
    }

    /**
     * Drops the selected feeds from the list and from the folder's count, then clears the
     * selection. The count is adjusted before the clear because it subtracts selectedFeeds.size.
     * An emptied list stops load-more, shows the empty state and leaves edit mode.
     */
    fun removeSelectedFeeds() {
        feedPresenter?.dataList?.removeAll(selectedFeeds)
        if (getFavorites() != null) {
            getFavorites()?.let {
                it.feedCount = it.feedCount - selectedFeeds.size
            }
        }
        selectedFeeds.clear()
        getAdapter()?.notifyDataSetChanged()

        val isEmpty = feedPresenter?.dataList?.isEmpty() == true
        if (isEmpty) {
            getRecyclerView()?.markNoMore()
            showEmptyState()
            setEditMode(false)
        }
        refreshSelectionButtons()

        // While a layout manager exists, a second full redraw is posted to run after the current
        // pass.
        if (getLayoutManager() != null) {
            getRecyclerView()?.post {
                notifyAdapterChanged()
            }
        }
    }

    /**
     * Position 0 is the header and is ignored; any other position maps to list index position - 1.
     * In edit mode a tap toggles the feed's selection; otherwise it opens a detail screen and
     * reports the click.
     */
    override fun onItemClickAt(view: View, adapterPosition: Int) {
        val clickIndex = adapterPosition - 1

        if (adapterPosition == 0) {
            return
        }
        PageTracker.getInstance().setOutSegments("list", (adapterPosition).toString())
        val feed = feedPresenter?.dataList?.get(clickIndex)
        if (editMode) {
            if (feed != null) {
                if (feed.isSelected) {
                    feed.isSelected = false
                    selectedFeeds.remove(feed)
                } else {
                    feed.isSelected = true
                    selectedFeeds.add(feed)
                }
            }
            getAdapter()?.notifyItemChanged(adapterPosition)
            refreshSelectionButtons()
        } else {
            // Hidden feeds do not open.
            if (FeedUtils.isHidden(feed)) {
                return
            }
            PageTracker.getInstance().setOutSegments("list", adapterPosition.toString())
            feed?.let {
                // Tags the feed with this folder id before it is handed to the detail screen and
                // the statistics.
                feed.setCollect_id(getFavorites()?.id ?: 0)
            }
            // Feeds matching flag 32 open the video detail screen directly. Other feeds open the
            // paged detail screen, backed by a presenter over the visible feeds.
            if (CommonConfigUtil.isVideoWithFlag(feed, 32)) {
                val activity = activity
                if (activity != null) {
                    ImageDetailActivity.startVideoDetailActivity(activity, feed, 14,
                        getString(R.string.meitu_community_video_feed_title))
                }
            }
            else {
                //生成下一页列表, 需要考虑item隐藏的情况
                val nextPresenter = FeedPresenter.createFavoriteFeeds(getFavorites()?.id ?: 0, feedListLoadMoreListener)
                // Hidden feeds are left out of the detail list, so the clicked index drops by one
                // for each hidden feed before it. Example: list A, hidden B, C; tapping C gives
                // clickIndex 2, B lowers pos to 1, and in visibleFeeds A,C the feed C sits at
                // index 1.
                val visibleFeeds = ArrayList<FeedBean>()
                val iterator = feedPresenter?.dataList?.iterator()
                var pos = clickIndex
                var index = 0
                while (iterator != null && iterator.hasNext()) {
                    val item = iterator.next()
                    if (!FeedUtils.isHidden(item)) {
                        visibleFeeds.add(item)
                    } else if (index < clickIndex) {
                        pos--
                    }
                    index++
                }
                // The detail presenter continues from this list's cursor and no-more state instead
                // of refreshing, and the pages it loads come back through
                // feedListLoadMoreListener.
                nextPresenter.setCursor(feedPresenter?.getCallbackKey())
                nextPresenter.setInitialData(visibleFeeds)
                nextPresenter.autoRefresh = false
                nextPresenter.setNoMore(feedPresenter?.isNoMore() ?: false)
                val activity = activity
                if (activity != null) {
                    ImageDetailActivity.startDetailActivityWithTransition(activity, 25, view, false,
                        0L, pos, nextPresenter, 14, null)
                }
            }

            FeedEventReporter.reportThumbnailClick(feed, "list", adapterPosition.toString())

            // The click statistics carry the feed, its adapter position and the folder id, and are
            // serialized with Gson before being sent as a feed/click event.
            val clickBean = StatisticsFeedClickBean(feed);
            clickBean.click_number = adapterPosition;
            clickBean.setCollect_id(getFavorites()?.id.toString())
            val jsonObject = JsonUtils.getGson().toJsonTree(clickBean).getAsJsonObject()
            StatisticsManager.getInstance().onEvent("feed/click", jsonObject)
        }
    }



    /**
     * Flips the like state of the first feed with this id whose state differs from status, redraws
     * all rows and returns. The return inside the inline forEach leaves the whole method, so later
     * matches are not checked.
     */
    override fun onFeedLiked(feedId: String?, status: Int) {
        feedPresenter?.dataList?.forEach { item: FeedBean ->
            if (TextUtils.equals(feedId, item.feed_id) && item.is_liked != status) {
                item.changeLikeStatus()
                getAdapter()?.notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * Hands the presenter's list to the base fragment; it is null before loadInitialData runs.
     */
    override fun getDataList(): MutableList<*>? {
        return feedPresenter?.dataList
    }

    /**
     * One header row sits at position 0, and every position-to-index conversion in this class
     * relies on this value.
     */
    override fun getHeaderOffset(): Int {
        return 1
    }

    /**
     * Feeds plus the header, so a list that is empty or not yet created still yields one row, the
     * header.
     */
    override fun getDataCount(): Int {
        return if (feedPresenter != null) (feedPresenter?.dataList?.size ?: 0) + 1 else 1
    }

    /**
     * -1 marks the header; createViewHolder and isFullSpan both key on it.
     */
    override fun getItemType(position: Int): Int {
        return if (position == 0) -1 else super.getItemType(position)
    }

    /**
     * The header spans both columns of the grid.
     */
    override fun isFullSpan(position: Int): Boolean {
        return getItemType(position) == -1
    }

    /**
     * Takes a list index, not an adapter position, and sends no adapter notification.
     */
    override fun removeItemAt(index: Int) {
        feedPresenter?.dataList?.removeAt(index)
    }

    /**
     * Used by the callbacks here to read the current folder after loads or dialogs have replaced
     * it.
     */
    fun getFavorites(): FavoritesBean? {
        return favorites
    }

    /**
     * Holder for the header row at position 0. It looks up its views once when created, and
     * bindItemViewHolder fills them from favorites.
     */
    private class FavoritesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvFeedCount: TextView = itemView.findViewById(R.id.tv_feed_count)
        private val tvUserName: TextView = itemView.findViewById(R.id.tv_user_name)
        private val tvCreateTime: TextView = itemView.findViewById(R.id.tv_create_time)
        private val ivAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        private val tvFavorites: TextView = itemView.findViewById(R.id.tv_favorites)
        private val followView: FollowView = itemView.findViewById(R.id.follow_view)
        private val tvDesc: TextView = itemView.findViewById(R.id.tv_desc)

        fun getNameView(): TextView {
            return tvName
        }

        fun getFeedCountView(): TextView {
            return tvFeedCount
        }

        fun getUserNameView(): TextView {
            return tvUserName
        }

        fun getCreateTimeView(): TextView {
            return tvCreateTime
        }

        fun getAvatarView(): ImageView {
            return ivAvatar
        }

        fun getFavoritesView(): TextView {
            return tvFavorites
        }

        fun getFollowView(): FollowView {
            return followView
        }

        fun getDescView(): TextView {
            return tvDesc
        }

    }

    /**
     * Subscribes to EventBus before any view exists; onDestroy undoes this.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(eventSubscriber);
    }

    /**
     * Reads the folder from KEY_BEAN, where newInstance stores it, and computes ownership before
     * inflating, so initViews can show the owner controls right away.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments != null) {
            favorites = arguments?.get("KEY_BEAN") as FavoritesBean
        }
        isOwner = favorites?.user != null && favorites?.user?.uid == AccountLoginHelper.getCurrentUid()
        rootView = inflater.inflate(R.layout.community_fragment_favorites, container, false)
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(eventSubscriber);
    }

    /**
     * Runs the first load once per created view; later resumes keep the loaded data.
     */
    override fun onResume() {
        super.onResume()
        if (needsRefresh) {
            loadInitialData()
            needsRefresh = false
        }
    }

    /**
     * Order: layout manager first, then view lookups, then the listeners that need those views and
     * the recycler. Loading waits for onResume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getRecyclerView()?.setLayoutManager(getLayoutManager())
        initViews()
        bindListeners()
        needsRefresh = true
    }

    /**
     * Two-column vertical staggered grid. Through reflection it calls RecyclerView's non-public
     * markItemDecorInsetsDirty before layouts that run simple animations and after such animations
     * are requested.
     */
    override fun createLayoutManager(): StaggeredGridLayoutManager {
        return object : StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) {
            private var markInsetsDirtyMethod: Method? = null
            private var lookupFailed = false

            override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
                // The method is looked up only once; a failed lookup sets lookupFailed so the
                // lookup is never retried.
                if (markInsetsDirtyMethod == null && !lookupFailed) {
                    try {
                        val declaredMethod = RecyclerView::class.java.getDeclaredMethod(
                            "markItemDecorInsetsDirty", *arrayOfNulls<Class<*>>(0))
                        markInsetsDirtyMethod = declaredMethod
                        declaredMethod.setAccessible(true)
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                        lookupFailed = true
                    }
                }
                // Invoked only when this layout will run simple animations. Invocation errors are
                // printed and the layout still proceeds.
                if (markInsetsDirtyMethod != null && state.willRunSimpleAnimations()) {
                    try {
                        markInsetsDirtyMethod?.invoke(getRecyclerView())
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    }
                }
                super.onLayoutChildren(recycler, state)
            }

            /**
             * Also invoked right after an animation is requested, provided the lookup succeeded.
             */
            override fun requestSimpleAnimationsInNextLayout() {
                super.requestSimpleAnimationsInNextLayout()
                if (markInsetsDirtyMethod != null) {
                    try {
                        markInsetsDirtyMethod?.invoke(getRecyclerView())
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                    } catch (e: InvocationTargetException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
    /**
     * Fills the header from favorites, or binds a feed row at list index position - 1.
     */
    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is FavoritesViewHolder) {
            // Title fitting is posted so the name view has been measured first.
            viewHolder.getNameView().post {
                updateTitle(viewHolder)
            }

            // A create time of 0 or less hides the date row.
            if ((favorites?.create_time ?: 0) > 0) {
                viewHolder.getCreateTimeView().visibility = View.VISIBLE;
                viewHolder.getCreateTimeView().text = String.format(getString(R.string.meitu_community_favorite_create_time_format), dateFormat.format(Date(1000 * (favorites?.create_time ?: 0))))
            }
            else {
                viewHolder.getCreateTimeView().visibility = View.GONE
            }
            if (!TextUtils.isEmpty(favorites?.desc)) {
                viewHolder.getDescView().text = favorites?.desc
                viewHolder.getDescView().visibility = View.VISIBLE
            } else {
                viewHolder.getDescView().visibility = View.GONE
            }
            // A missing folder shows a count of 0.
            viewHolder.getFeedCountView().text = NumberFormatter.formatCount((favorites?.feedCount ?: 0).toLong())
            val user: UserBean? = favorites?.user
            if (user != null) {
                viewHolder.getUserNameView().text = user.screen_name
                val url = ImageThumbnailUtils.getThumbnailUrl(user.avatar_url, 34)
                UserDisplayHelper.loadAvatar(viewHolder.getAvatarView(), url, user.identity_type)
                val state: FollowView.FollowState = FollowStateMapper.toFollowState(user.friendship_status)
                // The header follow button is hidden for the logged-in user's own folder and for
                // owners who are already followed.
                if(user.uid == AccountLoginHelper.getCurrentUid() || state.isStateFollow){
                    viewHolder.getFollowView().visibility = View.GONE;
                }
                else{
                    viewHolder.getFollowView().visibility = View.VISIBLE
                }
                viewHolder.getFollowView().bindUser(user.uid, state)
            } else {
                viewHolder.getFollowView().visibility = View.GONE
            }
            // The header texts are disabled while editing.
            viewHolder.getNameView().isEnabled = !editMode
            viewHolder.getCreateTimeView().isEnabled = !editMode
            viewHolder.getFeedCountView().isEnabled = !editMode
            viewHolder.getDescView().isEnabled = !editMode
            viewHolder.getUserNameView().isEnabled = !editMode
            viewHolder.getFavoritesView().isEnabled = !editMode
        } else if (viewHolder is SelectableFeedHolder) {
            val feedBean = feedPresenter?.dataList?.get(position - 1) ?: return
            // Rows whose feed has no media are left unbound.
            if (feedBean.media == null) {
                return
            }
            context?.run {
                viewHolder.bindSelectableFeed(this, feedBean, editMode, position)
            }
        }
    }

    /**
     * Shrinks the name's text size to 83% per step until the measured text fits the view's width,
     * then sets the text. Example: 20px becomes 16.6px, then 13.78px, stopping at the first size
     * that fits.
     */
    private fun updateTitle(viewHolder: RecyclerView.ViewHolder) {
        viewHolder as FavoritesViewHolder
        if (!TextUtils.isEmpty(favorites?.name)) {
            while (viewHolder.getNameView().paint.measureText(favorites?.name) > viewHolder.getNameView().measuredWidth) {
                viewHolder.getNameView().setTextSize(TypedValue.COMPLEX_UNIT_PX, viewHolder.getNameView().textSize * 0.83f)
            }
            viewHolder.getNameView().text = favorites?.name
        }
    }

    /**
     * Type -1 inflates the header, hooks its name and avatar clicks and pads its top by the status
     * bar height. Every other type gets a SelectableFeedHolder on the square-feed layout.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == -1) {
            val view = LayoutInflater.from(context).inflate(R.layout.community_item_favorites_info, parent, false)
            val favoritesHolder = FavoritesViewHolder(view)
            holder = favoritesHolder
            favoritesHolder.getUserNameView().setOnClickListener(clickListener)
            favoritesHolder.getAvatarView().setOnClickListener(clickListener)
            view.setPadding(0, WindowInsetsUtils.getStatusBarHeight(), 0, 0)
        } else {
            val view = LayoutInflater.from(context).inflate(SquareFeedHolder.getLayoutRes(), parent, false)
            holder = SelectableFeedHolder(view)
        }
        return holder
    }

    companion object {
        /**
         * Stores the folder under KEY_BEAN, which onCreateView reads back.
         */
        fun newInstance(favoritesBean: FavoritesBean): CommunityFavoritesFragment {
            val fragment = CommunityFavoritesFragment()
            val bundle = Bundle()
            bundle.putParcelable("KEY_BEAN", favoritesBean)
            fragment.setArguments(bundle)
            return fragment
        }

        /**
         * Joins the feed ids with commas and drops the trailing comma: ids a and b give "a,b".
         * Null or empty input returns null, which the delete and move flows treat as nothing to
         * send.
         */
        fun joinFeedIds(feeds: List<FeedBean>?): String? {
            if (feeds == null || feeds.isEmpty()) {
                return null
            }
            val sb = StringBuilder()
            feeds.forEach { f ->
                sb.append(f.feed_id);
                sb.append(",");
            }
            return sb.substring(0, sb.length - 1);
        }
    }
}
