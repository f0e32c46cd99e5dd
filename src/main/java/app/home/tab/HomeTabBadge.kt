/*
 * Switches a home tab's label between a heart icon, a return label and an index label as the feed
 * scrolls, and fades the tab out before applying the chosen look. updateVisibility maps scroll
 * offset, feed selection and attach state to one of three modes. selectStrategy then picks one
 * Strategy per mode. EventBus handlers feed in scroll, load-more and unread changes once the
 * instance is registered. The expand flag and unread count live in the companion, so every
 * instance shares them.
 */
package app.home.tab

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.abtest.AdConfig
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.event.HomeTopExpandChangedEvent
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo
import com.renvozo.library.uxkit.widget.UnreadTextView
import com.renvozo.mtcommunity.R
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 首页导航标签
 */
class HomeTabBadge(private val container: View, private val textView: TextView) {

    /**
     * Each strategy sets the tab's text and drawables in onShow, and shows or hides the unread
     * badge in onHide.
     */
    interface Strategy {
        fun onShow(text: TextView, iconView: View?, unreadView: UnreadTextView?)
        fun onHide()
    }

    /**
     * Badge calls use safe calls, so they do nothing while this is null.
     */
    private var unreadView: UnreadTextView? = null
    /**
     * Strategy for the current mode. It is read when the fade ends, so a newer mode chosen during
     * the fade wins.
     */
    private var strategy: Strategy? = null
    private var heartStrategy: Strategy? = null // 红心
    private var returnStrategy: Strategy? = null
    private var indexStrategy: Strategy? = null


    private var scrollOffset = 0
    private var attached = false
    private var pending = false
    /**
     * Last applied mode. A new fade starts only when updateVisibility computes a different one.
     */
    private var mode: Int =
        MODE_NONE
    /**
     * The first FeedLoadMoreEvent sets this, and this class never clears it. From then on, each
     * fade end also calls onHide.
     */
    private var hasLoadMore = false

    companion object {
        private const val MODE_NONE = 0
        private const val MODE_VISIBLE = 1
        private const val MODE_HIDDEN = 2

        private const val ANIM_DURATION = 300

        private var isExpand = false

        private var unreadCount = 12

        val isEnabled: Boolean
            get() = true

        fun getExpand(): Boolean {
            return isExpand
        }

        fun setExpand(expand: Boolean) {
            isExpand = expand
        }

        fun getUnreadCount(): Int {
            return unreadCount
        }

        fun setUnreadCount(unreadCount: Int) {
            Companion.unreadCount = unreadCount
        }

        /**
         * Non-positive counts become 12, and a count equal to the stored one posts nothing. For
         * example, 0 with 12 stored returns early, while 5 stores 5 and posts UnreadNumEvent.
         */
        fun updateUnreadCount(unreadCount: Int) {
            var count = unreadCount
            if (count <= 0) {
                count = 12
            }
            if (getUnreadCount() == count) {
                return
            }
            if (isEnabled) {
                setUnreadCount(count)
                EventBus.getDefault().post(UnreadNumEvent())
            }
        }

        /**
         * Returns the adapter position of the layout manager's child at index 0. A null view, a
         * null layout manager or no children all return 0, the same as a real item at position 0.
         */
        fun getFirstVisiblePosition(recyclerView: RecyclerView?): Int {
            var position = 0
            if (recyclerView != null) {
                val layoutManager = recyclerView.layoutManager
                val childCount =
                    layoutManager?.childCount
                if (layoutManager != null) {
                    val child = layoutManager.getChildAt(0)
                    if (child != null && (childCount == null || childCount != 0)) {
                        position = layoutManager.getPosition(child)
                    }
                }
            }
            return position
        }
    }

