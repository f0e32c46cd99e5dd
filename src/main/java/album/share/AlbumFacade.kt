/*
 * Gives callers one object that forwards every AlbumService call to the service the host app
 * registered through AlbumSdk.init, and adds a few helpers on top. The delegate is read from
 * AlbumSdk.initializer once, when the object is first touched, so AlbumSdk.init must run before
 * any use of AlbumFacade. shareAlbumWithCover downloads a cover through Glide and hands the file
 * to CoverDownloadListener, which calls back into shareAlbum here. The rapid-click check keeps one
 * shared timestamp for all callers, and runAfterLogin either runs a callback now or sends it
 * through loginWithCallback.
 */
package album.share

import album.share.AlbumSdk.AlbumService
import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.annotation.WorkerThread
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.renvozo.community.album.base.upload.BitmapUploadCallback
import com.renvozo.community.album.base.upload.ProgressCallback
import com.renvozo.community.album.base.upload.UploadStateCallback
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.bean.AlbumFeedBean
import kotlin.math.abs

/**
 * Description: 对外入口
 */
object AlbumFacade : AlbumService {

    /**
     * Fixed at first access: a later AlbumSdk.init with another service does not change it, while
     * the application getter below reads AlbumSdk's current value each time.
     */
    private val delegate: AlbumService

    /**
     * Time of the last click accepted by checkRapidClick; it starts at 0, so the first check is
     * not rapid under a normal clock.
     */
    private var lastClickTime: Long = 0

    init {
        // Reading the lateinit initializer before AlbumSdk.init throws
        // UninitializedPropertyAccessException, which makes the object's initialization fail.
        delegate = AlbumSdk.initializer
    }

    val application: Application
        get() = AlbumSdk.application

    override fun isLoggedIn(): Boolean {
        return delegate.isLoggedIn()
    }

    override fun getUserId(): Long {
        return delegate.getUserId()
    }

    override fun getToken(): String? {
        return delegate.getToken()
    }

    override fun getGid(): String? {
        return delegate.getGid()
    }

    override fun getDeviceId(): String? {
        return delegate.getDeviceId()
    }

    override fun getAppKey(): String {
        return delegate.getAppKey()
    }

    override fun getChannel(): String {
        return delegate.getChannel()
    }

    override fun isDebug(): Boolean {
        return delegate.isDebug()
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
        delegate.startSelectPhotoByMaxCount(
            activity,
            requestCode,
            albumBean,
            from,
            showCamera,
            showPreview,
            isMultiple,
            maxCount
        )
    }


    override fun trackPageView(activity: Activity?, autoTrigger: Boolean, pageName: String) {
        delegate.trackPageView(activity, autoTrigger, pageName)
    }

    override fun trackEvent(
        id: String,
        values: Map<String, String>,
        immediate: Boolean
    ) {
        delegate.trackEvent(id, values, immediate)
    }

    override fun login(activity: FragmentActivity, listener: AlbumLoginCallback?) {
        delegate.login(activity, listener)
    }

    override fun loginWithCallback(activity: Activity, callback: ActionCallback?) {
        delegate.loginWithCallback(activity, callback)
    }

    override fun openUserProfile(activity: Activity) {
        delegate.openUserProfile(activity)
    }

    override fun openRoute(
        path: String,
        paramValues: List<String>,
        params: Map<String, String>
    ) {
        delegate.openRoute(path, paramValues, params)
    }

    override fun getMaxPhotoCount(): Int {
        return delegate.getMaxPhotoCount()
    }

    override fun getAvatarUrl(): String {
        return delegate.getAvatarUrl()
    }

    override fun getNickname(): String {
        return delegate.getNickname()
    }


    override fun setSegment(segC: String, segD: String) {
        delegate.setSegment(segC, segD)
    }

    override fun hasPermission(): Boolean {
        return delegate.hasPermission()
    }

    override fun isNightMode(): Boolean {
        return delegate.isNightMode()
    }

