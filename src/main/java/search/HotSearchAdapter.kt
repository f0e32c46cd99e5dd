/*
 * Shows hot-search entries as single text rows and turns a tap into a keyword search or into
 * opening a topic, landmark, tag, feed detail or music page, chosen by the entry's type. The
 * adapter keeps the RecyclerView it is attached to so the shared click handler can map the tapped
 * row back to its list index, then reports analytics for that entry before acting on it.
 * setHotSearchList only swaps the list, so the caller has to refresh the view itself.
 */
package search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import analytics.report.StatisticsManager
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.HotSearchBean
import com.renvozo.mtcommunity.common.bean.MusicBean
import com.renvozo.mtcommunity.common.bean.StatisticsLandmarkBean
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.music.MusicFeedsActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.util.ActivityUtils

class HotSearchAdapter : RecyclerView.Adapter<HotSearchAdapter.HotSearchViewHolder>() {
    /**
     * Replaced as a whole by setHotSearchList; null makes getItemCount report no rows.
     */
    private var hotSearchList: List<HotSearchBean>? = null
    /**
     * Set only while attached; when null the click handler gets position -1 and ignores the tap.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Receives keyword searches only, since every other entry type starts its activity directly
     * from the click handler.
     */
    private var keywordListener: SearchAdapter.OnSearchOperationListener? = null

    /**
     * One instance is shared by every row, so the tapped row is found from the clicked view at
     * click time, not captured when the holder is created.
     */
    private val itemClickListener = View.OnClickListener {
        onHotSearchClick(it)
    }

    /**
     * 热门搜索点击的回调
     * @param v
     */
    private fun onHotSearchClick(v: View) {
        // Taps that RapidActionGuard judges too rapid are dropped before any tracking or
        // navigation happens.
        if (RapidActionGuard.isRapidTap()){
            return
        }
        // getChildAdapterPosition gives -1 for a view that is not a bound child, and the range
        // check below then skips the tap.
        val childAdapterPosition = recyclerView?.getChildAdapterPosition(v) ?: -1
        if (childAdapterPosition >= 0 && childAdapterPosition < hotSearchList!!.size) {
            val hotSearchBean = hotSearchList!![childAdapterPosition]
            if (hotSearchBean.type != HotSearchBean.TYPE_SEARCH) {
                // The rank is 1-based, so the third row is recorded as "3"; keyword searches skip
                // this and pass the rank to reportSearchConfirm instead.
                PageTracker.getInstance().setOutSegments("hot_search", (childAdapterPosition + 1).toString())
            }
            if (hotSearchBean.type == HotSearchBean.TYPE_SEARCH) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("keyword", hotSearchBean.keyword)
                jsonObject.addProperty("from", 2)
                jsonObject.addProperty("type", 1)//类型:1.热门搜索
                StatisticsManager.getInstance().onEvent("search_keyword/click", jsonObject)
                FeedEventReporter.reportSearchConfirm(hotSearchBean.keyword, "hot_search", (childAdapterPosition + 1).toString())
                val keyword = hotSearchBean.keyword
                // A null keyword is still reported above but starts no search.
                if (keyword != null) {
                    keywordListener?.onSearchKeyword(keyword)
                }
            } else if (hotSearchBean.type == HotSearchBean.TYPE_TOPIC) {
                StatisticsTopicBean.statisticClickTopic(hotSearchBean.keyword, hotSearchBean.hot_search_id, "3")
                FeedEventReporter.reportTopicClick(hotSearchBean.keyword, hotSearchBean.hot_search_id, "hot_search", (childAdapterPosition + 1).toString())
                val keyword = hotSearchBean.keyword
                if (keyword != null) {
                    v.context.startActivity(CommunityTopicsActivity.createTopicIntent(v.context, keyword))
                }
            } else if (hotSearchBean.type == HotSearchBean.TYPE_NORMAL_LANDMARK) {
                val landmarkBean = StatisticsLandmarkBean(hotSearchBean.hot_search_id, "1",
                        "7")
                CommunityStaticsticsHelper.reportLandmarkStat(landmarkBean)
                // A null id opens the landmark page with id 0; a non-numeric id makes toLong
                // throw.
                v.context.startActivity(CommunityLandmarkActivity.createIntentById(v.context, hotSearchBean.hot_search_id?.toLong()
                        ?: 0L, null))
            } else if (hotSearchBean.type == HotSearchBean.TYPE_TAG) {
                val tagBean = TagBean()
                tagBean.tagName = hotSearchBean.keyword
                // For tag entries hot_search_id must be non-null and numeric, or this line throws.
                tagBean.tagId = hotSearchBean.hot_search_id!!.toLong()
                StatisticsTagBean.statisticClickTag(tagBean.tagId, tagBean.tagName, 5)
                FeedEventReporter.reportTagClick(tagBean.tagName)
                v.context.startActivity(CommunityTagActivity.createIntent(v.context, tagBean))
            } else if (hotSearchBean.type == HotSearchBean.TYPE_DETAIL) {
                val activity = ActivityUtils.findActivity(v)
                if (activity != null) {
                    // A null id is passed as an empty string; the click below is reported even
                    // when no activity is found and nothing opens.
                    ImageDetailActivity.startDetailActivityByFeedId(activity, 22, hotSearchBean.hot_search_id ?: "", 17, null)
                }
                FeedEventReporter.reportFeedEntryClick(hotSearchBean.keyword, "hot_search", (childAdapterPosition + 1).toString())
            } else if (hotSearchBean.type == HotSearchBean.TYPE_MUSIC_FEED) {
                val activity = ActivityUtils.findActivity(v)
                if (activity != null) {
                    val musicBean = MusicBean()
                    // A null id opens the music feed with music id 0.
                    musicBean.musicId = hotSearchBean.hot_search_id?.toLong() ?: 0L
                    MusicFeedsActivity.start(activity, musicBean)
                }
                FeedEventReporter.reportMusicEntryClick(hotSearchBean.keyword, hotSearchBean.hot_search_id, "hot_search", (childAdapterPosition + 1).toString())
            }
        }
    }

    override fun getItemCount(): Int {
        return if (hotSearchList == null) 0 else hotSearchList!!.size
    }

    /**
     * Assumes the list is non-null, which holds whenever getItemCount reported rows.
     */
    override fun onBindViewHolder(holder: HotSearchViewHolder, position: Int) {
        val hotSearchBean = hotSearchList!![position]
        holder.textView.text = hotSearchBean.keyword
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotSearchAdapter.HotSearchViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.community_search_item_hot_search_item, parent, false)
        val hotSearchViewHolder = HotSearchViewHolder(view)
        // Set once per holder and kept across rebinds, because the handler resolves the position
        // itself.
        hotSearchViewHolder.itemView.setOnClickListener(itemClickListener)
        return hotSearchViewHolder
    }

    /**
     * Does not call notifyDataSetChanged, so rows on screen stay stale until the caller notifies.
     */
    fun setHotSearchList(hotSearchList: List<HotSearchBean>?) {
        this.hotSearchList = hotSearchList
    }

    fun setKeywordListener(keywordListener: SearchAdapter.OnSearchOperationListener?) {
        this.keywordListener = keywordListener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Stored before the super call so position lookups work as soon as the adapter is
        // attached.
        this.recyclerView = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleared so clicks arriving after detachment resolve to -1 and do nothing.
        this.recyclerView = null
    }

    class HotSearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView = itemView.findViewById(R.id.tv_text)
            private set
    }

}
