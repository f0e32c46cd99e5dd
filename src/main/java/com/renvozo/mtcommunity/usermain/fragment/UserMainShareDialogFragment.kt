/*
 * Builds a share card for a user profile off screen, from the user's name, counts, avatar, a QR
 * code of the profile link and up to three works, renders it into a bitmap, and lets the user
 * preview, save or share that bitmap or copy the link. The host calls setShowing(true) and then
 * setUserBean and setFeedBeanList. Before onViewCreated has run, these setters only store the
 * data, and inflateShareCard binds it later. Every image load adds to renderCount before it starts
 * and calls renderWhenReady when it ends, and the card is measured and drawn on a background
 * thread once loadedCount matches. The finished bitmap is held in curBitmap and through a weak
 * reference in the companion. The companion also keeps the saved file state and the last seen data
 * texts, so saving and sharing reuse one file until a reset with a changed uid clears it.
 */
package com.renvozo.mtcommunity.usermain.fragment

import com.renvozo.community.album.base.extension.FragmentExtension.getSafeActivity
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.gdpr.RegionUtils
import com.renvozo.libmtsns.Facebook.PlatformFacebook
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.widget.MtprogressDialog
import com.renvozo.meitupic.framework.share.ShareHelper
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtxx.global.config.AppConfig
import com.renvozo.util.ImageThumbnailUtils
import app.network.ApiUrls
import app.ads.download.FeedUtils
import app.ads.download.QrCodeGenerator
import helper.UserUtils
import app.async.BackgroundExecutor
import app.bridge.ModuleBridge
import app.image2.ImageUtils
import app.net.params.NumberFormatter
import display.DensityUtils
import utils.NetworkUtils
import analytics.report.StatisticsManager
import clickutil.RapidActionGuard
import feedback.ProgressFragment
import frame.GlideRequestsFactory
import toast.ToastUtil
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements StringCallback so saveBitmap can hand the saved file path to onResult for sharing,
 * and View.OnClickListener so the buttons and the root view all route through onClick.
 */
class UserMainShareDialogFragment : ProgressFragment(), View.OnClickListener, StringCallback {
    /**
     * 正在加载的图片个数，1对应1个view
     */
    @Volatile
    private var renderCount = 0

    /**
     * 已经加载完成的图片个数，1对应1个view
     */
    @Volatile
    private var loadedCount = 0

    /**
     * Small preview of the rendered card; tapping it opens the full preview.
     */
    private var mPreviewImageView: ImageView? = null
    /**
     * Root view from onCreateView; setUserBean also uses it as the layout parent when it inflates
     * a new card, without attaching the card to it.
     */
    private var docroot: View? = null
    private var loadingLv: View? = null
    /**
     * Preview size of 137 by 242 dp, which showBitmap passes to Glide as the override size.
     */
    private val bitmapWidth = DensityUtils.dip2px(137f).toInt()

    private val bitmapHeight = DensityUtils.dip2px(242f).toInt()
    /**
     * Strong reference to the last rendered card; hasBitmap treats null or recycled as not
     * rendered, and then preview, save and share return early.
     */
    private var curBitmap: Bitmap? = null

    private var curUserBean: UserBean? = null
    private var curFeedBeanList: List<FeedBean>? = null
    /**
     * Profile link built in setUserBean; it is encoded in the QR code and copied by copyLink.
     */
    private var subShareUrl: String? = null
    /**
     * Card inflated with attachToRoot false and never added to the window; measureView lays it out
     * and renderCardAsync draws it straight onto a canvas.
     */
    private var shareCardView: View? = null

    /**
     * Channel chosen in shareTo, read later in onResult when the saved file path arrives.
     */
    private var shareType: String? = null

    private val mShareHelper: ShareHelper = ShareHelper()

    /**
     * Set at the end of setupShareViews; until then the data setters only store their values.
     */
    private var mHasOnCreateView = false
    /**
     *  弹框是否显示
     */
    private var isShow = false

