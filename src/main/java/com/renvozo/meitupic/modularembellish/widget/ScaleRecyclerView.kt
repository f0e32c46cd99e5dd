/*
 * Draws the RecyclerView's selected item above its neighbours by reordering child drawing.
 * setSelectPosition stores an adapter position. getChildDrawingOrder turns that position into a
 * child index by subtracting the first visible position, then swaps the selected child with the
 * last drawing slot.
 */
package com.renvozo.meitupic.modularembellish.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renvozo.pug.core.PugLog

/**
 * 选中项最后绘制（置于最上层）的 RecyclerView
 */
class ScaleRecyclerView : androidx.recyclerview.widget.RecyclerView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * An adapter position that starts at 0, so the first item is raised until another one is
     * chosen.
     */
    private var selectedPosition: Int = 0

    val viewCache: MutableMap<Int, View> = mutableMapOf()

    companion object {
        private var TAG = "ScaleRecyclerView"
    }

    init {
        enableChildDrawingOrder()
    }

    private fun enableChildDrawingOrder() {
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * Nothing is invalidated here, so the new order applies from the next draw.
     */
    fun setSelectPosition(position: Int) {
        selectedPosition = position
    }

    /**
     * Assumes a LinearLayoutManager, since any other type fails the cast. The selected child and
     * the last slot swap places. Example: with 5 children, first visible 10 and selected 12, the
     * index is 2, so slot 2 returns 4 and slot 4 returns 2. A selection above the first visible
     * item or past the last child leaves the order unchanged.
     */
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        val firstVisiblePosition = if (getLayoutManager() != null) (getLayoutManager() as LinearLayoutManager).findFirstVisibleItemPosition() else 0
        val curSelectedPosition = selectedPosition - firstVisiblePosition
        PugLog.recordLevel1Format(TAG, "curposition:$selectedPosition  firstVisiblePosition:$firstVisiblePosition")
        PugLog.recordLevel1Format(TAG, "selectedPosition:$curSelectedPosition")

        return if(curSelectedPosition < 0){
            drawingPosition
        }else if (drawingPosition == childCount - 1) {
            if (curSelectedPosition <= drawingPosition) curSelectedPosition else drawingPosition
        } else if ((drawingPosition == curSelectedPosition)) {
            childCount - 1
        } else {
            drawingPosition
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
