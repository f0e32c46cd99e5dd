/*
 * Runs a queue of ShareBean items through social share platforms one at a time, choosing the
 * platform from each bean's share_type. shareNext takes the next bean and prepares its image. A
 * remote image is downloaded behind a progress dialog and a local one is copied into the share
 * cache; either is then resized or stamped. dispatchShare then hands the bean to the matching
 * share method on the UI thread. Each share method registers shareListener, whose callbacks post
 * shareNext again, so the queue advances from platform callbacks rather than from a loop. Prepared
 * image paths go into a companion list for deleteSharedFiles, and reset empties the queue and
 * detaches the listener.
 */
package com.renvozo.mtcommunity.common.utils.share

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.text.TextUtils
import ui.BitmapUtils
import com.renvozo.libmtsns.Facebook.PlatformFacebookSSOShare
import com.renvozo.libmtsns.Instagram.PlatformInstagram
import com.renvozo.libmtsns.SinaWeibo.PlatformWeiboSSOShare
import com.renvozo.libmtsns.Tencent.PlatformTencent
import com.renvozo.libmtsns.Weixin.PlatformWeixin
import com.renvozo.libmtsns.framwork.i.SharePlatform2
import com.renvozo.libmtsns.framwork.i.ShareListener
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.widget.MtprogressDialog
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.CommunitySharePlatform
import com.renvozo.mtcommunity.common.bean.ShareBean
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ImageThumbnailUtils
import encoder.ShareImageEncoder
import app.file.FileUtils
import logging.Logger2
import utils.NetworkUtils
import share.ShareResult
import app.ads.download.ShareImageUtils
import sns.PlatformManager
import storage.StorageUtil
import toast.ToastUtil
import java.io.File

class MultiShareManger {
    companion object {
        private val TAG = MultiShareManger::class.java.simpleName

        private val shareOrderA = intArrayOf(4, 1, 3, 2, 0, 5, 6)

        private val shareOrderB = intArrayOf(5, 6, 4, 1, 3, 2, 0)

        /**
         * Lives in the companion object, so every instance adds to the same list; shareNext
         * records each downloaded or cached image here and deleteSharedFiles consumes it.
         */
        private val sharedImagePaths = ArrayList<String>()

        /**
         * Deletes every recorded path that still exists on disk, then clears the list, so a second
         * call finds it empty and returns at once.
         */
        fun deleteSharedFiles() {
            if (sharedImagePaths.isEmpty()) {
                return
            }
            var file: File
            sharedImagePaths.forEach {
                file = File(it)
                if (file.exists()) {
                    if (file.isDirectory) {
                        FileUtils.delete(file)
                    } else {
                        FileUtils.delete(file)
                    }
                }
            }
            sharedImagePaths.clear()
        }
    }

    /**
     * shareNext stops the chain when this is null, finishing or destroyed; reset clears it.
     */
    private var activity: Activity? = null
    private var currentShare: ShareBean? = null
    /**
     * The platform last used by a share or authorize call; reset detaches its listener.
     */
    private var currentPlatform: SharePlatform2? = null
    /**
     * Set by the download dialog's dismiss callback; shareNext clears it before each bean and
     * checks it after a download to skip dispatch.
     */
    private var cancelled: Boolean = false
    /**
     * When true, prepared images are stamped via drawPlayIconOnFile instead of being resized via
     * resizeFileInPlace.
     */
    private var useDirectSend: Boolean = false
    /**
     * Width and height bound passed to loadScaledBitmap for the Facebook photo and Weibo bitmaps.
     */
    private val maxImageSize = 90

    /**
     * FIFO of pending shares; pollShareQueue takes from index 0 and reset clears it, both under
     * queueLock.
     */
    private val shareQueue: ArrayList<ShareBean> = ArrayList()
    private val queueLock = Any()