    /**
     * Forwards on the caller's thread; nothing here moves the work off the calling thread, so
     * callers must already be on a worker thread, as the annotation asks.
     */
    @WorkerThread
    override fun uploadFile(localPath: String, callback: UploadStateCallback) {
        delegate.uploadFile(localPath, callback)
    }

    @WorkerThread
    override fun compressImage(
        srcPath: String,
        targetPath: String,
        callback: ProgressCallback
    ): Boolean {
        return delegate.compressImage(srcPath, targetPath, callback)
    }

    @WorkerThread
    override fun uploadFileWithProgress(
        localPath: String,
        callback: BitmapUploadCallback
    ) {
        delegate.uploadFileWithProgress(localPath, callback)
    }

    override fun reportError(e: Throwable) {
        delegate.reportError(e)
    }

    override fun shareAlbum(
        activity: Activity,
        albumId: Long,
        shareTitle: String,
        shareImagePath: String,
        shareUrlForCompat: String
    ) {
        delegate.shareAlbum(activity, albumId, shareTitle, shareImagePath, shareUrlForCompat)
    }

    override fun refreshList(refreshFlag: Int, refreshType: String) {
        delegate.refreshList(refreshFlag, refreshType)
    }

    override fun openAlbumFeed(activity: Activity, bean: AlbumFeedBean) {
        delegate.openAlbumFeed(activity, bean)
    }

    override fun reportEvent(id: String, values: Map<String, String>) {
        delegate.reportEvent(id, values)
    }

    override fun onPublishWithoutDetail(activity: Activity) {
        delegate.onPublishWithoutDetail(activity)
    }

    override fun prefetchAlbum(context: Context, albumId: Long) {
        delegate.prefetchAlbum(context, albumId)
    }

    /**
     * 分享相册
     */
    fun shareAlbumWithCover(activity: Activity, albumBean: AlbumBean) {
        // A null or blank cover falls back to a fixed default share image address.
        val coverUrl = albumBean.coverUrl
        val url = if (coverUrl.isNullOrBlank()) {
            "http://cdn.example/api/res/imageurl/weixin-normal-share.jpg"
        } else {
            albumBean.coverUrl
        }
        // downloadOnly fetches the image into a local file instead of decoding it. The future
        // returned by submit is dropped, so the result only arrives through CoverDownloadListener,
        // which shares on success or shows a network error toast.
        Glide.with(activity).downloadOnly().load(url)
            .listener(CoverDownloadListener(albumBean, activity)).submit()
    }


    /**
     * 判断是否连续快速点击事件
     */
    @Synchronized
    fun isRapidClick(): Boolean {
        // Uses a 300 ms window, with the same timestamp as every other checkRapidClick caller, so
        // quick taps on different buttons also count as rapid.
        return checkRapidClick(300)
    }

    /**
     * @param interval 连续点击时间间隔（ms）
     */
    @Synchronized
    fun checkRapidClick(interval: Int): Boolean {
        var isRapid = false
        val currentTime = System.currentTimeMillis()
        // Example with interval 300: after a click is accepted at 1000 ms, a tap at 1200 is rapid
        // and leaves lastClickTime at 1000. A tap at 1350 differs by 350 and is accepted. Rapid
        // taps do not move the timestamp, so the window counts from the last accepted click.
        // Because of abs, a clock that went back by less than the interval also reads as rapid.
        if (abs(currentTime - lastClickTime) < interval) {
            isRapid = true
        } else {
            lastClickTime = currentTime
        }
        return isRapid
    }


    fun runAfterLogin(activity: Activity, callback: ActionCallback?) {
        // When the user is logged in, the callback runs at once on the caller's thread. Otherwise
        // it goes to loginWithCallback, which by the AlbumService contract runs it after a
        // successful login. A null callback still starts the login.
        if (isLoggedIn()) {
            callback?.onAction()
        } else {
            loginWithCallback(activity, callback)
        }
    }

}
