/*
 * Drives an emoji keyboard that binds views found under a given parent: a pager of emoji grids,
 * five category tabs, dividers, an indicator and a delete button. Tab clicks restyle the strip and
 * jump the pager to the tab's page, and page swipes restyle the matching tab. Both paths go
 * through selectTab, which ignores a tab that is already selected. Tapping an emoji moves it to
 * the front of a recent list, capped at 28, that fills page 0. The list is loaded from and saved
 * to preferences as comma-joined text. setupPanel must run before the pager has an adapter or
 * data.
 */
package community.emoji

import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.widget.keyboard.EmojiKeyboardPager
import com.renvozo.mtcommunity.widget.keyboard.EmojiPagerIndicator
import app.prefs.PreferenceUtils
import model.pair.EmojiPageBean
import java.util.LinkedList

class EmojiKeyboardPanel : View.OnClickListener {

    private val emojiPager: EmojiKeyboardPager
    private val llCategory: View
    private val tvCategoryHistory: ImageView
    private val tvCategoryFace: ImageView
    private val tvCategorySymbol: ImageView
    private val tvCategoryLife: ImageView
    private val tvCategoryOther: ImageView
    private val llEmojiIndicator: EmojiPagerIndicator
    private val emojiDelete: View

    private val categoryDivider1: View
    private val categoryDivider2: View
    private val categoryDivider3: View
    private val categoryDivider4: View

    /**
     * Holds the full height passed to setupPanel, not the pager height, which is that value minus
     * bottomBarHeight.
     */
    private var panelHeight: Int = 0

    private var emojiPagerAdapter: EmojiPagerAdapter? = null

    private var onEmojiItemClickListener: OnEmojiItemClickListener? = null

    /**
     * Most recent first, with no duplicates, because a tapped emoji is removed before it is put
     * back at the front.
     */
    private val recentEmojis = LinkedList<String>()

    private var pageset: EmojiPageBean? = null

    /**
     * Set when a tap happens while page 0 is showing, so the grid being tapped is not reordered.
     * The refresh is then done on the next page change away from page 0.
     */
    private var refreshAdapterWhenPageOneSelected: Boolean = false

    constructor(parent: View) {

        emojiPager = parent.findViewById(R.id.vp_emoji_keyboard)
        tvCategoryHistory = parent.findViewById(R.id.community_emoji_category_history)
        tvCategoryFace = parent.findViewById(R.id.community_emoji_category_face)
        tvCategorySymbol = parent.findViewById(R.id.community_emoji_category_symbol)
        tvCategoryLife = parent.findViewById(R.id.community_emoji_category_life)
        tvCategoryOther = parent.findViewById(R.id.community_emoji_category_other)
        llEmojiIndicator = parent.findViewById(R.id.ll_emoji_indicator)
        categoryDivider1 = parent.findViewById(R.id.community_emoji_category_divider1)
        categoryDivider2 = parent.findViewById(R.id.community_emoji_category_divider2)
        categoryDivider3 = parent.findViewById(R.id.community_emoji_category_divider3)
        categoryDivider4 = parent.findViewById(R.id.community_emoji_category_divider4)
        llCategory = parent.findViewById(R.id.rv_emoji_category)
        emojiDelete = parent.findViewById(R.id.community_emoji_delete)

        tvCategoryLife.setOnClickListener(this)
        tvCategoryHistory.setOnClickListener(this)
        tvCategoryFace.setOnClickListener(this)
        tvCategorySymbol.setOnClickListener(this)
        tvCategoryOther.setOnClickListener(this)

        emojiDelete.setOnClickListener {
            onEmojiItemClickListener?.onDeleteClick()
        }
    }

