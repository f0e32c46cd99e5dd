/*
 * Shows the user's albums in a paged pull-to-refresh list, with an empty-state overlay inflated on
 * first need when the list is empty or the user is not logged in. Data comes from the
 * activity-scoped AlbumListViewModel's LiveData and reaches the inherited adapter through
 * loadData, while createdAlbumCount, checked against AlbumConfig.albumCreateLimit, sets the create
 * button's selected state. EventBus handlers keep rows in step with quits, edits, unread clearing
 * and first-album creation. The needsReload and isEmptyState flags carry state from loads into
 * onResume and onHiddenChanged, and each change of isEmptyState is followed by updateEmptyLayer so
 * the overlay, tip arrow and refresh gesture stay consistent.
 */
package com.renvozo.community.album.ui.entry

import com.renvozo.community.util.showToastText
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.FragmentExtension
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.ui.base.MelveBexQuickListFragment
import com.renvozo.community.album.ui.detail.MelveBexDetailActivity
import com.renvozo.community.album.ui.entry.dialog.PrivateCreateDialog
import com.renvozo.community.album.ui.entry.viewholder.MelveBexEntryListHolder
import com.renvozo.community.album.util.AlbumConfig
import com.renvozo.community.album.util.DeviceUtils
import com.renvozo.community.album.util.NotchDetector
import com.renvozo.community.album.util.StatusBarUtils
import com.renvozo.community.album.widget.recyclerview.QuickAdapter
import com.renvozo.mtcommunity.widget.MTSwipeRefreshLayout
import viewmodel.AlbumListViewModel
import album.event.AlbumBeanEvent
import app.album.adapter.LoadMoreFooterAdapter
import app.album.event.ClearUnreadEvent
import app.album.event.FirstAlbumCreatedEvent
import app.album.event.QuitAlbumEvent
import album.share.AlbumFacade
import decor.EdgeItemDecoration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

//微后宫列表fragment
class MelveBexEntryFragment : MelveBexQuickListFragment<AlbumBean>() {
    init {
        // Set in init, so the @Subscribe handlers below are enabled from construction, before any
        // lifecycle callback runs.
        setEventBusEnabled(true)
    }

    companion object {
        fun newInstance(): MelveBexEntryFragment {
            return MelveBexEntryFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.private_album_entry_fragment
    }

    /**
     * Limits AlbumFacade.refreshList in onResume to once per fragment instance.
     */
    private var pageViewReported = false
    /**
     * Set after a non-empty successful load, a selected album edit or a first album creation;
     * onResume then reloads, and otherwise it only redraws and arms this flag for the next resume.
     */
    private var needsReload = false
    /**
     * When this reaches AlbumConfig.albumCreateLimit the create button is selected, and
     * showCreateDialog shows a toast instead of the dialog.
     */
    private var createdAlbumCount = 0
    private var isEmptyState = false
    //空状态浮层View
    private var emptyView: View? = null

    /**
     * Scoped to the activity, so this is the same instance whose create-album result is observed
     * in onViewCreated.
     */
    private val albumListViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(AlbumListViewModel::class.java)
    }

    override fun createAdapter(): QuickAdapter<AlbumBean, MelveBexEntryListHolder> {
        return object : QuickAdapter<AlbumBean, MelveBexEntryListHolder>(R.layout.private_album_entry_list_item) {
            override fun createHolder(itemView: View, itemViewType: Int): MelveBexEntryListHolder {
                return MelveBexEntryListHolder(itemView)
            }
        }.apply {
                // Reports a 1-based row, so tapping the first row sends "1"; nothing happens when
                // no safe activity is available.
                setOnItemClickListener { adapter, _, position ->
                    val activity = FragmentExtension.run { this@MelveBexEntryFragment.getSafeActivity() } ?: return@setOnItemClickListener
                    AlbumFacade.setSegment("list", (position + 1).toString())
                    MelveBexDetailActivity.startByBean(activity, adapter.data[position] as AlbumBean)
                }
            }
    }