    companion object {

        /**
         * Static so saveBitmap, which runs in the companion, can report whether the saved profile
         * is the viewer's own.
         */
        var isSelfProfile = false
            private set

        /**
         * Uid from the last setUserBean call, sent with the statistics in saveBitmap and shareTo.
         */
        private var curUid = 0L

        //上次的数据，用来判断数据是否改变
        private var sLastUserBeanTxt: String? = null

        /**
         * Static, so the comparison in the setters also sees text left by an earlier instance; a
         * different text triggers resetState(true).
         */
        private var sLastFeedBeanTxt: String? = null

        /**
         * 是否已保存
         */
        var saved = false

        /**
         * 保存路径
         */
        var savedPath: String? = null

        /**
         * 渲染后的bitmap，图片已支持分享
         */
        var sBitmapRef: WeakReference<Bitmap>? = null
            private set
        /**
         * Returns the weakly held card only while it is alive and not recycled, otherwise null;
         * saveBitmap compresses this value.
         */
        val bitmap: Bitmap?
            get() {
                return if (sBitmapRef?.get() != null && !sBitmapRef!!.get()!!.isRecycled) {
                    sBitmapRef?.get()
                } else {
                    null
                }
            }

        val isSharedBitmapValid: Boolean
            get() = sBitmapRef?.get() != null && !sBitmapRef!!.get()!!.isRecycled


        //分享平台按钮的id，与channels、codes按下标对应
        private val views = intArrayOf(R.id.tv_share_moments, R.id.tv_share_weixin, R.id.tv_share_sina, R.id.tv_share_qzone, R.id.tv_share_qq, R.id.tv_share_fb, R.id.tv_share_more)

        /**
         * Index i of views maps to channels[i] and codes[i]; the seventh view, tv_share_more, has
         * no entry here.
         */
        private val channels = arrayOf("WeChat_Moments", "WeChat_Friend", "WeiBo", "QQ_Zone", "SHARE_ITEM_QQ", "Facebook")

        /**
         * Codes sent as share_type in the statistics event; index 2, for example, gives WeiBo with
         * code 4.
         */
        private val codes = arrayOf("5", "2", "4", "3", "1", "6")

        /**
         * Writes the card at most once and then reuses the file. If saved is set and the file
         * exists, it only shows a toast and returns the path. If a file was written earlier
         * without tips, as shareTo does, a call with tips marks it saved and reports the event. If
         * saved is set but the file is gone, it writes again. The callback gets the path in every
         * success case and is not called when the write fails.
         */
        fun saveBitmap(act: Activity?, showTips: Boolean, strcallback: StringCallback?) {
            if (saved) {
                if (savedPath != null && File(savedPath!!).exists()) {
                    //保存成功后不再存到相册
                    if (showTips) {
                        ToastUtil.showResToast(R.string.meitu_camera__saved)
                    }
                    savedPath?.let {
                        strcallback?.onResult(it)
                    }
                    return
                }
            } else {
                if (savedPath != null && File(savedPath!!).exists()) {
                    //保存成功后不再存到相册
                    if (showTips) {
                        ToastUtil.showResToast(R.string.improve_success)
                        saved = true
                        val keyvalues = JsonObject().also {
                            it.addProperty("saved_uid", curUid)
                            it.addProperty("from", if (isSelfProfile) "2" else "1")
                        }
                        StatisticsManager.getInstance().onEvent("user/save_profile", keyvalues)
                    }
                    strcallback?.onResult(savedPath!!)
                    return
                }
            }

            // The write runs in the dialog's runTask and reads bitmap again, so the weak reference
            // must still hold the card when it runs.
            object : MtprogressDialog(act, false) {

                override fun runTask() {

                    val path = ModuleBridge.getSavePath(5)
                    var iswriteok = false
                    var fos: FileOutputStream? = null
                    val file = File(path)
                    try {
                        fos = FileOutputStream(file)
                        // Writes a JPEG at quality 100; any exception leaves iswriteok false, so
                        // savedPath and the callback stay untouched.
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.flush()
                        iswriteok = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        try {
                            // A failed close also counts as a failed write.
                            fos?.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            iswriteok = false
                        }
                    }

                    if (iswriteok) {
                        if (showTips) {
                            ToastUtil.showResToast(R.string.improve_success)

                            saved = true
                            val keyvalues = JsonObject().also {
                                it.addProperty("saved_uid", curUid)
                                it.addProperty("from", if (isSelfProfile) "2" else "1")
                            }
                            StatisticsManager.getInstance().onEvent("user/save_profile", keyvalues)
                        }
                        // Kept for reuse, so the next save or share returns this path instead of
                        // writing again.
                        savedPath = path
                        ImageUtils.deleteImageCache(path, BaseApplication.getApplication().applicationContext)
                        strcallback?.onResult(path)
                    }
                }
            }.show()

        }
    }

