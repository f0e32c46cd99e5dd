/*
 * Runs a cutout editor over a picture handed in through ScreenConfig.cachedInstance. onCreate
 * checks that bitmap, wires the view-model LiveData, may show a cloud-processing prompt, then
 * loadDisplayBitmap scales the picture on a background thread and starts an initial detection
 * through CutoutDetectHelper. When detection reports back, onDetectFinished builds the video
 * helper and the CutoutEffectHelper, joined by an inline CutoutController, and most editing calls
 * do nothing until then. The bottom radio group swaps four material fragments in one transaction,
 * and their picks come back through onMaterialSelected to the effect helper. Area editing happens
 * in a SmearFragment shown over a hidden tab bar, and its result returns through
 * maskBtimapLiveData. The tab bar's INVISIBLE state is the shared signal that cancel and confirm
 * use to tell the smear screen from the main screen.
 */
package com.renvozo.meitupic.modularembellish

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.text.TextUtils
import android.view.View

import androidx.annotation.IdRes
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import app.bitmap.BitmapUtil
import app.callback4.CutoutController
import app.callback4.CutoutMaterialListener
import constants.FileConstants
import display.DensityUtils
import fileio.FileChecker
import util.UriPathResolver
import app.cutout.CutoutFilterFragment
import ui.BitmapUtils
import screen.ScreenConfig
import material.helper.MaterialHelper
import utils.NetworkUtils
import player.EffectSourceConfig
import result.CutoutResultHandler
import share.ShareTextProvider
import app.cutout.stroke.CutoutStrokeFragment
import toast.ToastUtil
import app.async.BackgroundExecutor
import app.async.CameraLauncher

import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.core.processor.ImageSegment
import com.renvozo.core.types.NativeBitmap
import com.renvozo.image_process.ImageProcessProcedure
import com.renvozo.image_process.types.FaceUtil
import com.renvozo.library.analytics.EventType
import com.renvozo.library.uxkit.dialog.CommonAlertDialog
import com.renvozo.library.uxkit.widget.MtprogressDialog
import com.renvozo.media.mtmvcore.MTMVConfig
import com.renvozo.meitup.SmearFragment
import com.renvozo.meitupic.framework.activity.MTImageProcessActivity
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.entities.CutoutImgMaterialEntity
import com.renvozo.meitupic.meltenor.selector.BaseMaterialFragment
import com.renvozo.meitupic.modularembellish.beans.CutoutAction
import com.renvozo.meitupic.modularembellish.beans.CutoutData
import com.renvozo.meitupic.modularembellish.beans.CutoutMaterialBean
import com.renvozo.meitupic.modularembellish.beans.VelnedorBean
import com.renvozo.meitupic.modularembellish.beans.IndexTimeBean
import com.renvozo.meitupic.modularembellish.beans.LayerConfig
import com.renvozo.meitupic.modularembellish.beans.PathList
import com.renvozo.meitupic.modularembellish.commen.DistinguishHelper
import com.renvozo.meitupic.modularembellish.enms.AddType
import com.renvozo.meitupic.modularembellish.menu.effect.CutoutBackGroundFragment
import com.renvozo.meitupic.modularembellish.menu.effect.CutoutEffectFragment
import com.renvozo.meitupic.modularembellish.menu.effect.EffectMultiTypeFragment
import com.renvozo.meitupic.modularembellish.widget.AddAreaView
import com.renvozo.meitupic.modularembellish.widget.ColorChoosePopWindow
import com.renvozo.mtmvcore.backend.android.AndroidLifecycleListener
import com.renvozo.mtmvcore.backend.android.ApplicationLifecycleAdapter
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ContextUtils2
import com.renvozo.util.CutoutCloudAgreementDialog
import com.renvozo.video.editor.activity.MTMVActivityLifecycle

import kotlinx.android.synthetic.main.meitu_cutout__activity.*

/**
 * 抠图编辑界面
 */
class IMGCutoutActivity : MTImageProcessActivity(), View.OnClickListener, ApplicationLifecycleAdapter, CutoutMaterialListener, CutoutDetectHelper.Callback {

    // Companion state outlives any single activity instance in the process, so the prompt flag
    // held here also covers later visits to this screen.
    companion object {

        //云端处理提示是否已展示
        private var mZaldeMexPromptResume = false

        /**
         * Read-only sentinel bean; the getter below hands every caller this same instance.
         */
        private var emptyMaterial: IndexTimeBean = IndexTimeBean(0, 0L)

        val EMPTY_MATERIAL: IndexTimeBean
            get() = emptyMaterial
    }

    // Created and registered as a lifecycle observer in onCreate. The lifecycle-listener accessors
    // dereference it with !!, so they throw if called before onCreate.
    private var mMtmvActivityLifecycle: MTMVActivityLifecycle? = null

    /** The entry point's function (intent extra, read once detection is ready); -1 for none. */
    private var functionTypeId = -1

    /** The materials the entry point asks to select (intent extra). */
    private val mSpecifiedMaterialIds: LongArray by lazy {
        // Read once, on first access. A missing extra becomes an empty array, so callers only need
        // an emptiness check.
        intent.getLongArrayExtra("extra_function_material_ids") ?: LongArray(0)
    }

    // Each tab fragment is created lazily on its first tab selection. An instance already held by
    // the fragment manager under the same tag is reused.
    private var mEffectFragment: CutoutEffectFragment? = null
    private var mFilterFragment: CutoutFilterFragment? = null
    // Readable from outside but assigned only by showBackgroundTab.
    var backgroundFragment: CutoutBackGroundFragment? = null
        private set
    private var mStrokeFragment: CutoutStrokeFragment? = null
    private var mSmearFragment: SmearFragment? = null
    private var mMultiTypeFragment: EffectMultiTypeFragment? = null

    /** 显示/保存用原图 */
    private var mOriginalBitmap: Bitmap? = null
    /** 缩放后的图，抠图操作基于此图 */
    var scaledBitmap: Bitmap? = null
        // Assigned only by prepareScaledBitmap, which runs on a background thread inside
        // loadDisplayBitmap.
        private set

    // Built in onDetectFinished, then observed by the activity lifecycle.
    private var mVideoHelper: CutoutVideoHelper? = null
    // Created off the main thread in loadDisplayBitmap and released in onDestroy.
    private var mDetectHelper: CutoutDetectHelper? = null
    // Stays null until onDetectFinished, so every ?. call on it before then quietly does nothing.
    private var mEffectHelper: CutoutEffectHelper? = null
    // Set by showSmearFragment; cleared by handleCancel and by the mask result observer.
    private var mIsSmearFragmentShown: Boolean = false
    // The no-argument Handler binds to the looper of the constructing thread (here the main
    // thread). It posts the delayed steps of scrollToMaterial and is emptied in onDestroy.
    private val handler = Handler()
    /** 标记当前Tab切换次数 */
    private var mCurrentRadioTabNumber: Int = 0

