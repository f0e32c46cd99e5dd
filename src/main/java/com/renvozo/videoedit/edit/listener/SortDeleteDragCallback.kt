/*
 * Lets a long-pressed list item be dragged in any direction to reorder it, with a separate
 * dragItemView following it, and deletes the item when it is released inside a zone at the bottom
 * of the list. When a drag starts, onSelectedChanged reports it and turns sort mode on, and onMove
 * passes allowed swaps to the listener. On every frame, onChildDraw checks whether the item
 * reached the delete zone and moves the overlay. getAnimationDuration sets isAnimating when the
 * release animation starts, so the next onChildDraw in the zone deletes the item. clearView hides
 * the overlay and resets the shared state.
 */
package com.renvozo.videoedit.edit.listener

import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.util.ContextUtils2

/**
 * 拖拽排序、移除
 */
class SortDeleteDragCallback(private val deleteZoneOffset: Int,
                             private val sortDeleteListener: SortDeleteListener,
                             private val dragItemView: View)
    : ItemTouchHelper.Callback() {

    /**
     * The overlay is drawn this much (5dp) above the item's position while dragging.
     */
    private val dragOffsetPx: Float = ContextUtils2.dpToPx(dragItemView.context, 5f)

    // 松手后回位动画开始时置为 true
    private var isAnimating: Boolean = false

    /**
     * 重置拖拽状态
     */
    private fun resetDragState() {
        sortDeleteListener.setSortMode(false)
        // Clearing isAnimating here keeps a later drag, or later frames of the same release
        // animation, from deleting again.
        this.isAnimating = false
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        sortDeleteListener.onDragCleared(viewHolder)

        dragItemView.visibility = View.GONE
        // Parks the hidden overlay at the item's resting position in parent coordinates, without
        // the drag lift.
        dragItemView.translationX = (recyclerView.left + viewHolder.itemView.left).toFloat()
        dragItemView.translationY = (recyclerView.top + viewHolder.itemView.top).toFloat()

        resetDragState()
        super.clearView(recyclerView, viewHolder)
    }

    override fun getAnimationDuration(
            recyclerView: RecyclerView,
            animationType: Int,
            animateDx: Float,
            animateDy: Float
    ): Long {
        // This is asked for when the release animation starts, so it marks that the finger is up.
        isAnimating = true
        return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy)
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.UP or ItemTouchHelper.DOWN
        // With no swipe flags, no direction can be swiped, so onSwiped is never reached even
        // though isItemViewSwipeEnabled returns true.
        val swipeFlags = 0
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

    }

    override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
    ) {
        // 拖到列表底部区域时进入删除状态，松手回位动画中则删除该项
        when {
            // dY is the offset from the item's own position, so this holds once the item's bottom
            // reaches recyclerView.height - deleteZoneOffset. For example, height 1000, item
            // bottom 300 and offset 150 give 550: the item enters the zone when its bottom reaches
            // 850.
            dY >= recyclerView.height - viewHolder.itemView.bottom - deleteZoneOffset -> {
                sortDeleteListener.setDeleteAreaActive(true)
                // While the finger is still down, the zone is only highlighted; deletion needs the
                // release animation and the listener's consent for that adapter position.
                if (isAnimating && sortDeleteListener.canDeleteItem(viewHolder.adapterPosition)) {
                    // Hiding the item stops it from being seen animating back to its old slot
                    // before the delete.
                    viewHolder.itemView.visibility = View.INVISIBLE
                    dragItemView.visibility = View.GONE
                    sortDeleteListener.deleteItem(viewHolder.adapterPosition)
                    resetDragState()
                }
            }
            else -> {
                // An item hidden by a delete still gets frames outside the zone; sort mode is
                // switched off for it.
                if (View.INVISIBLE == viewHolder.itemView.visibility) {
                    sortDeleteListener.setSortMode(false)
                }
                sortDeleteListener.setDeleteAreaActive(false)
            }
        }

        // The overlay tracks the item: the parent's offset plus the item's slot plus the drag
        // offset, raised by dragOffsetPx.
        dragItemView.translationX = (recyclerView.left + viewHolder.itemView.left) + dX
        dragItemView.translationY = (recyclerView.top + viewHolder.itemView.top) + dY - dragOffsetPx
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Items swap only with items of the same view type.
        if (viewHolder.itemViewType != target.itemViewType) {
            return false
        }

        // Both ends must be movable, so a fixed item neither moves nor is pushed aside.
        if (!sortDeleteListener.canMoveItem(viewHolder.adapterPosition)
                || !sortDeleteListener.canMoveItem(target.adapterPosition)) {
            return false
        }

        sortDeleteListener.swapItems(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int) {
        // Any non-idle state with a holder reports a drag start, but only the drag state turns
        // sort mode on.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            holder?.let {
                sortDeleteListener.onDragStarted(it)
            }
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                sortDeleteListener.setSortMode(true)
            }
        }
        super.onSelectedChanged(holder, actionState)
    }

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    /**
     * Asks the host for permission and reports drag events; every position here is an adapter
     * position.
     */
    interface SortDeleteListener {
        fun canMoveItem(adapterPosition: Int): Boolean

        fun swapItems(fromPosition: Int, toPosition: Int)

        fun canDeleteItem(adapterPosition: Int): Boolean

        fun deleteItem(adapterPosition: Int)

        fun onDragCleared(viewHolder: RecyclerView.ViewHolder)

        fun onDragStarted(viewHolder: RecyclerView.ViewHolder)

        fun setSortMode(sortMode: Boolean)

        fun setDeleteAreaActive(active: Boolean)
    }
}
