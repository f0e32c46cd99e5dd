package viewmodel

import album.repo.AlbumRepository
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvozo.community.album.bean.AlbumBean
import result.AlbumCreateResult
import result.AlbumListResult

/**
 * The private albums list shared by the entry screen, the album picker and the create dialog of
 * one activity: the user's album pages, the created album, and the picker's selection state.
 */
class AlbumListViewModel : ViewModel() {

    private val repository = AlbumRepository()

    /** True while the picker waits for an album; null once the dialog has handled it. */
    val loadingLiveData = MutableLiveData<Boolean?>()

    val selectedAlbumLiveData = MutableLiveData<AlbumBean?>()

    val selectedCountLiveData = MutableLiveData<Int>()

    /** The album created by the create dialog; reset to null once handled. */
    val createAlbumResultLiveData = MutableLiveData<AlbumCreateResult<AlbumBean>>()

    val createResultLiveData get() = createAlbumResultLiveData

    fun getCreateAlbumResult() = createAlbumResultLiveData

    fun loadAlbumList(refresh: Boolean): MutableLiveData<AlbumListResult<AlbumBean>> =
        repository.loadAlbumList(refresh)

    fun albumListLiveData(refresh: Boolean) = loadAlbumList(refresh)

    fun createAlbum(name: String?, createFrom: Int, selectType: Int) {
        repository.createAlbum(createAlbumResultLiveData, name, createFrom, selectType)
    }

    /** Creates the user's default album (no name) when the picker finds none. */
    fun fetchAlbums(name: String?, createFrom: Int): MutableLiveData<AlbumCreateResult<AlbumBean>> =
        repository.createAlbum(MutableLiveData(), name, createFrom)
}