    // Holds the personNotRecognize flag last passed to showSmearFragment. It picks the 自动/手动 label
    // on confirm and is passed on when an imported area opens the smear screen.
    private var mIsAutoMode = false  //是否是自动模式
    // mHasDrawing, mHasErase, mRecognizedPerson and mHasSmeared are filled on smear confirm and
    // read by reportMaterialUsage. mHasSmeared never goes back to false once set.
    private var mHasDrawing = false
    private var mHasErase = false
    /** 使用了智能选区 */
    private var mRecognizedPerson = false
    private var mHasSmeared = false
    // Assigned from CutoutViewModel in onCreate. Reading it earlier throws
    // UninitializedPropertyAccessException.
    lateinit var maskBtimapLiveData: MediatorLiveData<VelnedorBean>
    lateinit var meterialColorData: MediatorLiveData<LayerConfig>
    lateinit var multiMeterialSelectData: MediatorLiveData<CutoutMaterialBean>
    // Keeps the latest bitmap delivered by the smear result observer.
    private var mBitmap: Bitmap? = null

    // Starts as PathList(null) and is shared by the effect, filter, background and stroke
    // fragments as they are created.
    val effectSelectLiveData: MediatorLiveData<PathList> by lazy {
        MediatorLiveData<PathList>().also {
            it.value = PathList(null)
        }
    }

    // ViewModelProviders returns one CutoutViewModel per activity, so this is the same object that
    // onCreate reads its LiveData from.
    val cutoutViewModel: CutoutViewModel by lazy {
        ViewModelProviders.of(this).get(CutoutViewModel::class.java)
    }

    // Of these player-save callbacks, only onPlayerSaveStart has an effect: it resumes the video
    // helper's player. The others post empty blocks.
    private val mVideoListener = object : EffectSourceConfig {
        override fun onPlayerSaveProgressUpdate(position: Long, duration: Long) {
            runOnUiThread { }
        }

        override fun onPlayerSaveStart() {
            mVideoHelper?.resumePlayer()
        }

        override fun onPlayerSaveFailed(errorCode: Int) {
            runOnUiThread { }
        }

        override fun onPlayerSaveComplete() {
            BackgroundExecutor.runOnIoThread { runOnUiThread { } }
        }
    }

    // Shown by onMaskStateChanged and dismissed by onDownloadStart. Those two methods act as the
    // show/hide pair for this dialog.
    val mMtProgressDialog: MtprogressDialog by lazy {
        object : MtprogressDialog(this, false) {
            override fun runTask() {}
        }
    }

    // True only once onDetectFinished has created the effect helper after scaling succeeded.
    val isReady: Boolean
        get() = scaledBitmap != null && mEffectHelper != null

    val isSmearShowing: Boolean
        get() = mIsSmearFragmentShown

    /**
     * 根据原图生成缩放图
     */
    private fun prepareScaledBitmap(bitmap: Bitmap) {
        // The unscaled picture is kept for getBitmap in the controller. scaledBitmap may end up as
        // this very object when no scaling is needed.
        mOriginalBitmap = bitmap
        // The longer side decides scaling. With a limit of 1000, a 4000x3000 bitmap becomes
        // 1000x750 (3000*1000/4000); integer division truncates the short side.
        val maxEdge = bitmap.width.coerceAtLeast(bitmap.height)
        val maxRes = CutoutEffectHelper.maxEdgeSize
        scaledBitmap = if (maxEdge > maxRes) {
            val sw: Int
            val sh: Int
            if (bitmap.width >= bitmap.height) {
                sw = maxRes
                sh = bitmap.height * maxRes / bitmap.width
            } else {
                sh = maxRes
                sw = bitmap.width * maxRes / bitmap.height
            }
            // The false filter flag asks for unfiltered sampling when shrinking.
            Bitmap.createScaledBitmap(bitmap, sw, sh, false)
        } else {
            // Pictures within the limit are used as-is, with no copy.
            bitmap
        }
    }

    /**
     * 主操作界面 取消按钮逻辑
     */
    private fun handleCancel() {
        // An INVISIBLE tab bar means the smear screen is open, so cancel closes that screen
        // instead of leaving the activity.
        if (rg_bottom_tab.visibility == View.INVISIBLE) {
            mHasDrawing = false
            mHasErase = false
            //选区 点击取消按钮
            rg_bottom_tab.visibility = View.VISIBLE
            supportFragmentManager?.let { sfm ->
                sfm.beginTransaction()?.let { ft ->
                    mSmearFragment?.let {
                        ft.hide(it)
                        // resetCutout(true) runs only once the smear fragment's layout is ready.
                        if (it.isLayoutReady()) {
                            it.resetCutout(true)
                        }
                        // The commit sits inside the mSmearFragment let, so with no smear fragment
                        // nothing is committed. The flag reset and refresh below still run.
                        ft.commitAllowingStateLoss()
                    }
                    mIsSmearFragmentShown = false
                    // Re-shows the multi-effect panel when the effect tab holds a multi-effect
                    // material.
                    refreshEffectMultiType()
                    EventReporter.onEvent("mh_cutedit_no", "分类", "手动")
                }
            }
            return
        }
        // Reached only from the main screen, where cancel means leaving.
        EventReporter.onEvent("mh_cutoutno")
        confirmExit()
    }

    /**
     * 主页面退出操作
     */
    private fun confirmExit() {
        //当前已应用了素材
        if (mEffectHelper?.isUndoAvailable == true) {
            val dialogBuilder = CommonAlertDialog.Builder(this@IMGCutoutActivity)
            dialogBuilder.setMessage(R.string.alert_dialog_img_edit_back_title)
                    .setNegativeButton(R.string.meitu_cancel) { _, _ -> }
                    .setPositiveButton(R.string.ok) { _, _ -> finish() }
            val exitDialog = dialogBuilder.create()
            exitDialog.show()
        } else {
            finish()
        }
    }

    private fun initListeners() {
        // Every checked change, including the programmatic ones in onCreate and
        // selectSpecifiedMaterialTab, runs switchBottomTab.
        rg_bottom_tab.setOnCheckedChangeListener { group, checkedId ->
            switchBottomTab(checkedId)
            PugLog.recordLevel1Format("IMGCutoutActivity", "CheckChange$checkedId")
        }
        btn_ok.setOnClickListener(this)
        btn_cancel.setOnClickListener(this)
        tv_add_area.setOnClickListener(this)
        tv_add_import.setOnClickListener(this)
        view_add_area.setOnClickListener(this)
        view_add_area.setRootView(root)
        // 新建区域按钮展开/收起监听
        view_add_area.setOnAnimListener(object : AddAreaView.AnimListener {
            // Expanding lifts the import button 44dp and the area button 100dp and fades them in.
            // Collapsing moves them back and fades them to alpha 0 but leaves their visibility set
            // to VISIBLE.
            override fun onOpenChanged(hasExpanded: Boolean) {
                if (hasExpanded) {
                    EventReporter.onEvent("mh_newcut_button")
                    tv_add_import.visibility = View.VISIBLE
                    tv_add_area.visibility = View.VISIBLE

                    tv_add_import.animate()
                            .translationY(ContextUtils2.dpToPx(this@IMGCutoutActivity, -44f))
                            .alpha(1f)
                            .setDuration(AddAreaView.ANIM_DURATION)
                            .start()

                    tv_add_area.animate()
                            .translationY(ContextUtils2.dpToPx(this@IMGCutoutActivity, -100f))
                            .alpha(1f)
                            .setDuration(AddAreaView.ANIM_DURATION)
                            .start()
                } else {
                    tv_add_import.animate()
                            .translationY(0f)
                            .alpha(0f)
                            .setDuration(AddAreaView.ANIM_DURATION)
                            .start()

                    tv_add_area.animate()
                            .translationY(0f)
                            .alpha(0f)
                            .setDuration(AddAreaView.ANIM_DURATION)
                            .start()
                }
            }
        })
    }

