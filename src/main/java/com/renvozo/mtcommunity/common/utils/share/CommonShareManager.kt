/*
 * Builds share payloads (ShareBean) for feeds, tags, topics, favorites folders and music pages,
 * then hands them to a share client that posts to social platforms. Each public share method
 * checks the network first. It then either reuses a bean cached per platform type or requests the
 * list from ShareListApi behind a cancellable progress dialog, adds feed-specific fields, and
 * reaches doShare on the UI thread. doShare downloads remote images into an external cache folder
 * and marks them with a play icon, a resize or a watermark. It records every local path in a
 * static list that cleanupPendingFiles later deletes. The instance fields lastFeedId, isCancelled
 * and the bean cache are shared between the request callbacks and later calls, and reset clears
 * all of them together.
 */
package com.renvozo.mtcommunity.common.utils.share

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.SparseArray
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.libmtsns.Facebook.PlatformFacebookSSOShare
import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare
import com.renvozo.libmtsns.Tencent.PlatformTencent
import com.renvozo.libmtsns.Weixin.PlatformWeixin
import com.renvozo.libmtsns.framwork.i.ShareListener
import com.renvozo.library.uxkit.widget.MtprogressDialog
import com.renvozo.meitupic.framework.share.ShareHelper as ShareCallbackHandler
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.CommunitySharePlatform
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.MusicBean
import com.renvozo.mtcommunity.common.bean.ShareBean
import com.renvozo.mtcommunity.common.bean.TagBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.detail.WaterMarkTransformation
import com.renvozo.mtcommunity.publish.VideoMetadataHelper
import com.renvozo.util.ImageThumbnailUtils
import app.ads.download.ShareImageUtils
import app.file.FileUtils
import app.network.ApiUrls
import analytics.report.StatisticsManager
import api.requests.ShareListApi
import share2.ShareHelper
import toast.ToastUtil
import logging.Logger2
import ui.BitmapUtils
import display.DensityUtils
import utils.NetworkUtils
import storage.StorageUtil
import encoder.ShareImageEncoder
import java.io.File

/**
 * Instances hold per-screen share state: the bean cache, the feed it belongs to and the cancel
 * flag. The companion holds the stateless bean builders plus the static cleanup list, which every
 * instance shares.
 */
class CommonShareManager {