    /**
     * Returns -1 and changes nothing when v is already selected. Otherwise the tabs on each side
     * of v get rounded left/right backgrounds, the others get a flat colour, and the dividers
     * beside v are hidden. Divider k lies between tab k-1 and tab k: selecting index 2 hides
     * dividers 2 and 3. The return value is the tab index 0..4.
     */
    private fun selectTab(v: View): Int {

        var index = 0

        if (v.isSelected) {
            return -1
        }

        when (v) {
            tvCategoryHistory -> {
                index = 0
                tvCategoryFace.setBackgroundResource(R.drawable.community_bg_emoji_category_selected_right)
                tvCategorySymbol.setBackgroundResource(R.color.color_f6f6f6)
                tvCategoryLife.setBackgroundResource(R.color.color_f6f6f6)
                tvCategoryOther.setBackgroundResource(R.color.color_f6f6f6)

                hideViews(categoryDivider1)
                showViews(categoryDivider2, categoryDivider3, categoryDivider4)
            }

            tvCategoryFace -> {
                index = 1
                tvCategoryHistory
                        .setBackgroundResource(R.drawable.community_bg_emoji_category_selected_left)
                tvCategorySymbol
                        .setBackgroundResource(R.drawable.community_bg_emoji_category_selected_right)
                tvCategoryLife.setBackgroundResource(R.color.color_f6f6f6)
                tvCategoryOther.setBackgroundResource(R.color.color_f6f6f6)

                hideViews(categoryDivider1, categoryDivider2)
                showViews(categoryDivider3, categoryDivider4)
            }

            tvCategorySymbol -> {
                index = 2
                tvCategoryHistory.setBackgroundResource(R.color.color_f6f6f6)
                tvCategoryFace.setBackgroundResource(R.drawable.community_bg_emoji_category_selected_left)
                tvCategoryLife.setBackgroundResource(R.drawable.community_bg_emoji_category_selected_right)
                tvCategoryOther.setBackgroundResource(R.color.color_f6f6f6)

                hideViews(categoryDivider2, categoryDivider3)
                showViews(categoryDivider1, categoryDivider4)
            }

            tvCategoryLife -> {
                index = 3
                tvCategoryHistory.setBackgroundResource(R.color.color_f6f6f6)
                tvCategoryFace.setBackgroundResource(R.color.color_f6f6f6)
                tvCategorySymbol.setBackgroundResource(R.drawable.community_bg_emoji_category_selected_left)
                tvCategoryOther.setBackgroundResource(R.drawable.community_bg_emoji_category_selected_right)

                hideViews(categoryDivider3, categoryDivider4)
                showViews(categoryDivider1, categoryDivider2)
            }

            tvCategoryOther -> {
                index = 4
                tvCategoryHistory.setBackgroundResource(R.color.color_f6f6f6)
                tvCategoryFace.setBackgroundResource(R.color.color_f6f6f6)
                tvCategorySymbol.setBackgroundResource(R.color.color_f6f6f6)
                tvCategoryLife.setBackgroundResource(R.drawable.community_bg_emoji_category_selected_left)

                hideViews(categoryDivider4)
                showViews(categoryDivider1, categoryDivider2, categoryDivider3)
            }
        }

        // The delete button sits to the right of the last tab, so it takes the rounded neighbour
        // background only when index 4 is selected.
        if (index == 4) {
            emojiDelete.setBackgroundResource(R.drawable.community_bg_emoji_delete)
        } else {
            emojiDelete.setBackgroundResource(R.color.color_E8E8E8)
        }

        tvCategoryHistory.isSelected = tvCategoryHistory === v
        tvCategoryFace.isSelected = tvCategoryFace === v
        tvCategorySymbol.isSelected = tvCategorySymbol === v
        tvCategoryLife.isSelected = tvCategoryLife === v
        tvCategoryOther.isSelected = tvCategoryOther === v

        v.setBackgroundColor(Color.TRANSPARENT)
        return index
    }

    /**
     * Any index outside 0..4 maps to the history tab.
     */
    private fun getTabView(index: Int): View {
        return when (index) {
            0 -> tvCategoryHistory
            1 -> tvCategoryFace
            2 -> tvCategorySymbol
            3 -> tvCategoryLife
            4 -> tvCategoryOther
            else -> tvCategoryHistory
        }
    }

