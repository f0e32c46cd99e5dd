/*
 * Shows a popup listing TimelineSegment tags in a wrapping flexbox RecyclerView whose height is
 * capped, with an arrow drawn by TagItemDecoration below the items. Callers fill it with setTags,
 * register a listener, then call show. show places the window at the requested y, and once the
 * list has been laid out, updatePosition shifts the window sideways and moves the arrow toward the
 * touch x. Item clicks are mapped back to the tags list by adapter position and forwarded to the
 * listener, while clicks on the surrounding container dismiss the window.
 */
package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.renvozo.community.album.widget.SecurePopupWindow
import com.renvozo.util.ContextUtils2
import com.renvozo.video.editor.widget.MaxHeightRecyclerView
import listener.ItemClickListener
import videoedit.clip.select.TagAdapter
import app.video.timeline.TimelineSegment

class TagPopWindow(private val context: Context) : SecurePopupWindow(context) {

    private val recyclerView = MaxHeightRecyclerView(context)

    private val paddingPx: Int = ContextUtils2.dpToPx(context, 8f).toInt()

    private var itemClickListener: ItemClickListener<TimelineSegment>? = null

    /**
     * setTags edits this list in place and then notifies the adapter, which was constructed with
     * it.
     */
    private val tags: MutableList<TimelineSegment> = ArrayList()

    private val adapter: TagAdapter = TagAdapter(context, tags)

    private val decoration = TagItemDecoration(context)

    private val screenWidth = ContextUtils2.getScreenWidth(context)

    init {
        //全局背景设置为透明色
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        recyclerView.maxHeight = ContextUtils2.dpToPx(context, 184f).toInt()
        recyclerView.addItemDecoration(decoration)
        // Bottom padding adds the decoration's arrow height, leaving room for the arrow under the
        // last row; with clipToPadding off, drawing inside that padding is not clipped.
        recyclerView.setPadding(
            0,
            paddingPx,
            0,
            (paddingPx + decoration.getArrowHeight()).toInt()
        )
        recyclerView.clipToPadding = false
        recyclerView.layoutManager = FlexboxLayoutManager(context).apply {
            flexWrap = FlexWrap.WRAP
            flexDirection = FlexDirection.ROW
        }
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener { handleItemClick(it) }

        val container = FrameLayout(context)
        container.addView(recyclerView)
        container.setOnClickListener { handleBackgroundClick(it) }

        contentView = container
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * 点击了其中一项标签
     */
    private fun handleItemClick(view: View) {
        val position = recyclerView.getChildAdapterPosition(view)
        // getChildAdapterPosition returns -1 for a view with no adapter position, so this range
        // check keeps tags[position] in bounds.
        if (position >= 0 && position < tags.size) {
            itemClickListener?.onItemClick(view, tags[position], position)
        }
    }

    /**
     * 点击了PopWindow外部的背景层
     */
    private fun handleBackgroundClick(view: View) {
        dismiss()
    }

    /**
     * 根据点击位置修改列表位置与箭头位置，同时修改列表占用大小。
     */
    private fun updatePosition(x: Int, y: Int) {
        // This needs the list's laid-out width, which is why show defers the call with post. With
        // screenWidth 1080 and width 400 (w 200): x 500 puts the list at 300 with arrow offset 0;
        // x 100 pins it to 0 with arrow offset -100; x 1000 pins it to 680 with arrow offset 120.
        // The arrow offset is how far a list centred on x would have run off screen.
        val width = recyclerView.width
        var w = width / 2
        val offsetX = when {
            x >= w && x + w <= screenWidth -> {
                decoration.setArrowOffset(0)
                x - w
            }
            x < w -> {
                decoration.setArrowOffset(x - w)
                0
            }
            else -> {
                decoration.setArrowOffset(x + w - screenWidth)
                screenWidth - width
            }
        }
        update(offsetX, y, -2, -2, true)
    }

    fun setItemClickListener(listener: ItemClickListener<TimelineSegment>?) {
        itemClickListener = listener
    }

    /**
     * 显示PopWindow控件
     * @param x 显示位置的x坐标
     * @param y 显示位置的y坐标
     */
    fun show(parent: View, x: Int, y: Int) {
        //首先确认内容部分在屏幕的位置
        showAtLocation(parent, Gravity.BOTTOM or Gravity.START, 0, y)
        //之后再次调整内容部分的x坐标和箭头位置
        recyclerView.post { updatePosition(x, y) }
    }

    /**
     * 设置需要显示的标签列表
     */
    fun setTags(tagList: List<TimelineSegment>, selected: TimelineSegment?) {
        tags.clear()
        tags.addAll(tagList)
        // Moves the selected tag to the front: it is found by identity, removed, and reinserted at
        // index 0. If no element is the same instance, nothing is removed and the list grows by
        // one. This is skipped when selected already equals the first tag.
        if (selected != null && !tags.isNullOrEmpty() && selected != tags[0]) {
            val index = tags.indexOfFirst { it === selected }
            if (index in tags.indices) {
                tags.removeAt(index)
            }
            tags.add(0, selected)
        }
        adapter.setSelectedItem(selected)
        adapter.notifyDataSetChanged()
    }

}
