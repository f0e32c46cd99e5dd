/*
 * Shows the album's media as a horizontal pager that holds one item per page and lets the user
 * pick the item on screen. Images arrive through an observer on the view model's LiveData. They
 * are filtered by filterType and handed to MediaAdapter, and the list then scrolls back to
 * currentPosition. GallerySnapHelper reports each newly snapped page, which updates
 * currentPosition and the view model's "n/total" indicator, and in select mode selects that item
 * at once; otherwise the ivSelect button selects it. Playback is stopped on pause, hide and
 * destroy, and when a swipe settles on a new page.
 */
package com.renvozo.videoedit.album.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.album2.provider.ImageInfo
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.util.AudioFocusHelper
import com.renvozo.videoedit.R
import gallery.MediaAdapter
import java.util.ArrayList
import java.util.LinkedHashMap

class GalleryAlbumFragment : BaseAlbumFragment(), View.OnClickListener {

    companion object

    /**
     * Holds findViewById results by id. It is cleared in onDestroyView, so lookups after the view
     * is recreated search the new hierarchy.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    private val resourceObserver = Observer<Resource<List<ImageInfo>>> { onResourceChanged(it) }

    private var selectMode = false
    private var adapter: MediaAdapter? = null

    /**
     * Adapter index of the page on screen. It is written by the snap listener and by
     * setCurrentPosition, and it is clamped to the last index when a shorter list arrives.
     */
    private var currentPosition = 0

    // 1: only videos, 2: only images, otherwise everything
    private var filterType: Int = 0

