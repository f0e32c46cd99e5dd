/*
 * ViewModel that fulfils the album contract by passing each call to the imported AlbumApi object.
 * Load results go into one shared LiveData and are posted from the callback, so they can arrive
 * from any thread. Save and delete hand back the LiveData that AlbumApi returns.
 */
package album2

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.album2.AlbumRepository as AlbumApi
import result.AlbumCreateResult
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.util.PlainHttpCallback

class AlbumViewModel :ViewModel(), AlbumRepository {
    private val loadingLiveData = MutableLiveData<Boolean>()
    override fun getLoading(): MutableLiveData<Boolean> = loadingLiveData

    private  val albumLiveData = MutableLiveData<AlbumCreateResult<AlbumBean>>()
    override fun getAlbumLiveData(): MutableLiveData<AlbumCreateResult<AlbumBean>> = albumLiveData

    init {
        // Observers of getLoading see true from the moment the ViewModel is created; this class
        // sets no other value.
        loadingLiveData.value = true
    }

    override fun saveAlbum(
        albumId: Long,
        name: String?,
        description: String?
    ): MutableLiveData<AlbumCreateResult<Any>> {
        return AlbumApi.updateAlbum(albumId, name, description)
    }

    override fun loadAlbum(albumId: Long) {
       AlbumApi.getAlbum(albumId, object : PlainHttpCallback<AlbumBean?>() {
            override fun onError(statusCode: Int, errorResult: String) {
                // A failure becomes success=false with no bean and the server's error text;
                // statusCode is not passed on.
                albumLiveData.postValue(AlbumCreateResult(false, null, errorResult))
            }

            override fun onSuccess(resultBean: AlbumBean?) {
                albumLiveData.postValue(AlbumCreateResult(true, resultBean, null))
            }
        })
    }

    override fun deleteAlbum(albumId: Long): MutableLiveData<AlbumCreateResult<Any>> = AlbumApi.dismissAlbum(albumId)
}
