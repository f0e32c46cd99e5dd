/*
 * Shows a "same effect" label on a feed detail and, when a logged-in user taps it, starts the flow
 * that recreates the feed's effect. bindFeed stores the feed and its media and decides visibility
 * from the origin feed and the media bt_type. It must run before a click does anything, because
 * onClick returns early while either lateinit field is unset. onClick gates the tap on throttling,
 * interception and login, then branches on bt_type: a toast, the text design launcher, the album
 * picker with cached ids, or a network fetch of the media's effect. The fetch path caches its
 * result in MagicPhotoBean statics, may select music through an activity-scoped
 * MusicSelectViewModel, and then opens the album.
 */
package com.renvozo.community.ui.detail.widget

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.renvozo.album2.picker.MagicPhotoBean
import com.renvozo.album2.picker.PickerHelper
import com.renvozo.album2.picker.PickerMagicPhotoInfo
import com.renvozo.album2.picker.PickerMaterialAPI
import com.renvozo.album2.util.ClickThrottle
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.core.redirect.RedirectMaterialControl
import com.renvozo.music.MusicSelectViewModel
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedMedia
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.publish.PublishStore
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ActivityUtils
import app.async.CameraLauncher
import app.bridge.ModuleBridge
import app.bridge.TextDesignLauncher
import toast.ToastUtil
import utils.NetworkUtils

/**
 * 同款效果
 */
class SameEffectTextView : AppCompatTextView, View.OnClickListener {

    /**
     * Set by bindFeed; onClick checks isInitialized on this and feedMedia before using either.
     */
    lateinit var feedBean: FeedBean
    /**
     * Assigned only when the bound feed has media, so it can stay uninitialized while feedBean is
     * set.
     */
    lateinit var feedMedia: FeedMedia

    val TAG : String = SameEffectTextView::class.java.simpleName

