/*
 * Implements the album SDK's host interface by passing each call to an app helper. Sign-in state,
 * ids and profiles go to the account facade. Photo choice goes to the app's album picker. Files
 * and images go to a shared upload operator. Analytics go to the event reporter. The segment
 * values given to setSegment are stored on the instance, and report adds them to every event it
 * sends, so they apply only to events sent after they are set. Picked photos come back through the
 * nested PickedPhotos callback, named in the picker intent, which starts the publish page.
 */
package album.share

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import account.eventbus.AccountSdkFacade
import app.async.CameraLauncher
import com.renvozo.album2.provider.ImageInfo
import com.renvozo.album2.util.AlbumResultCallback
import com.renvozo.community.album.ui.publish.MelveBexPublishActivity
import app.metadata.GlobalState
import app.net.params.CommonParams
import com.renvozo.community.album.base.upload.BitmapUploadCallback
import com.renvozo.community.album.base.upload.ProgressCallback
import com.renvozo.community.album.base.upload.UploadStateCallback
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.util.AlbumConfig
import com.renvozo.community.album.ui.detail.MelveBexDetailActivity
import com.renvozo.community.ui.publish.viewmodel.CommunityPublishViewModel
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.toolcollection.videoeditor.DebugFlags
import logging.Logger2
import java.io.File

/**
 * The app's side of the private album (AlbumSdk.AlbumService): the account, analytics, album
 * picker, share and media helpers the album screens reach through AlbumFacade. App starts it with
 * AlbumSdk.init.
 */
class HostAlbumService : AlbumSdk.AlbumService {

    /** Video duration, transcode copy and cover frame: the same work the community composer uses. */
    private val media = CommunityPublishViewModel.UploadFileOperator()

    /** Segmentation C and D sent with every album event. */
    private var segC = ""
    private var segD = ""

    override fun isLoggedIn(): Boolean = AccountSdkFacade.isLoggedIn()

    /** Opens the app's login unless the user is signed in already. */
    override fun login(activity: FragmentActivity, listener: AlbumLoginCallback?) {
        if (!isLoggedIn()) {
            AccountSdkFacade.startLogin(activity)
        }
    }

    override fun loginWithCallback(activity: Activity, callback: ActionCallback?) {
        // When the user is already signed in, the action runs at once. Otherwise only the login
        // screen opens, and the action is not run from here.
        if (isLoggedIn()) {
            callback?.onAction()
        } else {
            AccountSdkFacade.startLogin(activity)
        }
    }

    override fun openUserProfile(activity: Activity) {
        // Opens the current user's own profile. The id comes from getUserId, so it is 0 when no
        // usable id exists.
        UserHelper.startUserMainActivity(activity, getUserId())
    }

    override fun openRoute(path: String, paramValues: List<String>, params: Map<String, String>) {
        // Routes are not handled here; the request is only logged.
        Logger2.d("HostAlbumService", "no route for $path")
    }

    /** "Share to community": the feed's album timeline opens at that feed. */
    override fun openAlbumFeed(activity: Activity, bean: AlbumFeedBean) {
        MelveBexDetailActivity.startById(activity, bean.albumId, bean.feedId)
    }

    override fun startSelectPhotoByMaxCount(
        activity: Activity,
        requestCode: Int,
        albumBean: AlbumBean?,
        from: String?,
        showCamera: Boolean,
        showPreview: Boolean,
        isMultiple: Boolean,
        maxCount: Int
    ) {
        // the app's album takes an exact count or any (-1); the publish page keeps maxCount of what comes back.
        // Its entrance 4 is no tool's (0, the camera's, lists photos only when told to reload)
        val intent = CameraLauncher.createAlbumIntent(if (isMultiple) 1 else 0, -1, 4, false, true) ?: return
        // These extras go out with the picker request. PickedPhotos later reads album_bean and
        // album_name from the result intent it receives.
        intent.putExtra("album_bean", albumBean)
        intent.putExtra("album_name", from)
        intent.putExtra("EXTRA_REQUEST_CODE", requestCode)
        intent.putExtra("EXTRA_ALBUM_RESULT_CALLBACK_CLASS_NAME", PickedPhotos::class.java.name)
        activity.startActivityForResult(intent, requestCode)
    }

    /** The album's picks go to the album's publish page (a new album's is named album_name), or back into the open one. */
    class PickedPhotos : AlbumResultCallback {
        override fun onAlbumResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
            // A list from a multiple pick comes first. Failing that, a single pick becomes a
            // one-item list, and with neither the list is empty.
            val picked = data?.getParcelableArrayListExtra<ImageInfo>("extra_key_puzzle_image_info")
                ?: listOfNotNull(data?.getParcelableExtra<ImageInfo>("extra_key_puzzle_image_item_info"))
            // A cancelled or empty pick starts nothing.
            if (resultCode == Activity.RESULT_OK && picked.isNotEmpty()) {
                // CLEAR_TOP together with SINGLE_TOP brings back a publish page already on the
                // stack instead of stacking a second one.
                activity.startActivity(Intent(activity, MelveBexPublishActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putStringArrayListExtra("image_list", ArrayList(picked.map { it.imagePath }))
                    .putExtra("album_bean", data!!.getParcelableExtra<AlbumBean>("album_bean"))
                    .putExtra("album_name", data.getStringExtra("album_name")))
            }
            // Returns true in every case, including a cancel.
            return true
        }
    }

