/*
 * Shows a horizontal strip of image thumbnails and lets the user long-press one to drag it to a
 * new slot or onto a delete area. setList rebuilds the thumbnails inside the LinearLayout that is
 * this view's only child, plus a '+' button when editable. A long press moves the item into a
 * DragContainer overlay added to the enclosing ContentFrameLayout. Touch events are forwarded to
 * that overlay's DragHelper, whose callback computes the hover slot, shifts neighbours through
 * animated left margins and auto-scrolls at the edges. On release the item is either removed or
 * put back into the strip, and the backing list and the DragAdapter are updated.
 */
package com.renvozo.mtcommunity.publish.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.ContentFrameLayout
import androidx.core.util.Pair

import drag.DragHelper

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.renvozo.mtcommunity.R
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ImageThumbnailUtils
import mathutils.MathUtils2
import kotlin.math.sign

/**
 * Holds the drag state shared by startDrag, the DragCallback, AdjustMove and onDrop. setAdapter
 * and setList must be called before any click or drag, because both `adapter` and `list` are
 * lateinit.
 */
@SuppressLint("ClickableViewAccessibility")
class DragSortScrollView(context: Context, attributeSet: AttributeSet) :
    HorizontalScrollView(context, attributeSet) {

    /**
     * DEBUG is a compile-time false, so every logging branch guarded by it is skipped.
     */
    companion object {
        private const val DEBUG = false
        private const val TAG = "DragSort"
        private const val HOVER_TAG = "DragSort:hover"
        private const val FLING_TAG = "DragSort:scroll"
    }

    /**
     * Slot pitch used in all position maths is itemSize + itemDivider, for example 100 + 10 = 110
     * px.
     */
    private val itemSize = context.resources.getDimensionPixelSize(R.dimen.meitu_app__publish_img_size)
    private val itemDivider = context.resources.getDimensionPixelSize(R.dimen.meitu_app__publish_img_divider_width)
    /**
     * Set to true by startDrag so that both touch overrides route events to the drag overlay;
     * cleared on ACTION_UP in onTouchEvent.
     */
    private var interceptTouchEvent: Boolean = false
    private lateinit var list: List<ImageItem>
    private lateinit var adapter: DragAdapter
    private var readOnly = false
    /**
     * Slot the dragged item occupied just before it entered the delete area; startDrag resets it
     * to -1.
     */
    private var lastHoverPosition = 0
    /**
     * Index the dragged item had in the strip when the drag started.
     */
    private var dragPosition = 0
    /**
     * Current target slot of the dragged item, or -1 while it is over the delete area.
     */
    private var hoverVisualPosition = 0
    /**
     * True once the item hovers over a slot other than lastHoverPosition; passed to the adapter on
     * drop.
     */
    private var hoverMoved: Boolean = false
    /**
     * Resolved lazily by startDrag and kept for later drags.
     */
    private var contentRoot: FrameLayout? = null
    private var dragView: View? = null
    private var countText: TextView? = null
    private var dragContainer: DragContainer? = null
    private var itemsContainer: LinearLayout? = null
    private var adjustMove: AdjustMove? = null
    /**
     * View.foreground can only be set on API 23 and later, so older devices get no ripple.
     */
    private fun setSelectableForeground(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val value = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
            view.foreground = context.resources.getDrawable(value.resourceId, context.theme)
        }
    }

    /**
     * Walks up the parent chain recursively and returns the first ContentFrameLayout it meets, or
     * null if none is found.
     */
    private fun findContentFrameLayout(view: View): FrameLayout? {
        var root: FrameLayout? = null
        view.parent?.run {
            if (this is ContentFrameLayout) root = this
            if (root == null) root = findContentFrameLayout(this as View)
        }
        return root
    }

    /**
     * Converts a child's left margin back into a fraction of one slot. With a 55 px margin and a
     * 110 px pitch it returns 0.5; a missing child yields 0.
     */
    private fun getOffsetFraction(position: Int): Float {
        val params =
            itemsContainer?.getChildAt(position)?.layoutParams as? MarginLayoutParams
        val leftMargin = params?.leftMargin ?: 0
        return leftMargin * 1.0f / (itemSize + itemDivider)
    }

    /**
     * Maps an overlay x coordinate to a slot, rounding at the middle of the item plus half the
     * divider. With itemSize 100, divider 10, no padding and scrollX 0, x=160 gives (160+50+5)/110
     * = 1.
     */
    private fun computePositionForX(x: Int): Int {
        return (x + itemSize / 2 + scrollX - paddingLeft - getChildAt(0).paddingLeft + itemDivider / 2) / (itemSize + itemDivider)
    }

    /**
     * Called on every position change of the dragged view while it is outside the delete area.
     */
    private fun onDragHoverAt(hoverVisualPosition: Int) {
        var hoveredPosition = hoverVisualPosition
        if (DEBUG) PugLog.recordLevel1Format(
            TAG,
            "onDragHoverAt() called with: hoverVisualPosition = [$hoveredPosition]"
        )
        // Clamps the slot to the valid range. In editable mode the '+' button's own index is the
        // highest slot, meaning "just before the button".
        if (hoveredPosition < 0) {
            hoveredPosition = 0
        } else {
            // With three images plus the '+' button, removing the dragged view leaves three
            // children, so the limit is 3 - 1 = 2.
            val i = (itemsContainer?.childCount ?: 0) - if (readOnly) 0 else 1
            if (hoveredPosition >= i) hoveredPosition = i
        }
        // Returning early keeps repeated move events for the same slot from restarting the shift
        // animation.
        if (hoveredPosition == this.hoverVisualPosition) return
        // The first hover change creates the AdjustMove, whose init runs the first shift at once;
        // later changes go through update.
        if (adjustMove == null) {
            adjustMove = AdjustMove(hoveredPosition)
        } else {
            adjustMove?.update(hoveredPosition)
        }
        // Coming back from the delete area to the slot it was left from does not count as a move.
        if (hoveredPosition != lastHoverPosition) hoverMoved = true
        this.hoverVisualPosition = hoveredPosition
    }

    /**
     * Marks the drag as a pending delete and lets the neighbours animate back to their normal
     * places.
     */
    private fun onDragHoverDeleteArea() {
        if (DEBUG) PugLog.recordLevel1Format(
            TAG,
            "onDragHoverDeleteArea() called with: hoverVisualPosition = [$hoverVisualPosition]"
        )
        // Guards against repeat events while the item stays over the delete area, so
        // lastHoverPosition keeps the slot it left from.
        if (hoverVisualPosition == -1) return
        lastHoverPosition = hoverVisualPosition
        hoverVisualPosition = -1
        if (adjustMove == null) {
            adjustMove = AdjustMove(-1)
        } else {
            adjustMove?.update(-1)
        }
    }

    /**
     * Runs on release. At -1 it deletes the item; otherwise it animates the item back into its
     * hover slot and commits the reorder when the animation ends.
     */
    private fun onDrop() {
        if (DEBUG) PugLog.recordLevel1Format(
            TAG,
            "onDrop() called with: dragView = [$dragView], dragPosition = [$dragPosition], hoverVisualPosition = [$hoverVisualPosition]"
        )
        // The dragged view is only attached to the overlay, so removing the overlay discards it
        // together with the delete area.
        if (hoverVisualPosition == -1) {
            // Delete
            contentRoot?.removeView(dragContainer)
            dragContainer = null
            (list as MutableList<ImageItem>).removeAt(dragPosition)
            // Refreshes the counter on the '+' button, for example "4/9" after removing one of
            // five items.
            countText?.text = String.format("%d/9", list.size)
            adapter.onItemRemoved(dragPosition, list.isEmpty())
        } else {
            // Target point in content-root coordinates, so the overlay child can be animated
            // straight onto the slot.
            val location = getHoverRootPosition()
            dragView?.run {
                this.animate()
                    .x(location[0].toFloat())
                    .y(location[1].toFloat())
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .alpha(1.0f)
                    .setDuration(300)
                    .setInterpolator(DecelerateInterpolator(2.0f))
                    .setListener(object : AnimatorListenerAdapter() {
                        // Clears the listener first, so later animations on this view do not call
                        // this block again.
                        override fun onAnimationEnd(animation: Animator) {
                            dragView?.animate()?.setListener(null)
                            // The hover can change to the delete area while the return animation
                            // runs; in that case the item is not reinserted.
                            if (hoverVisualPosition == -1) return
                            // The view currently at the hover slot holds a one-slot left margin
                            // that forms the gap. That margin is reset before the dragged view is
                            // inserted in front of it.
                            itemsContainer?.apply {
                                val view: View? = getChildAt(hoverVisualPosition)
                                val layoutParams1 = view?.layoutParams as? ViewGroup.MarginLayoutParams
                                layoutParams1?.leftMargin = 0
                                view?.requestLayout()
                            }
                            // Margins and translations set for the overlay are cleared, so the
                            // view lays out normally in the LinearLayout.
                            dragContainer?.removeView(dragView)
                            (dragView?.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = 0
                            (dragView?.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                            itemsContainer?.addView(dragView, hoverVisualPosition)
                            dragView?.translationX = 0f
                            dragView?.translationY = 0f
                            contentRoot?.removeView(dragContainer)
                            dragContainer = null
                            // Moves the list entry from the original index to the new one, only
                            // when both indices are inside the list. A drop on the '+' slot, for
                            // example index 5 with five items, leaves the list order unchanged.
                            if (dragPosition != hoverVisualPosition && dragPosition >= 0 && dragPosition < list.size && hoverVisualPosition >= 0 && hoverVisualPosition < list.size) {
                                val removeAt = list[dragPosition]
                                (list as MutableList<ImageItem>).removeAt(dragPosition)
                                (list as MutableList<ImageItem>).add(hoverVisualPosition, removeAt)
                                countText?.text = String.format("%d/9", list.size)
                            }
                            // Called with the new index first and the original index second, even
                            // when they are equal. Afterwards hoverVisualPosition returns to -1
                            // until the next drag.
                            adapter.onItemMoved(hoverVisualPosition, dragPosition, hoverMoved)
                            hoverVisualPosition = -1
                        }
                    }).start()
            }

            // Slides the delete area, the overlay's first child, down by its own height to hide
            // it.
            if (!readOnly) {
                dragContainer?.getChildAt(0)?.let {
                    it.animate()
                        .translationY(it.height.toFloat())
                        .setDuration(300)
                        .setInterpolator(DecelerateInterpolator())
                        .start()
                }
            }
        }
    }

    /**
     * Shifts a child by a fraction of one slot through its left margin. An offset of 1.0 with a
     * 110 px pitch gives a 110 px margin.
     */
    private fun applyItemOffset(view: View, offset: Float) {
        val layoutParams1 = view.layoutParams as MarginLayoutParams
        layoutParams1.leftMargin = (offset * ((itemSize + itemDivider))).toInt()
        view.requestLayout()
    }

    /**
     * Starts a drag from a long-pressed thumbnail. Views that are no longer in the strip are
     * ignored.
     */
    private fun startDrag(view: View) {
        val index = (itemsContainer?.indexOfChild(view)) ?: -1
        if (index == -1) return
        adapter.onDragStarted()
        hoverMoved = false
        lastHoverPosition = -1
        // Both start at the item's own index, so the first hover update only animates once the
        // item leaves its slot.
        hoverVisualPosition = index
        dragPosition = index
        if (DEBUG) PugLog.recordLevel1Format(
            TAG,
            "startDrag() called with: view = [$view], hoverVisualPosition = [$hoverVisualPosition]"
        )
        // The overlay child is positioned by margins equal to the item's screen offset from the
        // content root, so it first appears exactly where the thumbnail was.
        val originLocation = IntArray(2)
        view.getLocationOnScreen(originLocation)
        val containerLocation = IntArray(2)
        val contentRootTmp: FrameLayout? = contentRoot ?: {
            contentRoot = findContentFrameLayout(this@DragSortScrollView)
            contentRoot
        }()
        contentRootTmp ?: return
        contentRootTmp.getLocationOnScreen(containerLocation)
        // The MATCH_PARENT values are replaced right away by the view's measured size.
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        params.leftMargin = originLocation[0] - containerLocation[0]
        params.topMargin = originLocation[1] - containerLocation[1]
        params.width = view.width
        params.height = view.height
        val container = DragContainer(context, this)
        // Removing the view shifts the next child into its index. That child is given a full-slot
        // margin, so the gap stays open.
        itemsContainer?.removeView(view)
        itemsContainer?.getChildAt(hoverVisualPosition)?.let { applyItemOffset(it, 1.0f) }
        container.addView(view, params)
        // Lifts the picked item: 10% larger and slightly transparent.
        view.animate().scaleX(1.1f).scaleY(1.1f).alpha(0.8f).setListener(null).setDuration(150)
            .setInterpolator(DecelerateInterpolator()).start()
        // The delete area is inserted at index 0, so the dragged view ends up as child 1, where
        // DragContainer looks for it.
        val deleteView =
            LayoutInflater.from(context).inflate(R.layout.meitu_community_publish_delete_area_layout,
                container,
                false)
        container.addView(deleteView, 0)
        // The delete area slides to translationY 0 after a 150 ms delay; in read-only mode it is
        // hidden and items cannot be deleted.
        if (!readOnly) {
            deleteView.animate().translationY(0f).setStartDelay(150).setDuration(150)
                .setInterpolator(DecelerateInterpolator()).start()
        } else {
            deleteView.visibility = GONE
        }
        // The overlay fills the content root, so the dragged item can move anywhere on screen.
        contentRoot?.addView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        dragView = view
        dragContainer = container
        // From here on, this view's touch overrides forward events to the overlay.
        interceptTouchEvent = true
    }

    /**
     * Full-screen overlay that owns the DragHelper for one drag. Each instance creates its own
     * DragCallback.
     */
    @SuppressLint("ViewConstructor")
    class DragContainer(context: Context, dragScrollView: DragSortScrollView) : FrameLayout(context) {

        internal val mDragHelper: DragHelper

        init {
            // The dragged item is always the second child; the first one is the delete area.
            mDragHelper = object : DragHelper(context, this, dragScrollView.DragCallback()) {
                // Always returns the dragged view, whatever the touch coordinates, so a drag can
                // be picked up anywhere inside the overlay.
                override fun findTopChildUnder(x: Int, y: Int): View? {
                    return if (this@DragContainer.childCount >= 2) {
                        this@DragContainer.getChildAt(1)
                    } else {
                        null
                    }
                }
            }
        }

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            val dispatchTouchEvent = super.dispatchTouchEvent(ev)
            if (DragSortScrollView.DEBUG) {
                PugLog.recordLevel1Format(TAG, "DragContainer: dispatchTouchEvent=$dispatchTouchEvent")
            }
            return dispatchTouchEvent
        }

        /**
         * Feeds every event to the helper and consumes it, so touches never reach views below the
         * overlay while it is attached.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            if (DragSortScrollView.DEBUG) {
                PugLog.recordLevel0Format(
                    TAG,
                    "DragContainer.onTouchEvent() called with: ev = ${ev.action} [${ev.x}, ${ev.y}]"
                )
            }
            mDragHelper.processTouchEvent(ev)
            return true
        }
    }

    /**
     * Computes where the hover slot lies in content-root coordinates. For example, slot 2 with 110
     * px pitch, zero paddings and scrollX 50 gives x = 220 - 50 = 170; y is this view's top
     * relative to the content root.
     */
    private fun getHoverRootPosition(): IntArray {
        val itemLocation = IntArray(2)
        getLocationOnScreen(itemLocation)
        val containerLocation = IntArray(2)
        contentRoot?.getLocationOnScreen(containerLocation)
        if (DEBUG) PugLog.recordLevel0Format(
            TAG,
            "positionOnScreen = [${itemLocation[0]}, ${itemLocation[1]}]"
        )
        val location = IntArray(2)
        val x: Int = paddingLeft + (itemsContainer?.paddingLeft
            ?: 0) + hoverVisualPosition * (itemSize + itemDivider) - scrollX
        val y: Int = itemLocation[1] - containerLocation[1]
        location[0] = x
        location[1] = y
        return location
    }

    /**
     * The item object is stored as a view tag; handleItemClick uses it to look up the list
     * position.
     */
    private fun addItemView(item: ImageItem, onClickListener: OnClickListener) {
        val image = ImageView(context)
        image.setBackgroundResource(R.drawable.meitu_community_publish_img_border_bg)
        image.setTag(R.id.meitu_community_publish_image_path, item)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        setSelectableForeground(image)
        // Half a density-independent pixel, converted to pixels by MathUtils2.toPixels, gives the
        // border room around the image.
        val padding = MathUtils2.toPixels(Resources.getSystem().displayMetrics.density * 0.5f)
        image.setPadding(padding, padding, padding, padding)
        // Only http(s) URIs get a 180 thumbnail suffix; local URIs are loaded as they are.
        val uri = if (item.uri.startsWith("http")) {
            ImageThumbnailUtils.appendThumbSuffix(item.uri, 180)
        } else {
            item.uri
        }
        // Bypasses both Glide caches, so every rebuild reloads the image with a cross-fade.
        Glide.with(image.context).asBitmap().load(uri)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
            .transition(BitmapTransitionOptions.withCrossFade()).into(image)
        // Read-only thumbnails are not clickable but can still be long-pressed to drag.
        if (!readOnly) image.setOnClickListener(onClickListener)
        image.setOnLongClickListener { v -> handleItemLongClick(v) }
        itemsContainer?.addView(image, LinearLayout.LayoutParams(itemSize, itemSize))
    }

    /**
     * Rebuilds every child of the strip from the given list and keeps a reference to it. Drops
     * later change the list in place, so it must really be a MutableList.
     */
    fun setList(list: List<ImageItem>) {
        if (itemsContainer == null) itemsContainer = this.getChildAt(0) as LinearLayout
        itemsContainer?.removeAllViews()
        this.list = list
        if (list.isNotEmpty()) {
            if (itemsContainer == null) itemsContainer = this.getChildAt(0) as LinearLayout
            // Add content images
            val onClickListener = OnClickListener { v: View -> handleItemClick(v) }
            for (item in this.list) {
                addItemView(
                    item,
                    onClickListener
                )
            }
        }
        // The '+' button is added only if every item produced a view. Since `?:` binds tighter
        // than `==`, a null container compares the size against -1.
        val allItemsShown = itemsContainer != null && this.list.size == itemsContainer?.childCount ?: -1
        // Add the '+' button
        if (allItemsShown && !readOnly) {
            // The button's text view becomes countText, the "n/9" counter that onDrop updates.
            val view = LayoutInflater.from(context)
                .inflate(R.layout.drag_sort_scroll_view_item_plus, itemsContainer, false) as ViewGroup
            setSelectableForeground(view)
            view.setOnClickListener { v -> handleAddClick(v) }
            countText = view.findViewById(R.id.text)
            countText?.text = String.format("%d/9", this.list.size)
            itemsContainer?.addView(view, LinearLayout.LayoutParams(itemSize, itemSize))
        }
    }

    /**
     * Returns true so the long press is consumed and no click follows it.
     */
    private fun handleItemLongClick(view: View): Boolean {
        startDrag(view)
        return true
    }

    private fun handleAddClick(view: View) {
        adapter.onAddClick(view)
    }

    /**
     * Matches the tag against the list with indexOf. An item no longer in the list is ignored.
     */
    private fun handleItemClick(view: View) {
        val position: Int = list.indexOf(view.getTag(R.id.meitu_community_publish_image_path))
        if (position >= 0) adapter.onItemClick(view, position)
    }

    /**
     * Outside a drag it behaves like a normal HorizontalScrollView.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!interceptTouchEvent || dragContainer == null) {
            return super.onInterceptTouchEvent(ev)
        } else if (DEBUG) PugLog.recordLevel1Format(
            TAG,
            "onInterceptTouchEvent() called with: ev = ${ev.action} [${ev.x}, ${ev.y}], interceptTouchEvent = [$interceptTouchEvent], dragContainer = [$dragContainer]"
        )
        // During a drag, ACTION_UP performs the drop directly and intercepts the event.
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            onDrop()
            return true
        }
        // The gesture began as a long press before the overlay existed, so the helper never saw
        // ACTION_DOWN. Rewriting the first forwarded event to ACTION_DOWN lets it start tracking.
        var isToStart: Boolean = dragContainer?.mDragHelper?.isPointerDown(0) ?: false
        if (!isToStart) ev.action = MotionEvent.ACTION_DOWN
        return dragContainer?.onTouchEvent(ev) ?: super.onInterceptTouchEvent(ev)
    }

    /**
     * Forwards touches to the overlay while a drag is active; otherwise scrolling works normally.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!interceptTouchEvent || dragContainer == null) {
            return super.onTouchEvent(ev)
        }
        // Ending the drag routing on ACTION_UP means the next gesture scrolls normally again.
        if (ev.actionMasked == MotionEvent.ACTION_UP) interceptTouchEvent = false
        if (DEBUG) PugLog.recordLevel1Format(
            TAG,
            "onTouchEvent() called with: ev = ${ev.action} [${ev.x}, ${ev.y}], interceptTouchEvent = [$interceptTouchEvent], dragContainer = [$dragContainer]"
        )
        return dragContainer?.onTouchEvent(ev) ?: super.onTouchEvent(ev)
    }

    fun setAdapter(adapter: DragAdapter) {
        this.adapter = adapter
    }

    /**
     * Read-only mode drops the '+' button, so the right padding is set equal to the left padding.
     */
    fun setReadOnlyMode(fromVideo: Boolean) {
        readOnly = fromVideo
        val parentView = this.getChildAt(0)
        if (readOnly) parentView.setPadding(
            parentView.paddingLeft,
            parentView.paddingTop,
            parentView.paddingLeft,
            parentView.paddingBottom
        )
    }


    /**
     * Animates the strip's children into place for a hover slot: the hovered child grows to a
     * full-slot margin, and every other child with a margin shrinks back to zero.
     */
    private inner class AdjustMove(hoverPosition: Int) {

        private var animator: ValueAnimator? = null
        private var pendingUpdate: Runnable? = null

        init {
            update(hoverPosition)
        }

        /**
         * Each child's current fraction is captured at the start, so a new shift continues
         * smoothly from wherever a cancelled one stopped.
         */
        private fun animateShift(hoverPosition: Int) {
            val itemCount = itemsContainer?.childCount ?: 0
            // invariant items: (adapter-position, offset)
            val needToAnimate = ArrayList<Pair<Int, Float>>(itemCount)
            // Only children that are still offset need to animate back; the hovered slot is
            // handled on its own.
            for (i in 0 until itemCount) {
                if (i == hoverPosition) continue
                val offsetFraction = getOffsetFraction(i)
                if (offsetFraction != 0.0f) needToAnimate.add(Pair(i, offsetFraction))
            }
            // The hovered child runs from its current fraction to 1. For example, starting at 0.4,
            // halfway through it is at 0.4 + 0.6 × 0.5 = 0.7.
            var offsetFraction = 0f
            if (hoverPosition != -1) offsetFraction = getOffsetFraction(hoverPosition)
            // Cancelling the previous animation keeps two animators from writing the same margins.
            if (animator != null && animator?.isRunning == true) animator?.cancel()
            animator = ValueAnimator.ofFloat(0f, 1f)
            animator?.duration = 450L
            animator?.interpolator = DecelerateInterpolator(3f)
            animator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                private var hoverView: View? = null
                private val itemViews = arrayOfNulls<View>(needToAnimate.size)
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val animatedFraction = animation.animatedFraction
                    // Child views are looked up lazily on the first frame and cached for the rest
                    // of the animation.
                    if (hoverPosition != -1) {
                        if (hoverView == null) hoverView = itemsContainer?.getChildAt(hoverPosition)
                        // Reads the outer field, not the parameter, so the gap stops growing once
                        // the item moves onto the delete area.
                        if (hoverVisualPosition != -1 && hoverView != null) {
                            applyItemOffset(
                                hoverView!!,
                                offsetFraction + (1 - offsetFraction) * animatedFraction
                            )
                        }
                    }
                    // Each other child goes from its captured offset down to 0; for example, 1.0
                    // becomes 0.5 halfway through.
                    for (i in 0 until needToAnimate.size) {
                        val item = needToAnimate[i]
                        val itemPosition = item.first
                        val itemOffset = item.second
                        if (itemPosition == null || itemOffset == null) continue
                        if (itemViews[i] == null) itemViews[i] = itemsContainer?.getChildAt(itemPosition)
                        if (itemViews[i] == null) continue
                        applyItemOffset(itemViews[i]!!, itemOffset * (1 - animatedFraction))
                    }
                }
            })
            animator?.start()
        }

        /**
         *  Call this function when items need to be adjusted.
         *
         *  @param hoverVisualPosition is the position of view that initiated this sequence of animations
         */
        fun update(hoverVisualPosition: Int) {
            if (DEBUG) PugLog.recordLevel1Format(TAG, "AdjustMove.update(): hoverVisualPosition=$hoverVisualPosition")
            // Any shift still waiting is dropped, so only the latest slot is animated.
            pendingUpdate?.run { removeCallbacks(this) }
            // The first call and moves onto the delete area animate at once. Later slot changes
            // wait 100 ms, so passing quickly over several slots causes only one shift.
            if (hoverVisualPosition != -1 && pendingUpdate != null) {
                pendingUpdate = Runnable { animateShift(hoverVisualPosition) }
                postDelayed(pendingUpdate, 100L)
            } else {
                pendingUpdate = Runnable { animateShift(hoverVisualPosition) }
                animateShift(hoverVisualPosition)
            }
        }

    }

    /**
     * Turns helper position reports into hover, delete and auto-scroll decisions. It is created
     * fresh for each DragContainer, so `released` applies to one drag only.
     */
    private inner class DragCallback : DragHelper.Callback() {

        private var scrollSign: Int = 0
        private var scrollRunnable: Runnable? = null
        private var released = false

        /**
         * Flings the strip toward the current sign and schedules itself again every 500 ms. It
         * stops when the sign is 0 or the scroll reaches the start or the end of the scroll range.
         */
        private fun updateScrollVelocity() {
            // At the right end, scrollX equals computeHorizontalScrollRange() minus the view
            // width.
            if (scrollSign == 0 || scrollSign < 0 && this@DragSortScrollView.scrollX <= 0 || scrollSign > 0 && this@DragSortScrollView.scrollX >= this@DragSortScrollView.computeHorizontalScrollRange() - this@DragSortScrollView.width) {
                if (DEBUG) PugLog.recordLevel1Format(
                    FLING_TAG,
                    "暂停滑动 updateScrollVelocity() called with: mScrollSign = [${scrollSign}]"
                )
                scrollRunnable?.run { this@DragSortScrollView.removeCallbacks(this) }
                scrollRunnable = null
                fling(0)
            } else {
                // One runnable is reused while scrolling continues; stopping sets it to null, so
                // updateScrollSign can start again.
                if (scrollRunnable == null) scrollRunnable = Runnable { updateScrollVelocity() }
                // The fling speed is twice the view width per second in the sign's direction; for
                // example 1080 px width gives 2160.
                fling((scrollSign.toFloat() * this@DragSortScrollView.width * 2).toInt())
                this@DragSortScrollView.postDelayed(scrollRunnable, 500L)
                if (DEBUG) PugLog.recordLevel1Format(
                    FLING_TAG,
                    "滑动 updateScrollVelocity() called with: mScrollSign = [${scrollSign}]"
                )
            }
        }

        /**
         * Reduces any distance to -1, 0 or 1. While a scroll loop is running, only the sign
         * changes and the loop reads it on its next pass.
         */
        private fun updateScrollSign(sign: Int) {
            scrollSign = sign.toFloat().sign.toInt()
            if (scrollRunnable == null) updateScrollVelocity()
        }

        override fun onViewCaptured(
            capturedChild: View,
            activePointerId: Int
        ) {
            if (DEBUG) PugLog.recordLevel1Format(
                TAG,
                "onViewCaptured() called with: capturedChild = [$capturedChild], activePointerId = [$activePointerId]"
            )
        }

        override fun onViewPositionChanged(
            changedView: View,
            left: Int,
            top: Int,
            dx: Int,
            dy: Int
        ) {
            // The item's box is built from the reported left and top with itemSize as both width
            // and height.
            val itemRect = Rect(left, top, left + itemSize, top + itemSize)
            dragContainer?.getChildAt(0)?.apply {
                // Overlap with the delete area, the overlay's first child, switches to delete mode
                // and makes that area fully opaque.
                if (itemRect.intersect(Rect(this.left, this.top, this.right, this.bottom))) {
                    if (DEBUG) PugLog.recordLevel1Format(HOVER_TAG, "hover over delete area")
                    this.alpha = 1.0f
                    onDragHoverDeleteArea()
                } else {
                    if (DEBUG) PugLog.recordLevel1Format(HOVER_TAG, "hover over images")
                    this.alpha = 0.9f
                    // Starts scrolling right once the item's right edge reaches this view's right.
                    // For example, right 1000, left 950 and itemSize 100 gives 51, so the sign is
                    // 1; the +1 and -1 keep an exact touch from producing 0.
                    if (left + itemSize >= this@DragSortScrollView.right) {
                        updateScrollSign(left + itemSize - this@DragSortScrollView.right + 1)
                    } else if (left <= this@DragSortScrollView.left) {
                        updateScrollSign(left - this@DragSortScrollView.left - 1)
                    } else updateScrollSign(0)
                    // The slot is computed from the item's left edge.
                    onDragHoverAt(computePositionForX(left))
                }
            }
        }

        /**
         * Stops auto-scroll and blocks any recapture before performing the drop.
         */
        override fun onViewReleased(
            releasedChild: View,
            xVel: Float,
            yVel: Float
        ) {
            if (DEBUG) PugLog.recordLevel1Format(
                TAG,
                "onViewReleased() called with: releasedChild = [$releasedChild], xVel = [$xVel], yVel = [$yVel]"
            )
            updateScrollSign(0)
            released = true
            onDrop()
        }

        /**
         * Only the first pointer can capture the item, and only until it has been released once.
         */
        override fun tryCaptureView(
            child: View,
            pointerId: Int
        ): Boolean {
            return pointerId == 0 && !released
        }

        /**
         * Both clamps return the proposed value, so the item moves freely in both directions.
         */
        override fun clampViewPositionHorizontal(
            child: View,
            left: Int,
            dx: Int
        ): Int {
            return left
        }

        override fun clampViewPositionVertical(
            child: View,
            top: Int,
            dy: Int
        ): Int {
            return top
        }

    }

    /**
     * Receives drag and click events; the host updates its own state here, and the view has
     * already changed its list by then.
     */
    interface DragAdapter {

        // Drag event.
        fun onDragStarted()

        /**
         * Gets the new index, the original index and whether the hover visited another slot.
         */
        fun onItemMoved(position: Int, dragPosition: Int, hoverMoved: Boolean)

        /**
         * The second parameter is true when the removal left the list empty.
         */
        fun onItemRemoved(position: Int, empty: Boolean)

        // Item click events.
        fun onItemClick(view: View, position: Int)

        fun onAddClick(view: View)

    }

    /**
     * An item exposes only the URI its thumbnail is loaded from.
     */
    interface ImageItem {
        val uri: String
    }

}
