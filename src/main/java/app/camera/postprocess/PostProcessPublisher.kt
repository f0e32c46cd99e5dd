/*
 * Turns the processed picture into a saved draft file and then hands it on. publish() checks the
 * aspect ratio, pushes a topic into PublishStore, blocks interaction and starts an asynchronous
 * save. The save callback runs on the UI thread. In save-only mode it opens the community publish
 * page; otherwise it launches the multi-picture activity with the saved file and closes the camera
 * page.
 */
package app.camera.postprocess

import android.content.Intent
import android.text.TextUtils
import com.renvozo.album2.provider.ImageInfo
import com.renvozo.app.meitucamera.ActivityCamera
import com.renvozo.app.meitucamera.ActivityMultiPicturesPostProcess
import com.renvozo.app.meitucamera.PicturePostProcessFragment
import com.renvozo.app.meitucamera.R
import com.renvozo.app.meitucamera.controller.postprocess.picture.NewPicturePostSaveController
import com.renvozo.app.meitucamera.parcelable.PostProcessIntentExtra
import com.renvozo.meitupic.camera.configurable.CameraConfiguration
import com.renvozo.meitupic.meltenor.core.baseentities.TopicEntity
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.pug.core.PugLog
import com.renvozo.util.StoragePaths
import app.bridge.CommunityLauncher
import app.picture.preview.LogoPreviewController
import camera.effect.PictureData
import camera.options.CameraOptions
import toast.ToastUtil
import ui.BitmapUtils
import java.util.ArrayList
import java.util.HashMap

/**
 * Handles the "publish to community" / "save only" flow after a photo is captured and processed.
 */
