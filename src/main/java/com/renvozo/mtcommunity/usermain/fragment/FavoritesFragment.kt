/*
 * Shows a two-column grid of a user's favorites folders, loaded through FavoritesListLoader. On
 * the viewer's own profile, a trailing tile for creating a new folder is added after the folders.
 * The loader is created in onViewCreated with the user id read from the arguments. Its callback
 * refreshes the adapter, picks the empty or failure state and notifies the parent's
 * UserMainSubPageListener. The loader's item list is the one source for counting, binding and
 * clicking, and the add tile sits at index items.size, one past the last folder. Visible folders
 * are reported in batches by an exposure helper, and pending statistics are flushed on pause.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.ViewSlideAnimator
import analytics.report.StatisticsManager
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.BaseListFragment
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.StatisticsFavoritesBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.mtcommunity.favorites.dialog.FavoritesBuildDialogFragment
import com.renvozo.mtcommunity.widget.viewholder.FavoritesViewHolder
import com.renvozo.util.RecyclerViewExposureHelper
import listing.FavoritesListLoader
import toast.ToastUtil
import display.DensityUtils

class FavoritesFragment : BaseListFragment() {
    /**
     * Views kept by this fragment; they are emptied by clearViewCache when the view is destroyed.
     */
    var cachedViews: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Owner of the shown folders: read from the arguments in onCreateView, replaced by setUser and
     * passed to the loader as lastId.
     */
    private var userId: Long = 0
    /**
     * Set only through setUser; while it is null the loader gets no keyword and exposure
     * statistics carry no collect_uid.
     */
    private var user: UserBean? = null
    private var presenter: FavoritesListLoader? = null
    private var subPageListener: UserMainSubPageListener? = null
    private var favoritesDialog: FavoritesBuildDialogFragment? = null
    /**
     * True when the listed user is the signed-in account; it enables the add tile and selects the
     * source value 1 rather than 5 in statistics.
     */
    private var isSelfProfile = false
    /**
     * Stays false until the first load response or failure, so the add tile is not counted before
     * any data has arrived.
     */
    private var showAddButton = false
    private var scrollCallback: ViewSlideAnimator.ToggleListener? = null
    private var exposureTracker: RecyclerViewExposureHelper<FavoritesBean, BaseBean>? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requireArguments throws if the fragment was built without arguments; newInstance stores
        // the id under this key.
        userId = requireArguments().getLong("user_id")
        return inflater.inflate(R.layout.community_fragment_user_favorites, container, false)
    }

    override fun onPause() {
        super.onPause()
        // Sends pending statistics, such as exposure batches, when the page leaves the foreground.
        StatisticsManager.getInstance().flush()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getLoadMoreRecyclerView()?.addItemDecoration(SpacingDecoration())
        // The loader reports back through dataListener, so it must exist before loadPage runs.
        presenter = FavoritesListLoader(dataListener)
        presenter?.lastId = userId
        // setUser has to run before this point for the screen name to reach the loader as its
        // keyword.
        if (user != null) {
            presenter!!.keyword = user!!.screen_name
        }
        presenter?.loadPage()
        // With no item animator, the front insertion and full refreshes are applied without
        // animation.
        getLoadMoreRecyclerView()?.itemAnimator = null
        // Here isSelfProfile also requires AccountLoginHelper.isSkipAllowed(), while setUser
        // compares the ids only; whichever runs last decides the value.
        isSelfProfile = AccountLoginHelper.isSkipAllowed() && userId == AccountLoginHelper.getCurrentUid()
        // Needs the recycler view to exist, since the helper is built with a non-null assertion on
        // it.
        initExposureTracker()
        getLoadMoreRecyclerView()?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A positive dy means the list scrolled toward later items, so the callback gets
                // false; a negative dy sends true, and a zero dy changes nothing.
                if (dy > 0) {
                    if (scrollCallback != null) {
                        scrollCallback!!.onToggled(false)
                    }
                } else if (dy < 0) {
                    if (scrollCallback != null) {
                        scrollCallback!!.onToggled(true)
                    }
                }
            }
        })
    }

    /**
     * Reloads the folder list through the same loader; the results arrive in dataListener.
     */
    fun onRefresh() {
        presenter?.loadPage()
    }

    private fun initExposureTracker() {
        exposureTracker = object : RecyclerViewExposureHelper<FavoritesBean, BaseBean>(getLoadMoreRecyclerView()!!) {
            override fun onReport(list: List<BaseBean>) {
                // Each batch holds the StatisticsFavoritesBean records built by createStatistic.
                StatisticsManager.getInstance().reportBatch("collects/expose", list)
            }

            override fun getItems(): List<FavoritesBean> {
                // Exposure positions are read against the loader's list, the same list the adapter
                // binds from.
                return presenter!!.items
            }

            override fun getItem(adapterPosition: Int): FavoritesBean? {
                return null
            }

            override fun createStatistic(adapterPosition: Int, bean: FavoritesBean): BaseBean {
                val statistics = StatisticsFavoritesBean()
                statistics.collect_id = bean.id
                statistics.collect_name = bean.name
                // The value is 1 on the viewer's own profile and 5 on anyone else's, matching the
                // click statistic in onItemClicked.
                statistics.from = if (isSelfProfile) 1 else 5
                if (user != null) {
                    statistics.collect_uid = user!!.uid
                }
                return statistics
            }
        }
    }

    /**
     * Two spans per row; SpacingDecoration's column checks assume column 0 or 1.
     */
    override fun getSpanCount(): Int = 2

    override fun getDataCount(): Int {
        // Example: 4 folders on the own profile after the first response give 5 slots, the fifth
        // being the add tile; on another user's profile the count stays 4.
        return presenter!!.items.size + if (isSelfProfile && showAddButton) 1 else 0
    }

    override fun getItemViewType2(position: Int): Int {
        // View type 1 marks the add tile at index items.size; createItemViewHolder switches on
        // this value.
        return if (isSelfProfile && position == presenter!!.items.size) 1 else 0
    }

    override fun createItemViewHolder(parent: ViewGroup, inflateLayoutId: Int): RecyclerView.ViewHolder {
        return when (inflateLayoutId) {
            1 -> {
                val addView = LayoutInflater.from(context).inflate(R.layout.community_item_favorites_add, parent, false)
                FavoritesAddViewHolder(addView)
            }
            else -> {
                val normalView = LayoutInflater.from(context).inflate(FavoritesViewHolder.LAYOUT_RES, parent, false)
                FavoritesViewHolder(normalView)
            }
        }
    }

    override fun onBindItem(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is FavoritesViewHolder) {
            var bean: FavoritesBean? = null
            // The guard leaves bean null for any position past the folders, so the holder is bound
            // with null there.
            if (position < presenter!!.items.size) {
                bean = presenter!!.items[position]
            }
            val context = context
            if (context != null) {
                viewHolder.bind(context, bean)
            }
        }
    }

    override fun onItemClicked(view: View, position: Int) {
        // The add tile's position equals the folder count. A click there opens the creation dialog
        // while fewer folders exist than the configured maximum; otherwise a toast names that
        // maximum.
        if (isSelfProfile && showAddButton && position == presenter!!.items.size) {
            if (presenter!!.items.size < CommonConfigUtil.getMaxFavoriteFolderNum()) {
                showCreateFavoritesDialog()
            } else {
                val message = String.format(getString(R.string.meitu_community_can_create_max_favorites_format), "" + CommonConfigUtil.getMaxFavoriteFolderNum())
                ToastUtil.showShortToast(message)
            }
            return
        }
        // The out segment uses a one-based position, so the first folder is reported as 1.
        PageTracker.getInstance().setOutSegments("collect", (position + 1).toString())
        val bean = presenter!!.items[position]
        // The owner is attached to the bean so the detail screen opened below receives it together
        // with the folder.
        bean.user = user
        StatisticsFavoritesBean.statisticClickEvent(bean.id, if (isSelfProfile) 1 else 5)
        val context = context
        startActivity(if (context != null) CommunityFavoritesActivity.createIntent(context, bean) else null)
    }

    private val dataListener: BaseFeedPresenter.PresenterCallbackAdapter<FavoritesBean> = object : BaseFeedPresenter.PresenterCallbackAdapter<FavoritesBean>() {
        // The add tile is enabled from the first response onward. An empty result on another
        // user's profile shows the empty state. Otherwise the state view is hidden, since
        // the viewer's own profile always has at least the add tile.
        override fun onListLoaded(items: List<FavoritesBean>?, success: Boolean, haveNext: Boolean, needClear: Boolean) {
            showAddButton = true
            // The list is redrawn before the state view is chosen, so the now-counted add tile
            // appears.
            getItemAdapter()?.notifyDataSetChanged()
            if (subPageListener != null) {
                subPageListener!!.onSubPageLoaded(this@FavoritesFragment)
            }
            // A null loader also counts as empty here.
            if (presenter?.items.isNullOrEmpty() && !isSelfProfile) {
                showEmptyState()
            } else {
                hideState()
            }
            if (exposureTracker != null) {
                // Exposure reporting is scheduled after the refresh so that newly bound folders
                // can be counted.
                exposureTracker!!.scheduleReport()
            }
        }

        // A failure still enables the add tile. Another user's empty profile shows the no-network
        // state, while the viewer's own profile is redrawn so the tile appears.
        override fun onResponseFailure(responseBean: ResponseBean?) {
            showAddButton = true
            if (subPageListener != null) {
                subPageListener!!.onSubPageFailed(this@FavoritesFragment)
            }
            if (presenter!!.items.isNullOrEmpty() && !isSelfProfile) {
                showLoadingState()
            } else if (isSelfProfile) {
                getItemAdapter()?.notifyDataSetChanged()
            }
        }
    }

    fun setUser(user: UserBean) {
        this.user = user
        if (user != null) {
            userId = user.uid
            if (presenter != null) {
                presenter!!.lastId = userId
            }
            isSelfProfile = userId == AccountLoginHelper.getCurrentUid()
        }
    }

    fun setSubPageListener(userMainSubPageListener: UserMainSubPageListener) {
        subPageListener = userMainSubPageListener
    }

    private fun showCreateFavoritesDialog() {
        // A dialog already held by the child fragment manager under this tag is reused instead of
        // a second one being created.
        if (favoritesDialog == null) {
            favoritesDialog = childFragmentManager.findFragmentByTag("FavoritesBuildDialogFragment") as FavoritesBuildDialogFragment?
        }
        if (favoritesDialog == null) {
            favoritesDialog = FavoritesBuildDialogFragment.newInstance()
        }
        // The listener is set on every show, so a dialog found by its tag also reports back to
        // this fragment.
        favoritesDialog?.setFavoritesBuildListener(dialogListener)
        favoritesDialog?.show(childFragmentManager, "FavoritesBuildDialogFragment")
    }

    private val dialogListener: FavoritesBuildDialogFragment.OnFavoritesBuildListener = object : FavoritesBuildDialogFragment.OnFavoritesBuildListener {
        override fun onSuccess(bean: FavoritesBean?) {
            if (bean != null) {
                if (presenter != null) {
                    val list = presenter!!.items
                    // New folders go to the front of the loader's list, which keeps the add tile
                    // at the end, at index items.size.
                    list?.add(0, bean)
                }
            }
            getItemAdapter()?.notifyItemInserted(0)
        }

        override fun onFailure() {}
    }

    fun setListNestedScrolling(open: Boolean) {
        // Lets a parent scrolling container share scrolling with this list; it does nothing before
        // the view exists.
        if (getLoadMoreRecyclerView() != null) {
            getLoadMoreRecyclerView()!!.isNestedScrollingEnabled = open
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        cachedViews.clear()
    }

    /**
     * Holder for the add tile; it has no bound data, and clicks on it are handled in
     * onItemClicked.
     */
    inner class FavoritesAddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class SpacingDecoration : RecyclerView.ItemDecoration() {
        private val spacing: Int
        /**
         * Worked example: if dp2px gives 48, the left column gets left 48 and right 24 and the
         * right column gets left 24 and right 48. The gap between columns (24 + 24) then equals
         * the outer margins. Every item gets 48 below, and only the first row gets 48 above.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view)
            // The cast assumes the list uses a GridLayoutManager, and the column split relies on
            // getSpanCount() being 2.
            val layoutManager = parent.layoutManager as GridLayoutManager
            val column = layoutManager.spanSizeLookup.getSpanIndex(position, getSpanCount())
            val row = layoutManager.spanSizeLookup.getSpanGroupIndex(position, getSpanCount())
            outRect.bottom = spacing
            if (column == 0) {
                outRect.left = spacing
                outRect.right = spacing / 2
            } else {
                outRect.left = spacing / 2
                outRect.right = spacing
            }
            if (row == 0) {
                outRect.top = spacing
            }
        }

        init {
            // 16dp is converted to pixels once, when the decoration is created in onViewCreated.
            spacing = DensityUtils.dp2px(16f)
        }
    }

    companion object {
        /**
         * Puts the user id under the key that onCreateView reads back.
         */
        fun newInstance(userId: Long): FavoritesFragment {
            val favoritesFragment = FavoritesFragment()
            val bundle = Bundle()
            bundle.putLong("user_id", userId)
            favoritesFragment.arguments = bundle
            return favoritesFragment
        }
    }
}