    override fun loadData(refresh: Boolean) {
        if (AlbumFacade.isLoggedIn()) {
            // Observed with the fragment, not its view, as lifecycle owner.
            albumListViewModel.loadAlbumList(refresh).observe(this, Observer { result ->
                if (result != null && result.isSuccess) {
                    updateData(result.list!!, refresh, result.hasMore)

                    isEmptyState = adapter.data.isEmpty()
                    // Only a non-empty result arms a reload, so an empty list is not refetched on
                    // the next resume.
                    needsReload = !isEmptyState

                    // The tip arrow is visible after the user closes the overlay or while the
                    // create dialog is added; in that state an empty result leaves the overlay as
                    // the user left it.
                    val isCreateDialogShowing = emptyView?.findViewById<ImageView>(R.id.melveBexTipArrow)?.visibility == View.VISIBLE
                    if (!(isCreateDialogShowing && isEmptyState)) {
                        updateEmptyLayer(isEmptyState)
                    }
                } else {
                    // On failure the items already shown are re-sorted newest first by
                    // lastUpdateTime (times 5, 9, 7 become 9, 7, 5), and the overlay is hidden
                    // even if the list is empty.
                    finishLoadMoreWithMessage(result?.message)

                    if (adapter.data.size > 0) {
                        adapter.data.sortWith { o1, o2 ->
                            o2.lastUpdateTime.compareTo(o1.lastUpdateTime)
                        }
                        adapter.notifyDataSetChanged()
                    }
                    isEmptyState = false
                    updateEmptyLayer(false)
                }

                // A missing, non-Int or negative (failed load) count keeps the current count.
                createdAlbumCount = (result?.count as? Int)?.takeIf { it >= 0 } ?: createdAlbumCount
                view?.findViewById<TextView>(R.id.melveBexCreateBtn)?.apply {
                    isEnabled = true
                    // The button is re-enabled after every load; for example, with a limit of 3, a
                    // count of 3 selects it.
                    isSelected = createdAlbumCount >= AlbumConfig.albumCreateLimit
                }
                // The adapter's own empty view is turned off because the overlay handles the empty
                // state.
                adapter.isUseEmpty(false)
            })
        } else {
            // When logged out, the list is cleared, the create button is unselected and the
            // overlay is shown.
            setNewData(emptyList())
            isEmptyState = true
            view?.findViewById<TextView>(R.id.melveBexCreateBtn)?.apply {
                isSelected = false
            }
            adapter.isUseEmpty(false)
            updateEmptyLayer(isEmptyState)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val createBtn = view.findViewById<TextView>(R.id.melveBexCreateBtn)
        createBtn?.setOnClickListener {
            showCreateDialog(adapter.data.isEmpty(), false)
        }
        view.findViewById<ImageView>(R.id.melvebex_back).setOnClickListener {
            FragmentExtension.run { this@MelveBexEntryFragment.finishActivity() }
        }
        view.findViewById<RecyclerView>(R.id.melveBexRecyclerView)?.addItemDecoration(EdgeItemDecoration())
        // A successful result with an album inserts it at the top, scrolls there and counts it
        // against the limit; a failure or a null album leaves the list unchanged.
        albumListViewModel.getCreateAlbumResult().observe(viewLifecycleOwner, Observer { result ->
            result ?: return@Observer
            val album = result.album
            if (result.isSuccess && album != null) {
                adapter.addData(0, album)
                this@MelveBexEntryFragment.view?.findViewById<RecyclerView>(R.id.melveBexRecyclerView)?.scrollToPosition(0)

                //显示创建后的数目,并判断是否需要置灰
                createdAlbumCount++
                this@MelveBexEntryFragment.view?.findViewById<TextView>(R.id.melveBexCreateBtn)?.apply {
                    isSelected = createdAlbumCount >= (AlbumConfig.albumCreateLimit)
                }
            }
            adapter.isUseEmpty(false)
        })

        adapter.setLoadMoreView(LoadMoreFooterAdapter())
        // Without an action bar the content is moved below the status bar by a top margin.
        if ((FragmentExtension.run { this@MelveBexEntryFragment.getSafeActivity() } as? AppCompatActivity)?.supportActionBar == null) {
            (view.findViewById<LinearLayout>(R.id.melveBexEntryLl).layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = DeviceUtils.getStatusBarHeight()
            }
        }
        // On notched screens without an action bar the refresh spinner's start offset is moved
        // down by the status-bar height, while its end offset is kept.
        if (NotchDetector.hasNotch() && (FragmentExtension.run { this@MelveBexEntryFragment.getSafeActivity() } as? AppCompatActivity)?.supportActionBar == null) {
            view.findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout).apply {
                setProgressViewOffset(true, StatusBarUtils.getStatusBarHeight(), progressViewEndOffset)
            }
        }
    }

