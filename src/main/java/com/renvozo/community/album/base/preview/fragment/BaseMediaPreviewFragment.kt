/*
 * Shows a list of preview media in a swipeable pager and saves the visible item to the device
 * album on request. The constructor packs its values into the arguments bundle, and the fragment
 * reads them back from there. onCreateView and onViewCreated inflate the layout and build a
 * MediaPagerAdapter around the shared mediaBeanList. The adapter is then wired back to this
 * fragment and observes its lifecycle. downloadMedia first asks for storage permission, then picks
 * one save path and drives a progress dialog from DownloadInfo LiveData. Subclasses can override
 * the permission, download-task and result hooks.
 */
package com.renvozo.community.album.base.preview.fragment

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.renvozo.community.album.base.R
import com.renvozo.community.album.base.preview.adapter.MediaPagerAdapter
import com.renvozo.community.album.base.preview.bean.MelveBexPreviewMediaBean
import com.renvozo.community.album.base.preview.widget.DragDownToDismissLayout
import com.renvozo.community.album.base.preview.widget.SexyIndicator
import com.renvozo.community.album.base.preview.widget.ViewPagerFix
import com.renvozo.community.album.base.preview.widget.player.VideoCacheManager
import com.renvozo.community.album.base.util.DownloadInfo
import com.renvozo.community.album.base.util.DownloadManager2
import com.renvozo.community.album.base.util.DownloadStateEnum
import com.renvozo.community.album.base.util.DownloadTask
import com.renvozo.community.album.base.util.MediaStoreUtil
import com.renvozo.community.album.base.util.PermissionHelper
import com.renvozo.community.album.base.util.toast
import media.preview.MediaPreviewListener
import java.io.File

/**
 * Every constructor argument is written into the arguments bundle and read back from it, not kept
 * in fields. The adapter-backed methods (setVideoPlaying, setVideoMuted, updateCurrentPosition,
 * deleteCurrentFeed) need onViewCreated to have run first.
 */
