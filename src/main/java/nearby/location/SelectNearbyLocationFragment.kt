/*
 * Lets the user pick a nearby place or search for one, and hands the choice back to the host
 * activity as its result. After the view is built, setupList creates two loaders, one for nearby
 * places and one for keyword search, and both share a single adapter. The search toolbar decides
 * which loader's item list that adapter shows. A location fix is requested only when the network
 * is available and coarse location permission is granted. The fix gives both loaders their
 * coordinates before any page loads, and after that, load-more events and the toolbar's mode
 * decide which loader fetches the next page, each reporting back through its own callback.
 */
package nearby.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.community.bean.LocationBean
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter
import com.renvozo.library.uxkit.util.codingUtil.MainThreadSecureUtil
import com.renvozo.library.uxkit.util.divideUX.AbsUIController
import com.renvozo.library.uxkit.util.divideUX.CentralController
import com.renvozo.library.uxkit.util.weather.location.GeoBean
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.privatechat.activity.ConversationActivity
import com.renvozo.mtcommunity.publish.location.SelectNearbyLocationActivity
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.pug.core.PugLog
import feedback.ProgressFragment
import listing.LocationSearchLoader
import location.LocationManager2
import utils.NetworkUtils
import toast.ToastUtil

class SelectNearbyLocationFragment : ProgressFragment() {

    private var recyclerView: LoadMoreRecyclerView? = null
    private var searchToolbar: SearchToolbar<*>? = null
    private var adapter: NearbyLocationAdapter? = null
    private var nearbyList: LocationSearchLoader? = null
    private var searchList: LocationSearchLoader? = null
    /**
     * Location passed in through the arguments. It is marked as current in the adapter and kept at
     * the top of the nearby list.
     */
    private var selectedLocation: LocationBean? = null
    /**
     * Last location fix. requestLocations does nothing while this is null, so no page is fetched
     * before a fix arrives.
     */
    private var geoBean: GeoBean? = null

    /**
     * A place flagged outOfRange == 1 is rejected with a toast and the screen stays open. Any
     * other value, including a null poi, is returned under "extra_selected_poi" with RESULT_OK,
     * and the activity then finishes.
     */
    private val adapterListener = object : NearbyLocationAdapter.OnLocationSelectedListener {
        override fun onLocationSelected(poi: LocationBean?) {
            if (poi != null && poi.outOfRange == 1) {
                ToastUtil.showResToast(R.string.meitu_commuinty_location_out_of_range)
                return
            }
            val intent = Intent()
            intent.putExtra("extra_selected_poi", poi)
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }
    }
    /**
     * Receives nearby pages. The adapter sees the changes because it holds the same list object as
     * nearbyList.
     */
    private val nearbyCallback = object : BaseFeedPresenter.PresenterCallbackAdapter<LocationBean>() {
        override fun onListLoaded(locations: List<LocationBean>?, clearing: Boolean, noMore: Boolean, hasMore: Boolean) {
            super.onListLoaded(locations, clearing, noMore, hasMore)
            activitySafely ?: return
            // The error tip tracks emptiness, and a missing loader counts as empty.
            adapter?.setShowErrorTip(nearbyList?.items?.isEmpty() ?: true)
            // Keep the previously selected location at the top of a freshly loaded list.
            if (clearing) {
                // remove drops a matching entry before it is reinserted, so the selected place
                // appears once, at index 0, and is not duplicated by the server's copy.
                selectedLocation?.let {
                    nearbyList?.items?.remove(it)
                    nearbyList?.items?.add(0, it)
                }
            }
            // Only noMore decides the footer state; hasMore is not consulted.
            if (noMore) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.showLoadMoreError()
            }
            // A full refresh is used because moving the selected item shifts positions across the
            // whole list.
            adapter?.notifyDataSetChanged()
        }

