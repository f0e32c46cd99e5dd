/*
 * Shows one feed media item in a RecyclerView row: a zoomable photo view, a layer of tags scaled
 * to the image's pixel size, and, outside full-screen mode, a blurred low-resolution copy painted
 * as the view's background. The constructor's fullScreen flag picks one of two Glide load paths in
 * bind. When the media has no width of its own, the Glide listeners lay out the tags once the
 * drawable's intrinsic size is known. In full-screen mode each drawable change attaches a
 * PhotoViewAttacher, which copies the tap, long-click and scale listeners only when it is created,
 * so their setters must run before the first image arrives. The beauty-team label downloads the
 * original file, fills PublishStore and opens the image editor.
 */
package feed.detail

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.BeautyTeamPublishBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.detail.WaterMarkTransformation
import com.renvozo.mtcommunity.detail.widget.photoview.PhotoView
import com.renvozo.mtcommunity.detail.widget.photoview.PhotoViewAttacher
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.view.BackgroundBlurTransformation

import app.bridge.ImgFeatureLauncher
import clickutil.RapidActionGuard
import display.DensityUtils
import frame.GlideRequestsFactory

import uk.co.senab.photoview.PhotoViewAttacher as LibraryAttacher

import java.io.File

/**
 * fullScreen selects the load path and the widgets that get wired. When skipUrlCheck is false, tag
 * clicks on local-path media are dropped. beautyTeamTipEnabled gates the tip in later binds and is
 * cleared by hideBeautyTeamTip.
 */