    @SuppressLint("MissingBraces")
    override fun onResume() {
        super.onResume()
        AlbumFacade.trackPageView(null, true, "MelveBexEntryFragment")
        if (!pageViewReported) {
            AlbumFacade.refreshList(hashCode(), "3.0")
            pageViewReported = true
        }
        // A hidden fragment skips reloading and the overlay; onHiddenChanged handles them once it
        // is shown.
        if (isHidden) {
            return
        }
        // After a load that left this false, the first resume only redraws and arms it, and the
        // resume after that reloads.
        if (needsReload) {
            loadData(true)
        } else {
            adapter.notifyDataSetChanged()
            needsReload = true
        }

        updateEmptyLayer(isEmptyState)
    }

    override fun onPause() {
        super.onPause()
        AlbumFacade.trackPageView(null, false, "MelveBexEntryFragment")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Unlike onResume, showing the fragment does not arm needsReload when it is false.
        if (!hidden) {
            if (needsReload) {
                loadData(true)
                AlbumFacade.refreshList(hashCode(), "3.0")
            }

            updateEmptyLayer(isEmptyState)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQuitAlbum(quitAlbumEvent: QuitAlbumEvent) {
        // Removed from EventBus's sticky store so the same event is not delivered again later.
        EventBus.getDefault().removeStickyEvent(quitAlbumEvent)
        val index = adapter.data.indexOfFirst { it.albumId == quitAlbumEvent.albumId }
        if (index != -1) {
            adapter.remove(index)
        }
        // The count does not go below zero and is decremented even when the album is not in the
        // list.
        if (createdAlbumCount > 0) {
            createdAlbumCount--

            view?.findViewById<TextView>(R.id.melveBexCreateBtn)?.apply {
                isSelected = createdAlbumCount >= (AlbumConfig.albumCreateLimit)
            }
        }

        isEmptyState = adapter.data.isEmpty()
        updateEmptyLayer(isEmptyState)
    }

    /**
     * The ViewStub is inflated only on the first empty state; later calls only toggle what it
     * inflated. Its close button hides the layer, shows the tip arrow and re-enables refresh.
     */
    private fun updateEmptyLayer(isEmptyState: Boolean) {
        if (emptyView == null && isEmptyState) {
            emptyView = view?.findViewById<ViewStub>(R.id.melveBexEmptyVs)?.inflate()

            emptyView?.apply {
                findViewById<ImageView>(R.id.melveBexEmptyLayerCloseIv)?.setOnClickListener {
                    emptyView?.findViewById<FrameLayout>(R.id.melveBexEmptyLayer)?.visibility = View.GONE
                    emptyView?.findViewById<ImageView>(R.id.melveBexTipArrow)?.visibility = View.VISIBLE
                    view?.findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout)?.isEnabled = true
                }
            }

            emptyView?.apply {
                findViewById<TextView>(R.id.melveBexEmptyCreateBtn)?.setOnClickListener {
                    showCreateDialog(true, true)
                }
            }

            emptyView?.run {
                findViewById<TextView>(R.id.melveBexEntryDesc)
            }?.let {
                // The description string resource is rendered as legacy-mode HTML.
                it.text = HtmlCompat.fromHtml(getString(R.string.private_album_entry_desc), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            emptyView?.apply {
                // Padding the arrow by the status-bar height keeps it clear of the status bar.
                findViewById<ImageView>(R.id.melveBexTipArrow)?.setPadding(0, DeviceUtils.getStatusBarHeight(), 0, 0)
            }
        }

        emptyView?.apply {
            if (isEmptyState) {
                visibility = View.VISIBLE

                // While the create dialog is added, the arrow is shown and refresh is allowed; if
                // the dialog is missing or not added, the layer is shown, refresh is blocked and
                // the arrow is hidden.
                childFragmentManager.findFragmentByTag("create_dialog")?.apply {
                    if (isAdded) {
                        this@MelveBexEntryFragment.view?.findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout)?.isEnabled = true
                        emptyView?.findViewById<ImageView>(R.id.melveBexTipArrow)?.visibility = View.VISIBLE
                    } else {
                        emptyView?.findViewById<FrameLayout>(R.id.melveBexEmptyLayer)?.visibility = View.VISIBLE
                        this@MelveBexEntryFragment.view?.findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout)?.isEnabled = false
                        emptyView?.findViewById<ImageView>(R.id.melveBexTipArrow)?.visibility = View.GONE
                    }
                }
                    ?: run {
                        emptyView?.findViewById<FrameLayout>(R.id.melveBexEmptyLayer)?.visibility = View.VISIBLE
                        view?.findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout)?.isEnabled = false
                        emptyView?.findViewById<ImageView>(R.id.melveBexTipArrow)?.visibility = View.GONE
                    }
            } else {
                // With items present, the whole overlay is hidden and pull-to-refresh is enabled.
                visibility = View.GONE
                view?.findViewById<MTSwipeRefreshLayout>(R.id.melveBexRefreshLayout)?.isEnabled = true

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlbumInfoChanged(event: AlbumBeanEvent) {
        val index = adapter.data.indexOfFirst { it.albumId == event.albumBean.albumId }
        if (index != -1) {
            adapter.data[index] = event.albumBean
            // Adapter positions include headers, so with one header, data index 2 is notified at
            // position 3.
            adapter.notifyItemChanged(adapter.headerLayoutCount + index)

            // Only a selected change marks the list for reload on the next resume.
            if (event.selected) {
                needsReload = true
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFirstAlbumCreateEvent(event: FirstAlbumCreatedEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        // The dialog is found by the "create_dialog" tag given in showCreateDialog and dismissed
        // before the overlay is cleared.
        val dialog = childFragmentManager.findFragmentByTag("create_dialog") as? DialogFragment
        dialog?.dismiss()
        isEmptyState = false
        needsReload = true
        updateEmptyLayer(isEmptyState)

        showEmpty()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClearUnread(event: ClearUnreadEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        adapter.data.indexOfFirst {
            it.albumId == event.albumId
        }.takeIf { it != -1 }?.let {
            // Only the matching album's unread count is reset, and only that row is redrawn.
            adapter.data[it].unreadCount = 0
            adapter.notifyItemChanged(it)
        }
    }

    /**
     * isAlbumEmpty feeds the report's "type", while isEmptyState feeds "location", the segment and
     * the dialog's last argument (4 or 1).
     */
    private fun showCreateDialog(isAlbumEmpty: Boolean, isEmptyState: Boolean) {
        // location 投放位置 0-浮层 1-列表
        // type 是否微后宫0个 0-无 1-有
        AlbumFacade.setSegment(if (isEmptyState) "empty" else "0", "0")
        AlbumFacade.reportEvent("private_album_album_create_button_click", mapOf("type" to if (isAlbumEmpty) "0" else "1", "location" to if (isEmptyState) "0" else "1"))
        // 展示微后宫创建弹窗 已登陆 ，不可创建状态,直接toast提示
        if (AlbumFacade.isLoggedIn() && view?.findViewById<TextView>(R.id.melveBexCreateBtn)?.isSelected == true) {
            showToastText(String.format(getString(R.string.private_album_max_create), AlbumConfig.albumCreateLimit))
            return
        }
        // 展示微后宫创建弹窗, 未登陆情况存在
        PrivateCreateDialog.newInstance(adapter.data.isEmpty(), true, if (isEmptyState) 4 else 1).show(childFragmentManager, "create_dialog")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The overlay belonged to the destroyed view, so clearing it lets the next empty state
        // inflate the new view's stub.
        emptyView = null
    }
}
