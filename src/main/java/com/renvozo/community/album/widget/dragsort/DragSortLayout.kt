/*
 * Shows a wrapping grid of square image thumbnails, four per row, with an add button after the
 * last image, and lets the user reorder or delete them by long-press dragging. A long press takes
 * the pressed view out of the grid and places it in an overlay container added to the nearest
 * ContentFrameLayout ancestor, leaving an invisible placeholder in its slot. While dragging, touch
 * events go to the overlay's drag helper, whose callback maps the dragged view's position to a
 * hover slot or to the delete area and animates the other children. On release, onDrop2 either
 * deletes the item or animates it into its slot and then reorders the child views and the items
 * list together, reporting through DragSortListener.
 */
package com.renvozo.community.album.widget.dragsort

import drag.DragHelper as DragHelperBase
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.ContentFrameLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.ViewExtension
import com.renvozo.community.album.util.AlbumLogger
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

@SuppressLint("ClickableViewAccessibility")
class DragSortLayout @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : FlexboxLayout(context, attrs, defStyleAttr), View.OnClickListener {

    companion object {
        private const val TAG = "DragSort"
        private const val TAG_POSITION = "DragSort:position"
        private const val TAG_HOVER = "DragSort:hover"
    }

    /**
     * Receives the user actions: onItemLongPress when a drag starts, onAddClick and onItemClick
     * with every image path in order, onDragEnd after a reorder animation finishes, and
     * onItemRemoved after a delete, with whether the list is now empty.
     */
    interface DragSortListener {
        fun onItemLongPress()

        fun onAddClick(view: View, images: List<String>)

        fun onItemClick(view: View, images: List<String>, position: Int)

        fun onDragEnd(dragPosition: Int, hoverPosition: Int, hasMoved: Boolean)

        fun onItemRemoved(position: Int, empty: Boolean)
    }

    /**
     * Each holder is kept both in items and as its view's tag; its path is what Glide loads and
     * what the listener receives.
     */
    interface ImageHolder {
        fun getPath(): String
    }

    class SquareImageView : AppCompatImageView {
        constructor(context: Context) : super(context)

        constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

        constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
            context,
            attrs,
            defStyleAttr
        )

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Height is set to the measured width, so a cell whose width comes from its flex basis
            // is always square.
            setMeasuredDimension(measuredWidth, measuredWidth)
        }
    }

    private val horizontalMargin =
        ViewExtension.run { this@DragSortLayout.getDimenPixelSize(R.dimen.private_album_publish_content_horizontal_margin) }
    private val dividerWidth =
        ViewExtension.run { this@DragSortLayout.getDimenPixelSize(R.dimen.private_album_publish_divider_width) }
    /**
     * screenWidth is a getter, so reading it here during construction is fine even though it is
     * declared further down. With a 1080 px screen, a 32 px margin and an 8 px divider,
     * contentWidth is 1016 and innerWidth is 992 (three dividers between four cells).
     */
    private val contentWidth = screenWidth - horizontalMargin * 2
    private val innerWidth = contentWidth - dividerWidth * 3
    /**
     * Continuing the example, itemSize is 992 / 4 - 0.5 = 247.5 and itemPixelSize is 248. The flex
     * basis is 247.5 / 1016 ≈ 0.2436, so four bases plus three dividers stay just under
     * contentWidth and four cells fit per row.
     */
    private val itemSize = innerWidth.toFloat() / 4 - 0.5F
    private val itemPixelSize = itemSize.roundToInt()
    private val itemFlexBasisPercent = itemSize / contentWidth

    /**
     * True from startDrag until an ACTION_UP reaches onTouchEvent; while set, both touch methods
     * route events to the overlay.
     */
    private var dragging = false
    /**
     * Set once any hover shift has been animated; passed to onDragEnd.
     */
    private var hasMoved = false
    /**
     * Looked up on the first drag and reused for later drags.
     */
    private var rootLayout: FrameLayout? = null
    private var dragContainer: DragContainer? = null
    private var dragView: View? = null

    private var hoverDeleteView: View? = null
    private var deleteLayout: View? = null

    // when set, items are not clickable, no add button is shown and the delete area stays hidden
    private var deleteHidden = false

    /**
     * Index i of items matches child i; when the add button is shown, it is the last child and has
     * no entry here.
     */
    private val items = mutableListOf<ImageHolder>()
    /**
     * Child index of the placeholder for the current drag.
     */
    private var dragPosition = -1
    /**
     * Target slot of the drag, or -1 while the dragged view is over the delete area.
     */
    private var hoverPosition = -1
    /**
     * Slot held just before entering the delete area, so calcHoverPosition can return to it.
     */
    private var lastHoverPosition = -1

    private val screenWidth: Int
        get() = resources.displayMetrics.widthPixels

    private val interpolator = DecelerateInterpolator(2f)

    val isEmpty: Boolean
        get() = items.isEmpty()

    private var listener: DragSortListener? = null

    fun setAdapter(adapter: DragSortListener) {
        this.listener = adapter
    }

    /**
     * Middle dividers from the drawable form the gaps that dividerWidth accounts for. The layout
     * transition is cleared so it does not compete with the manual child animations.
     */
    init {
        setDividerDrawable(resources.getDrawable(R.drawable.private_album_publish_image_transparent_dv))
        setShowDivider(SHOW_DIVIDER_MIDDLE)
        flexWrap = FlexWrap.WRAP
        layoutTransition = null
    }

    /**
     * Replaces the content: children and items are cleared together so their indices stay aligned.
     */
    fun setItems(list: List<ImageHolder>) {
        removeAllViews()
        items.clear()
        addItems(list)
    }

    /**
     * New images are appended after the existing children.
     */
    private fun addItems(images: List<ImageHolder>) {
        if (images.isNotEmpty()) {
            items.addAll(images)
            images.forEach { addImageView(-1, it, this) }
        }
        var newIndex = items.size

        // The add button is created only when the child count equals the item count, which means
        // no add button exists yet. For example, an empty list gives 0 == 0, so the grid shows the
        // add button alone.
        if (newIndex == childCount && !deleteHidden) { // all the images added, then add the add request button if any
            val context = context
            val addImageButton = SquareImageView(context)
            addImageButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
            setRippleForeground(addImageButton)
            addImageButton.setBackgroundResource(R.drawable.private_album_publish_add_img_bg)
            addImageButton.setImageResource(R.drawable.meitu_community_publish_add_img_ic)
            addImageButton.setOnClickListener { onAddClicked(it) }

            // Width 0 with a flex basis makes the button the same size as an image cell.
            val lp = FlexboxLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)
            lp.flexBasisPercent = itemFlexBasisPercent
            addView(addImageButton, lp)
        }
    }

    /**
     * position -1 appends; any other value inserts at that child index. The holder is stored as
     * the view's tag so onClick and startDrag can map a view back to its item.
     */
    private fun addImageView(position: Int, image: ImageHolder, listener: OnClickListener): ImageView {
        val context = context
        val imageView = SquareImageView(context)
        imageView.setBackgroundResource(R.drawable.private_album_publish_img_border_bg)
        imageView.setTag(R.id.melveBexPublishImagePath, image)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        // One-pixel padding keeps the border background visible around the cropped image.
        imageView.setPadding(1, 1, 1, 1)
        setRippleForeground(imageView)

        // Loads with disk and memory caching turned off and a crossfade on arrival.
        Glide.with(imageView.context).asBitmap().load(image.getPath()).apply(
            RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
        )
            .transition(BitmapTransitionOptions.withCrossFade()).into(imageView)

        // Clicks are wired only when deleting is enabled, but long press (drag) is always wired.
        if (!deleteHidden) {
            imageView.setOnClickListener(listener)
        }
        imageView.setOnLongClickListener { onLongPressItem(it) }
        val lp = FlexboxLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT)
        lp.flexBasisPercent = itemFlexBasisPercent
        if (position == -1) {
            addView(imageView, lp)
        } else {
            addView(imageView, position, lp)
        }
        return imageView
    }

    /**
     * Returning true consumes the long click, so no click follows it.
     */
    private fun onLongPressItem(v: View): Boolean {
        startDrag(v)
        listener?.onItemLongPress()
        return true
    }

    private fun onAddClicked(v: View) {
        listener?.onAddClick(v, items.map { it.getPath() })
    }

    /**
     * The theme's selectableItemBackground is applied as a ripple foreground; View.foreground is
     * only available from API 23, so older devices get no ripple.
     */
    private fun setRippleForeground(view: ImageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val typedValue = TypedValue()
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
            view.foreground = context.resources.getDrawable(typedValue.resourceId, context.theme)
        }
    }

    /**
     * The item is found by comparing its tag with items. The add button has no such tag, so it
     * resolves to -1 and is ignored.
     */
    override fun onClick(v: View) {
        val index = items.indexOf(v.getTag(R.id.melveBexPublishImagePath))
        if (index >= 0) {
            listener?.onItemClick(v, items.map { it.getPath() }, index)
        }
    }

    /**
     * Views not in this layout are ignored. dragPosition and hoverPosition both start at the
     * pressed index.
     */
    private fun startDrag(view: View) {
        val position = indexOfChild(view)

        if (position == -1) {
            return
        }

        hasMoved = false

        hoverPosition = position
        dragPosition = hoverPosition

        AlbumLogger.logDebug(TAG) { "startDrag() called with: view = [$view], hoverPosition = [$hoverPosition]" }

        val location = IntArray(2)
        view.getLocationOnScreen(location)

        // Stops without starting a drag if no root container is found.
        if (null == rootLayout) {
            rootLayout = findFrameLayout(this@DragSortLayout)
        }

        if (null == rootLayout) {
            return
        }

        val rootLocation = IntArray(2)
        rootLayout?.getLocationOnScreen(rootLocation)

        val width = view.width
        val height = view.height
        val dragViewParams = FrameLayout.LayoutParams(width, height)
        // Converts screen coordinates into root-local margins, so the overlay copy appears exactly
        // over the original cell.
        dragViewParams.leftMargin = location[0] - rootLocation[0]
        dragViewParams.topMargin = location[1] - rootLocation[1]
        AlbumLogger.logDebug(TAG_POSITION) { "dragViewParams.leftMargin=${dragViewParams.leftMargin}, dragViewParams.topMargin=${dragViewParams.topMargin}" }

        val pos = indexOfChild(view)

        // The real view moves to the overlay, and a transparent placeholder with the same holder
        // takes its index, so the grid does not reflow. onDrop2 makes the placeholder visible
        // again or removes it.
        removeView(view)

        val image = view.getTag(R.id.melveBexPublishImagePath) as ImageHolder

        // place a placeholder image for the dragging item, we will change back its alpha to 1 once the drag has ended
        addImageView(pos, image, this).apply { alpha = 0F }

        // A new container and callback are created for each drag, so the callback's released flag
        // starts out false.
        dragContainer = DragContainer(context, DragCallback())
        dragContainer!!.addView(view, dragViewParams)
        // Enlarges and fades the picked view to show it is lifted; onDrop2 reverses this.
        view.animate().scaleX(1.1F).scaleY(1.1F).alpha(0.8F).setDuration(150).setInterpolator(interpolator).start()

        // The delete layout is inflated with the container for its layout params, then inserted at
        // index 0. This keeps the dragged view at index 1, which findTopChildUnder returns.
        deleteLayout =
                LayoutInflater.from(context).inflate(R.layout.private_album_publish_delete_layout, dragContainer, false)
        dragContainer!!.addView(deleteLayout, 0)

        // Animates the delete layout's translationY to 0 after the lift animation; onDrop2 slides
        // it back down by its own height.
        if (!deleteHidden) {
            // show the delete layout
            deleteLayout!!.animate().translationY(0F).setStartDelay(150).setDuration(150).setInterpolator(interpolator)
                .start()
        } else {
            deleteLayout!!.visibility = View.GONE
        }

        rootLayout?.addView(
            dragContainer,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        )
        dragView = view

        dragging = true
    }

    /**
     * While dragging, the gesture is taken from the children. An ACTION_UP drops immediately. Any
     * other event is turned into ACTION_DOWN if the helper has no pointer 0 yet, because the
     * gesture began as a long press on a child and the helper never saw its down event.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (dragging && null != dragContainer) {
            AlbumLogger.logDebug(TAG) {
                "onInterceptTouchEvent() called with: ev = ${ev.action} [${ev.x}, ${ev.y}], " +
                        "interceptTouchEvent = [$dragging], dragContainer = [$dragContainer]"
            }

            if (ev.actionMasked == MotionEvent.ACTION_UP) {
                onDrop2()
                return true
            }

            if (!dragContainer!!.dragHelper.isPointerDown(0)) {
                ev.action = MotionEvent.ACTION_DOWN
            }

            return dragContainer!!.onTouchEvent(ev)
        }

        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (dragging && null != dragContainer) {
            if (ev.actionMasked == MotionEvent.ACTION_UP) {
                // The drop normally comes from the helper through onViewReleased; when the helper
                // never tracked pointer 0, it never captured the view, so the drop happens here.
                dragging = false
                if (!dragContainer!!.dragHelper.isPointerDown(0)) {
                    onDrop2()
                }
            } else if (!dragContainer!!.dragHelper.isPointerDown(0)) {
                ev.action = MotionEvent.ACTION_DOWN
                // Keeps ancestors from intercepting the rest of the drag gesture.
                requestDisallowInterceptTouchEvent(true)
            }

            AlbumLogger.logDebug(TAG) {
                "onTouchEvent() called with: ev = ${ev.action} [${ev.x}, ${ev.y}], " +
                        "interceptTouchEvent = [$dragging], dragContainer = [$dragContainer]"
            }

            dragContainer!!.onTouchEvent(ev)
        } else {
            super.onTouchEvent(ev)
        }
    }

    /**
     * Converts a child index to its cell's top-left corner in this layout. For example, with
     * itemPixelSize 248 and divider 8, index 5 is column 1, row 1, giving (256, 256).
     */
    private fun getCellOffset(index: Int): Pair<Int, Int> {
        val i = index % 4
        val j = index / 4

        val offsetX = i * (itemPixelSize + dividerWidth)
        val offsetY = j * (itemPixelSize + dividerWidth)
        return Pair(offsetX, offsetY)
    }

    /**
     * Climbs parents until it finds a ContentFrameLayout. If it reaches a view with no parent
     * first, it returns that view cast to FrameLayout.
     */
    @Suppress("RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun findFrameLayout(view: View): FrameLayout? {
        return (view.parent ?: return view as FrameLayout).let {
            it as? ContentFrameLayout ?: findFrameLayout(it as View)
        }
    }

    /**
     * Takes the dragged view's centre in this layout's coordinates. The column is clamped to 0..3
     * and the row to 0..items.size/4. For example, with a 248 px cell and an 8 px divider, (300,
     * 100) gives column (300+4)/256 = 1 and row 0, so slot 1.
     */
    private fun calcHoverPosition(x: Int, y: Int): Int {
        val hoverColumn = min((x + dividerWidth / 2) / (itemPixelSize + dividerWidth), 3).let {
            if (it < 0) 0 else it
        }
        val hoverRow = min((y + dividerWidth / 2) / (itemPixelSize + dividerWidth), items.size / 4).let {
            if (it < 0) 0 else it
        }
        val targetPosition = hoverColumn + hoverRow * 4
        // A slot at or past the last child index is refused. Coming back from the delete area
        // (hoverPosition -1), the remembered slot is restored if it is still a valid index.
        return if (targetPosition >= childCount - 1) { // at or past the last cell: keep the previous hover position
            if (hoverPosition == -1 && lastHoverPosition in 0 until childCount) {
                lastHoverPosition
            } else {
                hoverPosition
            }
        } else {
            lastHoverPosition = -1
            targetPosition
        }
    }

    /**
     * Animates every child to the cell it occupies if the dragged item were moved to
     * newHoverPosition. For example, dragging from 1 to 3 moves children 2 and 3 back one cell,
     * and dragging from 3 to 1 moves children 1 and 2 forward one cell. x/y set translations,
     * which onDrop2 resets after the real reorder.
     */
    private fun onDragHoverAt(newHoverPosition: Int) {
        AlbumLogger.logDebug(TAG) { "onDragHoverAt() called with: newHoverPosition = [$newHoverPosition]" }
        if (newHoverPosition == hoverPosition) {
            // Re-animating to the same slot is skipped.
            return
        }
        for (i in 0 until childCount) {
            var position = i
            if (newHoverPosition > dragPosition) {
                if (dragPosition + 1 <= position && position <= newHoverPosition) {
                    position--
                }
            } else if (newHoverPosition < dragPosition) {
                if (newHoverPosition <= position && position < dragPosition) {
                    position++
                }
            }
            val pair = getCellOffset(position)
            val offsetX = pair.first
            val offsetY = pair.second
            getChildAt(i).animate().x(offsetX.toFloat()).y(offsetY.toFloat())
                .setInterpolator(interpolator)
                .setDuration(300L).start()
        }
        hasMoved = true
        hoverPosition = newHoverPosition
    }

    // hover over delete area
    private fun onDragHoverDeleteArea2() {
        AlbumLogger.logDebug(TAG) { "onDragHoverDeleteArea() called with: hoverPosition = [$hoverPosition]" }

        if (hoverPosition == -1) {
            return
        }

        hoverDeleteView = getChildAt(hoverPosition)

        for (i in 0 until childCount) {
            val position = if (i > dragPosition) i - 1 else i
            val pair = getCellOffset(position)
            val offsetX = pair.first
            val offsetY = pair.second
            getChildAt(i).animate().x(offsetX.toFloat()).y(offsetY.toFloat())
                .setInterpolator(interpolator)
                .setDuration(300L).start()
        }

        // Remembers the slot so a return from the delete area resumes there.
        lastHoverPosition = hoverPosition
        hoverPosition = -1
    }

    /**
     * With hoverPosition -1, the placeholder is removed, the overlay holding the dragged view is
     * discarded, and the item at dragPosition is deleted. Otherwise, the overlay copy animates
     * into its target cell, and the real reorder happens when that animation ends.
     */
    private fun onDrop2() {
        AlbumLogger.logDebug(TAG) {
            "onDrop() called with: dragView = [$dragView]," +
                    " dragPosition = [$dragPosition], hoverPosition = [$hoverPosition]"
        }
        if (hoverPosition == -1) {
            // Removing the placeholder lets layout close the gap, so the translations from the
            // hover animation are cleared.
            removeViewAt(dragPosition)
            for (i in 0 until childCount) {
                getChildAt(i).translationX = 0F
                getChildAt(i).translationY = 0F
            }
            rootLayout?.removeView(dragContainer)
            dragContainer = null

            items.removeAt(dragPosition)
            listener?.onItemRemoved(dragPosition, items.isEmpty())
        } else {
            val pair = getCellOffset(hoverPosition)
            val offsetX = pair.first
            val offsetY = pair.second

            // adjust the final position according to the root view location
            val rootPair = getRootViewLocation()
            val rootOffsetX = rootPair.first
            val rootOffsetY = rootPair.second

            dragView!!.run {
                animate()
                    .x((offsetX + rootOffsetX).toFloat())
                    .y((offsetY + rootOffsetY).toFloat())
                    .scaleX(1F).scaleY(1F).alpha(1F)
                    .setDuration(300L).setInterpolator(interpolator)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Returns without changes if hoverPosition was reset to -1 before the
                            // animation ended.
                            if (hoverPosition == -1) {
                                return
                            }
                            if (dragPosition != hoverPosition) {
                                // The placeholder moves to the hover index, and layout now places
                                // every child, so the translations are reset to zero.
                                val view = getChildAt(dragPosition)
                                removeViewAt(dragPosition)
                                addView(view, hoverPosition)
                                for (i in 0 until childCount) {
                                    getChildAt(i).translationX = 0F
                                    getChildAt(i).translationY = 0F
                                }
                                // Keeps items aligned with the children. For example, [A, B, C, D]
                                // dragged from 0 to 2: removeAt(0) leaves [B, C, D], and add(2, A)
                                // gives [B, C, A, D].
                                items.add(hoverPosition, items.removeAt(dragPosition))
                            }
                            // Reveals the placeholder, now at its final index, at the same moment
                            // the overlay copy is removed.
                            getChildAt(hoverPosition).alpha = 1F
                            rootLayout!!.removeView(dragContainer)
                            dragContainer = null
                            listener?.onDragEnd(dragPosition, hoverPosition, hasMoved)
                            hoverPosition = -1
                        }
                    })
                    ?.start()

            }

            // Slides the delete area down by its own height.
            if (!deleteHidden) {
                deleteLayout!!.animate().translationY(deleteLayout!!.height.toFloat()).setDuration(300L)
                    .setInterpolator(interpolator)
                    .start()
            }
        }
    }

    /**
     * Offset of this layout inside the root, used to convert between grid cells and overlay
     * coordinates in both directions.
     */
    private fun getRootViewLocation(): Pair<Int, Int> {
        val rootLocation = IntArray(2)
        rootLayout?.getLocationOnScreen(rootLocation)

        val location = IntArray(2)
        this.getLocationOnScreen(location)

        val offsetX = location[0] - rootLocation[0]
        val offsetY = location[1] - rootLocation[1]
        return Pair(offsetX, offsetY)
    }

    /**
     * rootX and rootY cache this layout's offset inside the root. released blocks the view from
     * being captured again after a drop.
     */
    private inner class DragCallback : DragHelperBase.Callback() {

        private var rootX: Int = 0
        private var rootY: Int = 0

        private var released: Boolean = false

        private fun captureRootLocation() {
            val locationPair = getRootViewLocation()
            rootX = locationPair.first
            rootY = locationPair.second
        }

        override fun tryCaptureView(child: View, pointerId: Int): Boolean {
            captureRootLocation()
            // Only the first pointer can capture the view, and only before a release.
            return pointerId == 0 && !released
        }

        /**
         * left and top are overlay coordinates. A cell-sized square there that overlaps the delete
         * layout's bounds counts as a delete hover. Otherwise, the square's centre is converted to
         * grid coordinates by subtracting the root offset and becomes a hover slot.
         */
        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            deleteLayout?.run {
                if (Rect(
                        left,
                        top,
                        left + itemPixelSize,
                        top + itemPixelSize
                    ).intersect(
                        Rect(
                            this.left,
                            this.top,
                            right,
                            bottom
                        )
                    )
                ) {
                    AlbumLogger.logDebug(TAG_HOVER) { "hover over delete area" }
                    // The delete area turns fully opaque while it is hovered.
                    alpha = 1F
                    onDragHoverDeleteArea2()
                } else {
                    AlbumLogger.logDebug(TAG_HOVER) { "hover over images" }
                    alpha = 0.9F
                    onDragHoverAt(
                        calcHoverPosition(
                            left - rootX + itemPixelSize / 2,
                            top - rootY + itemPixelSize / 2
                        )
                    )
                }
            }
        }

        /**
         * Vertical movement is not limited.
         */
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) = top

        /**
         * A horizontal step over 150 dp (450 px at density 3) is rejected by keeping the previous
         * left, and the root offset is captured again.
         */
        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int {
            val threshold = resources.displayMetrics.density * 150
            return if (abs(dx) > threshold) {
                captureRootLocation()
                left - dx
            } else {
                left
            }
        }

        /**
         * This is the normal drop path; the flag stops a recapture before the container is
         * discarded.
         */
        override fun onViewReleased(releasedChild: View, xVel: Float, yVel: Float) {
            AlbumLogger.logDebug(TAG) { "onViewReleased() called with: releasedChild = [$releasedChild], xVel = [$xVel], yVel = [$yVel]" }
            released = true
            onDrop2()
        }

        override fun onViewCaptured(capturedChild: View, activePointerId: Int) {
            AlbumLogger.logDebug(TAG) {
                "onViewCaptured() called with: capturedChild = [$capturedChild], activePointerId = [$activePointerId]"
            }
        }
    }

    /**
     * Overlay that holds the delete layout and the dragged view. It passes every touch event to
     * the drag helper and returns true, so it keeps receiving the gesture.
     */
    private class DragContainer(context: Context, dragCallback: DragHelperBase.Callback) : FrameLayout(context) {

        val dragHelper: DragHelperBase

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            // Exceptions thrown while dispatching are printed and the event is reported as
            // unhandled, so the drag does not crash.
            return try {
                super.dispatchTouchEvent(ev)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }.also {
                AlbumLogger.logDebug(TAG) { "DragContainer: dispatchTouchEvent() called with: ev = [$it]" }
            }
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean {
            AlbumLogger.logVerbose(TAG) { "DragContainer: onTouchEvent() called with: ev = ${ev.action} [${ev.x}, ${ev.y}]" }
            dragHelper.processTouchEvent(ev)
            return true
        }

        init {
            dragHelper = DragHelper(context, this, dragCallback)
        }

        private class DragHelper(
            context: Context,
            val container: DragContainer,
            callback: DragHelperBase.Callback
        ) : DragHelperBase(context, container, callback) {

            /**
             * Ignores the coordinates and returns child 1 whenever there are two children. That is
             * the dragged view, since the delete layout sits at index 0, so a touch anywhere
             * captures it.
             */
            override fun findTopChildUnder(x: Int, y: Int): View? {
                if (container.childCount >= 2) {
                    return container.getChildAt(1)
                }
                return null
            }
        }
    }
}
