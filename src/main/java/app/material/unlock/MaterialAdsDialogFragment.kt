/*
 * Shows an unlock prompt for one material, which the user can clear by watching a rewarded ad, by
 * having VIP status, or through a paid order checked with the server. The companion's showDialog
 * adds the fragment into the activity's content view. It also records the material id, so a second
 * request for the same material is ignored until this dialog goes away. Three paths end in
 * grantRewardAndClose: the VIP status LiveData, the ad's reward callback, and the pay-result
 * LiveData, which is fed by orderMaterial responses and EventBus pay events. That method acts once
 * per instance, notifies the listener and removes the fragment, while ad load results flow through
 * mLieveData to the watch button.
 */
package app.material.unlock

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import app.ads.AdManager
import app.ads.RewardLoadCallback
import app.ads.RewardOpenCallback
import app.bridge.ModuleBridge
import display.DensityUtils
import utils.NetworkUtils
import app.utils.VipChecker
import api.requests.MusicApi2
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.business.ads.core.view.MtbBaseLayout
import com.renvozo.common.SafeDialogFragment
import com.renvozo.community.util.runOnMainThread
import com.renvozo.framework.R
import com.renvozo.library.analytics.EventType
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.dialog.CommonProgressDialog
import com.renvozo.meitupic.meltenor.ad.PayResultBean
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.pay.PayLauncher
import com.renvozo.pay.event.PayResultEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import toast.ToastUtil

class MaterialAdsDialogFragment : SafeDialogFragment(), View.OnClickListener {

    /**
     * Taken from the material argument in onCreate; onDestroy compares it with the shared
     * currentMaterialId.
     */
    private var materialId = 0L
    private var albumId = 0L
    private var materialEntity: MaterialEntity? = null

    /**
     * Set by the mLieveData observer and true only after the latest load attempt succeeded; it
     * decides whether a tap shows the ad or starts another load.
     */
    private var adUnlocked = false // 广告是否已加载
    /**
     * Guard that lets grantRewardAndClose do its work at most once; onDestroyView reads it to
     * report an abandoned unlock.
     */
    private var rewardGranted = false // 是否已发放奖励
    /**
     * Refreshed from VipChecker in onCreate, in onResume and after a matching activity result;
     * when true, the purchase button grants the unlock directly.
     */
    private var loggedIn = false // 是否为VIP

    /**
     * Object returned by the AdManager load call; it is passed to showRewardedAd and replaced on
     * each reload.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * Built once in onCreate; it stays null for materials that match none of the branches there,
     * and null is then passed to every reported event.
     */
    var statisticsParams: HashMap<String, String>? = null
        private set

    /**
     * Created lazily by showLoading and reused afterwards; dismissLoadingDialogLater expects it to
     * have been created.
     */
    lateinit var mLoadingBar: CommonProgressDialog // 用于loading

    // 是否为AR素材 (categoryId 2001/2005)
    private var arMaterial = false

    /**
     * Receives true or false from the ad load callbacks through postValue; observed in
     * onViewCreated to switch the button state.
     */
    lateinit var mLieveData: MutableLiveData<Boolean> //广告是否预加载成功
    /**
     * Created and observed only inside initPayObservers, so fetchPayResult calls that first before
     * its request can post here.
     */
    lateinit var mLiveDataPay: MutableLiveData<PayResultBean?>// 用于刷新支付结果

    /**
     * Posted by refreshLoginStatus; the observer registered in onCreate unlocks and closes as soon
     * as true arrives.
     */
    private val loginStatusLiveData: MutableLiveData<Boolean> =
        MutableLiveData()

    /**
     * Compared in onActivityResult; only results with this code and RESULT_OK trigger a status
     * refresh.
     */
    private val requestCode: Int = 1

    lateinit var baseLayout: MtbBaseLayout

    lateinit var downloadButton: TextView

    lateinit var ivMaterial: ImageView

    lateinit var lottieAnimView: LottieAnimationView

    /**
     * Invoked once, from grantRewardAndClose; showDialog sets it on the new instance before
     * committing.
     */
    var listener: OnSuccessListener? = null

