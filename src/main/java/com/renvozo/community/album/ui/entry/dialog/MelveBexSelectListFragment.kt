/*
 * Lists albums inside MelveBexSelectDialog and, through the shared activity-scoped
 * AlbumListViewModel, decides whether that dialog appears. Each loadData call observes
 * albumListLiveData and routes results to onPageLoaded. onPageLoaded either fills the adapter and
 * posts loadingLiveData true so the dialog shows, or picks an album and posts false so it closes.
 * An empty list triggers fetchAlbums, whose result becomes the selected album and fires a
 * FirstAlbumCreatedEvent. Every path that picks an album first writes selectFrom, with one value
 * when opened from publish and another otherwise.
 */
package com.renvozo.community.album.ui.entry.dialog

import com.renvozo.community.util.showToastText
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.renvozo.community.album.R
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.ui.base.MelveBexQuickListFragment
import com.renvozo.community.album.ui.entry.viewholder.MelveBexListHolder
import com.renvozo.community.album.widget.recyclerview.QuickAdapter
import decor.FirstItemDecoration
import app.album.event.FirstAlbumCreatedEvent
import result.AlbumCreateResult
import result.AlbumListResult
import org.greenrobot.eventbus.EventBus
import viewmodel.AlbumListViewModel

/**
 * 选择相册列表
 */
class MelveBexSelectListFragment : MelveBexQuickListFragment<AlbumBean>() {


    companion object {
        /**
         * Uses the same argument key as MelveBexSelectDialog, which passes its own flag through.
         */
        fun newInstance(fromPublish: Boolean): MelveBexSelectListFragment {
            return MelveBexSelectListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("extra_from_publish", fromPublish)
                }
            }
        }
    }

    private val layoutId = R.layout.private_album_select_list_fragment

    private val isFromPublish: Boolean by lazy {
        arguments?.getBoolean("extra_from_publish") ?: false
    }

    private val viewModel: AlbumListViewModel by lazy {
        ViewModelProviders.of(activity!!).get(AlbumListViewModel::class.java)
    }

    init {
        setLoadOnStart(false)
    }

    override fun getLayoutId(): Int {
        return layoutId
    }

    override fun createAdapter(): QuickAdapter<AlbumBean, MelveBexListHolder> {
        return object : QuickAdapter<AlbumBean, MelveBexListHolder>(R.layout.private_album_select_list_item) {
            override fun createHolder(view: View, viewType: Int): MelveBexListHolder {
                return MelveBexListHolder(view)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter.setOnItemClickListener { clickedAdapter, v, position ->
            onItemClicked(clickedAdapter, v, position)
        }
        requireView().findViewById<RecyclerView>(R.id.melveBexRecyclerView).apply {
            // The decoration is added only when none exists yet, so running onViewCreated again on
            // the same RecyclerView does not stack decorations.
            if (itemDecorationCount == 0) {
                addItemDecoration(FirstItemDecoration())
            }
        }
        // Dismissed by onPageLoaded or onAlbumsLoaded once a result arrives.
        showLoadingDialogRes(R.string.private_album_load_more_loading)
    }


    /**
     * Each call observes a new LiveData from albumListLiveData with this fragment as owner, and
     * refresh is forwarded to onPageLoaded.
     */
    override fun loadData(refresh: Boolean) {
        viewModel.albumListLiveData(refresh)
            .observe(this, Observer { onPageLoaded(refresh, it) })
    }

    private fun onPageLoaded(refresh: Boolean, result: AlbumListResult<AlbumBean>?) {
        if (result?.isSuccess == true) {
            val list = result.albums
            // A successful but null or empty list goes to loadAlbums, the loading dialog stays up
            // until onAlbumsLoaded, and the count below is still posted.
            if (list.isNullOrEmpty()) {
                loadAlbums()
            } else {
                dismissLoadingDialog()
                if (result.isRefresh) {
                    updateData(list, refresh, true)
                    adapter.setEnableLoadMore(false)
                    if (result.autoSelectFirst) {
                        // 只有一个相册时默认选中
                        if (adapter.data.size == 1) {
                            // Posting false closes the dialog before it was ever shown, and the
                            // return also skips the count update below.
                            viewModel.loadingLiveData.postValue(false)
                            viewModel.selectedAlbumLiveData.postValue(adapter.data[0].apply {
                                selectFrom = if (isFromPublish) {
                                    6
                                } else {
                                    3
                                }
                            })
                            return
                        }
                    }
                } else {
                    // Results that are not a refresh replace the adapter data through setNewData.
                    setNewData(list)
                }
                viewModel.loadingLiveData.postValue(true)
            }
            // A null count, or one that is not an Int, is posted as 0, and onSelectedCountChanged
            // compares that value with AlbumConfig.albumCreateLimit.
            viewModel.selectedCountLiveData.postValue((result.count as? Int) ?: 0)
        } else {
            // A null result is handled here as a failure, and posting false closes the dialog.
            showToastText(result?.message)
            dismissLoadingDialog()
            viewModel.loadingLiveData.postValue(false)
        }

    }

    private fun loadAlbums() {
        val createFrom = if (isFromPublish) 5 else 3
        viewModel.fetchAlbums(
            null, createFrom
        ).observe(this, Observer {
            onAlbumsLoaded(it)
        })
    }

    private fun onAlbumsLoaded(result: AlbumCreateResult<AlbumBean>?) {
        // A null result leaves the loading dialog up and loadingLiveData unchanged, so the parent
        // sheet stays hidden.
        result ?: return
        dismissLoadingDialog()
        if (result.isSuccess) {
            result.data?.selectFrom = if (isFromPublish) 7 else 3
            viewModel.selectedAlbumLiveData.postValue(result.data)
            // The event is posted only on success, while a failure only shows a toast.
            EventBus.getDefault().post(FirstAlbumCreatedEvent())
        } else {
            showToastText(result.message)
        }
        // The parent dialog is closed on both success and failure.
        viewModel.loadingLiveData.postValue(false)
    }


    private fun onItemClicked(clickedAdapter: BaseQuickAdapter<*, *>, v: View, position: Int) {
        // The cast relies on the adapter holding AlbumBean items, as createAdapter builds it, and
        // the chosen bean is changed in place before it is posted.
        viewModel.selectedAlbumLiveData.postValue((clickedAdapter.data[position] as AlbumBean).apply {
            selectFrom = if (isFromPublish) {
                8
            } else {
                5
            }
        })
        // Closes MelveBexSelectDialog after the pick, and the observeAlbumData caller receives the
        // album.
        viewModel.loadingLiveData.postValue(false)
    }


}