    /**
     * Builds text from the fields shown on the card; setUserBean compares it with
     * sLastUserBeanTxt, so a change in any other field does not reset the card.
     */
    private fun describeUser(user: UserBean): String {
        val mtNum = user.mt_num
        return "UserBean{avatar_url=" + user.avatar_url +
                ",screen_name=" + user.screen_name +
                ",mt_num=" + mtNum +
                ",desc=" + user.desc +
                ",fan_count=" + user.fan_count +
                ",follower_count=" + user.follower_count +
                ",feed_count=" + user.feed_count +
                "}"
    }

    /**
     * Builds a comparison key from the first 3 feeds at most: image media (type 1) uses url, other
     * media uses thumb, and feeds without media are skipped. Two feeds with urls a and b give
     * FeedBean{a,b}; an empty list gives FeedBean.
     */
    private fun describeFeeds(feeds: List<FeedBean>): String {
        if (feeds.isEmpty()) return "FeedBean"
        val size = if (feeds.size > 3) {
            3
        } else {
            feeds.size
        }
        var str = "FeedBean{"
        for (i in 0 until size) {
            val media = feeds[i].media ?: continue
            val url = if (media.type == 1) {
                media.url
            } else {
                media.thumb
            }
            str += if (i == size - 1) {
                "$url}"
            } else {
                "$url,"
            }
        }
        return str
    }

    /**
     * Saves with tips only once a card is rendered; without one it only warns when offline and
     * otherwise returns without feedback.
     */
    private fun saveImage() {
        if (!hasBitmap()) {
            //保存分享图前先判断网络状态
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            return
        }
        Companion.saveBitmap(activity, true, null)
    }

    /**
     * Passes the small preview view to SharePreviewActivity.launch; it returns if there is no card
     * yet or the view is gone.
     */
    private fun openPreview() {
        if (!hasBitmap()) {
            //打开预览前先判断网络状态
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            return
        }
        activity?.let {
            SharePreviewActivity.launch(it, mPreviewImageView ?: return)
        }
    }

    /**
     * Sends a share for a platform button and copies the link for any other id. For tv_share_sina
     * (index 2), channel is WeiBo, code is 4 and codeForStat is 2; both ids are then reported and
     * the card is saved for sharing.
     */
    private fun shareTo(checkId: Int) {
        if (!hasBitmap()) {
            //分享前先判断网络状态
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            return
        }
        var channel: String? = null
        var code: String? = null
        var codeForStat: String? = null
        var i = 0
        val length = views.size
        while (i < length) {
            // tv_share_more is excluded on purpose, so it ends like an unknown id: channel stays
            // null and the link is copied.
            if (views[i] == checkId && checkId != R.id.tv_share_more) {
                channel = channels[i]
                code = codes[i]
                // codeForStat is the array index, not the platform code.
                codeForStat = i.toString()
                break
            }
            i++
        }
        JsonObject().also {
            it.addProperty("user_id", curUid)
            it.addProperty("busi_type", if (isSelfProfile) 5 else 6)
            // 99 marks copy link in the statistics event.
            it.addProperty("share_type", code ?: "99")
        }.also {
            StatisticsManager.getInstance().onEvent("userhome/share", it)
        }
        if (channel != null) {
            //为指定分享平台，先保存文件，生成文件路径
            shareType = channel
            FeedEventReporter.reportShareConfirm(curUid.toString(), "2", null, codeForStat)
            // Without tips a newly written file does not set saved; onResult then shares the path
            // to shareType.
            saveBitmap(activity, false, this@UserMainShareDialogFragment)
        } else {
            //为复制链接行为
            FeedEventReporter.reportShareConfirm(curUid.toString(), "2", null, "99")
            copyLink()
        }
    }