        override fun onResponseFailure(params: ResponseBean?) {
            super.onResponseFailure(params)
            activitySafely ?: return
            if (params != null && params.isNetworkError) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            // The check `!= false` also treats a null loader or list as empty.
            if (nearbyList?.items?.isEmpty() != false) {
                adapter?.setShowErrorTip(true)
            }
            // Clears the loading flag so a later scroll can trigger load-more again.
            recyclerView?.resetLoadingState()
        }
    }
    /**
     * Receives search pages. Unlike the nearby callback, it pins nothing and animates appended
     * pages as a range insert.
     */
    private val searchCallback = object : BaseFeedPresenter.PresenterCallbackAdapter<LocationBean>() {
        override fun onListLoaded(locations: List<LocationBean>?, clearing: Boolean, noMore: Boolean, hasMore: Boolean) {
            super.onListLoaded(locations, clearing, noMore, hasMore)
            activitySafely ?: return
            adapter?.setShowErrorTip(searchList?.items?.isEmpty() ?: true)
            if (noMore) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.showLoadMoreError()
            }
            if (clearing) {
                adapter?.notifyDataSetChanged()
            } else {
                // itemCount is read after the page was appended to the list the adapter shares, so
                // the new rows are the last loadedCount. For example, 25 items after a page of 10
                // gives an insert at 15 for 10 rows. A negative start or an empty page sends no
                // notification.
                val loadedCount = locations?.size ?: 0
                val insertPosition = (adapter?.itemCount ?: 0) - loadedCount
                if (insertPosition >= 0 && loadedCount > 0) {
                    adapter?.notifyItemRangeInserted(insertPosition, loadedCount)
                }
            }
        }

        override fun onResponseFailure(params: ResponseBean?) {
            super.onResponseFailure(params)
            activitySafely ?: return
            if (params != null && params.isNetworkError) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            if (searchList?.items?.isEmpty() != false) {
                adapter?.setShowErrorTip(true)
            }
            recyclerView?.resetLoadingState()
        }
    }
    /**
     * Forwards every fix, or a null on failure, to onLocationReceived.
     */
    private val geoListener = LocationManager2.LocationCallback { geoBean -> onLocationReceived(geoBean) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keyed by hashCode(), the same key onLoadMoreDelayed uses to refresh the feed trace id.
        AutoRefreshHelper.create(hashCode(), lifecycle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Read here so the value is set before onViewCreated runs setupList.
        arguments?.let {
            selectedLocation = it.getParcelable("extra_selected_poi")
        }
        return inflater.inflate(R.layout.fragment_select_nearyby_location, container, false)
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard whenever the screen stops being visible.
        searchToolbar?.hideKeyboard(searchToolbar?.searchText)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // bindViews must run first: setupList and setupLoadMore need recyclerView, and the
        // toolbar's init also touches it.
        bindViews(view)
        setupList()
        setupLoadMore()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupList() {
        nearbyList = LocationSearchLoader.createNearby(nearbyCallback)
        // Created with an empty keyword. setSearchMode(true) builds a new loader only when this
        // one is null.
        searchList = LocationSearchLoader.createSearch("", searchCallback)
        adapter = recyclerView?.let { NearbyLocationAdapter(it.context, it, adapterListener) }
        selectedLocation?.let { adapter?.setCurrentLocation(it) }
        adapter?.let { recyclerView?.addItemDecoration(ConversationActivity.ConversationDividerDecoration(it)) }
        selectedLocation?.let {
            // Added before any load so the selected place shows at once. The first clearing load
            // then moves it back to index 0.
            nearbyList?.items?.add(it)
        }
        recyclerView?.apply {
            showLoadMoreLayout()
            setLoadMoreLayoutState(1)
            setDataNotFullScreenNeedShowLoadMore(true)
            // The adapter gets the loader's own list object, so later loader changes only need
            // notify calls.
            nearbyList?.items?.let { this@SelectNearbyLocationFragment.adapter?.setLocationList(it) }
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = this@SelectNearbyLocationFragment.adapter
            setLoadMoreLayoutBackgroundRes(R.color.color_f7f7f7)
        }

        // Without network, no permission prompt or location request happens. The list shows its
        // error tip and drops the load-more footer.
        if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            checkLocationPermission()
        } else {
            ToastUtil.showResToast(R.string.feedback_error_network)
            adapter?.setShowErrorTip(true)
            recyclerView?.removeLoadMoreItem()
        }
    }

    private fun bindViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_select_nearby_location)
        // The host activity must be a SelectNearbyLocationActivity for this cast to hold. The
        // fragment's root view is passed so the toolbar finds its views inside this layout.
        searchToolbar = activity?.let { SearchToolbar(it as SelectNearbyLocationActivity, R.layout.fragment_select_nearyby_location, view) }
        searchToolbar?.setSearchMode(false)
    }

    /**
     * A null fix is treated as failure and handled through runOnUi. Otherwise the coordinates go
     * to both loaders as floats, and the first page loads for whichever mode the toolbar is in.
     */
    private fun onLocationReceived(geoBean: GeoBean?) {
        if (geoBean == null) {
            runOnUi { onLocationFailed() }
            return
        }
        this.geoBean = geoBean
        searchList?.setLocation(geoBean.latitude.toFloat(), geoBean.longitude.toFloat())
        nearbyList?.setLocation(geoBean.latitude.toFloat(), geoBean.longitude.toFloat())
        requestLocations()
    }

    /**
     * Shows the error state with no footer and redraws the list.
     */
    private fun onLocationFailed() {
        adapter?.setShowErrorTip(true)
        recyclerView?.removeLoadMoreItem()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Chooses the loader from the toolbar's current mode, so load-more pages continue the list
     * that is on screen.
     */
    private fun requestLocations() {
        geoBean ?: return
        if (searchToolbar?.isSearchMode == true) {
            searchList?.loadNextPage()
        } else {
            nearbyList?.loadNextPage()
        }
    }

    /**
     * Marks coarse location as required before the check and clears that mark on both the denied
     * and the granted branch. The host activity must be a PermissionCompatActivity.
     */
    private fun checkLocationPermission() {
        val permissions = arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        PermissionCompatActivity.setIsRequiredPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, true)
        with(activity as PermissionCompatActivity) {
            checkPermission(permissions, object : SimplePermissionResultAdapter() {
                override fun shouldHandleDenied(): Boolean {
                    // On denial the screen closes, since the nearby list cannot load without a
                    // location.
                    this@SelectNearbyLocationFragment.activity?.finish()
                    PermissionCompatActivity.setIsRequiredPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, false)
                    return false
                }

                override fun onAllGranted(allRequestedPermissions: Array<out String>) {
                    LocationManager2.getInstance().locateAsync(this@SelectNearbyLocationFragment.activity, geoListener)
                    PermissionCompatActivity.setIsRequiredPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, false)
                }
            })
        }
    }

    private fun setupLoadMore() {
        recyclerView?.setLoadMoreListener { this@SelectNearbyLocationFragment.onLoadMore() }
    }

    /**
     * Posting defers the load until the RecyclerView's current pass has finished.
     */
    private fun onLoadMore() {
        recyclerView?.post { onLoadMoreDelayed() }
    }

    private fun onLoadMoreDelayed() {
        // Each page gets a fresh trace id under the key registered in onCreate.
        FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
        requestLocations()
    }

    /**
     * Drives the toolbar between a title view and a search box. The current mode is read from the
     * search container's visibility, not from a separate flag.
     */
    inner class SearchToolbar<T> constructor(
            activity: T, layoutId: Int, rootView: View
    ) : AbsUIController<T>(activity), View.OnClickListener where T : Activity, T : CentralController {
        private var titleView: TextView? = null
        private var rightNaviButton: TextView? = null
        var searchText: EditText? = null
            private set
        private var searchContainerView: View? = null
        private var searchEntranceView: View? = null
        private val inputMethodManager: InputMethodManager?

        init {
            this.wrapUi(layoutId, rootView)
            inputMethodManager = BaseApplication.getApplication()
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            initViews()
            bindListeners()
        }

        private fun initViews() {
            titleView = findViewById(R.id.tv_toolbar_title) as TextView
            titleView?.setText(R.string.nearby_location_title)
            rightNaviButton = findViewById(R.id.btn_toolbar_right_navi) as TextView
            rightNaviButton?.setOnClickListener(this)
            searchContainerView = findViewById(R.id.vg_toolbar_search)
            searchEntranceView = findViewById(R.id.vg_search_entrance)
            searchEntranceView?.setOnClickListener(this)
            // Works only because bindViews assigns recyclerView before it builds this toolbar.
            recyclerView?.setLoadMoreLayoutState(1)
            recyclerView?.showLoadMoreLayout()
            searchText = findViewById(R.id.et_toolbar_search_text) as EditText
        }

        private fun bindListeners() {
            searchText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    return this@SearchToolbar.onEditorAction(v, actionId, event)
                }
            })
            searchText?.setOnKeyListener { v, keyCode, event -> this@SearchToolbar.onKeyBack(v, keyCode, event) }
        }

        /**
         * Only the IME search action is handled. An empty keyword is consumed without a search.
         * Otherwise the keyword goes to the adapter and the loader, the adapter is pointed at the
         * search list, and the next page is requested.
         */
        private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keyword = searchText?.text.toString()
                if (TextUtils.isEmpty(keyword)) {
                    return true
                }
                adapter?.setSearchKeyword(keyword)
                searchList?.setSearchKey(keyword)
                searchList?.items?.let { adapter?.setLocationList(it) }
                searchList?.loadNextPage()
                hideKeyboard(v)
                return true
            }
            return false
        }

        /**
         * Back leaves search mode but returns false, so the key is not consumed and still reaches
         * the rest of the back handling.
         */
        private fun onKeyBack(v: View, keyCode: Int, event: KeyEvent?): Boolean {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    setSearchMode(false)
                    return false
                }
                else -> return false
            }
        }

        private fun showKeyboard(editText: EditText?) {
            // Runs only while the activity is alive. Any exception from focusing or showing the
            // keyboard is logged, not rethrown.
            if (MainThreadSecureUtil.isActivityAlive(activity) && inputMethodManager != null && editText != null) {
                try {
                    if (!editText.hasFocus()) {
                        editText.requestFocus()
                    }
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                } catch (e: Exception) {
                    PugLog.recordLevel1("SelectNearbyLocationFragment", e)
                }
            }
        }

        /**
         * Enabling shows the search box and keyboard, then empties the search results and shows
         * them. Disabling clears the text, restores the nearby list and hides the keyboard.
         */
        fun setSearchMode(enable: Boolean) {
            if (enable) {
                searchContainerView?.visibility = View.VISIBLE
                searchEntranceView?.visibility = View.GONE
                titleView?.visibility = View.INVISIBLE
                showKeyboard(searchText)
                if (searchList == null) {
                    // Trims characters at or below a space, before the box is cleared just below.
                    val keyword = searchText?.text.toString().trim { it <= ' ' }
                    searchList = LocationSearchLoader.createSearch(keyword, searchCallback)
                }
                searchText?.setText("")
                adapter?.setSearchMode(true)
                // Earlier results are cleared each time search opens, so stale matches are not
                // shown.
                searchList?.items?.clear()
                searchList?.items?.let { adapter?.setLocationList(it) }
            } else {
                searchText?.setText("")
                searchContainerView?.visibility = View.GONE
                searchEntranceView?.visibility = View.VISIBLE
                titleView?.visibility = View.VISIBLE
                // Needed because bindViews calls setSearchMode(false) before setupList has created
                // the adapter and loaders.
                if (adapter != null && nearbyList != null) {
                    adapter?.setSearchMode(false)
                    nearbyList?.items?.let { adapter?.setLocationList(it) }
                }
                hideKeyboard(searchText)
            }
        }

        fun hideKeyboard(v: View?) {
            // Needs an attached window token and a live activity, otherwise it does nothing.
            if (v != null && v.windowToken != null && MainThreadSecureUtil.isActivityAlive(activity)) {
                inputMethodManager?.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        /**
         * The right button first leaves search mode and closes the screen only from the normal
         * mode. The entrance enters search mode at most once.
         */
        override fun onClick(v: View) {
            val viewId = v.id
            when (viewId) {
                R.id.btn_toolbar_right_navi -> {
                    if (isSearchMode) {
                        setSearchMode(false)
                    } else {
                        val context = activitySafely
                        context?.finish()
                    }
                }
                R.id.vg_search_entrance -> {
                    if (!isSearchMode) {
                        setSearchMode(true)
                    }
                }
                else -> {
                }
            }
        }

        val isSearchMode: Boolean
            get() = searchContainerView?.visibility == View.VISIBLE
    }

    companion object {

        /**
         * With a null location the bundle stays empty, so onCreateView reads a null
         * selectedLocation.
         */
        fun newInstance(location: LocationBean?): SelectNearbyLocationFragment {
            val fragment = SelectNearbyLocationFragment()
            val bundle = Bundle()
            location?.let {
                bundle.putParcelable("extra_selected_poi", it)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