    /**
     * A positive offset or a selected feed gives MODE_NONE, otherwise MODE_VISIBLE. Not attached,
     * or pending with the feed unselected, forces MODE_HIDDEN. Example: attached, not pending,
     * offset 0 and feed unselected give MODE_VISIBLE.
     */
    fun updateVisibility(feedSelected: Boolean) {
        var nextMode: Int
        nextMode = if (scrollOffset > 0) {
            MODE_NONE
        } else {
            if (feedSelected) {
                MODE_NONE
            } else {
                MODE_VISIBLE
            }
        }
        if (!attached) {
            nextMode = MODE_HIDDEN
        } else if (pending && !feedSelected) {
            nextMode = MODE_HIDDEN
        }
        // An unchanged mode skips the fade, so repeated scroll events do not restart it.
        if (nextMode != mode) {
            mode = nextMode
            strategy = selectStrategy()
            // With fillAfter false, the container returns to full opacity after the 300 ms fade,
            // just as the new look is applied.
            val anim = AlphaAnimation(1f, 0f).apply {
                duration = ANIM_DURATION.toLong()
                fillAfter = false
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        strategy?.onShow(textView, null, unreadView)
                        if (hasLoadMore) {
                            strategy?.onHide()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
            container.startAnimation(anim)
        }
    }

    private fun initHeartStrategy() {
        heartStrategy = HeartStrategy()
    }

    private fun initStrategy() {
        returnStrategy = when (AdConfig.getTabStyle()) {
            1 -> ReturnStrategy()
            2 -> ShowStrategy()
            else -> IndexStrategy()
        }
    }

    /**
     * Builds all three strategies on first use. A short side under 1080 px gets heart plus index.
     * Otherwise tab style 1 gives ReturnStrategy, 2 gives ShowStrategy and any other value gives
     * IndexStrategy. NONE maps to heart, VISIBLE to the return slot and HIDDEN to index.
     */
    private fun selectStrategy(): Strategy? {
        if (heartStrategy == null || returnStrategy == null) {
            if (ScreenInfo.getInstance().shortSide < 1080) {
                heartStrategy = HeartStrategy()
                returnStrategy = IndexStrategy()
            } else {
                initHeartStrategy()
                initStrategy()
            }
            indexStrategy = IndexStrategy()
        }
        when (mode) {
            MODE_NONE -> return heartStrategy
            MODE_VISIBLE -> return returnStrategy
            else -> return indexStrategy
        }
    }


    private fun hideBadge() {
        setExpand(false)
        unreadView?.visibility = View.GONE
    }

    /**
     * Reads the shared companion count, so every badge shows the same number.
     */
    private fun showBadge() {
        setExpand(true)
        unreadView?.setUnreadNum(unreadCount)
        unreadView?.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnreadNumChanged(event: UnreadNumEvent) {
        if (unreadView != null && unreadView?.visibility == View.VISIBLE) {
            unreadView?.setUnreadNum(unreadCount)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHomePageTabSelected(event: HomePageTabEvent) {
        throw NullPointerException()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedLoadMoreEvent(event: FeedLoadMoreEvent) {
        // In MODE_NONE the badge updates at once. In other modes the update waits for the next
        // fade end.
        hasLoadMore = true
        if (mode == MODE_NONE) {
            strategy?.onHide()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScrollChanged(scrollEvent: ScrollEvent) {
        scrollOffset = scrollEvent.offset
        // FeedEventReporter.enabled is passed as the feed-selected flag, so while it is true the
        // mode is never MODE_VISIBLE.
        updateVisibility(FeedEventReporter.enabled)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHomeTopExpandChangedEvent(event: HomeTopExpandChangedEvent) {
        throw NullPointerException()
    }

    class HomePageTabEvent
    class UnreadNumEvent
    class ScrollEvent(val offset: Int)
    class FeedLoadMoreEvent

    inner class ShowStrategy : Strategy {
        override fun onShow(text: TextView, iconView: View?, unreadView: UnreadTextView?) {
        }

        override fun onHide() {
            showBadge()
        }
    }

    private inner class HeartStrategy : Strategy {
        override fun onShow(text: TextView, iconView: View?, unreadView: UnreadTextView?) {
            text.text = ""
            val bean = text.context
                .resources.getDrawable(R.drawable.community_tab_home_icon_heart).apply {
                setBounds(0, 0, minimumWidth, minimumHeight)
            }
            text.setCompoundDrawables(bean, null, null, null)
        }

        override fun onHide() {
            setExpand(true)
            showBadge()
        }
    }

    private inner class ReturnStrategy : Strategy {
        override fun onShow(text: TextView, iconView: View?, unreadView: UnreadTextView?) {
            hideBadge()
            text.text = "^" + text.context.getString(R.string.btn_return)
            text.setCompoundDrawables(null, null, null, null)
        }

        override fun onHide() {
            setExpand(false)
            unreadView?.visibility = View.GONE
        }
    }

    private inner class IndexStrategy : Strategy {
        override fun onShow(text: TextView, iconView: View?, unreadView: UnreadTextView?) {
            hideBadge()
            text.text = text.context.getString(R.string.meitu_app__community_index)
            text.setCompoundDrawables(null, null, null, null)
        }

        override fun onHide() {
            setExpand(false)
            unreadView?.visibility = View.GONE
        }
    }
}
