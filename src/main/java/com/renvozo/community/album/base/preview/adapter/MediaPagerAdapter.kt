/*
 * Supplies ViewPager pages that each show either a zoomable photo or a video player for one entry
 * of a fixed media list, and ties playback, audio focus and network warnings to whichever page is
 * primary. instantiateItem takes a pooled or freshly inflated DragDownToDismissLayout, loads the
 * photo or sets the video source and cover, and records the media view in photoViews or videoViews
 * under its position; destroyItem undoes this and returns the layout to its pool. setPrimaryItem
 * pauses the previous video, starts or resumes the new one and requests audio focus, while
 * lifecycle callbacks pause, resume and finally release. The hasPopupMenu flag, set once any
 * inflated video item receives a popup menu, changes pausing, releasing and autoplay across the
 * whole class. Construction registers a broadcast receiver and an EventBus subscriber that only
 * onDestroy unregisters.
 */
package com.renvozo.community.album.base.preview.adapter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pools
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import uk.co.senab.photoview.PhotoView
import com.renvozo.community.album.base.R
import com.renvozo.community.album.base.preview.bean.MelveBexPreviewMediaBean
import com.renvozo.community.album.base.preview.receiver.NetworkChangedReceiver
import com.renvozo.community.album.base.preview.widget.DragDownToDismissLayout
import com.renvozo.community.album.base.preview.widget.player.MelveBexVideoView
import com.renvozo.community.album.base.util.ImageUtils
import com.renvozo.community.album.base.util.StoragePathUtil
import display.DensityUtils
import network.NetworkChangedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import media.preview.MediaPreviewListener
import java.io.File
import java.lang.ref.WeakReference

/**
 * Pager positions index directly into data, and callback.onDelete is the only action offered by
 * the long-click dialog, whichever dialog item is chosen.
 */
