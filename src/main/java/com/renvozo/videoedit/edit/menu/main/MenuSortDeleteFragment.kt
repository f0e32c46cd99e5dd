/*
 * Shows the clips as a grid that the user can drag to reorder, or drag into a delete area to
 * remove a clip, and writes the result back to editHelper when a drag ends. On entry it refills
 * clipList, which is handed to the adapter, from videoClipList2 and registers a play-state
 * listener that exit removes again. The lazily built adapter subclass tracks whether a drag
 * changed anything, toggles the delete hints and the OK/cancel buttons around sort mode, and on
 * release copies its data into editHelper, corrects effect info and reloads. Confirm pushes an
 * undoable main action with a deep copy and the backup, marking the activity dirty only after a
 * swap.
 */
package com.renvozo.videoedit.edit.menu.main

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.util.ContextUtils
import com.renvozo.videoedit.R
import com.renvozo.videoedit.edit.VideoEditActivity
import com.renvozo.videoedit.edit.adapter.SortDeleteCoverAdapter
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.listener.SortDeleteDragCallback
import com.renvozo.videoedit.edit.menu.AbsMenuFragment
import com.renvozo.videoedit.edit.video.PlayStateListener
import com.renvozo.videoedit.edit.video.VideoActionHandler
import com.renvozo.videoedit.edit.video.action.MainAction
import com.renvozo.view.RoundImageView
import kotlinx.android.synthetic.main.fragment_menu_sort_delete.*

class MenuSortDeleteFragment : AbsMenuFragment() {

