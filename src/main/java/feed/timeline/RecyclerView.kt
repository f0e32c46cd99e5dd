/*
 * Extension helpers that choose an index in a RecyclerView from where item views sit on screen,
 * testing each view at 80% of its height against the screen height.
 */
package feed.timeline

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import display.DensityUtils

/**
 * 是否最后一个可见的item
 * return :  0 - 表示该位置无View,即是错误位置，或该位置View不在屏幕可视范围
 */
@Suppress("unused")
fun RecyclerView.findLastVisibleIndex(): Int {
  // Layout managers other than Grid or Linear start from position 0.
  val lastVisibleItemPosition = when (val layoutManager = layoutManager) {
    is GridLayoutManager -> layoutManager.findLastCompletelyVisibleItemPosition()
    is LinearLayoutManager -> layoutManager.findLastCompletelyVisibleItemPosition()
    else -> 0
  }
  val lastItemViewHolder = findViewHolderForAdapterPosition(lastVisibleItemPosition)
  lastItemViewHolder?.let {
    val isLastItemInScreen = it.itemView.isViewVisibleOnScreen()
    //最后一个view是否超出屏幕范围
    if (isLastItemInScreen) {
      //是否部分遮挡(小于80%)
      //从当前位置向后遍历找到
      var index = lastVisibleItemPosition
      // Walks back while each view's 80% mark lies past the screen height and returns the first
      // index whose mark is within it. A position with no bound view holder, or running past index
      // 0, gives 0.
      while (index > -1) {
        val viewHolder = findViewHolderForAdapterPosition(index)
        if (viewHolder != null) {
          viewHolder.itemView.run {
            val isVisible = isViewVisibleOnScreen()
            if (!isVisible) {
              return index
            }
          }
        } else {
          return 0
        }
        index--
      }
    } else {
      return 0
    }
    return 0
  } ?: let {
    return 0
  }
}

/**
 * View底部（按80%高度计算）是否超出屏幕高度
 */
fun View.isViewVisibleOnScreen(): Boolean {
  val location = IntArray(2)
  this.getLocationInWindow(location)
  val top = location[1]
  // Example: top 1800 and height 200 give bottom 1960, past a 1920-pixel screen, so the result is
  // true.
  val bottom = (top + this.height * 0.8).toInt()
  return bottom > DensityUtils.getScreenHeight()
}