    /**
     * Resolved once, when the view is constructed; every launcher call, ViewModel lookup and
     * UI-thread post below uses this reference.
     */
    var activity: AppCompatActivity? = ActivityUtils.findActivityForView(this)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun bindFeed(feedBean: FeedBean) {

        this.feedBean = feedBean

        feedBean.media?.let { feedMedia = it }

        // A non-empty origin feed id hides the label whatever the media type is.
        if (!TextUtils.isEmpty(feedBean.origin_feed?.feed_id)) {
            //属于分享feed
            visibility = View.GONE

        } else {
            // bt_type is nullable here, and the stdlib contains for a nullable Int returns false
            // on null, so missing media or type also hides the view; only types 1 to 4 get bt_text
            // and the click listener.
            if (feedBean.media?.bt_type in 1..4) {//是同款效果,有效类型
                visibility = View.VISIBLE
                text = feedBean.media?.bt_text
                setOnClickListener(this)
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * Selects the effect's music through the activity's MusicSelectViewModel, then opens the album
     * when a status arrives, after storing any music entity in MagicPhotoBean.sMusicItemEntity.
     */
    private fun downloadSameEffectMusic(bean: MagicPhotoBean) {

        // A one-element array lets the observer lambda flip the flag, so status emissions after
        // the first handled one do not open the album again.
        val startAlbumFlag : BooleanArray = booleanArrayOf(false)

        var viewModel : MusicSelectViewModel? = null

        activity?.run {
            viewModel = ViewModelProviders.of(this).get(MusicSelectViewModel::class.java)
        }

        // The ViewModel is shared at activity scope, and LiveData hands its current value to a new
        // observer, so a status left by an earlier selection is cleared first; the observer's null
        // check skips it.
        viewModel?.statusLiveData?.value = null

        activity?.run {
            viewModel?.statusLiveData?.observe(this, Observer { statusBean->

                if (statusBean == null) {
                    return@Observer
                }

                if (startAlbumFlag[0]) {
                    //已被触发
                    return@Observer
                }

                val musicItemEntity = statusBean.entity
                if (musicItemEntity != null) {
                    PugLog.recordLevel1("magicphoto", "downloadSameEffectMusic: musicItemEntity=$musicItemEntity")
                    // Fixes the volume at 50 and scales music_start_time by 1000, e.g. 3 becomes
                    // 3000, before publishing the entity for the album flow.
                    musicItemEntity.musicVolume = 50
                    musicItemEntity.startTime = bean.music_start_time.toLong() * 1000
                    MagicPhotoBean.sMusicItemEntity = musicItemEntity
                } else {
                    PugLog.recordLevel1("magicphoto", "downloadSameEffectMusic: musicItemEntity = null")
                }

                resetView()

                CameraLauncher.openAlbumWithCallback(activity, 0, 12, false, 26, null)

                startAlbumFlag[0] = true

            })
        }

        viewModel?.selectMusic(bean.music_id)
    }


    override fun onClick(v: View?) {

        // Each early return leaves the tap with no effect: rapid repeat taps, an unbound feed or
        // media, or a click that ActivityUtils intercepts.
        if (ClickThrottle.isRapidClick()) {
            return
        }

        if (!this::feedBean.isInitialized) {
            return
        }

        if (!this::feedMedia.isInitialized) {
            return
        }

        if (ActivityUtils.shouldInterceptClick(this)) {
            return
        }

        ContinueActionAfterLoginHelper.getInstance().action(activity!!, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
            override fun onLoggedIn() {

                // The callback can run when the activity is no longer usable, so it stops on a
                // destroyed or finishing activity.
                if (activity?.isDestroyed == true || activity?.isFinishing == true) {
                    return
                }

                FeedEventReporter.reportSameParagraphClick("0", feedBean.feed_id)

                // The publish state is reset and tagged before any branch runs, including type 1,
                // which only shows a toast.
                PublishStore.reset()
                PublishStore.publishType = 9

                if (feedMedia.bt_type == 1) {
                    ToastUtil.showResToast(R.string.meitu_community_same_effect_unuseable_toast)

                } else if (feedMedia.bt_type == 2) {
                    TextDesignLauncher.startTextDesignForPicSameEffect(activity, feedBean.feed_id, feedMedia.media_id.toString())


                } else if (feedMedia.bt_type == 3) {
                    // Type 3 passes the media and feed ids through PickerHelper statics rather
                    // than through launcher arguments, so they are set before the album opens.
                    PickerHelper.mCacheMediaId = feedMedia.media_id.toString()
                    PickerHelper.mCacheFeedId = feedBean.feed_id
                    CameraLauncher.openAlbumWithCallback(activity, 0, 12, false, 25, null)


                } else if (feedMedia.bt_type == 4) {

                    // Type 4 needs the network; when offline it stops with a toast before touching
                    // any cache.
                    if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                        ToastUtil.showResToast(R.string.material_center_feedback_error_network)
                        return
                    }

                    // Effect and music results from an earlier run are cleared so the album flow
                    // only sees what this request produces.
                    MagicPhotoBean.sMagicPhotoBeanCache = null
                    MagicPhotoBean.sMusicItemEntity = null
                    clearCache()

                    val magicPhotoAPI = PickerMaterialAPI()
                    magicPhotoAPI.getMediaEffects(feedMedia.media_id.toString(), feedBean.feed_id, object:BaseResponseCallback<PickerMagicPhotoInfo.ResultMediaBean>() {
                        override fun handleResponseSuccess(simpleBean: PickerMagicPhotoInfo.ResultMediaBean?, isCache: Boolean) {
                            super.handleResponseSuccess(simpleBean, isCache)

                            // Handling the response touches views and launches screens, so it is
                            // posted to the UI thread of the stored activity.
                            ActivityUtils.runOnUiThread(activity) {

                                // A null body only calls resetView; unlike the failure path, no
                                // toast is shown.
                                if (simpleBean == null) {
                                    resetView()
                                    return@runOnUiThread
                                }

                                if (ActivityUtils.isActivityInvalid(activity)) {
                                    return@runOnUiThread

                                } else {
                                    val magicPhotoBean = simpleBean.get()

                                    magicPhotoBean?.run {
                                        MagicPhotoBean.sMagicPhotoBeanCache = this

                                        // A positive material_id becomes a magicPhoto redirect URI
                                        // for RedirectMaterialControl, e.g. id 42 gives
                                        // type=0&id=42.
                                        if (this.material_id > 0) {
                                            val redirectInfo = ModuleBridge.processRedirect(Uri.parse("meituxiuxiu://meihua/magicPhoto?type=0&id=${this.material_id}"))

                                            RedirectMaterialControl.getInstance().redirect(redirectInfo)
                                        }

                                        // With music, the album opens from the music observer;
                                        // without music, it opens right away.
                                        if (this.music_id > 0) {
                                            PugLog.recordLevel1(TAG, "应用魔法照片同款效果，有音乐，musicID=${this.music_id}")
                                            //准备音乐

                                            downloadSameEffectMusic(this)

                                        } else {
                                            PugLog.recordLevel1(TAG, "应用魔法照片同款效果，无音乐")
                                            resetView()
                                            CameraLauncher.openAlbumWithCallback(activity, 0, 12, false, 26, null)
                                        }

                                    }
                                }
                            }
                        }

                        override fun handleResponseFailure(responseBean: ResponseBean) {
                            super.handleResponseFailure(responseBean)

                            ActivityUtils.runOnUiThread(activity) {
                                resetView()
                            }
                            // This toast is shown directly in the failure callback, outside the
                            // UI-thread post.
                            ToastUtil.showResToast(R.string.material_center_feedback_error_network)
                        }

                    })
                }


            }

            override fun onNotLoggedIn() {
                AccountLoginHelper.loginWithDefaultTag(activity, 18)
            }

        })

    }

    /**
     * Empty body; called before the album opens and when the effect request fails or returns
     * nothing.
     */
    fun resetView() {
        //这里单独写，做方法回调处理
    }

    /**
     * Empty body; called only on the type 4 path, right after the static caches are cleared.
     */
    fun clearCache() {
        //这里单独写，做方法回调处理
    }


}