    @MainThread
    private fun checkZaldeMexPrompt() {
        // The prompt appears only when the companion flag is clear, the network is up and
        // CutoutCloudAgreementDialog reports that agreement is needed.
        if (!mZaldeMexPromptResume && NetworkUtils.isNetworkAvailable(this) && CutoutCloudAgreementDialog.needsAgreement(this)) {
            // Setting the shared flag stops a recreated activity from prompting again. The else
            // branch clears it, so a later visit that meets the conditions can prompt again.
            mZaldeMexPromptResume = true
            EventReporter.onEvent("zaldemex_per_show", "来源", "抠图", EventType.AUTO)
            CutoutCloudAgreementDialog.showAgreementDialog(supportFragmentManager, object : CutoutCloudAgreementDialog.DismissListener {
                override fun onDismiss() {
                    // The picture loads only after the agreement dialog is dismissed.
                    loadDisplayBitmap()
                }
            })
        } else {
            mZaldeMexPromptResume = false
            // Every path through this method ends in loadDisplayBitmap, either directly or after
            // the dialog closes.
            loadDisplayBitmap()
        }
    }

    /**
     * 后台生成缩放图，初始化检测助手并执行首次检测
     */
    private fun loadDisplayBitmap() {
        // Shows the progress dialog on the main thread before the background work begins;
        // onDownloadStart later dismisses it.
        onMaskStateChanged()
        BackgroundExecutor.runOnBackground {
            // The hub hands its picture on through ScreenConfig.cachedInstance.
            val displayBitmap = ScreenConfig.cachedInstance as? Bitmap
            // A missing or invalid cached bitmap finishes the activity.
            if (displayBitmap != null && BitmapUtil.isValid(displayBitmap)) {
                prepareScaledBitmap(displayBitmap)
                scaledBitmap?.let {
                    // The activity is both context and callback, so detection results come back
                    // through onDetectFinished, onDetectCancelled and related overrides.
                    val detectHelper = CutoutDetectHelper(it, this, this)
                    mDetectHelper = detectHelper
                    detectHelper.clearFillCache()
                    // Detection is dispatched from the main thread once mDetectHelper is assigned.
                    BackgroundExecutor.runOnMainThread {
                        mDetectHelper?.dispatchDetect(CutoutDetectHelper.DETECT_TYPE.INITIAL)
                    }
                } ?: run {
                    finish()
                }
            } else {
                finish()
            }
        }
    }

    override fun setProcessedImage(bitmap: Bitmap?) {
        super.setProcessedImage(bitmap)
    }

    override fun onMaskCleared() {
    }

    // A cancelled detection closes the editor, since nothing past detection can run without the
    // effect helper.
    override fun onDetectCancelled() {
        finish()
    }

    @MainThread
    fun detectWithListener(inputBitmap: Bitmap, detectListener: CutoutDetectHelper.DetectListener) {
        // Does nothing until loadDisplayBitmap has created the detect helper.
        mDetectHelper?.detect(inputBitmap, detectListener)
    }

    /** 是否存在尚未保存的抠图结果 */
    fun hasUnsavedEffect(): Boolean = mEffectHelper?.hasUnsavedChange(true) ?: false

    /** 根据素材 ID 查找对应的 MaterialEntity */
    fun findMaterialById(materialId: Long): MaterialEntity? {
        // The fragment to search is chosen by whether the id's decimal digits contain a category
        // id. Background is tested first, then filter, then stroke, so the first category that
        // matches wins.
        val idStr = materialId.toString()
        // Returns null when no category matches, the chosen fragment was never opened, or no item
        // has this id. Each item is cast to MaterialEntity.
        return when {
            idStr.contains(Category.CUTOUT_IMG__BACK_GROUND.categoryId.toString(), false) ->
                backgroundFragment?.panelAnimator?.materialAdapter?.items
            idStr.contains(Category.CUTOUT_IMG__FILTER.categoryId.toString(), false) ->
                mFilterFragment?.panelAnimator?.materialAdapter?.items
            idStr.contains(Category.CUTOUT_IMG__STROKE.categoryId.toString(), false) ->
                mStrokeFragment?.panelAnimator?.materialAdapter?.items
            else -> null
        }?.firstOrNull { materialId == (it as MaterialEntity).materialId }
    }

    /** 展示颜色选取弹窗 */
    fun showColorPicker(type: String, color: Int) {
        // The popup writes the chosen colour into meterialColorData, and the type tells the
        // observing fragment which setting it belongs to.
        val window = ColorChoosePopWindow(this)
        window.setCutoutLiveData(meterialColorData)
        window.setType(type)
        window.selectColor(color)
        window.showAboveView(bottom_sub_menu, 0, 0)
    }

    fun postStrokeWidth(strokeWidth: Float, strokeColor: Int) {
        // postValue can be called from any thread and is delivered on the main thread. The width
        // is truncated by toInt, so 3.7f becomes 3.
        meterialColorData.postValue(LayerConfig(strokeColor, false, "CutoutStrokeFragment", strokeWidth.toInt()))
    }

    fun hideCutoutDetectTag(): Boolean {
        // Moves the effect helper to stage 2 and hides the detect tag. The return value tells
        // onMaterialSelected whether the helper exists yet.
        mEffectHelper?.let {
            it.setStage(2)
            detect_tag.visibility = View.GONE
            return true
        }
        return false
    }

    private fun initView() {
        // The cached picture is shown as a still preview until the controller's clearSelection
        // removes img_photo.
        img_photo.setImageBitmap(ScreenConfig.cachedInstance as? Bitmap)
    }

    private fun switchBottomTab(@IdRes tabId: Int) {
        // All four show methods get the same transaction. Each one shows its own fragment when its
        // tab is checked and hides it otherwise, so a single commit leaves only the checked tab's
        // fragment visible.
        val ft = supportFragmentManager.beginTransaction()
        showEffectTab(tabId, ft)
        showFilterTab(tabId, ft)
        showBackgroundTab(tabId, ft)
        showStrokeTab(tabId, ft)

        ft.commitAllowingStateLoss()
    }

    private fun showEffectTab(@IdRes checkedId: Int, ft: FragmentTransaction) {
        if (checkedId == R.id.rbtnEffect) {
            // The LiveData wiring below runs only the first time this tab is chosen, when the
            // field is assigned.
            if (mEffectFragment == null) {
                val fragment = supportFragmentManager.findFragmentByTag("CutoutEffectFragment")
                val effectFragment = if (fragment is CutoutEffectFragment) {
                    fragment
                } else {
                    CutoutEffectFragment.newInstance(root).apply { setEffectCallback(this@IMGCutoutActivity) }
                }
                mEffectFragment = effectFragment
                ft.add(R.id.bottom_sub_menu, effectFragment, "CutoutEffectFragment")
                mEffectFragment?.setEffectSelectLiveData(effectSelectLiveData)
                mEffectFragment?.observeCutoutLiveData(cutoutViewModel.cutoutLiveData)
            }

            // The counter skips the report for the first four tab switches and reports from the
            // fifth one on.
            if (mCurrentRadioTabNumber > 3) {
                EventReporter.onEvent("mh_maintab_click", "分类", "主题")
            }
            // Counts every switch to this tab, including the programmatic ones.
            mCurrentRadioTabNumber++
            refreshEffectMultiType()
            // refreshEffectMultiType runs before the show, so the multi-effect panel is restored
            // whenever the effect tab reopens.
            mEffectFragment?.let {
                ft.show(it)
            }
        } else {
            mEffectFragment?.let {
                ft.hide(it)
            }
        }
    }

