/*
 * Presents a friends-message list in two phases: pages of the friend timeline fetched by cursor,
 * then pages of recommended users once the first timeline page has arrived. `hasLoaded`, `page`
 * and `refreshing` are shared between the public methods and both callbacks, and decide which
 * request `loadMore` sends. Results reach the view only through `mainHandler` posts. When loading
 * fails, `showLoadError` rebuilds the list from messages stored in `CommunityDatabase`. The
 * presenter is subscribed to `EventBus` between the view lifecycle's `ON_CREATE` and `ON_DESTROY`,
 * and keeps recommended users' follow states in step with `FeedEvent`s.
 */
package com.renvozo.mtcommunity.homepager.message.friendsmessage

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.async.BackgroundExecutor
import app.database.CommunityDatabase
import app.network.ApiUrls
import api.requests.UserApi
import com.renvozo.grace.http.HttpRequest2
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FriendMessageBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import community.message.FriendMessageItem
import friendsmessage.FriendsMessageView
import friendsmessage.MessagePresenter
import app.ads.download.FollowStateMapper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FriendsMessagePresenter(mView: FriendsMessageView) : MessagePresenter, LifecycleObserver {
    private val view: FriendsMessageView = mView
    private val timelineApi = FriendTimelineApi()
    private val recommendApi = UserApi()

    /**
     * True from `refresh()` until the next timeline page result clears it; it is handed to the
     * view so results and failures can be tied to a refresh.
     */
    @Volatile
    private var refreshing = false
    @Volatile
    private var page = 1
    /**
     * Makes `loadMore` choose between paging recommendations (true) and continuing the timeline
     * (false).
     */
    @Volatile
    private var hasLoaded = false
    /**
     * Set once any recommendation page has arrived; a later timeline failure then sets
     * `hasLoaded`, so `loadMore` stays on recommendations.
     */
    private var recommendLoaded = false
    private val recommendCallback = RecommendCallback()
    private val messageCallback = MessageCallback()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Registering here is what makes `onCreate` and `onDestroy` follow the view's lifecycle.
     */
    init {
        view.getViewLifecycle().addObserver(this)
    }

    /**
     * Gives the index just after the shared `recommendTitle` item, e.g. title at 5 gives 6. An
     * absent title gives `indexOf` -1 and so 0; the result is -1 only when the view has no list.
     */
    override val recommendOffset: Int
        get() = view.getMessages()?.let {
            it.indexOf(recommendTitle) + 1
        } ?: -1

    /**
     * Runs on `BackgroundExecutor` and deletes expired rows before querying. If any entry's user,
     * feed user, comment user or follow users can't be restored, the whole fallback aborts with
     * `onLoadFailed`.
     */
    override fun showLoadError() {
        BackgroundExecutor.execute {
            CommunityDatabase.getInstance().deleteExpiredFriendMessages()
            var list = CommunityDatabase.getInstance().queryRecentFriendMessages()
            if (list.isNullOrEmpty()) {
                mainHandler.post {
                    view.onLoadFailed(null, true, refreshing)
                }
                return@execute
            }
            // Resets `page` to 1 and sets `hasLoaded` so that the next `loadMore` requests the
            // first recommendation page.
            page = 1
            hasLoaded = true
            val items = ArrayList<FriendMessageItem>()

            for (bean in list) {
                if (bean.user == null) {
                    bean.user = bean.getUser()
                    if (bean.user == null) {
                        mainHandler.post {
                            view.onLoadFailed(null, true, refreshing)
                        }
                        return@execute
                    }
                }

                // Types 2 and 4 need every feed's user, type 3 a comment with a user, and type 1
                // the follow users. Beans of any other type are left out of `items`.
                when (bean.type) {
                    2, 4 -> {
                        bean.feeds = bean.getFeeds()
                        bean.feeds?.forEach {
                            it.user = it.getUser()
                            if (it.user == null) {
                                mainHandler.post {
                                    view.onLoadFailed(null, true, refreshing)
                                }
                                return@execute
                            }
                        }
                        items.add(FriendMessageItem(bean))
                    }

                    3 -> {
                        // An already attached comment is taken as is, without checking its user.
                        if (bean.comment == null) {
                            bean.comment = bean.getComment()
                            bean.comment?.user = bean.comment?.getUser()
                            if (bean.comment?.user == null) {
                                mainHandler.post {
                                    view.onLoadFailed(null, true, refreshing)
                                }
                                return@execute
                            }
                        }
                        items.add(FriendMessageItem(bean))
                    }

                    1 -> {
                        if (bean.followUsers == null) {
                            bean.followUsers = bean.getFollowUsers()
                            if (bean.followUsers == null) {
                                mainHandler.post {
                                    view.onLoadFailed(null, true, refreshing)
                                }
                                return@execute
                            }
                        }
                        items.add(FriendMessageItem(bean))
                    }
                }

            }

            mainHandler.post {
                view.showMessages(items, true, false)
            }
        }
    }

    /**
     * After the first timeline page, `loadMore` requests recommendations at the current `page`;
     * otherwise it continues the timeline from the callback's `nextCursor`.
     */
    override fun loadMore() {
        refreshing = false
        if (hasLoaded) {
            recommendApi.loadRecommends(AccountLoginHelper.getCurrentUid(), "20", 0.0, 0.0, 7, page,
                    recommendCallback)
        } else {
            timelineApi.loadTimeline(messageCallback.nextCursor, messageCallback)
        }
    }

    /**
     * Asks for the first recommendation page for the given user id and passes a non-null list to
     * the view under that same id.
     */
    override fun updateFollowState(recommendedUserId: Long) {
        recommendApi.loadRecommendsFirstPage(recommendedUserId, "1", 0.0, 0.0, 10, object: PagerResponseCallback<RecommendUserBean>() {
            override fun onPageResult(list: List<RecommendUserBean>?, hasNext: Boolean, isFirstPage: Boolean, isEmpty: Boolean) {
                super.onPageResult(list, hasNext, isFirstPage, isEmpty)
                if (list != null)
                    view.showRecommendUsers(recommendedUserId, list)
            }
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        EventBus.getDefault().register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedEvent?) {
        // Only events that carry a `followBean` matter here.
        if (event == null || event.followBean == null) return
        val followBean = event.followBean!!
        val list = view.getMessages() ?: return
        var changed = false

        // Updates every recommended user whose uid matches `other_uid`, and calls
        // `notifyDataChanged` once, only if a status actually changed.
        if (list.isNotEmpty()) {
            list.forEach {
                if (it.recommendUser != null && followBean.other_uid == it.recommendUser!!.uid) {
                    val status = FollowStateMapper.toFriendshipStatus(followBean.need_show_state)
                    if (status != it.recommendUser!!.friendship_status) {
                        changed = true
                        it.recommendUser!!.friendship_status = status
                    }
                }
            }
            if (changed) {
                view.notifyDataChanged()
            }
        }
    }

    /**
     * Clears `hasLoaded` so that paging goes back to the timeline; the null cursor asks for its
     * first page. The paging state of both callbacks is then reset.
     */
    override fun refresh() {
        refreshing = true
        hasLoaded = false
        timelineApi.loadTimeline(null, messageCallback)
        messageCallback.resetPaging(true)
        recommendCallback.resetPaging(true)
    }

    /**
     * Copies the ids the list items rely on (moment id, uids, current uid) into each bean before
     * wrapping it.
     */
    private inner class MessageCallback : PagerResponseCallback<FriendMessageBean>() {
        override fun onPageResult(list: List<FriendMessageBean>, hasNext: Boolean, isFirstPage: Boolean, isEmpty: Boolean) {
            val currentUid = AccountLoginHelper.getCurrentUid()
            val items = ArrayList<FriendMessageItem>(list.size)
            for (it in list) {
                it.comment?.let { comment ->
                    comment.momentId = it.momentId
                    comment.uid = comment.user.uid
                }

                it.user?.let { user ->
                    it.uid = user.uid
                }

                it.followUsers?.forEach { followUser ->
                    followUser.momentId = it.momentId
                    followUser.key = it.momentId + followUser.uid
                }

                it.currentUid = currentUid

                items.add(FriendMessageItem(it))
            }
            // The snapshot keeps the value for the posted runnable, because `refreshing` is
            // cleared below before that runnable runs.
            val refreshingSnapShot = refreshing
            mainHandler.post {
                view.showMessages(items, refreshingSnapShot, true)
                // Only the first timeline page starts the first recommendation page, which
                // `RecommendCallback` sees as `page` 1.
                if (isFirstPage) {
                    hasLoaded = true
                    page = 1
                    recommendApi.loadRecommends(AccountLoginHelper.getCurrentUid(), "20", 0.0, 0.0, 7, 1, recommendCallback)
                }
            }
            refreshing = false
            // After a first page, `loadMore` switches to recommendations; after any later page, it
            // keeps paging the timeline.
            hasLoaded = isFirstPage

            // Stores the raw beans together with `hasNext`; `showLoadError` reads them back from
            // here.
            CommunityDatabase.getInstance().saveFriendMessages(list, hasNext)

        }

        override fun handleResponseFailure(response: ResponseBean?) {
            super.handleResponseFailure(response)
            // When recommendations are already listed, a timeline failure moves paging over to
            // them instead of retrying the timeline.
            if (recommendLoaded) {
                hasLoaded = true
            }
            mainHandler.post {
                view.onLoadFailed(response?.msg, false, refreshing)
            }
        }
    }

    /**
     * Builds one batch of recommended users. The first page is preceded by the header and, when
     * the view is empty, by the placeholder.
     */
    private inner class RecommendCallback : PagerResponseCallback<RecommendUserBean>() {

        override fun onPageResult(list: List<RecommendUserBean>, hasNext: Boolean, isFirstPage: Boolean, isEmpty: Boolean) {
            val items = ArrayList<FriendMessageItem>(list.size)
            if (page == 1) {
                if (view.isEmpty()) {
                    items.add(emptyPlaceholder)
                }
                items.add(recommendTitle)
            }
            // Incremented under the presenter's lock so the next `loadMore` asks for the following
            // page. For example, a page-1 result gives header plus users and leaves `page` at 2.
            synchronized(this@FriendsMessagePresenter) {
                page++
            }
            list.forEach {
                items.add(FriendMessageItem(it))
            }
            recommendLoaded = true
            mainHandler.post {
                view.showMessages(items, false, false)
            }
        }

        override fun handleResponseFailure(response: ResponseBean?) {
            super.handleResponseFailure(response)
            mainHandler.post {
                view.onLoadFailed(response?.msg, false, refreshing)
            }
        }
    }

    /**
     * Sends a GET request to `friend_timeline.json`. The cursor parameter is added only when it is
     * non-empty, so null or "" fetch the first page.
     */
    private class FriendTimelineApi : BaseApi() {
        fun loadTimeline(cursor: String?, callback: BaseResponseCallback<*>) {
            val request = HttpRequest2()
            request.url("${ApiUrls.getApiUrl()}moment/friend_timeline.json")
            if (!cursor.isNullOrEmpty()) {
                request.addUrlParam("cursor", cursor)
            }
            GET(request, callback)
        }
    }

    /**
     * Single shared instances, so that `recommendOffset`'s `indexOf` can find the header inside
     * the view's list.
     */
    companion object {
        private val recommendTitle = FriendMessageItem(2)
        private val emptyPlaceholder = FriendMessageItem(3)
    }

}
