/*
 * Shows emoji pages in a ViewPager, with each page as a GridView whose KeyboardGridAdapter shows
 * one EmojiPageBean. Up to three detached page views are pooled and reused when pages are created
 * again. The first page's grid adapter is cached so that updateData can change that page's emoji
 * list in place and refresh it. updateSpanCount gives a new item height to the grids that are
 * currently attached.
 */
package community.emoji

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import androidx.core.util.Pools
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.renvozo.mtcommunity.R
import model.pair.EmojiPageBean

class EmojiPagerAdapter(private val pages: List<EmojiPageBean>?, screenHeight: Int, private val itemClickListener: AdapterView.OnItemClickListener) : PagerAdapter() {

    /**
     * A quarter of the screen height, used as the grid item height when the grid has not been
     * measured yet; for example, 800 gives 200.
     */
    private var spanCount = screenHeight / 4
    /**
     * Set only for page 0 and then reused, so updateData can notify the adapter that is really
     * showing the first page.
     */
    private var gridAdapter: KeyboardGridAdapter? = null


    /**
     * Pooled views are full GridViews, so the root of the inflated layout must be a GridView.
     */
    private val viewPool = Pools.SynchronizedPool<View>(3)

    override fun getCount(): Int {
        return pages?.size ?: 0
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        // Identity is enough because instantiateItem returns the page view itself as the key
        // object.
        return view === any
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = viewPool.acquire() ?: LayoutInflater.from(container.context).inflate(R.layout.community_item_publish_emoji_viewpager, container, false);
        val gridView = view as GridView
        gridView.onItemClickListener = itemClickListener
        // The non-null assertion holds because getCount returns 0 when pages is null, so no item
        // is created.
        val bean = pages!![position]
        if (position == 0) {
            if (gridAdapter == null) {
                gridAdapter = KeyboardGridAdapter(container.context, bean, spanCount)
            }
            gridView.adapter = gridAdapter
        } else {
            gridView.adapter = KeyboardGridAdapter(container.context, bean, spanCount)
        }
        container.addView(view)
        // The tag lets code that only holds the GridView, such as a click listener, find the page
        // data.
        gridView.tag = bean
        return gridView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
        if (obj is GridView) {
            viewPool.release(obj)
        }
    }

    /**
     * Only grids that are attached as pager children now are updated; pages created later pick up
     * the new spanCount from their constructor.
     */
    fun updateSpanCount(viewPager: ViewPager, screenHeight: Int) {
        spanCount = screenHeight / 4;
        for (i in 0 until viewPager.childCount) {
            val childAt = viewPager.getChildAt(i)
            if (childAt is GridView) {
                val ad = childAt.adapter
                if (ad is KeyboardGridAdapter) {
                    ad.setItemHeight(spanCount)
                }
            }
        }
    }

    /**
     * The new list replaces the first page's emojis in place, so that page's list must be mutable.
     * A null list skips the replace but still refreshes the adapter.
     */
    fun updateData(emojis: List<String>?) {
        if (emojis != null) {
            pages?.firstOrNull()?.emojis?.clear();
            pages?.firstOrNull()?.emojis?.addAll(emojis)
        }
        gridAdapter?.notifyDataSetChanged()

    }



}
