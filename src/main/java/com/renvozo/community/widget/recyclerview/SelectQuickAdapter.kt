/*
 * Adds single selection to QuickAdapter: toggleSelection flips the selected flags on data items
 * and notifies their rows. A data observer keeps selectedItem pointing at the first flagged item
 * after every change notification, including the ones toggleSelection itself fires. Positions
 * passed in are data indices, and the header count is added only when notifying.
 */
package com.renvozo.community.widget.recyclerview

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import app.net.params.MelveBexLog
import app.network2.Identifiable
import app.network2.Selectable

abstract class SelectQuickAdapter<BEAN, HOLDER : RecyclerBaseHolder<BEAN>>
    @JvmOverloads constructor(@LayoutRes layoutResId: Int) : QuickAdapter<BEAN, HOLDER>(layoutResId)
        where BEAN : Selectable, BEAN : Identifiable {


    /**
     * Only SelectionObserver updates this; toggleSelection reads it to find the item to clear.
     */
    private var selectedItem: BEAN? = null

    init {
        registerAdapterDataObserver(SelectionObserver(this))
    }


    /**
     * 设置选中或取消选择
     * @param position 当前点击的position
     * @param canBeDeselect 当前item是否能被取消选中
     * @return 是否消耗此次click
     * */
    fun toggleSelection(position: Int, canBeDeselect: Boolean): Boolean {
        // Returns true only when an already selected item is deselected; keeping a selection or
        // selecting a new item returns false.
        if (data[position].selected) {
            if (canBeDeselect) {
                MelveBexLog.logDebug(TAG) { "[${data[position]}]之前已选中，取消选中" }
                data[position].selected = false
                notifyItemChanged(position + headerLayoutCount)
                return true
            } else {
                MelveBexLog.logDebug(TAG) { "[${data[position]}]之前已选中，保持选中" }
            }
        } else {
            selectedItem?.also {
                MelveBexLog.logDebug(TAG) { "[${selectedItem}]之前已选中，取消选中" }
                it.selected = false
                // The index is found by id, and the row is notified only if the item is still in
                // the list.
                val cancelSelectedIndex = data.indexOfFirst { cancelSelected ->
                    cancelSelected.id == it.id
                }
                if (cancelSelectedIndex >= 0 && cancelSelectedIndex < data.size) {
                    notifyItemChanged(cancelSelectedIndex + headerLayoutCount)
                }
            }
            MelveBexLog.logDebug(TAG) { "新选中[${data[position]}]" }
            // This notification makes the observer record the new item as selectedItem.
            data[position].selected = true
            notifyItemChanged(position + headerLayoutCount)
        }
        return false
    }

    private class SelectionObserver<BEAN>(
            private val adapter: SelectQuickAdapter<BEAN, *>
    ) : RecyclerView.AdapterDataObserver() where BEAN : Selectable, BEAN : Identifiable {

        private fun syncSelection() {
            // If several items are flagged, only the first is tracked, and the identity check
            // treats an equal but different instance as a change.
            val selectedItem = adapter.data.firstOrNull { bean -> bean.selected }
            if (selectedItem === adapter.selectedItem) {
                return
            }

            val selected = adapter.selectedItem
            adapter.selectedItem = selectedItem
            // A previously tracked item that lost its flag has its row refreshed, so its selected
            // look is cleared.
            if (selected != null && !selected.selected) {
                val previousIndex = adapter.data.indexOf(selected)
                if (previousIndex != -1) {
                    adapter.notifyItemChanged(previousIndex + adapter.headerLayoutCount)
                }
            }
        }

        override fun onChanged() {
            syncSelection()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            syncSelection()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            syncSelection()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            syncSelection()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            syncSelection()
        }
    }

    companion object {
        private const val TAG = "SelectAdapter"
    }
}
