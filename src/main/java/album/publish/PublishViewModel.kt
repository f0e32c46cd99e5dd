/*
 * Holds a publish screen's state and starts background work through UploadFeedService. The video
 * flag picks the path: video mode works on text, and image mode works on the mutable imagePaths
 * list, which addImages, removeImage and moveImage edit in place. canSubmit tells the screen
 * whether image mode has anything to send. loadAlbum resolves the target album as LiveData. The
 * nested factory passes in the constructor arguments that a default provider cannot supply.
 */
package album.publish

import result.AlbumCreateResult
import com.renvozo.community.util.showToastText
import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import album.repo.AlbumRepository
import album.share.AlbumFacade
import app.album.event.FirstAlbumCreatedEvent
import com.renvozo.community.album.base.upload.UploadFeedService
import com.renvozo.community.album.base.util.NetworkUtil
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.ui.entry.dialog.MelveBexSelectDialog
import com.renvozo.community.album.ui.publish.PublishUploadImpl
import com.renvozo.community.album.util.AlbumConfig
import events.EventDispatcher

/**
 * text is dereferenced with !! in video mode and imagePaths in image mode, so the one the chosen
 * mode uses must be non-null.
 */
class PublishViewModel(
    private val view: PublishView,
    private val videoMode: Boolean,
    val text: String?,
    var imagePaths: ArrayList<String>?,
    val albumBean: AlbumBean?,
    val albumId: String?,
    private val sourceType: Int,
    var original: Boolean
) : ViewModel(), VideoModeProvider {

    /**
     * Uploads start only with permission, a Wi-Fi connection and a logged-in user; otherwise
     * upload does nothing and reports nothing.
     */
    private fun canUpload(context: Context): Boolean {
        return AlbumFacade.hasPermission() && NetworkUtil.isWifiConnected(context)
                && AlbumFacade.isLoggedIn()
    }

    fun upload(context: Context) {
        if (!canUpload(context)) {
            return
        }
        if (isVideoMode()) {
            // A user id of 0 is sent as null and a null token as an empty string; an id of 42 is
            // sent as "42".
            UploadFeedService.startVideoUploadWithCover(context, text!!, null, PublishUploadImpl(),
                AlbumFacade.getToken().orEmpty(),
                if (AlbumFacade.getUserId() != 0L) AlbumFacade.getUserId().toString() else null,
                AlbumFacade.isDebug(),
                false
            )
        } else {
            UploadFeedService.startImagesUpload(context, imagePaths!!, original,
                AlbumFacade.getToken().orEmpty(),
                if (AlbumFacade.getUserId() != 0L) AlbumFacade.getUserId().toString() else null,
                AlbumFacade.isDebug(),
                false)
        }
    }

    /**
     * A supplied albumBean is wrapped at once with selectFrom 1. Without it, an albumId starts
     * album creation through AlbumRepository, and with neither the selection dialog's LiveData is
     * returned.
     */
    fun loadAlbum(activity: FragmentActivity): LiveData<AlbumBean?> {
        if (albumBean == null) {
            if (albumId == null) {
                return MelveBexSelectDialog.observeAlbumData(activity, true)
            } else {
                val input: MutableLiveData<AlbumCreateResult<AlbumBean>> = MutableLiveData()

                // The lambda runs on each emission, and its last expression, the album or null,
                // becomes the mapped value.
                return Transformations.map(
                    AlbumRepository().createAlbum(input, albumId, sourceType)
                ) {
                    // Success posts a FirstAlbumCreatedEvent; a failure shows a toast only when it
                    // carries a non-empty message.
                    if (it?.isSuccess == true) {
                        EventDispatcher.getDefault().post(FirstAlbumCreatedEvent())
                    } else {
                        if (!it?.message.isNullOrEmpty()) {
                            showToastText(it?.message)
                        }
                    }
                    val album = it.album as AlbumBean?
                    album?.apply {
                        // sourceType 4 gives selectFrom 4; any other value, such as 0, gives 9.
                        selectFrom = if (sourceType != 4) {
                            9
                        } else {
                            4
                        }
                    }
                }
            }
        } else {
            val input: MutableLiveData<AlbumBean?> = MutableLiveData()
            // This mutates the passed albumBean, so the caller's instance also reads selectFrom 1.
            albumBean.selectFrom = 1
            input.value = albumBean
            return input
        }
    }

    override fun isVideoMode(): Boolean {
        return videoMode
    }

    val canSubmit: MutableLiveData<Boolean> = MutableLiveData()

    init {
        canSubmit.value = true
    }

    fun addImages(context: Context, list: List<String>?, original: Boolean) {
        if (list == null) {
            return
        }
        if (list.size != 0 && !isVideoMode()) {
            // If the original flag changed, the existing paths go to startCancelImages with the
            // old flag before the new flag is stored.
            if (this.original xor original) {
                UploadFeedService.startCancelImages(context, imagePaths!!, this.original, false)
            }
            this.original = original
            imagePaths!!.addAll(list)
            // Keeps only the first albumUploadLimit entries, so overflow drops the newest paths:
            // with a limit of 9, 7 existing plus 4 new keeps the 7 and the first 2 new.
            imagePaths = ArrayList(imagePaths!!.take(AlbumConfig.albumUploadLimit))
            view.showImages(imagePaths!!)
            canSubmit.value = imagePaths!!.isNotEmpty()
            upload(context)
        }
    }

    fun publish(context: Context) {
        if (isVideoMode()) {
            UploadFeedService.startVideoUpload(context, text!!, null, false)
        } else {
            UploadFeedService.startCancelImages(context, imagePaths!!, original, false)
        }
    }

    /**
     * removeAt throws for an out-of-range index; when imagePaths is null nothing is removed, yet
     * canSubmit still follows the caller's isEmpty.
     */
    fun removeImage(context: Context, index: Int, isEmpty: Boolean) {
        imagePaths?.removeAt(index)?.apply {
            UploadFeedService.startCancelImages(context, arrayListOf(this), original, false)
        }
        canSubmit.value = !isEmpty
    }

    /**
     * to indexes the list after removal: [a, b, c] with from 0 and to 2 becomes [b, c], then [b,
     * c, a].
     */
    fun moveImage(from: Int, to: Int) {
        imagePaths?.removeAt(from)?.apply {
            imagePaths?.add(to, this)
        }
    }

    class PublishViewModelFactory(
        private val view: PublishView,
        private val videoMode: Boolean,
        private val text: String?,
        private val imagePaths: ArrayList<String>?,
        private val albumBean: AlbumBean?,
        private val albumId: String?,
        private val sourceType: Int,
        private val original: Boolean
    ) :
        ViewModelProvider.Factory {

        /**
         * create ignores modelClass and always returns a new PublishViewModel built from the
         * stored arguments.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PublishViewModel(
                view,
                videoMode,
                text,
                imagePaths,
                albumBean,
                albumId,
                sourceType,
                original
            )
                    as T
        }
    }
}