    /**
     * 顶部inflate区域
     */
    private fun setupShareViews(view: View) {
        // Picks one of three button stubs. Google channel builds outside mainland China get the
        // Hong Kong, Macao and Taiwan layout or the overseas layout; all other cases get the
        // domestic layout.
        val country = RegionUtils.INSTANCE.countryCode()
        when {
            AppConfig.isGoogleChannel() && country != RegionUtils.COUNTRY.China -> {
                view.findViewById<ViewStub>(when (country) {
                    RegionUtils.COUNTRY.HongKong, RegionUtils.COUNTRY.Macao, RegionUtils.COUNTRY.TaiWan -> R.id.share_stub_hongkong
                    else -> R.id.share_stub_oversea
                }).inflate()
            }
            else -> {
                view.findViewById<ViewStub>(R.id.share_stub_domestic).inflate()
            }
        }
        mPreviewImageView = view.findViewById<ImageView>(R.id.share_image_iv)
        mPreviewImageView!!.setOnClickListener(this)
        loadingLv = view.findViewById(R.id.preview_loading)
        view.findViewById<View>(R.id.cancel).setOnClickListener(this)
        view.findViewById<View>(R.id.share_image_tv).setOnClickListener(this)
        view.findViewById<View>(R.id.download_btn).setOnClickListener(this)
        view.findViewById<View>(R.id.download_tv).setOnClickListener(this)

        // Each stub holds only some platform buttons, so ids that are not found are skipped.
        for (v in views) {
            view.findViewById<View?>(v)?.setOnClickListener(this)
        }
        // Creates the card last, because its loads need loadingLv and mPreviewImageView, which are
        // found above.
        inflateShareCard(view as ViewGroup)
        mHasOnCreateView = true

    }

    private fun hasBitmap(): Boolean {
        val bitmap = this.curBitmap
        return bitmap != null && !bitmap.isRecycled
    }

    /**
     * Lays out a detached view at a fixed size. It gives the view bounds, measures it with EXACTLY
     * specs, then lays it out at the measured size, so draw works without a window.
     */
    private fun measureView(v: View, widthPixels: Int, heightPixels: Int) {
        v.layout(0, 0, widthPixels, heightPixels)
        v.measure(View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPixels, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, v.measuredWidth, v.measuredHeight)
    }