    companion object {
        private val TAG: String = CommonShareManager::class.java.simpleName
        /**
         * Static, so paths added by any instance's doShare stay here until cleanupPendingFiles
         * runs; nothing else removes entries.
         */
        private val pendingCleanupPaths = ArrayList<String>()
        private val INSTAGRAM_PACKAGE = "com.instagram.android"
        /**
         * Indexed by shareType - 1 in doShare, so type 1 maps to "SHARE_ITEM_QQ" and type 4 to
         * "WeiBo"; a share type outside 1..7 throws ArrayIndexOutOfBoundsException there.
         */
        private val SHARE_TYPE_NAMES = arrayOf("SHARE_ITEM_QQ", "WeChat_Friend", "QQ_Zone", "WeiBo", "WeChat_Moments", "Facebook", "Instagram")

        /**
         * Deletes the files of MultiShareManger first, then every recorded path that still exists,
         * skipping empty entries. It clears the list at the end, so a second call does nothing
         * until doShare adds new paths.
         */
        fun cleanupPendingFiles() {
            // 删除分享过程中生成的临时文件
            MultiShareManger.deleteSharedFiles()
            if (pendingCleanupPaths.isEmpty()) return
            for (shareFilePath in pendingCleanupPaths) {
                if (TextUtils.isEmpty(shareFilePath)) continue
                val shareFile = File(shareFilePath)
                if (shareFile.exists()) {
                    if (shareFile.isDirectory) {
                        FileUtils.delete(shareFile)
                    } else {
                        FileUtils.deleteDirectory(shareFile)
                    }
                }
            }
            pendingCleanupPaths.clear()
        }

        /**
         * Returns "<external cache dir>/ShareLink", creating the folder on first use, or null when
         * mkdirs fails. externalCacheDir is null when external storage is unavailable, and the !!
         * turns that into a NullPointerException rather than a null result.
         * buildFavoritesShareBean and buildMusicShareBean apply !! to the result, while doShare
         * checks it for emptiness.
         */
        fun getShareCacheDir(context: Context): String? {
            val shareCachePath =
                context.applicationContext.externalCacheDir!!.toString() + "/ShareLink"
            val file = File(shareCachePath)
            return when {
                file.exists() -> shareCachePath
                file.mkdirs() -> shareCachePath
                else -> null
            }
        }

        /**
         * Both WeChat targets use one install check, and both QQ targets use another. Any share
         * type not listed here logs a warning and reports false, so callers treat it as not
         * installed.
         */
        fun isPlatformInstalled(context: Context, shareType: Int): Boolean {
            return if (shareType == CommunitySharePlatform.WEIXIN_CIRCLE.shareType) {
                PlatformWeixin.isWeixinInstalled(context)
            } else if (shareType == CommunitySharePlatform.WEIXIN_FRIEND.shareType) {
                PlatformWeixin.isWeixinInstalled(context)
            } else if (shareType == CommunitySharePlatform.SINA.shareType) {
                PlatformWeiboSSOShare.isInstalled(context)
            } else if (shareType == CommunitySharePlatform.QQ_ZONE.shareType) {
                PlatformTencent.isQQInstalled(context)
            } else if (shareType == CommunitySharePlatform.QQ.shareType) {
                PlatformTencent.isQQInstalled(context)
            } else if (shareType == CommunitySharePlatform.FACEBOOK.shareType) {
                PlatformFacebookSSOShare.isInstalled(context)
            } else {
                Logger2.w(TAG, "not find share type")
                false
            }
        }

        /**
         * Builds a bean for a feed whose image is a local file, used by shareSingle for the
         * owner's own content. It returns null only when a non-empty imagePath names a file that
         * does not exist; an empty path is accepted and stored as the image. A busiType outside
         * 1..4 leaves title, subtitle and content unset.
         */
        fun buildLocalFeedShareBean(context: Activity, feedBean: FeedBean, busiType: Int, shareType: Int, imagePath: String?): ShareBean? {
            if (!TextUtils.isEmpty(imagePath) && !File(imagePath).exists()) return null
            val shareBean = ShareBean()
            shareBean.setShare_type(shareType)
            shareBean.setUrl(ApiUrls.buildFeedDetailUrl(busiType, shareType, feedBean.getFeed_id()))
            if (shareType == CommunitySharePlatform.FACEBOOK.shareType) {
                // FACEBOOK 是以 image 作为视频分享的缩略图的
                var image: String? = null
                if (feedBean.getMedia() != null) {
                    val media = feedBean.getMedia()!!
                    // Media type 2 is the video case, matching the isVideo checks elsewhere. For
                    // video the recommended cover wins over the thumbnail when present; any other
                    // type uses the media URL itself.
                    if (media.getType() == 2) {
                        image = if (TextUtils.isEmpty(feedBean.getRecommend_cover_url())) media.getThumb() else feedBean.getRecommend_cover_url()
                    } else {
                        image = media.getUrl()
                    }
                }
                // Facebook always gets a remote image: when the media gives none, a fixed default
                // URL is used instead of the local file.
                shareBean.setImage(if (TextUtils.isEmpty(image)) "http://images.example/api/" else image)
            } else {
                shareBean.setImage(imagePath)
            }
            if (busiType == 1 || busiType == 3) {
                val shareTitle = context.getString(R.string.community_share_default_my_pic)
                // Example: feed text "sunset" gives the default title followed by :"sunset"; empty
                // text leaves the bare default title.
                shareBean.setTitle(if (!TextUtils.isEmpty(feedBean.getText())) shareTitle + ":\"" + feedBean.getText() + "\"" else shareTitle)
                shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
                shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
            } else if (busiType == 2 || busiType == 4) {
                val titleFormat = context.getString(R.string.community_share_default_url_other_pic)
                var title: String
                if (feedBean.getUser() != null) {
                    // Without a user the name slot is filled with an empty string. Here the
                    // description is appended whenever the text is non-null, even when it is
                    // empty; buildFeedShareBean skips empty text.
                    title = String.format(titleFormat, feedBean.getUser()!!.getScreen_name())
                } else {
                    title = String.format(titleFormat, "")
                }
                val desc = feedBean.getText()
                if (desc != null) {
                    title += String.format(context.getString(R.string.community_share_default_other_desc), desc)
                }
                shareBean.setTitle(title)
                shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
                shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
            }
            return shareBean
        }

        /**
         * Never returns null. An empty or non-remote image is replaced by the app logo, saved once
         * as ShareLink/share_logo.png and reused on later calls. The remote test is a
         * case-insensitive check of the first four characters, so a non-empty path shorter than
         * four characters throws StringIndexOutOfBoundsException.
         */
        fun buildFavoritesShareBean(context: Activity, favoritesBean: FavoritesBean, shareType: Int, imagePath: String?): ShareBean {
            var imagePath = imagePath
            if (TextUtils.isEmpty(imagePath) || !imagePath!!.substring(0, 4).startsWith("http", true)) {
                // 默认图处理
                val path = getShareCacheDir(context)!! + "/share_logo.png"
                val file = File(path)
                if (!file.exists()) {
                    BitmapUtils.saveBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.mtxx_logo), file.absolutePath, Bitmap.CompressFormat.PNG)
                }
                imagePath = file.absolutePath
            }
            val shareBean = ShareBean()
            shareBean.setShare_type(shareType)
            // The favorites id is turned into a string by concatenation before the collect URL is
            // built.
            shareBean.setUrl(ApiUrls.buildCollectUrl(shareType, favoritesBean.getId().toString() + ""))
            shareBean.setImage(imagePath)