    override fun getMaxPhotoCount(): Int = AlbumConfig.albumUploadLimit

    /**
     * A missing or non-numeric id becomes 0; for example, "abc" gives 0.
     */
    override fun getUserId(): Long = AccountSdkFacade.getUserId()?.toLongOrNull() ?: 0L

    override fun getToken(): String? = AccountSdkFacade.getAccessToken()

    override fun getGid(): String? = CommonParams.getGid()

    /**
     * Read again from system settings on each call, and it may be null.
     */
    override fun getDeviceId(): String? =
        Settings.Secure.getString(AlbumSdk.application.contentResolver, Settings.Secure.ANDROID_ID)

    override fun getAppKey(): String = GlobalState.getAppKey()

    /** The album requests' base URL when it is not empty (AlbumHttpClient): the album service's own. */
    override fun getChannel(): String = ""

    /**
     * Only the write-storage permission is checked.
     */
    override fun hasPermission(): Boolean = ContextCompat.checkSelfPermission(
        AlbumSdk.application, Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * True only when the night bits of the application's current configuration are set to
     * night-yes.
     */
    override fun isNightMode(): Boolean =
        AlbumSdk.application.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /**
     * Empty when there is no user info or the name is null; the same holds for the avatar below.
     */
    override fun getNickname(): String = AccountSdkFacade.getUserMessage()?.screen_name ?: ""

    override fun getAvatarUrl(): String = AccountSdkFacade.getUserMessage()?.avatar ?: ""

    override fun setSegment(segC: String, segD: String) {
        this.segC = segC
        this.segD = segD
    }

    override fun trackPageView(activity: Activity?, autoTrigger: Boolean, pageName: String) {
        // An automatic trigger is reported as page_start and any other as page_end, each with the
        // page name.
        report(if (autoTrigger) "page_start" else "page_end", mapOf("page" to pageName))
    }

    override fun trackEvent(id: String, values: Map<String, String>, immediate: Boolean) {
        // Sent through report, so the segments are added. The immediate flag does not change this
        // path.
        report(id, values)
    }

    override fun isDebug(): Boolean = DebugFlags.enabled

    override fun uploadFile(localPath: String, callback: UploadStateCallback) {
        // The upload and compress entries hand off to the shared operator. Progress and results
        // reach the caller only through the callbacks passed in.
        media.startUpload(localPath, callback)
    }

    override fun compressImage(srcPath: String, targetPath: String, callback: ProgressCallback): Boolean =
        media.uploadWithProgress(srcPath, targetPath, callback)

    override fun uploadFileWithProgress(localPath: String, callback: BitmapUploadCallback) {
        media.uploadBitmap(localPath, callback)
    }

    override fun reportError(e: Throwable) {
        // Only the exception's text is logged, not its stack trace.
        Logger2.e("HostAlbumService", e.toString())
    }

    override fun shareAlbum(
        activity: Activity,
        albumId: Long,
        shareTitle: String,
        shareImagePath: String,
        shareUrlForCompat: String
    ) {
        // Sends the image as a stream, plus the title and link as text. The file is exposed
        // through the FileProvider registered under the package name plus ".fileProvider", and
        // getUriForFile throws if the path lies outside that provider's configured folders.
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_SUBJECT, shareTitle)
            .putExtra(Intent.EXTRA_TEXT, "$shareTitle $shareUrlForCompat")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                activity, activity.packageName + ".fileProvider", File(shareImagePath)))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser asks the user to pick the target app and is titled with the share title.
        activity.startActivity(Intent.createChooser(send, shareTitle))
    }

    override fun refreshList(refreshFlag: Int, refreshType: String) {
        // The refresh is only reported as an event, with the flag sent as text; for example, 2
        // becomes "2".
        report("private_album_list_refresh", mapOf("list" to refreshFlag.toString(), "type" to refreshType))
    }

    override fun reportEvent(id: String, values: Map<String, String>) {
        report(id, values)
    }

    override fun onPublishWithoutDetail(activity: Activity) {
        report("private_album_publish_without_detail", emptyMap())
    }

    /** Opens the space (profile) of the user whose name was tapped. */
    override fun prefetchAlbum(context: Context, albumId: Long) {
        UserHelper.startUserMainActivity(context, albumId)
    }

    private fun report(id: String, values: Map<String, String>) {
        // Works on a copy, so the caller's map is not changed. seg_c and seg_d overwrite any
        // entries of the same name in values.
        val params = HashMap(values)
        params["seg_c"] = segC
        params["seg_d"] = segD
        EventReporter.onEvent(id, params)
    }
}