    private fun showFilterTab(@IdRes resId: Int, ft: FragmentTransaction) {
        if (resId == R.id.rbtnFilter) {
            // Leaving the effect tab always hides the multi-effect panel.
            showMultiTypeFragment(false, null)
            //滤镜
            if (mFilterFragment == null) {
                val fragment = supportFragmentManager.findFragmentByTag("CutoutFilterFragment")
                val filterFragment = if (fragment is CutoutFilterFragment) {
                    fragment
                } else {
                    CutoutFilterFragment.createInstance(root).apply { effectListener = this@IMGCutoutActivity }
                }
                mFilterFragment = filterFragment
                ft.add(R.id.bottom_sub_menu, filterFragment, "CutoutFilterFragment")
                mFilterFragment?.observeEffectSelect(effectSelectLiveData)
                mFilterFragment?.observeCutoutLiveData(cutoutViewModel.cutoutLiveData)
            }
            if (mCurrentRadioTabNumber > 3) {
                EventReporter.onEvent("mh_maintab_click", "分类", "滤镜")
            }
            // The helper is handed over again on every visit, because the fragment can be created
            // before onDetectFinished has built the helper.
            mCurrentRadioTabNumber++
            mFilterFragment?.effectHelper = mEffectHelper
            mFilterFragment?.let {
                ft.show(it)
            }
        } else {
            mFilterFragment?.let {
                ft.hide(it)
            }
        }
    }

    private fun showBackgroundTab(@IdRes checkedId: Int, ft: FragmentTransaction) {
        if (checkedId == R.id.rbtnBackground) {
            showMultiTypeFragment(false, null)
            if (backgroundFragment == null) {
                val fragment = supportFragmentManager.findFragmentByTag("CutoutBackGroundFragment")
                val bgFragment = if (fragment is CutoutBackGroundFragment) {
                    fragment
                } else {
                    CutoutBackGroundFragment.newInstance(root).apply { setMaterialCallback(this@IMGCutoutActivity) }
                }
                backgroundFragment = bgFragment
                ft.add(R.id.bottom_sub_menu, bgFragment, "CutoutBackGroundFragment")
                backgroundFragment?.setColorLiveData(meterialColorData)
                backgroundFragment?.observeEffectSelect(effectSelectLiveData)
                // The background fragment is the only tab fragment that also receives the colour
                // LiveData alongside the selection and cutout data.
                backgroundFragment?.setMaterialLiveData(cutoutViewModel.cutoutLiveData)
            }
            if (mCurrentRadioTabNumber > 3) {
                EventReporter.onEvent("mh_maintab_click", "分类", "背景")
            }
            mCurrentRadioTabNumber++
            backgroundFragment?.let {
                ft.show(it)
            }
        } else {
            backgroundFragment?.let {
                ft.hide(it)
            }
        }
    }

    private fun showStrokeTab(@IdRes checkedId: Int, ft: FragmentTransaction) {
        if (checkedId == R.id.rbtnStroke) {
            showMultiTypeFragment(false, null)
            if (mStrokeFragment == null) {
                val fragment = supportFragmentManager.findFragmentByTag("CutoutStrokeFragment")
                val strokeFragment = if (fragment is CutoutStrokeFragment) {
                    fragment
                } else {
                    CutoutStrokeFragment.newInstance(root).apply { applyListener = this@IMGCutoutActivity }
                }
                mStrokeFragment = strokeFragment
                ft.add(R.id.bottom_sub_menu, strokeFragment, "CutoutStrokeFragment")
                // The stroke fragment shares meterialColorData with the colour popup and with
                // postStrokeWidth.
                mStrokeFragment?.setCutoutLiveData(meterialColorData)
                mStrokeFragment?.setEffectSelectLiveData(effectSelectLiveData)
                mStrokeFragment?.setCutoutDataLiveData(cutoutViewModel.cutoutLiveData)
            }
            if (mCurrentRadioTabNumber > 3) {
                EventReporter.onEvent("mh_maintab_click", "分类", "描边")
            }
            mCurrentRadioTabNumber++
            mStrokeFragment?.let {
                ft.show(it)
            }
        } else {
            mStrokeFragment?.let {
                ft.hide(it)
            }
        }
    }

    fun startNewArea(isPersonRecognized: Boolean) {
        // A new area starts with no mask, using the scaled picture as its base.
        rg_bottom_tab.visibility = View.INVISIBLE
        showSmearFragment(null, scaledBitmap, AddType.ADD, isPersonRecognized)
    }

    /**
     * 显示涂抹选区界面
     */
    fun showSmearFragment(maskBitmap: Bitmap?, bitmap: Bitmap?, addMode: AddType, personNotRecognize: Boolean) {
        // Each call builds a fresh ImageSegment for the smear fragment, so segmentation state
        // never carries over between sessions.
        var mImageSegment = ImageSegment()
        showMultiTypeFragment(false, null)
        // Despite the parameter name, the value is stored as the auto-mode flag.
        mIsAutoMode = personNotRecognize
        //显示一个智能选区
        supportFragmentManager?.let { sfm ->
            sfm.beginTransaction()?.let { ft ->
                if (mSmearFragment == null) {
                    val fragment = supportFragmentManager.findFragmentByTag("SmearFragment")
                    val smearFragment = if (fragment is SmearFragment) {
                        fragment
                    } else {
                        SmearFragment.newInstance(false, 3, false)
                    }
                    mSmearFragment = smearFragment
                    ft.add(R.id.fl_add_area_content, smearFragment, "SmearFragment")
                    // The smear fragment reports its result through maskBtimapLiveData, which
                    // onCreate observes.
                    mSmearFragment?.setResultLiveData(maskBtimapLiveData)
                }
                mSmearFragment?.let {
                    // The empty segment is attached first, then attached again from the background
                    // thread after setImage has filled it.
                    it.setImageSegment2(mImageSegment)
                    rg_bottom_tab.visibility = View.INVISIBLE
                    ft.show(it)
                    if (bitmap != null) {
                        BackgroundExecutor.runOnBackground {
                            // Segmentation input is the bitmap plus face data and points from the
                            // processing pipeline, sized to the bitmap's own dimensions.
                            mImageSegment.setImage(NativeBitmap.createBitmap(bitmap),
                                    FaceUtil.toEffectFaceData(processProcedure.mProcessPipeline.faceData), processProcedure.mProcessPipeline.interPoint, bitmap.width, bitmap.height, 40, 2,
                                    DensityUtils.dpToPx(9f), true, true)
                            it.setImageSegment2(mImageSegment)
                        }
                        // setOriginalBitmap runs for every non-null bitmap. The cutout reset only
                        // runs once the layout is ready.
                        it.setOriginalBitmap(bitmap, this@IMGCutoutActivity, addMode)
                        if (it.isLayoutReady()) {
                            it.setCutoutBitmap(bitmap, true)
                            it.resetCutout(false)
                        }
                    }
                    // A null mask, as from startNewArea, is passed on unchanged.
                    it.setMaskBitmap(maskBitmap)
                    it.setPersonNotRecognized(personNotRecognize)
                }
                ft.commitAllowingStateLoss()
                // Set after the commit is queued, even when no smear fragment was available.
                mIsSmearFragmentShown = true
            }
        }
    }