    fun interface OnSuccessListener {
        fun onSuccess()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments come from showDialog; a missing material or a null materialId throws here
        // through the non-null assertions.
        materialEntity = arguments?.get(materialItemKey) as MaterialEntity?
        materialId = materialEntity?.materialId!!
        albumId = arguments?.getLong(albumIdKey)!!
        mLieveData = MutableLiveData()
        // Example: albumId 7 reports the sticker category with album 7. With albumId 0 and
        // categoryId 1012, a subCategoryId other than 1012100 is reported as the album, while
        // 1012100 reports only the material id.
        if (albumId > 0L) {
            statisticsParams = hashMapOf(
                "分类" to "贴纸", "专辑ID" to albumId.toString()
            )
        } else {
            materialEntity?.let {
                if (it.categoryId == 1012L) {
                    if (it.subCategoryId != 1012100L) {
                        statisticsParams = hashMapOf(
                            "分类" to "贴纸",
                            "专辑ID" to it.subCategoryId.toString(),
                            "素材ID" to materialId.toString()
                        )
                    } else {
                        statisticsParams = hashMapOf("分类" to "贴纸", "素材ID" to materialId.toString())
                    }
                } else if (it.categoryId == 2001L || it.categoryId == 2005L) {
                    arMaterial = true
                    statisticsParams = hashMapOf("分类" to "AR", "素材ID" to materialId.toString())
                }
            }
        }
        // postValue is asynchronous and the observer only fires once the fragment is started, so
        // the value from refreshLoginStatus below is still delivered here; a VIP user is unlocked
        // without touching the UI.
        loginStatusLiveData.observe(this) {
            if (it) {
                grantRewardAndClose()
            }
        }
        refreshLoginStatus()
    }


