/*
 * Keeps touch gestures inside a web view that is nested in a ViewPager and/or a RecyclerView, and
 * hands them back to the RecyclerView only for clearly vertical drags. When the view is attached,
 * it walks up the parent chain to find and cache the nearest ViewPager and RecyclerView. On each
 * intercepted event it records the down point and asks both parents not to intercept. Later it
 * re-allows the RecyclerView on a long, narrow vertical move or when the gesture ends. This class
 * only ever releases the RecyclerView and never releases the ViewPager.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.framework.web.MTCommonWebView
import display.DensityUtils

/**
 * 嵌套在 ViewPager / RecyclerView 中的 WebView，
 * 按手势方向决定父控件是否可以拦截 touch 事件
 */
class NestedChildWebView : MTCommonWebView {

    /**
     * Set only on ACTION_DOWN, so dx and dy on each move measure the whole drag from the down
     * point, not the last step.
     */
    private var lastTouchY = 0f
    private var lastTouchX = 0f

    private var viewPager: ViewPager? = null
    private var recyclerView: RecyclerView? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Recurses one parent at a time. When the chain reaches a parent that is not a View, the cast
     * throws ClassCastException, which onAttachedToWindow turns into "no such parent".
     */
    protected fun findParentRecyclerView(view: View): RecyclerView {
        val parent = view.parent as View
        return if (parent is RecyclerView) {
            parent
        } else {
            findParentRecyclerView(parent)
        }
    }

    protected fun findParentViewPager(view: View): ViewPager {
        val parent = view.parent as View
        return if (parent is ViewPager) {
            parent
        } else {
            findParentViewPager(parent)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The lookup runs after attach so the parent chain is complete. A missing ancestor leaves
        // the field null, and every later use is null-safe.
        viewPager = try { findParentViewPager(this) } catch (e: ClassCastException) { null }
        recyclerView = try { findParentRecyclerView(this) } catch (e: ClassCastException) { null }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val currentY = ev.y
        val currentX = ev.x
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchY = currentY
                lastTouchX = currentX
                // 让parent不要拦截touch事件
                viewPager?.requestDisallowInterceptTouchEvent(true)
                recyclerView?.requestDisallowInterceptTouchEvent(true)
            }
            // Only the RecyclerView gets interception back when the gesture ends.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                recyclerView?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = currentY - lastTouchY
                val dx = currentX - lastTouchX
                // Both thresholds are in dp. On a 3x screen, 30dp is about 90px and 20dp is about
                // 60px, so a move of dy = -100 with dx = 40 hands scrolling to the RecyclerView,
                // while dx = 70 keeps it in the web view.
                if (Math.abs(dy) > DensityUtils.dip2px(BaseApplication.getApplication(), 30f) && Math.abs(dx) < DensityUtils.dip2px(BaseApplication.getApplication(), 20f)) {
                    recyclerView?.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        // The web view's own intercept result is returned unchanged; the code above only adjusts
        // the parents' flags.
        return super.onInterceptTouchEvent(ev)
    }
}