    fun onCancelClick() {
        // Calls fillBackground(false) on the effect helper; does nothing before onDetectFinished.
        mEffectHelper?.fillBackground(false)
    }

    override fun onMaterialSelected(menuString: String?, entity: CutoutImgMaterialEntity, strokeWidth: Int, color: Boolean) {
        // Every selection is dropped until the effect helper exists.
        if (!hideCutoutDetectTag()) return
        val msg = "点击执行使用素材回调applyMaterial素材id" + entity.materialId + " 边框宽度" + entity.thickness + " 边框颜色" + entity.colorValue
        PugLog.recordLevel1Format("IMGCutoutActivity", msg)
        when (menuString) {
            "CutoutFilterFragment" -> { //滤镜
                if (!entity.isNoneMaterial) {//滤镜无
                    mEffectHelper?.let {
                        val layerCountForFilter = it.layerCount
                        PugLog.recordLevel1Format("IMGCutoutActivity", "layerCountForFilter:" + layerCountForFilter)
                        // Reports one try event per layer, so with three layers the same filter is
                        // reported three times. No event is sent for the none material or with no
                        // helper.
                        for (i in 0 until layerCountForFilter) {
                            EventReporter.onEvent("mh_cutout_filter_try", "素材ID", "" + entity.materialId)
                        }
                    }
                }
                // The none filter is still applied, which the helper receives like any other
                // entity.
                mEffectHelper?.applyFilterEntity(entity)
            }
            "CutoutStrokeFragment" -> {
                if (!entity.isNoneMaterial) {//描边无
                    EventReporter.onEvent("mh_cutout_contour_try", "素材ID", "" + entity.materialId)
                }
                mEffectHelper?.applyStrokeEntity(entity)
            }
            "CutoutBackGroundFragment" -> {
                mEffectHelper?.applyBgMaterial(entity)
                // Two fixed background ids skip the try event. reportMaterialUsage reports the
                // same two ids for background codes -2 and -3.
                if (entity.materialId != 102400005L && entity.materialId != 102400004L) {
                    EventReporter.onEvent("mh_cutout_backg_try", "素材ID", "" + entity.materialId)
                }
            }
            "CutoutEffectFragment" -> {
                // Cleared here and set back to true by refreshEffectMultiType when the tab
                // reopens.
                entity.undoAction = false
                // The multi-effect panel is shown for a multi-effect entity and hidden for any
                // other.
                showMultiTypeFragment(entity.isMultiEffectMaterial, entity)

                // 多效果素材只打开悬浮面板，不直接套用
                if (!entity.isNoneMaterial) {
                    PugLog.recordLevel1Format("IMGCutoutActivity", "isMulti:" + entity.isMultiEffectMaterial)
                    if (entity.isMultiEffectMaterial) {
                        return
                    }
                    EventReporter.onEvent("mh_cutout_effects_try", "素材ID", "" + entity.materialId)
                }
                // Non-multi materials, including the none material, go straight to the helper.
                mEffectHelper?.applyFilterMaterial(entity)
            }
        }
    }

    fun onMaterialIdsLoaded(materialIds: LongArray?) {
    }

    fun reportMaterialUsage(list: List<CutoutData>) {
        // mEventParams builds one summary event sent at the end. mEventMaps is reused per category
        // and cleared between sections so values don't spill into the next event.
        val mEventParams = HashMap<String, String>()
        val mEventMaps = HashMap<String, String>()
        mEventParams.put("主题", "原图")
        mEventParams.put("背景", "无")
        mEventParams.put("形状", "0")
        mEventParams.put("涂抹", "无")
        mEventParams.put("智能选区", "无")

        var mMaterialTopic = ""
        var mTopicTag = ""
        var filterApplyCount = 0
        var strokeApplyCount = 0
        var backgroundApplyCount = 0
        list.forEach { data ->
            if (data.filterId != -1L && data.filterId != -4L && data.filterId != -5L) {
                //当前分类素材有值 则上报滤镜
                mEventMaps.put("滤镜", "" + data.filterId)
                mEventMaps.put("滤镜滑竿值", "" + data.filterAlpha)

                val filterStr = data.filterId.toString()
                // Only ids longer than four digits are looked up for a topic.
                if (filterStr.length > 4) {
                    val material = mFilterFragment?.materialSelector?.findMaterialById(filterStr.toLong())
                    // A filter topic is taken only while no effect or background topic is held.
                    // Across list entries, a later effect topic replaces an earlier filter topic.
                    if (material != null && !TextUtils.isEmpty(material.topicScheme) && "CutoutEffectFragment" != mTopicTag && "CutoutBackGroundFragment" != mTopicTag) {
                        mMaterialTopic = material.topicScheme
                        mTopicTag = "CutoutFilterFragment"
                        PugLog.recordLevel1Format("IMGCutoutActivity", "mMaterialTopic:" + "CutoutFilterFragment")
                    }
                }
                EventReporter.onEvent("mh_cutfilter_apply", mEventMaps)
                filterApplyCount++
            }
            mEventMaps.clear()
            if (data.strokeId != -1L && data.strokeId != -4L && data.strokeId != -5L) {
                //当前分类素材有值 描边
                val fragment = mStrokeFragment
                if (fragment != null) {
                    val materialEntity = fragment.materialSelector.findMaterialById(data.strokeId)
                    if (materialEntity != null) {
                        val strokeEntity = materialEntity as CutoutImgMaterialEntity
                        mEventMaps.put("描边", "" + data.strokeId)

                        // A stroke without width adjustment reports 无 in place of its thickness.
                        if (!strokeEntity.isWidthAdjustEnable) {
                            mEventMaps["描边滑竿值"] = "无"
                        } else {
                            mEventMaps["描边滑竿值"] = "" + data.strokeThickness
                        }

                        // Colour is reported only when it is non-zero and the material allows
                        // colour changes.
                        if (data.strokeColor != 0 && strokeEntity.isColorAdjustEnable) {
                            mEventMaps.put("颜色", "" + ColorChoosePopWindow.formatColor(data.strokeColor))
                        } else {
                            mEventMaps.put("颜色", "无")
                        }
                        EventReporter.onEvent("mh_cutcontour_apply", mEventMaps)
                        strokeApplyCount++
                    }
                }
            }
            mEventMaps.clear()
            if (data.combineEffectId != -1L && data.combineEffectId != -4L && data.combineEffectId != -5L) {
                //当前分类素材有值 主题
                mEventParams["主题"] = data.combineEffectId.toString()
                val effectStr = data.combineEffectId.toString()
                if (effectStr.length > 4) {
                    val material: MaterialEntity?
                    if (effectStr.length > 9) {
                        material = mEffectFragment?.materialSelector?.findMaterialById(effectStr.substring(0, 9).toLong())
                    } else {
                        material = mEffectFragment?.materialSelector?.findMaterialById(effectStr.toLong())
                    }
                    // An effect topic always replaces any topic found earlier.
                    if (material != null && !TextUtils.isEmpty(material.topicScheme)) {
                        mMaterialTopic = material.topicScheme
                        PugLog.recordLevel1Format("IMGCutoutActivity", "mMaterialTopic:" + "CutoutEffectFragment")
                        mTopicTag = "CutoutEffectFragment"
                    }
                }
            }

            if (data.backgroundId != -1L && data.backgroundId != -4L && data.backgroundId != -5L) {
                //当前分类素材有值 背景
                if (data.backgroundId == -2L) {
                    mEventMaps.put("背景", "102400005")
                    mEventParams.put("背景", "自定义")
                } else if (data.backgroundId == -3L) {
                    mEventMaps.put("背景", "102400004")
                    mEventParams.put("背景", "颜色背景")
                } else {
                    mEventMaps.put("背景", "" + data.backgroundId)
                    mEventParams.put("背景", "其他")
                }
                if (data.backgroundColor != 0) {
                    mEventMaps.put("颜色", "" + ColorChoosePopWindow.formatColor(data.backgroundColor))
                }
                val backId = data.backgroundId.toString()
                if (backId.length > 4) {
                    val material = backgroundFragment?.materialSelector?.findMaterialById(backId.toLong())
                    // A background topic replaces a filter topic but never an effect topic.
                    if (material != null && !TextUtils.isEmpty(material.topicScheme) && "CutoutEffectFragment" != mTopicTag) {
                        mMaterialTopic = material.topicScheme
                        mTopicTag = "CutoutBackGroundFragment"
                        PugLog.recordLevel1Format("IMGCutoutActivity", "mMaterialTopic:" + "CutoutBackGroundFragment")
                    }
                }
                // Only the first entry with a background sends this event; later ones only raise
                // the count.
                if (backgroundApplyCount <= 0) {
                    EventReporter.onEvent("mh_cutout_backcolor", mEventMaps)
                }
                backgroundApplyCount++
            }
            mEventMaps.clear()
        }

        // With a topic, it goes to CutoutEffectHelper.topicScheme; with none, the default share
        // text resource is used instead.
        if (!TextUtils.isEmpty(mMaterialTopic)) {
            CutoutEffectHelper.topicScheme = mMaterialTopic
        } else {
            ShareTextProvider.setShareText(resources.getString(R.string.cutout_img_share_topic))
        }

        mEventParams["滤镜"] = "" + filterApplyCount
        mEventParams["描边"] = "" + strokeApplyCount
        if (mRecognizedPerson) {
            mEventParams["智能选区"] = "有"
        }
        // The 涂抹 entry stays at its default unless the smear screen was opened at least once.
        if (mSmearFragment != null) {
            mEventParams["涂抹"] = if (!mHasDrawing && !mHasSmeared) "无" else "有"
        }
        mSmearFragment?.let {
            val mCutoutRetouchMaterialIds = it.materialIds
            // The shape count and one event per shape id come from the smear fragment's material
            // ids.
            if (mCutoutRetouchMaterialIds != null && mCutoutRetouchMaterialIds.size > 0) {
                mEventParams.put("形状", "" + mCutoutRetouchMaterialIds.size)
                for (materialId in mCutoutRetouchMaterialIds) {
                    EventReporter.onEvent("mh_cutshape_apply", "形状", "" + materialId)
                    PugLog.recordLevel1Format("IMGCutoutActivity", "使用的形状:" + materialId)
                }
            }
        }

        EventReporter.onEvent("mh_cutoutyes", mEventParams)
    }