    /**
     * Loads one image into a card view and counts its completion toward rendering. Header images
     * use the avatar options for the user's identity type at 72 dp and fall back to the default
     * header drawable when the url is empty; other images load as they are. Header loads need
     * curUserBean to be set.
     */
    private fun loadImageInto(viewId: Int, url: String?, isHeader: Boolean) {
        val act = getSafeActivity() ?: return
        if (shareCardView == null) {
            return
        }
        loadingLv!!.visibility = View.VISIBLE
        (if (isHeader) {
            if (TextUtils.isEmpty(url)) {
                GlideRequestsFactory.with(act)
                        .load(R.drawable.icon_default_header)
                        .apply(UserUtils.getAvatarRequestOptionsByIdentityType(curUserBean!!.identity_type))
                        .override(DensityUtils.dip2px(72f), DensityUtils.dip2px(72f))
            } else {
                GlideRequestsFactory.with(act).load(url)
                        .apply(UserUtils.getAvatarRequestOptionsByIdentityType(curUserBean!!.identity_type))
                        .override(DensityUtils.dip2px(72f), DensityUtils.dip2px(72f))
            }
        } else {
            GlideRequestsFactory.with(act).load(url)
        }).into(object : SimpleTarget<Drawable>() {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                // The fragment may be gone by the time Glide answers; then nothing is set or
                // counted.
                getSafeActivity() ?: return
                shareCardView?.let {
                    val iv = it.findViewById<ImageView?>(viewId) ?: return
                    iv.setImageDrawable(resource)
                    renderWhenReady()
                }
            }

            // Clears the drawable when Glide releases the request, without counting it.
            override fun onLoadCleared(placeholder: Drawable?) {
                super.onLoadCleared(placeholder)
                shareCardView?.let {
                    val iv = it.findViewById<ImageView?>(viewId) ?: return
                    iv.setImageDrawable(null)
                }
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                getSafeActivity() ?: return
                // When online, a failed image is replaced (the default header for the avatar,
                // blank otherwise) and still counted, so one bad url does not hold back rendering.
                if (NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    shareCardView?.let {
                        val iv = it.findViewById<ImageView?>(viewId)
                        iv?.let {
                            if (viewId == R.id.user_avatar)
                                it.setImageResource(R.drawable.icon_default_header)
                            else
                                it.setImageBitmap(null)
                            renderWhenReady()  //加载图失败也尝试渲染
                            return
                        }
                    }
                }
                // When offline, this failure is not passed to renderWhenReady; the loading view is
                // hidden and the default share image is shown.
                ToastUtil.showResToast(R.string.feedback_error_network)
                loadingLv?.visibility = View.GONE
                mPreviewImageView?.setImageResource(R.drawable.community_user_main_share_default)
            }
        })
    }

    /**
     * 创建分享卡片并加载其中的数据；已有渲染好的bitmap时直接展示
     */
    private fun inflateShareCard(parent: ViewGroup) {
        if (!hasBitmap()) {
            // The parent only supplies layout params; the card stays detached.
            shareCardView = LayoutInflater.from(context).inflate(R.layout.community_user_main_share_view, parent, false)
            // share_image_bg later receives the avatar, shown faintly at 8% opacity.
            shareCardView!!.findViewById<View>(R.id.share_image_bg).alpha = 0.08f

            // Data that arrived before the view existed is bound here.
            if (curUserBean != null) {
                bindUserInfo()
                loadAvatar()
            }
            curFeedBeanList?.let {
                loadWorks()
            }
        } else {
            // A card that is already rendered is shown again without reloading.
            showBitmap(mPreviewImageView, curBitmap)
        }
    }

    /**
     * Adds 3 to renderCount for the avatar, the background and the QR code, or 1 when there is no
     * avatar url and only the QR code loads. An avatar plus three works with media gives 6. It
     * returns without counting once a card is rendered.
     */
    private fun loadAvatar() {
        if (hasBitmap()) return
        val shareAvatar = curUserBean!!.avatar_url
        if (!TextUtils.isEmpty(shareAvatar)) {
            renderCount += 3
            loadImageInto(R.id.user_avatar, shareAvatar, true)
            loadImageInto(R.id.share_image_bg, shareAvatar, false)
        } else {
            renderCount += 1
        }
        loadQrCode(subShareUrl)
    }

    private fun loadWorks() {
        if (hasBitmap()) return
        // maxCount caps the slots at 3; the list from setFeedBeanList already holds 3 entries at
        // most.
        val feedCount = curFeedBeanList!!.size
        val maxCount = if (feedCount > 3) {
            3
        } else {
            feedCount
        }
        // One slot is counted per shown work that has media, up to 3, matching the loads started below.
        renderCount += curFeedBeanList!!.take(maxCount).count { it.media != null }

        // 最多显示3个作品
        shareCardView?.let {
            // A slot stays visible even when its feed has no media; no image loads into it then.
            it.findViewById<View>(R.id.work_1).visibility = if (maxCount > 0) View.VISIBLE else View.GONE
            it.findViewById<View>(R.id.work_2).visibility = if (maxCount > 1) View.VISIBLE else View.GONE
            it.findViewById<View>(R.id.work_3).visibility = if (maxCount > 2) View.VISIBLE else View.GONE
        }

        if (maxCount > 0) {
            val mediaFeed1 = curFeedBeanList!![0].media
            if (mediaFeed1 != null) {
                val coverUrl1 = FeedUtils.getCoverUrl(curFeedBeanList!![0])
                loadImageInto(R.id.work_1, ImageThumbnailUtils.getBaseThumbnailUrl(coverUrl1), false)

                // Media type 2 also shows the video tag over the cover.
                if (mediaFeed1.type == 2) {
                    shareCardView?.findViewById<View>(R.id.work_1_video_tag)?.visibility = View.VISIBLE
                }
            }
        }
        if (maxCount > 1) {
            val mediaFeed2 = curFeedBeanList!![1].media
            if (mediaFeed2 != null) {
                val url2 = FeedUtils.getCoverUrl(curFeedBeanList!![1])
                loadImageInto(R.id.work_2, ImageThumbnailUtils.getBaseThumbnailUrl(url2), false)

                if (mediaFeed2.type == 2) {
                    shareCardView?.findViewById<View>(R.id.work_2_video_tag)?.visibility = View.VISIBLE
                }
            }
        }
        if (maxCount > 2) {
            val mediaFeed3 = curFeedBeanList!![2].media
            if (mediaFeed3 != null) {
                val url3 = FeedUtils.getCoverUrl(curFeedBeanList!![2])
                loadImageInto(R.id.work_3, ImageThumbnailUtils.getBaseThumbnailUrl(url3), false)

                if (mediaFeed3.type == 2) {
                    shareCardView?.findViewById<View>(R.id.work_3_video_tag)?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Shows a bitmap through Glide at the preview size; a null view is ignored.
     */
    private fun showBitmap(iv: ImageView?, bitmap: Bitmap?) {
        if (iv != null)
            GlideRequestsFactory.with(iv.context)
                    .load(bitmap)
                    .override(bitmapWidth, bitmapHeight)
                    .into(iv)
    }

    /**
     * Fills the card's text fields from curUserBean; it returns once a card is rendered, when the
     * activity is gone or when there is no card.
     */
    private fun bindUserInfo() {

        if (hasBitmap()) return
        getSafeActivity() ?: return
        val container = shareCardView ?: return
        val user = curUserBean!!

        // 名称显示
        val tvUserName = container.findViewById<TextView>(R.id.user_name)
        tvUserName.text = user.screen_name
        val mtNumber = container.findViewById<TextView>(R.id.mt_number)
        val params = tvUserName.layoutParams as RelativeLayout.LayoutParams
        // A zero uid hides the number row and moves the name down from 117 dp to 127 dp.
        if (user.uid != 0L) {
            mtNumber.text = user.mt_num.toString()
            mtNumber.visibility = View.VISIBLE
            container.findViewById<View>(R.id.mt_num).visibility = View.VISIBLE
            params.topMargin = DensityUtils.dip2px(117f).toInt()
        } else {
            mtNumber.visibility = View.GONE
            container.findViewById<View>(R.id.mt_num).visibility = View.GONE
            params.topMargin = DensityUtils.dip2px(127f).toInt()
        }
        tvUserName.layoutParams = params

        // An empty description keeps the layout's own text.
        if (!TextUtils.isEmpty(user.desc)) {
            val tvDescription = container.findViewById<TextView>(R.id.user_description)
            tvDescription.text = user.desc
        }

        // 数字显示
        val fanCount = user.fan_count
        val userType = user.type

        // Counts are hidden for type 1 users and for fewer than 5 fans: fan_count 4 hides all
        // three rows, while 5 shows them. Fans use formatIntCount and the other two use
        // formatCount.
        if (userType == 1 || fanCount < 5) {
            container.findViewById<View>(R.id.fans_ll).visibility = View.GONE
            container.findViewById<View>(R.id.attention_ll).visibility = View.GONE
            container.findViewById<View>(R.id.works_ll).visibility = View.GONE

        } else {
            val fanTextView = container.findViewById<TextView>(R.id.fans_count)
            fanTextView.text = NumberFormatter.formatIntCount(user.fan_count)

            val fllTv = container.findViewById<TextView>(R.id.attention_count)
            fllTv.text = NumberFormatter.formatCount(user.follower_count)

            val wksTv = container.findViewById<TextView>(R.id.works_count)
            wksTv.text = NumberFormatter.formatCount(user.feed_count)

            container.findViewById<View>(R.id.fans_ll).visibility = View.VISIBLE
            container.findViewById<View>(R.id.attention_ll).visibility = View.VISIBLE
            container.findViewById<View>(R.id.works_ll).visibility = View.VISIBLE
        }
    }

    /**
     * 所有图片加载完成后，按屏幕密度确定尺寸，测量分享卡片并在后台渲染
     */
    @Synchronized
    private fun renderWhenReady() {
        loadedCount += 1 //每个view加载结束后累加一次，与renderCount相等时开始渲染
        if (loadedCount != renderCount) return
        // Rendering also needs both user and feed data; a full count without feed data does not
        // render.
        if (curUserBean == null || curFeedBeanList == null) return

        val widthPixels: Int
        val heightPixels: Int
        // Density below 2 renders 750x1334 and above 3 renders 1125x2001; in between it renders
        // 375x667 dp in device pixels.
        when {
            DensityUtils.getDensity() < 2 -> {
                widthPixels = 750
                heightPixels = 1334
            }
            DensityUtils.getDensity() > 3 -> {
                widthPixels = 1125
                heightPixels = 2001
            }
            else -> { //等于 [2,3]
                widthPixels = DensityUtils.dip2px(375f)
                heightPixels = DensityUtils.dip2px(667f)
            }
        }
        // The card is always measured at 375x667 dp and the canvas is scaled to the target width;
        // for densities from 2 to 3 the scale is exactly 1.
        val scale = widthPixels.toFloat() / DensityUtils.dip2px(375f).toFloat()
        measureView(shareCardView!!, DensityUtils.dip2px(375f), DensityUtils.dip2px(667f))
        renderCardAsync(shareCardView!!, widthPixels, heightPixels, scale)
    }

    /**
     * Hides through the parent UserMainFragment instead of dismissing itself; with any other
     * parent it does nothing.
     */
    fun dismissAllowingStateLoss() {
        (parentFragment as? UserMainFragment)?.hideShareDialog()
    }

    /**
     * Drops the rendered card so the next data renders afresh; uidChanged also clears the saved
     * file so the next save writes a new one. Hiding passes false and keeps the saved file. The
     * load counters are not touched here.
     */
    private fun resetState(uidChanged: Boolean) {
        if (mHasOnCreateView) {
            //还原预览
            mPreviewImageView?.setImageBitmap(null)
        }
        if (hasBitmap()) {
            curBitmap = null
            sBitmapRef = null
        }
        // Also clears a reference left by another instance when this one holds no bitmap.
        if (isSharedBitmapValid) {
            sBitmapRef = null
        }
        //重置保存状态
        if (uidChanged) {
            saved = false
            savedPath = null
        }
    }

    /**
     * 复制分享链接
     */
    private fun copyLink() {
        // The link is built from user data, so it is not available without a user.
        if (curUserBean == null) {
            ToastUtil.showShortToast(getString(R.string.share_request_failed_and_try))
            return
        }
        val cm = activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("mtxx", subShareUrl))
        ToastUtil.showResToast(R.string.community_share_copy_success_notify)
    }

    /**
     * Encodes the profile link as a 72 dp square QR code on a background thread, then sets it on
     * the UI thread and counts one load; a null url gives a null bitmap that is still counted.
     */
    private fun loadQrCode(url: String?) {
        if (getSafeActivity() != null && shareCardView != null) {
            loadingLv!!.visibility = View.VISIBLE
            BackgroundExecutor.execute {
                val width = DensityUtils.dip2px(72f)
                val bitmap: Bitmap? = if (url != null) QrCodeGenerator.createBitmap(url, width, width) else null
                // If the activity is gone by then, nothing is set and this load is not counted.
                getSafeActivity()?.runOnUiThread {
                    shareCardView?.run {
                        val iv = this.findViewById<ImageView>(R.id.qr_code)
                        GlideRequestsFactory.with(iv.context)
                                .load(bitmap)
                                .override(width)
                                .into(iv)
                        iv.setImageBitmap(bitmap) // drawn now: Glide's load above ends after the render below, which drew a QR code it had just cleared
                        renderWhenReady()    //加载完成后就立即通知渲染
                    }
                }
            }
        }
    }

    /**
     * Draws on a background thread into a new ARGB_8888 bitmap; 1125x2001 takes about 9 MB. The
     * bitmap is stored before the UI check, so a fragment that is not resumed still keeps the card
     * for onHiddenChanged to show.
     */
    private fun renderCardAsync(card: View, w: Int, h: Int, scale: Float) {
        //在后台线程绘制分享图
        BackgroundExecutor.execute {
            val bitmap: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bitmap)
            c.scale(scale, scale)
            card.draw(c)
            curBitmap = bitmap
            sBitmapRef = WeakReference(curBitmap!!)
            val act = getSafeActivity()
            // The preview is updated only while the fragment is resumed and both views exist.
            if (act != null && isResumed && mPreviewImageView != null && loadingLv != null) {
                act.runOnUiThread {
                    showBitmap(mPreviewImageView, bitmap)
                    loadingLv!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Zeroes both counters so the next round of loads is counted from scratch.
     */
    fun resetRenderState() {
        renderCount = 0
        loadedCount = 0
    }

    /**
     * setUserBean and setFeedBeanList ignore data while this is false.
     */
    fun setShowing(showing: Boolean) {
        isShow = showing
    }

    /**
     * Stores the user, updates curUid and isSelfProfile, and resets the card when the shown fields
     * change.
     */
    fun setUserBean(user: UserBean?) {
        if (!isShow) return
        if (user == null)  //操作无效
            return
        curUserBean = user
        curUid = user.uid
        isSelfProfile = curUid == AccountLoginHelper.getCurrentUid()
        val ss = describeUser(user)
        if (sLastUserBeanTxt == null || sLastUserBeanTxt != ss) {
            //数据改变
            sLastUserBeanTxt = ss
            resetState(true)

            // Once the view exists, a fresh card replaces the old one, and the stored works are
            // loaded into it only if renderCount is not 0.
            if (mHasOnCreateView && shareCardView != null && docroot != null) {
                shareCardView = LayoutInflater.from(context).inflate(R.layout.community_user_main_share_view, docroot as ViewGroup, false)
                shareCardView!!.findViewById<View>(R.id.share_image_bg).alpha = 0.08f
                if (renderCount != 0 && curFeedBeanList != null)//用已有的作品数据重新加载
                    loadWorks()
            }
        }

        // Built before loadAvatar, which passes it to loadQrCode.
        subShareUrl = ApiUrls.buildPersonalUrl(curUserBean)
        //动态变化的内容
        if (mHasOnCreateView) {
            bindUserInfo()
            loadAvatar()
        }
    }

    /**
     * Keeps the first 3 feeds whose is_self_visible is not 1; for A, B (self visible), C, D, E it
     * keeps A, C and D. The change test uses the unfiltered list, so a change among the first
     * three feeds counts even if they are hidden.
     */
    fun setFeedBeanList(feeds: List<FeedBean>?) {
        if (!isShow) return
        if (feeds == null) return
        val newList = mutableListOf<FeedBean>()
        feeds.let { list ->
            for (o in list) {
                if (newList.size >= 3 || o.is_self_visible == 1)
                    continue
                newList.add(o)
                if (newList.size == 3) break
            }
        }
        curFeedBeanList = newList

        val fs = describeFeeds(feeds)
        if (sLastFeedBeanTxt == null || sLastFeedBeanTxt != fs) {
            //数据改变
            sLastFeedBeanTxt = fs
            resetState(true)
        }
        // Works load on each call; loadWorks returns early once a card is rendered.
        if (mHasOnCreateView)
            loadWorks()
    }



    /**
     * Called by saveBitmap with the saved JPEG path. It shares the path to the channel chosen in
     * shareTo and starts the Facebook SDK first if it is not running. Nothing happens if shareType
     * is null or the fragment is gone.
     */
    override fun onResult(path: String) {
        val act = getSafeActivity() ?: return
        shareType?.let {
            if (it == "Facebook" && !FacebookSdk.isInitialized()) {
                PlatformFacebook(act).initSdk()
            }
            mShareHelper.shareImageToChannel(act, shareType, path, null, null, 5, false)
        }
    }

    override fun onClick(v: View) {
        // Taps in quick succession are dropped.
        if (RapidActionGuard.isRapidTap()) return
        // Ids not listed fall to shareTo, where any id outside views, and tv_share_more, ends in
        // copy link.
        when (v.id) {
            R.id.cancel -> dismissAllowingStateLoss() //取消
            R.id.share_image_iv, R.id.share_image_tv -> openPreview() //小眼睛预览
            R.id.download_btn, R.id.download_tv -> saveImage() //小下载
            // The root gets this id in onCreateView, so a tap on the blank area is consumed here.
            R.id.community_user_main_share_fragment_id -> {
            } //点击空白，不关闭窗口，不处理
            else -> {
                //分享平台
                shareTo(v.id)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set once, before any share through mShareHelper.
        mShareHelper.setSuppressCallback(true)
        // Registered here and unregistered in onDestroy, so events arrive across view recreation.
        EventBus.getDefault().register(this)
        // Starts each instance without a card or saved file, even if the companion still holds
        // them.
        resetState(true)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        docroot = inflater.inflate(R.layout.community_user_main_share_dialog_fragment, container, false)
        // This id lets onClick ignore taps on the background.
        docroot!!.id = R.id.community_user_main_share_fragment_id
        docroot!!.setOnClickListener(this)
        return docroot
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        resetState(true)
    }

    /**
     * Receives share cancel events on the main thread while registered, and returns after checking
     * visibility and the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(cancelEvent: ShareHelper.ShareCancelEvent) {

        if (!isShow) return
        getSafeActivity() ?: return
    }

    /**
     * Hiding drops the card but keeps the saved file; showing again displays a card only if one is
     * still held.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            resetState(false)
        } else {
            if (hasBitmap()) {
                showBitmap(mPreviewImageView, curBitmap)
            }
        }

    }



    /**
     * View setup runs here, after onCreateView has inflated the root that holds the stubs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupShareViews(view)

    }

    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    fun clearViewCache() {
        viewCache.clear()
    }


    /**
     * viewCache is cleared together with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