    /**
     * Shared with MediaAdapter. It gives up audio focus in onPause and is released and set to null
     * in onDestroy.
     */
    private var tracker: AudioFocusHelper? = null
    private var emptyListener : OnEmptyListener? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_album_gallery, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The null check keeps one helper across view recreations, because it is released only in
        // onDestroy.
        if (tracker==null) {
            tracker = AudioFocusHelper(context)
        }
        setupRecyclerView()
        observeResources()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.stopVideo()
        tracker?.release()
        tracker = null
    }

    override fun onPause() {
        super.onPause()
        adapter?.stopVideo()
        tracker?.abandonFocus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    fun clearCachedViews() {
        viewCache.clear()
    }

    /**
     * Returns null without caching when the fragment has no view or the id is not found, so a
     * later call retries the lookup.
     */
    fun getCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = getView()?.findViewById(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    private fun observeResources() {
        // Each delivered Resource goes to onResourceChanged.
        viewModel.getImages().observe(this, resourceObserver)
    }

    private fun setupRecyclerView() {
        // The snap helper is what drives currentPosition through its listener below.
        val snapHelper = GallerySnapHelper()
        snapHelper.attachToRecyclerView(getCachedView(R.id.rvGallery) as RecyclerView)
        adapter = MediaAdapter(getCachedView(R.id.rvGallery) as RecyclerView, tracker)
        (getCachedView(R.id.rvGallery) as RecyclerView).adapter = adapter
        (getCachedView(R.id.rvGallery) as RecyclerView).layoutManager =
            LinearLayoutManager((getCachedView(R.id.rvGallery) as RecyclerView).context, RecyclerView.HORIZONTAL, false)
        (getCachedView(R.id.ivSelect) as ImageView).setOnClickListener(this)

        // Applies a selectMode that was set before the view existed, when setSelectMode could not
        // reach ivSelect. The button shows only outside select mode.
        if (selectMode && (getCachedView(R.id.ivSelect) as ImageView).isVisible) {
            (getCachedView(R.id.ivSelect) as ImageView).isVisible = false
        } else if (!selectMode && !(getCachedView(R.id.ivSelect) as ImageView).isVisible) {
            (getCachedView(R.id.ivSelect) as ImageView).isVisible = true
        }

        (getCachedView(R.id.rvGallery) as RecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Page seen at the last idle state. Starting at -1 makes the first settle stop the
            // other videos.
            private var lastPosition = -1

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Only a settle on a different page stops playback, so a drag that springs
                    // back to the same page calls nothing.
                    if (lastPosition != currentPosition) {
                        // 当进行有效滑动的时候，包括左滑和右滑都会停止原来位置的播放
                        adapter?.stopVideoExcept(currentPosition)
                    }
                    lastPosition = currentPosition
                }
            }
        })

        snapHelper.setOnPositionChangedListener(object : GallerySnapHelper.OnPositionChangedListener {
            override fun onPositionChanged(position: Int) {
                // Fires once per distinct snapped page. For example, swiping from index 2 to 3
                // sets currentPosition to 3 and the indicator to "4/total".
                currentPosition = position
                updateIndicator()
                // In select mode the item on screen is selected as soon as it snaps, with no tap
                // on ivSelect.
                if (isSelectMode()) {
                    adapter?.getItem(currentPosition)?.let {
                        listener.onImageSelected(it, "whatYouSeeIsWhatYouSelect模式添加")
                    }
                }
            }
        })
    }

    override fun onClick(v: View) {
        when (v) {
            // Only the cached ivSelect matches; any other clicked view does nothing.
            getCachedView(R.id.ivSelect) as ImageView? -> {
                adapter?.getItem(currentPosition)?.let {
                    // A video is paused before the item is handed to the listener.
                    if (it.isVideo()) {
                        adapter?.pauseVideo()
                    }
                    listener.onImageSelected(it, "大图页确认添加")
                }
            }
        }
    }

    fun getCurrentPosition() = currentPosition

    fun isSelectMode() = selectMode

    /**
     * Only stores the index. The list moves there on the next onResourceChanged, which scrolls to
     * currentPosition.
     */
    fun setCurrentPosition(position: Int) {
        currentPosition = position
    }

    fun setFilterType(filterType: Int) {
        this.filterType = filterType
    }

    /**
     * Before the view exists, getCachedView returns null and only the flag is kept;
     * setupRecyclerView applies it later.
     */
    fun setSelectMode(selectMode: Boolean) {
        this.selectMode = selectMode
        if (selectMode) {
            if ((getCachedView(R.id.ivSelect) as ImageView?)?.isVisible == true) {
                    (getCachedView(R.id.ivSelect) as ImageView).isVisible = false
                }
        } else {
            if ((getCachedView(R.id.ivSelect) as ImageView?)?.isVisible == false) {
                    (getCachedView(R.id.ivSelect) as ImageView).isVisible = true
                }
        }
    }

    /**
     * Hiding stops playback, and showing again restarts nothing here.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            adapter?.stopVideo()
        }
    }

    /**
     * Only SUCCESS with non-null data is handled. Other statuses and null data leave the list
     * unchanged.
     */
    private fun onResourceChanged(resource: Resource<List<ImageInfo>>) {
        when (resource.status) {
            Resource.Status.SUCCESS -> {
                resource.data?.let { images ->
                    val filteredData = ArrayList<ImageInfo>()
                    when (filterType) {
                        1 -> {
                            images.forEach {
                                if (it.isVideo()) {
                                    filteredData.add(it)
                                }
                            }
                        }
                        2 -> {
                            images.forEach {
                                if (!it.isVideo()) {
                                    filteredData.add(it)
                                }
                            }
                        }
                        else -> {
                            filteredData.addAll(images)
                        }
                    }
                    // An empty filtered list goes to the empty listener and returns without touching
                    // the adapter.
                    if (filteredData.isEmpty()) {
                        // 没有图片
                        emptyListener?.onEmpty()
                        return
                    }

                    adapter?.setItems(filteredData)
                    adapter?.notifyDataSetChanged()

                    // Keeps the page in range when the new list is shorter. For example, position
                    // 7 with 5 items becomes 4.
                    if (currentPosition >= filteredData.size) {
                        currentPosition = filteredData.size - 1
                    }

                    // The indicator is updated here only while the fragment is visible, whereas
                    // redispatchResource updates it unconditionally.
                    if (isVisible) {
                        updateIndicator()
                    }

                    // onViewCreated runs setupRecyclerView before observeResources, so the
                    // LinearLayoutManager is set before the first resource arrives.
                    val layoutManager = (getCachedView(R.id.rvGallery) as RecyclerView).layoutManager
                            ?: throw NullPointerException("null cannot be cast to non-null type androidx.recyclerview.widget.LinearLayoutManager")

                    (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(currentPosition, 0)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Re-runs the filter on the last loaded resource, for example after setFilterType, without
     * waiting for a new emission. It does nothing if no resource has been loaded yet.
     */
    fun redispatchResource() {
        viewModel.getImages().value?.let { resource ->
            resourceObserver.onChanged(resource)
            updateIndicator()
        }
    }

    private fun updateIndicator() {
        // The position is shown 1-based over the adapter's count: index 0 of 4 items gives "1/4".
        // With no adapter the total shows 0.
        viewModel.indicatorText.value = "${this.currentPosition + 1}/${adapter?.itemCount ?: 0}"
    }

    fun setEmptyListener(emptyListener: OnEmptyListener?) {
        this.emptyListener = emptyListener
    }

    interface OnEmptyListener {
        fun onEmpty()
    }

    /**
     * PagerSnapHelper that reports the adapter position of each view it snaps to.
     */
    class GallerySnapHelper: PagerSnapHelper() {

        private var recyclerView: RecyclerView? = null
        private var listener: GallerySnapHelper.OnPositionChangedListener? = null

        /**
         * Last reported position; repeated positions are suppressed so the listener fires only on
         * a change.
         */
        private var lastPosition = -1

        fun setOnPositionChangedListener(onScrollListener: GallerySnapHelper.OnPositionChangedListener) {
            this.listener = onScrollListener
        }

        /**
         * Keeps the RecyclerView so that calculateDistanceToFinalSnap can map the target view to
         * an adapter position.
         */
        override fun attachToRecyclerView(recyclerView: RecyclerView?) {
            super.attachToRecyclerView(recyclerView)
            this.recyclerView = recyclerView
        }

        /**
         * Called by the snap logic with the view chosen as the snap target. A new position is
         * reported once, and then the normal distance is returned.
         */
        override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray? {
            val currentPosition = recyclerView!!.getChildAdapterPosition(targetView)
            if (lastPosition != currentPosition) {
                lastPosition = currentPosition
                listener?.onPositionChanged(lastPosition)
            }
            return super.calculateDistanceToFinalSnap(layoutManager, targetView)
        }

        interface OnPositionChangedListener {
            fun onPositionChanged(position: Int)
        }

    }

}