    private fun onConfirmClick() {
        // On the smear screen, confirm records the edit flags and starts the mask update. The tab
        // bar comes back when the result arrives in the maskBtimapLiveData observer.
        if (rg_bottom_tab.visibility == View.INVISIBLE) {
            //选区 点击确定按钮
            mSmearFragment?.let {
                mHasDrawing = it.hasCutoutChangeFlag()
                // canRestore is what marks smart selection as used.
                mRecognizedPerson = it.canRestore()
                if (mHasDrawing) {
                    mHasSmeared = mHasDrawing
                }
                mHasErase = it.hasMaskEdits()
                it.startMaskUpdate()
                EventReporter.onEvent("mh_cutedit_yes", "分类", if (mIsAutoMode) "自动" else "手动")
            }
            refreshEffectMultiType()
        } else {
            // On the main screen, the preview starts on a background thread while onSaveProcess
            // runs on this thread, so the two can overlap. With no effect helper, the activity
            // simply finishes.
            mEffectHelper?.let {
                BackgroundExecutor.runOnBackground {
                    openResultPreview(it.resultBitmaps)
                }
                it.onSaveProcess()
            } ?: run {
                finish()
            }
        }
    }

    fun openResultPreview(bitmaps: List<Bitmap>) {
        // Passes the activity and the result bitmaps to CutoutResultHandler.
        CutoutResultHandler().handleResult(this, bitmaps)
    }

    override fun setLifecycleListener(lifecycleListener: AndroidLifecycleListener) {
        // Requires onCreate to have created the lifecycle wrapper.
        mMtmvActivityLifecycle!!.listener = lifecycleListener
    }

    override fun getLifecycleListener(): AndroidLifecycleListener {
        return mMtmvActivityLifecycle!!.listener
    }

    private fun selectSpecifiedMaterialTab() {
        // Values 1 to 4 pick a tab; any other value selects nothing but still clears the id below.
        when (functionTypeId) {
            1 -> {//主题
                // Checking the button runs switchBottomTab synchronously, which assigns the
                // fragment field before the let below reads it.
                rbtnEffect.isChecked = true
                mEffectFragment?.let {
                    val ids = mSpecifiedMaterialIds
                    if (ids != null && ids.isNotEmpty()) {
                        // Only the first requested material id is used.
                        scrollToMaterial(it, mSpecifiedMaterialIds[0])
                    }
                }
            }
            2 -> {//滤镜
                rbtnFilter.isChecked = true
                mFilterFragment?.let {
                    val ids = mSpecifiedMaterialIds
                    if (ids != null && ids.isNotEmpty()) {
                        scrollToMaterial(it, mSpecifiedMaterialIds[0])
                    }
                }
            }
            3 -> {//背景
                rbtnBackground.isChecked = true
                backgroundFragment?.let {
                    val ids = mSpecifiedMaterialIds
                    if (ids != null && ids.isNotEmpty()) {
                        scrollToMaterial(it, mSpecifiedMaterialIds[0])
                    }
                }
            }
            4 -> {//描边
                rbtnStroke.isChecked = true
                mStrokeFragment?.let {
                    val ids = mSpecifiedMaterialIds
                    if (ids != null && ids.isNotEmpty()) {
                        scrollToMaterial(it, mSpecifiedMaterialIds[0])
                    }
                }
            }
        }
        // Cleared so the entry selection runs once. Later setMode calls then see no entry
        // function.
        functionTypeId = -1
    }

