/*
 * Wraps the album update, fetch and dismiss calls to the album HTTP client. Update and dismiss
 * return a new MutableLiveData at once. A private callback later fills it with an
 * AlbumCreateResult that carries either success or the error message. Fetch hands the caller's
 * callback straight to the client. On success the callbacks also post EventBus events for a
 * changed name or background and report analytics events keyed by album id. Every request carries
 * the album id and the AlbumFacade app key, and the two writes also carry the user id.
 */
package app.album2

import result.AlbumCreateResult
import album.event.AlbumBackgroundChangedEvent
import album.event.AlbumNameChangedEvent
import album.share.AlbumFacade
import androidx.lifecycle.MutableLiveData
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.util.AlbumHttpClient
import com.renvozo.community.album.util.PlainHttpCallback
import org.greenrobot.eventbus.EventBus

/**
 * 相册仓库
 */
object AlbumRepository {

    fun updateAlbum(
        albumId: Long,
        name: String?,
        bgUrl: String?
    ): MutableLiveData<AlbumCreateResult<Any>> {
        // Each call gets a fresh LiveData, so its observers see only this update's outcome.
        val result = MutableLiveData<AlbumCreateResult<Any>>()
        val map = mutableMapOf(
            "album_id" to albumId.toString(),
            "uid" to AlbumFacade.getUserId().toString(),
            "app_id" to AlbumFacade.getAppKey()
        )
        // A null or blank name or background is left out. For example, passing only bgUrl sends
        // background_url along with the ids.
        if (!name.isNullOrBlank()) {
            map["album_name"] = name
        }
        if (!bgUrl.isNullOrBlank()) {
            map["background_url"] = bgUrl
        }
        AlbumHttpClient.post(
            "album/update.json",
            map,
            UpdateCallback(result, bgUrl, albumId, name)
        )
        return result
    }

    fun getAlbum(albumId: Long, callback: PlainHttpCallback<AlbumBean?>) {
        AlbumHttpClient.get(
            "album/get.json",
            mapOf(
                "album_id" to albumId.toString(),
                "app_id" to AlbumFacade.getAppKey()
            ),
            callback
        )
    }

    fun dismissAlbum(albumId: Long): MutableLiveData<AlbumCreateResult<Any>> {
        val result = MutableLiveData<AlbumCreateResult<Any>>()
        AlbumHttpClient.post(
            "album/dismiss.json",
            mapOf(
                "album_id" to albumId.toString(),
                "uid" to AlbumFacade.getUserId().toString(),
                "app_id" to AlbumFacade.getAppKey()
            ),
            DismissCallback(result, albumId)
        )
        return result
    }

    /**
     * Keeps the requested name and background so that, on success, it announces only the fields
     * that were sent, using the same blank check as updateAlbum.
     */
    private class UpdateCallback(
        private val result: MutableLiveData<AlbumCreateResult<Any>>,
        private val bgUrl: String?,
        private val albumId: Long,
        private val name: String?
    ) : PlainHttpCallback<Any>() {

        override fun onError(code: Int, errorMsg: String) {
            // postValue allows the result to be set from any thread.
            result.postValue(AlbumCreateResult(false, null, errorMsg))
        }

        override fun onSuccess(bean: Any) {
            // The result is posted before the change events and analytics reports.
            result.postValue(AlbumCreateResult(true, null, null))
            if (!bgUrl.isNullOrBlank()) {
                EventBus.getDefault().post(AlbumBackgroundChangedEvent(albumId, bgUrl))
                AlbumFacade.reportEvent(
                    "private_album_album_change_cover_success",
                    mapOf("album_id" to albumId.toString())
                )
            }
            if (!name.isNullOrBlank()) {
                EventBus.getDefault().post(AlbumNameChangedEvent(albumId, name))
                AlbumFacade.reportEvent(
                    "private_album_album_name_change",
                    mapOf("album_id" to albumId.toString())
                )
            }
        }
    }

    /**
     * Posts success or the error message, and on success reports the dismiss event with the album
     * id.
     */
    private class DismissCallback(
        private val result: MutableLiveData<AlbumCreateResult<Any>>,
        private val albumId: Long
    ) : PlainHttpCallback<Unit>() {

        override fun onError(code: Int, errorMsg: String) {
            result.postValue(AlbumCreateResult(false, null, errorMsg))
        }

        override fun onSuccess(bean: Unit) {
            result.postValue(AlbumCreateResult(true, null, null))
            AlbumFacade.reportEvent(
                "private_album_album_dismiss",
                mapOf("album_id" to albumId.toString())
            )
        }
    }
}
