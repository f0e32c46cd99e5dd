/*
 * Exposes album feed results as LiveData. Each load is delegated to DetailFeedRepository, which is
 * handed both LiveData objects to fill.
 */
package app.album.detail

import result.AlbumListResult
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.ui.detail.repository.DetailFeedRepository

class AlbumDetailViewModel : ViewModel() {
    private val repository = DetailFeedRepository()
    private val feedList = MutableLiveData<MutableList<AlbumFeedBean>>()
    private val feedResult = MutableLiveData<AlbumListResult<AlbumFeedBean>>()

    fun getFeedResult() = feedResult

    fun loadFeed(refresh: Boolean, id: Long) {
        // The repository writes into both LiveData objects, but observers can reach only
        // feedResult, through getFeedResult. feedList stays internal.
        repository.loadFeeds(refresh, id, 0, feedResult, feedList)
    }
}