    private fun hideViews(vararg views: View) {
        views.forEach { view ->
            view.visibility = View.INVISIBLE
        }
    }

    private fun showViews(vararg views: View) {
        views.forEach { view ->
            view.visibility = View.VISIBLE
        }
    }

    /**
     * The second element of the tab's pair is used as a pager position. The jump skips smooth
     * scrolling, and it is skipped when the pager is already there or when pageset has no pair at
     * that index.
     */
    private fun selectPage(index: Int) {
        pageset?.pairs?.getOrNull(index)?.second?.let { page ->
            if (page != emojiPager.currentItem) {
                emojiPager.setCurrentItem(page, false)
            }
        }
    }

    override fun onClick(v: View) {
        val index = selectTab(v)
        if (index >= 0) {
            selectPage(index)
        }
    }

    fun isShown(): Boolean {
        return emojiPager.visibility == View.VISIBLE
    }

    /**
     * Joins the list with commas and deletes the trailing one, so ["a","b"] is stored as "a,b". An
     * empty list writes nothing and leaves the stored value as it was.
     */
    fun saveRecentEmojis() {
        if (recentEmojis.isNotEmpty()) {
            val sb = StringBuilder()
            for (emoji in recentEmojis) {
                sb.append(emoji).append(",")
            }
            sb.deleteCharAt(sb.length - 1)
            val recentEmojiStr = sb.toString()
            PreferenceUtils.putString2(BaseApplication.getBaseApplication(),
                    "community_recently_emoji", recentEmojiStr)
        }
    }

    /**
     * INVISIBLE keeps the views' layout space. On show, the indicator appears only when the first
     * element of the current page's tab pair is above 1. On hide, it is always hidden.
     */
    fun setPanelVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.INVISIBLE
        emojiPager.visibility = visibility
        llCategory.visibility = visibility

