/*
 * Hosts the smearing step of sticker creation: it picks a theme and source tag from the launch
 * extras, loads the chosen image scaled to fit the screen, and shows a SmearFragment wired to the
 * ViewModel's maskBtimapLiveData. Pressing OK shows a progress dialog and asks the fragment for a
 * mask update; a VelnedorBean delivered through that LiveData opens StickerMaterialEditActivity
 * with request code 1234 and dismisses the dialog. An OK result from that screen is passed back to
 * this activity's caller, while cancel and back finish without setting a result. Local cutout
 * detection runs on BackgroundExecutor through one lazily created CutoutDetectHelper.
 */
package com.renvozo.meitupic.modularembellish

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.view.View
import android.widget.ImageView
import androidx.annotation.MainThread
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModelProviders
import app.async.BackgroundExecutor
import app.launch.TipsLauncher
import com.renvozo.analyticswrapper.EventReporter
import com.renvozo.core.processor.ImageSegment
import com.renvozo.core.types.NativeBitmap
import com.renvozo.library.uxkit.widget.MtprogressDialog
import com.renvozo.meitup.SmearFragment
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity
import com.renvozo.meitupic.modularembellish.beans.VelnedorBean
import com.renvozo.meitupic.modularembellish.commen.DistinguishHelper
import com.renvozo.meitupic.modularembellish.enms.AddType
import com.renvozo.meitupic.modularembellish.widget.CutoutImgView
import com.renvozo.pug.core.PugLog
import com.renvozo.util.ActivityUtils
import notch.ActivityCallbacks
import ui.BitmapUtils
import display.DensityUtils

