/*
 * Shows a full-screen media pager built on BaseMediaPreviewFragment, with an optional overlay for
 * the feed that the current page belongs to and a per-image button that downloads the original
 * picture. Constructor values are stored in the arguments Bundle and read back in onCreate. Each
 * media's group indexes feedList, so selecting a page sets currentFeed and rebinds the overlay.
 * Download progress lives on each media bean: null means none, -1 idle or failed, 0 to 99
 * downloading, 100 done. updateOriginalImageButton draws that state. Comment events, received
 * while a view exists, keep feed comment lists and counts in step.
 */
package com.renvozo.community.album.ui.preview

import com.renvozo.community.util.showToast
import com.renvozo.community.util.showToastText
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.text.format.DateUtils
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.FragmentExtension.getSafeActivity
import com.renvozo.community.album.base.extension.FragmentExtension.runOnDestroy
import com.renvozo.community.album.base.preview.bean.MelveBexPreviewMediaBean
import com.renvozo.community.album.base.preview.fragment.BaseMediaPreviewFragment
import com.renvozo.community.album.base.util.DownloadManager2
import com.renvozo.community.album.base.util.DownloadStateEnum
import com.renvozo.community.album.base.util.ImageUtils
import videoedit.core.MainThreadUtils
import com.renvozo.community.album.base.util.StoragePathUtil
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.ui.detail.repository.DetailFeedRepository
import com.renvozo.community.album.util.DeviceUtils
import app.album.event.CommentAddedEvent
import app.album.event.CommentDeletedEvent
import app.album.event.FeedDeletedEvent
import album.share.AlbumFacade
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import result.AlbumCreateResult
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Every parameter has a default, so the class also has a no-argument constructor. The base class
 * receives the negations of showFeedInfo and shareable, not the values themselves.
 */
