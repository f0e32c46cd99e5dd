/*
 * Backs the community post-composing screen: it holds the text, title, cover, music, location,
 * nearby-location choices and image list in LiveData, and turns them into a CommunityUploadFeed
 * when the user publishes or saves a draft. New images pass an aspect-ratio filter and are capped
 * at selectedCount; when fast-upload conditions hold, local media can be uploaded before
 * publishing. Publishing saves a draft if the feed has none, starts the upload with the companion
 * object as event subscriber, reports per-photo statistics, resets PublishStore and navigates away
 * at once. The companion keeps each feed's callback until a success or failure event removes it,
 * and UploadFileOperator does file copying, video duration and cover-frame work for the upload
 * service.
 */
package com.renvozo.community.ui.publish.viewmodel

import account.eventbus.AccountSdkFacade
import androidx.collection.ArrayMap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import analytics.report.StatisticsManager
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import app.activity.ActivityHolder
import app.async.BackgroundExecutor
import app.bridge.ModuleBridge
import app.camera.settings.CameraSettings
import app.effect.CoverFrameUtils
import app.effect.MediaUtils2
import app.image2.ImageUtils
import app.network.ApiUrls
import app.publish.PublishFeedReporter
import app.publish.UploadCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import com.google.gson.JsonObject
import com.renvozo.album2.multiPic.CutParams
import com.renvozo.album2.multiPic.PhotoInfoBean
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.bean.textpic.TextPicData
import com.renvozo.community.album.base.extension.ContextExtension
import com.renvozo.community.album.base.upload.BitmapUploadCallback
import com.renvozo.community.album.base.upload.ProgressCallback
import com.renvozo.community.album.base.upload.UploadClient
import com.renvozo.community.album.base.upload.UploadFeedEventSubscriber
import com.renvozo.community.album.base.upload.UploadFeedService
import com.renvozo.community.album.base.upload.UploadStateCallback
import com.renvozo.community.album.base.upload.event.UploadFeedFailEvent
import com.renvozo.community.album.base.upload.event.UploadFeedSuccessEvent
import com.renvozo.community.bean.LocationBean
import com.renvozo.community.ui.publish.bean.CommunityUploadFeed
import com.renvozo.community.ui.publish.bean.PublishImage
import com.renvozo.community.ui.publish.bean.PublishVideo
import com.renvozo.community.ui.publish.draft.DraftUtils
import com.renvozo.community.util.showFormattedToast
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TagInfo
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcpweb.WebViewActivity
import com.renvozo.music.MusicItemEntity
import com.renvozo.pug.core.PugLog
import com.renvozo.util.BeautyFileManager
import community.location.SelectableLocation
import utils.NetworkUtils
import event.ClosePublishEvent
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import location.LocationManager2
import org.greenrobot.eventbus.ThreadMode
import report2.EditDetailReporter
import toast.ToastUtil
import logo2.LogoHelper