    private var shareListener: ShareListener? = object : ShareListener() {
        override fun onStatus(platform: SharePlatform2?, errCode: Int) {
            super.onStatus(platform, errCode)
            run {
                activity?.run {
                    // Posting with a 300 ms delay on the main looper lets the current platform
                    // callback return before the next share starts; nothing is posted once
                    // activity is null.
                    Handler(mainLooper).postDelayed({ //delay send next
                        shareNext()
                    }, 300)
                }
            }
            onPlatformStartHook(platform)
        }

        override fun onResult(platform: SharePlatform2, errCode: Int, result: ShareResult?, vararg objects: Any?) {

            // A null result neither toasts nor advances the queue.
            if (result == null) {
                return
            }
            if (!TextUtils.isEmpty(result.message)) {
                ToastUtil.showShortToast(result.message)
            }
            val share = currentShare
            Logger2.debug(TAG, "${result.code} msg =>${result.message}")

            // codes -1001, -1002 and -1003 do not move on to the next share
            if (!(result.code == -1001 ||
                    result.code == -1002 ||
                    result.code == -1003)) {
                // Every other code, success or failure, posts shareNext; for example code 0
                // advances the queue and then also runs the end hook.
                activity?.run {
                    Handler(mainLooper).postDelayed({ //delay send next
                        shareNext()
                    }, 300)
                }
            }

            // Code -1008 runs the same start hook that onStatus calls.
            if (result.code == -1008) {
                onPlatformStartHook(platform)
            }

            if (result.code == 0) {
                onPlatformEndHook(platform)
            }


        }
    }

    /**
     * Shares to WeChat as a web page when the bean has a URL, otherwise as an image; the timeline
     * flag sets toTimeline on whichever params type is built.
     */
    private fun shareWeixin(activity: Activity?, timeline: Boolean, bean: ShareBean) {
        val platform = PlatformManager.getPlatform(activity, PlatformWeixin::class.java)
        platform.setShareListener(shareListener)
        var imagePath = bean.image
        val webUrl = bean.url
        val title = bean.title
        val text = bean.content

        currentPlatform = platform
        // Without an image, the logo resource is saved once as PNG in the external cache under a
        // file named after its resource id, and that file is reused while it exists. If decoding
        // or saving fails, the method returns without calling share.
        if (TextUtils.isEmpty(imagePath)) {
            val bitmap = BitmapFactory.decodeResource(BaseApplication.getApplication().getResources(), R.drawable.mtxx_logo)
            if (bitmap == null || bitmap.isRecycled) {
                return
            }
            val cacheFile = File(BaseApplication.getApplication().getExternalCacheDir(), R.drawable.mtxx_logo.toString() + "")
            imagePath = cacheFile.getAbsolutePath()

            if (!cacheFile.exists() && !BitmapUtils.saveBitmap(bitmap, imagePath, Bitmap.CompressFormat.PNG)) {
                return
            }
        }

        if (!TextUtils.isEmpty(webUrl)) {
            val webPageParams = PlatformWeixin.WebPageParams()
            webPageParams.imagePath = imagePath
            webPageParams.enabled = true
            if (!TextUtils.isEmpty(title)) {
                webPageParams.text = title
            }
            if (timeline) {
                webPageParams.toTimeline = true
            }

            if (!TextUtils.isEmpty(text)) {
                webPageParams.description = text
            }

            webPageParams.webUrl = webUrl
            platform.share(webPageParams)
        } else {
            val imageParams = PlatformWeixin.ImageParams()
            imageParams.imagePath = imagePath
            if (!TextUtils.isEmpty(title)) {
                imageParams.title = title
            }
            if (!TextUtils.isEmpty(text)) {
                imageParams.text = text
            }
            imageParams.enabled = true
            if (timeline) {
                imageParams.toTimeline = true
            }
            platform.share(imageParams)
        }

    }

    /**
     * Removes and returns the head under queueLock, or null when empty, so beans go out in
     * insertion order.
     */
    private fun pollShareQueue(): ShareBean? {
        synchronized(queueLock) {
            if (!shareQueue.isEmpty()) {
                val bean = shareQueue[0]

                shareQueue.removeAt(0)

                return bean
            }
        }
        return null

    }