    // Insets every side of each cell by 4dp, so neighbouring cells end up 8dp apart.
    class SpaceDecoration(context: Context) : RecyclerView.ItemDecoration() {
        private val spacing: Int = ContextUtils.dpToPx(context, 4F).toInt()

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.set(spacing, spacing, spacing, spacing)
        }
    }

    // True when playback was idle as sort mode began; sortListener then consumes one back press to
    // pause.
    private var deleteArmed = false

    private var clipList: MutableList<VideoClip> = mutableListOf()

    // Set only by swaps, so a confirm after deletes alone pushes an action but leaves the activity
    // not dirty.
    private var sortChanged = false

    private fun setupDragList() {
        dragItemView.selectedState = true

        // Five cells per row.
        rvDrag.layoutManager = GridLayoutManager(context, 5)
        val context = rvDrag.context
        rvDrag.addItemDecoration(SpaceDecoration(context))

        // A 32dp right offset passed to the drag callback together with the adapter and drag view.
        val rightOffset = ContextUtils.dpToPx(context, 32F).toInt()
        dragItemView.findCachedView<RoundImageView>(R.id.iv)?.setBackgroundColor(Color.BLACK)

        val callback = SortDeleteDragCallback(rightOffset, adapter, dragItemView)
        val option = ItemTouchHelper(callback)
        option.attachToRecyclerView(rvDrag)

        // The first access to the lazy adapter happens here, which is why this must run after the
        // view exists: createCoverAdapter reads rvDrag.context.
        adapter.bindToRecyclerView(rvDrag)

        deleteTipsTv.setGradientColors(
            ContextUtils.getColor(context, R.color.color_ff1383),
            ContextUtils.getColor(context, R.color.color_ff5e3e)
        )
    }

    // Requires rvDrag to be inflated, because the adapter context comes from it.
    private fun createCoverAdapter(): SortDeleteCoverAdapter {
        val context = rvDrag.context
        return object : SortDeleteCoverAdapter(context, clipList, dragItemView) {

            /**
             * showDeleteTip lets the active-delete-area branch run once per entry into that area;
             * moved records whether the current sort session changed the list.
             */
            private var showDeleteTip = true
            private var moved = false

            /**
             * Flags both the session and the fragment before the swap, so a reorder is remembered
             * even if later deletes follow.
             */
            override fun swapItems(fromPosition: Int, toPosition: Int) {
                moved = true
                setSortChanged(true)
                super.swapItems(fromPosition, toPosition)
            }

            override fun deleteItem(position: Int) {
                moved = true
                super.deleteItem(position)
                this@MenuSortDeleteFragment.context?.run {
                    ContextUtils.cancelVibrate(this)
                }
            }

            /**
             * Runs when a drag is released; a session with no swap or delete returns before
             * touching editHelper, avoiding a reload.
             */
            override fun onDragCleared(viewHolder: RecyclerView.ViewHolder) {
                super.onDragCleared(viewHolder)
                showDeleteTip = true

                if (!moved) {
                    return
                }

                val helper = editHelper ?: return
                // Replaces the helper's clip list with the adapter's current order, so both
                // reorders and deletions take effect.
                helper.videoClipList2.clear()
                helper.videoClipList2.addAll(data)

                // Effect info is corrected against the new clip list before the reload uses it.
                helper.getVideoData().correctEffectInfoIfNeed(helper, true, true, true)

                helper.reloadCurrentVideoData()
                EventReporter.onEvent("sp_sort_delete")
            }

            override fun setDeleteAreaActive(active: Boolean) {
                super.setDeleteAreaActive(active)

                // Only reacts with more than one clip; leaving the area, or a single clip, rearms
                // the tip.
                if (active && data.size > 1) {
                    if (showDeleteTip) {
                        showDeleteTip = false
                        this@MenuSortDeleteFragment.context?.run {
                            ContextUtils.cancelVibrate(this)
                        }
                    }
                } else {
                    showDeleteTip = true
                }
            }

            override fun setSortMode(sort: Boolean) {
                super.setSortMode(sort)
                if (sort) {
                    // Each new sort session starts unmoved and records whether playback was idle
                    // before resumeIfIdle runs.
                    moved = false

                    deleteArmed = editHelper?.isIdle() ?: false
                    editHelper?.resumeIfIdle()
                    // 多片段时才提示一下
                    if (data.size > 1) {
                        deleteTipsMask.visibility = View.VISIBLE
                        deleteIcon.visibility = View.VISIBLE
                        deleteTipsTv.visibility = View.VISIBLE
                    }
                    // The OK and cancel buttons are hidden while dragging, so confirm cannot be
                    // pressed mid-sort.
                    btn_ok.visibility = View.GONE
                    btn_cancel.visibility = View.GONE
                } else {
                    deleteTipsMask.visibility = View.GONE
                    deleteIcon.visibility = View.GONE
                    deleteTipsTv.visibility = View.GONE
                    btn_ok.visibility = View.VISIBLE
                    btn_cancel.visibility = View.VISIBLE
                }
            }
        }
    }

    // Built on first use, which happens in setupDragList.
    private val adapter by lazy {
        createCoverAdapter()
    }

    fun setSortChanged(sortChanged: Boolean) {
        this.sortChanged = sortChanged
    }

    // While deleteArmed, the first back press pauses playback, clears the flag and returns true so
    // the menu stays open; later presses fall through to the default.
    private val sortListener = object : PlayStateListener {
        override fun onBackPressed(): Boolean {
            if (deleteArmed) {
                editHelper?.pause()
                deleteArmed = false
                return true
            }
            return super.onBackPressed()
        }
    }

    companion object {
        fun newInstance(): MenuSortDeleteFragment {
            return MenuSortDeleteFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun getFunctionTag(): String {
        return "VideoEditSortDelete"
    }

    override fun getLayoutResId(): Int {
        return BaseApplication.getApplication().resources.getDimensionPixelSize(R.dimen.meitu_app__video_edit_menu_higher_height)
    }

    override fun onBackPressed(): Boolean {
        // The current position is reapplied only when the data changed, passing the idle state
        // along.
        if (editHelper?.getVideoData() != functionBackup) {
            editHelper?.run {
                applyCurrentPosition(isIdle())
            }
        }
        EventReporter.onEvent("sp_sortno")
        return super.onBackPressed()
    }

    override fun onPrepareExit() {
        super.onPrepareExit()

        // Pairs with the add in onPrepareEnter so the listener does not outlive this menu.
        editHelper?.playStateListeners?.remove(sortListener)
    }

    override fun onPrepareEnter() {
        editHelper?.let {
            it.playStateListeners.add(sortListener)
            // Cleared first so that entering again does not duplicate clips.
            clipList.clear()
            clipList.addAll(it.videoClipList2)

            adapter.notifyDataSetChanged()
        }
        EventReporter.onEvent("sp_sort")
    }

    override fun onClick(v: View) {
        if (v == btn_cancel) {
            activityHandler?.onCancel()
        } else if (v == btn_ok) {
            if (editHelper?.getVideoData() != functionBackup) {
                editHelper?.let {
                    // The current state is deep-copied so later edits don't alter the action.
                    // functionBackup must be non-null at this point, or this line throws.
                    VideoActionHandler.INSTANCE.mainActions.push(MainAction.createVideoEditSortDelete(it.getVideoData().deepCopy(), functionBackup!!))
                }
                // Only a swap marks the activity dirty; see sortChanged.
                if (sortChanged) {
                    (activity as? VideoEditActivity)?.setDirty(true)
                }
            }
            activityHandler?.onConfirm()
            EventReporter.onEvent("sp_sortyes")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu_sort_delete, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDragList()
        bindClickListeners()
    }

    private fun bindClickListeners() {
        btn_ok.setOnClickListener(this)
        btn_cancel.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
