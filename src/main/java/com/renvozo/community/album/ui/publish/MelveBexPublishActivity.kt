/*
 * Builds a screen where the user writes a private album post from a set of images or one video,
 * and holds the static pipeline that uploads and publishes that post. The activity creates
 * PublishViewModel from intent extras and binds the layout to itself and the view model. It lets
 * the user reorder, add or remove images in a DragSortLayout and limits the description to 300
 * measured units; the upload button is marked selected whenever posting is blocked. An accepted
 * tap runs behind login, loads the album, then FeedPublisher.publishFeed wraps the media into a
 * MelveBexUploadFeed, starts UploadFeedService and opens the detail screen. When the service
 * reports success, the companion serializes the uploaded media to JSON, creates the feed through
 * AlbumFeedCreator and posts an UploadFeedResult on EventBus.
 */
package com.renvozo.community.album.ui.publish

import com.renvozo.community.util.showToast
import com.renvozo.community.util.showToastText
import com.renvozo.community.util.showFormattedToast
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import album.feed.AlbumFeedCreator
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.renvozo.community.album.R
import com.renvozo.community.album.base.extension.ActivityExtension
import com.renvozo.community.album.base.upload.UploadFeedEventSubscriber
import com.renvozo.community.album.base.upload.UploadFeedService
import com.renvozo.community.album.base.upload.bean.UploadBean
import com.renvozo.community.album.base.upload.event.UploadFeedFailEvent
import com.renvozo.community.album.base.upload.event.UploadFeedProgressEvent
import com.renvozo.community.album.base.upload.event.UploadFeedResult
import com.renvozo.community.album.base.upload.event.UploadFeedSuccessEvent
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.bean.MelveBexUploadFeed
import com.renvozo.community.album.ui.base.MelveBexBaseActivity
import com.renvozo.community.album.ui.detail.MelveBexDetailActivity
import com.renvozo.community.album.ui.preview.MelveBexMediaPreviewActivity
import com.renvozo.community.album.util.AlbumConfig
import com.renvozo.community.album.util.AlbumLogger
import com.renvozo.community.album.util.DeviceUtils
import com.renvozo.community.album.util.PlainHttpCallback
import com.renvozo.community.album.util.getBoolean3
import com.renvozo.community.album.util.putBoolean2
import com.renvozo.community.album.util.StatusBarUtils
import com.renvozo.community.album.util.TextWidthCalculator
import com.renvozo.community.album.widget.dragsort.DragSortLayout
import album.melvebex.MelveBexPublishBaseBinding
import album.share.AlbumFacade
import album.share.AlbumLoginCallback
import album.share.WeakCallback
import app.model3.AlbumMediaBean
import album.publish.PublishView
import album.publish.PublishViewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.math.ceil
import kotlin.math.hypot

