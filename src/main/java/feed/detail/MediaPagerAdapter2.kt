/*
 * Pages a feed's media list in a ViewPager, one FeedImageViewHolder per page. instantiateItem
 * reuses a holder from detachedHolders (filled by destroyItem) or creates one, binds it to the
 * feed, media item and user from setFeedData, and tracks it in activeHolders and, when allowDetach
 * is true, in retainedHolders. setFeedData doesn't notify the pager, and createHolder wires
 * listeners only when a holder is created, so both are meant to run before pages are built.
 * setPrimaryItem records the current page and calls the starting-page listener once.
 */
package feed.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.widget.ImageDetailLayout

/**
 * 图集大图 PagerAdapter2
 */
class MediaPagerAdapter2(ctx: Context, private val allowDetach: Boolean, private var showOverlay: Boolean,
                         private val allowZoom: Boolean = true, private var resumed: Boolean) : PagerAdapter() {

    /**
     * FeedImageViewHolder
     */
    var primaryHolder: FeedImageViewHolder? = null
        /**
         * Changed only by setPrimaryItem.
         */
        private set

    /**
     * listener
     */
    private var listener: PrimaryItemListener? = null

    /**
     * 点击事件按
     */
    private var longClickListener: View.OnLongClickListener? = null
    private var dragListener: TagDragLayout.OnTagClickListener? = null
    private var photoTapListener: uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener? = null
    private var photoScaleListener: uk.co.senab.photoview.PhotoViewAttacher.OnScaleChangeListener? = null

    private var detailListener: ImageDetailLayout.DetailLayoutListener? = null

    /**
     * user
     */
    private var user: UserBean? = null

    /**
     * 帖子数据
     */
    private var feed: FeedBean? = null

    /**
     * 图集的数据源
     */
    private var mediaList: List<FeedMedia>? = null

    /**
     * 点击的图集item按的位置
     */
    private var position: Int = 0

    /**
     * Set once the starting position first becomes primary and never reset here, so the callback
     * fires at most once per adapter.
     */
    private var primaryNotified = false
    private var showPosition = true
    /**
     * Exists only when allowDetach is true; every use goes through ?., so otherwise those calls do
     * nothing.
     */
    private var retainedHolders: ArrayList<FeedImageViewHolder>? = null
    private val activeHolders = ArrayList<FeedImageViewHolder>()
    /**
     * Pool of removed holders that keep their views and listeners and are rebound before reuse.
     */
    private val detachedHolders = ArrayList<FeedImageViewHolder>()

    init {
        if (allowDetach) {
            retainedHolders = ArrayList()
        }
    }

    /**
     * Moves the holder out of the active and retained lists into the pool; it isn't unbound here,
     * because instantiateItem rebinds it.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val holder = obj as FeedImageViewHolder
        container.removeView(holder.itemView)
        retainedHolders?.remove(holder)
        detachedHolders.add(holder)
        activeHolders.remove(holder)
    }

    /**
     * 绑定 holder
     *
     * @param feedImageViewHolder
     * @param position
     */
    fun bindHolder(feedImageViewHolder: FeedImageViewHolder, position: Int) {
        // A null mediaList binds a null media item; a non-null list must cover the position.
        feedImageViewHolder.bind(feed, mediaList?.get(position), user, showPosition, allowZoom, position)
    }

    /**
     * 创建多图片 feed holder
     *
     * @param container
     * @return
     */
    fun createHolder(container: ViewGroup): FeedImageViewHolder {
        // Inflated without attaching, since instantiateItem adds the view to the container itself.
        val itemView = LayoutInflater.from(container.context).inflate(R.layout.community_image_detail_item_multi_image_item, container, false)
        // allowDetach, showOverlay and resumed are passed at creation, so a pooled holder keeps
        // the resumed value it was created with.
        val holder = FeedImageViewHolder(itemView, allowDetach, showOverlay, resumed)
        holder.setMatrixChangeListener(photoTapListener)
        holder.setTagClickListener(dragListener)
        holder.setLongClickListener(longClickListener)
        holder.setViewTapListener(photoScaleListener)
        // The detail listener reaches only holders created after setDetailListener.
        detailListener?.apply {
            holder.setUseEffectListener(this)
        }
        return holder
    }

    override fun getCount(): Int {
        return mediaList?.size ?: 0
    }

    fun setFeedData(feedBean: FeedBean?, mediaList: List<FeedMedia>?, userBean: UserBean?, position: Int) {
        this.feed = feedBean
        this.mediaList = mediaList
        this.user = userBean
        this.position = position
    }

    fun setDetailListener(detailListener: ImageDetailLayout.DetailLayoutListener?) {
        this.detailListener = detailListener
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Takes the most recently destroyed holder first.
        val result = if (detachedHolders.isNotEmpty()) {
            detachedHolders.removeAt(detachedHolders.size - 1)
        } else {
            createHolder(container)
        }
        retainedHolders?.add(result)
        bindHolder(result, position)
        container.addView(result.itemView)
        activeHolders.add(result)
        return result
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // A page belongs to a holder only if it is that holder's exact item view.
        return view == (obj as FeedImageViewHolder).itemView
    }

    fun setDragListener(listener: TagDragLayout.OnTagClickListener) {
        dragListener = listener
    }

    /**
     * Hides the tip on pages now showing; resumed = false affects only holders created afterwards.
     */
    fun onPause() {
        resumed = false
        activeHolders.forEach {
            it.hideBeautyTeamTip()
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        val primaryHolder = primaryHolder
        // The pager calls this repeatedly for the same page; returning early keeps applyZoomable
        // from running on each call.
        if (primaryHolder === obj) {
            return
        }
        primaryHolder?.attacher?.applyZoomable()
        this.primaryHolder = obj as FeedImageViewHolder
        if (!primaryNotified) {
            // E.g. with a starting position of 2, page 0 becoming primary doesn't notify, the
            // first time page 2 does it notifies, and returning to page 2 later doesn't.
            if (position == this.position) {
                primaryNotified = true
                listener?.onPrimaryItemSelected(this.primaryHolder)
            }
        }
    }

    /**
     * 初始位置的 item 首次成为主 item 时回调
     */
    interface PrimaryItemListener {
        fun onPrimaryItemSelected(holder: FeedImageViewHolder?)
    }
}
