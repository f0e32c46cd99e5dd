/*
 * Contract for album data: load, save and delete by album id, plus loading state. loadAlbum
 * returns nothing and delivers its result through getAlbumLiveData, while save and delete return
 * their own LiveData.
 */
package album2

import androidx.lifecycle.MutableLiveData
import result.AlbumCreateResult
import com.renvozo.community.album.bean.AlbumBean

interface AlbumRepository {
    fun getAlbumLiveData(): MutableLiveData<AlbumCreateResult<AlbumBean>>
    fun getLoading(): MutableLiveData<Boolean>
    fun saveAlbum(albumId: Long,  name: String?, description: String?): MutableLiveData<AlbumCreateResult<Any>>
    fun loadAlbum(albumId: Long)
    fun deleteAlbum(albumId: Long): MutableLiveData<AlbumCreateResult<Any>>
}