@Suppress("DEPRECATION")
class CommunityPublishViewModel(
    private val view: PublishEventListener,
    private val video: PublishVideo?,
    musicItem: MusicItemEntity?,
    private val initialText: String?,
    location: LocationBean?,
    private val fromDraft: Boolean,
    private val draftId: Long,
    private val initialTitle: String?
) : ViewModel(), PublishViewModelApi {

    /**
     * Used only by requestLocation, which asks it for up to 5 places near the device's position.
     */
    private val publisher: PublishFeedReporter = PublishFeedReporter()

    /**
     * 纬度
     */
    private var latitude = 0.0

    /**
     * 经度
     */
    private var longitude = 0.0

    /**
     * Seeded in init from coverPath, which returns initialText, and read back (trimmed) by
     * buildFeed as the post body.
     */
    private val textLiveData = MutableLiveData<String>()
    /**
     * Holds the video cover URI; exposed as subtitle and passed as the cover when a video is
     * uploaded early.
     */
    private val coverLiveData = MutableLiveData<String>()
    private val locationLiveData = MutableLiveData<LocationBean>()
    private val musicLiveData = MutableLiveData<MusicItemEntity>()
    private val enableLiveData = MutableLiveData<Boolean>()
    private val loadingLiveData = MutableLiveData<Boolean>()
    private val imagesLiveData = MutableLiveData<MutableList<PublishImage>>()
    /**
     * Nearby-location choices shown to the user; filled by the location search in requestLocation
     * and kept in step with the chosen location by setLocation.
     */
    private val locationItemsLiveData = MutableLiveData<MutableList<SelectableLocation>>()

    private val titleLiveData = MutableLiveData<String>()

    override val title: MutableLiveData<String> get() = titleLiveData

    /**
     * Seeds every LiveData from the constructor arguments so observers see the incoming draft or
     * editor state right away.
     */
    init {
        textLiveData.value = coverPath
        coverLiveData.value = video?.coverUri
        locationLiveData.value = location
        musicLiveData.value = musicItem
        titleLiveData.value = initialTitle
    }

    // 发布后在后台删除对应的草稿
    private fun deleteDraftAsync() {
        // A draftId of 0 or less means no stored draft, so there is nothing to delete.
        if (draftId > 0L) {
            BackgroundExecutor.execute { DraftUtils.deleteDraft(draftId) }
        }
    }

    override val publishEnabled: MutableLiveData<Boolean> get() = enableLiveData
    /**
     * True whenever a video was passed in; many branches below treat this as "video post" and the
     * image list as unused.
     */
    override val isEditMode: Boolean get() = publishVideo != null
    /**
     * Returns the fromDraft flag as given to the constructor.
     */
    override val isVideoPublish: Boolean get() = fromDraft
    override fun isImageMode(): Boolean = PublishStore.publishType == 15
    /**
     * Sets the chosen location, then keeps the choice list in step: at most one entry is marked
     * selected, and a choice missing from the list is inserted at the front.
     */
    override fun setLocation(bean: LocationBean?) {
        locationLiveData.value = bean

        val locationList = locationItemsLiveData.value
        // With 6 entries this drops the one at index 0, leaving 5 before a new choice may be added
        // back at the front.
        if ((locationList?.size ?: 0) > 5) {
            locationList!!.removeAt(0)
        }
        // Clear every mark first so only the branch below can mark a single entry.
        locationItemsLiveData.value?.forEach { it.selected = false }
        locationItemsLiveData.value = when {
            // Clearing the location keeps the list as it is, now with nothing selected.
            locationLiveData.value == null -> {
                view.scrollLocationListToStart()
                locationItemsLiveData.value
            }
            locationItemsLiveData.value != null -> {
                // Matching uses equals on the location beans, so a re-picked equal bean reuses its
                // existing row.
                val index = locationItemsLiveData.value!!.indexOfFirst { it.location == locationLiveData.value }
                if (index < 0) {
                    locationItemsLiveData.value!!.add(0, SelectableLocation(locationLiveData.value!!, true))
                    view.scrollLocationListToStart()
                } else {
                    locationItemsLiveData.value!![index].selected = true
                }
                locationItemsLiveData.value
            }
            else -> mutableListOf(SelectableLocation(locationLiveData.value!!, true))
        }
    }

    override val selectedCount: Int get() {
        // Publish type 15 takes its cap from ModuleBridge; every other type allows 9 images.
        return if (PublishStore.publishType == 15) ModuleBridge.getPrivateGalleryMediaLimit() else 9
    }

    override val images: MutableLiveData<MutableList<PublishImage>> get() = imagesLiveData

    /**
     * Replaces the image at position with a text-picture result; an out-of-range position changes
     * nothing, but a null uri with a valid position throws.
     */
    override fun addTextPic(uri: String?, textPicData: TextPicData?, position: Int) {
        val images: MutableList<PublishImage>? = imagesLiveData.value
        images?.getOrNull(position)?.let {
            it.textPicData = textPicData
            it.uri = uri!!
        }
        // Reassigns the same list so observers are notified of the in-place change.
        imagesLiveData.value = images
    }

    /**
     * Appends into the current list object until it reaches selectedCount, toasting once per image
     * that does not fit.
     */
    override fun setImages(publishImages: List<PublishImage>?) {
        val selectedCount = selectedCount
        val images = imagesLiveData.value ?: mutableListOf()
        publishImages?.forEach {
            if (images.size < selectedCount) {
                images.add(it)
            } else {
                showFormattedToast(R.string.meitu_community_publish_add_too_much, selectedCount)
            }
        }
        // take also trims a list that was already longer than the cap, e.g. 10 items with a cap of
        // 9 become 9.
        imagesLiveData.value = images.take(selectedCount).toMutableList()
    }

    /**
     * Rebuilds the image list from edited results: text pictures are kept as they are and each
     * other image is replaced, in order, by the next entry of resultPhotoList with the tag at the
     * same index.
     */
    override fun initPublishData(resultPhotoList: ArrayList<PhotoInfoBean>, tagInfoList: ArrayList<TagInfo>, musicEntity: MusicItemEntity?) {
        musicLiveData.value = musicEntity

        val images = mutableListOf<PublishImage>()
        var replaceIndex = 0
        // Example: images [A, T, B] with T a text picture give [photo0, T, photo1];
        // resultPhotoList must hold at least as many entries as there are non-text images or
        // indexing throws.
        imagesLiveData.value?.forEach { publishImage ->
            //处理文字图片
            if (publishImage.textPicData != null) {
                images.add(publishImage)
                return@forEach
            }
            val photoInfoBean: PhotoInfoBean = resultPhotoList[replaceIndex]
            val photo = PublishImage.newInstance(photoInfoBean, tagInfoList.getOrNull(replaceIndex))
            //当photoInfo中有effect信息时,优先用photoInfo中的数据
            if (photo.effects.isNullOrEmpty() && !publishImage.effects.isNullOrEmpty()) {
                photo.effects = publishImage.effects
                photo.effectsType
            }
            images.add(photo)
            replaceIndex++
        }
        imagesLiveData.value = images
    }

    /**
     * Stores the fix and starts a search of up to 5 nearby places that fills topicList; with no
     * fix the coordinates stay 0.0, which buildFeed sends as "0.0".
     */
    override fun requestLocation(activity: Activity) {
        LocationManager2.getInstance().locateAsync(activity) {
            it?.run {
                latitude = it.latitude
                longitude = it.longitude
                publisher.searchLocations(
                    it.latitude.toFloat(), it.longitude.toFloat(),
                    5, topicList
                )
            }
        }
    }

    override val music: MutableLiveData<MusicItemEntity> get() = musicLiveData
    override val location: MutableLiveData<LocationBean> get() = locationLiveData

    override val loadingState: MutableLiveData<Boolean> get() = loadingLiveData

    override val subtitle: MutableLiveData<String> get() = coverLiveData

    override val text: MutableLiveData<String> get() = textLiveData

    override val topicList: MutableLiveData<MutableList<SelectableLocation>> get() = locationItemsLiveData

    override val publishVideo: PublishVideo? get() = video

    /**
     * Writes the cover time and URI into the video (if any) and always updates subtitle so the
     * cover preview refreshes.
     */
    override fun setVideoCover(coverTimeAt: Long, coverUri: String?) {
        video?.run {
            this.coverTimeAt = coverTimeAt
            this.coverUri = coverUri
        }
        subtitle.value = coverUri
    }

    override val coverPath: String? get() = initialText
    override fun hasVideo(): Boolean {
        // True only for an image post whose list is null or empty.
        return !isEditMode && imagesLiveData.value.isNullOrEmpty()
    }

    /**
     * Publishes the composed feed, deletes the draft it came from in the background, and for
     * non-video posts logs a feed/create event that includes the location text when it is not
     * blank.
     */
    override fun startCapture(activity: Activity) {
        submitFeed(activity, buildFeed())
        deleteDraftAsync()
        if (!isEditMode) {
            StatisticsManager.getInstance().onEvent(
                "feed/create",
                JsonObject().apply {
                    this.addProperty("type", 1)
                    this.addProperty("source", 2)
                    location.value?.toString()?.takeIf { it.isNotBlank() }?.let { this.addProperty("location", it) }
                }
            )
        }
    }

    /**
     * Adds a single picked URI to the image list, using the same size filter and cap as
     * onImagesSelected.
     */
    override fun onVideoSelected(uri: Uri?) {
        val selectedCount = selectedCount
        val images = imagesLiveData.value?.toMutableList() ?: mutableListOf()
        // An empty list means this is the first image, so the publish type is set to 13 before
        // adding.
        if (images.isEmpty()) {
            PublishStore.publishType = 13
        }
        if (uri != null) {
            val options = ImageUtils.decodeBounds(uri.toString())
            // 过滤宽或高为0、宽高比超过5的图片
            if (options != null && (options.outHeight == 0 || options.outWidth == 0 || 1.0f * options.outHeight / options.outWidth > 5 || 1.0f * options.outWidth / options.outHeight > 5)) {
                ToastUtil.showResToast(R.string.community_publish_picture_size_limit)
                // Reposts the unchanged copy so observers still get an update after the rejection.
                imagesLiveData.value = images
                return
            }
            if (images.size < selectedCount) {
                images.add(PublishImage.newInstance(uri.toString()))
            } else {
                showFormattedToast(R.string.meitu_community_publish_add_too_much, selectedCount)
            }
        }
        imagesLiveData.value = images
    }

    /**
     * Filters and caps each URI independently: a rejected or over-cap URI is skipped with a toast
     * and the rest are still tried.
     */
    override fun onImagesSelected(publishImages: List<Uri>?) {
        val selectedCount = selectedCount
        // Works on a copy, so the final assignment hands observers a new list object.
        val images = imagesLiveData.value?.toMutableList() ?: mutableListOf()
        publishImages?.forEach {
            val options = ImageUtils.decodeBounds(it.toString())
            // 过滤宽或高为0、宽高比超过5的图片
            if (options != null && (options.outHeight == 0 || options.outWidth == 0 || 1.0f * options.outHeight / options.outWidth > 5 || 1.0f * options.outWidth / options.outHeight > 5)) {
                ToastUtil.showResToast(R.string.community_publish_picture_size_limit)
                return@forEach
            }
            if (images.size < selectedCount) {
                images.add(PublishImage.newInstance(it.toString()))
            } else {
                showFormattedToast(R.string.meitu_community_publish_add_too_much, selectedCount)
            }
        }
        imagesLiveData.value = images
    }

    /**
     * If the view reports valid input, the input is cleared and true is returned; otherwise local
     * media handling in openVideoPicker runs and false is returned.
     */
    override fun hasStoragePermission(activity: Activity): Boolean {
        if (view.isInputValid()) {
            view.clearInput()
            return true
        }
        openVideoPicker(activity)
        return false
    }

    /**
     * URIs starting with "http" are treated as already on the server and skipped. For a video the
     * local file goes to startVideoUpload; for images the local URIs are handed to
     * startCancelImages.
     */
    override fun openVideoPicker(context: Context) {
        if (isEditMode) {
            if (publishVideo?.uri?.startsWith("http") == true) {
                return
            }
            UploadFeedService.startVideoUpload(context, publishVideo!!.uri, null, false)
        } else {
            if (imagesLiveData.value?.any { !it.uri.startsWith("http") } == true) {
                val urlList = ArrayList(imagesLiveData.value!!.filter { !it.uri.startsWith("http") }.map { it.uri })
                UploadFeedService.startCancelImages(context, urlList, false, true)
            }
        }
    }

    /**
     * Early upload needs the wifiFastUpload setting on, a network connection and a logged-in
     * account, all at once.
     */
    private fun canFastUpload(context: Context) = (CameraSettings.wifiFastUpload.value && NetworkUtils.isNetworkConnected(context) && AccountSdkFacade.isLoggedIn())

    /**
     * 满足快速上传条件时提前上传尚未上传的本地资源
     */
    override fun openLocationPicker(context: Context) {
        // Runs the same local-versus-"http" split as openVideoPicker, but starts real uploads with
        // credentials and the current cover.
        if (!canFastUpload(context)) {
            return
        }
        if (isEditMode) {
            if (publishVideo?.uri?.startsWith("http") == true) {
                return
            }
            UploadFeedService.startVideoUploadWithCover(
                context, publishVideo!!.uri, subtitle.value,
                UploadFileOperator(), AccountSdkFacade.getAccessToken(), AccountSdkFacade.getIdEx(),
                ApiUrls.isPreview(), true
            )
        } else if (imagesLiveData.value?.any { !it.uri.startsWith("http") } == true) {
            val filter = ArrayList(imagesLiveData.value!!.filter { !it.uri.startsWith("http") }
                .map { it.uri })
            UploadFeedService.startImagesUpload(
                context, filter,
                false,
                AccountSdkFacade.getAccessToken(), AccountSdkFacade.getIdEx(),
                ApiUrls.isPreview(), true
            )
        }
    }

    /**
     * Snapshots the current LiveData into a feed; the title has newlines, tabs and carriage
     * returns turned into spaces, e.g. "Hi\nthere" becomes "Hi there".
     */
    private fun buildFeed(): CommunityUploadFeed {
        return CommunityUploadFeed.newInstance(
            isEditMode,
            imagesLiveData.value,
            publishVideo,
            textLiveData.value?.trim(),
            titleLiveData.value?.trim()?.replace("[\n\t\r]".toRegex(), " "),
            musicLiveData.value,
            locationLiveData.value,
            "" + latitude,
            "" + longitude,
            draftId > 0
        )
    }

    override fun addTag(mtSubTopicBean: TagInfo?) {
        video?.run {
            tags = mtSubTopicBean
        }
    }

    /**
     * After the draft is stored, the edit-detail report data is cleared before the caller's
     * callback runs.
     */
    override fun saveAsDraft(context: Context, callback: () -> Unit) {
        DraftUtils.saveDraftWithCallback(context, buildFeed(), draftId) {
            EditDetailReporter.getInstance().clear()
            callback.invoke()
        }
    }

    override fun saveDraft(context: Context) = saveAsDraft(context) {}

    /** Sends the composed post: it uploads in the background, and its success opens where the post leads. */
    override fun publish(context: Context) = submitFeed(context, buildFeed())

    /**
     * Shared across screens: it subscribes to upload events, holds pending callbacks and decides
     * where to navigate after publishing.
     */
    companion object PublishCompanion : UploadFeedEventSubscriber {

        // Tries to open the named activity class in this package with the page URL; if the name is
        // empty or starting it throws, it logs and opens WebviewH5Activity instead, without the
        // title-bar extra.
        private fun startH5Activity(context: Context, html: String?, activity: String?, showTitleBar: Boolean) {
            if (activity != null && activity.isNotEmpty()) {
                try {
                    val intent = Intent().apply {
                        this.setClassName(context.packageName, activity)
                        this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        this.putExtra("EXTRA_ONLINE_HTML_FILE", html)
                        this.putExtra("EXTRA_NEED_PUBLISH_VIEW", true)
                        this.putExtra("tag_key_should_show_top_menu", showTitleBar)
                    }
                    context.startActivity(intent)
                    return
                } catch (e: Exception) {
                    PugLog.recordThrowable("publish", e)
                }
            }
            val intent = Intent(context, WebviewH5Activity::class.java).apply {
                this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                this.putExtra("EXTRA_ONLINE_HTML_FILE", html)
                this.putExtra("EXTRA_NEED_PUBLISH_VIEW", true)
            }
            context.startActivity(intent)
        }

        // Finishes the top activity and checks again 150 ms later, so a stack of three screens
        // above the main one is unwound in about 300 ms; it stops at no activity, a
        // WebViewActivity or the main activity.
        private fun returnToMain() {
            val activity = ActivityHolder.getActivity()
            if (activity == null || activity is WebViewActivity) {
                return
            }
            val mainActivityComponentName = ComponentName(activity, "com.renvozo.mtxx.MainActivity")
            if (activity.componentName == mainActivityComponentName) {
                return
            }
            activity.finish()
            Handler().postDelayed({ returnToMain() }, 150)
        }

        @JvmStatic
        fun goHome(activity: Activity?) {
            activity ?: return
            val mainActivityComponentName = ComponentName(activity, "com.renvozo.mtxx.MainActivity")
            if (activity.componentName == mainActivityComponentName) {
                return
            }

            val goHomeIntent = Intent()
            goHomeIntent.action = "com.renvozo.intent.action.GO_HOME"
            goHomeIntent.setPackage(BaseApplication.getApplication().packageName)
            goHomeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            goHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            goHomeIntent.putExtra("KEY_STATISTIC_ENTER_REAL_PAGE_VALUE", "5")
            goHomeIntent.putExtra("GO_HOME_EXTRA_KEY_REDIRECT_HOT_FROM_PUBLISH", true)
            activity.startActivity(goHomeIntent)
            activity.overridePendingTransition(R.anim.no_fade_anim, R.anim.detail_activity_close_exit)
            activity.finish()
        }

        private fun openTopic(context: Context, topic: String) {
            StatisticsTopicBean.statisticClickTopic(topic, "", "12")
            CommunityTopicsActivity.startCommunityTopicsActivity(context, topic, true, true)
        }

        // Picks one destination in priority order: stay when syncing back to H5, then a non-blank
        // H5 URL, then a non-blank topic, then a brand-bound post that closes publish screens and
        // unwinds to main, and otherwise the home screen.
        private fun navigateAfterUpload(context: Context, feed: CommunityUploadFeed) {
            if (feed.isNeedSyncBackToH5) {
                return
            }
            //当前稿件绑定了H5跳转回H5
            if (feed.isNeedBackToH5) {
                val backToH5Url = feed.backToH5Url
                if (!backToH5Url.isNullOrBlank()) {
                    startH5Activity(context, backToH5Url, feed.backActivity, feed.backActivityShowTitleBar)
                    return
                }
            }
            //当前稿件绑定了话题标签，需要回到话题页
            if (feed.isNeedBackToTopic) {
                val topic = feed.fromTopic
                if (!topic.isNullOrBlank()) {
                    openTopic(context, topic)
                    return
                }
            }
            if (feed.businessBrandId?.isNotEmpty() == true) {
                EventBus.getDefault().post(ClosePublishEvent())
                returnToMain()
            } else {
                goHome(ContextExtension.run { context.findFragmentActivity() })
            }
        }

        // Logs one camera_albumsave event per photo; filter-pack and slider values are real only
        // for non-original filters, and a filterMaterialId of 0 or 2007601000 counts as original.
        private fun reportPhotoStatistics(source: String, photoInfoBean: PhotoInfoBean) {
            val map = HashMap<String, String>(11)
            map["来源"] = source
            // 滤镜id
            val isOriginal = photoInfoBean.filterMaterialId == 0L || photoInfoBean.filterMaterialId == 2007601000L
            map["滤镜"] = if (isOriginal) {
                "原图"
            } else {
                photoInfoBean.filterMaterialId.toString()
            }
            // 滤镜包id
            map["滤镜包"] = if (!isOriginal) {
                photoInfoBean.filterSubCategoryId.toString()
            } else {
                "原图"
            }

            if (!isOriginal) {
                map["美颜滑杆值"] = photoInfoBean.skinCareLevel.toString()
                map["滤镜滑竿值"] = photoInfoBean.filterAlpha.toString()
            }
            // sex 0 and 1 map to fixed labels; any other value is logged as unknown.
            when (photoInfoBean.sex) {
                0 -> {
                    map["性别"] = "女"
                }
                1 -> {
                    map["性别"] = "男"
                }
                else -> {
                    map["性别"] = "未知"
                }
            }
            map["智能美型"] = if (photoInfoBean.beautyShapeEnable) {
                "开"
            } else {
                "关"
            }
            map["祛斑祛痘"] = if (photoInfoBean.beautyAntiAcneEnable) {
                "开"
            } else {
                "关"
            }
            // Filter and face-detail checks are skipped here because those are reported as
            // separate fields above.
            val isEdited = isEdited(photoInfoBean, needCheckFilter = false, needCheckFaceDetail = false)
            map["是否使用编辑"] = if (isEdited) {
                "是"
            } else {
                "否"
            }
            val bean = BeautyFileManager.getInstance().beautyFileBean
            // The beauty file counts as imported only when a bean exists, its status is "1" and
            // its fr is not empty.
            val beautyFileImported = bean != null && TextUtils.equals("1", bean.status) && !TextUtils.isEmpty(bean.fr)
            val logoSource = LogoHelper.getWatermarkName()
            map["水印类型"] = logoSource
            map["美颜档案"] = if (beautyFileImported) {
                "开"
            } else {
                "关"
            }
            EventReporter.onEvent("camera_albumsave", map)
        }

        // Order matters: the draft id must be set before the feed is keyed in pendingCallbacks and
        // uploaded, so a failed upload leaves a stored draft.
        fun submitFeed(context: Context, uploadFeed: CommunityUploadFeed, callback: UploadCallback? = null) {
            if (uploadFeed.draftId == 0L) {
                uploadFeed.draftId = DraftUtils.saveDraft(context, uploadFeed)
            }
            // The feed object itself is the key; the success and failure handlers find the
            // callback by that same instance.
            pendingCallbacks[uploadFeed] = callback
            UploadFeedService.startFeedUpload(
                context, uploadFeed, UploadFileOperator(), AccountSdkFacade.getAccessToken(), AccountSdkFacade.getIdEx(),
                ApiUrls.isPreview(), true, this
            )
            // Video feeds skip per-photo statistics; for images, a picker source wins over
            // comeFrom, and comeFrom 4, 2 or anything else picks the source label.
            if (!uploadFeed.isVideo) {
                uploadFeed.imageList?.map {
                    it.photoInfoBean
                }?.forEach { bean ->
                    bean?.run {
                        when {
                            isFromPicker -> {
                                reportPhotoStatistics("使用同款", bean)
                            }
                            comeFrom == 4 -> {
                                reportPhotoStatistics("社区发布", bean)
                            }
                            comeFrom == 2 -> {
                                reportPhotoStatistics("相机", bean)
                            }
                            else -> {
                                reportPhotoStatistics("其他", bean)
                            }
                        }
                    }
                }
            }
            // Store reset and navigation run right after the upload is started, without waiting
            // for its result.
            PublishStore.reset()
            navigateAfterUpload(context, uploadFeed)
        }

        /**
         * 是否编辑过
         *
         * @param needCheckFilter 是否需要判断滤镜
         * @param needCheckFaceDetail 是否需要判断美颜
         */
        fun isEdited(photoInfoBean: PhotoInfoBean, needCheckFilter: Boolean, needCheckFaceDetail: Boolean): Boolean {
            //滤镜
            if (needCheckFilter) {
                if (photoInfoBean.filterMaterialId != 2007601000L && photoInfoBean.filterMaterialId != 0L) {
                    return true
                }
            }
            //基础调节
            if (photoInfoBean.light != 100) {
                return true
            }
            if (photoInfoBean.contrast != 100) {
                return true
            }
            if (photoInfoBean.saturation != 100) {
                return true
            }
            if (photoInfoBean.temperature != 100) {
                return true
            }
            if (photoInfoBean.dispersion != 0) {
                return true
            }
            if (photoInfoBean.highLight != 100) {
                return true
            }
            if (photoInfoBean.shadows != 100) {
                return true
            }
            if (photoInfoBean.fade != 0) {
                return true
            }
            if (photoInfoBean.vignette != 100) {
                return true
            }
            if (photoInfoBean.sharpen != 0) {
                return true
            }
            //形体矫正
            if (photoInfoBean.correctHorizontal != 50 || photoInfoBean.correctVertical != 50) {
                return true
            }
            if (photoInfoBean.correctCentral != 30) {
                return true
            }
            // A crop counts only when cut params exist and report a change.
            if (photoInfoBean.cutParams != null && CutParams.hasChanged(photoInfoBean.cutParams)) {
                return true
            }
            //智能人像
            if (photoInfoBean.blurParams != null && photoInfoBean.blurParams.type != 0) {
                return true
            }
            // 智能美型,祛斑祛痘
            if (needCheckFaceDetail && (photoInfoBean.beautyLevel != -1 || photoInfoBean.beautyShapeEnable || photoInfoBean.beautyAntiAcneEnable)) {
                return true
            }
            return false
        }

        // Entries are removed by the success or failure handler, so each callback is delivered at
        // most once.
        private val pendingCallbacks: ArrayMap<CommunityUploadFeed, UploadCallback?> = ArrayMap()

        @Subscribe(threadMode = ThreadMode.MAIN)
        override fun onUploadFeedFail(event: UploadFeedFailEvent) {
            // On failure the callback gets result code 0 and the error message; a null callback is
            // dropped silently.
            if (event.uploadFeed.isCommunity) {
                pendingCallbacks.remove(event.uploadFeed)?.onResult(0, event.errorMsg)
            }
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        override fun onUploadFeedSuccess(event: UploadFeedSuccessEvent) {
            // Only feeds registered by submitFeed are finished here; the removed callback goes to
            // the reporter, which completes the publish with the feed's draft id.
            if (event.uploadFeed.isCommunity && pendingCallbacks.containsKey(event.uploadFeed)) {
                (event.uploadFeed as CommunityUploadFeed).let {
                    PublishFeedReporter().publish(it, it.draftId, pendingCallbacks.remove(it))
                }
            }
        }
    }

    /**
     * Passes its stored arguments to the view model in the same order; it returns this view model
     * whatever modelClass is asked for.
     */
    class ViewModelFactory(
        private val view: PublishEventListener,
        private val video: PublishVideo?,
        private val music: MusicItemEntity?,
        private val text: String?,
        private val location: LocationBean?,
        private val fromDraft: Boolean,
        private val draftId: Long,
        private val title: String?
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CommunityPublishViewModel(view, video, music, text, location, fromDraft, draftId, title) as T
        }
    }

    internal class UploadFileOperator : UploadClient {

        /**
         * Copies srcPath to targetPath in 8 KB chunks, replacing any existing target and creating
         * missing folders; it returns false for blank paths, a missing source or any exception.
         */
        override fun uploadWithProgress(srcPath: String, targetPath: String, callback: ProgressCallback): Boolean {
            var isSuccess = false
            if (srcPath.isBlank() || targetPath.isBlank()) {
                return false
            }
            var fis: FileInputStream? = null
            var fos: FileOutputStream? = null
            try {
                val inputFile = File(srcPath)
                val outputFile = File(targetPath)
                if (!inputFile.exists()) {
                    return isSuccess
                }

                if (outputFile.exists()) {
                    outputFile.delete()
                }
                if (!outputFile.parentFile.exists()) {
                    outputFile.parentFile.mkdirs()
                }
                outputFile.createNewFile()


                val totalSize = inputFile.length()
                var writeSize = 0
                fis = FileInputStream(inputFile)
                fos = FileOutputStream(outputFile)

                var lastProgress = 0
                val buffer = ByteArray(8192)
                var byteCount: Int = fis.read(buffer)
                var progress: Int
                while (byteCount != -1) {
                    fos.write(buffer, 0, byteCount)
                    writeSize += byteCount
                    // Progress is reported as a fraction only when the whole percent changes: with
                    // 20000 bytes, the first 8192-byte chunk gives 40.96, i.e. 40, and
                    // onProgress(0.4).
                    progress = (writeSize * 100f / totalSize).toInt()
                    // An empty source never enters the loop, so no division by a zero length
                    // happens.
                    if (progress != lastProgress) {
                        callback.onProgress(progress / 100f)
                        lastProgress = progress
                    }
                    byteCount = fis.read(buffer)
                }
                fos.flush()
                isSuccess = true
                return isSuccess
            } catch (e: Exception) {
                e.printStackTrace()
                return isSuccess
            } finally {
                // Both streams are closed on every path, including the early returns inside try.
                fis?.close()
                fos?.close()
            }
        }

        override fun startUpload(localPath: String, callback: UploadStateCallback) {
            // A duration of exactly 0 is reported as onStart; any other value is passed to
            // onUpdate.
            val videoDuration = MediaUtils2.getVideoDuration(localPath)
            if (videoDuration == 0.toDouble()) {
                callback.onStart()
            } else {
                callback.onUpdate(videoDuration)
            }
        }

        override fun uploadBitmap(localPath: String, callback: BitmapUploadCallback) {
            // Takes the frame at time 0 as the cover; a null frame becomes onFail.
            val coverFrame = CoverFrameUtils.getCoverFrame(localPath, 0)
            if (coverFrame == null) {
                callback.onFail()
            } else {
                callback.onSuccess(coverFrame)
            }
        }
    }

}
