/*
 * Creates albums and pages through the user's album list over HTTP, handing each outcome back by
 * posting it to a LiveData from the HTTP callbacks. A paging cursor kept in the instance is
 * cleared on refresh, sent as the "cursor" parameter when it is not empty, and replaced by the
 * cursor of each successful list response, so list calls should run one page after another. Album
 * creation reports to the caller's LiveData through CreateAlbumCallback, which marks the returned
 * bean and reports a success event.
 */
package album.repo

import album.bean.AlbumListResponse
import result.AlbumCreateResult
import result.AlbumListResult
import album.share.AlbumFacade
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.util.AlbumHttpClient
import com.renvozo.community.album.util.PlainHttpCallback

class AlbumRepository {

    /**
     * Null or empty means the next list request is sent with no cursor parameter.
     */
    private var cursor: String? = null

    constructor()

    fun createAlbum(
        liveData: MutableLiveData<AlbumCreateResult<AlbumBean>>,
        name: String?,
        createFrom: Int = 1,
        selectType: Int = 0
    ): MutableLiveData<AlbumCreateResult<AlbumBean>> {
        val paramsMap = mutableMapOf(
            "uid" to AlbumFacade.getUserId().toString(),
            "appId" to AlbumFacade.getAppKey(),
            // a select type of 0 is sent as mode 2
            "mode" to (if (selectType == 0) 2 else selectType).toString()
        )
        // The album name is sent only when it is non-null and non-empty, so the !! here cannot
        // fail.
        if (!TextUtils.isEmpty(name)) paramsMap["album_name"] = name!!
        AlbumHttpClient.post("album/create.json", paramsMap, CreateAlbumCallback(liveData, createFrom, selectType))
        return liveData
    }

    fun getCursor() = cursor

    /**
     * A new LiveData is returned at once on each call, and its single value is posted later from
     * the callback.
     */
    fun loadAlbumList(refresh: Boolean): MutableLiveData<AlbumListResult<AlbumBean>> {
        if (refresh) cursor = null
        val liveData = MutableLiveData<AlbumListResult<AlbumBean>>()
        var params: Map<String, String>? = null
        if (!TextUtils.isEmpty(cursor)) {
            params = mapOf("cursor" to cursor!!)
        }
        AlbumHttpClient.get("album/user/get_user_album_list.json", params, object : PlainHttpCallback<AlbumListResponse>() {
            override fun onSuccess(bean: AlbumListResponse) {
                val hasNext = TextUtils.isEmpty(bean.cursor) || bean.cursor == cursor
                val albums = bean.albums
                val result = AlbumListResult(hasNext, refresh, true, albums, null, bean.count)
                setCursor(bean.cursor)
                liveData.postValue(result)
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                // A failed load posts an empty list with a count of -1 and keeps the cursor
                // unchanged.
                val result = AlbumListResult<AlbumBean>(false, refresh, false, emptyList(), errorMsg, -1)
                liveData.postValue(result)
            }
        })
        return liveData
    }

    fun setCursor(cursor: String?) {
        this.cursor = cursor
    }

    class CreateAlbumCallback(
        private val liveData: MutableLiveData<AlbumCreateResult<AlbumBean>>,
        private val createFrom: Int,
        private val selectType: Int
    ) : PlainHttpCallback<AlbumBean>() {
        override fun onSuccess(bean: AlbumBean) {
            bean.createFrom = createFrom
            bean.isNewCreate = true
            // For example, selectType 0 or 2 gives 1 and selectType 1 gives 0.
            bean.isTeamAlbum = if (selectType == 2 || selectType == 0) { 1 } else { 0 }
            liveData.postValue(AlbumCreateResult(true, bean, null))

            // 上报创建成功事件
            val params = mapOf(
                "album_id" to bean.albumId.toString(),
                "create_from" to createFrom.toString(),
                "select_type" to selectType.toString()
            )
            AlbumFacade.reportEvent("private_album_album_create_success", params)
        }

        override fun onError(errorCode: Int, errorMsg: String) {
            liveData.postValue(AlbumCreateResult(false, null, errorMsg))
        }
    }
}
