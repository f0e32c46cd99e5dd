package com.renvozo.community.album.ui.detail

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.R
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.ui.base.MelveBexListFragment
import com.renvozo.community.album.ui.detail.viewholder.DetailFeedSingleViewHolder
import com.renvozo.community.album.ui.detail.viewholder.DetailFeedThreeMediaViewHolder
import com.renvozo.community.album.ui.detail.viewholder.DetailFeedThreeMonthViewHolder
import com.renvozo.community.album.widget.recyclerview.MultiItemQuickAdapter
import com.renvozo.community.album.widget.recyclerview.QuickAdapter
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder
import com.renvozo.community.util.showToastText
import feed.AlbumFeedViewModel
import java.util.Calendar

/**
 * One private album's timeline: its feeds newest first, a card each (photos or a video, the text,
 * the comments), pulled to refresh and paged while scrolling. Opened by MelveBexDetailActivity
 * with the album itself, or with its id and a feed to pin first.
 */
class MelveBexDetailFragment : MelveBexListFragment() {

    private val viewModel: AlbumFeedViewModel by lazy {
        ViewModelProviders.of(this).get(AlbumFeedViewModel::class.java)
    }

    private val adapter = SingleColumnAdapter()

    private var album: AlbumBean? = null

    private var albumId = 0L

    private var topFeedId = 0L

    override fun getLayoutId() = R.layout.private_album_detail_fragment

    override fun isContentEmpty() = adapter.data.isEmpty()

    override fun hasCachedData() = adapter.data.isNotEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        album = arguments?.getParcelable(KEY_ALBUM)
        albumId = album?.albumId ?: arguments?.getLong(KEY_ALBUM_ID) ?: 0L
        topFeedId = arguments?.getLong(KEY_TOP_FEED_ID) ?: 0L
        viewModel.getFeedResult().observe(this, Observer { result ->
            if (result?.isSuccess == true) {
                updateData(adapter, result.list.orEmpty(), result.isRefresh, result.hasMore)
                onLoadSuccess()
            } else {
                onLoadFailed(result?.message)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.melveBexDetailBackIv).setOnClickListener { activity?.finish() }
        if (album == null) {
            viewModel.loadAlbum(albumId).observe(viewLifecycleOwner, Observer { result ->
                if (result?.isSuccess == true) {
                    album = result.data
                    bindAlbum()
                } else {
                    showToastText(result?.message)
                }
            })
        }
        bindAlbum()
    }

    private fun bindAlbum() {
        view?.findViewById<TextView>(R.id.melveBexDetailTitleTv)?.text = album?.albumName
        adapter.notifyDataSetChanged()
    }

    override fun setupAdapter() {
        (findCachedView(R.id.melveBexRecyclerView) as RecyclerView).adapter = adapter
        setupLoadMore(adapter)
    }

    /** A refresh starts from the first page (with the pinned feed first); otherwise the next page. */
    override fun loadData(showLoading: Boolean) {
        viewModel.loadFeed(showLoading, albumId, topFeedId)
    }

    /** The activity was started again for this album: the timeline reloads from its start. */
    fun handleNewIntent() {
        loadData(true)
    }

    /** A feed just posted goes on top of the shown timeline; without a view there is none to show. */
    fun insertNewFeed(feedBean: AlbumFeedBean) {
        val recyclerView = findCachedView(R.id.melveBexRecyclerView) as? RecyclerView
            ?: throw IllegalStateException("the timeline is not shown")
        adapter.addData(0, feedBean)
        recyclerView.scrollToPosition(0)
    }

    /** Reloads the timeline with the posted feed pinned first. */
    fun reloadWithNewFeed(feedBean: AlbumFeedBean) {
        topFeedId = feedBean.feedId
        loadData(true)
    }

    /** The timeline's cards; each knows the album owner, who may delete any feed. */
    inner class SingleColumnAdapter :
        QuickAdapter<AlbumFeedBean, DetailFeedSingleViewHolder>(R.layout.private_album_detail_item_single) {

        override fun createHolder(view: View, viewType: Int) = DetailFeedSingleViewHolder(view)

        override fun bindHolder(holder: RecyclerBaseHolder<AlbumFeedBean>, bean: AlbumFeedBean, payloads: List<Any>) {
            (holder as DetailFeedSingleViewHolder).setCurrentUserId(album?.user?.uid ?: 0L)
            super.bindHolder(holder, bean, payloads)
        }
    }

    /** The album's media as a three-column grid, a month header before each month's media. */
    class ThreeColumnAdapter :
        MultiItemQuickAdapter<ThreeColumnMediaWrapper, RecyclerBaseHolder<ThreeColumnMediaWrapper>>(null) {

        init {
            addItemType(ThreeColumnMediaWrapper.ITEM_TYPE_MEDIA, R.layout.private_album_detail_item_three_column_media)
            addItemType(ThreeColumnMediaWrapper.ITEM_TYPE_PLACEHOLDER, R.layout.private_album_detail_item_three_column_month)
        }

        override fun createHolder(view: View, viewType: Int): RecyclerBaseHolder<ThreeColumnMediaWrapper> =
            if (viewType == ThreeColumnMediaWrapper.ITEM_TYPE_PLACEHOLDER) {
                DetailFeedThreeMonthViewHolder(view)
            } else {
                DetailFeedThreeMediaViewHolder(view)
            }
    }

    companion object {
        private const val KEY_ALBUM = "album_bean"
        private const val KEY_ALBUM_ID = "album_id"
        private const val KEY_TOP_FEED_ID = "top_feed_id"

        fun newInstanceByBean(album: AlbumBean) = MelveBexDetailFragment().apply {
            arguments = Bundle().apply { putParcelable(KEY_ALBUM, album) }
        }

        fun newInstanceById(albumId: Long, topFeedId: Long) = MelveBexDetailFragment().apply {
            arguments = Bundle().apply {
                putLong(KEY_ALBUM_ID, albumId)
                putLong(KEY_TOP_FEED_ID, topFeedId)
            }
        }

        /**
         * The feeds' media as grid cells, in order. With month headers, a header (no media, the
         * month's first moment) goes before the first media of each month; when loading more
         * (loadMore true) the month of the last shown cell continues without a new header.
         */
        fun toThreeColumnWrappers(
            feeds: List<AlbumFeedBean>,
            shown: List<ThreeColumnMediaWrapper>,
            calendar: Calendar,
            loadMore: Boolean?,
            withMonthHeaders: Boolean
        ): List<ThreeColumnMediaWrapper> {
            val wrappers = ArrayList<ThreeColumnMediaWrapper>()
            var month = if (loadMore == true) shown.lastOrNull()?.let { monthStart(calendar, it.getTimeMillis()) } else null
            for (feed in feeds) {
                val feedMonth = monthStart(calendar, feed.createTime * 1000)
                if (withMonthHeaders && feedMonth != month) {
                    wrappers.add(ThreeColumnMediaWrapper(null, feed.feedId, feedMonth))
                }
                month = feedMonth
                feed.medias.forEach { wrappers.add(ThreeColumnMediaWrapper(it, feed.feedId, feedMonth)) }
            }
            return wrappers
        }

        private fun monthStart(calendar: Calendar, timeMillis: Long): Long {
            calendar.timeInMillis = timeMillis
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.timeInMillis
        }
    }
}