internal class MelveBexPublishActivity : MelveBexBaseActivity(),
    PublishView {

    /**
     * Looked up lazily because the ScrollView exists only after setContentView in onCreate; it is
     * first read in onTouch, which runs after layout.
     */
    private val touchSlop by lazy {
        ViewConfiguration.get(findViewById<ScrollView>(R.id.melveBexPublishDescSv).context).scaledTouchSlop
    }

    /**
     * Built once from the launching intent's extras, so later intents delivered through
     * onNewIntent do not rebuild it. Missing extras fall back to the given defaults:
     * album_create_from becomes 1, and is_video and original_image become false.
     */
    private val viewModel: PublishViewModel by lazy {
        val intent = intent
        if (intent != null) {
            ViewModelProviders.of(
                this,
                PublishViewModel.PublishViewModelFactory(
                    this,
                    intent.getBooleanExtra("is_video", false),
                    intent.getStringExtra("video_path"),
                    intent.getStringArrayListExtra("image_list"),
                    intent.getParcelableExtra<AlbumBean>("album_bean"),
                    intent.getStringExtra("album_name"),
                    intent.getIntExtra("album_create_from", 1),
                    intent.getBooleanExtra("original_image", false)
                )
            )[PublishViewModel::class.java]
        } else {
            // With no intent, the default factory is used and none of the extras reach the view
            // model.
            null
        } ?: ViewModelProviders.of(this)[PublishViewModel::class.java]
    }

    /**
     * Position of the last ACTION_DOWN, kept so that ACTION_UP in onTouch can measure how far the
     * finger moved.
     */
    private var touchDownX = 0F
    private var touchDownY = 0F

    /**
     * Runs during construction, before onCreate.
     */
    init {
        setPermissionCallbackEnabled(true)
    }


    /**
     * A singleton that holds no activity reference, so its upload handlers do not depend on the
     * screen that started the upload; uploadFeed passes it to UploadFeedService as the
     * uploadListener.
     */
    companion object FeedPublisher : UploadFeedEventSubscriber {

        @Subscribe(threadMode = ThreadMode.MAIN)
        override fun onUploadFeedSuccess(event: UploadFeedSuccessEvent) {
            // Community uploads are ignored here. Every other feed is cast to
            // MelveBexUploadFeed, so only that type may reach this listener.
            event.uploadFeed.takeIf { !it.isCommunity }?.let { feed ->
                if (feed.isVideo) {
                    // Video feeds are built by publishFeed with the video at index 0 and the cover
                    // after it, which is the order submitVideoFeed reads.
                    submitVideoFeed(feed as MelveBexUploadFeed)
                } else {
                    submitImageFeed(feed as MelveBexUploadFeed)
                }
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        override fun onUploadFeedFail(event: UploadFeedFailEvent) {
        }

        /**
         * Serializes each media into a JSON object with seven keys and keeps the list order. A
         * null or empty list gives an empty JSON array string.
         */
        private fun buildMediaJson(albumMedias: List<AlbumMediaBean>?): String {
            val mediaArray = JsonArray()
            albumMedias?.forEach {
                val json = JsonObject().apply {
                    addProperty("encoded_url", it.encodedUrl)
                    addProperty("thumb", it.thumb)
                    addProperty("exif", it.exif)
                    addProperty("width", it.width)
                    addProperty("height", it.height)
                    addProperty("duration", it.duration)
                    addProperty("is_original", it.isOriginal)
                }
                mediaArray.add(json)
            }
            return mediaArray.toString()
        }

        /**
         * Sends the serialized media and the feed's album, text and music fields to
         * AlbumFeedCreator. isVideo only chooses the content_type value reported in analytics.
         */
        private fun submitFeed(albumMedias: List<AlbumMediaBean>?, feed: MelveBexUploadFeed, isVideo: Boolean) {
            val contentJsonString = buildMediaJson(albumMedias)
            AlbumFeedCreator().createFeed(
                feed.albumId,
                feed.text,
                contentJsonString,
                feed.musicSource,
                feed.musicId,
                feed.musicOp,
                object : PlainHttpCallback<AlbumFeedBean>() {
                    override fun onSuccess(bean: AlbumFeedBean) {
                        // A null or empty comments list on the returned bean is replaced with a
                        // new empty list, so receivers of UploadFeedResult never see null
                        // comments.
                        if (bean.comments.isNullOrEmpty()) {
                            bean.comments = ArrayList()
                        }
                        // The feed leaves progress tracking before the result is posted.
                        UploadFeedProgressEvent.removeFeed(feed)
                        showToast(R.string.private_album_publish_success)
                        EventBus.getDefault().post(UploadFeedResult(feed, bean))

                        // picture_type is "0" for video, "1" when the first image was uploaded as
                        // original and "2" otherwise; for example, two non-original images report
                        // content_number "2" and picture_type "2".
                        AlbumFacade.reportEvent(
                            "private_album_content_create_success",
                            mapOf(
                                "album_id" to feed.albumId.toString(),
                                "content_id" to bean.feedId.toString(),
                                "content_type" to if (isVideo) "1" else "0",
                                "content_number" to bean.medias.size.toString(),
                                "words_number" to (bean.text?.length ?: 0).toString(),
                                "create_from" to feed.feedFrom.toString(),
                                "picture_type" to if (feed.isVideo) "0" else if (feed.uploadMedias[0].isOriginal) "1" else "2"
                            )
                        )
                    }

                    override fun onError(errCode: Int, errorMsg: String) {
                        // isFail on the feed lets only the first error post a failure
                        // UploadFeedResult; later errors for the same feed still report analytics.
                        if (!feed.isFail) {
                            feed.isFail = true
                            EventBus.getDefault().post(UploadFeedResult(feed, errorMsg))
                        }

                        AlbumFacade.reportEvent(
                            "private_album_content_create_fail",
                            mapOf(
                                "album_id" to feed.albumId.toString(),
                                "content_type" to if (isVideo) "1" else "0",
                                "content_number" to feed.uploadMedias.size.toString(),
                                "words_number" to feed.text.length.toString()
                            )
                        )
                    }
                }
            )
        }

        private fun submitImageFeed(feed: MelveBexUploadFeed) {
            val medias = feed.uploadMedias

            // Each uploaded image becomes one AlbumMediaBean with empty thumb and exif and
            // isOriginal as 1 or 0, in upload order, so the order chosen by dragging is kept.
            val albumMedias = ArrayList<AlbumMediaBean>(medias.size)
            medias.forEach { media ->
                albumMedias.add(
                        AlbumMediaBean(
                            encodedUrl = media.uploadUrlData,
                            thumb = "",
                            exif = "",
                            width = media.width,
                            height = media.height,
                            duration = media.duration,
                            isOriginal = if (media.isOriginal) 1 else 0
                        )
                )
            }

            submitFeed(albumMedias, feed, false)
        }

        /**
         * Reads uploadMedias[0] as the video, which supplies URL, size and duration, and
         * uploadMedias[1] as the cover, whose uploaded URL becomes thumb.
         */
        private fun submitVideoFeed(feed: MelveBexUploadFeed) {
            submitFeed(
                listOf(
                    AlbumMediaBean(
                        encodedUrl = feed.uploadMedias[0].uploadUrlData,
                        thumb = feed.uploadMedias[1].uploadUrlData,
                        exif = "",
                        width = feed.uploadMedias[0].width,
                        height = feed.uploadMedias[0].height,
                        duration = feed.uploadMedias[0].duration
                    )
                ),
                feed,
                true
            )
        }

        /**
         * 真实发布动态
         */
        fun uploadFeed(activity: Activity, uploadFeed: MelveBexUploadFeed) {
            // PublishUploadImpl is passed only for video feeds; image feeds pass null.
            val impl = if (uploadFeed.isVideo) {
                PublishUploadImpl()
            } else {
                null
            }

            AlbumFacade.let {
                // A null token becomes an empty string, and a user id of 0 is sent as null rather
                // than "0".
                UploadFeedService.startFeedUpload(
                    activity,
                    uploadFeed,
                    impl,
                    it.getToken().orEmpty(),
                    if (it.getUserId() != 0L) it.getUserId().toString() else null,
                    it.isDebug(),
                    isCommunity = false,
                    uploadListener = this
                )
            }
        }

        /**
         * Activity里发布Feed的入口方法
         */
        fun publishFeed(activity: Activity, isVideo: Boolean, albumBean: AlbumBean, imagePaths: ArrayList<String>?, videoPath: String?, coverPath: String?,
                        desc: String?, feedFrom: Int = 0, musicOp: String? = null, musicId: Long = 0L, isOriginal: Boolean = false, musicSource: Int = 1) {
            // When the detail screen is not running, AlbumFacade.onPublishWithoutDetail is called
            // before the upload starts.
            if (!MelveBexDetailActivity.isAlive()) {
                AlbumFacade.onPublishWithoutDetail(activity)
            }
            val albumId = albumBean.albumId
            val uploadDesc = desc ?: ""

            // Video mode requires videoPath and image mode requires imagePaths; the !! operators
            // throw if the required one is null. The cover is added only when coverPath is not
            // null.
            val mediaList: MutableList<UploadBean> = if (isVideo) {
                val medias = mutableListOf(
                    UploadBean(false, videoPath!!)
                )
                if (coverPath != null) {
                    medias.add(
                        UploadBean(false, coverPath)
                    )
                }
                medias
            } else {
                // Every image carries the same isOriginal flag.
                imagePaths!!.map {
                    UploadBean(false, it, isOriginal = isOriginal)
                }.toMutableList()
            }
            // The upload starts before the detail screen is opened.
            uploadFeed(activity, MelveBexUploadFeed(
                albumId, isVideo, mediaList, false, uploadDesc, feedFrom, musicId,
                musicOp, musicSource))

            MelveBexDetailActivity.startByBean(activity, albumBean)
        }
    }

    /**
     * Runs after login with the signed-in FragmentActivity and publishes from the current view
     * model and description text.
     */
    private class UploadAndPublishCallback(val activity: MelveBexPublishActivity) : (FragmentActivity) -> Unit {
        override fun invoke(act: FragmentActivity) {
            // While canSubmit is false, the onCreate observer marks the upload button selected, so
            // further taps go to onClickUpload's toast branch and cannot start a second publish.
            activity.viewModel.canSubmit.value = false
            // canSubmit is set back to true whenever the album load delivers a value, including
            // null; only a non-null album goes on to publishing.
            activity.viewModel.loadAlbum(act).observe(activity, Observer<AlbumBean?> { bean ->
                activity.viewModel.canSubmit.value = true
                if (bean != null) {
                    // viewModel.text is passed as the video path, coverPath is null, and the music
                    // source comes from the loaded album's selectFrom.
                    ActivityExtension.withActivity(activity) {
                        FeedPublisher.publishFeed(
                            it,
                            activity.viewModel.isVideoMode(),
                            bean,
                            activity.viewModel.imagePaths,
                            activity.viewModel.text,
                            null,
                            activity.findViewById<EditText>(R.id.melveBexPublishDescEt).text.toString(),
                            isOriginal = activity.viewModel.original,
                            musicSource = bean.selectFrom
                        )
                    }
                }
            })
        }
    }

    /**
     * Counts the description as the rounded-up width from TextWidthCalculator rather than its
     * character count; for example, a measured 249.2 counts as 250.
     */
    private fun countChars(editable: Editable?): Int {
        if (editable == null) {
            return 0
        }
        return ceil(TextWidthCalculator.measureWidth(editable.toString(), true)).toInt()
    }

    private fun isWithinLimit(editable: Editable?): Boolean {
        // 300 is the one limit shared by the counter, the button state and the warning toast.
        return countChars(editable) <= 300
    }

    /**
     * 显示拖拽引导动画
     */
    private fun showDragGuide() {
        // Shown at most once per install. It appears only in image mode and while the guide_config
        // flag is still false, and the flag is written right after playback starts.
        if (!getBoolean3("guide_config", "publish_drag_guide", false) &&
            !viewModel.isVideoMode()) {
            findViewById<ViewStub>(R.id.melveBexPublishGuideStub).inflate()
            findViewById<LottieAnimationView>(R.id.melveBexPublishGuideLottieView).addAnimatorListener(object :
                AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The guide overlay hides itself when the animation finishes.
                    findViewById<FrameLayout>(R.id.melveBexPublishGuideLyt).visibility = View.GONE
                }
            })
            findViewById<LottieAnimationView>(R.id.melveBexPublishGuideLottieView).playAnimation()
            putBoolean2("guide_config", "publish_drag_guide", true)
        }
    }

    /**
     * EditText文字内容变化的回调
     */
    override fun onTextChanged(editable: Editable) {
        val count = countChars(editable)
        // Remaining units appear only from 250 upward. A count of 260 shows "40", and 310 shows
        // "-10".
        findViewById<TextView>(R.id.melveBexPublishDescTextCountTv).text =
                if (count >= 250) {
                    (300 - count).toString()
                } else {
                    ""
                }

        val uploadBtn = findViewById<TextView>(R.id.melveBexPublishUploadBtn)
        // Selected marks the button as blocked, so a text over 300 blocks posting here.
        uploadBtn.isSelected = !isWithinLimit(editable)
    }

    /**
     * Treats a short touch below the description field's top edge as a tap that opens the
     * keyboard.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            touchDownX = event.x
            touchDownY = event.y
        } else if (event.action == MotionEvent.ACTION_UP) {
            // The finger must move less than the system touch slop between down and up. For
            // example, a move of 3 px across and 4 px down gives a distance of 5, which counts as
            // a tap whenever touchSlop is larger than 5.
            if (hypot(event.x - touchDownX, event.y - touchDownY) < touchSlop) {
                // Only then is the event consumed; every other event returns false and is left to
                // other handlers.
                if (event.y > findViewById<EditText>(R.id.melveBexPublishDescEt).top) {
                    showSoftKeyboard(findViewById<EditText>(R.id.melveBexPublishDescEt))
                    return true
                }
            }
        }
        return false
    }

    override fun onKeyboardHidden() {
        AlbumLogger.logInfo("MelveBexPublishActivity") { "onKeyboardHidden() 隐藏键盘" }
        // The cursor is shown only while the keyboard is up, which onKeyboardShown switches back
        // on.
        findViewById<EditText>(R.id.melveBexPublishDescEt).isCursorVisible = false
        // The button reappears 150 ms after the keyboard hides. The safe call inside covers the
        // lookup returning null by the time the delayed runnable runs.
        findViewById<TextView>(R.id.melveBexPublishUploadBtn).postDelayed({
            findViewById<TextView>(R.id.melveBexPublishUploadBtn)?.visibility = View.VISIBLE
        }, 150L)
    }

    /**
     * viewModel.publish runs after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        viewModel.publish(this)
    }

    override fun onClickBack(view: View) {
        // getSafeActivity may return null, in which case back is skipped but the keyboard is still
        // hidden.
        ActivityExtension.getSafeActivity(this@MelveBexPublishActivity)?.onBackPressed()
        hideSoftKeyboardFor(findViewById<EditText>(R.id.melveBexPublishDescEt))
    }

    override fun onClickUpload(view: View) {
        // Rapid repeated clicks are ignored.
        if (!AlbumFacade.isRapidClick()) {
            val uploadBtn = findViewById<TextView>(R.id.melveBexPublishUploadBtn)
            // An unselected button means nothing blocks posting, so the upload runs behind login
            // through a weakly held callback.
            if (!uploadBtn.isSelected) {
                ActivityExtension.withActivity(this) {
                    AlbumFacade.runAfterLogin(it, LoginToUploadAndPublish(this@MelveBexPublishActivity))
                }
            } else {
                val editText = findViewById<EditText>(R.id.melveBexPublishDescEt)

                val dragSortLayout = findViewById<DragSortLayout>(R.id.melveBexPublishDragSortLyt)
                // A blocked button only explains why: an empty image list in image mode is checked
                // first, then the 300 limit.
                if (!viewModel.isVideoMode() && dragSortLayout.isEmpty) {
                    showToast(R.string.private_album_publish_tip_need_at_lease_one_pic)
                } else if (!isWithinLimit(editText.text)) {
                    showFormattedToast(R.string.private_album_publish_most_text, 300)
                }
            }
        }
    }

    /**
     * 点击视频封面
     */
    override fun onClickVideoCover(view: View) {
        // In video mode viewModel.text holds the video path, and the preview opens on that single
        // path.
        ActivityExtension.withActivity(this) {
            MelveBexMediaPreviewActivity.startWithPaths(
                it,
                listOf(viewModel.text!!),
                0,
                isVideo = true
            )
        }
    }

    /**
     * Activity初始化：状态栏、绑定布局、初始化图片(视频)区域
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setLightStatusBar(this, null)
        val binding: MelveBexPublishBaseBinding = DataBindingUtil.setContentView(
            this, R.layout.private_album_publish_activity)
        binding.setHandler(this)
        binding.setStateModel(viewModel)
        binding.lifecycleOwner = this

        // viewModel.upload runs before the media area is filled.
        viewModel.upload(this)

        // The adapter is set before the items so that drag and remove events reach the view model.
        if (!viewModel.isVideoMode()) {
            // 图集模式 拖动排序
            findViewById<DragSortLayout>(R.id.melveBexPublishDragSortLyt)
                .setAdapter(DragSortLayoutAdapter())
            // Image mode requires imagePaths to be non-null; the !! throws otherwise.
            findViewById<DragSortLayout>(R.id.melveBexPublishDragSortLyt).setItems(viewModel.imagePaths!!.map {
                        DragImageItem(it)
            })
        } else {
            // 视频模式 加载封面

            Glide.with(this)
                .load(viewModel.text)
                .apply(
                    RequestOptions()
                        .transforms(
                            CenterCrop(),
                            RoundedCorners(DeviceUtils.dpToPx(4.0F))
                        )
                )
                .into(findViewById<ImageView>(R.id.melveBexPublishVideoCoverIv))
        }

        // The button is blocked when the text is over 300 or canSubmit is explicitly false; a null
        // canSubmit does not block it.
        viewModel.canSubmit.observe(this, Observer { b ->
            val editable = findViewById<EditText>(R.id.melveBexPublishDescEt).text
            val uploadBtn = findViewById<TextView>(R.id.melveBexPublishUploadBtn)
            uploadBtn.isSelected = !isWithinLimit(editable) || (b != null && !b)
        })
        // Runs last, after the drag layout has been filled.
        showDragGuide()
    }

    /**
     * New images returned to this existing instance are appended through the view model rather
     * than replacing the first list.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val imagePaths = intent.getStringArrayListExtra("image_list")
            val isOriginal = intent.getBooleanExtra("original_image", false)
            viewModel.addImages(this, imagePaths, isOriginal)
        }
    }

    /**
     * Hides the upload button while typing; onKeyboardHidden restores it after 150 ms.
     */
    override fun onKeyboardShown(keyboardHeight: Int) {
        AlbumLogger.logInfo("MelveBexPublishActivity") { "onKeyboardShown() 显示键盘, height=$keyboardHeight" }
        findViewById<EditText>(R.id.melveBexPublishDescEt).isCursorVisible = true
        findViewById<TextView>(R.id.melveBexPublishUploadBtn).visibility = View.GONE
    }

    /**
     * Replaces every tile in the drag layout with the given paths, in order.
     */
    override fun showImages(imageList: List<String>) {
        findViewById<DragSortLayout>(R.id.melveBexPublishDragSortLyt)
            .setItems(imageList.map {
                DragImageItem(it)
            })
    }

    /**
     * Holds the activity weakly so that a login flow still pending does not keep a closed screen
     * alive.
     */
    class LoginToUploadAndPublish(fragment: MelveBexPublishActivity) : WeakCallback<MelveBexPublishActivity>(fragment) {
        /**
         * Runs once the user is signed in (AlbumFacade.runAfterLogin), while the weakly held
         * activity is still available: the feed is uploaded and published.
         */
        override fun onTargetReady(ref: MelveBexPublishActivity) {
            ActivityExtension.withActivity(ref) {
                AlbumFacade.login(it, object :
                    AlbumLoginCallback {
                })
                UploadAndPublishCallback(ref).invoke(it)
            }
        }
    }

    /**
     * Wraps a plain file path so that DragSortLayout can show and reorder it.
     */
    private class DragImageItem : DragSortLayout.ImageHolder {
        private val imagePath: String

        constructor(path: String) {
            imagePath = path
        }

        override fun getPath(): String = imagePath
    }

    /**
     * An inner class so that every drag event can reach this activity's view model and views.
     */
    inner class DragSortLayoutAdapter : DragSortLayout.DragSortListener {
        /**
         * The view model's order follows every drop, and the upload button slides back to 0 after
         * onItemLongPress moved it 100 dp down.
         */
        override fun onDragEnd(fromPosition: Int, toPosition: Int, isDropped: Boolean) {
            viewModel.moveImage(fromPosition, toPosition)

            findViewById<TextView>(R.id.melveBexPublishUploadBtn)?.let {
                it.animate()
                    .translationY(0F)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
                    .start()
            }
        }

        /**
         * Removal goes through the view model first, and then the button is restored the same way
         * as after a drag.
         */
        override fun onItemRemoved(position: Int, isFromDrag: Boolean) {
            viewModel.removeImage(this@MelveBexPublishActivity, position, isFromDrag)

            findViewById<TextView>(R.id.melveBexPublishUploadBtn)
                .animate()
                .translationY(0F)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .start()
        }

        /**
         * A long press starts a drag. The keyboard and cursor are hidden and the upload button
         * slides 100 dp down over 300 ms.
         */
        override fun onItemLongPress() {
            hideSoftKeyboardFor(findViewById<EditText>(R.id.melveBexPublishDescEt))
            findViewById<EditText>(R.id.melveBexPublishDescEt)?.isCursorVisible = false
            findViewById<TextView>(R.id.melveBexPublishUploadBtn)
                .animate()
                .translationY(DeviceUtils.dpToPx(100F).toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(300)
                .start()
        }

        override fun onAddClick(view: View, imageList: List<String>) {
            // Only the free slots are offered. For example, with a limit of 9 and 4 images
            // present, the picker allows at most 5 more.
            if (imageList.size < AlbumConfig.albumUploadLimit) {
                hideSoftKeyboardFor(findViewById<EditText>(R.id.melveBexPublishDescEt))
                ActivityExtension.withActivity(this@MelveBexPublishActivity) {
                    AlbumFacade.startSelectPhotoByMaxCount(
                        it,
                        0,
                        viewModel.albumBean,
                        viewModel.albumId,
                        isMultiple = true,
                        maxCount = AlbumConfig.albumUploadLimit - imageList.size
                    )
                }
            } else {
                // At or over the limit no picker opens, and the toast states the limit.
                showToastText(getString(R.string.private_album_select_pictures_at_most_amount, AlbumConfig.albumUploadLimit))
            }
        }

        /**
         * Opens the preview on the whole current list, starting at the tapped position.
         */
        override fun onItemClick(view: View, imageList: List<String>, position: Int) {
            ActivityExtension.withActivity(this@MelveBexPublishActivity) {
                MelveBexMediaPreviewActivity.startWithPaths(
                    it, imageList, position, isVideo = false)
            }
        }
    }
}
