/*
 * Shows an album's media in a three-column grid with full-width month rows, so the user can pick
 * one item as the album cover. loadData asks the shared view model for feed pages. The observer
 * set in onCreate turns each successful page into row wrappers and hands them to the list base
 * class, or ends load-more with the error message. Tapping a selectable media item puts its cover
 * URL into a result intent, sets RESULT_OK on the host activity and finishes it.
 */
package com.renvozo.community.album.ui.manage.background

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.album.detail.AlbumDetailViewModel
import ui.grid.GridSpacingDecoration
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.FragmentExtension
import com.renvozo.community.album.ui.base.MelveBexQuickListFragment
import com.renvozo.community.album.ui.detail.MelveBexDetailFragment
import com.renvozo.community.album.ui.detail.ThreeColumnMediaWrapper
import com.renvozo.community.album.ui.detail.viewholder.DetailFeedThreeMonthViewHolder
import com.renvozo.community.album.ui.manage.background.viewholder.ChangeBgFeedThreeViewHolder
import com.renvozo.community.album.widget.recyclerview.MultiItemQuickAdapter
import com.renvozo.community.album.widget.recyclerview.QuickAdapter
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder
import java.util.Calendar
import java.util.Locale

/**
 * 更换封面
 *
 */
class MelveBexChangeBackgroundFragment : MelveBexQuickListFragment<ThreeColumnMediaWrapper>() {

    companion object {

        fun newInstance(albumId: Long): MelveBexChangeBackgroundFragment {
            val fragment = MelveBexChangeBackgroundFragment()
            val bundle = Bundle()
            bundle.putLong("album_id", albumId)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var albumId: Long = 0

    override fun getLayoutId(): Int = R.layout.private_album_manage_change_background_fragment

    override fun getEmptyTitleRes(): Int = R.string.private_album_detail_no_data_title

    /**
     * Created on first use, which happens in onCreate. It is scoped to this fragment, so feed
     * results only reach this screen's observer.
     */
    private val viewModel: AlbumDetailViewModel by lazy {
        ViewModelProviders.of(this).get(AlbumDetailViewModel::class.java)
    }

    /**
     * Kept for the fragment's lifetime and reused for every page's month grouping, instead of
     * building a new one per result.
     */
    private val calendar: Calendar = Calendar.getInstance(Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was built without newInstance, because arguments are then null.
        albumId = arguments!!.getLong("album_id")
        viewModel.getFeedResult().observe(this) {
            if (it?.isSuccess == true) {
                // The current adapter data is passed along with the new list. The fourth argument
                // is null on a refresh and true when a further page is loaded.
                val wrappers = MelveBexDetailFragment.toThreeColumnWrappers(it.list!!, adapter.data, calendar, if (!it.isRefresh) true else null, true)
                updateData(wrappers, it.isRefresh, it.hasMore)
            } else {
                // Covers a failed result and a null one; the message may be null.
                finishLoadMoreWithMessage(it?.message)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.melveBexRecyclerView).addItemDecoration(GridSpacingDecoration())
        requireView().findViewById<TextView>(R.id.melveBexChangeBgBackBtn).setOnClickListener {
            // Leaves through normal back handling, so no result is set and the caller gets no
            // cover.
            FragmentExtension.run { this@MelveBexChangeBackgroundFragment.getSafeActivity() }?.onBackPressed()
        }
    }

    override fun createAdapter(): QuickAdapter<ThreeColumnMediaWrapper, out RecyclerBaseHolder<ThreeColumnMediaWrapper>> {
        return object : MultiItemQuickAdapter<ThreeColumnMediaWrapper, RecyclerBaseHolder<ThreeColumnMediaWrapper>>(null) {
            init {
                // View type 1 is a media cell and type 2 is a month header; createHolder relies on
                // these same numbers.
                addItemType(1, R.layout.private_album_detail_item_three_column_media)
                addItemType(2, R.layout.private_album_detail_item_three_column_month)
            }

            override fun createHolder(view: View, viewType: Int): RecyclerBaseHolder<ThreeColumnMediaWrapper> {
                return if (viewType == 2) {
                    DetailFeedThreeMonthViewHolder(view)
                } else {
                    ChangeBgFeedThreeViewHolder(view)
                }
            }
        }.apply {
            setupLoadMore(this)
            // The grid has 3 spans. A placeholder row returns 3 and fills a whole row, while each
            // media item returns 1. For example, a month header followed by four photos takes one
            // full row, then a row of three, then a row with one.
            setSpanSizeLookup { _, position ->
                if (data[position].isPlaceholder()) {
                    3
                } else {
                    1
                }
            }
            setOnItemClickListener { _, _, position ->
                val wrapper = adapter.data[position]
                // Month headers and media of type 2 cannot be chosen as the cover
                if (wrapper.isPlaceholder() || wrapper.media!!.type == 2) {
                    return@setOnItemClickListener
                }

                val activity = FragmentExtension.run { this@MelveBexChangeBackgroundFragment.getSafeActivity() } ?: return@setOnItemClickListener
                // Throws if the selected media has no cover URL.
                val coverUrl = wrapper.media!!.getCoverUrl()!!
                val intent = Intent()
                // The caller reads the cover from the result intent's data URI.
                intent.data = Uri.parse(coverUrl)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }

    /**
     * Results do not come back from this call. They arrive through the observer registered in
     * onCreate.
     */
    override fun loadData(refresh: Boolean) {
        viewModel.loadFeed(refresh, albumId)
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        // Three spans, matching the span sizes of 3 and 1 used by the lookup in createAdapter.
        return GridLayoutManager(context!!, 3)
    }
}
