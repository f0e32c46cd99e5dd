/*
 * Holds the host app's Application and AlbumService, and runs the album-for-publish flow. init
 * stores both values. AlbumFacade, openMelveBexDetail and isInitializedFlag read them afterward,
 * so init has to come first. selectAlbumForPublish observes album picks from MelveBexSelectDialog
 * and reports each non-null pick through a returned LiveData. It also posts publishAlbum to the
 * main thread, which opens MelveBexPublishActivity with the one image. The nested AlbumService
 * interface is the contract the host app implements for login, user info, routing, tracking,
 * uploads and sharing.
 */
package album.share

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.annotation.WorkerThread
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvozo.community.album.base.upload.BitmapUploadCallback
import com.renvozo.community.album.base.upload.ProgressCallback
import com.renvozo.community.album.base.upload.UploadStateCallback
import videoedit.core.MainThreadUtils
import com.renvozo.community.album.bean.AlbumBean
import com.renvozo.community.album.bean.AlbumFeedBean
import com.renvozo.community.album.ui.detail.MelveBexDetailActivity
import com.renvozo.community.album.ui.entry.dialog.MelveBexSelectDialog
import com.renvozo.community.album.ui.publish.MelveBexPublishActivity

/**
 * Description: 相册功能对外的sdk
 */
object AlbumSdk {

    /**
     * Both lateinit values can only be set through init; reading either one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var application: Application
        private set
    lateinit var initializer: AlbumService
        private set
    /**
     *是否初始化过
     */
    val isInitializedFlag: Boolean
        get() = ::initializer.isInitialized

    /**
     * Called once by the app when it starts, before any album screen opens.
     */
    fun init(application: Application, initializer: AlbumService) {
        // Calling init again replaces both values here, but AlbumFacade keeps the service it read
        // on first use.
        this.application = application
        this.initializer = initializer
    }


    /**
     * 选择相册用来做相册动态的发布
     */
    fun selectAlbumForPublish(
        activity: FragmentActivity,
        imagePath: String,
        descText: String?,
        desc: String,
        requestCode: Int,
        localThumb: String?,
        sourceId: Long
    ): LiveData<Boolean> {
        // Each call gets a new LiveData, so a caller only sees the results of its own observation.
        // This method only ever posts true, and a null pick leaves the value unset.
        val resultLiveData = MutableLiveData<Boolean>()
        // The observer is bound to the activity's lifecycle, so it stops when the activity is
        // destroyed. Every further album emitted while it is active triggers another publish.
        MelveBexSelectDialog.observeAlbumData(activity)
            .observe(activity) { albumBean ->
                onSelectResult(
                    resultLiveData,
                    descText,
                    activity,
                    imagePath,
                    desc,
                    requestCode,
                    localThumb,
                    sourceId,
                    albumBean
                )
            }
        return resultLiveData
    }

    private fun onSelectResult(
        resultLiveData: MutableLiveData<Boolean>,
        descText: String?,
        activity: FragmentActivity,
        imagePath: String,
        desc: String,
        requestCode: Int,
        localThumb: String?,
        sourceId: Long,
        albumBean: AlbumBean?
    ) {
        // A null album means nothing was picked, so neither a result nor a publish follows.
        if (albumBean == null) {
            return
        }
        // postValue may be called from any thread and delivers on the main thread. publishAlbum is
        // posted to the main handler so that the activity start also runs there, whatever thread
        // emitted the album.
        resultLiveData.postValue(true)
        MainThreadUtils.getMainHandler().post {
            publishAlbum(
                descText,
                activity,
                albumBean,
                imagePath,
                desc,
                requestCode,
                localThumb,
                sourceId
            )
        }
    }

    /**
     * A null or empty descText falls back to desc: descText "" with desc "photo" posts "photo".
     * albumBean.selectFrom is passed through unchanged.
     */
    private fun publishAlbum(
        descText: String?,
        activity: FragmentActivity,
        albumBean: AlbumBean,
        imagePath: String,
        desc: String,
        requestCode: Int,
        localThumb: String?,
        sourceId: Long
    ) {
        // A non-empty descText is the feed's text; the image is its only media, with
        // localThumb as its cover.
        MelveBexPublishActivity.publishFeed(
            activity, false, albumBean, ArrayList(listOf(imagePath)), null, localThumb,
            if (descText.isNullOrEmpty()) desc else descText, albumBean.selectFrom
        )
    }

    /**
     * Opens the detail only for a logged-in user. Otherwise it returns silently without prompting
     * a login, unlike AlbumFacade.runAfterLogin. It reads initializer directly, so init must have
     * run.
     */
    fun openMelveBexDetail(activity: Activity, albumId: Long, feedId: Long) {
        if (initializer.isLoggedIn()) {
            MelveBexDetailActivity.startById(activity, albumId, feedId)
        }
    }


    /**
     * Implemented by the host app and passed to init. AlbumFacade also implements it by forwarding
     * each call, so album code can call AlbumFacade rather than the raw service.
     */
    interface AlbumService {
/********************************************************************************************
 *****************************************登陆功能*******************************************
 *******************************************************************************************/