            val shareTitle = context.getString(R.string.community_share_default_my_pic)
            shareBean.setTitle(shareTitle)
            shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
            shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
            return shareBean
        }

        /**
         * Builds a bean only from a remote (http-prefixed) image and returns null otherwise, with
         * no logo fallback. feedBean may be null: the URL then receives a null feed id and the
         * title uses an empty name. busiType 2 or 4 uses the other-user title, 1 or 3 uses the
         * own-picture title, and any other value gets the plain default title.
         */
        fun buildFeedShareBean(context: Activity, feedBean: FeedBean?, busiType: Int, shareType: Int, imgUrl: String?): ShareBean? {
            if (!TextUtils.isEmpty(imgUrl)) {
                if (imgUrl!!.substring(0, 4).startsWith("http", true)) {
                    val shareBean = ShareBean()
                    shareBean.setShare_type(shareType)
                    shareBean.setUrl(ApiUrls.buildFeedDetailUrl(busiType, shareType, feedBean?.getFeed_id()))
                    shareBean.setImage(imgUrl)
                    if (busiType == 2 || busiType == 4) {
                        val titleFormat = context.getString(R.string.community_share_default_url_other_pic)
                        var title: String
                        if (feedBean?.getUser() != null) {
                            title = String.format(titleFormat, feedBean.getUser()!!.getScreen_name())
                        } else {
                            title = String.format(titleFormat, "")
                        }
                        if (!TextUtils.isEmpty(feedBean?.getText())) {
                            title += String.format(context.getString(R.string.community_share_default_other_desc), feedBean?.getText())
                        }
                        shareBean.setTitle(title)
                        shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
                        shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
                    } else if (busiType == 1 || busiType == 3) {
                        val shareTitle = context.getString(R.string.community_share_default_my_pic)
                        shareBean.setTitle(if (TextUtils.isEmpty(feedBean?.getText())) shareTitle else "$shareTitle:\"${feedBean?.getText()}\"")
                        shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
                        shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
                    } else {
                        shareBean.setTitle(context.getString(R.string.community_share_default_my_pic))
                        shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
                        shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
                    }
                    return shareBean
                }
            }
            return null
        }

        /**
         * Same logo fallback and never-null result as buildFavoritesShareBean. It also enables the
         * mini program with a music page path keyed by the music id, e.g. id 42 gives
         * "home/pages/music?music_id=42".
         */
        fun buildMusicShareBean(context: Activity, musicBean: MusicBean, shareType: Int, imagePath: String?): ShareBean {
            var imagePath = imagePath
            if (TextUtils.isEmpty(imagePath) || !imagePath!!.substring(0, 4).startsWith("http", true)) {
                // 默认图处理
                val path = getShareCacheDir(context)!! + "/share_logo.png"
                val file = File(path)
                if (!file.exists()) {
                    BitmapUtils.saveBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.mtxx_logo), file.absolutePath, Bitmap.CompressFormat.PNG)
                }
                imagePath = file.absolutePath
            }
            val shareBean = ShareBean()
            shareBean.setShare_type(shareType)
            shareBean.setSupportMiniPro(true)
            shareBean.setMinProgramPath("home/pages/music?music_id=${musicBean.getMusicId()}")
            shareBean.setUrl(ApiUrls.buildMusicUrl(shareType, musicBean.getMusicId().toString() + ""))
            shareBean.setImage(imagePath)

            val shareTitle = context.getString(R.string.community_share_default_my_pic)
            shareBean.setTitle(shareTitle)
            shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
            shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
            return shareBean
        }

        /**
         * Returns a bean only for a non-empty remote image and null otherwise. Unlike the music
         * and favorites builders there is no logo fallback, so a null here reaches
         * shareOnUiThread, which shows the network error toast.
         */
        fun buildTagShareBean(context: Activity, tagBean: TagBean, shareType: Int, imagePath: String?): ShareBean? {
            if (!TextUtils.isEmpty(imagePath)) {
                if (imagePath!!.substring(0, 4).startsWith("http", true)) {
                    val shareBean = ShareBean()
                    shareBean.setShare_type(shareType)
                    shareBean.setUrl(ApiUrls.buildTagUrl(shareType, tagBean.getTagId().toString() + ""))
                    shareBean.setImage(imagePath)

                    val shareTitle = context.getString(R.string.community_share_default_my_pic)
                    shareBean.setTitle(shareTitle)
                    shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
                    shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
                    return shareBean
                }
            }
            return null
        }

        /**
         * Same remote-only rule and null result as buildTagShareBean, plus a mini program path
         * keyed by the topic id.
         */
        fun buildTopicShareBean(
            context: Activity,
            topicBean: TopicBean,
            shareType: Int,
            imagePath: String?
        ): ShareBean? {
            if (!TextUtils.isEmpty(imagePath)) {
                if (imagePath!!.substring(0, 4).startsWith("http", true)) {
                    val shareBean = ShareBean()
                    shareBean.setShare_type(shareType)
                    shareBean.setUrl(ApiUrls.buildTopicUrl(shareType, topicBean.getTopic_id().toString() + ""))
                    shareBean.setImage(imagePath)
                    shareBean.setSupportMiniPro(true)
                    shareBean.setMinProgramPath("home/pages/topic?topic_id=${topicBean.getTopic_id()}")

                    val shareTitle = context.getString(R.string.community_share_default_my_pic)
                    shareBean.setTitle(shareTitle)
                    shareBean.setSub_title(context.getString(R.string.community_share_default_my_pic_sub_title))
                    shareBean.setContent(context.getString(R.string.community_share_default_my_pic_sub_title))
                    return shareBean
                }
            }
            return null
        }

        /**
         * Forwards activity results to the share callback handler so SSO logins can complete. A
         * NullPointerException is logged and swallowed; any other exception propagates to the
         * caller.
         */
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            try {
                ShareCallbackHandler.onActivityResult(requestCode, resultCode, data)
            } catch (e: NullPointerException) {
                // SSO 在某些情况下会抛出空指针的异常
                Logger2.e("SSO,Error.....")
            }

        }

        /**
         * Clears only the static pending files; the per-instance bean cache is left for reset.
         */
        fun cleanupOnExit(context: Context) {
            cleanupPendingFiles()
        }

        /**
         * Passes a returning Weibo SSO intent to the share callback handler.
         */
        fun handleShareIntent(activity: Activity, intent: Intent) {
            ShareCallbackHandler.onWeiboSsoResult(activity, intent)
        }
    }

    /**
     * Set to false at the start of each share and to true by a dialog dismissal or reset. Request
     * callbacks and doShare's download task check it before sharing, so a dismissed dialog stops
     * the share.
     */
    private var isCancelled: Boolean = false
    /**
     * Its isEnabled flag chooses the image treatment in doShare. shareTag, shareTopic,
     * shareFavorites and shareMusicPage set it to false, while shareSingle leaves it as it is.
     */
    private val shareClient: ShareHelper = ShareHelper()
    private val multiShareManager: MultiShareManger = MultiShareManger()
    /**
     * Beans from server responses, keyed by share type. They are reused across calls while
     * lastFeedId matches the feed being shared.
     */
    private val shareBeans: SparseArray<ShareBean> = SparseArray()
    /**
     * Feed the cached beans belong to; empty means no feed has been recorded yet, and then the
     * cache lookup is used as is.
     */
    private var lastFeedId: String = ""

    /**
     * SparseArray.append behaves like put for keys that are not larger than the last one, so a
     * duplicate share type replaces the earlier bean.
     */
    private fun appendShareBeans(shareBeans: List<ShareBean>) {
        for (bean in shareBeans) {
            this.shareBeans.append(bean.getShare_type(), bean)
        }
    }

    /**
     * Returns the cached instance itself, so changes doShare and fillShareBean make to it persist
     * in the cache.
     */
    private fun findShareBean(shareType: Int): ShareBean? {
        return if (shareBeans.indexOfKey(shareType) >= 0) {
            shareBeans.get(shareType)
        } else {
            null
        }
    }

    /**
     * The bean's share type must be 1..7 for the name lookup. A remote (http) image with network
     * goes through a progress dialog that downloads and processes it before sharing. A remote
     * image without network only shows a toast. An empty or local image is shared directly, and a
     * non-empty path is registered for cleanup.
     */
    private fun doShare(activity: Activity, shareBean: ShareBean, isVideo: Boolean, listener: ShareListener) {
        val shareName: String = SHARE_TYPE_NAMES[shareBean.getShare_type() - 1]
        var realPath: String? = null

        // These local helpers read realPath, which is only set inside the dialog task after the
        // download succeeds.
        fun drawPlayIconOnFile() {
            ShareImageUtils.drawPlayIconOnFile(activity, realPath, false)
        }

        fun resizeImageFile() {
            ShareImageUtils.resizeFileInPlace(activity, realPath!!, false)
        }

        val shareDialog: MtprogressDialog?
        if (!TextUtils.isEmpty(shareBean.getImage())) {
            val imagePath = shareBean.getImage()
            if (imagePath!!.substring(0, 4).startsWith("http", true)) {
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    // Cleared here so that an earlier dismissal does not block this new download.
                    isCancelled = false
                    shareDialog = object : MtprogressDialog(activity, true) {
                        override fun runTask() {
                            val shareCacheFolderPath: String? = getShareCacheDir(activity)
                            if (!TextUtils.isEmpty(shareCacheFolderPath)) {
                                // Image-only beans (no content, URL, title or subtitle), and Sina
                                // while the client flag is on, get the screen-sized thumbnail URL.
                                // All other cases request the 180 square thumbnail.
                                val imagePath = if (TextUtils.isEmpty(shareBean.getContent())
                                    && TextUtils.isEmpty(shareBean.getUrl())
                                    && TextUtils.isEmpty(shareBean.getTitle())
                                    && TextUtils.isEmpty(shareBean.getSub_title())
                                ) {
                                    ImageThumbnailUtils.getScreenThumbnailUrl(shareBean.getImage())
                                } else if (shareBean.getShare_type() == CommunitySharePlatform.SINA.shareType && shareClient.isEnabled) {
                                    ImageThumbnailUtils.getScreenThumbnailUrl(shareBean.getImage())
                                } else {
                                    ImageThumbnailUtils.appendSquareThumbSuffix(shareBean.getImage(), 180)
                                }
                                realPath = ShareImageEncoder().encode(imagePath, "facebook", shareCacheFolderPath)
                                // An empty result means the download failed. With network up and
                                // available space below 1024 the storage message is shown,
                                // otherwise the network message. The dialog is then closed without
                                // sharing.
                                if (TextUtils.isEmpty(realPath)) {
                                    if (NetworkUtils.isNetworkAvailable(activity) && StorageUtil.getAvailableSpace() < 1024) {
                                        ToastUtil.showResToast(R.string.storage_no_enough)
                                    } else {
                                        ToastUtil.showResToast(R.string.feedback_error_network)
                                    }
                                    dismissDialog()
                                    return
                                }


                                // For any platform other than Sina with the client flag off,
                                // videos get a play icon drawn onto the file and images are
                                // resized in place. Otherwise a watermark with the user's name is
                                // added only when the feed is not self-visible and a mark is set.
                                if (shareBean.getShare_type() != CommunitySharePlatform.SINA.shareType && !shareClient.isEnabled) {
                                    if (isVideo) {
                                        drawPlayIconOnFile()
                                    } else {
                                        resizeImageFile()
                                    }
                                } else {
                                    if (!shareBean.isOnlySelfCanSee() && !TextUtils.isEmpty(shareBean.getWaterMark())) {
                                        WaterMarkTransformation.addWatermarkToFile(realPath!!, shareBean.getWaterMark()!!)
                                    }
                                }
                                // The local file is registered before sharing, so cleanup removes
                                // it even if the share is cancelled next. Replacing the image also
                                // means the cached bean now holds a local path, so a later share
                                // of the same type skips the download branch.
                                pendingCleanupPaths.add(realPath!!)
                                shareBean.setImage(realPath)
                                // The user may have dismissed the dialog while the download ran;
                                // in that case the file is kept for cleanup but nothing is shared.
                                if (isCancelled) return
                                shareClient.share(activity, shareName, shareBean, listener)
                                dismissDialog()
                            }
                        }
                    }
                    // Dismissing the dialog cancels the encoder download and flags the share as
                    // cancelled for the running task.
                    shareDialog.setDismissCallback { dialog ->
                        ShareImageEncoder().cancel()
                        isCancelled = true
                    }
                    shareDialog.show()
                    return
                }
                ToastUtil.showResToast(R.string.feedback_error_network)
                return
            }
        }
        // Reached for an empty image or any non-remote path; no network check is made on this
        // path.
        realPath = shareBean.getImage()
        if (!TextUtils.isEmpty(realPath)) {
            pendingCleanupPaths.add(realPath!!)
        }
        shareClient.share(activity, shareName, shareBean, listener)
    }

    /**
     * Requires a non-null user, since the screen name becomes the watermark. It sets the mini
     * program path to the feed detail page, so callers that want another path must set it
     * afterwards. Example ratio: screen width 1080 and measure height 1350 give 0.8. A height of
     * zero or less leaves the ratio unset and avoids dividing by zero.
     */
    private fun fillShareBean(shareBean: ShareBean, detailBean: FeedBean) {
        shareBean.setWaterMark(detailBean.getUser()!!.getScreen_name())
        shareBean.setOnlySelfCanSee(detailBean.getIs_self_visible() == 1)
        shareBean.setFeedId(detailBean.getFeed_id())
        shareBean.setMinProgramPath("/home/pages/detail?feed_id=${detailBean.getFeed_id()}")

        val measureHeight = detailBean.getMediaMeasureHeight()
        if (measureHeight > 0) {
            shareBean.setContainerRatio(1.0f * DensityUtils.getScreenWidth() / measureHeight)
        }
    }

    /**
     * Shares a feed. The owner's local image (busiType 1 or 3, non-remote path) gets a locally
     * built bean and records the feed. A feed different from lastFeedId forces a reload, and any
     * other case reads the cache. The server is queried when the feed differs or no bean was
     * found; otherwise the bean is filled and shared at once. Without network only a toast is
     * shown.
     */
    fun shareSingle(activity: Activity?, feedBean: FeedBean?, busiType: Int, shareType: Int, imagePath: String?, platformActionListener: ShareListener) {
        if (activity == null || feedBean == null) return
        if (NetworkUtils.isNetworkAvailable(activity)) {
            isCancelled = false
            var shareBean: ShareBean? = null
            if ((busiType == 1 || busiType == 3)
                && !TextUtils.isEmpty(imagePath) && !imagePath!!.substring(0, 4).startsWith("http", true)
            ) {
                lastFeedId = feedBean.getFeed_id()
                shareBean = buildLocalFeedShareBean(activity, feedBean, busiType, shareType, imagePath)
            } else if (!TextUtils.isEmpty(lastFeedId) && feedBean.getFeed_id() != lastFeedId) {
                shareBean = null
            } else {
                shareBean = findShareBean(shareType)
            }
            // && binds tighter than ||: reload when a recorded feed differs from this one, or when
            // no bean is available.
            if (!TextUtils.isEmpty(lastFeedId) && feedBean.getFeed_id() != lastFeedId || shareBean == null) {
                val shareRequest = ShareListApi().loadFeedShares("$busiType", feedBean.getFeed_id(), object : BaseResponseCallback<ShareBean>() {
                    private fun showErrorToast(errorMsg: String?) {
                        if (TextUtils.isEmpty(errorMsg)) {
                            ToastUtil.showResToast(R.string.feedback_error_network)
                        } else {
                            ToastUtil.showShortToast(errorMsg)
                        }
                    }

                    override fun handleResponseFailure(errorBean: ResponseBean?) {
                        super.handleResponseFailure(errorBean)
                        activity.runOnUiThread { showErrorToast(errorBean?.getMsg() ?: "") }
                    }

                    override fun handleResponseList(shareBeans: List<ShareBean>?, hasMore: Boolean) {
                        super.handleResponseList(shareBeans, hasMore)
                        lastFeedId = feedBean.getFeed_id()
                        if (isCancelled) return
                        var shareBean: ShareBean?
                        if (shareBeans != null && shareBeans.isNotEmpty()) {
                            // A server bean for the requested type is preferred. Otherwise one is
                            // built from the remote image, and a null from that builder ends in
                            // the network error toast inside shareOnUiThread.
                            appendShareBeans(shareBeans)
                            shareBean = findShareBean(shareType)
                            if (shareBean == null) shareBean = buildFeedShareBean(activity, feedBean, busiType, shareType, imagePath)
                            if (shareBean != null) {
                                fillShareBean(shareBean!!, feedBean)
                                shareBean!!.setSupportMiniPro(true)
                            }
                            // Requires media to be present; media type 2 marks the content as
                            // video for the play icon.
                            shareOnUiThread(activity, shareBean, feedBean.getMedia()!!.getType() == 2, platformActionListener)
                        } else {
                            shareBean = buildFeedShareBean(activity, feedBean, busiType, shareType, imagePath)
                            if (shareBean != null) {
                                fillShareBean(shareBean!!, feedBean)
                                shareBean!!.setSupportMiniPro(true)
                            }
                            shareOnUiThread(activity, shareBean, feedBean.getMedia()!!.getType() == 2, platformActionListener)
                        }
                    }
                })
                // The dialog runs no work; it only gives the user a way to cancel, and dismissing
                // it aborts the request and sets isCancelled.
                val shareDialog = object : MtprogressDialog(activity, true) {
                    override fun runTask() {
                    }
                }
                shareDialog.setDismissCallback { dialog ->
                    shareRequest.cancel()
                    isCancelled = true
                }
                shareDialog.show()
            } else {
                lastFeedId = feedBean.getFeed_id()
                // Feed fields and the mini program flag are applied again on every reuse, because
                // the cached bean may have been filled for an earlier call.
                fillShareBean(shareBean!!, feedBean)
                shareBean!!.setSupportMiniPro(true)
                doShare(activity, shareBean!!, feedBean.getMedia()!!.getType() == 2, platformActionListener)
            }
        } else {
            ToastUtil.showResToast(R.string.feedback_error_network)
        }
    }

    /**
     * Same cache and reload flow as shareSingle, but keyed by the tag for the request and always
     * with the client flag off. The tag mini program path is set after fillShareBean, because
     * fillShareBean writes the feed detail path, which would otherwise win.
     */
    fun shareTag(activity: Activity?, tagBean: TagBean?, feedBean: FeedBean?, busiType: Int, shareType: Int, imagePath: String?, platformActionListener: ShareListener) {
        if (activity == null || tagBean == null || feedBean == null) return
        shareClient.setEnabled(false)
        if (NetworkUtils.isNetworkAvailable(activity)) {
            isCancelled = false
            var shareBean: ShareBean?
            if (!TextUtils.isEmpty(lastFeedId) && feedBean.getFeed_id() != lastFeedId) {
                shareBean = null
            } else {
                shareBean = findShareBean(shareType)
            }
            if (!TextUtils.isEmpty(lastFeedId) && feedBean.getFeed_id() != lastFeedId || shareBean == null) {
                val shareRequest = ShareListApi().loadTagShares("$busiType", tagBean.getTagId().toString(), object : BaseResponseCallback<ShareBean>() {
                    private fun showErrorToast(errorMsg: String?) {
                        if (TextUtils.isEmpty(errorMsg)) {
                            ToastUtil.showResToast(R.string.feedback_error_network)
                        } else {
                            ToastUtil.showShortToast(errorMsg)
                        }
                    }

                    override fun handleResponseFailure(errorBean: ResponseBean?) {
                        super.handleResponseFailure(errorBean)
                        activity.runOnUiThread { showErrorToast(errorBean?.getMsg() ?: "") }
                    }

                    override fun handleResponseList(shareBeans: List<ShareBean>?, hasMore: Boolean) {
                        super.handleResponseList(shareBeans, hasMore)
                        lastFeedId = feedBean.getFeed_id()
                        if (isCancelled) return
                        var shareBean: ShareBean?
                        if (shareBeans != null && shareBeans.isNotEmpty()) {
                            appendShareBeans(shareBeans)
                            shareBean = findShareBean(shareType)
                            if (shareBean == null) shareBean = buildTagShareBean(activity, tagBean, shareType, imagePath)
                            // A null bean here is simply dropped, so no toast is shown in this
                            // branch.
                            if (shareBean != null) {
                                fillShareBean(shareBean!!, feedBean)
                                shareBean!!.setSupportMiniPro(true)
                                shareBean!!.setMinProgramPath("home/pages/tag?tag_id=${tagBean.getTagId()}")
                                shareOnUiThread(activity, shareBean, feedBean.getMedia()!!.getType() == 2, platformActionListener)
                            }

                        } else {
                            // The fallback bean gets neither feed fields nor a mini program path;
                            // if it is null, shareOnUiThread shows the network toast.
                            shareBean = buildTagShareBean(activity, tagBean, shareType, imagePath)
                            shareOnUiThread(activity, shareBean, feedBean.getMedia()!!.getType() == 2, platformActionListener)
                        }
                    }
                })
                val shareDialog = object : MtprogressDialog(activity, true) {
                    override fun runTask() {
                    }
                }
                shareDialog.setDismissCallback { dialog ->
                    shareRequest.cancel()
                    isCancelled = true
                }
                shareDialog.show()
            } else {
                lastFeedId = feedBean.getFeed_id()
                fillShareBean(shareBean!!, feedBean)
                shareBean!!.setSupportMiniPro(true)
                shareBean!!.setMinProgramPath("home/pages/tag?tag_id=${tagBean.getTagId()}")
                doShare(activity, shareBean!!, feedBean.getMedia()!!.getType() == 2, platformActionListener)
            }
        } else {
            ToastUtil.showResToast(R.string.feedback_error_network)
        }
    }

    /**
     * Same flow as shareTag but for topics, and fillShareBean is never called, so topic shares
     * carry no watermark or feed id. The cached path reads media with ?. and treats missing media
     * as non-video, while the callback requires media.
     */
    fun shareTopic(activity: Activity?, topicBean: TopicBean?, feedBean: FeedBean?, busiType: Int, shareType: Int, imagePath: String?, platformActionListener: ShareListener) {
        if (activity == null || feedBean == null || topicBean == null) return
        shareClient.setEnabled(false)
        if (NetworkUtils.isNetworkAvailable(activity)) {
            isCancelled = false
            var shareBean: ShareBean?
            if (!TextUtils.isEmpty(lastFeedId) && feedBean.getFeed_id() != lastFeedId) {
                shareBean = null
            } else {
                shareBean = findShareBean(shareType)
            }
            if (!TextUtils.isEmpty(lastFeedId) && feedBean.getFeed_id() != lastFeedId || shareBean == null) {
                val shareRequest = ShareListApi().loadTopicShares("$busiType", topicBean.getTopic_id().toString(), object : BaseResponseCallback<ShareBean>() {
                    private fun showErrorToast(errorMsg: String?) {
                        if (TextUtils.isEmpty(errorMsg)) {
                            ToastUtil.showResToast(R.string.feedback_error_network)
                        } else {
                            ToastUtil.showShortToast(errorMsg)
                        }
                    }

                    override fun handleResponseFailure(errorBean: ResponseBean?) {
                        super.handleResponseFailure(errorBean)
                        activity.runOnUiThread { showErrorToast(errorBean?.getMsg() ?: "") }
                    }

                    override fun handleResponseList(shareBeans: List<ShareBean>?, hasMore: Boolean) {
                        super.handleResponseList(shareBeans, hasMore)
                        lastFeedId = feedBean.getFeed_id()
                        if (isCancelled) return
                        var shareBean: ShareBean?
                        if (shareBeans != null && shareBeans.isNotEmpty()) {
                            appendShareBeans(shareBeans)
                            shareBean = findShareBean(shareType)
                            if (shareBean == null) shareBean = buildTopicShareBean(activity, topicBean, shareType, imagePath)
                            if (shareBean != null) {
                                shareBean!!.setSupportMiniPro(true)
                                shareBean!!.setMinProgramPath("home/pages/topic?topic_id=${topicBean.getTopic_id()}")
                                shareOnUiThread(activity, shareBean, feedBean.getMedia()!!.getType() == 2, platformActionListener)
                            }
                        } else {
                            shareBean = buildTopicShareBean(activity, topicBean, shareType, imagePath)
                            shareOnUiThread(activity, shareBean, feedBean.getMedia()!!.getType() == 2, platformActionListener)
                        }
                    }
                })
                val shareDialog = object : MtprogressDialog(activity, true) {
                    override fun runTask() {
                    }
                }
                shareDialog.setDismissCallback { dialog ->
                    shareRequest.cancel()
                    isCancelled = true
                }
                shareDialog.show()
            } else {
                lastFeedId = feedBean.getFeed_id()
                shareBean!!.setSupportMiniPro(true)
                shareBean!!.setMinProgramPath("home/pages/topic?topic_id=${topicBean.getTopic_id()}")
                doShare(activity, shareBean!!, feedBean.getMedia()?.getType() == 2, platformActionListener)
            }
        } else {
            ToastUtil.showResToast(R.string.feedback_error_network)
        }
    }

    /**
     * Sends two analytics events. The first takes its extra fields from the first non-null of
     * topic, tag, favorites or feed, and is_from_hot_expose is added only when sourceFrom is 1.
     * The second maps the share type to a platform label, e.g. 5 gives 朋友圈, and labels feeds with
     * media as 图片 for media type 1 and 视频 otherwise.
     */
    fun recordShareEvent(busiType: Int, shareType: Int, feedBean: FeedBean?, topicBean: TopicBean?, tagBean: TagBean?, favoritesBean: FavoritesBean?, sourceFrom: Int, isFromHotExpose: Boolean) {
        VideoMetadataHelper.recordMusicUse(feedBean)
        val param = JsonObject()
        param.addProperty("busi_type", busiType.toString())
        param.addProperty("share_type", shareType.toString())

        if (topicBean != null) {
            param.addProperty("topic_name", topicBean.getTopic_name())
        } else if (tagBean != null) {
            param.addProperty("tag_name", tagBean.getTagName())
        } else if (favoritesBean != null) {
            param.addProperty("collect_id", favoritesBean.getId())
        } else if (feedBean != null) {
            param.addProperty("feed_id", feedBean.getFeed_id())
            param.addProperty("code", feedBean.getCode())
            if (sourceFrom == 1) {
                param.addProperty("is_from_hot_expose", if (isFromHotExpose) 1 else 0)
            }
            param.addProperty("source_from", sourceFrom)
            param.addProperty("feed_num", feedBean.getMedias().size)
        }
        StatisticsManager.getInstance().onEvent("feed/share", param)

        val eventParam2 = HashMap<String, String>(2)
        when (shareType) {
            1 -> eventParam2["分享到的平台"] = "QQ"
            2 -> eventParam2["分享到的平台"] = "微信"
            3 -> eventParam2["分享到的平台"] = "QQ空间"
            4 -> eventParam2["分享到的平台"] = "微博"
            5 -> eventParam2["分享到的平台"] = "朋友圈"
            6 -> eventParam2["分享到的平台"] = "Facebook"
            7 -> eventParam2["分享到的平台"] = "Instagram"
            else -> eventParam2["分享到的平台"] = "其他"
        }

        if (feedBean != null && feedBean.getMedia() != null) {
            val bean = feedBean.getMedia()
            if (bean!!.getType() == 1) {
                eventParam2["内容形式"] = "图片"
            } else {
                eventParam2["内容形式"] = "视频"
            }
        }

        EventReporter.onEvent("mt_share", eventParam2)
    }


    /**
     * Setting isCancelled stops callbacks still in flight from sharing. Clearing the cache and
     * lastFeedId makes the next call reload from the server. The static pendingCleanupPaths is not
     * touched.
     */
    fun reset() {
        isCancelled = true
        shareBeans.clear()
        lastFeedId = ""
        multiShareManager.reset()
    }

    /**
     * Can be called from the network callback thread. It returns silently when the activity is
     * finishing or destroyed, copies the subtitle into an empty content field before posting, and
     * shows the network toast when the bean is null.
     */
    fun shareOnUiThread(activity: Activity?, shareBean: ShareBean?, isVideo: Boolean, platformActionListener: ShareListener) {
        if (activity == null || activity.isFinishing || activity.isDestroyed) return
        if (TextUtils.isEmpty(shareBean?.getContent()) && shareBean != null) {
            shareBean.setContent(shareBean.getSub_title())
        }
        activity.runOnUiThread {
            if (shareBean != null) {
                doShare(activity, shareBean, isVideo, platformActionListener)
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }
    }


    /**
     * Always requests the server list and never reads the cache first; responses are still
     * appended to it. The fallback builder never returns null. With no network this returns
     * silently, without the toast the feed methods show.
     */
    fun shareFavorites(activity: Activity?, favoritesBean: FavoritesBean?, shareType: Int, imagePath: String?, platformActionListener: ShareListener) {
        if (activity == null || favoritesBean == null) return
        shareClient.setEnabled(false)
        if (NetworkUtils.isNetworkAvailable(activity)) {
            isCancelled = false
            val shareRequest = ShareListApi().loadFolderShares(favoritesBean.getId().toString() + "", object : BaseResponseCallback<ShareBean>() {
                private fun showErrorToast(errorMsg: String?) {
                    if (TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showResToast(R.string.feedback_error_network)
                    } else {
                        ToastUtil.showShortToast(errorMsg)
                    }
                }

                override fun handleResponseFailure(errorBean: ResponseBean?) {
                    super.handleResponseFailure(errorBean)
                    activity.runOnUiThread { showErrorToast(errorBean?.getMsg() ?: "") }
                }

                override fun handleResponseList(shareBeans: List<ShareBean>?, hasMore: Boolean) {
                    super.handleResponseList(shareBeans, hasMore)
                    if (isCancelled) return
                    var shareBean: ShareBean?
                    if (shareBeans != null && shareBeans.isNotEmpty()) {
                        appendShareBeans(shareBeans)
                        shareBean = findShareBean(shareType)
                        if (shareBean == null) shareBean = buildFavoritesShareBean(activity, favoritesBean, shareType, imagePath)
                        shareOnUiThread(activity, shareBean, false, platformActionListener)
                    } else {
                        shareBean = buildFavoritesShareBean(activity, favoritesBean, shareType, imagePath)
                        shareOnUiThread(activity, shareBean, false, platformActionListener)
                    }
                }
            })
            val shareDialog = object : MtprogressDialog(activity, true) {
                override fun runTask() {
                }
            }
            shareDialog.setDismissCallback { dialog ->
                shareRequest.cancel()
                isCancelled = true
            }
            shareDialog.show()
        }
    }


    /**
     * Same flow as shareFavorites for music pages. A server bean gets the mini program flag and
     * music path here, while the fallback builder sets both itself.
     */
    fun shareMusicPage(activity: Activity?, musicBean: MusicBean?, shareType: Int, imagePath: String?, platformActionListener: ShareListener) {
        if (activity == null || musicBean == null) return
        shareClient.setEnabled(false)
        if (NetworkUtils.isNetworkAvailable(activity)) {
            isCancelled = false
            val shareRequest = ShareListApi().loadMusicShares(musicBean.getMusicId().toString() + "", object : BaseResponseCallback<ShareBean>() {
                private fun showErrorToast(errorMsg: String?) {
                    if (TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showResToast(R.string.feedback_error_network)
                    } else {
                        ToastUtil.showShortToast(errorMsg)
                    }
                }

                override fun handleResponseFailure(errorBean: ResponseBean?) {
                    super.handleResponseFailure(errorBean)
                    activity.runOnUiThread { showErrorToast(errorBean?.getMsg() ?: "") }
                }

                override fun handleResponseList(shareBeans: List<ShareBean>?, hasMore: Boolean) {
                    super.handleResponseList(shareBeans, hasMore)
                    if (isCancelled) return
                    var shareBean: ShareBean?
                    if (shareBeans != null && shareBeans.isNotEmpty()) {
                        appendShareBeans(shareBeans)
                        shareBean = findShareBean(shareType)
                        if (shareBean == null) shareBean = buildMusicShareBean(activity, musicBean, shareType, imagePath)
                        // The fallback builder never returns null, so the bean can be used without
                        // a null check.
                        shareBean.setSupportMiniPro(true)
                        shareBean.setMinProgramPath("home/pages/music?music_id=${musicBean.getMusicId()}")
                        shareOnUiThread(activity, shareBean, false, platformActionListener)
                    } else {
                        shareBean = buildMusicShareBean(activity, musicBean, shareType, imagePath)
                        shareOnUiThread(activity, shareBean, false, platformActionListener)
                    }
                }
            })
            val shareDialog = object : MtprogressDialog(activity, true) {
                override fun runTask() {
                }
            }
            shareDialog.setDismissCallback { dialog ->
                shareRequest.cancel()
                isCancelled = true
            }
            shareDialog.show()
        }
    }
}
