/*
 * Shows the current user's profile header over a background image that the user pans and pinches
 * to choose a 3:2 region, then writes a 720x480 crop and returns its path to the caller. onCreate
 * reads the source and save paths from the intent, fills the header, and starts LoadImageTask,
 * which writes a sampled JPEG copy of the source to compressedPath off the main thread. When the
 * task succeeds, setupCropImage decodes that copy again at the crop view's size and hands it to
 * CropImageView. Touches reach CropImageView through onTouchEvent, which uses touchMode to tell
 * drag from zoom and hides the header until a delayed fade-in. Confirm writes the crop and returns
 * both paths, and cancel returns RESULT_CANCELED.
 */
package com.renvozo.mtcommunity.usermain

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.exifinterface.media.ExifInterface

import com.renvozo.library.account.city.util.AccountSdkPlace
import com.renvozo.library.account.city.util.PlaceUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.login.CropImageView
import com.renvozo.mtcommunity.common.base.CommonCommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.util.ImageThumbnailUtils

import app.async.BackgroundExecutor
import app.ads.download.UserDisplayHelper
import constants.FileConstants
import logging.Logger2
import notch.NotchUtil
import app.media.DirUtils
import toast.ToastUtil
import ui.BitmapUtils
import app.window.StatusBarUtils2

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class UserMainCropBgActivity : CommonCommunityBaseActivity() {
    /**
     * Holds MODE_DRAG, MODE_ZOOM or 0. It is set on the first and second pointer down and read on
     * move and up, and it is reset to 0 only when a zoom ends.
     */
    private var touchMode = 0

    /**
     * Together with cropHeight, this gives a 3:2 output, the same ratio as the header area sized
     * in setupCropImage and the 3_2 overlay drawables.
     */
    private val cropWidth = 720

    private val cropHeight = 480

    private var headerImage: ImageView? = null

    private var nameView: TextView? = null

    private var idView: TextView? = null

    private var locationView: TextView? = null

    private var constellationView: TextView? = null

    private var identityView: TextView? = null

    private var cropImageView: CropImageView? = null

    /**
     * 原始图片的路径
     */
    private var originalPath: String? = null

    /**
     * 剪切后图片的路径
     */
    private var savePath: String? = null

    /**
     * 压缩后的原始图片的路径
     */
    private val compressedPath = FileConstants.DIR_PATH.toString() + "/compressed.jpg"
    /**
     * Created in onCreate and used only to post or remove fadeRunnable from onTouchEvent.
     */
    private var handler: Handler? = null
    private var headerLayout: FrameLayout? = null
    /**
     * Holds the latest header fade-in, so a new touch can cancel it and keep the header hidden.
     */
    private var alphaAnimator: ObjectAnimator? = null
    /**
     * Fills the profile header from the current user. If there is no user bean, the header views
     * keep their layout defaults, while both button listeners are still set.
     */
    private fun bindViews() {
        val confirmButton = findViewById<ImageButton>(R.id.btn_toolbar_right_navi)
        headerImage = findViewById(R.id.civ_user_main_header)
        nameView = findViewById(R.id.tv_user_main_name)
        idView = findViewById(R.id.tv_id)
        locationView = findViewById(R.id.tv_location)
        constellationView = findViewById(R.id.tv_constellation)
        identityView = findViewById(R.id.tv_identity_desc)
        headerLayout = findViewById(com.renvozo.framework.R.id.rl_header)
        val userBean = AccountLoginHelper.getCurrentUserBean()
        if (null != userBean) {
            val avatarUrl = userBean.getAvatar_url()
            // Requests an 80-size thumbnail of the avatar URL rather than the full image.
            val avatarThumbUrl = ImageThumbnailUtils.getThumbnailUrl(avatarUrl, 80)
            UserDisplayHelper.loadAvatar(headerImage!!, avatarThumbUrl, userBean.getIdentity_type(), 1)
            val nickname = userBean.getScreen_name()
            UserDisplayHelper.setNicknameWithIcon(nameView!!, nickname, userBean.getGender())
            // A uid of 0 hides the id line instead of formatting it.
            if (userBean.getUid() == 0L) {
                idView!!.setVisibility(View.GONE)
            } else {
                idView!!.setVisibility(View.VISIBLE)
                val idFormat = getString(R.string.community_mt_id_format)
                val id = String.format(idFormat, userBean.getUid().toString())
                idView!!.setText(id)
            }

            // 更新地区
            BackgroundExecutor.execute(Runnable { resolveLocation(userBean) })
            // 更新个人说明
            val constellation = userBean.getConstellation()
            if (TextUtils.isEmpty(constellation)) {
                constellationView!!.setVisibility(View.GONE)
            } else {
                constellationView!!.setText(constellation)
                constellationView!!.setVisibility(View.VISIBLE)
            }
            // An identity_type of 0 hides the identity line, and any other value shows
            // identity_desc in the format string.
            if (userBean.getIdentity_type() == 0) {
                identityView!!.setVisibility(View.GONE)
            } else {
                identityView!!.setVisibility(View.VISIBLE)
                val identityFormat = getString(R.string.community__user_main_identity)
                val identityDesc = String.format(identityFormat, userBean.getIdentity_desc().toString())
                identityView!!.setText(identityDesc)
            }
        }
        confirmButton.setOnClickListener { onConfirmClick(it) }
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onCancelClick(it) }
    }

    /**
     * Runs on the background thread, and only the view update goes to the UI thread through
     * securelyRunOnUiThread.
     */
    private fun resolveLocation(userBean: UserBean) {
        val place = formatPlaceName(userBean.getCountry_id(), userBean.getProvince_id(), userBean.getCity_id())
        securelyRunOnUiThread(Runnable { showLocation(place) })
    }

    /**
     * A null or empty place hides the location view.
     */
    private fun showLocation(place: String?) {
        if (TextUtils.isEmpty(place)) {
            locationView!!.setVisibility(View.GONE)
        } else {
            locationView!!.setText(place)
            locationView!!.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Any exception, including a cropImageView that is still null because the image has not
     * loaded, ends with a toast and RESULT_CANCELED, and both outcomes finish the activity.
     */
    private fun onConfirmClick(v: View) {
        try {
            val bitmap = cropImageView!!.getCroppedBitmap(cropWidth, cropHeight)
            // saveCroppedBitmap signals failure with null, which is turned into an exception so
            // the catch block handles it.
            val savePath = saveCroppedBitmap(bitmap)
                ?: throw IOException("Cropped image could not be written")
            val result = Intent()
            result.putExtra(SAVE_PATH_KEY, savePath)
            // Also returns the sampled source copy, so the caller receives both files.
            result.putExtra(COMPRESSED_PATH_KEY, compressedPath)
            setResult(RESULT_OK, result)
            finish()
        } catch (e: Exception) {
            ToastUtil.showResToast(R.string.error_crop_avatar)
            setResult(RESULT_CANCELED, Intent())
            finish()
            Logger2.logError(e)
        }
    }

    private fun onCancelClick(v: View) {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Returns null when the place cannot be loaded. The text is split on single spaces, so "A  B
     * C" gives [A, "", B, "", C], and dropLastWhile removes only trailing empties.
     */
    private fun formatPlaceName(countryId: Int, provinceId: Int, cityId: Int): String? {
        val place = AccountSdkPlace(countryId, provinceId, cityId)
        if (!PlaceUtils.loadPlace(BaseApplication.getApplication(), place)) {
            return null
        }
        var textTwoSpace = place.getTextTwoSpace()
        val placeNames = textTwoSpace.split(" ".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        val country = placeNames[0]
        if (TextUtils.isEmpty(country)) return textTwoSpace
        // For country 100000, substring drops the country name and the single character after it.
        // For the three listed province ids, replaceFirst removes the first two-space gap instead,
        // so "A  B" becomes "AB".
        if (place.country.id == 100000) {
            val removeLength = country.length
            // A text shorter than the country name plus one throws StringIndexOutOfBounds, and
            // textTwoSpace is then returned unchanged.
            try { //港澳台
                val province: AccountSdkPlace.Province? = place.province
                if (province != null) {
                    val id: Int = province.id
                    if (id == 710000 || id == 820000 || id == 810000) {
                        textTwoSpace = textTwoSpace.replaceFirst("  ".toRegex(), "")
                    } else {
                        textTwoSpace =
                            textTwoSpace.substring(removeLength + 1) //去掉国家，留下省市
                    }
                } else {
                    textTwoSpace =
                        textTwoSpace.substring(removeLength + 1) //去掉国家，留下省市
                }
            } catch (e: java.lang.StringIndexOutOfBoundsException) {
                //do nothing
            }
        } else {
            //检测当前国家返回的结果有多个
            if (placeNames.size == 1) {
                // Only one name was found, so the country alone is shown.
                return country
            } else {
                // Other countries keep the first and last names, so [A, "", B, "", C] becomes "A
                // C".
                textTwoSpace =
                    country + "  " + placeNames[placeNames.size - 1] //取最后一个
            }
        }
        return textTwoSpace
    }

    /**
     * Holds the activity through a WeakReference, so a finished activity is not kept alive by the
     * task, and each callback returns early once it is gone.
     */
    private class LoadImageTask(cropImageActivity: UserMainCropBgActivity) :
        AsyncTask<String?, Int?, Boolean?>() {
        private val activityRef: WeakReference<UserMainCropBgActivity?>

        /**
         * 原始图片的路径
         */
        private var sourcePath: String? = ""
        /**
         * Returns false when the activity is gone or the sampled decode is not usable. Otherwise
         * it returns whether the JPEG was written to compressedPath.
         */
        public override fun doInBackground(vararg strings: String?): Boolean {
            val activity: UserMainCropBgActivity? =
                activityRef.get() ?: return false
            // Only the first argument is used, which is the original path passed from onCreate.
            sourcePath = strings[0]
            //先进行抽样解码
            val bitmap = BitmapUtils.decodeSampled(sourcePath, 960, 960)
            if (BitmapUtils.isAvailable(bitmap)) {
                // The directory must exist before saveBitmap writes compressed.jpg into it.
                DirUtils.ensureDir(FileConstants.DIR_PATH)
                return BitmapUtils.saveBitmap(
                    bitmap,
                    activity!!.compressedPath,
                    Bitmap.CompressFormat.JPEG
                )
            }
            return false
        }

        /**
         * Runs on the main thread. The progress is hidden before either branch, and a failure to
         * hide it is only logged, so the image setup still runs.
         */
        public override fun onPostExecute(result: Boolean?) {
            val activity: UserMainCropBgActivity? =
                activityRef.get() ?: return
            try {
                activity!!.hideProgress()
            } catch (e: Exception) {
                Logger2.logError(e)
            }
            if (result!!) {
                activity!!.setupCropImage(activity.compressedPath)
            } else {
                ToastUtil.showResToast(R.string.fail2loadpic_error)
            }
        }

        /**
         * Shows progress as soon as the task is built, on the thread that constructs it, which is
         * onCreate here.
         */
        init {
            cropImageActivity.showProcessing()
            activityRef = WeakReference(cropImageActivity)
        }
    }

    /**
     * The task starts before handler is assigned, and the notch handling runs last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_main_crop_bg)
        intent.extras
        // A null save path is allowed, and saveCroppedBitmap then generates a file name.
        savePath = intent.getStringExtra(SAVE_PATH_KEY)
        originalPath = intent.getStringExtra(ORI_PATH_KEY)
        bindViews()
        val task: LoadImageTask = LoadImageTask(this)
        task.execute(originalPath)
        handler = Handler()
        // On notched screens, the top bar is padded by the status bar height and grown by the same
        // amount, so its content keeps its size.
        if (NotchUtil.hasNotch()) {
            findViewById<View>(R.id.top_bar).setPadding(
                0,
                StatusBarUtils2.getStatusBarHeight(),
                0,
                0
            )
            findViewById<View>(R.id.top_bar).layoutParams.height =
                findViewById<View>(R.id.top_bar).layoutParams.height+
                        StatusBarUtils2.getStatusBarHeight()
        }
    }

    /**
     * The activity receives only touches that no child view consumed. A drag move returns true,
     * and every other case falls through to super.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP -> {
                cropImageView?.let {
                    if (touchMode == MODE_ZOOM) {
                        it.onZoomEnd()
                        touchMode = 0
                    } else if (touchMode == MODE_DRAG) {
                        it.onDragEnd()
                    }
                }
                // After any release, the header is scheduled to fade back in.
                handler!!.post(fadeRunnable)
            }
            MotionEvent.ACTION_DOWN -> {
                cropImageView?.let {
                    touchMode = MODE_DRAG
                    it.onFirstPointerDown(event)
                }
                // A new touch cancels a pending or running fade and sets the header to alpha 0
                // while the finger is down.
                handler!!.removeCallbacks(fadeRunnable)
                if (alphaAnimator != null) {
                    alphaAnimator!!.cancel()
                }
                if (headerLayout != null) {
                    headerLayout!!.alpha = 0f
                }
            }
            // The second pointer switches to zoom, so later moves scale instead of pan.
            MotionEvent.ACTION_POINTER_2_DOWN -> cropImageView?.let {
                it.onSecondPointerDown(event)
                touchMode = MODE_ZOOM
            }
            // A zoom move is not consumed here and still reaches super.onTouchEvent.
            MotionEvent.ACTION_MOVE -> cropImageView?.run {
                if (touchMode == MODE_ZOOM) {
                    onZoomMove(event)
                }
                if (touchMode == MODE_DRAG) {
                    onDragMove(event)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private val fadeRunnable =
        Runnable { this@UserMainCropBgActivity.startFadeIn() }

    /**
     * With keyframes 0, 0, 1 over 600 ms, the header stays invisible for about the first half and
     * then rises to full opacity.
     */
    private fun startFadeIn() {
        if (headerLayout != null) {
            alphaAnimator = ObjectAnimator.ofFloat(
                headerLayout,
                View.ALPHA,
                0f,
                0f,
                1f
            )
            alphaAnimator?.setDuration(600)
            alphaAnimator?.start()
        }
    }

    /**
     * Uses the crop view's current pixel size as the decode target, so it relies on the view
     * already being laid out when onPostExecute calls it.
     */
    private fun setupCropImage(path: String) {
        val file: File = File(path)
        if (file.exists()) {
            cropImageView = findViewById(R.id.cimgview)
            val width: Int = findViewById<View>(R.id.cimgview).getWidth()
            val height: Int = findViewById<View>(R.id.cimgview).getHeight()
            val localFullBM: Bitmap? = decodeSampledBitmap(
                file.getAbsolutePath(),
                width.toFloat(),
                height.toFloat()
            )
            // Views at least 720 px wide get the large 3:2 overlay drawable.
            if (width >= 720) {
                findViewById<View>(R.id.imgView_foreground)
                    .setBackgroundResource(R.drawable.mm_capture_large_3_2)
            } else {
                findViewById<View>(R.id.imgView_foreground)
                    .setBackgroundResource(R.drawable.mm_capture_3_2)
            }
            // A failed decode closes the activity with no message, after the overlay has already
            // been set.
            if (localFullBM == null) {
                finish()
                return
            }
            // The returned size sets the header to a 3:2 box. For example, a size of 1080 gives a
            // width of 1080 and a height of 1080 / 3 * 2 = 720.
            val size = cropImageView!!.initImage(this@UserMainCropBgActivity, width, height,
                localFullBM, 1.5f)
            headerLayout!!.layoutParams.height = (size / 3 * 2).toInt()
            headerLayout!!.layoutParams.width = size.toInt()
        } else {
            ToastUtil.showResToast(R.string.fail2loadpic_error)
            finish()
        }
    }

    /**
     * 保存剪切后的图片
     */
    private fun saveCroppedBitmap(bitmap: Bitmap): String? {
        // Uses the caller's path or builds clip_<millis>.jpg in DIR_PATH. On a failed write the
        // field is cleared, so a later attempt generates a new name.
        if (TextUtils.isEmpty(savePath)) {
            savePath = StringBuilder().append(FileConstants.DIR_PATH)
                .append(
                    "/clip_"
                ).append(System.currentTimeMillis()).append(".jpg").toString()
        }
        if (!BitmapUtils.saveBitmap(
                bitmap,
                savePath!!, Bitmap.CompressFormat.JPEG
            )
        ) {
            savePath = null
        }
        return savePath
    }

    companion object {
        /**
         * 图片的路径的Key
         */
        private const val ORI_PATH_KEY = "ori_path"

        /**
         * 裁减后的图片的路径的Key
         */
        private const val SAVE_PATH_KEY = "save_path"

        /**
         * 裁减原始图片使用的压缩后的图片的路径的Key
         */
        private const val COMPRESSED_PATH_KEY = "compressed_path"

        /**
         * 单指拖动背景图
         */
        private const val MODE_DRAG = 10

        /**
         * 双指缩放
         */
        private const val MODE_ZOOM = 11

        /**
         * 按照请求宽高进行抽样解码,减少内存消耗
         *
         * @param pathName  待解码的图片路径
         * @param reqWidth  请求的宽度
         * @param reqHeight 请求的高度
         * @return 抽样解码并纠正旋转后的Bitmap
         */
        fun decodeSampledBitmap(pathName: String, reqWidth: Float, reqHeight: Float): Bitmap? {
            //这里我们先设置inJustDecodeBounds=true,获取解码后的原始大小
            val options: BitmapFactory.Options = BitmapFactory.Options()
            // In this bounds-only pass, decodeFile returns no pixels and only fills outWidth and
            // outHeight.
            options.inJustDecodeBounds = true
            var bm = BitmapFactory.decodeFile(pathName, options)
            //重新设置inJustDecodeBounds=false
            options.inJustDecodeBounds = false
            //获取原始宽高
            val rawwidth: Int = options.outWidth
            val rawheight: Int = options.outHeight
            var inSampleSize:
                    Int
            // The factor comes from the longer side only. For example, 3000x2000 with a 1080 width
            // request gives 3000 / 1080 = 2.77, which becomes 2, and 2000x3000 with a 720 height
            // request gives 4.
            if (rawwidth >= rawheight && rawwidth > reqWidth) {
                inSampleSize = (rawwidth / reqWidth).toInt()
            } else if (rawwidth < rawheight && rawheight > reqHeight) {
                inSampleSize = (rawheight / reqHeight).toInt()
            } else {
                inSampleSize = 1
            }
            // Keeps the factor at least 1.
            if (inSampleSize <= 0) {
                inSampleSize = 1
            }
            options.inSampleSize = inSampleSize
            //重新产生bitmap
            bm = BitmapFactory.decodeFile(pathName, options)
            //如果有旋转进行纠正
            var rotate: Int
            try {
                // EXIF is read from the file itself and applied after sampling. Orientations other
                // than 90, 180 and 270, such as flips, leave the bitmap unrotated.
                val exifInterface: ExifInterface = ExifInterface(pathName)
                val rotation: Int = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )
                rotate = when (rotation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
                if (rotate != 0) {
                    // 旋转图片
                    val m: Matrix = Matrix()
                    m.postRotate(rotate.toFloat())
                    // Rotating by 90 or 270 swaps the bitmap's width and height. The filter flag
                    // smooths the rotated pixels.
                    bm = Bitmap.createBitmap(
                        bm, 0, 0, bm.getWidth(), bm.getHeight(),
                        m, true
                    )
                }
            } catch (e: IOException) {
                // A failed EXIF read is only logged, and the sampled bitmap is returned unrotated.
                Logger2.logError(e)
            }
            return bm
        }
    }
}