        /**
         * 是否已经登陆，登陆后才能使用相册，登陆状态变化需要通知给相册
         * @return true 已登陆
         */
        fun isLoggedIn(): Boolean

        /**
         * Unlike loginWithCallback, this takes a FragmentActivity and an AlbumLoginCallback
         * listener; what the listener receives is defined by that type.
         */
        fun login(activity: FragmentActivity, listener: AlbumLoginCallback?)

        /**
         * 调用这个方法，登陆成功后执行回调
         */
        fun loginWithCallback(activity: Activity, callback: ActionCallback?)

        /**
         * 空间入口
         */
        fun openUserProfile(activity: Activity)

/********************************************************************************************
 *****************************************路由使用*******************************************
 *******************************************************************************************/

        fun openRoute(path: String, paramValues: List<String>, params: Map<String, String>)

        /**
         * 启动页面
         */
        fun openAlbumFeed(activity: Activity, bean: AlbumFeedBean)

        /**
         * 启动图片选择页
         *
         * @param activity    页面
         * @param requestCode 返回的requestCode
         * @param albumBean 相册
         * @param showCamera  是否显示左上角拍照功能
         */
        fun startSelectPhotoByMaxCount(
            activity: Activity,
            requestCode: Int,
            albumBean: AlbumBean?,
            from: String?,
            showCamera: Boolean = true,
            showPreview: Boolean = false,
            isMultiple: Boolean = false,
            maxCount: Int = 0,
        )

        fun getMaxPhotoCount(): Int

/********************************************************************************************
 *****************************************用户信息*******************************************
 *******************************************************************************************/

        /**
         * 返回最新的用户Id，userId用来在私人相册接口访问中标识用户，必须等用户登陆成功后才能调用不然获取不到正确的值：[this.isLoggedIn] 等于true
         */
        fun getUserId(): Long

        /**
         * user token
         */
        fun getToken(): String?

        /**
         * uid
         */
        fun getGid(): String?

        /**
         * deviceUid
         */
        fun getDeviceId(): String?

        fun getAppKey(): String

        /**
         * channel
         */
        fun getChannel(): String

        /**
         * 是否有读或写内存的权限
         */
        fun hasPermission(): Boolean

        /**
         * 当前是否是夜间模式
         */
        fun isNightMode(): Boolean

        /**
         * 返回最新的用户昵称
         */
        fun getNickname(): String
/********************************************************************************************
 *****************************************硬编码信息***************************************
 *******************************************************************************************/
        /**
         * 用户头像
         */
        fun getAvatarUrl(): String

/********************************************************************************************
 *****************************************上报事件***************************************
 *******************************************************************************************/

        /**
         * 上报事件的Segmentation C和D参数
         */
        fun setSegment(segC: String, segD: String)

        /**
         * 页面统计三个基础函数
         */
        fun trackPageView(activity: Activity?, autoTrigger: Boolean, pageName: String)

        /**
         * immediate defaults to false, and AlbumFacade.trackEvent inherits that default;
         * reportEvent is the variant documented as not sent at once.
         */
        fun trackEvent(id: String, values: Map<String, String>, immediate: Boolean = false)

        /**
         * 是否是调试模式
         */
        fun isDebug(): Boolean


        /**
         * 上传一张图片
         * @param localPath 文件图片地址
         */
        @WorkerThread
        fun uploadFile(localPath: String, callback: UploadStateCallback)

        /**
         * 减少图片内存资源占用，在上传之前对图片进行压缩
         *
         * @return 返回true表示压缩成功，false标识压缩失败
         */
        @WorkerThread
        fun compressImage(
            srcPath: String,
            targetPath: String,
            callback: ProgressCallback
        ): Boolean

        /**
         * Works like uploadFile but reports through BitmapUploadCallback. It is annotated for
         * worker threads, and AlbumFacade forwards it without switching threads.
         */
        @WorkerThread
        fun uploadFileWithProgress(
            localPath: String, callback: BitmapUploadCallback
        )

        /**
         * AlbumFacade.reportError forwards here; the service decides how the Throwable is
         * recorded.
         */
        fun reportError(e: Throwable)

        /**
         * 私人相册触发分享时，使用通用的分享展示
         */
        fun shareAlbum(
            activity: Activity,
            albumId: Long,
            shareTitle: String,
            shareImagePath: String,
            shareUrlForCompat: String
        )

        /**
         * 需要刷新列表时调用
         * 参数一：表示要刷新的列表标识
         * 参数二：表示要刷新列表的刷新类型
         */
        fun refreshList(refreshFlag: Int, refreshType: String)

        /**
         * Unlike trackEvent, this is not sent at once.
         */
        fun reportEvent(id: String, values: Map<String, String>)

        /**
         * A feed is being posted while no album timeline is open (the timeline opens next).
         */
        fun onPublishWithoutDetail(activity: Activity)

        /**
         * 预加载相册
         */
        fun prefetchAlbum(context: Context, albumId: Long)
    }

}