    /**
     * Removes this fragment with state loss allowed, so the call also works after the activity
     * saved its state; with no attached activity, only the shared id is cleared.
     */
    private fun removeDialog() {
        activity?.let {
            // AR materials are hidden in the same transaction before they are removed.
            if (arMaterial) {
                it.supportFragmentManager.beginTransaction().hide(this).remove(this)
                    .commitAllowingStateLoss()
            } else {
                it.supportFragmentManager.beginTransaction().remove(this)
                    .commitAllowingStateLoss()
            }
        }
        // Clearing the shared id lets showDialog open this material again. onDestroy also clears
        // it for closes that bypass this method.
        currentMaterialId = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_material_ads_dialog, container, false)
    }

    /**
     * Skips loading when detached, because loadRewardedAd dereferences activity with a non-null
     * assertion.
     */
    private fun loadAdIfAttached() {
        if (context == null) {
            return
        }
        loadRewardedAd()
    }

    /**
     * The body runs once per instance, guarded by whether mLiveDataPay is initialized; EventBus
     * registration also happens only here, so onPayResultEvent receives nothing before the first
     * fetchPayResult.
     */
    private fun initPayObservers() {
        if (!this::mLiveDataPay.isInitialized) {
            mLiveDataPay = MutableLiveData()
            mLiveDataPay.observe(this) { bean ->
                //若value 不为空，检查是否支付成功
                bean?.let {
                    dismissLoadingDialogLater()
                    // payStatus holds the payType that fetchPayResult stamped on the bean, and
                    // status 1 means the material is owned. Type 1 without ownership starts a
                    // payment with the bean's content, type 2 acts only on success, type 3 tells
                    // the user nothing was bought yet, and other types do nothing beyond
                    // dismissing the loader.
                    when (it.payStatus) {
                        1 -> {
                            if (it.status == 1) {
                                grantRewardAndClose()
                            } else {
                                EventReporter.onEvent(
                                    "ads_pay_show",
                                    statisticsParams,
                                    EventType.AUTO
                                )
                                PayLauncher.pay(activity!!, it.content)
                            }
                        }
                        2 -> {
                            if (it.status == 1) {
                                grantRewardAndClose()
                            }
                        }
                        3 -> {
                            if (it.status == 1) {
                                grantRewardAndClose()
                            } else {
                                ToastUtil.showLongToast(getString(R.string.meitu_business_buy_material_not_buy_yet))
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Reads the VIP flag synchronously and posts it either way, so the onCreate observer sees both
     * outcomes.
     */
    private fun refreshLoginStatus() {
        loggedIn = VipChecker.isVip()
        if (loggedIn) {
            loginStatusLiveData.postValue(true)
        } else {
            loginStatusLiveData.postValue(false)
        }

    }

    /**
     * Load results come back through mLieveData rather than the return value; the returned object
     * is kept for showRewardedAd.
     */
    private fun loadRewardedAd() {
        rewardedAd = AdManager.getInstance()
            .loadRewardedAd(
                activity!!.application,
                object : RewardLoadCallback() {
                    override fun onRewardedAdFailedToLoad(error: LoadAdError) {
                        super.onRewardedAdFailedToLoad(error)
                        Log.d(TAG, "onRewardedAdFailedToLoad: mess : ${error.message}")
                        Log.d(TAG, "onRewardedAdFailedToLoad: res : ${error.responseInfo}")
                        mLieveData.postValue(false)
                        // Example: a failure with AdRequest.ERROR_CODE_NETWORK_ERROR shows the
                        // network message, and every other code shows the generic retry message.
                        var toastText = "get ad error, please retry later!"
                        if (error.code == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                            toastText = "network error, please check your network"
                        }
                        // The toast is posted to the main thread instead of being shown from the
                        // callback directly.
                        runOnMainThread {
                            Toast.makeText(this@MaterialAdsDialogFragment.context, toastText, Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onRewardedAdLoaded() {
                        super.onRewardedAdLoaded()
                        mLieveData.postValue(true)
                        Log.d(TAG, "onRewardedAdLoaded: ")
                    }
                })
    }


    private fun showRewardedAd() {
        // The reward callback, not the close callback, is what grants the unlock.
        AdManager.getInstance().showRewardedAd(
            rewardedAd,
            activity,
            object : RewardOpenCallback() {
                override fun onRewardedAdClosed() {
                    Log.d(TAG, "onRewardedAdClosed: ")
                    // A rewarded ad can be shown only once, so closing it starts a new load, and
                    // the result flips the button through mLieveData.
                    loadAdIfAttached()
                }

                override fun onRewardedAdFailedToShow(error: AdError) {
                    val code = error.code
                    var message = "show ad error, please retry later!"
                    // Codes 3 and 2 get their own messages; any other code keeps the generic one.
                    if (code == 3) {
                        message = "app not in foreground, please retry!"
                    }
                    if (code == 2) {
                        message = "ad not ready, please retry!"
                    }
                    runOnMainThread {
                        Toast.makeText(this@MaterialAdsDialogFragment.context, message, Toast.LENGTH_SHORT).show()
                    }
                    Log.d(TAG, "onRewardedAdFailedToShow: mess: ${error.message}")
                    Log.d(TAG, "onRewardedAdFailedToShow: domain: ${error.domain}")
                    Log.d(TAG, "onRewardedAdFailedToShow: code: $code")
                }

                override fun onRewardedAdOpened() {
                    super.onRewardedAdOpened()
                    Log.d(TAG, "onRewardedAdOpened: ")
                }

                override fun onUserEarnedReward(rewardItem: RewardItem) {
                    Log.d(TAG, "onUserEarnedReward: type ${rewardItem.type}")
                    Log.d(TAG, "onUserEarnedReward: amount" + rewardItem.amount)
                    // When the close callback fires afterwards, it reloads through
                    // loadAdIfAttached, which returns early if the fragment is already detached.
                    grantRewardAndClose()
                }
            })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_close_dialog -> {
                removeDialog()
            }
            R.id.fl_watch_ads,
            R.id.tv_watch_ads -> {
                // Before a load has succeeded, a tap shows the loading animation and retries the
                // load instead of showing the ad.
                if (adUnlocked) {
                    showRewardedAd()
                } else {
                    resetWatchAdButton()
                }
            }
            R.id.tv_buy_ads -> {
                // VIP users unlock directly; others go to the member center, and if they return
                // with VIP status, onResume's refresh unlocks them.
                if (loggedIn){
                    grantRewardAndClose()
                }else{
                    ModuleBridge.startMemberCenterActivity(activity)
                }
            }
            // Restore queries the server with payType 3 only after the helper confirms a login;
            // otherwise it starts the login flow.
            R.id.tv_restore_payment -> ContinueActionAfterLoginHelper.INSTANCE.action(
                this,
                object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                    override fun onLoggedIn() {
                        fetchPayResult(3)
                    }

                    override fun onNotLoggedIn() {
                        AccountLoginHelper.loginWithDefaultTag(context as Activity, -1)
                    }
                })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A restored instance removes itself and returns before any view is bound, so in that case
        // the lateinit views stay unset.
        savedInstanceState?.let {
            removeDialog()
            return@onViewCreated
        }
        view.findViewById<FrameLayout>(R.id.fl_watch_ads).setOnClickListener(this)
        view.findViewById<View>(R.id.iv_close_dialog).setOnClickListener(this)
        downloadButton = view.findViewById(R.id.tv_watch_ads)
        ivMaterial = view.findViewById(R.id.iv_material)
        lottieAnimView = view.findViewById(R.id.lottie_anim)
        view.findViewById<TextView>(R.id.tv_buy_ads).text = "Purchase Effect"
        // Only non-VIP users have the button made visible here; otherwise its visibility is
        // whatever the layout sets.
        if (!loggedIn) {
            view.findViewById<TextView>(R.id.tv_buy_ads).visibility = View.VISIBLE
        }
        view.findViewById<TextView>(R.id.tv_buy_ads).setOnClickListener(this)
        // The fallback URL is used only when both preview fields are empty; largePreviewUrl is
        // checked second, so it wins over previewUrl when both are set.
        materialEntity?.let { materialEntity ->
            var url = "http://stage.images.example/photo/5b42c11022ca8ovk1fqvqm1212.jpg!thumb1080"
            if (materialEntity.previewUrl != null && !TextUtils.isEmpty(materialEntity.previewUrl)) {
                url = materialEntity.previewUrl
            }
            if (materialEntity.largePreviewUrl != null && !TextUtils.isEmpty(materialEntity.largePreviewUrl)) {
                url = materialEntity.largePreviewUrl
            }
            // Bitmap results get 8 dp rounded corners, and WebpDrawable results are fit-centered
            // instead.
            val requestOptions =
                RequestOptions().placeholder(R.drawable.meitu_camera__filter_default_icon)
                    .transform(RoundedCorners(DensityUtils.dpToPx(8F)))
                    .optionalTransform(
                        WebpDrawable::class.java,
                        WebpDrawableTransformation(FitCenter())
                    )
            Glide.with(this).load(url).apply(requestOptions).into(ivMaterial)
        }
        // The observer is registered before the load below, so the first result, success or
        // failure, updates adUnlocked and the button.
        mLieveData.observe(this) {
            it?.let {
                adUnlocked = it
                if (it) {
                    showWatchAdButton()
                } else {
                    showRetryButton()
                }
            }
        }
        loadAdIfAttached()
    }

    /**
     * Shows the loading animation, clears the label and icon, then reloads; the mLieveData
     * observer restores the button when the load finishes.
     */
    private fun resetWatchAdButton() {
        lottieAnimView.visibility = View.VISIBLE
        downloadButton.text = null
        downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        loadAdIfAttached()
    }

    /**
     * Hides the loader and offers the ad, using the single-video text for AR categories; with no
     * material set, the label is left as it was.
     */
    fun showWatchAdButton() {
        lottieAnimView.visibility = View.GONE
        downloadButton.setOnClickListener(this)
        materialEntity?.let {
            if (it.categoryId == 2001L || it.categoryId == 2005L) {
                downloadButton.setText(R.string.meitu_material_ads_watch_video_once)
            } else {
                downloadButton.setText(R.string.meitu_material_ads_watch_video)
            }
        }

        downloadButton.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.meitu_business_watch_ad_icon,
            0, 0, 0
        )
    }

    /**
     * Shown after a failed load; a tap goes through onClick, sees adUnlocked as false, and
     * reloads.
     */
    fun showRetryButton() {
        lottieAnimView.visibility = View.GONE
        downloadButton.setOnClickListener(this)
        downloadButton.setText(R.string.meitu_camera__retry)
        downloadButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title bar from the window of the dialog built by the superclass.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, such as coming back from the member center, so newly
        // gained VIP status unlocks through loginStatusLiveData; the show event is also reported
        // each time.
        refreshLoginStatus()
        EventReporter.onEvent("ads_unlock_show", statisticsParams, EventType.AUTO)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared id is cleared only while it still names this material, so a later dialog for
        // another material keeps its entry.
        if (currentMaterialId == materialId) {
            currentMaterialId = 0
        }
        // Registration happens only in initPayObservers, so this check covers instances that never
        // fetched a pay result.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (this::baseLayout.isInitialized) {
            baseLayout.destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reports the no-unlock event whenever the view goes away before any grant.
        if (!rewardGranted) {
            EventReporter.onEvent("ads_unlock_no", statisticsParams)
        }
    }

    // 256: 支付成功后查询结果; 257, 258: 提示支付失败
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPayResultEvent(event: PayResultEvent) {
        // Delivered on the main thread; a 256 event queries again with payType 2, which skips the
        // loader and reports the success event.
        when (event.type) {
            256 -> {
                fetchPayResult(2)
            }
            257, 258 -> {
                ToastUtil.showResToast(R.string.meitu_app__pay_fail)
            }
        }
    }

    fun grantRewardAndClose() {
        // Every unlock path ends here, and the flag makes repeat calls do nothing, such as a VIP
        // update that arrives after an ad reward.
        if (!rewardGranted) {
            rewardGranted = true
            listener?.onSuccess()
            removeDialog()
        }
    }

    fun dismissLoadingDialogLater() {
        // The Handler binds to the calling thread's looper, which is the main thread for LiveData
        // observers, so dismissal runs on a later loop turn rather than inside the observer.
        val task = Handler()
        task.post {
            if (mLoadingBar.isShowing) {
                mLoadingBar.dismiss()
            }
        }
    }

    fun showProcessing() {
        val message = resources.getString(R.string.processing)
        showLoading(message)
    }

    fun showLoading(message: String) {
        // Built once with the current context and made non-cancelable, so the user cannot dismiss
        // it while a request is running.
        if (!this::mLoadingBar.isInitialized) {
            mLoadingBar = CommonProgressDialog(context)
            mLoadingBar.setCancelable(false)
            mLoadingBar.setCanceledOnTouchOutside(false)
        }
        try {
            // A loader that is already visible keeps its message; exceptions thrown while showing
            // are printed rather than propagated.
            if (!mLoadingBar.isShowing) {
                mLoadingBar.setMessage(message)
                mLoadingBar.setDialogStyle(ProgressDialog.STYLE_SPINNER)
                mLoadingBar.show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with another code or another result code only reach the superclass.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            refreshLoginStatus()
        }
    }

    companion object Launcher {
        private var TAG = "MaterialAdsDialogFragment"
        private val materialItemKey = "materialItem"
        private val albumIdKey = "albumId"
        fun showDialog(
            activity: FragmentActivity?,
            materialItem: MaterialEntity,
            albumId: Long = 0L,
            listener: OnSuccessListener? = null,
        ) {
            // Without a network, a toast is shown and no fragment is created.
            if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.material_center_feedback_error_network)
                return
            }
            // A second request for the material already open is ignored; removeDialog or onDestroy
            // resets the id.
            if (currentMaterialId == materialItem.materialId) {
                return
            }
            // Example: opening material 42 while 42 is shown returns at the check above; opening
            // 43 replaces the id, so when the 42 dialog is destroyed it leaves 43 in place.
            currentMaterialId = materialItem.materialId!!
            val materialDialogFragment = MaterialAdsDialogFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(materialItemKey, materialItem)
                    putLong(albumIdKey, albumId)
                }
            }
            materialDialogFragment.listener = listener
            // The fragment goes into the activity's content view and onto the back stack, so Back
            // pops it; committing with state loss avoids an exception if the activity has already
            // saved its state.
            activity!!.supportFragmentManager.beginTransaction()
                .apply {
                    // set transition
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    addToBackStack(null)
                    add(android.R.id.content, materialDialogFragment, TAG)
                }.commitAllowingStateLoss()
        }

        fun closeActiveDialog(activity: FragmentActivity?): Boolean {
            // returns true if a dialog was showing and has been closed
            activity?.let { ac ->
                val dialogFragment = ac.supportFragmentManager.findFragmentByTag(TAG)
                // Found by TAG and removed only if it is an added instance of this class; a null
                // activity or no match returns false.
                if (dialogFragment != null && dialogFragment is MaterialAdsDialogFragment && dialogFragment.isAdded) {
                    dialogFragment.removeDialog()
                    return true
                }
            }
            return false
        }

        /**
         * Shared by all instances; 0 means no material dialog is recorded.
         */
        private var currentMaterialId = 0L
    }

    // payType 2 为支付成功后的查询，不显示加载框
    private fun fetchPayResult(payType: Int) {
        // Observers and EventBus registration are set up before the request, so the posted result
        // has a receiver.
        initPayObservers()
        // payType 1 and 3 show the loader, and the observer dismisses it for any non-null bean
        // posted.
        if (payType != 2) {
            showProcessing()
        }
        MusicApi2().orderMaterial(materialId, object : BaseResponseCallback<PayResultBean>() {
            override fun handleResponseSuccess(
                bean: PayResultBean?,
                fromCache: Boolean,
            ) {
                super.handleResponseSuccess(bean, fromCache)
                if (bean != null) {
                    // Stamping payType onto payStatus tells the observer which flow this response
                    // belongs to.
                    bean.payStatus = payType
                    mLiveDataPay.postValue(bean)
                    // The success event is reported for payType 2 on any non-null response, before
                    // the observer checks status.
                    if (payType == 2) {
                        EventReporter.onEvent(
                            "ads_unlock_success",
                            statisticsParams
                        )
                    }
                }
            }

            override fun handleResponseFailure(bean: ResponseBean?) {
                super.handleResponseFailure(bean)
                // A failure still posts a non-null bean, so the observer dismisses the loader; the
                // branch it takes after that depends on that bean's fields.
                mLiveDataPay.postValue(
                    PayResultBean(
                        0,
                        "",
                        "",
                        4
                    )
                )
            }
        })
    }

}