    /**
     * With a URL, sends link params carrying bean.image as imageUrl. This may still be a remote
     * address, because shareNext skips the download for Facebook. Without a URL, sends a photo
     * whose bitmap is scaled to maxImageSize.
     */
    private fun shareFacebook(activity: Activity?, bean: ShareBean) {
        val platform = PlatformManager.getPlatform(activity, PlatformFacebookSSOShare::class.java) as PlatformFacebookSSOShare
        platform.setShareListener(shareListener)
        currentPlatform = platform
        val url = bean.url
        val image = bean.image
        val title = bean.title
        val text = bean.content
        if (!TextUtils.isEmpty(url)) {
            val facebookLinkParams = PlatformFacebookSSOShare.FacebookLinkParams()

            facebookLinkParams.imageUrl = image
            if (!TextUtils.isEmpty(title)) {
                facebookLinkParams.title = title
            }
            if (!TextUtils.isEmpty(text)) {
                facebookLinkParams.text = text
            }
            facebookLinkParams.linkUrl = url

            facebookLinkParams.enabled = true
            platform.share(facebookLinkParams)
        } else {
            val facebookPhotoParams = PlatformFacebookSSOShare.FacebookPhotoParams()
            if (!TextUtils.isEmpty(text)) {
                facebookPhotoParams.text = text
            }

            // If loading fails, the exception is printed and the photo params go out with no
            // bitmap set.
            try {
                facebookPhotoParams.bitmap = BitmapUtils.loadScaledBitmap(image, maxImageSize, maxImageSize)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            facebookPhotoParams.enabled = true
            platform.share(facebookPhotoParams)
        }

    }

    /**
     * The text joins URL, title and content with no separator, skipping empty parts; e.g. url "u",
     * title "T", content "c" gives "uTc".
     */
    private fun shareInstagram(activity: Activity?, bean: ShareBean) {
        val platform = PlatformManager.getPlatform(activity, PlatformInstagram::class.java) as PlatformInstagram
        currentPlatform = platform
        val params = PlatformInstagram.InstagramParams()
        platform.setShareListener(shareListener)
        params.imagePath = bean.image
        params.enabled = true

        var desc: String? = ""
        val url = bean.url
        val title = bean.title
        val text = bean.content
        if (!TextUtils.isEmpty(url)) {
            desc += url
        }
        if (!TextUtils.isEmpty(title)) {
            desc += title
        }
        if (!TextUtils.isEmpty(text)) {
            desc += text
        }
        params.text = desc
        // activity must be non-null here, or the !! throws before share is called.
        params.uninstalledTips = activity!!.getString(R.string.share_uninstalled_instagram)
        platform.share(params)

    }

    private fun shareNext() {
        // A missing or finishing activity ends the whole run: reset empties the queue and drops
        // the listener.
        if (activity == null || activity!!.isFinishing) {
            activity = null
            reset()
            return
        }
        // A destroyed but not finishing activity only clears the reference; the queue is kept.
        if (activity!!.isDestroyed) {
            activity = null
            return
        }

        // currentShare becomes null when the queue is empty, which ends the chain.
        val bean = pollShareQueue()
        currentShare = bean
        if (bean == null) {
            return
        }

        // The bean already taken from the queue is not retried, and shareNext is not called again
        // from here.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            return
        }
        cancelled = false
        if (!TextUtils.isEmpty(bean.image)) {
            // Only http-prefixed images for non-Facebook types take the download path; Facebook
            // receives remote images as URLs.
            if (bean.image.substring(0, 4).startsWith("http", ignoreCase = true) && bean.share_type != CommunitySharePlatform.FACEBOOK.shareType) {
                // remote images are downloaded into the share cache first
                val dialog = object : MtprogressDialog(activity, true) {
                    override fun runTask() {
                        val activity = this@MultiShareManger.activity!!
                        val dir = CommonShareManager.getShareCacheDir(activity)
                        if (!TextUtils.isEmpty(dir)) {
                            // Asks appendThumbSuffix for the 180 variant of the image URL and
                            // saves the result into the share cache directory.
                            val url = ImageThumbnailUtils.appendThumbSuffix(bean.image, 180)
                            val savedPath = ShareImageEncoder().encode(url, "facebook", dir)
                            if (TextUtils.isEmpty(savedPath)) {
                                // A failed save is reported as low storage only when the network
                                // is up and available space is under 1024, otherwise as a network
                                // error. The bean is then skipped and the next one starts.
                                if (NetworkUtils.isNetworkAvailable(this@MultiShareManger.activity) && StorageUtil.getAvailableSpace() < 1024) {
                                    ToastUtil.showResToast(R.string.storage_no_enough)
                                } else {
                                    ToastUtil.showResToast(R.string.feedback_error_network)
                                }
                                shareNext()
                                dismissDialog()
                                return
                            }
                            if (useDirectSend) {
                                // The last argument is true only for Weibo (SINA) shares.
                                ShareImageUtils.drawPlayIconOnFile(this@MultiShareManger.activity, savedPath, bean.share_type == CommunitySharePlatform.SINA.shareType)
                            } else {
                                ShareImageUtils.resizeFileInPlace(this@MultiShareManger.activity, savedPath, bean.share_type == CommunitySharePlatform.SINA.shareType)
                            }
                            sharedImagePaths.add(savedPath)
                            bean.image = savedPath
                            // If the dialog was dismissed during the download, the prepared file
                            // is still recorded for deletion, but this bean is skipped.
                            if (cancelled) {
                                shareNext()
                            } else {
                                dispatchShare(bean)
                            }
                        }
                    }
                }
                // Dismissing the dialog goes through onDialogCancel, which sets the cancelled flag
                // that runTask checks after its download.
                dialog.setDismissCallback { onDialogCancel(this, it) }
                dialog.show()
                // Returns so the local-file path below does not run; runTask continues the chain
                // itself.
                return
            }
        }

        var imageFilePath = bean.image
        // A bean with no image is skipped entirely, so from here no share type is sent without an
        // image.
        if (TextUtils.isEmpty(imageFilePath)) {
            shareNext()
            return
        }
        // Local images are copied into the share cache so the caller's own file is left untouched.
        // A remote URL (a Facebook image) is passed on as it is.
        if (!imageFilePath.startsWith("http", ignoreCase = true)) {
            // If copying fails, the bean is skipped and the next one starts.
            imageFilePath = copyToShareCache(activity!!, imageFilePath) ?: run {
                shareNext()
                return
            }
            bean.image = imageFilePath
        }
        if (useDirectSend) {
            ShareImageUtils.drawPlayIconOnFile(activity, imageFilePath, bean.share_type == CommunitySharePlatform.SINA.shareType)
        } else {
            ShareImageUtils.resizeFileInPlace(activity, imageFilePath, bean.share_type == CommunitySharePlatform.SINA.shareType)
        }
        // The cached copy is recorded too, so deleteSharedFiles later deletes it after it has been
        // resized or stamped in place.
        sharedImagePaths.add(imageFilePath)
        dispatchShare(bean)

    }