    fun scrollToMaterial(materialFragment: BaseMaterialFragment, id: Long) {
        // -1 means the material isn't in the fragment's list, and nothing is selected.
        val position = MaterialHelper.findMaterialIndex(materialFragment, id)
        PugLog.recordLevel1Format("IMGCutoutActivity", "协议转场定位的位置postion:" + position + "  id:" + id)
        if (position == -1) {
            return
        }
        // The list is scrolled first, and the view holder is looked up 100ms later so the item can
        // be laid out. If the holder is still missing, nothing happens.
        materialFragment.panelAnimator.materialRecycler.scrollToPosition(position)
        handler.postDelayed({
            val holder = materialFragment.panelAnimator.materialRecycler.findViewHolderForAdapterPosition(position)
            if (holder != null && holder.itemView != null) {
                val itemView = holder.itemView
                // Selects the material, then fires the fragment's own item click on the row view,
                // so selection follows the same path as a user tap.
                materialFragment.materialSelector.selectMaterial(materialFragment.materialSelector.findMaterialById(id))
                when (materialFragment) {
                    is CutoutEffectFragment -> {
                        materialFragment.getItemListener().onClick(itemView)
                    }
                    is CutoutFilterFragment -> {
                        materialFragment.itemListener.onClick(itemView)
                    }
                    is CutoutBackGroundFragment -> {
                        materialFragment.itemClickListener.onClick(itemView)
                    }
                    is CutoutStrokeFragment -> {
                        materialFragment.itemListener.onClick(itemView)
                    }
                }
                // Except for one fixed background id, a second pass 500ms later has
                // CutoutLiveDataHelper locate the material position again.
                if (id != 102400005L) {
                    handler.postDelayed({
                        val panelAnimator = materialFragment.panelAnimator
                        CutoutLiveDataHelper.locateMaterialPosition(materialFragment, id, panelAnimator)
                    }, 500L)
                }
            }
        }, 100L)
    }

    override fun onClick(v: View) {
        when {
            v == btn_cancel -> {//点击取消
                handleCancel()
            }
            v == btn_ok -> {//点击确定
                onConfirmClick()
            }
            v == tv_add_area -> {//点击新建区域
                PugLog.recordLevel1Format("IMGCutoutActivity", "onClick:新建区域")
                // A new area opens only when checkCopyLimit returns exactly false; with no effect
                // helper, the tap does nothing.
                if (mEffectHelper?.checkCopyLimit(true, true) == false) {
                    EventReporter.onEvent("mh_newcut_area")
                    startNewArea(false)
                }
            }
            v == tv_add_import -> {//点击导入区域
                EventReporter.onEvent("mh_cut_importbutton")
                openImportPicker()
            }
        }
    }

    /**
     * 开启相册 选择图片
     */
    fun openImportPicker() {
        // Request 2 is the one onActivityResult imports an area for.
        CameraLauncher.openAlbum(this, 0, 19, 2, null)
    }

