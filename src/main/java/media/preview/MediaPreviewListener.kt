/*
 * Lets a preview screen hand host-specific behaviour to the caller. Every member has a default
 * body, so implementers override only what they need. The defaults do nothing, return null, or
 * return false so the library's own loading runs.
 */
package media.preview

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.player.VideoPlayer
import com.bumptech.glide.load.Transformation
import uk.co.senab.photoview.PhotoView
import com.renvozo.community.album.base.preview.adapter.MediaPagerAdapter

/**
 * 自定义不想在预览库中处理的逻辑，将其转发到 listener
 */
interface MediaPreviewListener {
    fun onContainerAttached(itemView: ViewGroup) {}

    // 预览页面 viewpager 滑动的回调
    fun onItemSelected(position: Int, itemView: View, mediaView: View) {}

    /**
     * The default of null means no player is supplied.
     */
    fun getPopupMenu(position: Int): VideoPlayer? = null

    fun onItemRecycled(position: Int, itemView: View) {}

    fun onFullscreenChanged(fullscreen: Boolean) {}

    /**
     * 上拉消失动画进度变化的回调
     */
    fun onDragProgress(progress: Float) {}

    fun onDismiss() {}

    fun onLoadError(e: Throwable) {}

    fun onMediaSaved(isVideo: Boolean, url: String, path: String) {}

    /**
     * Returning null applies no extra bitmap transformation.
     */
    fun createTransformation(): Transformation<Bitmap>? {
        return null
    }

    fun setCoverVisible(cover: ImageView, visible: Boolean) {
    }

    /**
     * 自定义加载逻辑
     * @return true 表示拦截加载
     */
    fun onImageLoaded(photoView: PhotoView, url: String, scaleImageListener: MediaPagerAdapter.ImageReadyListener): Boolean {
        return false
    }

}
