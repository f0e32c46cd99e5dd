/*
 * Position helpers for RecyclerView and GridLayoutManager, checks for whether a FragmentActivity
 * is still alive, and debug logging that prints only when AppConfig.isNotRestricted().
 */
package app.community.util

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.pug.core.PugLog

/**
 * Returns a 1-based row number. With spanCount 3, position 4 gives 5/3 = 1, and since 5%3 is not 0
 * one is added, giving row 2. Position 5 gives 6/3 = 2 with no remainder, also row 2.
 */
fun GridLayoutManager.getRowIndex(position: Int): Int {
    val rowIndex: Int = ((position + 1) % spanCount).let {
        (position + 1) / spanCount + (if (it != 0) 1 else 0)
    }
    return rowIndex
}

/**
 * Returns -1 when there is no layout manager or the layout manager is of an unsupported type.
 */
fun RecyclerView.getFirstVisiblePosition(bComplete: Boolean = false): Int {
    val layoutManager = this.layoutManager ?: return -1
    return when (layoutManager) {
        is LinearLayoutManager -> {
            if (bComplete) layoutManager.findFirstCompletelyVisibleItemPosition()
            else layoutManager.findFirstVisibleItemPosition()
        }

        is GridLayoutManager -> {
            if (bComplete) layoutManager.findFirstCompletelyVisibleItemPosition()
            else layoutManager.findFirstVisibleItemPosition()
        }

        is StaggeredGridLayoutManager -> {
            // A staggered grid reports one position per span, and an empty span reports -1. After
            // sorting, the first non-negative value is the smallest visible position.
            val indexes = IntArray(layoutManager.spanCount)
            val positions = if (bComplete) layoutManager.findFirstCompletelyVisibleItemPositions(indexes)
            else layoutManager.findFirstVisibleItemPositions(indexes)
            positions.sort()
            positions.firstOrNull { it >= 0 } ?: -1
        }

        else -> {
            -1
        }
    }
}


fun RecyclerView.getLastVisiblePosition(bComplete: Boolean = false): Int {
    val layoutManager = this.layoutManager ?: return -1
    return when (layoutManager) {
        is LinearLayoutManager -> {
            if (bComplete) layoutManager.findLastCompletelyVisibleItemPosition()
            else layoutManager.findLastVisibleItemPosition()
        }

        is GridLayoutManager -> {
            if (bComplete) layoutManager.findLastCompletelyVisibleItemPosition()
            else layoutManager.findLastVisibleItemPosition()
        }

        is StaggeredGridLayoutManager -> {
            val indexes = IntArray(layoutManager.spanCount)
            val positions = if (bComplete) layoutManager.findLastCompletelyVisibleItemPositions(indexes)
            else layoutManager.findLastVisibleItemPositions(indexes)
            positions.sort()
            // After sorting, the last entry is the largest position across all spans. It is -1
            // only if every span is empty.
            positions[positions.size - 1]
        }

        else -> {
            -1
        }
    }
}

/**
 * 获取GridLayoutManager最后一个item的行数
 */
fun GridLayoutManager.getLastRowIndex(): Int {
    // With no items this passes -1, and getRowIndex(-1) returns 0.
    return getRowIndex(itemCount - 1)
}

/**
 * 获取作为key的检索值.
 */
fun Any.identityHash() = System.identityHashCode(this)

/**
 * Returns null once the activity is finishing or destroyed, so callers can skip UI work on a dead
 * activity.
 */
fun FragmentActivity.activeOrNull(): FragmentActivity? = if (isFinishing || isDestroyed) null else this

fun Activity.logActivity(tag: String, format: String, vararg args: Any?) {
    // The log tag combines the given tag with the concrete class name, for example "Feed -
    // MainActivity".
    log("$tag - ${javaClass.simpleName}", format, *args)
}

fun Fragment.logFragment(tag: String, format: String, vararg args: Any?) {
    log("$tag - ${javaClass.simpleName}", format, *args)
}

private fun log(tag: String, format: String, vararg args: Any?) {
    if (AppConfig.isNotRestricted()) {
        PugLog.printLevel1Format(tag, format, *args)
    }
}

fun FragmentActivity.runIfActive(action: (FragmentActivity) -> Unit) {
    // The action runs only while the activity is neither finishing nor destroyed, and it receives
    // the activity itself.
    activeOrNull()?.run(action)
}