    /**
     * Platform calls run on the UI thread whatever thread called shareNext, including the dialog's
     * runTask.
     */
    private fun dispatchShare(bean: ShareBean) {
        activity!!.runOnUiThread { dispatchByType(bean) }
    }

    /**
     * Copies path into the share cache as share_<millis>_<name>, overwriting any file of that
     * name, and returns the copy's absolute path; e.g. /x/a.jpg at millis 123 becomes
     * share_123_a.jpg. Any exception, a missing source included, is logged and yields null.
     */
    private fun copyToShareCache(activity: Activity, path: String): String? {
        return try {
            // getShareCacheDir throws when there is no external cache dir.
            val dir = CommonShareManager.getShareCacheDir(activity)
            if (TextUtils.isEmpty(dir)) {
                return null
            }
            val source = File(path)
            val target = File(dir, "share_" + System.currentTimeMillis() + "_" + source.name)
            source.copyTo(target, true).absolutePath
        } catch (e: Exception) {
            PugLog.recordThrowable(TAG, e)
            null
        }
    }

    /**
     * Calls cancel on a new ShareImageEncoder and flags the manager so that a download finishing
     * afterwards is not dispatched.
     */
    private fun onDialogCancel(shareManger: MultiShareManger, dialog: DialogInterface) {
        ShareImageEncoder().cancel()
        shareManger.cancelled = true
    }

