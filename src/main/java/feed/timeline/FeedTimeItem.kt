/*
 * Flattens a list of FeedBean into timeline rows: an optional pinned title, then the pinned feeds,
 * then the other feeds split by month headers. group runs the two passes in that order and calls
 * formatCreateTime for each feed. It writes the label back into FeedBean.create_time_str before
 * wrapping the feed, so the feed item's timeLabel matches its header. Rows are told apart by type,
 * which is set by the constructor that built them.
 */
package feed.timeline

import android.text.TextUtils
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.util.LanguageUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * feed时间线之时间item
 */
@Suppress("unused")
class FeedTimeItem {

  var isPinned = false//置顶
  var type = 0//1-日期;2-正常feed展示item;3-置顶标题
  var feedBean: FeedBean? = null
    private set
  var timeLabel: String? = null
    private set

  constructor(mTime: String) {
    this.timeLabel = mTime
    this.type = 1
  }

  constructor(feedBean: FeedBean) {
    this.feedBean = feedBean
    this.type = 2
    this.timeLabel = feedBean.create_time_str
  }

  constructor()

  companion object FeedGrouper {
    // Input order is kept within the pinned and the unpinned groups. An empty list gives an empty
    // result, and the feeds passed in are mutated.
    fun group(feeds: List<FeedBean>): ArrayList<FeedTimeItem> {
      val itemList = ArrayList<FeedTimeItem>()
      val pinFeeds = ArrayList<FeedBean>()
      feeds.filterTo(pinFeeds) { data -> data.isHasPin }
      if (pinFeeds.isNotEmpty()) {
        FeedTimeItem().apply {
          type = 3
          isPinned = true
        }.also { pinTitle ->
          itemList.add(pinTitle)
        }
      }
      pinFeeds.forEach { data ->
        data.create_time_str = formatCreateTime(data)
        FeedTimeItem(data).apply {
          isPinned = true
        }.also { pinFeed ->
          itemList.add(pinFeed)
        }
      }
      val unpinFeeds = ArrayList<FeedBean>()
      feeds.filterTo(unpinFeeds) { data ->
        !data.isHasPin
      }
      var lastTimeItem: FeedTimeItem? = null
      unpinFeeds.forEach { data ->
        val createTimeStr = formatCreateTime(data)
        data.create_time_str = createTimeStr

        // A feed's label is compared only with the previous unpinned feed's label. So labels Mar,
        // Mar, Feb, Mar give header, feed, feed, header, feed, header, feed: a month that recurs
        // later gets a second header.
        lastTimeItem?.let {
          if (TextUtils.equals(it.feedBean!!.create_time_str, createTimeStr)) {
            //同一时间分组，不显示日期Item
          } else {
            //不同时间分组，显示日期Item
            itemList.add(FeedTimeItem(createTimeStr))
          }
          lastTimeItem = FeedTimeItem(data)
          itemList.add(lastTimeItem!!)
        } ?: let {
          itemList.add(FeedTimeItem(createTimeStr))
          lastTimeItem = FeedTimeItem(data)
          itemList.add(lastTimeItem!!)
        }
      }
      return itemList
    }

    fun formatCreateTime(data: FeedBean): String {
      // create_time is multiplied by 1000 into milliseconds for Date, so it is treated as seconds.
      val createData = Date(data.create_time * 1000)
      // 判断创建时间是否与当前时间是同一年
      var calendar = Calendar.getInstance()
      calendar.time = createData
      val tempYear = calendar.get(Calendar.YEAR)
      calendar = Calendar.getInstance()
      calendar.time = Date()
      val currentYear = calendar.get(Calendar.YEAR)
      val pattern: String
      // Same-year feeds show the month only, "3月" in Chinese or a full name such as "March"
      // otherwise; any other year adds the four-digit year.
      pattern = if (tempYear == currentYear) {
        if (LanguageUtils.isChinese()) "M月" else "MMMM"
      } else {
        if (LanguageUtils.isChinese()) "yyyy年M月" else "MMMM yyyy"
      }
      val sdf = SimpleDateFormat(pattern, if (LanguageUtils.isChinese()) Locale.CHINESE else Locale.ENGLISH)
      return sdf.format(createData)
    }
  }
}