class FeedImageViewHolder(itemView: View,
                                   private val fullScreen: Boolean,
                                   private val skipUrlCheck: Boolean,
                                   private var beautyTeamTipEnabled: Boolean) : RecyclerView.ViewHolder(itemView) {

    /**
     * Set by bind and read by the click handlers; it stays null until bind first receives non-null
     * media.
     */
    private var feedBean: FeedBean? = null

    /**
     * Last bound media; bind compares its url with the incoming one to skip reloading the same
     * image.
     */
    var feedMedia: FeedMedia? = null
        private set

    val photoView: PhotoView = itemView.findViewById(R.id.imageView)

    private val tagLayout: TagDragLayout = itemView.findViewById(R.id.tag_layout)

    /**
     * Stays null until attachPhotoView runs, which happens on each drawable change in full-screen
     * mode or through an outside call.
     */
    var attacher: PhotoViewAttacher? = null
        private set

    /**
     * Copied from bind's isTagVisibility and applied only when layoutTags reaches
     * updateTagVisibility.
     */
    private var tagLayerVisible: Boolean = false

    private var useEffectListener: ImageDetailLayout.DetailLayoutListener? = null

    private var useSameEffectsText: TextView? = null

    private var beautyTeamText: TextView? = null

    private var beautyTip: TextView? = null

    /**
     * Passed to the attacher's setOnViewTapListener when the attacher is created.
     */
    private var matrixChangeListener: LibraryAttacher.OnViewTapListener? = null

    /**
     * Passed to the attacher's setOnScaleChangeListener when the attacher is created.
     */
    private var viewTapListener: LibraryAttacher.OnScaleChangeListener? = null

    private var longClickListener: View.OnLongClickListener? = null

    /**
     * Evaluated once at construction and later chooses the reported type, "0" inside
     * ImageDetailActivity and "2" elsewhere.
     */
    private val fromImageDetail = ActivityUtils.getActivity(itemView) is ImageDetailActivity

    fun setUseEffectListener(useEffectListener: ImageDetailLayout.DetailLayoutListener?) {
        this.useEffectListener = useEffectListener
    }

    private fun isLocalPath(url: String): Boolean {
        return !TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("http")
    }

    /**
     * The full-screen path wires zoom setup to drawable changes, and the other path wires the
     * use-same-effects button. The beauty-team stub is inflated in both paths.
     */
    init {
        if (fullScreen) {
            photoView.setOnDrawableChangeListener(object : PhotoView.OnDrawableChangeListener {
                override fun onDrawableChanged() {
                    attachPhotoView()
                }
            })
        } else {
            useSameEffectsText = itemView.findViewById(R.id.tv_use_same_effects_multi)
            useSameEffectsText?.setOnClickListener {
                // Clicks before bind has stored both the bean and the media do nothing.
                val bean = feedBean ?: return@setOnClickListener
                val media = feedMedia ?: return@setOnClickListener
                useEffectListener?.onMediaClick(bean, media, itemView.context as AppCompatActivity)
            }
        }
        // A ViewStub can be inflated only once, so this is done in init, which runs once per
        // holder.
        val beautyTipLayout = itemView.findViewById<ViewStub>(R.id.stub_beauty_team_tip_left)
                .inflate()
        beautyTeamText = beautyTipLayout.findViewById(R.id.beauty_team_tv)
        beautyTip = beautyTipLayout.findViewById(R.id.beauty_tip)
        beautyTeamText?.setOnClickListener {
            // The click returns early when RapidActionGuard reports a repeat within 1000 ms.
            if (RapidActionGuard.isRapidActionWithin(1000)){
                return@setOnClickListener
            }
            if (feedBean != null && feedMedia != null) {
                EventParam.Param("feed_id", feedBean?.feed_id)
                EventParam.Param("media_id", feedMedia?.media_id.toString())
                var beautyTeamNumValue: String = if (fromImageDetail) {
                    "0"
                } else {
                    "2"
                }
                EventParam.Param("type", beautyTeamNumValue)
                EventParam.Param("user_id", feedBean?.user?.uid.toString())
                // The dialog stays up until the download below succeeds or fails, and both
                // callbacks dismiss it.
                val progress = CommonProgressDialog(itemView.context)
                progress.show()
                // downloadOnly fetches the original url as a File rather than a thumbnail, and
                // submit runs the request with no view target.
                GlideRequestsFactory.with(it)
                        .downloadOnly()
                        .load(feedMedia?.url)
                        .listener(object : RequestListener<File> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>?, isFirstResource: Boolean): Boolean {
                                progress.dismiss()
                                return false
                            }

                            override fun onResourceReady(resource: File?, model: Any?, target: Target<File>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                progress.dismiss()
                                // The store is reset before beautyTeam is set, so earlier publish
                                // state does not carry over; a null media id becomes 0. Returning
                                // true tells Glide the result is handled.
                                PublishStore.reset()
                                PublishStore.beautyTeam = BeautyTeamPublishBean(2, feedBean?.feed_id, feedBean?.user?.screen_name, feedBean?.text, resource!!.absolutePath, feedMedia?.media_id
                                        ?: 0L)
                                ImgFeatureLauncher.startImgMainActivity(it.context, resource.absolutePath, false, true)
                                return true
                            }

                        })
                        .submit()
            }
        }
    }

    /**
     * The first call builds the attacher and copies the three listener fields into it. Later calls
     * only re-apply zoomable, so listeners set after creation never reach the attacher.
     */
    fun attachPhotoView() {
        if (attacher != null) {
            attacher!!.applyZoomable()
        } else {
            attacher = PhotoViewAttacher(photoView)
            attacher!!.setOnViewTapListener(matrixChangeListener)
            attacher!!.setOnLongClickListener(longClickListener)
            attacher!!.setOnScaleChangeListener(viewTapListener)
        }
    }

    /**
     * Clicks are forwarded when the media is null or remote, or when skipUrlCheck is true.
     */
    fun setTagClickListener(tagClickListener: TagDragLayout.OnTagClickListener?) {
        tagLayout.setOnClickTagListener { tagView, data ->
            val media = feedMedia
            if (!skipUrlCheck && media != null && isLocalPath(media.url)) {
                return@setOnClickTagListener
            }
            tagClickListener?.onTagClick(tagView, data)
        }
    }

    fun setLongClickListener(longClickListener: View.OnLongClickListener?) {
        this.longClickListener = longClickListener
    }

    fun setViewTapListener(viewTapListener: LibraryAttacher.OnScaleChangeListener?) {
        this.viewTapListener = viewTapListener
    }

    fun setMatrixChangeListener(matrixChangeListener: LibraryAttacher.OnViewTapListener?) {
        this.matrixChangeListener = matrixChangeListener
    }

    /**
     * Shows or hides the tags in step with the view's visibility, according to tagLayerVisible.
     */
    private fun updateTagVisibility() {
        if (tagLayerVisible) {
            tagLayout.visibility = View.VISIBLE
            tagLayout.showAllTags()
        } else {
            tagLayout.visibility = View.INVISIBLE
            tagLayout.hideAllTags()
        }
    }

    /**
     * The flag is cleared as well, so the tip stays hidden in every later bind of this holder.
     */
    fun hideBeautyTeamTip() {
        beautyTeamTipEnabled = false
        beautyTip?.visibility = View.GONE
    }

    /**
     * Null media is ignored entirely and the previous content stays. Tags are re-laid out on every
     * non-null bind, even when the image itself is reused.
     */
    fun bind(feedBean: FeedBean?, feedMedia: FeedMedia?, user: UserBean?, isTagVisibility: Boolean, isNeedWaterMask: Boolean, pos: Int) {
        if (feedMedia == null) {
            return
        }
        this.feedBean = feedBean
        tagLayerVisible = isTagVisibility
        // A zero size means the layout has not been measured yet, so layoutTags is posted to run
        // after layout.
        if (tagLayout.width == 0 || tagLayout.height == 0) {
            tagLayout.post { layoutTags(feedMedia.tagList, feedMedia.width, feedMedia.height) }
        } else {
            layoutTags(feedMedia.tagList, feedMedia.width, feedMedia.height)
        }
        // Same url with a drawable already shown: only the media reference is updated. The image
        // is not reloaded and the beauty-team visibility is not recomputed.
        if (this.feedMedia != null && this.feedMedia?.url == feedMedia.url && photoView.drawable != null) {
            this.feedMedia = feedMedia
            return
        }
        this.feedMedia = feedMedia
        // bt_type 5 shows the label in list mode; the tip also needs beautyTeamTipEnabled.
        beautyTip?.visibility = if (beautyTeamTipEnabled && feedMedia.bt_type == 5 && !fullScreen) View.VISIBLE else View.GONE
        beautyTeamText?.visibility = if (feedMedia.bt_type == 5 && !fullScreen) View.VISIBLE else View.GONE
        if (fullScreen) {
            var transformations: WaterMarkTransformation? = null
            // The watermark needs the request flag, a non-empty screen name and a non-empty url
            // that does not end in "gif" (case-insensitive).
            if (isNeedWaterMask
                    && user != null && !TextUtils.isEmpty(user.screen_name)
                    && !TextUtils.isEmpty(feedMedia.url) && !feedMedia.url.toLowerCase().endsWith("gif")) {
                transformations = WaterMarkTransformation(user.screen_name, false)
            }
            val isLocal = isLocalPath(feedMedia.url)
            // Local files skip the memory and disk caches, so a changed file at the same path is
            // read again. Remote urls load the screen-size thumbnail at original size, with the
            // base thumbnail shown first if it is already cached.
            GlideRequestsFactory.with(itemView.context)
                    .load(if (isLocal) feedMedia.url else ImageThumbnailUtils.getScreenThumbnailUrl(feedMedia.url))
                    .run {
                        if (isLocal) {
                            skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                        } else {
                            thumbnail(GlideRequestsFactory.with(itemView.context)
                                    .load(ImageThumbnailUtils.getBaseThumbnailUrl(feedMedia.url))
                                    .apply(RequestOptions().onlyRetrieveFromCache(true)))
                                    .override(Target.SIZE_ORIGINAL)
                        }
                    }
                    .run {
                        // The transform is added only when a watermark was chosen; otherwise the
                        // request passes through unchanged.
                        transformations?.let {
                            transform(it)
                        } ?: this
                    }
                    .error(R.drawable.community_full_screen_image_error_icon)
                    .listener(TagSizeListener(feedMedia, this))
                    .into(photoView)
        } else {
            // The row is forced to the full screen width before loading.
            val params = itemView.layoutParams
            params.width = DensityUtils.getScreenWidth()
            itemView.layoutParams = params
            GlideRequestsFactory.with(itemView.context)
                    .load(ImageThumbnailUtils.getScreenThumbnailUrl(feedMedia.url))
                    .override(Target.SIZE_ORIGINAL)
                    .thumbnail(GlideRequestsFactory.with(itemView.context)
                            .load(ImageThumbnailUtils.getBaseThumbnailUrl(feedMedia.url))
                            .apply(RequestOptions().onlyRetrieveFromCache(true)))
                    .listener(DrawableSizeListener(feedMedia, this))
                    .into(photoView)
            // Paints the blurred background under the main image. Position 0 uses the base
            // thumbnail url and other positions use a 120 suffix.
            loadThumbnail(feedMedia.url, feedMedia.ratio, photoView, pos == 0)
            // 设置使用相同特效样式
            if (useSameEffectsText != null) {
                // bt_type values 1 to 4 show the button with bt_text. Other values hide it with
                // INVISIBLE, so it still takes up its space.
                if (feedMedia.bt_type in 1..4) {
                    useSameEffectsText?.visibility = View.VISIBLE
                    useSameEffectsText?.setText(feedMedia.bt_text)
                } else {
                    useSameEffectsText?.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * In full-screen mode, images narrower than 9:32 get no tags: 900x3300 gives 0.273 < 0.281 and
     * is skipped, while 900x3000 gives 0.3 and is laid out.
     */
    private fun layoutTags(tagsList: List<TagBean>?, width: Int, height: Int) {
        if (width == 0 || height == 0) return
        if (fullScreen && (width * 1f / height < 9f / 32f)) {
            return
        }
        tagLayout.updateTags(tagsList, width, height)
        updateTagVisibility()
    }

    /**
     * List-mode fallback: it sizes tags from the loaded drawable only when the media reports no
     * width. Returning false lets Glide still set the drawable.
     */
    class DrawableSizeListener(private val media: FeedMedia,
                               private val holder: FeedImageViewHolder) : RequestListener<Drawable> {

        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            return false
        }

        override fun onResourceReady(resource: Drawable?,
                                     model: Any,
                                     target: Target<Drawable>, dataSource: DataSource,
                                     isFirstResource: Boolean): Boolean {
            if (resource != null && media.width <= 0) {
                holder.layoutTags(media.tagList, resource.intrinsicWidth, resource.intrinsicHeight)
            }
            return false
        }
    }

    /**
     * Full-screen counterpart of DrawableSizeListener, with the same width check and the same
     * false return.
     */
    class TagSizeListener(private val media: FeedMedia, private val holder: FeedImageViewHolder) : RequestListener<Drawable> {

        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            if (media.width <= 0) {
                holder.layoutTags(media.tagList, resource.intrinsicWidth, resource.intrinsicHeight)
            }
            return false
        }

    }

    /**
     * One blur transformation is created lazily and shared by every holder's background load.
     */
    companion object ImageLoader {
        private var sharedHelper: BackgroundBlurTransformation? = null

        fun loadThumbnail(url: String, ratio: Float, imageView: ImageView, isFirst: Boolean) {
            if (sharedHelper == null) {
                sharedHelper = BackgroundBlurTransformation()
            }
            // Width is 100, or 100/ratio when ratio > 1. Height is width times the ratio clamped
            // to [3/4, 4/3]. For example, ratio 2 gives width 50 and height 66, ratio 0.5 gives
            // 100x75, and ratio 1 gives 100x100.
            var width = 100
            if (ratio > 1f) {
                width = (100 / ratio).toInt()
            }
            val albumThumbnailRatio = 4 / 3f
            val height = if (ratio > albumThumbnailRatio) {
                (width * albumThumbnailRatio).toInt()
            } else {
                val albumRatio = 3 / 4f
                if (ratio < albumRatio) {
                    (width * albumRatio).toInt()
                } else {
                    (width * ratio).toInt()
                }
            }
            GlideRequestsFactory.with(imageView.context)
                    .run {
                        val thumbnailUrl = if (isFirst) ImageThumbnailUtils.getBaseThumbnailUrl(url) else ImageThumbnailUtils.appendThumbSuffix(url, 120)
                        load(thumbnailUrl)
                    }
                    .override(width, height)
                    .transform(sharedHelper!!)
                    .into(BackgroundTarget(imageView))
        }


        /**
         * The result goes to the view's background, not its drawable, so the main image loaded
         * into the same view draws on top.
         */
        class BackgroundTarget(private val imageView: ImageView) : SimpleTarget<Drawable>() {

            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                imageView.background = resource
            }

            /**
             * The background is cleared when Glide clears the load, so a recycled view does not
             * keep the previous blur.
             */
            override fun onLoadCleared(placeholder: Drawable?) {
                super.onLoadCleared(placeholder)
                imageView.background = null
            }
        }
    }
}