class SmearActivity : AbsWebviewH5Activity(), View.OnClickListener,
        ActivityCallbacks, CutoutDetectHelper.Callback {
    companion object Launcher {
        private const val IMAGE_PATH_EXTRA = "EXTRA_IMAGE_PATH"
        private const val TARGET_EXTRA = "extra_target"

        fun getImagePathKey(): String {
            return IMAGE_PATH_EXTRA
        }

        /**
         * The extras must use the same keys onCreate reads, including the literal is_from_picker.
         */
        fun start(context: Activity, imagePath: String, target: Int, isFromPicker: Boolean, requestCode: Int) {
            context.startActivityForResult(Intent(context, SmearActivity::class.java).apply {
                putExtra(getImagePathKey(), imagePath)
                putExtra(TARGET_EXTRA, target)
                putExtra("is_from_picker", isFromPicker)
            }, requestCode)
        }
    }

    private var cutoutDetectHelper: CutoutDetectHelper? = null
    private var smearFragment: SmearFragment? = null
    private var isFragmentAdded = false
    private var hasEdits = false
    private var hasSelection = false
    private var hasRevision = false
    private var hasPrevEdits = false
    private var isInitialAdd = false
    private var maskBitmap: Bitmap? = null
    private var extraTarget = 0
    /**
     * Must be assigned in onCreate before showSmearFragment hands it to the fragment; values
     * arriving on it drive handleMaskReady.
     */
    lateinit var maskBtimapLiveData: MediatorLiveData<VelnedorBean>
    private var materialId = 11L
    var viewCache: MutableMap<Int, View?> = mutableMapOf()
        private set
    private var sourceBitmap: Bitmap? = null

    private val handler = Handler()
    /**
     * Created on first use; runTask is empty, so the dialog only marks the time between
     * onMaskStateChanged and onDownloadStart.
     */
    val mMtProgressDialog: MtprogressDialog by lazy {
        object : MtprogressDialog(this@SmearActivity, false) {
            override fun runTask() {}
        }
    }

    private var isFromPicker: Boolean = false

    private fun exit() {
        finish()
    }


    /**
     * Runs on a BackgroundExecutor thread after the fragment already holds this ImageSegment, so the
     * segment is filled in after it was handed over.
     */
    private fun applyImageSegment(imageSegment: ImageSegment, originalBitmap: Bitmap, smearFragment: SmearFragment) {
        imageSegment.setImage(NativeBitmap.createBitmap(originalBitmap),
                null, null,
                originalBitmap.width,
                originalBitmap.height,
                40,
                2,
                DensityUtils.dpToPxInt(9f),
                true,
                true)
        // Passes the now-filled segment to the fragment a second time, still on the background
        // thread.
        smearFragment.setImageSegment2(imageSegment)
    }

    /**
     * Runs before super.onCreate so the theme is in place when views inflate; a target outside 0
     * to 3 keeps materialId 11 and the default theme.
     */
    private fun applyTargetTheme() {
        extraTarget = intent.getIntExtra(TARGET_EXTRA, 0)
        when (extraTarget) {
            0 -> {
                materialId = 11L
                setTheme(R.style.beauty_velnedor_theme_customize_sticker)
            }
            1 -> {
                materialId = 19L
                setTheme(R.style.video_edit_theme_customize_sticker)
            }
            2 -> {
                materialId = 15L
                setTheme(R.style.beauty_velnedor_theme_customize_sticker)
            }
            3 -> {
                materialId = 526L
                setTheme(R.style.beauty_velnedor_theme_customize_sticker)
            }
        }
    }

    /**
     * The dialog is shown first, the redo and restore flags are read before startMaskUpdate, and
     * hasPrevEdits stays true once any submit found redo history.
     */
    private fun submitSticker() {
        smearFragment?.let {
            onMaskStateChanged()
            hasEdits = it.canRedo()
            hasRevision = it.canRestore()
            if (hasEdits) {
                hasPrevEdits = true
            }
            hasSelection = it.hasMaskEdits()
            it.startMaskUpdate()
            EventReporter.onEvent("mh_stickerdefinednext", "来源", getSourceTag())
        }
    }

    private fun getSourceTag(): String {
        // Target 1 is checked before isFromPicker, so a picker launch for video still reports the
        // video source.
        return when {
            extraTarget == 1 -> "视频美化"
            isFromPicker -> "相机"
            else -> "美化"
        }
    }

    private fun loadSourceBitmap() {
        // The bounding area is the full screen width by the screen height minus 48dp.
        val topMargin = DensityUtils.getScreenHeight() - DensityUtils.dpToPx(48f)
        val leftMargin = DensityUtils.getScreenWidth()
        val options = BitmapFactory.Options().apply {
            // Reads only the image size without decoding pixels, so outWidth and outHeight feed
            // the scale calculation.
            inJustDecodeBounds = true
            inSampleSize = 1
        }
        BitmapFactory.decodeFile(intent.getStringExtra(getImagePathKey()), options)
        var inputWidth = options.outWidth
        var inputHeight = options.outHeight
        //计算需要缩放的比例
        val optimalScale = calculateScale(leftMargin, topMargin, inputWidth, inputHeight)
        // Only downscales. Example: a 4000x3000 image in a 1080x2000 area has ratio 1.33 above
        // 0.54, so the scale is 4000/1080, about 3.7, giving about 1080x810; a smaller image keeps
        // its size.
        if (optimalScale > 1.0f) {
            inputWidth = (inputWidth / optimalScale).toInt()
            inputHeight = (inputHeight / optimalScale).toInt()
        }
        PugLog.recordLevel1Format("SmearActivity", "optimalScale:$optimalScale")
        sourceBitmap = BitmapUtils.loadBitmap(intent.getStringExtra(getImagePathKey()), inputWidth, inputHeight)
        PugLog.recordLevel1Format("SmearActivity", "width:$inputWidth height:$inputHeight")
        EventReporter.onEvent("mh_stickerchoosepic", "来源", getSourceTag())
    }

    private fun cancelEdit() {
        EventReporter.onEvent("mh_stickerdefinedclose", "来源", getSourceTag())
        // No result is set here, so the caller receives RESULT_CANCELED.
        exit()
    }

    private fun handleMaskReady(activity: SmearActivity, velnedorBean: VelnedorBean) {
        activity.smearFragment?.let {
            processCutoutMask(activity, velnedorBean, it)
        }
        // Cleared even when there is no fragment to process the bean.
        activity.isFragmentAdded = false
    }

    private fun processCutoutMask(activity: SmearActivity, velnedorBean: VelnedorBean, smearFragment: SmearFragment) {
        velnedorBean.text
        activity.maskBitmap = velnedorBean.bitmap
        // When this is null no edit screen opens, yet onDownloadStart still dismisses the dialog.
        val widthAndHeight = velnedorBean.textArray
        // Brush, eraser and auto selection report unused, used at default size, or used with a
        // changed size; shape reports only whether it was used; modeUsed and modeStrokeChanged are
        // indexed by DRAWING_MODE ordinal.
        val map = HashMap<String, String>(6).apply {
            put("画笔", if (smearFragment.modeUsed.get(CutoutImgView.DRAWING_MODE.BRUSH.ordinal)) {
                if (smearFragment.modeStrokeChanged.get(CutoutImgView.DRAWING_MODE.BRUSH.ordinal)) "调整尺寸" else "未调整尺寸"
            } else "无")
            put("橡皮擦", if (smearFragment.modeUsed.get(CutoutImgView.DRAWING_MODE.ERASER.ordinal)) {
                if (smearFragment.modeStrokeChanged.get(CutoutImgView.DRAWING_MODE.ERASER.ordinal)) "调整尺寸" else "未调整尺寸"
            } else "无")
            put("形状", if (smearFragment.modeUsed.get(CutoutImgView.DRAWING_MODE.SHAPE.ordinal)) "有" else "无")
            put("智能选区", if (smearFragment.modeUsed.get(CutoutImgView.DRAWING_MODE.AUTO.ordinal)) {
                if (smearFragment.modeStrokeChanged.get(CutoutImgView.DRAWING_MODE.AUTO.ordinal)) "调整尺寸" else "未调整尺寸"
            } else "无")
            put("来源", activity.getSourceTag())
        }
        widthAndHeight?.let {
            // Request code 1234 is the one onActivityResult forwards to this activity's caller on
            // RESULT_OK.
            StickerMaterialEditActivity.startStickerEdit(activity, it[2], it[0], it[1], activity.extraTarget,
                    activity.isFromPicker, map, 1234)
        }
        activity.onDownloadStart()
    }

    private fun runLocalDetect(activity: SmearActivity, inputBitmap: Bitmap, listener: CutoutDetectHelper.DetectListener) {
        // The helper is built once, from the first bitmap, with its fill cache cleared; later
        // calls reuse it and pass only the new bitmap to detectWithType.
        if (activity.cutoutDetectHelper == null) {
            activity.cutoutDetectHelper = CutoutDetectHelper(inputBitmap, activity, activity).apply {
                clearFillCache()
            }
        }
        activity.cutoutDetectHelper?.detectWithType(inputBitmap, listener, CutoutDetectHelper.DETECT_TYPE.LOCAL_DETECT)
    }

    /**
     * 绑定事件监听器
     */
    private fun bindClickListeners() {
        (findViewCached(R.id.btn_ok) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.btn_cancel) as ImageView).setOnClickListener(this)
        (findViewCached(R.id.cutout_btn_help) as ImageView).setOnClickListener(this)
    }

    override fun onDetectCancelled() {
        finish()
    }

    /**
     * Can run more than once: an existing fragment, including one restored under the same tag, is
     * reused, and the LiveData is wired only when the field is first filled. A fresh ImageSegment
     * is handed over empty and filled on a background thread.
     */
    fun showSmearFragment(maskBitmap: Bitmap?, sourceBitmap: Bitmap?, addMode: AddType, isInitialSmear: Boolean) {
        val imageSegment = ImageSegment()
        isInitialAdd = isInitialSmear
        val fm = supportFragmentManager
        if (fm != null) {
            val transaction = fm.beginTransaction()
            if (transaction != null) {
                if (smearFragment == null) {
                    smearFragment = fm.findFragmentByTag("SmearFragment") as? SmearFragment
                            ?: SmearFragment.newInstance(true, extraTarget, isFromPicker)
                    // Adding a fragment that is already attached would throw, so a restored one is
                    // only shown.
                    if (!smearFragment!!.isAdded) transaction.add(R.id.fl_add_area_content, smearFragment!!, "SmearFragment")
                    this.smearFragment?.setResultLiveData(maskBtimapLiveData)
                }
                smearFragment?.let {
                    it.setImageSegment2(imageSegment)
                    transaction.show(it)
                    if (sourceBitmap != null) {
                        BackgroundExecutor.execute {
                            applyImageSegment(imageSegment, sourceBitmap, it)
                        }
                        it.setOriginalBitmapFromSmear(sourceBitmap, this, addMode)
                        // When the fragment's layout is not ready yet, the cutout bitmap is not
                        // set here.
                        if (it.isLayoutReady()) {
                            it.setCutoutBitmap(sourceBitmap, true)
                            it.resetCutout(false)
                        }
                    }
                    it.setMaskBitmap(maskBitmap)
                    it.setPersonNotRecognized(isInitialSmear)
                }
                // Commits even after state has been saved, accepting that the change may be lost
                // on recreation.
                transaction.commitAllowingStateLoss()
                isFragmentAdded = true
            }
        }
    }

    @MainThread
    override fun onMaskStateChanged() {
        ActivityUtils.checkActivity(this)
        mMtProgressDialog.showNow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTargetTheme()
        super.onCreate(savedInstanceState)
        extraTarget = intent.getIntExtra(TARGET_EXTRA, 0)
        isFromPicker = intent.getBooleanExtra("is_from_picker", false)
        loadSourceBitmap()
        val viewModel = ViewModelProviders.of(this).get(CutoutViewModel::class.java)
        maskBtimapLiveData = viewModel.maskBtimapLiveData
        // The layout must exist before bindClickListeners looks up the buttons and before the
        // fragment goes into fl_add_area_content.
        setContentView(R.layout.meitu_smear__activity)
        bindClickListeners()
        showSmearFragment(null, sourceBitmap, AddType.IMPORT, isInitialAdd)
        //监听贴纸处理完成并接受数据
        var skipStoredMask = maskBtimapLiveData.value != null
        maskBtimapLiveData.observe(this) { velnedorBean ->
            if (!skipStoredMask) handleMaskReady(this@SmearActivity, velnedorBean)
            skipStoredMask = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK from the edit screen is forwarded to this activity's caller; other results
        // from it keep the user here, and any other request code finishes this activity.
        when (requestCode) {
            1234 -> {
                if (resultCode == Activity.RESULT_OK) {
                    setResult(resultCode, data)
                    exit()
                }
            }
            else -> exit()
        }
    }

    override fun isAutoCloseActivity(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Resets the shared trace id, frees the detection helper and drops pending handler
        // callbacks.
        DistinguishHelper.traceId = ""
        cutoutDetectHelper?.release()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        // Replaces default back handling so the close event is reported.
        cancelEdit()
    }

    @MainThread
    fun detectLocal(inputBitmap: Bitmap, listener: CutoutDetectHelper.DetectListener) {
        BackgroundExecutor.execute {
            runLocalDetect(this@SmearActivity, inputBitmap, listener)
        }
    }

    override fun onDetectFinished() {

    }

    @MainThread
    override fun onDownloadStart() {
        ActivityUtils.checkActivity(this)
        mMtProgressDialog.dismissDialog()
    }

    @SuppressLint("MissingBraces")
    private fun calculateScale(viewWidth: Int, viewHeight: Int, imageWidth: Int, imageHeight: Int): Float {
        val viewScale = viewWidth.toFloat() / viewHeight
        val imageScale = imageWidth.toFloat() / imageHeight
        // Gives the factor by which the image exceeds the area along its limiting side: a
        // relatively wider image is limited by width, otherwise by height; values at or below 1
        // mean it already fits.
        return if (viewScale < imageScale) {
            imageWidth.toFloat() / viewWidth
        } else {
            imageHeight.toFloat() / viewHeight
        }
    }

    override fun onMaskCleared() {

    }

    override fun onClick(v: View) {
        // Matches the clicked view by equality against the cached lookups; an unmatched view does
        // nothing.
        when (v) {
            findViewCached(R.id.btn_cancel) as ImageView? -> {
                cancelEdit()
            }
            findViewCached(R.id.btn_ok) as ImageView? -> {
                submitSticker()
            }
            findViewCached(R.id.cutout_btn_help) as ImageView? -> {
                TipsLauncher.openTipsActivity(this, 1502, R.string.edit_beauty_tips_title)
                EventReporter.onEvent("mh_stickerdefinedhelp", "来源", getSourceTag())
            }
            else -> {

            }
        }
    }

    fun findViewCached(resId: Int): View? {
        var result = viewCache[resId]
        // Only found views are cached, so a missing id is looked up again on every call.
        if (result == null) {
            result = findViewById<View?>(resId)?.also {
                viewCache[resId] = it
            }
        }
        return result
    }
}
