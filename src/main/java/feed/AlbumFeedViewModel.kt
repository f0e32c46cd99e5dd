/*
 * Exposes album feed data to the UI as LiveData. loadFeed hands the feedResult and feedList
 * holders to the repository instance, which fills them, and getFeedResult and getFeedList return
 * those same long-lived instances, so observers attach once and see every later load. loadAlbum,
 * postComment and fetchUsers instead return a new LiveData for each call, so each request is
 * observed on its own.
 */
package feed

import result.AlbumCreateResult
import result.AlbumListResult
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.album2.AlbumRepository
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.bean.CommentBean
import com.renvozo.community.album.ui.detail.repository.DetailFeedRepository
import com.renvozo.community.album.util.PlainHttpCallback

/**
 * postComment and fetchUsers go through DetailFeedRepository's companion (createComment,
 * removeAlbumUsers), not through the repository instance held here.
 */
class AlbumFeedViewModel : ViewModel() {
    private val repository = DetailFeedRepository()
    private val feedResult: MutableLiveData<AlbumListResult<AlbumFeedBean>> = MutableLiveData()
    private val feedList: MutableLiveData<MutableList<AlbumFeedBean>> = MutableLiveData()
    private val albumData: MutableLiveData<AlbumBean> = MutableLiveData()

    fun postComment(
        albumId: Long,
        feedId: Long,
        userId: Long,
        comment: String,
        bean: CommentBean?
    ): MutableLiveData<AlbumCreateResult<CommentBean?>> {
        // The arguments are passed as albumId, userId, feedId, so createComment's second parameter
        // receives the user id and its third receives the feed id.
        return DetailFeedRepository.createComment(albumId, userId, feedId, comment, bean)
    }

    fun getAlbumData(): MutableLiveData<AlbumBean> {
        return albumData
    }

    fun getFeedList(): MutableLiveData<MutableList<AlbumFeedBean>> {
        return feedList
    }

    fun getFeedResult(): MutableLiveData<AlbumListResult<AlbumFeedBean>> {
        return feedResult
    }

    fun loadFeed(isRefresh: Boolean, albumId: Long, lastId: Long) {
        // Nothing is returned here: the repository posts the outcome into feedResult and the items
        // into feedList, and isRefresh and lastId are passed through unchanged.
        repository.loadFeeds(isRefresh, albumId, lastId, feedResult, feedList)
    }


    fun fetchUsers(albumId: Long, uids: Array<Long>): MutableLiveData<AlbumCreateResult<Any?>> {
        return DetailFeedRepository.removeAlbumUsers(albumId, uids)
    }

    fun loadAlbum(albumId: Long): MutableLiveData<AlbumCreateResult<AlbumBean>> {
        // A new holder is made on each call. postValue lets the callback deliver from any thread.
        // An error result carries the code and message with null data, while a success result
        // carries the bean, which may itself be null.
        val data = MutableLiveData<AlbumCreateResult<AlbumBean>>()
        AlbumRepository.getAlbum(albumId, object : PlainHttpCallback<AlbumBean?>() {
            override fun onError(code: Int, errorMsg: String) {
                data.postValue(AlbumCreateResult(success = false, data = null, errormsg = errorMsg, errorCode = code))
            }

            override fun onSuccess(bean: AlbumBean?) {
                data.postValue(AlbumCreateResult(success = true, data = bean, errormsg = null))
            }
        })
        return data
    }

}
