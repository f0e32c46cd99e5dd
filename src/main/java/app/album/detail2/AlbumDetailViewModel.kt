/*
 * Backs a video detail screen with a paged timeline, favorites and a login-gated share. report
 * sets the feed id and starts a refresh, loadMore continues from the stored cursor, and each
 * successful page replaces the contents of feeds, which observers read. Favorite changes and share
 * results are handed back to the VideoDetailView passed in, which the factory supplies when the
 * provider creates the model.
 */
package app.album.detail2

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import api.requests.FavoritesApi
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.community.ui.detail.video.VideoDetailActions
import com.renvozo.community.ui.detail.video.VideoDetailView
import com.renvozo.community.util.ListHttpCallback
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import feed2.FeedTimelineLoader
import toast.ToastUtil

class AlbumDetailViewModel constructor(val view: VideoDetailView) : ViewModel(), VideoDetailActions {


    /**
     * Cursor passed to each timeline request; it starts null and is overwritten with nextCursor
     * after every successful load.
     */
    private var source: String? = null
    private var feedId: String? = null

    private val repository = FeedTimelineLoader()
    private fun requestFeed(refresh: Boolean) {
        // With no feed id chosen yet through report, nothing is requested.
        val feedId = feedId ?: return
        // Only a refresh sends the current feed's scm and code; loadMore passes null for both.
        repository.loadVideoTimeline(feedId, source, if (refresh) view.getFeed()?.scm else null, if (refresh) view.getFeed()?.code else null, object : ListHttpCallback<FeedBean>() {
            override fun onError(errorCode: Int, errorMsg: String) {
                ToastUtil.showShortToast(errorMsg)
            }

            // The next page is asked for from the cursor this page ends at.
            override fun onListSuccess(list: List<FeedBean>, nextCursor: String?) {
                source = nextCursor
                // Posts a fresh copy that replaces the previous value rather than appending to it.
                feeds.postValue(list.toMutableList())
            }
        })
    }

    val feeds = MutableLiveData<MutableList<FeedBean>>()

    private val favoriteApi = FavoritesApi()


    override fun loadMore() {
        requestFeed(false)
        FeedEventReporter.refreshFeedWithTraceRed(hashCode(), "1.0", null, null, -1, false)
    }

    override fun toggleFavorite(bean: FavoritesBean?, currentFavoriteFeed: FeedBean) {
        val callback = object : BaseResponseCallback<FavoritesBean>() {
            override fun handleResponseSuccess(bean: FavoritesBean, local: Boolean) {
                super.handleResponseSuccess(bean, local)
                view.onFavoriteChanged(bean, currentFavoriteFeed)
            }
        }
        // A null album sends a null id, otherwise the album's id as a string; the same callback
        // serves both cases.
        if (bean == null) {
            favoriteApi.addFeed(null, currentFavoriteFeed.feed_id, callback)
        } else {
            favoriteApi.addFeed("" + bean.id, currentFavoriteFeed.feed_id, callback)
        }
    }

    override fun share(activity: Activity, lifecycleOwner: LifecycleOwner, currentFavoriteFeed: FeedBean) {
        ContinueActionAfterLoginHelper.getInstance().action(lifecycleOwner, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
            override fun onLoggedIn() {
                view.updateFeed(currentFavoriteFeed)
            }

            override fun onNotLoggedIn() {
                AccountLoginHelper.loginWithDefaultTag(activity, 13)
            }
        })
    }

    /**
     * The bean's feed_id takes priority over id; with both null the feed id stays unchanged and no
     * request is made.
     */
    override fun report(bean: FeedBean?, id: String?) {
        if (bean != null) {
            feedId = bean.feed_id
            requestFeed(true)
        } else if (id != null) {
            feedId = id
            requestFeed(true)
        }
    }

    class AlbumDetailViewModelFactory(private val view: VideoDetailView) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds this view model for whatever class is requested, through an unchecked cast.
            return AlbumDetailViewModel(view) as T
        }
    }

}