        if (visible) {
            pageset?.pages?.let { pages ->
                val pageIndex = emojiPager.currentItem
                if (pageIndex in 0 until pages.size) {
                    val pageBean = pages[pageIndex]
                    val tabIndex = pageBean.tabIndex
                    var pageCount = 0
                    pageset?.pairs?.getOrNull(tabIndex)?.let { pair ->
                        pageCount = pair.first
                    }
                    if (pageCount > 1) {
                        llEmojiIndicator.visibility = visibility
                    }
                }
            }
        } else {
            llEmojiIndicator.visibility = visibility
        }
    }


    /**
     * The first call builds the page set, recent list, adapter and page listener. Later calls only
     * rebuild the grid span count when the height has changed. Example: height 900 with
     * bottomBarHeight 150 sets the pager to 750 and stores 900.
     */
    fun setupPanel(height: Int) {

        val panelHeight = height - bottomBarHeight

        emojiPager.layoutParams.height = panelHeight
        emojiPager.requestLayout()

        if (emojiPagerAdapter == null) {

            pageset = EmojiPageBean()

            val recentEmojiStr = PreferenceUtils.getString(BaseApplication.getBaseApplication(),
                    "community_recently_emoji")
            if (!TextUtils.isEmpty(recentEmojiStr)) {
                // dropLastWhile removes trailing empty pieces, so "a,b," yields [a, b]. The recent
                // list becomes page 0's emojis, and page 0 is left empty when nothing is stored.
                recentEmojiStr?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }
                        ?.toTypedArray()?.let {
                            recentEmojis.addAll(listOf(*it))
                        }
                pageset?.pages?.getOrNull(0)?.emojis = ArrayList(recentEmojis)
            } else {
                pageset?.pages?.getOrNull(0)?.emojis = arrayListOf()
            }

            emojiPagerAdapter = EmojiPagerAdapter(pageset?.pages,
                    panelHeight) { parent, _, position, _ ->

                onEmojiItemClickListener?.let { listener ->
                    val tag = parent.tag

                    // The parent grid's tag must be an EmojiPageBean, and position indexes its
                    // emojis. Clicks are ignored when no listener is set or the tag is null.
                    if (tag != null) {
                        val emojiList = (tag as EmojiPageBean).emojis
                        val selectedEmoji = emojiList?.get(position)

                        if (selectedEmoji != null) {
                            listener.onEmojiClick(selectedEmoji)

                            //最近使用的表情逻辑
                            recentEmojis.remove(selectedEmoji)
                            recentEmojis.add(0, selectedEmoji)
                        }
                        // At most one emoji is added per tap, so dropping the last one keeps the
                        // list at 28 once it is full.
                        if (recentEmojis.size > 28) {
                            recentEmojis.removeAt(recentEmojis.size - 1)
                        }
                        // Other pages get the refresh at once. On page 0 the refresh is deferred
                        // through the flag.
                        if (emojiPager.currentItem != 0) {
                            emojiPagerAdapter?.updateData(recentEmojis)
                        } else {
                            refreshAdapterWhenPageOneSelected = true
                        }
                    }
                }
            }

            emojiPager.adapter = emojiPagerAdapter

            emojiPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                override fun onPageSelected(position: Int) {

                    pageset?.pages?.getOrNull(position)?.let { emojiPage ->
                        val tabIndex = emojiPage.tabIndex
                        // Keeps the tab strip in step with swipes. selectTab returns -1 when the
                        // page stays within the same tab, so the strip is not restyled for
                        // nothing.
                        selectTab(getTabView(tabIndex))
                        val tabPos = pageset?.pairs?.getOrNull(tabIndex)?.first ?: 0
                        llEmojiIndicator.setCurrentPage(tabPos, emojiPage.pageCount)

                        // Applies a refresh deferred by a tap on page 0 once any other page is
                        // selected.
                        if (refreshAdapterWhenPageOneSelected && position != 0) {
                            refreshAdapterWhenPageOneSelected = false
                            emojiPagerAdapter?.updateData(recentEmojis)//刷新数据，显示最近表情
                        }
                    }

                }

                override fun onPageScrollStateChanged(state: Int) {}
            })

            // The listener is added before this call, so moving from page 0 to 1 runs
            // onPageSelected. This highlights that page's tab and opens the keyboard past the
            // recent page.
            emojiPager.currentItem = 1
            this.panelHeight = height
        } else {
            if (height != this.panelHeight) {
                this.panelHeight = height
                // Here panelHeight is the local pager height, not the stored full height.
                emojiPagerAdapter?.updateSpanCount(emojiPager, panelHeight)
            }
        }
    }

    fun setOnEmojiItemClickListener(onEmojiItemClickLister: OnEmojiItemClickListener) {
        this.onEmojiItemClickListener = onEmojiItemClickLister
    }

    /**
     * Refreshes only while page 0 or 1 is current.
     */
    fun refreshRecentEmojis() {
        if (emojiPager.currentItem == 0 || emojiPager.currentItem == 1) {
            emojiPagerAdapter?.updateData(recentEmojis)
        }
    }

    fun getPanelHeight(): Int {
        return panelHeight
    }

    interface OnEmojiItemClickListener {

        fun onEmojiClick(content: String)

        fun onDeleteClick()
    }

    companion object {
        /**
         * The three dimensions are summed in pixels and then truncated once when the class loads.
         * Example: 48.5 + 10.2 + 8.6 gives 67.
         */
        private val bottomBarHeight: Int

        init {
            val resources = BaseApplication.getApplication().resources
            bottomBarHeight = (resources.getDimension(R.dimen.meitu_community_publish_bottom_bar_height)
                    + resources.getDimension(R.dimen.meitu_community_publish_emoji_indicator_height)
                    + resources.getDimension(R.dimen.meitu_community_publish_emoji_indicator_margin_bottom)).toInt()
        }
    }

}
