/*
 * Pages either a list of images or a single looping video, each page overlaid with a TagDragLayout
 * that draws that position's tags. instantiateItem builds each page once and caches it in
 * pageLayouts, so revisiting a page reuses its view. The media view sits at child 0 and the tag
 * layout at child 1, which getTagLayout and the media controls rely on. The constructors pad
 * tagInfos to cover every page, and postTagUpdate applies the tags after layout. A video page may
 * also loop a local audio file in a MediaPlayer, and the media controls act on both players.
 */
package tag.photo

import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renvozo.meitupic.framework.widget.TagDragLayout
import com.renvozo.mtcommunity.common.bean.TagInfo
import com.renvozo.mtcommunity.widget.player.CommunityVideoView
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import frame.GlideRequestsFactory

/**
 * 图片标 签适配器
 *
 */
class TagPhotoAdapter : PagerAdapter {
    /**
     * One slot per page, filled by instantiateItem and never cleared by destroyItem.
     */
    private var pageLayouts: Array<FrameLayout?>
    /**
     * Null in video mode; getCount checks it first to pick image mode.
     */
    private var imageList: ArrayList<String>?
    private var videoUrl: String? = null
    private var audioPath: String? = null

    /**
     * Used only for the video page, where they are passed to updateTags in place of an image's
     * drawable size.
     */
    private var offsetX = 0
    private var offsetY = 0
    /**
     * The JvmName keeps the property getter from clashing with the explicit getTagInfos() method,
     * which would have the same JVM signature.
     */
    @get:JvmName("getTagInfosValue") var tagInfos: ArrayList<TagInfo>?
        private set
    /**
     * Created only for a video page with a non-empty audioPath, and nulled by stopMedia.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var tagCountListener: TagCountListener? = null

    /**
     * Makes tagInfos hold at least one entry per image, so postTagUpdate can index by position. A
     * null list, or one longer than the images, is replaced with fresh empty TagInfo objects. A
     * shorter one is padded in place, which also grows the caller's list. Example: 3 images with 1
     * TagInfo add 2 empty ones; 3 images with 5 TagInfos discard all 5.
     */
    constructor(imageList: ArrayList<String>, tagInfos: ArrayList<TagInfo>?) {
        this.imageList = imageList
        this.tagInfos = tagInfos
        pageLayouts = arrayOfNulls(imageList.size)
        if (tagInfos == null || tagInfos.size > imageList.size) {
            this.tagInfos = ArrayList(imageList.size)
            for (i in 0 until imageList.size) {
                this.tagInfos?.add(TagInfo())
            }
        } else if (tagInfos.size < imageList.size) {
            val disSize = imageList.size - tagInfos.size
            for (i in 0 until disSize) {
                this.tagInfos?.add(TagInfo())
            }
        }
    }

    /**
     * Builds a single page. A null or empty tag list becomes one empty TagInfo; a longer list is
     * kept, but only entry 0 is ever read.
     */
    constructor(videoUrl: String?, audioPath: String?, offsetX: Int, offsetY: Int, tagInfos: ArrayList<TagInfo>?) {
        this.videoUrl = videoUrl
        this.audioPath = audioPath
        this.offsetX = offsetX
        this.offsetY = offsetY
        this.tagInfos = tagInfos
        pageLayouts = arrayOfNulls(1)
        this.imageList = null
        if (tagInfos.isNullOrEmpty()) {
            this.tagInfos = ArrayList(1)
            this.tagInfos?.add(TagInfo())
        }
    }

    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    override fun getCount(): Int {
        return if (imageList != null) imageList!!.size else if (videoUrl != null) 1 else 0
    }

