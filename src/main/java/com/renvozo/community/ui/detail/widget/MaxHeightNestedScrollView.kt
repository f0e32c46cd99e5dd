/*
 * A ScrollView that caps its own height at the maxHeight attribute. While its content can scroll,
 * it keeps the nearest RecyclerView ancestor from taking the gesture. It finds that ancestor once
 * on attach, then in onInterceptTouchEvent blocks the ancestor's interception on ACTION_DOWN and
 * allows it again on ACTION_UP or ACTION_CANCEL.
 */
package com.renvozo.community.ui.detail.widget

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.base.R

class MaxHeightNestedScrollView : ScrollView {

    private val maxHeight: Int

    private var parentRecyclerView: RecyclerView? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // attrs must be non-null; a missing maxHeight attribute yields 0.
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs!!,
                R.styleable.MaxHeightScrollView)
        maxHeight = typedArray.getDimensionPixelSize(R.styleable.MaxHeightScrollView_maxHeight, 0)
        typedArray.recycle()
        requestDisallowInterceptTouchEvent(true)
    }

    private fun findParentRecyclerView(parent: View): RecyclerView? {
        // Walks up the parents and returns the nearest RecyclerView, or null once the parent chain
        // leaves the View hierarchy.
        return (parent.parent as? View)?.let {
            (it as? RecyclerView) ?: findParentRecyclerView(it)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        parentRecyclerView = findParentRecyclerView(this)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        val parentRv = parentRecyclerView
        // 自身可滚动时, 按下阻止外层 RecyclerView 拦截, 抬起或取消时恢复
        if (canScrollVertically(-1) || canScrollVertically(1)) {
            when (ev?.action) {
                MotionEvent.ACTION_DOWN -> {
                    parentRv?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    parentRv?.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        // The disallow calls only affect the parent; this view's own interception still follows
        // ScrollView.
        return super.onInterceptTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The incoming height spec is replaced: with maxHeight 300px, 500px of content measures to
        // at most 300px whatever the parent offers.
        super.onMeasure(widthMeasureSpec,
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST))
    }

}
