/*
 * Contract a feed host implements for loading state, load-more gating and completion, and feed,
 * user, blacklist and refresh notifications.
 */
package app.home.tab

import app.model.CursorState
import com.renvozo.mtcommunity.common.event.FeedEvent

interface FeedCallback {

    fun onLoadingChanged(isLoading: Boolean)

    fun canLoadMore(): Boolean

    fun onLoadComplete()

    fun onFeedEvent(event: FeedEvent)

    fun onUserUpdateEvent()

    fun onBlackListEvent(blackListState: CursorState)

    fun onRefresh3()
}