class MelveBexMediaPreviewFragment(
        medias: ArrayList<MelveBexPreviewMediaBean> = ArrayList(),
        position: Int = 0,
        enterAnim: Boolean = false,
        showFeedInfo: Boolean = false,
        albumOwnerUid: Long = 0,
        feedList: ArrayList<AlbumFeedBean>? = null,
        albumId: Long? = null,
        currentFeedId: Long? = null,
        currentFeedUserUid: Long = 0,
        shareable: Boolean = false
) : BaseMediaPreviewFragment(medias, position, enterAnim, !showFeedInfo, !shareable) {
    /**
     * Filled from the arguments in onCreate. When false, the feed overlay stub is never inflated,
     * and the overlay and animation methods do nothing.
     */
    private var showFeedInfo = false
    /**
     * Feed of the page on screen. It is the same object as the matching entry in feedList, because
     * getFeedForMedia returns feedList elements directly, so comment edits made through feedList
     * show up here too.
     */
    private var currentFeed: AlbumFeedBean? = null
    private var albumOwnerUid: Long = 0
    private var originalVisible: Boolean = false
    private var feedList: ArrayList<AlbumFeedBean>? = null
    /**
     * 24-hour clock in the device locale. It is appended after the day label in bindFeedInfo.
     */
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Placeholder plus circle crop, built once and reused for every avatar load.
     */
    private val avatarOptions: RequestOptions = RequestOptions()
            .placeholder(R.drawable.private_album_avatar_place_holder_bg)
            .transform(CircleCrop())
    /**
     * Each animated show or hide cancels the other set before starting, so the two never drive
     * translationY at the same time.
     */
    private var showAnimatorSet: AnimatorSet? = null
    private var hideAnimatorSet: AnimatorSet? = null

    /**
     * Null album and feed ids are stored as 0, and a null feedList is stored as null. These
     * entries are what onCreate and trackOriginalEvent read later.
     */
    init {
        if (arguments == null) {
            arguments = Bundle()
        }
        arguments?.putBoolean(EXTRA_KEY_SHOW_FEED_INFO, showFeedInfo)
        arguments?.putLong(EXTRA_KEY_ALBUM_OWNER_UID, albumOwnerUid)
        arguments?.putLong(EXTRA_KEY_ALBUM_ID, albumId ?: 0)
        arguments?.putLong(EXTRA_KEY_ALBUM_FEED_ID, currentFeedId ?: 0)
        arguments?.putLong(EXTRA_KEY_ALBUM_FEED_UID, currentFeedUserUid)
        arguments?.putParcelableArrayList(EXTRA_KEY_ALBUM_BEANS, feedList)
    }

    /**
     * Works on the page at currentPosition. onOriginalCancelClick calls this before resetting that
     * media's progress to -1.
     */
    private fun saveCurrentMedia() {
        // 取消下载
        val media = mediaBeanList[currentPosition]
        DownloadManager2.cancelDownload(media.mediaUrl, this)
    }

    /**
     * Precondition: currentFeed is non-null, which showMoreMenu checks before it offers Delete.
     * With exactly one media the dialog asks a plain confirm; with more, the positive button
     * deletes the whole feed. The result LiveData is observed with this fragment as lifecycle
     * owner.
     */
    private fun showDeleteFeedDialog() {
        val safeActivity = getSafeActivity() ?: return

        AlertDialog.Builder(safeActivity)
                .setMessage(if (currentFeed!!.medias.size == 1) R.string.private_album_confirm_to_delete_feed else R.string.private_album_confirm_to_delete_feed_2)
                .setPositiveButton(if (currentFeed!!.medias.size == 1) android.R.string.ok else R.string.private_album_delete_all) { dialog, which ->
                    DetailFeedRepository.destroyFeed(currentFeed!!)
                            .observe(this) {
                                onDeleteFeedResult(it)
                            }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * A null result counts as failure, and the toast then receives a null message. Success
     * announces the deletion on EventBus before the local list is touched.
     */
    private fun onDeleteFeedResult(it: AlbumCreateResult<Any?>?) {
        if (it?.isSuccess == true) {
            EventBus.getDefault().post(FeedDeletedEvent(currentFeed!!))
            finishIfNoFeeds()
        } else {
            showToastText(it?.message)
        }
    }

    /**
     * pos is -1 when feedList is null or does not contain currentFeed. Any negative return from
     * deleteCurrentFeed closes the hosting activity.
     */
    private fun finishIfNoFeeds() {
        val pos = feedList?.indexOf(currentFeed) ?: -1
        if (deleteCurrentFeed(pos) < 0) {
            getSafeActivity()?.finish()
        }
    }

    /**
     * The media's group is used as an index into feedList. Example: group 2 with a two-item list
     * returns null, as does any negative group or a missing list.
     */
    private fun getFeedForMedia(position: Int): AlbumFeedBean? {
        val group = mediaBeanList[position].group
        return if (feedList != null && group >= 0 && group < feedList!!.size) {
            feedList?.get(group)
        } else {
            null
        }
    }

    /**
     * time is in milliseconds. The yesterday check adds one day and asks whether that lands today.
     * Example: 23:00 yesterday plus 24 h is 23:00 today. Older times fall through to an
     * abbreviated date.
     */
    private fun formatFeedTime(time: Long): String {
        return if (DateUtils.isToday(time)) {
            resources.getString(R.string.private_album_today)
        } else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            resources.getString(R.string.private_album_yesterday)
        } else {
            DateUtils.formatDateTime(AlbumFacade.application, time, DateUtils.FORMAT_ABBREV_ALL)
        }
    }

    /**
     * size is in bytes. Example: 512000 gives 500 K, shown as "500K". 2097152 gives 2048 K, which
     * is at least 1000 and becomes "2.00M". Values from 1000 K to 1023 K show below 1M, e.g.
     * 1024000 bytes gives "0.98M". Formatting uses the default locale's decimal mark.
     */
    private fun formatFileSize(size: Int): String {
        val k = size / 1024f
        return if (k < 1000f) {
            String.format("%.0fK", k)
        } else {
            String.format("%.2fM", k / 1024)
        }
    }

    /**
     * Reads the container's real visibility rather than the originalVisible field. It returns
     * false when the view is gone.
     */
    private fun isOriginalLayoutVisible(): Boolean {
        val originalLayout = view?.findViewById<FrameLayout>(R.id.melveBexPreviewOriginImageLyt)
        return originalLayout?.visibility == View.VISIBLE
    }

    /**
     * Only these three values are cached. Album id, feed id and feed uid stay in the arguments and
     * are read when an event is tracked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showFeedInfo = arguments?.getBoolean(EXTRA_KEY_SHOW_FEED_INFO, false) ?: false
        albumOwnerUid = arguments?.getLong(EXTRA_KEY_ALBUM_OWNER_UID, 0) ?: 0
        feedList = arguments?.getParcelableArrayList(EXTRA_KEY_ALBUM_BEANS)
    }

    /**
     * Registration here pairs with the unregister in onDestroyView, so handlers run only while a
     * view exists. That matters because bindFeedInfo calls requireView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        EventBus.getDefault().register(this)
        return inflater.inflate(R.layout.private_album_preview_fragment, container, false)
    }

    /**
     * Removes the comment by id from every feed with a matching id. commentCount is recomputed
     * from the list size, not decremented, so an unknown comment id leaves the count as it was.
     * The overlay is rebound only when the current page's feed is affected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteComment(event: CommentDeletedEvent) {
        feedList?.forEach { feed ->
            if (feed.feedId == event.feedId) {
                val index = feed.comments.indexOfFirst { it.commentId == event.commentId }
                if (index != -1) {
                    feed.comments.removeAt(index)
                    feed.commentCount = feed.comments.size
                }
            }
        }
        currentFeed?.let { feed ->
            if (feed.feedId == event.feedId) {
                bindFeedInfo(feed)
            }
        }
    }

    /**
     * Paired with the register in onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * The commentId check keeps a repeated event from adding the same comment twice. The count
     * again follows the list size.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewComment(event: CommentAddedEvent) {
        feedList?.forEach { feed ->
            if (feed.feedId == event.comment.feedId && !feed.comments.any { it.commentId == event.comment.commentId }) {
                feed.comments.add(event.comment)
                feed.commentCount = feed.comments.size
            }
        }
        currentFeed?.let { feed ->
            if (feed.feedId == event.comment.feedId) {
                bindFeedInfo(feed)
            }
        }
    }

    /**
     * In feed mode the stub is inflated and bound, and the download text view is hidden. In every
     * mode the original-image container starts from the first shown media's original flag.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (showFeedInfo) {
            initFeedInfoViews(initialPosition)
            view.findViewById<View>(R.id.melveBexMediaPreviewDownloadTv).visibility = View.GONE
        }

        setOriginalImageVisible(mediaBeanList[initialPosition].original)
        requireView().findViewById<TextView>(R.id.melveBexPreviewOriginImageTv)?.setOnClickListener { v: View ->
            onOriginalImageClick(v)
        }
        requireView().findViewById<ImageView>(R.id.melveBexPreviewOriginCancelIv)?.setOnClickListener { v: View ->
            onOriginalCancelClick(v)
        }
    }

    /**
     * In feed mode a dismiss gesture only toggles the overlay. Otherwise the activity is finished,
     * and any exception is printed rather than thrown.
     */
    override fun onDismiss() {
        if (showFeedInfo) {
            toggleFeedInfo()
        } else {
            try {
                activity?.finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A translationY of exactly 0 is the shown state that showFeedInfoAnimated ends at. Any other
     * value, including a point part-way through hiding such as -40 px, leads to a show.
     */
    private fun toggleFeedInfo() {
        val translationY = requireView().findViewById<ConstraintLayout>(R.id.melveBexMediaTitleLl).translationY
        if (translationY == 0f) {
            hideFeedInfoAnimated()
        } else {
            showFeedInfoAnimated()
        }
    }

    /**
     * Pages from the same feed share a group, so swiping inside one feed does not rebind the
     * overlay. The original-image controls are refreshed on every selection.
     */
    override fun onItemSelected(position: Int, itemView: View, mediaView: View) {
        if (showFeedInfo) {
            val feed = getFeedForMedia(position)
            if (feed != currentFeed) {
                currentFeed = feed
                currentFeed?.let { bindFeedInfo(it) }
            }
        }
        refreshOriginalImageState(position)
    }

    /**
     * As written, entering full screen slides the overlay in, and leaving full screen slides it
     * out.
     */
    override fun onFullscreenChanged(isFullScreen: Boolean) {
        if (showFeedInfo) {
            if (isFullScreen) {
                showFeedInfoAnimated()
            } else {
                hideFeedInfoAnimated()
            }
        }
    }

    override fun onDownloadError(throwable: Throwable) {
        AlbumFacade.reportError(throwable)
    }

    /**
     * Both animations start from the views' current translation, so interrupting a show continues
     * smoothly. The title moves up by the toolbar height and the content moves down by 226 dp,
     * over 300 ms.
     */
    private fun hideFeedInfoAnimated() {
        showAnimatorSet?.cancel()
        val titleLayout = requireView().findViewById<ConstraintLayout>(R.id.melveBexMediaTitleLl)
        var titleAnimator = ObjectAnimator.ofFloat(titleLayout, "translationY", titleLayout.translationY, -DeviceUtils.getDimenPixelSize(R.dimen.private_album_toolbar_height).toFloat())
        val infoLayout = requireView().findViewById<ConstraintLayout>(R.id.melveBexMediaFeedContentLl)
        val infoAnimator = ObjectAnimator.ofFloat(infoLayout, "translationY", infoLayout.translationY, DeviceUtils.dpToPx(226f).toFloat())
        val hideAnimatorSet = AnimatorSet()
        hideAnimatorSet.play(titleAnimator).with(infoAnimator)
        hideAnimatorSet.duration = 300
        hideAnimatorSet.start()
        this.hideAnimatorSet = hideAnimatorSet
    }

    /**
     * Inflating a ViewStub works only once. It runs from onViewCreated and before the binding and
     * lookups below. The overlay is bound here only when starting at position 0; other start
     * positions are left to onItemSelected.
     */
    private fun initFeedInfoViews(position: Int) {
        requireView().findViewById<ViewStub>(R.id.melveBexFeedLayoutVs).inflate()
        if (position == 0) {
            currentFeed = getFeedForMedia(0)
            if (currentFeed != null) {
                bindFeedInfo(currentFeed!!)
            }
        }
        requireView().findViewById<ImageView>(R.id.melveBexPreviewBack).setOnClickListener { onBackClick(it) }
        requireView().findViewById<ImageView>(R.id.melveBexMediaMore).setOnClickListener { onMoreClick(it) }
        // Lets a long feed text scroll inside its own TextView.
        requireView().findViewById<TextView>(R.id.melveBexMediaFeedTextTv).movementMethod = ScrollingMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.melveBexMediaUserNameTv).setOnClickListener { onUserNameClick(it) }
        requireView().findViewById<ImageView>(R.id.melveBexMediaAvatarIv).setOnClickListener { onAvatarClick(it) }
        requireView().findViewById<TextView>(R.id.melveBexMediaCommentsCountTv).setOnClickListener {
            onCommentsCountClick(it)
        }
    }

    private fun onMoreClick(it: View) {
        showMoreMenu()
    }

    private fun onUserNameClick(it: View) {
        openUserProfile()
    }

    private fun onAvatarClick(it: View) {
        openUserProfile()
    }

    /**
     * Original-image visibility is captured before it is hidden, so the dialog's destroy callback
     * can restore it. That callback also shows the content again and mutes the video once more.
     * Nothing is shown when no activity is attached.
     */
    private fun onCommentsCountClick(it: View) {
        requireView().findViewById<ConstraintLayout>(R.id.melveBexMediaFeedContentLl).visibility = View.GONE
        setVideoMuted(false)
        val originalWasVisible = isOriginalLayoutVisible()
        activity?.let {
            MelveBexPreviewCommentDialog.show(it, currentFeed).runOnDestroy {
                setOriginalImageVisible(originalWasVisible)
                requireView().findViewById<ConstraintLayout>(R.id.melveBexMediaFeedContentLl).visibility = View.VISIBLE
                setVideoMuted(true)
            }
        }
        setOriginalImageVisible(false)
    }

    private fun onBackClick(it: View) {
        activity?.onBackPressed()
    }

    /**
     * Progress is set to 0 first, so the button shows the downloading state at once. Observer
     * updates are keyed by mediaId, not position, so results still reach the right bean after the
     * user swipes away. Failure and any other non-progress state reset progress to -1; only
     * failure shows a toast.
     */
    private fun startOriginalDownload() {
        val media = mediaBeanList[currentPosition]
        media.originalPicDownloadProgress = 0
        updateOriginalImageButton(mediaBeanList[currentPosition])
        val path = StoragePathUtil.getDownloadPath(AlbumFacade.application, media.mediaUrl)
        media.originPath = path
        DownloadManager2.startDownload(media.mediaUrl, path).observe(this) { info ->
            info ?: return@observe
            when (info.state) {
                DownloadStateEnum.STATE_DOWNLOADING -> {
                    updateDownloadProgress(info.progress, media.mediaId)
                }
                DownloadStateEnum.STATE_SUCCESS -> {
                    updateDownloadProgress(100, media.mediaId)
                }
                DownloadStateEnum.STATE_FAILED -> {
                    updateDownloadProgress(-1, media.mediaId)
                    showToast(com.renvozo.community.album.base.R.string.private_album_net_error)
                }
                else -> {
                    updateDownloadProgress(-1, media.mediaId)
                }
            }
        }
    }

    /**
     * Each id comes first from the media's feed, then from the arguments, then 0. All values are
     * sent as strings, and user_id is always the album owner.
     */
    private fun trackOriginalEvent(eventId: String, bean: MelveBexPreviewMediaBean) {
        val feed = feedList?.getOrNull(bean.group)
        AlbumFacade.reportEvent(eventId, mapOf(
                "album_id" to (feed?.albumId ?: arguments?.getLong(EXTRA_KEY_ALBUM_ID) ?: 0).toString(),
                "content_id" to (feed?.feedId ?: arguments?.getLong(EXTRA_KEY_ALBUM_FEED_ID) ?: 0).toString(),
                "user_id" to albumOwnerUid.toString(),
                "content_uid" to (feed?.user?.uid ?: arguments?.getLong(EXTRA_KEY_ALBUM_FEED_UID) ?: 0).toString()
        ))
    }

    /**
     * The button is made unclickable so a second tap cannot start another download. The -1 branch
     * of updateOriginalImageButton makes it clickable again.
     */
    private fun onOriginalImageClick(v: View) {
        view?.findViewById<TextView>(R.id.melveBexPreviewOriginImageTv)?.isClickable = false
        startOriginalDownload()
        trackOriginalEvent("private_album_original_picture_click", mediaBeanList[currentPosition])
    }

    /**
     * A progress of -1 returns the button to its idle "view original (size)" form.
     */
    private fun onOriginalCancelClick(v: View) {
        saveCurrentMedia()
        (mediaBeanList[currentPosition]).originalPicDownloadProgress = -1
        updateOriginalImageButton(mediaBeanList[currentPosition])
    }

    /**
     * The flag is stored even when there is no view yet. Only the container's visibility is
     * changed.
     */
    private fun setOriginalImageVisible(visible: Boolean) {
        originalVisible = visible
        view?.findViewById<FrameLayout>(R.id.melveBexPreviewOriginImageLyt)?.visibility = if (originalVisible) View.VISIBLE else View.GONE
    }

    /**
     * Mirrors hideFeedInfoAnimated, with both layouts going back to a translationY of 0.
     */
    private fun showFeedInfoAnimated() {
        hideAnimatorSet?.cancel()
        val titleLayout = requireView().findViewById<ConstraintLayout>(R.id.melveBexMediaTitleLl)
        var titleAnimator = ObjectAnimator.ofFloat(titleLayout, "translationY", titleLayout.translationY, 0f)
        val infoLayout = requireView().findViewById<ConstraintLayout>(R.id.melveBexMediaFeedContentLl)
        val infoAnimator = ObjectAnimator.ofFloat(infoLayout, "translationY", infoLayout.translationY, 0f)
        val showAnimatorSet = AnimatorSet()
        showAnimatorSet.play(titleAnimator).with(infoAnimator)
        showAnimatorSet.duration = 300
        showAnimatorSet.start()
        this.showAnimatorSet = showAnimatorSet
    }

    /**
     * Download is always offered. Delete is offered when the current user wrote the feed or owns
     * the album. Share is offered only to the feed's author. The click listener returns false for
     * unknown ids or when the activity is gone.
     */
    private fun showMoreMenu() {
        if (currentFeed == null) {
            return
        }
        val activity = getSafeActivity() ?: return

        val moreBtn = requireView().findViewById<ImageView>(R.id.melveBexMediaMore)
        val popup = PopupMenu(activity, moreBtn)

        popup.menu.add(Menu.NONE, R.id.melveBexMenuDownload, Menu.NONE, R.string.private_album_download)
        if (currentFeed!!.user.uid == AlbumFacade.getUserId() || albumOwnerUid == AlbumFacade.getUserId()) {
            popup.menu.add(Menu.NONE, R.id.melveBexMenuDelete, Menu.NONE, R.string.private_album_delete)
        }
        if (currentFeed!!.user.uid == AlbumFacade.getUserId()) {
            popup.menu.add(Menu.NONE, R.id.melveBexMenuShareToCommunity, Menu.NONE, R.string.private_album_share_to_community)
        }

        popup.setOnMenuItemClickListener { it ->
            val safeActivity = getSafeActivity() ?: return@setOnMenuItemClickListener false
            when (it.itemId) {
                R.id.melveBexMenuDownload -> downloadMedia()
                R.id.melveBexMenuDelete -> showDeleteFeedDialog()
                R.id.melveBexMenuShareToCommunity -> {
                    AlbumFacade.openAlbumFeed(safeActivity, currentFeed!!)
                    AlbumFacade.reportEvent("private_album_album_publish_click", mapOf("album_id" to currentFeed!!.albumId.toString()))
                }
                else -> return@setOnMenuItemClickListener false
            }
            true
        }
        popup.show()
    }

    /**
     * The return inside let exits openUserProfile when no activity is available.
     */
    private fun openUserProfile() {
        currentFeed?.let {
            val activity = getSafeActivity() ?: return
            AlbumFacade.prefetchAlbum(activity, it.user.uid)
        }
    }

    /**
     * Progress equal to the stored value is ignored. Example: 37 arriving twice redraws once, and
     * a repeated 100 neither reloads the photo nor tracks success again. The button is updated
     * only when the item is the current page. The main-thread block rereads the current media,
     * because the page may change before it runs.
     */
    private fun updateDownloadProgress(progress: Int, mediaId: Long) {
        val position = mediaBeanList.indexOfFirst { it.mediaId == mediaId }
        if (position < 0) {
            return
        }
        val item = mediaBeanList[position]
        if (item.originalPicDownloadProgress == progress) {
            return
        }
        item.originalPicDownloadProgress = progress
        if (progress == 100) {
            adapter.reloadPhoto(position, item)
            trackOriginalEvent("private_album_original_picture_success", item)
        }
        if (position == currentPosition) {
            MainThreadUtils.runOnMainThread {
                mediaPagerView ?: return@runOnMainThread
                val item = mediaBeanList[currentPosition]
                if (mediaId == item.mediaId) {
                    updateOriginalImageButton(item)
                }
            }
        }
    }

    /**
     * createTime is in seconds and is scaled to milliseconds. Example output: "Today 14:05".
     * Reading the content height is posted so that it runs after the new text has been laid out.
     */
    @SuppressLint("SetTextI18n")
    private fun bindFeedInfo(feed: AlbumFeedBean) {
        requireView().findViewById<TextView>(R.id.melveBexMediaPostTimeTv).text = formatFeedTime(feed.createTime * 1000) + " " + timeFormat.format(feed.createTime * 1000L)
        Glide.with(this)
                .asBitmap()
                .load(ImageUtils.appendDpThumbSuffix(feed.user.avatarUrl, 24))
                .apply(avatarOptions)
                .into(requireView().findViewById<ImageView>(R.id.melveBexMediaAvatarIv))
        requireView().findViewById<TextView>(R.id.melveBexMediaUserNameTv).text = feed.user.screenName
        requireView().findViewById<TextView>(R.id.melveBexMediaFeedTextTv).apply {
            text = feed.text
            post {
                updateCurrentPosition(this@MelveBexMediaPreviewFragment.view?.findViewById<ConstraintLayout>(R.id.melveBexMediaFeedContentLl)?.height ?: 0)
            }
        }
        requireView().findViewById<TextView>(R.id.melveBexMediaCommentsCountTv).text = feed.commentCount.toString()
    }

    /**
     * Branch order matters. Not-original media and null progress hide the button. -1 shows the
     * idle button with the file size. 0 to 99 sets the background level to progress times 100,
     * e.g. 45 gives 4500, within the drawable level range of 0 to 10000. Any other value reaches
     * the done branch only while the button is visible.
     */
    @SuppressLint("SetTextI18n")
    private fun updateOriginalImageButton(media: MelveBexPreviewMediaBean) {
        val originImageBtn = view?.findViewById<TextView>(R.id.melveBexPreviewOriginImageTv)
        if (!media.original) {
            originImageBtn!!.visibility = View.GONE
        } else if (media.originalPicDownloadProgress == null) {
            originImageBtn!!.visibility = View.GONE
        } else if (media.originalPicDownloadProgress == -1) {
            originImageBtn?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.melveBexPreviewOriginCancelIv)?.visibility = View.GONE
            originImageBtn?.setBackgroundResource(com.renvozo.community.album.base.R.drawable.private_album_download_btn_bg)
            originImageBtn?.isClickable = true
            originImageBtn?.text = getString(com.renvozo.community.album.base.R.string.private_album_browse_origin_image) + "(" + formatFileSize(media.fileSize) + ")"
        } else if (media.originalPicDownloadProgress in 0 until 100) {
            view?.findViewById<ImageView>(R.id.melveBexPreviewOriginCancelIv)?.visibility = View.VISIBLE
            originImageBtn?.setBackgroundResource(com.renvozo.community.album.base.R.drawable.private_album_download_btn_downloading_bg)
            originImageBtn?.background?.level = media.originalPicDownloadProgress!! * 100
            originImageBtn?.text = "${media.originalPicDownloadProgress}%"
        } else if (originImageBtn?.visibility == View.VISIBLE) {
            view?.findViewById<ImageView>(R.id.melveBexPreviewOriginCancelIv)?.visibility = View.GONE
            originImageBtn?.setText(com.renvozo.community.album.base.R.string.private_album_load_original_done)
            originImageBtn?.background?.level = media.originalPicDownloadProgress!! * 100
            // The page index is captured now and compared after one second, so a swipe in between
            // leaves the new page's button alone.
            var currentPosition = currentPosition
            originImageBtn?.postDelayed({
                if (currentPosition == this@MelveBexMediaPreviewFragment.currentPosition) {
                    view?.findViewById<TextView>(R.id.melveBexPreviewOriginImageTv)?.visibility = View.GONE
                }
            }, 1000)
        }
    }

    /**
     * Both controls are hidden first. The button comes back only for progress from -1 to 99, so
     * finished (100) and never-started (null) media show no button. The container's visibility
     * follows the media's original flag.
     */
    private fun refreshOriginalImageState(position: Int) {
        view?.findViewById<ImageView>(R.id.melveBexPreviewOriginCancelIv)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.melveBexPreviewOriginImageTv)?.visibility = View.GONE
        setOriginalImageVisible(mediaBeanList[position].original)
        if (mediaBeanList[position].originalPicDownloadProgress != null
                && mediaBeanList[position].originalPicDownloadProgress!! in -1..99) {
            view?.findViewById<TextView>(R.id.melveBexPreviewOriginImageTv)?.visibility = View.VISIBLE
            updateOriginalImageButton(mediaBeanList[position])
        }
    }

    /**
     * Bundle keys used by the init block, onCreate and trackOriginalEvent.
     */
    companion object {
        private const val EXTRA_KEY_SHOW_FEED_INFO = "extra_key_show_feed_info"
        private const val EXTRA_KEY_ALBUM_ID = "extra_key_album_id"
        private const val EXTRA_KEY_ALBUM_FEED_ID = "extra_key_album_feed_id"
        private const val EXTRA_KEY_ALBUM_FEED_UID = "extra_key_album_feed_uid"
        private const val EXTRA_KEY_ALBUM_OWNER_UID = "extra_key_album_owner_uid"
        private const val EXTRA_KEY_ALBUM_BEANS = "extra_key_album_beans"
    }
}