    // share types: 1 QQ, 2 WeChat, 3 QZone, 4 Weibo, 5 WeChat timeline, 6 Facebook, 7 Instagram
    private fun dispatchByType(bean: ShareBean) {
        if (bean.share_type == 1) {
            shareTencentQq(activity, bean)
        } else if (bean.share_type == 2) {
            shareWeixinFriend(activity, bean)
        } else if (bean.share_type == 3) {
            shareTencentQzone(activity, bean)
        } else if (bean.share_type == 4) {
            shareWeibo(activity, bean)
        } else if (bean.share_type == 5) {
            shareWeixinTimeline(activity, bean)
        } else if (bean.share_type == 6) {
            shareFacebook(activity, bean)
        } else if (bean.share_type == 7) {
            shareInstagram(activity, bean)
        }

    }

    /**
     * With a URL, sends web params whose text is the title followed directly by the content, with
     * shareTarget 1. Otherwise sends the image with the share_uninstalled_qq tip.
     */
    private fun shareTencentQq(activity: Activity?, bean: ShareBean) {
        val platform = PlatformManager.getPlatform(activity, PlatformTencent::class.java)

        platform.setShareListener(shareListener)
        val url = bean.url
        val title = bean.title
        val text = bean.content
        val imagePath = bean.image
        currentPlatform = platform
        if (!TextUtils.isEmpty(url)) {
            val tencentWebParams = PlatformTencent.TencentWebParams()
            tencentWebParams.targetUrl = url
            var desc: String? = ""
            if (!TextUtils.isEmpty(title)) {
                desc += title
            }
            if (!TextUtils.isEmpty(text)) {
                desc += text
            }
            tencentWebParams.text = desc
            tencentWebParams.shareTarget = 1
            tencentWebParams.enabled = true
            platform.share(tencentWebParams)
        } else {
            val tencentParams = PlatformTencent.TencentImageParams()
            tencentParams.imagePath = imagePath
            tencentParams.uninstalledTips = activity!!.getString(R.string.share_uninstalled_qq)
            tencentParams.shareTarget = 1
            tencentParams.enabled = true
            platform.share(tencentParams)

        }

    }

    /**
     * Uses the same Tencent platform as QQ, but title and text are set whenever non-null, even if
     * empty. The link variant wraps the single image path in a list, and the image variant uses
     * shareTarget 2.
     */
    private fun shareTencentQzone(activity: Activity?, bean: ShareBean) {
        val platform = PlatformManager.getPlatform(activity, PlatformTencent::class.java)

        platform.setShareListener(shareListener)
        val url = bean.url
        val title = bean.title
        val text = bean.content
        val imagePath = bean.image
        currentPlatform = platform
        if (!TextUtils.isEmpty(url)) {
            val imageTextParams = PlatformTencent.TencentImageTextParams()
            imageTextParams.targetUrl = url
            if (title != null) {
                imageTextParams.title = title
            }

            imageTextParams.enabled = true
            if (text != null) {
                imageTextParams.text = text
            }
            val paths = ArrayList<String>()
            paths.add(imagePath)
            imageTextParams.imagePaths = paths
            platform.share(imageTextParams)
        } else {
            val tencentParams = PlatformTencent.TencentImageParams()
            tencentParams.imagePath = imagePath
            tencentParams.enabled = true
            tencentParams.shareTarget = 2
            if (text != null) {
                tencentParams.text = text
            }
            if (title != null) {
                tencentParams.title = title
            }
            platform.share(tencentParams)
        }

    }