    fun getTagLayout(index: Int): TagDragLayout? {
        var tagLayout: TagDragLayout? = null
        // Returns null when index is past the array or that page has not been built yet.
        val parentLayout: ViewGroup? = if (pageLayouts.size > index && pageLayouts[index] != null) pageLayouts[index] else return null
        tagLayout = parentLayout?.getChildAt(1) as? TagDragLayout
        return tagLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A cached page skips all setup, so its media and tags are not reloaded.
        var pageLayout = pageLayouts[position]
        if (pageLayout == null) {
            val context = container.context
            pageLayout = FrameLayout(context)
            pageLayout.setLayoutParams(ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val tagDragLayout = TagDragLayout(context, true)
            // position is captured so the listener learns which page's tag count changed.
            tagDragLayout.setOnTagCountChangeListener { tagCount -> notifyTagCountChanged(position, tagCount) }
            // The tag layout is added first and the media view is inserted before it at index 0,
            // so the tags draw on top.
            pageLayout!!.addView(tagDragLayout, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            if (TextUtils.isEmpty(videoUrl)) {
                val imgView = ImageView(context)
                imgView.scaleType = ImageView.ScaleType.FIT_CENTER
                pageLayout!!.addView(imgView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                val imgUrl = if (imageList != null) imageList!![position] else null
                if (!TextUtils.isEmpty(imgUrl)) {
                    // Both caches are skipped, so every build of a page reloads the image from its
                    // source.
                    GlideRequestsFactory.with(context)
                        .load(imgUrl)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                return false
                            }

                            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                               // Tags are placed against the image's intrinsic width and height,
                               // which fill the two size arguments of updateTags.
                               postTagUpdate(tagDragLayout, position, resource.intrinsicWidth, resource.intrinsicHeight)
                                // Returning false lets Glide still set the drawable into imgView.
                                return false
                            }
                        })
                        .into(imgView)
                } else {
                    imgView.setImageBitmap(null)
                }
            } else {
                val videoView = VideoPlayerLayoutNew(context)
                pageLayout!!.addView(videoView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                videoView.createVideoView(container.context, 1)
                videoView.setStreamType(2)
                videoView.setLooping(true)
                videoView.setAutoPlay(true)
                // Posted, so muting runs on a later UI loop pass, after playVideo and start below
                // have run.
                videoView.post { muteVideo(videoView) }
                videoView.playVideo("0", videoUrl!!, videoUrl, -1, -1, "", 0)
                videoView.start()

                if (!TextUtils.isEmpty(audioPath)) {
                    // The audio is opened from a local path, starts silent and loops with the
                    // video. MediaPlayer.create returns null on failure, which the safe calls
                    // tolerate.
                    mediaPlayer = MediaPlayer.create(container.context, Uri.parse("file://$audioPath"))
                    mediaPlayer?.setVolume(0f, 0f)
                    mediaPlayer?.isLooping = true
                    mediaPlayer?.start()
                }

                postTagUpdate(tagDragLayout, position, offsetX, offsetY)
            }
            // Cached only after full setup, so the next visit takes the reuse path.
            pageLayouts[position] = pageLayout
        }
        // Added on every call, including for a cached page, because destroyItem removed it from
        // the container.
        container.addView(pageLayout)
        return pageLayout
    }
    private  fun  postTagUpdate(tagDragLayout: TagDragLayout,position: Int,tagDragWidth:Int,tagDragLeftOffSet:Int){
        // Runs after the layout pass. With no tagInfos, or no list in this page's TagInfo, the
        // page shows no tags.
        tagDragLayout.post { //延迟添加标签并显示
            if (tagInfos != null) {
                // position is within range because the constructors pad tagInfos to at least
                // getCount entries.
                val tagInfo = tagInfos!![position]
                if (tagInfo != null && tagInfo.list != null)
                    tagDragLayout.updateTags(tagInfo.list, tagDragWidth, tagDragLeftOffSet)
            }
        }
    }
    private fun muteVideo(videoView: VideoPlayerLayoutNew) {
        videoView.setVolume(0f)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Only detaches the view; the page stays in pageLayouts for reuse.
        container.removeView(`object` as View)
    }

    fun getTagInfos(): ArrayList<TagInfo>? {
        return tagInfos
    }

    /**
     * 监听标签个数变化
     */
    interface TagCountListener {
        /**
         * @param index    页面索引
         * @param tagCount 标签个数
         */
        fun onTagCountChanged(index: Int, tagCount: Int)
    }

    private fun notifyTagCountChanged(index: Int, tagCount: Int) {
        if (tagCountListener != null) {
            tagCountListener!!.onTagCountChanged(index, tagCount)
        }
    }

    fun setTagDragLayoutListener(tagDragLayoutListener: TagCountListener) {
        this.tagCountListener = tagDragLayoutListener
    }

    fun pauseMedia() {
        // Each media control returns early in image mode or before page 0 exists, then finds the
        // video as child 0 of the only page.
        if (TextUtils.isEmpty(videoUrl)) {
            return
        }

        val pageLayout: ViewGroup = pageLayouts[0] ?: return

        // The safe cast makes this a no-op when child 0 is not a VideoPlayerLayoutNew.
        val videoView: CommunityVideoView? = pageLayout.getChildAt(0) as? VideoPlayerLayoutNew
        videoView?.pause()
        mediaPlayer?.pause()
    }

    fun stopMedia() {
        if (TextUtils.isEmpty(videoUrl)) {
            return
        }
        val pageLayout: ViewGroup = pageLayouts[0] ?: return
        val videoView = pageLayout.getChildAt(0) as VideoPlayerLayoutNew
        // The audio player is then stopped, released and nulled, so a later resumeMedia restarts
        // only the video.
        videoView.pauseAndRelease()

        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun resumeMedia() {
        if (TextUtils.isEmpty(videoUrl)) {
            return
        }
        val pageLayout: ViewGroup = pageLayouts[0] ?: return
        val videoView = pageLayout.getChildAt(0) as VideoPlayerLayoutNew
        // Starting only when not already playing avoids restarting a running video.
        if (!videoView.isPlaying) {
            videoView.start()
        }
        mediaPlayer?.start()
    }

    fun setMuted(muted: Boolean) {
        if (TextUtils.isEmpty(videoUrl)) {
            return
        }

        val pageLayout: ViewGroup = pageLayouts[0] ?: return

        val videoView = pageLayout.getChildAt(0) as VideoPlayerLayoutNew
        // True mutes both players; false sets both to full volume, overriding the silent start set
        // at build time.
        videoView.setVolume(if (muted) 0f else 1f)
        mediaPlayer?.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
    }
}