    @SuppressLint("MissingBraces")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results without data are ignored.
        if (resultCode == RESULT_OK) {
            if (null == data) {
                return
            }
            val path: String
            // Photos taken inside the album come back as a path extra, and the !! requires that
            // extra whenever the flag is set. Picked files come back as a Uri, which is resolved
            // and checked before use.
            if (data.getBooleanExtra("key_take_photo_in_album", false)) {
                path = data.getStringExtra("key_take_photo_in_album_result_path")!!
            } else {
                path = UriPathResolver.getRealPathFromUri(this@IMGCutoutActivity, data.data)
                if (!FileChecker.isValidFile(path)) {
                    PugLog.recordLevel0Format("MainActivity", getString(R.string.img_file_path_illegal))
                    ToastUtil.showLongToast(getString(R.string.text_tip_info_invalide_file_type))
                    return
                }
            }

            // Request 1 sets a custom background and request 2 imports an area. Other request
            // codes are ignored after the path checks.
            when (requestCode) {
                1 -> {//选择背景
                    hideCutoutDetectTag()
                    // Selects position 1 in the background list and records it as the selected
                    // index before the custom path is applied.
                    backgroundFragment?.materialSelector?.selectMaterialAt(1, true, true)
                    backgroundFragment?.selectedIndex = 1
                    mEffectHelper?.applyCustomBgPath(path)
                }
                2 -> {//导入区域
                    scaledBitmap?.let { sb ->
                        showSmearFragment(null, BitmapUtils.loadBitmap(path, sb.width, sb.height), AddType.IMPORT, mIsAutoMode)
                        // The file path is stored as the mask tag; the smear result returns it in
                        // text, and the IMPORT branch of the result observer requires it.
                        mSmearFragment?.maskTag = path
                    }
                }
            }
        }
    }

    override fun createProcedure(): ImageProcessProcedure {
        return ImageProcessProcedure("抠图", FileConstants.CUTOUT_PATH, 128, 10, false)
    }

    // Returning true lets the base activity close this screen when the app goes to the background,
    // as the comment below states.
    override fun isAutoCloseActivity(): Boolean {
        //当应用回到后台时自动关闭页面
        return true
    }

    override fun onBackPressed() {
        // Back acts the same as the cancel button.
        handleCancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaves before any view or LiveData setup when the cached picture is missing or invalid.
        if (!BitmapUtil.isValid(ScreenConfig.cachedInstance as? Bitmap)) {
            finish()
            return
        }
        // Clears shared static share text and topic, which reportMaterialUsage may have set during
        // an earlier session.
        ShareTextProvider.setShareText("")
        CutoutEffectHelper.topicScheme = ""
        val viewModel = ViewModelProviders.of(this).get(CutoutViewModel::class.java)
        //接收 Color 滑竿数据
        meterialColorData = viewModel.meterialColorData
        maskBtimapLiveData = viewModel.maskBtimapLiveData
        multiMeterialSelectData = viewModel.multiMeterialSelectData

        setContentView(R.layout.meitu_cutout__activity)
        MTMVConfig.setAssetManager(assets)
        // The MTMV lifecycle wrapper must exist before the lifecycle-listener accessors are used.
        mMtmvActivityLifecycle = MTMVActivityLifecycle(this@IMGCutoutActivity)
        this@IMGCutoutActivity.lifecycle.addObserver(mMtmvActivityLifecycle!!)
        initView()
        initListeners()

        // Each check fires the tab listener, so these four switches create all four fragments in
        // turn and end on the effect tab. They also take the tab counter to 4, which makes later
        // switches report mh_maintab_click.
        rbtnStroke.isChecked = true //描边
        rbtnBackground.isChecked = true //背景
        rbtnFilter.isChecked = true //滤镜
        rbtnEffect.isChecked = true //主题

        //检测是否进行提示云端处理
        checkZaldeMexPrompt()

        observeMultiMaterial()

        //选区结果回调
        maskBtimapLiveData.observe(this@IMGCutoutActivity, Observer<VelnedorBean> { smearFragmentEntity ->
            mSmearFragment?.let { smearData ->
                //隐藏智能选区
                val ft = supportFragmentManager?.beginTransaction()
                ft?.hide(smearData)
                ft?.commitAllowingStateLoss()

                smearFragmentEntity.text
                mBitmap = smearFragmentEntity.bitmap
                when (smearFragmentEntity.addType) {
                    AddType.ADD -> {
                        mEffectHelper?.addMaskPhoto(smearFragmentEntity.bitmap)
                    }
                    AddType.UPDATA -> {
                        mEffectHelper?.resetMaskPhoto(smearFragmentEntity.bitmap)
                    }
                    AddType.IMPORT -> {
                        // An import without a path in text is dropped. With a path, the progress
                        // dialog shows before the custom mask is added.
                        smearFragmentEntity.text?.let { pathString ->
                            onMaskStateChanged()
                            mEffectHelper?.addCustomMaskPhoto(pathString, smearFragmentEntity.bitmap)
                        }
                    }
                    AddType.DELETE -> {
                        mEffectHelper?.deleteLayer()
                    }
                    else -> {
                    }
                }
            }
            // The tab bar and the shown flag are restored even when no smear fragment exists.
            rg_bottom_tab.visibility = View.VISIBLE
            mIsSmearFragmentShown = false
        })

        // For unfinished actions of types 2, 3 and 4, the multi-effect panel is hidden.
        ViewModelProviders.of(this).get(CutoutViewModel::class.java).cutoutActionLiveData.observe(this, Observer<CutoutAction> { action ->
            if (!action.isFinished) {
                when (action.actionType) {
                    2 -> showMultiTypeFragment(false, null)
                    3 -> showMultiTypeFragment(false, null)
                    4 -> showMultiTypeFragment(false, null)
                }
            }
        })
    }

    private fun observeMultiMaterial() {
        multiMeterialSelectData.observe(this@IMGCutoutActivity, Observer<CutoutMaterialBean> { bean ->
            val mInnerEntity = bean.cutoutMaterial
            // The current position must be valid in both mInnerEffectDirs and mInnerConfigPath,
            // and the directory entry must parse as a Long.
            val curInnerMaterialPosition = mInnerEntity.curInnerMaterialPosition
            PugLog.recordLevel1Format("IMGCutoutActivity", "dealMultiMaterial:当前多效果素材执行第" + curInnerMaterialPosition + "个效果")
            val mInnerEffectDirs = mInnerEntity.mInnerEffectDirs
            PugLog.recordLevel1Format("IMGCutoutActivity", "dealMultiMaterial:当前素材子列表有几个素材" + mInnerEffectDirs.size)
            val mInnerConfigPath = mInnerEntity.mInnerConfigPath
            mEffectHelper?.applyCombination(mInnerEffectDirs[curInnerMaterialPosition].toLong(), mInnerConfigPath[curInnerMaterialPosition])
        })
    }

    fun showMultiTypeFragment(isShow: Boolean, cutoutEntity: CutoutImgMaterialEntity?) {
        // The first call adds the panel to fl_multi_type and links it to multiMeterialSelectData.
        val ft = supportFragmentManager.beginTransaction()
        if (mMultiTypeFragment == null) {
            mMultiTypeFragment = EffectMultiTypeFragment.createFragment()
            mMultiTypeFragment?.let {
                ft.replace(R.id.fl_multi_type, it)
                it.setMultiLiveData(multiMeterialSelectData)
            }
        }

        mMultiTypeFragment?.let {
            if (isShow) {
                cutoutEntity?.let { entity ->
                    it.setData(entity)
                }
                // While the smear fragment is visible, the method returns without committing, so
                // the panel is left as it was. With no smear fragment, it goes on to show the
                // panel.
                if (mSmearFragment?.isHidden == false) return
                ft.show(it)
            } else {
                ft.hide(it)
            }
        }

        ft.commitAllowingStateLoss()
    }

    fun refreshEffectMultiType() {
        // Only acts while the effect tab is checked. It marks the selected entity as undoAction
        // and reopens the panel for a multi-effect material.
        if (rbtnEffect.isChecked) {
            mEffectFragment?.getSelectedEntity()?.let {
                it.undoAction = true
                if (it.isMultiEffectMaterial) {
                    showMultiTypeFragment(true, it)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears static state, releases detection and drops pending scroll callbacks so none run
        // on a destroyed activity.
        DistinguishHelper.traceId = ""
        mDetectHelper?.release()
        handler.removeCallbacksAndMessages(null)
        mEffectHelper?.clearDelegate()
    }

    // Only the persistable overload is given an empty body; the single-argument
    // onSaveInstanceState is left as inherited.
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    }

    @MainThread
    override fun onMaskStateChanged() {
        // Checks the activity state before showing the dialog.
        ActivityUtils.checkActivityState(this)
        mMtProgressDialog.showNow()
    }

    @MainThread
    override fun onDownloadStart() {
        ActivityUtils.checkActivityState(this)
        // Dismisses the progress dialog that loadDisplayBitmap and the controller's save open.
        mMtProgressDialog.dismissDialog()
    }

    override fun onDetectFinished() {
        // Runs only with a scaled picture. It builds the video helper first because the effect
        // helper below needs it.
        scaledBitmap?.let { bmp ->
            val videoHelper = CutoutVideoHelper(bmp, video_container, this, mVideoListener)
            mVideoHelper = videoHelper
            lifecycle.addObserver(videoHelper)
            val cutoutController = object : CutoutController {
                override fun reset() {
                    // Resumes the MTMV lifecycle wrapper when it reports that it isn't resumed.
                    if (mMtmvActivityLifecycle?.isResumed == false) {
                        mMtmvActivityLifecycle?.onResume()
                    }
                }

                override fun show() {
                    view_add_area.updateBackgrounds()
                }

                override fun hide() {
                    hideCutoutDetectTag()
                }

                override fun findMaterialById(id: Long): CutoutImgMaterialEntity? {
                    // Casts the activity lookup's result to CutoutImgMaterialEntity; null passes
                    // through.
                    return this@IMGCutoutActivity.findMaterialById(id) as CutoutImgMaterialEntity?
                }

                override fun clearSelection() {
                    // Removes the still preview set in initView from the cutout container.
                    cutout_container.removeView(img_photo)
                }

                override fun setMode(mode: Int) {
                    // Dismisses the progress dialog first. For an entry function, modes 1 and 3
                    // select the requested tab and any other mode opens a new area. Only the tab
                    // path clears functionTypeId.
                    onDownloadStart()
                    //处理从功能入口进入的选中状态
                    if (functionTypeId > 0) {
                        if (mode != 1 && mode != 3) {
                            onClick(tv_add_area)
                        } else {
                            selectSpecifiedMaterialTab()
                        }
                    }
                }

                override fun release() {
                    // Dismissal is done on the main thread, by direct call or by posting.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        onDownloadStart()
                    } else {
                        BackgroundExecutor.runOnMainThread {
                            onDownloadStart()
                        }
                    }
                }

                override fun save() {
                    // Off the main thread, save posts itself to the main thread, where it then
                    // shows the progress dialog.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        onMaskStateChanged()
                    } else {
                        BackgroundExecutor.runOnMainThread {
                            save()
                        }
                    }
                }

                override fun getBitmap(): Bitmap? {
                    // Returns the unscaled picture, not the scaled one the helpers edit.
                    return mOriginalBitmap
                }
            }
            // The entry function is read only here, after detection. The last argument to
            // CutoutEffectHelper is true when no entry function was given.
            functionTypeId = intent.getIntExtra("extra_function_on_type_id", -1)
            // Both !! hold here: mVideoHelper was just assigned, and mDetectHelper was set before
            // detection was dispatched.
            val effectHelper = CutoutEffectHelper(bmp, mVideoHelper!!, mDetectHelper!!,
                    this, processProcedure, cutoutViewModel, video_container, cutoutController, functionTypeId <= 0)
            mEffectHelper = effectHelper
            view_add_area.setCutoutEffectHelper(effectHelper)
            // The helper is handed to the add-area view before its video callback is registered.
            effectHelper.registerVideoCallback()
        }
    }
}