class MediaPagerAdapter(
    /**
     * 媒体数据
     */
    private val data: List<MelveBexPreviewMediaBean>,
    /**
     * 父控件
     */
    private val container: ViewGroup,
    private val showCloseButton: Boolean,
    private val callback: DeleteCallback
) :
    PagerAdapter(), LifecycleObserver {

    companion object

    // 视频自动播放暂停
    var isAutoPlayPaused: Boolean = false
        /**
         * 设置自动播放暂停
         *
         * @param autoPlayPause 是否暂停自动播放
         */
        set(autoPlayPause) {
            field = autoPlayPause
            // Setting true only triggers pausePrimaryVideoIfNeeded; while the flag stays true,
            // setPrimaryItem returns at once, so page changes neither start videos nor update
            // currentPosition.
            if (autoPlayPause) {
                pausePrimaryVideoIfNeeded()
            }
        }

    /**
     * 是否显示SeekBar
     */
    var isSeekBarVisible: Boolean = true
        set(seekBarVisible) {
            field = seekBarVisible
            // Only videos already tracked in videoViews are updated here; pages instantiated later
            // read the field in instantiateItem instead.
            val len = videoViews.size()
            for (i in 0 until len) {
                // keyAt turns the loop index into the pager position used as the sparse array key.
                videoViews[videoViews.keyAt(i)]
                    .findViewById<View>(R.id.privateVideoSeekBarLl).visibility =
                        if (seekBarVisible) View.VISIBLE else View.GONE
            }
        }

    /**
     * Assigned only in setPrimaryItem when the primary page holds a video, and replaced only when
     * another video page becomes primary.
     */
    var currentVideoView: MelveBexVideoView? = null
        private set
    /**
     * Records in onPause whether a playing video was paused there, so onResume restarts playback
     * only in that case.
     */
    private var resumedWithVideo: Boolean = false
    /**
     * Optional; every use is null-safe, but getPopupMenu and onContainerAttached are called only
     * when a layout is first inflated, so pages inflated before this is set never receive them.
     */
    var mediaEventCallback: MediaPreviewListener? = null

    // 缓存对象持有
    private val imagePool = Pools.SynchronizedPool<DragDownToDismissLayout>(3)
    private val videoPool = Pools.SynchronizedPool<DragDownToDismissLayout>(3)

    /**
     * Becomes true the first time getPopupMenu returns non-null for a newly inflated video item
     * and is never reset.
     */
    private var hasPopupMenu = false
    var isLongClickEnabled = true

    /**
     * -1 means no primary page is recorded, which makes showLongClickDialog do nothing and lets
     * the next setPrimaryItem call run in full.
     */
    private var currentPosition = -1

    private val networkReceiver = NetworkChangedReceiver()

    /**
     * The safe cast leaves this null if the service is not an AudioManager, and every use below is
     * null-safe.
     */
    private val audioManager: AudioManager? =
        container.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    /**
     * Transient loss pauses, full loss releases, and gain restarts only a video that is not
     * playing; both loss branches are skipped while hasPopupMenu is true. The listener is
     * registered by the requestAudioFocus call in setPrimaryItem.
     */
    private val audioFocusListener: AudioManager.OnAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    if (currentVideoView?.isPlaying() == true && !hasPopupMenu) {
                        currentVideoView?.pause()
                    }
                }
                // 0 即 AUDIOFOCUS_NONE
                AudioManager.AUDIOFOCUS_LOSS, 0 -> {
                    if (currentVideoView?.isPlaying() == true && !hasPopupMenu) {
                        currentVideoView?.release()
                    }
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (currentVideoView?.isPlaying() == false) {
                        currentVideoView?.start()
                    }
                }
            }
        }

    /**
     * Smaller screen edge in pixels, e.g. 2340x1080 gives 1080; used as the size argument for the
     * thumbnail URL helpers.
     */
    private val screenShortSide: Int
    /**
     * Floor added to every margin passed to updateSeekBarMargin.
     */
    private val seekBarMinBottomMargin: Int

    // 用于记录当前显示的大图
    private val photoViews = SparseArray<PhotoView>(3)

    // 用于记录当前显示的视频
    private val videoViews = SparseArray<MelveBexVideoView>(3)

    init {
        // The receiver is registered on the container's context, and onDestroy must unregister it
        // from that same context.
        container.context.registerReceiver(
            networkReceiver,
            IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        )
        val displayMetrics: DisplayMetrics =
            container.context.applicationContext.resources.displayMetrics
        val widthPixels = displayMetrics.widthPixels
        val heightPixels = displayMetrics.heightPixels
        screenShortSide = if (widthPixels > heightPixels) heightPixels else widthPixels
        seekBarMinBottomMargin = container.context.resources
            .getDimension(R.dimen.private_album_video_progress_margin_bottom_min).toInt()
        // EventBus rejects registration of a class without @Subscribe methods; onNetworkChanged
        // satisfies this.
        EventBus.getDefault().register(this)
    }

    /**
     * Invoked when any entry of the long-click dialog is chosen; the chosen index is not passed
     * on.
     */
    interface DeleteCallback {
        fun onDelete()
    }

    private fun pausePrimaryVideoIfNeeded() {
        // Acts only when a popup menu exists and a video is current, and then only asks that video
        // to capture its last frame.
        if (hasPopupMenu && currentVideoView != null) {
            currentVideoView!!.captureLastFrame()
        }
    }

    /**
     * 加载大图
     *
     * @param view  加载的View
     * @param media 加载的media
     */
    private fun loadPhoto(view: PhotoView, media: MelveBexPreviewMediaBean) {
        // Requires the PhotoView's context to be an Activity, otherwise the cast throws; a
        // finishing Activity gets no load at all.
        if ((view.context as Activity).isFinishing) {
            return
        }
        // A null progress means the local original has not been checked yet; after this block it
        // is 100 or -1, so the file check runs once per bean while the progress stays set.
        if (media.originalPicDownloadProgress == null && media.original) {
            // 先通过原图下载路径判断图片是否已经下载，已经下载就加载已经下载的本地原图
            val originPath = StoragePathUtil.getDownloadPath(
                container.context,
                media.mediaUrl
            )
            val file: File = File(originPath)
            if (file.exists()) {
                media.originalPicDownloadProgress = 100
                media.originPath = originPath
            } else {
                media.originalPicDownloadProgress = -1
            }
        }
        // The downloaded original is used only when progress is exactly 100 and originPath is
        // non-empty; every other case loads from the network URL.
        if (media.originalPicDownloadProgress == null || media.originalPicDownloadProgress != 100 || TextUtils.isEmpty(
                media.originPath
            )
        ) {
            // 加载图片
            val listener = ImageReadyListener(view, media)
            // Glide runs only when the callback returns false, meaning it did not handle the load;
            // with no callback set, null == false is false and nothing is loaded.
            if (mediaEventCallback?.onImageLoaded(
                    view,
                    media.mediaUrl,
                    listener
                ) == false
            ) {
                val opts: RequestOptions = RequestOptions()
                    .placeholder(android.R.color.transparent)
                val layer = mediaEventCallback?.createTransformation()
                if (layer != null) {
                    opts.transform(layer)
                }
                // The main request asks for a screenShortSide-sized thumbnail while a second
                // request with size 0 runs in parallel as Glide's thumbnail and is shown until the
                // main image arrives.
                Glide.with(view)
                    .load(ImageUtils.appendFineThumbSuffix(media.mediaUrl, screenShortSide))
                    .thumbnail(
                        Glide.with(view)
                            .load(ImageUtils.appendFineThumbSuffix(media.mediaUrl, 0))
                    )
                    .listener(listener)
                    .apply(opts)
                    .into(view)
            }
        } else {
            // The local original is loaded without placeholder or callback transformation, but
            // still through ImageReadyListener so long images get their fit scale.
            val file: File = File(media.originPath)
            Glide.with(view)
                .load(file)
                .listener(ImageReadyListener(view, media))
                .into(view)
        }
    }

    /**
     * @param media 被改动的媒体对象
     */
    fun reloadPhoto(position: Int, media: MelveBexPreviewMediaBean) {
        // Only pages that are currently instantiated are reloaded; other positions load from the
        // updated bean when instantiateItem next runs.
        val photoView = photoViews.get(position)
        if (photoView != null) {
            loadPhoto(photoView, media)
        }
    }

    /**
     * 加载视频封面
     *
     * @param view     加载的View
     * @param imageUrl 图片url
     */
    private fun loadCover(view: ImageView, imageUrl: String?) {
        // Clearing the image matters because pooled layouts are reused and would otherwise keep
        // the previous video's cover.
        if (TextUtils.isEmpty(imageUrl)) {
            view.setImageBitmap(null)
            return
        }
        // FitCenter is always applied, followed by the callback's transformation when one is
        // supplied.
        val layer = if (mediaEventCallback == null) null else
            mediaEventCallback!!.createTransformation()
        val opts: RequestOptions = if (layer == null) {
            RequestOptions()
                .placeholder(android.R.color.transparent)
                .transform(FitCenter())
        } else {
            RequestOptions()
                .placeholder(android.R.color.transparent)
                .transforms(FitCenter(), mediaEventCallback?.createTransformation()!!)
        }
        Glide.with(view)
            .load(ImageUtils.appendThumbSuffix(imageUrl!!, screenShortSide))
            .apply(opts)
            .into(view)
    }

    fun updateSeekBarMargin(position: Int, margin: Int) {
        // Does nothing when no video page is instantiated at position; otherwise, e.g. margin 20
        // with a floor of 16 gives a bottom margin of 36 pixels.
        val videoView = videoViews[position] ?: return
        val seekBarLl = videoView.findViewById<LinearLayout>(R.id.privateVideoSeekBarLl)
        val layoutParams = seekBarLl.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.bottomMargin = margin + seekBarMinBottomMargin
        seekBarLl.layoutParams = layoutParams
    }

    /**
     * @param container 父容器
     * @param position  需要数据的index
     * @param item      对应需要删除的对象
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The player is released before its layout goes back to the pool so a reused layout starts
        // without a running video, and the sparse array entry is removed so setters and
        // reloadPhoto skip this page.
        val view = item as View
        container.removeView(view)
        if (view is DragDownToDismissLayout) {
            val playView = view.findViewById<View>(R.id.previewMediaView)
            if (playView is MelveBexVideoView) {
                playView.release()
                videoPool.release(view)
                videoViews.delete(position)
            } else if (playView is PhotoView) {
                imagePool.release(view)
                photoViews.delete(position)
            }
        }
    }

    override fun getCount(): Int {
        return data.size
    }

    /**
     * @param item 对应的视图
     * @return 位置未变返回POSITION_UNCHANGED，否则返回POSITION_NONE
     */
    override fun getItemPosition(item: Any): Int {
        // Compares the bean's current index in data (found by equals) with the position tagged in
        // instantiateItem; e.g. a view tagged 3 whose bean now sits at index 2, or was removed and
        // gives -1, returns POSITION_NONE so the pager recreates it.
        val `object` =
            item as View
        val index =
            data.indexOf(`object`.getTag(R.id.melveBexPagerData))
        val tagIndex = `object`.getTag(R.id.melveBexPagerPosition)
        return if (tagIndex !is Int || index != tagIndex) {
            POSITION_NONE
        } else {
            POSITION_UNCHANGED
        }
    }

    /**
     * instantiateItem returns the page view itself, so identity is the right match.
     */
    override fun isViewFromObject(view: View, o: Any): Boolean {
        return view === o
    }

    /**
     * @param container 该视图页卡的容器
     * @param position  当前的数据的位置
     * @return 当前视图
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val media = data[position]
        val rootView: View
        // Type 1 takes the photo path; every other value is treated as a video.
        if (media.type == 1) {
            rootView = obtainImageItem(container)
            val playView =
                rootView.findViewById<PhotoView>(R.id.previewMediaView)
            loadPhoto(playView, media)
            photoViews.put(position, playView)
        } else {
            rootView = obtainVideoItem(container, position)
            val playView =
                rootView.findViewById<MelveBexVideoView>(R.id.previewMediaView)
            // The third argument is true only while no popup menu has been seen by any video item.
            playView.setVideoSource(
                media.mediaId,
                media.mediaUrl,
                !hasPopupMenu
            )
            loadCover(playView.getCoverView(), data[position].cover)
            videoViews.put(position, playView)

            // 设置Seekbar是否显示
            playView.findViewById<LinearLayout>(R.id.privateVideoSeekBarLl).visibility =
                if (this.isSeekBarVisible
                ) View.VISIBLE
                else View.GONE
        }

        // These two tags are what getItemPosition reads back to detect moved or removed items.
        rootView.setTag(R.id.melveBexPagerPosition, position)
        rootView.setTag(R.id.melveBexPagerData, data.get(position))
        container.addView(rootView)
        // 在view添加完成后回调
        mediaEventCallback?.onItemRecycled(position, rootView)
        return rootView
    }

    override fun notifyDataSetChanged() {
        // Resetting the position keeps the same-position guard in setPrimaryItem from skipping the
        // next call, since the page at that index may now hold another item.
        currentPosition = -1
        super.notifyDataSetChanged()
    }

    /**
     * 销毁
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Only videos inside pages still attached to the pager are released, and only when no
        // popup menu exists; the unregister and abandon calls below always run. Calling this twice
        // would make unregisterReceiver throw for the already removed receiver.
        if (!hasPopupMenu) {
            val childCount = container.childCount
            for (i in 0 until childCount) {
                val childAt = container.getChildAt(i)
                if (childAt is ViewGroup) {
                    val mediaView =
                        childAt.findViewById<View>(R.id.previewMediaView)
                    if (mediaView is MelveBexVideoView) {
                        mediaView.release()
                    }
                }
            }
        }
        container.context.unregisterReceiver(networkReceiver)
        EventBus.getDefault().unregister(this)
        audioManager?.abandonAudioFocus(audioFocusListener)
    }

    /**
     * 网络状态改变监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNetworkChanged(event: NetworkChangedEvent) {
        currentVideoView?.let {
            // The warning appears only for a playing video when a network exists that is not
            // Wi-Fi.
            if (it.isPlaying() && event.hasNet && !event.isWifi) {
                it.showAutoPlayWarning()
            }
        }
    }

    /**
     * pause
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        currentVideoView?.pageVisible = false
        // The condition reduces to: no popup menu, or autoplay not paused; a playing video is then
        // paused and flagged for resume.
        if (currentVideoView?.isPlaying() == true && (!hasPopupMenu || (!isAutoPlayPaused && hasPopupMenu))) {
            resumedWithVideo = true
            currentVideoView?.pause()
        } else {
            resumedWithVideo = false
        }
    }

    /**
     * resume
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        currentVideoView?.pageVisible = true
        // Playback restarts only when onPause paused it, so a video the user had stopped stays
        // stopped.
        if (resumedWithVideo) {
            currentVideoView?.start()
        } else {
            // Android 7.0 以下，未在播放时访问一次封面视图
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && currentVideoView?.isPlaying() == false) {
                currentVideoView?.getCoverView()
            }
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        // ViewPager calls this repeatedly for the same page, so work runs once per change of
        // position; while isAutoPlayPaused is true nothing, including currentPosition, is updated.
        if (currentPosition == position || isAutoPlayPaused) {
            return
        }
        currentPosition = position
        if (!hasPopupMenu) {
            // The previous video is paused before the new page is handled, except when a popup
            // menu exists.
            currentVideoView?.pause()
        }
        // A non-ViewGroup item still counts as the current position but gets no playback handling.
        val rootView: ViewGroup = item as? ViewGroup ?: return
        val playView =
            rootView.findViewById<View>(R.id.previewMediaView)
        if (mediaEventCallback != null) {
            mediaEventCallback!!.onItemSelected(position, rootView, playView)
        }
        if (playView is MelveBexVideoView) {
            val context = container.context
            // Refreshes the receiver's connection state before a video starts on the new page.
            networkReceiver.updateConnectionState(context)
            // With a popup menu, or when the video is already playing, it is resumed instead of
            // started.
            if (hasPopupMenu || playView.isPlaying()) {
                playView.resumePlayback()
            } else {
                playView.start()
            }
            currentVideoView = playView
            // Transient focus means another app's playback is only paused; losses and gains then
            // arrive at audioFocusListener.
            audioManager?.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        } else {
            // Photo pages give up focus, but currentVideoView still refers to the last video.
            audioManager?.abandonAudioFocus(audioFocusListener)
        }
    }

    /**
     * 获取一个大图播放单元
     *
     * @param container 根视图
     * @return 视图对应的View
     */
    private fun obtainImageItem(container: ViewGroup): DragDownToDismissLayout {
        // Listeners are attached only when a layout is inflated; pooled layouts keep them, and
        // they read mediaEventCallback and isLongClickEnabled when the event fires.
        var rootView: DragDownToDismissLayout? = imagePool.acquire()
        if (rootView == null) {
            val inflater =
                LayoutInflater.from(container.context)
            rootView = inflater.inflate(
                R.layout.private_album_preview_media_image_item,
                container,
                false
            ) as DragDownToDismissLayout
            val playView =
                rootView.findViewById<PhotoView>(R.id.previewMediaView)
            playView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mediaEventCallback?.onDismiss()
                }
            });
            playView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    if (!isLongClickEnabled) {
                        return false
                    }
                    showLongClickDialog(v)
                    return true
                }
            })
            playView.setOnScaleChangeListener { scaleFactor, focusX, focusY ->
                mediaEventCallback?.onDragProgress(scaleFactor)
            }
            mediaEventCallback?.onContainerAttached(rootView.findViewById(R.id.previewContainer))
        }
        val playView =
            rootView!!.findViewById<PhotoView>(R.id.previewMediaView)
        // Scale levels are reset on every reuse because ImageReadyListener replaces them for long
        // images.
        playView.setMinimumScale(1.0f)
        playView.setMediumScale(1.75f)
        playView.setMaximumScale(3.0f)
        return rootView
    }

    /**
     * @param container 父容器
     * @param index     需要展示的播放单元
     * @return 对应索引的View
     */
    private fun obtainVideoItem(container: ViewGroup, index: Int): DragDownToDismissLayout {
        // getPopupMenu is asked only for a newly inflated layout, so a pooled layout keeps the
        // popup it was built with.
        var rootView: DragDownToDismissLayout? = videoPool.acquire()
        if (rootView == null) {
            val inflater =
                LayoutInflater.from(container.context)
            rootView = inflater.inflate(
                R.layout.private_album_preview_media_video_item,
                container,
                false
            ) as DragDownToDismissLayout
            val popupMenuView = mediaEventCallback?.getPopupMenu(index)
            val playView =
                rootView.findViewById<MelveBexVideoView>(R.id.previewMediaView)
            playView.initPlayer(popupMenuView)
            // A single non-null popup menu sets hasPopupMenu for the whole adapter; without one
            // the player loops.
            if (popupMenuView != null) {
                hasPopupMenu = true
            } else {
                playView.setLooping(true)
            }
            if (this.showCloseButton) {
                playView.findViewById<View>(R.id.melveBexVideoClose).visibility =
                    View.VISIBLE
                playView.findViewById<View>(R.id.melveBexVideoClose)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            mediaEventCallback?.onDismiss()
                        }
                    })
            }
            // The long click is consumed even when long clicks are disabled, so nothing else
            // reacts to it.
            playView.onLongClickControllerListener = View.OnLongClickListener { view ->
                if (isLongClickEnabled) {
                    showLongClickDialog(view)
                }
                true
            }
            playView.onCoverVisibilityChangedListener =
                { cover, visible ->
                    mediaEventCallback?.setCoverVisible(
                        cover, visible
                    )
                }
            playView.onControllerStateChangedListener =
                { visible ->
                    mediaEventCallback?.onFullscreenChanged(
                        visible
                    )
                }
            mediaEventCallback?.onContainerAttached(rootView.findViewById(R.id.previewContainer))
            // The player size is set once, at inflation, to the full screen size.
            playView.setViewSize(
                DensityUtils.screenWidth(),
                DensityUtils.screenHeight()
            )
        }
        // Runs for new and pooled layouts alike, so the controller is shown each time a page is
        // obtained without a popup menu.
        if (!hasPopupMenu) {
            rootView!!.findViewById<MelveBexVideoView>(R.id.previewMediaView)
                .showController()
        }
        return rootView!!
    }

    /**
     * show long click dialog
     *
     * @param view the view which opened the dialog
     */
    private fun showLongClickDialog(view: View) {
        val size = data.size
        // Uses the primary page's position rather than the clicked view's, and does nothing while
        // no valid primary position is recorded.
        if (currentPosition >= 0 && currentPosition < size) {
            val media = data[currentPosition]
            // Any URL starting with http, including https, counts as remote.
            if (!media.mediaUrl.startsWith("http")) {
                // no long-click dialog for local pic or video
                return
            }
            val context = view.context
            if (context is Activity && !context.isFinishing) {
                // The dialog is shown only on a live Activity, and every item of the array leads
                // to onDelete.
                AlertDialog.Builder(context)
                    .setItems(
                        R.array.private_album_long_click_media
                    ) { dialog: DialogInterface, which: Int ->
                        callback.onDelete()
                    }
                    .show()
            }
        }
    }

    /**
     * Holds the PhotoView weakly so a pending Glide callback does not keep a destroyed page alive;
     * returning false lets Glide put the drawable into the view itself.
     */
    class ImageReadyListener(
        imageView: PhotoView,
        private val media: MelveBexPreviewMediaBean
    ) : RequestListener<Drawable> {
        private val imageViewRef: WeakReference<PhotoView>

        init {
            this.imageViewRef = WeakReference<PhotoView>(imageView)
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            return false
        }

        override fun onResourceReady(
            resource: Drawable?,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            if (resource == null) {
                return false
            }
            val imageView = imageViewRef.get()
                ?: return false
            // Falls back to the screen size when the view has not been laid out yet and reports 0.
            val w = if (imageView.width == 0) DensityUtils.screenWidth() else imageView.width
            val h = if (imageView.height == 0) DensityUtils.screenHeight() else imageView.height

            // Compares image aspect with view aspect; e.g. a 1000x5000 image in a 1080x2160 view
            // gives 5.0 / 2.0 = 2.5, above 1.2, so it counts as a long image.
            if (media.height.toFloat() / media.width / (h / w.toFloat()) > 1.2f) {
                // 长图：按视图宽度铺满显示
                val fitScale = w / (media.width * h.toFloat() / media.height)
                imageView.setImageDrawable(resource)
                imageView.setScaleLevels(fitScale * 4.0f / 7f, fitScale, fitScale * 3.0f)

                // Animates to fitScale 250 ms later, anchored at the view's top-left corner.
                imageView.postDelayed(
                    {
                        imageView.setScale(
                            fitScale,
                            0f,
                            0f,
                            true
                        )
                    },
                    250L
                )
                // True tells Glide the drawable was already set here, so it does not set it again.
                return true
            } else {
                return false
            }
        }
    }

}