class PostProcessPublisher(
    private val mActivityCamera: ActivityCamera,
    private val postSaveController: NewPicturePostSaveController?,
    private val mCameraConfiguration: CameraConfiguration,
    private val picturePostProcessFragment2: PicturePostProcessFragment,
    private val logoPreviewHelper: LogoPreviewController?,
    private val isSaveOnly: Boolean,
    private val mIntentExtra: PostProcessIntentExtra
) {
    /**
     * Set inside the save callback, so it is null until the first save completes. On later calls
     * it holds the most recent path.
     */
    private var savedPath: String? = null
    /**
     * Filled once from PictureData.sharedParams and kept for the life of this instance.
     */
    private var cachedValues: HashMap<String, String>? = null

    /** Saves the captured picture, then opens the community publish page or the multi-picture post process page. */
    fun publish() {
        val inputBitmap = PictureData.getInstance().bitmapProcessed.value
        // Rejects extreme strips before anything is blocked or saved. For example, 600x3100 gives
        // 3100/600 ≈ 5.17, which is above 5, so a toast is shown and the method returns.
        if (BitmapUtils.isAvailable(inputBitmap)
            && (inputBitmap.height * 1.0f / inputBitmap.width > 5
                || inputBitmap.width * 1.0f / inputBitmap.height > 5)
        ) {
            ToastUtil.showResToast(R.string.community_publish_picture_size_limit)
            return
        }

        // Runs before saving, so PublishStore.topic is already set when either destination page
        // opens.
        sendTopic(isSaveOnly)

        ensureCache()

        // Interaction is unblocked again in both branches below once the picture is saved.
        val wasBlocked = picturePostProcessFragment2.isInteractionBlocked()
        if (!wasBlocked) {
            picturePostProcessFragment2.setUserInteractionBlocked(true)
        }

        // The file name is the current epoch milliseconds, so each publish writes a new JPEG in
        // the drafts directory.
        val picturePath = StoragePaths.getPublishDraftsDir() + "/" + System.currentTimeMillis() + ".jpg"

        val controller = postSaveController
        if (controller != null) {
            // The logo is added only when a LogoPreviewController exists and reports the logo as
            // enabled.
            val addLogo = logoPreviewHelper != null && logoPreviewHelper!!.isLogoEnabled
            controller.saveBitmapAsync(picturePath, addLogo) { paramsForExif, path ->
                mActivityCamera.runOnUiThread {
                    savedPath = path
                    // Call back on UI thread
                    if (isSaveOnly) {
                        // showToast does not show a toast. It opens the community publish page for
                        // the saved path.
                        showToast(path)
                        picturePostProcessFragment2.setUserInteractionBlocked(false)
                    } else {
                        // Go to multi-picture post process
                        val intent = Intent(mActivityCamera, ActivityMultiPicturesPostProcess::class.java)
                        // 单图启动多图页面, 根据内置trigger赋值
                        val triggerFrom: Int = mCameraConfiguration.getNonNullControl(CameraOptions.trigger)
                        // Trigger values 1 and 2 map to come-from 3, and every other trigger maps
                        // to 1.
                        if (triggerFrom == 1 || triggerFrom == 2) {
                            intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 3)
                        } else {
                            intent.putExtra("EXTRA_USER_SELECTED_COME_FROM", 1)
                        }
                        intent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // These fields are changed on the shared intent extra object itself before
                        // it is put into the intent.
                        mIntentExtra.imageSource = 2
                        mIntentExtra.hueEffectLocked = false
                        intent.putExtra("PostProcessIntentExtra", mIntentExtra)
                        val imageInfo = ImageInfo()
                        imageInfo.imagePath = savedPath
                        PugLog.recordLevel2Format(
                            "LocationExifUtils单图到多图",
                            picturePath + savedPath
                        )
                        val images = ArrayList<ImageInfo>()
                        images.add(imageInfo)
                        intent.putParcelableArrayListExtra(
                            "extra_user_selected_image_info_list",
                            images
                        )
                        // Request code 104 is what ActivityCamera receives back in
                        // onActivityResult for this launch.
                        mActivityCamera.startActivityForResult(intent, 104)
                        // The camera page is closed right after starting the new activity.
                        // Interaction is then unblocked.
                        picturePostProcessFragment2.closeCameraPage()
                        picturePostProcessFragment2.setUserInteractionBlocked(false)
                    }
                }
            }
        }
    }

    /**
     * Reads the shared parameters only on the first call, so later changes to
     * PictureData.sharedParams are not picked up.
     */
    private fun ensureCache() {
        if (cachedValues != null) return
        cachedValues = PictureData.getInstance().sharedParams.value
    }

    private fun showToast(path: String?) {
        CommunityLauncher.openPublishForImage(mActivityCamera, path, null)
    }

    companion object {
        /** Inject the topic before entering the community posting interface. */
        @JvmStatic
        fun sendTopic(isOnlySave: Boolean) {
            // The scheme stays null when no suitable sticker is found. In that case
            // processTopicScheme gets null.
            var topicScheme: String? = null
            if (isOnlySave) {
                // These values are cast with "as CameraSticker?", so each must be null or a
                // CameraSticker; any other non-null type throws.
                var camSticker = PictureData.getInstance().explicitlySelectedAdvancedFilter.value as CameraSticker?
                if (camSticker == null) {
                    camSticker = PictureData.getInstance().explicitlySelectedPostAdvancedFilter.value as CameraSticker?
                }
                if (camSticker != null) {
                    topicScheme = camSticker.topicScheme
                }
            } else {
                // When not in save-only mode, the sticker already applied takes precedence. The
                // currently selected post filter is used only when the applied sticker has an
                // empty scheme or none is applied, and never when that filter is wild material.
                val originStickerOf4SG =
                    PictureData.getInstance().galtaRenApplied.value as CameraSticker?
                val curSticker = PictureData.getInstance().explicitlySelectedPostAdvancedFilter.value
                if (originStickerOf4SG != null) {
                    topicScheme = originStickerOf4SG.topicScheme
                    if (TextUtils.isEmpty(topicScheme) && curSticker != null && !(curSticker as CameraSticker).isWildMaterial) {
                        topicScheme = curSticker.topicScheme
                    }
                } else if (curSticker != null && !(curSticker as CameraSticker).isWildMaterial) {
                    topicScheme = curSticker.topicScheme
                }
            }
            val topic = TopicEntity().processTopicScheme(topicScheme)
            // PublishStore.topic is overwritten only by a non-empty topicSina. Otherwise any
            // previously stored topic is left in place.
            if (topic != null && !topic.topicSina.isNullOrEmpty()) {
                PublishStore.topic = topic.topicSina
            }
        }
    }
}