    /**
     * bean must be non-null; the !! throws otherwise. Sends to a WeChat chat rather than the
     * timeline.
     */
    private fun shareWeixinFriend(activity: Activity?, bean: ShareBean?) {
        shareWeixin(activity, false, bean!!)
    }

    /**
     * bean must be non-null; the !! throws otherwise. Sends to the WeChat timeline.
     */
    private fun shareWeixinTimeline(activity: Activity?, bean: ShareBean?) {
        shareWeixin(activity, true, bean!!)
    }


    /**
     * Called from onStatus and on result code -1008; its body is empty, so the call has no effect.
     */
    private fun onPlatformStartHook(platform: SharePlatform2?) {

    }

    /**
     * Called on result code 0; its body is empty, so the call has no effect.
     */
    private fun onPlatformEndHook(platform: SharePlatform2?) {

    }

    /**
     * Under queueLock, drops pending beans, the activity and the current bean. It also unregisters
     * from the current platform the listener whose callbacks post shareNext.
     */
    fun reset() {
        synchronized(queueLock) {
            shareQueue.clear()
            activity = null
            currentShare = null
            shareListener = null
            if (currentPlatform != null) {
                currentPlatform!!.setShareListener(null)
            }
        }
    }


    /**
     * Starts Weibo authorization. With no listener given, a default one calls shareWeibo again
     * after a result with action 65537 and code 0, and toasts the message for other codes on that
     * action.
     */
    fun authorizeWeibo(activity: Activity?, bean: ShareBean?, listener: ShareListener?) {
        val platform = PlatformManager.getPlatform(activity, PlatformWeiboSSOShare::class.java) as PlatformWeiboSSOShare
        currentPlatform = platform
        if (listener != null) {
            platform.setShareListener(listener)
        } else {
            platform.setShareListener(object : ShareListener() {
                override fun onResult(platform: SharePlatform2, action: Int, result: ShareResult, vararg objects: Any) {
                    if (action == 65537) {
                        if (result.code == 0) {
                            shareWeibo(activity, bean)
                        } else {
                            if (!TextUtils.isEmpty(result.message)) {
                                ToastUtil.showShortToast(result.message)
                            }
                        }
                    }
                }
            })
        }

        val params = PlatformWeiboSSOShare.WeiboAuthParams()

        params.enabled = false
        platform.authorize(params)
    }


    /**
     * Checks authorization first; an unauthorized platform is sent to authorizeWeibo, whose
     * default listener calls back here after success.
     */
    fun shareWeibo(activity: Activity?, bean: ShareBean?) {

        val platform = PlatformManager.getPlatform(activity, PlatformWeiboSSOShare::class.java) as PlatformWeiboSSOShare
        if (!platform.isAuthorized()) {
            authorizeWeibo(activity, bean, null)
            return
        }
        currentPlatform = platform
        // bean must be non-null once the platform is authorized.
        val title = bean!!.title
        val content = bean.content
        val website = bean.url
        val videoCoverUrl = bean.image
        platform.setShareListener(shareListener)
        val weiboParams = PlatformWeiboSSOShare.WeiboShareParams()
        weiboParams.subTitle = bean.sub_title
        weiboParams.title = title
        weiboParams.webUrl = website
        weiboParams.text = content

        // A failed cover load is logged and the share goes out without a bitmap.
        try {
            weiboParams.bitmap = BitmapUtils.loadScaledBitmap(videoCoverUrl, maxImageSize,
                maxImageSize)
        } catch (e: Exception) {
            PugLog.recordThrowable(TAG, e)
        }

        weiboParams.enabled = true
        platform.share(weiboParams)
    }
}