open class BaseMediaPreviewFragment(
        medias: ArrayList<MelveBexPreviewMediaBean> = ArrayList(),
        medPos: Int = 0,
        stopVideoAfterClose: Boolean = false,
        showCloseOrIndexIcon: Boolean = false,
        albumCanDownload: Boolean = false)
    : Fragment(), MediaPreviewListener {
    /**
     * Assigned only in onViewCreated. Touching it earlier throws
     * UninitializedPropertyAccessException, which setDownloadButtonVisible avoids with an
     * isInitialized check.
     */
    protected lateinit var adapter: MediaPagerAdapter
    private var videoPlaying = false
    private val permissionHelper = PermissionHelper()
    /**
     * A single dialog instance is reused for every download, so showProgressDialog checks isAdded
     * before showing it again.
     */
    private val progressDialog: ProgressDialogFragment by lazy { ProgressDialogFragment() }
    /**
     * Defaults to true. It is copied into adapter.isLongClickEnabled, which is the flag
     * onDownloadClick actually checks.
     */
    private var downloadEnabled = true

    /**
     * Passed to DownloadManager2.startDownload, but only for fresh downloads.
     */
    var scale = 1.0f

    /**
     * The `!!` throws if the arguments have no list under this key. onCreate and deleteCurrentFeed
     * change this same list in place, and the adapter was given this instance.
     */
    open val mediaBeanList: ArrayList<MelveBexPreviewMediaBean> by lazy {
        this.arguments?.getParcelableArrayList<MelveBexPreviewMediaBean>(EXTRA_KEY_MEDIA_WRAPPERS)!!
    }

    /**
     * This block must stay above initialPosition, because initializers run in declaration order
     * and initialPosition reads medPos from the bundle set here.
     */
    init {
        arguments = Bundle().apply {
            putParcelableArrayList(EXTRA_KEY_MEDIA_WRAPPERS, medias)
            putInt(EXTRA_KEY_MEDIAS_POS, medPos)
            putBoolean(EXTRA_KEY_SHOW_CLOSE_OR_INDEX_ICON, showCloseOrIndexIcon)
            putBoolean(EXTRA_KEY_STOP_VIDEO_AFTER_CLOSE, stopVideoAfterClose)
            putBoolean(EXTRA_KEY_ALBUM_CAN_DOWNLOAD_FLAG, albumCanDownload)
        }
    }

    // Read once at construction time
    open val initialPosition: Int = this.arguments?.getInt(EXTRA_KEY_MEDIAS_POS, 0) ?: 0

    /**
     * Both getters look the pager up on each call and return null when there is no view, either
     * before onCreateView or after the view is destroyed.
     */
    protected val mediaPagerView: ViewPager?
        get() = view?.findViewById<ViewPagerFix>(R.id.melveBexMediaVp)

    val mediaPager: ViewPager?
        get() = view?.findViewById<ViewPagerFix>(R.id.melveBexMediaVp)

    /**
     * Falls back to 0 when no view exists.
     */
    val currentPosition: Int
        get() = mediaPagerView?.currentItem ?: 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Paints the host window with the same scrim colour the drag-to-dismiss layout uses.
        this.activity?.window?.decorView?.setBackgroundColor(DragDownToDismissLayout.scrimColor)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no media, one placeholder bean with an empty URL is added so the pager still has a
        // page, and the host activity is asked to finish.
        if (this.mediaBeanList.isEmpty()) {
            this.mediaBeanList.add(MelveBexPreviewMediaBean(
                    0L, "", "", 1, 0, 0, false, 0, 0))
            this.activity?.finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.private_album_base_preview_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Autoplay is un-paused on every resume, so a pause set earlier does not outlast a trip to
        // the background.
        this.setVideoPlaying(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val showIcon = arguments!!.getBoolean(EXTRA_KEY_SHOW_CLOSE_OR_INDEX_ICON, false)
        this@BaseMediaPreviewFragment.setDownloadButtonVisible(arguments?.getBoolean(EXTRA_KEY_ALBUM_CAN_DOWNLOAD_FLAG, false) ?: false)
        val mediaBeans = this.mediaBeanList
        val mediaVp: ViewPagerFix = requireView().findViewById(R.id.melveBexMediaVp)
        // The adapter's DeleteCallback.onDelete starts downloadMedia for the current item.
        this.adapter = MediaPagerAdapter(mediaBeans, mediaVp, showIcon, object : MediaPagerAdapter.DeleteCallback {
            override fun onDelete() {
                downloadMedia()
            }
        })
        this.adapter.mediaEventCallback = this

        this@BaseMediaPreviewFragment.mediaPagerView!!.adapter = this.adapter
        this.adapter.isLongClickEnabled = downloadEnabled

        // Registered as a lifecycle observer, so the adapter gets this fragment's lifecycle
        // events.
        this.lifecycle.addObserver(this.adapter)
        val medPos = this@BaseMediaPreviewFragment.initialPosition
        // The start page is set only after the adapter is attached, because the pager has no items
        // before then.
        this.mediaPagerView!!.setCurrentItem(medPos)

        // The indicator stub is inflated, and the download click listener attached, only when the
        // show-icon flag is true.
        if (showIcon) {
            requireView().findViewById<ViewStub>(R.id.melveBexIndicatorLayoutVs).inflate()
            requireView().findViewById<SexyIndicator>(R.id.melveBexPreviewIndicator).setPages(this.mediaBeanList.size, medPos)
            requireView().findViewById<SexyIndicator>(R.id.melveBexPreviewIndicator).bindViewPager(requireView().findViewById<ViewPagerFix>(R.id.melveBexMediaVp))

            requireView().findViewById<TextView>(R.id.melveBexMediaPreviewDownloadTv).setOnClickListener {
                this.onDownloadClick()
            }
        }
        val downloadTv: TextView? = requireView().findViewById(R.id.melveBexMediaPreviewDownloadTv)
        // Visibility follows downloadEnabled even when no click listener was attached above.
        downloadTv?.visibility = if (downloadEnabled) View.VISIBLE else View.GONE
        // Catches the placeholder bean added in onCreate. It also catches a real single-item list
        // whose URL is empty.
        if (this.mediaBeanList.size == 1 && this.mediaBeanList[0].mediaUrl.isEmpty()) {
            this.activity?.finish()
        }
    }

    fun setVideoPlaying(playing: Boolean) {
        this.videoPlaying = playing
        // While playing is true, the adapter's autoplay is paused.
        this.adapter.isAutoPlayPaused = playing
    }

    fun setVideoMuted(visible: Boolean) {
        // The flag goes straight to the adapter's seek bar visibility.
        this.adapter.isSeekBarVisible = visible
    }

    fun updateCurrentPosition(position: Int) {
        // Hands the adapter both the pager's current item and the given position.
        this.adapter.updateSeekBarMargin(currentPosition, position)
    }

    /**
     * The hook downloadMedia uses. Subclasses can replace it, as long as they run grantedRunnable
     * once permission is granted.
     */
    open fun requestPermission(activity: Activity, permission: String,
                               deniedRunnable: (() -> Unit)?, grantedRunnable: () -> Unit) {
        this.permissionHelper.requestPermission(
                activity,
                permission,
                deniedRunnable,
                grantedRunnable
        )
    }

    /** Told when saving a media to the album fails. */
    open fun onDownloadError(throwable: Throwable) {
    }

    /** Told when the user cancels a download, with the media's kind, URL and target path. */
    open fun onDownloadResult(isVideo: Boolean, url: String, path: String) {
    }

    /**
     * Returning null selects the built-in fallbacks. For a cached video that means a direct
     * saveToAlbum, and for a fresh download the null is passed on to startDownload.
     */
    open fun createDownloadTask(srcPath: String, targetPath: String, isVideo: Boolean): DownloadTask? = null

    /**
     * This is the success end of a download. It closes the dialog, registers the file in
     * MediaStore, triggers a media scan and shows the saved toast.
     */
    open fun saveMediaToAlbum(path: String, context: FragmentActivity, isVideo: Boolean) {
        this.dismissProgressDialog()

        MediaStoreUtil.insertMediaStore(path, context, isVideo)

        MediaStoreUtil.scanFile(path, context)

        context?.let { toast(it, R.string.private_album_saved_to_album) }
    }

    open fun downloadMedia() {
        val context = this.activity ?: return
        // Everything below runs only after permission is granted. The checks go in this order: a
        // download already running, a file already at the target path, a fully loaded original
        // picture, a cached video, and finally a fresh download.
        this.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, null) {
            val mediaBean = this.mediaBeanList[this.mediaPagerView!!.currentItem]
            val url = mediaBean.mediaUrl
            val type = mediaBean.type
            // A media type of 2 is treated as video.
            val isVideo = type == 2
            val path = DownloadManager2.buildSavePath(context, url, isVideo)

            fun showDownloadingDialog(url: String, isVideo: Boolean, path: String) {
                // Cancelling the dialog stops the download for this URL, closes the dialog and
                // reports through onDownloadResult.
                this.showProgressDialog {
                    DownloadManager2.cancelDownload(url, this@BaseMediaPreviewFragment)
                    this@BaseMediaPreviewFragment.dismissProgressDialog()
                    this@BaseMediaPreviewFragment.onDownloadResult(isVideo, url, path)
                }
            }

            val observer = Observer<DownloadInfo> {
                // Null values are ignored. Any state other than success, failure or downloading
                // just closes the dialog.
                if (it == null) {
                    return@Observer
                }
                when (it.state) {
                    DownloadStateEnum.STATE_SUCCESS -> {
                        this.saveMediaToAlbum(path, context, isVideo)
                    }
                    DownloadStateEnum.STATE_FAILED -> {
                        this.dismissProgressDialog()
                        context?.let { toast(it, R.string.private_album_net_error) }
                    }
                    DownloadStateEnum.STATE_DOWNLOADING -> {
                        this.updateProgress(it.progress)
                    }
                    else -> {
                        this.dismissProgressDialog()
                    }
                }
            }
            //是否正在下载
            val data = DownloadManager2.getLiveState(url)
            // This is null when DownloadManager2 has no LiveData for the URL or the LiveData holds
            // no value yet.
            val s = data?.value?.state

            if (s == DownloadStateEnum.STATE_DOWNLOADING) {
                showDownloadingDialog(url, isVideo, path)
                // A second tap during a download reattaches to the existing LiveData instead of
                // starting another download. Because the fragment is the owner, the observer is
                // dropped when it is destroyed.
                data?.observe(this, observer)
                return@requestPermission
            }
            //是否已下载
            if (File(path).exists()) {
                context?.let { toast(it, R.string.private_album_saved_to_album) }
                return@requestPermission
            }
            val pct = mediaBean.originalPicDownloadProgress
            // A picture whose original has fully loaded (progress 100) is saved from originPath,
            // with no dialog or observer. Failures go to onDownloadError.
            if (!isVideo && pct == 100 && !mediaBean.originPath.isNullOrEmpty() && File(mediaBean.originPath).exists()) {
                this.activity?.let {
                    DownloadManager2.saveToAlbum(it, mediaBean.originPath, path, isVideo) { e ->
                        this@BaseMediaPreviewFragment.onDownloadError(e)
                    }
                }
                return@requestPermission
            }
            val application = this.activity?.application ?: return@requestPermission
            if (isVideo && VideoCacheManager.getCache(application).isCached(url)) {
                val cached = VideoCacheManager.getCache(application).getCachedFile(url).absolutePath
                val task = this.createDownloadTask(cached, path, true)
                // In this branch no progress dialog is shown, so updateProgress drops progress
                // values.
                if (task != null) {
                    DownloadManager2.attachTask(url, task, null)
                            .observe(this, observer)
                } else {
                    activity?.let {
                        DownloadManager2.saveToAlbum(it, cached, path, true) { e ->
                            this@BaseMediaPreviewFragment.onDownloadError(e)
                        }
                    }
                    // The success state is published only when LiveData already exists for the
                    // URL. If data is null, the DownloadInfo built here is discarded.
                    val value = data?.value ?: DownloadInfo()
                    value.progress = 100
                    value.state = DownloadStateEnum.STATE_SUCCESS
                    data?.postValue(value)
                }
            } else {
                // The observer is attached before the dialog is shown. Progress that arrives while
                // the dialog is not yet visible is dropped by updateProgress.
                DownloadManager2.startDownload(url, path, this.scale, this.createDownloadTask(path, path, false))
                        .observe(this, observer)
                showDownloadingDialog(url, isVideo, path)
            }
        }
    }

    private fun updateProgress(progress: Int) {
        // Progress that arrives before the dialog is shown or after it is dismissed is ignored.
        if (this.progressDialog.isVisible) {
            progressDialog.setProgress(progress)
        }
    }

    private fun showProgressDialog(cancelErrorCb: (() -> Unit)?) {
        val state = this.lifecycle.currentState
        // Below STARTED the whole call is skipped, including setting the cancel listener, so no
        // dialog appears for that download.
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            if (!this@BaseMediaPreviewFragment.progressDialog.isAdded) {
                this@BaseMediaPreviewFragment.progressDialog.show(childFragmentManager, "progress_dialog")
            }
            this@BaseMediaPreviewFragment.progressDialog.setCancelListener(cancelErrorCb)
        }
    }

    private fun dismissProgressDialog() {
        // 当前Fragment不处于attach状态
        if (this@BaseMediaPreviewFragment.progressDialog.fragmentManager == null) {
            return
        }
        // The allowing-state-loss variant lets this run even after the fragment's state has been
        // saved.
        this@BaseMediaPreviewFragment.progressDialog.dismissAllowingStateLoss()
    }

    //刷新到指定位置
    fun deleteCurrentFeed(group: Int): Int {
        // Removes every bean in the group and returns where the pager should land, or -1 if the
        // list is now empty. For example, deleting group 2 from groups [1,1,2,2,3] leaves [1,1,3],
        // moves the pager to index 2 and returns 2.
        this.mediaBeanList.removeAll { it.group == group }
        this.adapter.notifyDataSetChanged()
        if (this.mediaBeanList.isEmpty()) {
            return -1
        }
        // Skipped when the list is empty, because the method has already returned -1.
        this.arguments?.putParcelableArrayList(EXTRA_KEY_MEDIA_WRAPPERS, this.mediaBeanList)
        val first = this.mediaBeanList.indexOfFirst { it.group == group + 1 }

        return if (first >= 0) {
            this.mediaPagerView!!.setCurrentItem(first, false)
            first
        } else {
            // When no group+1 exists, this returns the last index of group-1 without moving the
            // pager. For example, deleting group 3 from [1,1,2,2,3] returns 3, and a missing
            // group-1 gives -1.
            this.mediaBeanList.indexOfLast { it.group == group - 1 }
        }
    }

    private fun onDownloadClick() {
        // Gated by the adapter flag, which mirrors downloadEnabled.
        if (this.adapter.isLongClickEnabled) {
            this.downloadMedia()
        }
    }

    fun setDownloadButtonVisible(visible: Boolean) {
        downloadEnabled = visible
        // Before onViewCreated, the adapter and view do not exist yet, so only the flag is stored
        // and onViewCreated applies it later.
        if (this::adapter.isInitialized) {
            this.adapter.isLongClickEnabled = visible
        }
        val tv: TextView? = view?.findViewById(R.id.melveBexMediaPreviewDownloadTv)
        if (visible) {
            tv?.visibility = View.VISIBLE
        } else {
            tv?.visibility = View.GONE
        }
    }

    /**
     * These keys name the entries the constructor writes into the arguments bundle.
     */
    companion object {
        const val EXTRA_KEY_MEDIA_WRAPPERS = "extra_key_media_wrappers"
        const val EXTRA_KEY_MEDIAS_POS = "extra_key_medias_pos"
        const val EXTRA_KEY_SHOW_CLOSE_OR_INDEX_ICON = "extra_key_show_close_or_index_icon"
        const val EXTRA_KEY_STOP_VIDEO_AFTER_CLOSE = "extra_key_stop_video_after_close"
        const val EXTRA_KEY_ALBUM_CAN_DOWNLOAD_FLAG = "extra_key_album_can_download_flag"
    }

}
