/*
 * Runs a bottom toolbar with like, comment-hint, comment-count and favorites controls for a detail
 * RecyclerView, and shows it only while exactly one item is visible and that item runs past the
 * list's bottom edge. attachScrollListener ties scrolling to updateVisibility, which reloads
 * counts and like state from the callback's FeedBean each time it shows the toolbar. Clicks and
 * like toggles go to the callback's ImageDetailLayout, which is looked up at each event.
 * setCommentCount, incrementFavorites and onLikeEvent change the display only while the toolbar is
 * visible; a hidden toolbar reloads from the bean when next shown.
 */
package detail.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtcommunity.widget.LikeView
import app.net.params.NumberFormatter
import clickutil.RapidActionGuard
import frame.GlideRequestsFactory
import display.DensityUtils

class DetailToolBar(
    private val recyclerView: RecyclerView,
    private val toolView: View,
    private val callback: ToolBarCallback
) : View.OnClickListener {

    /**
     * Supplies the layout that receives events and the bean the toolbar reads; both are read again
     * at each use and may be null.
     */
    interface ToolBarCallback {
        val detailLayout: ImageDetailLayout?
        val feedBean: FeedBean?
    }

    private var listenerAdded = false
    /**
     * Local favorites counter, set from the bean on each refresh and raised by incrementFavorites,
     * so increments after the last refresh live only here.
     */
    private var favoritesCount: Long = 0
    private val layoutManager: LinearLayoutManager
    private val likeView: LikeView
    private val singleSayView: TextView
    private val commentCountView: TextView
    private val favoritesView: TextView

    init {
        likeView = toolView.findViewById(R.id.like_view) as LikeView
        singleSayView = toolView.findViewById(R.id.tv_single_say_something) as TextView
        commentCountView = toolView.findViewById(R.id.comment_count) as TextView
        favoritesView = toolView.findViewById(R.id.tv_favorites) as TextView

        // 默认显示单图说点什么
        singleSayView.setOnClickListener(this)
        singleSayView.text = CommonConfigUtil.getCommentHint(R.string.publish_info_default_text)
        commentCountView.setOnClickListener(this)
        favoritesView.setOnClickListener(this)
        // Like results go to the detail layout: a tap reports the like change, a success reports
        // the follow change; nothing happens while the layout is null.
        likeView.setLikeToggleListener(object : LikeView.LikeToggleListener {
            override fun onLikeSuccess(liked: Boolean) {
                callback.detailLayout?.notifyFollowChanged(liked)
            }

            override fun onLikeClick(liked: Boolean) {
                callback.detailLayout?.notifyLikeChanged(liked)
            }
        })

        // 评论icon
        GlideRequestsFactory.with(commentCountView)
            .load(R.drawable.community_detail_icon_comment)
            .into(object : SimpleTarget<Drawable>() {
                // setCompoundDrawables needs explicit bounds, so the icon is sized to a 32dp
                // square and placed above the text.
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    resource.setBounds(0, 0, DensityUtils.dp2px(32f), DensityUtils.dp2px(32f))
                    commentCountView.setCompoundDrawables(null, resource, null, null)
                    commentCountView.compoundDrawablePadding = 0
                }

                // Removes the icon when Glide clears the load so the view stops drawing the
                // released drawable.
                override fun onLoadCleared(placeholder: Drawable?) {
                    super.onLoadCleared(placeholder)
                    commentCountView.setCompoundDrawables(null, null, null, null)
                }
            })

        // 收藏icon
        GlideRequestsFactory.with(favoritesView)
            .load(R.drawable.community_detail_icon_favorites)
            .into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    resource.setBounds(0, 0, DensityUtils.dp2px(32f), DensityUtils.dp2px(32f))
                    favoritesView.setCompoundDrawables(null, resource, null, null)
                    favoritesView.compoundDrawablePadding = 0
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    super.onLoadCleared(placeholder)
                    favoritesView.setCompoundDrawables(null, null, null, null)
                }
            })

        // The list must already have a LinearLayoutManager here; the cast throws otherwise,
        // including when none is set.
        layoutManager = recyclerView.layoutManager as LinearLayoutManager

        toolView.visibility = View.INVISIBLE
    }

    /**
     * Reloads like state and both counts from the callback's bean; with no bean it hides the
     * toolbar again, overriding the VISIBLE just set by updateVisibility.
     */
    private fun updateFromBean() {
        val bean = callback.feedBean

        if (bean == null) {
            toolView.visibility = View.INVISIBLE
            return
        }

        likeView.setInitData(bean)
        updateCommentCount(bean.comment_count)

        favoritesCount = bean.favorites_count
        updateFavoritesCount(favoritesCount)
    }

    /**
     * 仅有一个item可见且其底部超出列表底部时返回true
     */
    private val isBottomItemVisible: Boolean
        get() {
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            if (firstVisiblePosition == -1) {
                return false
            }
            val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
            if (lastVisiblePosition == -1) {
                return false
            }
            if (firstVisiblePosition != lastVisiblePosition) {
                return false
            }

            // A null holder for that position is treated as not visible.
            val item = recyclerView.findViewHolderForAdapterPosition(firstVisiblePosition)
                ?: return false

            // Positive only when the single item extends past the list, e.g. bottom 1200 in a
            // 1000px-high list gives 200 and true, while bottom 1000 gives 0 and false.
            return item.itemView.bottom - recyclerView.height > 0
        }

    private val isToolViewVisible: Boolean get() = toolView.visibility != View.INVISIBLE

    /**
     * A count above zero shows "label·count" on Chinese large screens and the formatted count
     * alone elsewhere; zero or less shows just the comment label.
     */
    private fun updateCommentCount(count: Long) {
        if (count > 0) {
            if (ImageDetailLayout.isChineseLargeScreen()) {
                val text = String.format(
                    "%s" + "\u00b7" + "%s",
                    BaseApplication.getApplication().resources.getString(R.string.account_comment),
                    NumberFormatter.formatCountWithPlus(count)
                )
                commentCountView.text = text
            } else {
                commentCountView.text = NumberFormatter.formatCountWithPlus(count)
            }
        } else {
            commentCountView.text = BaseApplication.getApplication().resources.getString(
                R.string.account_comment
            )
        }
    }

    /**
     * Same rules as updateCommentCount, with the favorites label.
     */
    private fun updateFavoritesCount(count: Long) {
        if (count > 0) {
            if (ImageDetailLayout.isChineseLargeScreen()) {
                val text = String.format(
                    "%s" + "\u00b7" + "%s",
                    BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites),
                    NumberFormatter.formatCountWithPlus(count)
                )
                favoritesView.text = text
            } else {
                favoritesView.text = NumberFormatter.formatCountWithPlus(count)
            }
        } else {
            favoritesView.text = BaseApplication.getApplication().resources.getString(
                R.string.meitu_community_favorites
            )
        }
    }

    fun attachScrollListener() {
        // The flag makes repeated calls register only one scroll listener.
        if (listenerAdded) return
        listenerAdded = true

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Every scroll callback re-checks visibility, and each check that shows the
                // toolbar also reloads data from the bean.
                updateVisibility()
            }
        })
    }

    fun setCommentCount(count: Long) {
        // While hidden the value is dropped; the next showing reads comment_count from the bean.
        if (isToolViewVisible) updateCommentCount(count)
    }

    fun incrementFavorites() {
        if (isToolViewVisible) {
            // Pre-increment, so 4 becomes 5 and 5 is displayed.
            updateFavoritesCount(++favoritesCount)
        }
    }

    fun updateVisibility() {
        if (isBottomItemVisible) {
            toolView.visibility = View.VISIBLE
            updateFromBean()
        } else {
            toolView.visibility = View.INVISIBLE
        }
    }

    override fun onClick(view: View) {
        // Taps that RapidActionGuard judges too rapid are dropped before dispatch.
        if (RapidActionGuard.isRapidTap()) return

        val id = view.id

        // With no detail layout every click is ignored; other view ids fall through.
        val layout = callback.detailLayout ?: return
        if (id == R.id.tv_single_say_something) {
            layout.onSingleSayClick()
        } else if (id == R.id.comment_count) {
            layout.onCommentClick()
        } else if (id == R.id.tv_favorites) {
            layout.onFavoriteClick()
        }
    }

    fun onLikeEvent(feedBean: FeedBean) {
        if (isToolViewVisible) {
            // A hidden toolbar gets like state from callback.feedBean when it is next shown.
            likeView.setInitData(feedBean)
        }
    }

}
