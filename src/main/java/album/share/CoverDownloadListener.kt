/*
 * Glide listener that turns a downloaded cover file into an album share through
 * AlbumFacade.shareAlbum. It shows a network error toast when the download fails or yields no
 * file. The share title comes from AlbumConfig.h5ShareText, with the album name filled in for
 * albums whose auditStatus is 2.
 */
package album.share

import com.renvozo.community.util.showToast
import android.app.Activity
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renvozo.community.album.R
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.util.AlbumConfig
import java.io.File

class CoverDownloadListener(private val albumBean: AlbumBean, private val activity: Activity) :
    RequestListener<File> {
    override fun onResourceReady(
        resource: File?,
        model: Any?,
        target: Target<File>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        if (resource != null) {
            val desc = when {
                // Only auditStatus 2 with a non-blank name rewrites the text, swapping every
                // occurrence of the fixed phrase in h5ShareText for the album name. A null or
                // blank name, or any other status, keeps h5ShareText as it is.
                albumBean.auditStatus == 2 -> {
                    albumBean.albumName.let { text ->
                        if (text.isNullOrBlank()) {
                            AlbumConfig.h5ShareText
                        } else {
                            AlbumConfig.h5ShareText.replace("我的私人相册", text)
                        }
                    }
                }
                else -> {
                    AlbumConfig.h5ShareText
                }
            }
            val albumId = albumBean.albumId
            AlbumFacade.shareAlbum(
                activity = activity,
                shareTitle = desc,
                shareImagePath = resource.absolutePath,
                shareUrlForCompat = "https://sj.qq.com/myapp/detail.htm?apkName=com.mt.mtxx.mtxx",
                albumId = albumId
            )
        } else {
            showToast(R.string.private_album_net_error)
        }
        // Returning true tells Glide the event is handled, so the target's own callbacks are not
        // invoked.
        return true
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<File>?,
        isFirstResource: Boolean
    ): Boolean {
        showToast(R.string.private_album_net_error)
        return true
    }
}
