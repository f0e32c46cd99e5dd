/*
 * Shows the result of an upload: a price line, a ten-character pin drawn as digit images, a QR
 * code image loaded from a path derived from the pin, and a button that saves a screenshot of the
 * window. Pin, free count and free flag come from saved state or from the launching intent, and
 * onSaveInstanceState stores them again. A screenshot copies the window's drawing cache on the UI
 * thread and hands the copy to a pool thread. That thread writes a JPEG and posts a
 * SavePictureResult over EventBus. onEventMainThread receives it on the main thread, shows a toast
 * and clears mIsScreenShotProcessing, which blocks back presses and repeat shots while the save
 * runs.
 */
package com.renvozo.ibon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.ibon.utils.CommonToast;
import com.renvozo.ibon.utils.ImageUtil;
import com.renvozo.ibon.utils.SevenElevenOperationUtils;
import com.renvozo.ibon.utils.ThreadPoolUtils;
import com.renvozo.library.util.Debug.Debug;

import java.io.File;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ui.BitmapUtils;

import display.DensityUtils;

/**
 * 上传图片成功页面
 */
public class UploadPictureSuccessActivity extends Activity implements View.OnClickListener {

    /**
     * These keys name both the intent extras and the saved-state entries, so the two sources are
     * read the same way.
     */
    public static final String KEY_PIN_CODE = "KEY_PIN_CODE";
    public static final String KEY_FREE_NUM = "KEY_FREE_NUM";
    public static final String KEY_PRINT_FREE = "KEY_PRINT_FREE";
    /**
     * pin码
     */
    private String mPinCodeStr;
    private TextView mPriceTv;
    private ImageView[] mPinCodeTv;
    private ImageView mQrCodeIv;
    /**
     * 可打印的数量
     */
    private int mFreeNum;
    /**
     * 是不是免费打
     */
    private boolean mIsPrintFree;

    private String mQrCodePicturePath;

    private String mScreenShotSavePath;

    private boolean mIsScreenShotProcessing = false;

    Bitmap bitmap;

    private static String generalFormatPinCode(String pinCodeStr) {
        if (TextUtils.isEmpty(pinCodeStr)) {
            return "";
        } else {
            return pinCodeStr.replaceAll("(.{" + 4 + "})", "$1   ");
        }
    }

    /**
     * Needs mPinCodeTv allocated first, as onCreate does, and needs mPinCodeStr to hold at least
     * 10 characters; only the first 10 are shown. A character that is not a digit leaves that
     * view's image as the layout set it.
     */
    private void initPincode() {
        mPinCodeTv[0] = (ImageView) findViewById(R.id.img_no_0);
        mPinCodeTv[1] = (ImageView) findViewById(R.id.img_no_1);
        mPinCodeTv[2] = (ImageView) findViewById(R.id.img_no_2);
        mPinCodeTv[3] = (ImageView) findViewById(R.id.img_no_3);
        mPinCodeTv[4] = (ImageView) findViewById(R.id.img_no_4);
        mPinCodeTv[5] = (ImageView) findViewById(R.id.img_no_5);
        mPinCodeTv[6] = (ImageView) findViewById(R.id.img_no_6);
        mPinCodeTv[7] = (ImageView) findViewById(R.id.img_no_7);
        mPinCodeTv[8] = (ImageView) findViewById(R.id.img_no_8);
        mPinCodeTv[9] = (ImageView) findViewById(R.id.img_no_9);


        for (int i = 0; i < 10; i++){
            char c = mPinCodeStr.charAt(i);
            if (c == '0'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_0);
            } else if (c == '1'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_1);
            } else if (c == '2'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_2);
            } else if (c == '3'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_3);
            }else if (c == '4'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_4);
            }else if (c == '5'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_5);
            }else if (c == '6'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_6);
            }else if (c == '7'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_7);
            }else if (c == '8'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_8);
            }else if (c == '9'){
                mPinCodeTv[i].setImageResource(R.drawable.ibon_img_no_9);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a save is running; only onEventMainThread clears the flag.
        if (mIsScreenShotProcessing) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.upload_success_back_iv) {
            finish();
        } else if (v.getId() == R.id.upload_success_screenshot_btn) {
            screenShot();
        }
    }

    /**
     * Set after the first successful save; later taps only repeat the success toast and do not
     * save again.
     */
    private boolean isSuccessful = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.seven_eleven_upload_success_activity);

        // Saved state takes priority over the intent, so a recreated activity uses the values
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mPinCodeStr = savedInstanceState.getString(KEY_PIN_CODE);
            mFreeNum = savedInstanceState.getInt(KEY_FREE_NUM, 0);
            mIsPrintFree = savedInstanceState.getBoolean(KEY_PRINT_FREE, false);
        } else if (getIntent() != null) {
            mPinCodeStr = getIntent().getStringExtra(KEY_PIN_CODE);
            mFreeNum = getIntent().getIntExtra(KEY_FREE_NUM, 0);
            mIsPrintFree = getIntent().getBooleanExtra(KEY_PRINT_FREE, false);
        }

        if (TextUtils.isEmpty(mPinCodeStr)) {
            finish();
            return;
        }

        // Free printing with no free prints left also closes the page, for example mIsPrintFree
        // true with mFreeNum 0.
        if (mIsPrintFree && mFreeNum <= 0) {
            finish();
            return;
        }

        mPriceTv = (TextView) findViewById(R.id.upload_success_price_tv);
        mQrCodeIv = (ImageView) findViewById(R.id.upload_success_qrcode_iv);
        mPinCodeTv = new ImageView[10];

        findViewById(R.id.upload_success_back_iv).setOnClickListener(this);
        findViewById(R.id.upload_success_screenshot_btn).setOnClickListener(this);

        // 设置价格
        if (mIsPrintFree) {
            String string = getString(R.string.seven_eleven_upload_success_price_free);
            // The free text is a format string filled with mFreeNum, for example 3, and then
            // parsed as HTML.
            string = String.format(string, mFreeNum);
            mPriceTv.setText(Html.fromHtml(string));
        } else {
            String string;
            // Only a count of exactly 0 picks the no-free text; any other value, negative ones
            // included, uses the pay text.
            if (mFreeNum == 0) {
                string = getString(R.string.seven_eleven_upload_success_price_pay_no_free);
            } else {
                string = getString(R.string.seven_eleven_upload_success_price_pay);
            }
            mPriceTv.setText(Html.fromHtml(string));
        }
        // 设置pin码
        initPincode();

        // 设置二维码
        mQrCodePicturePath = SevenElevenOperationUtils.generateQrCodeSavePath(mPinCodeStr);
        // The QR image is shown only if the file exists; otherwise the view keeps its layout image
        // and bitmap stays null.
        if (BitmapUtils.isFileExists(mQrCodePicturePath)) {
            int[] imgSize = BitmapUtils.getImageSize(mQrCodePicturePath);
            int qrCodeW = DensityUtils.dip2px(MYConfig.getApplication(), 156.0F);

            // qrCodeW is 156 dp converted to pixels. A larger file is decoded downsampled; for
            // example, if qrCodeW is 312, a 600x600 file is sampled down while a 300x300 file is
            // decoded in full.
            if (imgSize[0] > qrCodeW || imgSize[1] > qrCodeW) {
                bitmap = BitmapUtils.decodeSampledFile(mQrCodePicturePath, qrCodeW, qrCodeW);

            } else {
                bitmap = BitmapUtils.decodeFile(mQrCodePicturePath);
            }

            mQrCodeIv.setImageBitmap(bitmap);
        }

        // 设置截图保存位置
        mScreenShotSavePath = SevenElevenOperationUtils.generateScreenShotSavePath(mPinCodeStr);

        // Registration comes last, after the early finish paths have returned, so only a fully
        // set-up page receives save results.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        BitmapUtils.recycleBitmap(bitmap);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SavePictureResult event) {
        // A result that arrives while the page is finishing is dropped, so no toast is shown.
        if (isFinishing()) {
            return;
        }


        int msg;

        // A null event is treated as a failed save.
        if (event != null && event.isSuccess) {
            Debug.debug("hwz_screenShot", "截图成功");
            isSuccessful = true;
            msg = R.string.seven_eleven_upload_success_save_success;
        } else {
            Debug.debug("hwz_screenShot", "截图失败");
            msg = R.string.seven_eleven_upload_success_save_failure;
        }

        // 显示消息
        CommonToast.show(getString(msg), Gravity.BOTTOM, DensityUtils.dip2px(MYConfig.getApplication(), 150.0F));

        // Cleared after the toast, which allows a new shot or a back press again.
        mIsScreenShotProcessing = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_PIN_CODE, mPinCodeStr);
        outState.putInt(KEY_FREE_NUM, mFreeNum);
        outState.putBoolean(KEY_PRINT_FREE, mIsPrintFree);
    }

    /**
     * 截图
     */
    public void screenShot() {
        // Only one save runs at a time.
        if (mIsScreenShotProcessing) {
            return;
        }

        if (isSuccessful) {
            CommonToast.show(R.string.seven_eleven_upload_success_save_success);
            return;
        }

        // Failure goes through EventBus instead of a direct call, so the same handler shows the
        // failure toast and resets state.
        if (isFinishing() || TextUtils.isEmpty(mScreenShotSavePath)) {
            SavePictureResult result = new SavePictureResult();
            result.isSuccess = false;
            EventBus.getDefault().post(result);
            return;
        }

        // Set before capture starts; every failure path below posts a result, and the handler
        // clears the flag.
        mIsScreenShotProcessing = true;

        try {
            // The drawing cache is captured and copied on the UI thread. The pool thread later
            // posts the cache release back to the UI thread and recycles the copy.
            View mDecorView = getWindow().getDecorView();
            mDecorView.setDrawingCacheEnabled(true);
            mDecorView.buildDrawingCache();
            Bitmap cache = mDecorView.getDrawingCache();
            // An invalid cache gives null, which the runnable reports as a failed save.
            Bitmap bmp = BitmapUtils.isBitmapValid(cache) ? cache.copy(Bitmap.Config.ARGB_8888, false) : null;
            // 保存截图
            SavePictureAndFlushMediaDataRunnable saveRunnable = new SavePictureAndFlushMediaDataRunnable(mDecorView, bmp, mScreenShotSavePath);
            ThreadPoolUtils.runAsync(saveRunnable);
        } catch (Exception e) {
            e.printStackTrace();
            SavePictureResult result = new SavePictureResult();
            result.isSuccess = false;
            EventBus.getDefault().post(result);
        }
    }

    private static class SavePictureResult {
        /**
         * 是否保存成功
         */
        public boolean isSuccess;
    }

    /**
     * Runs on a pool thread and takes ownership of the bitmap copy, recycling it after a save is
     * attempted.
     */
    private static class SavePictureAndFlushMediaDataRunnable implements Runnable {

        private View mView;
        private Bitmap mBitmap;
        private String mSavePath;

        public SavePictureAndFlushMediaDataRunnable(View view, Bitmap bitmap, String savePath) {
            mView = view;
            mBitmap = bitmap;
            mSavePath = savePath;
        }

        @Override
        public void run() {
            SavePictureResult result = new SavePictureResult();

            // An invalid bitmap or an empty path reports failure without writing anything.
            if (!BitmapUtils.isBitmapValid(mBitmap) || TextUtils.isEmpty(mSavePath)) {
                result.isSuccess = false;
            } else {
                // Checked before saveBitmap writes the file, so flushPhoto is told whether the
                // file existed beforehand. flushPhoto runs whether or not the save succeeded.
                boolean isSavePathExist = new File(mSavePath).exists();
                result.isSuccess = BitmapUtils.saveBitmap(mBitmap, mSavePath, Bitmap.CompressFormat.JPEG);
                ImageUtil.flushPhoto(mSavePath, MYConfig.getApplication(), isSavePathExist);

                // The drawing cache belongs to the view, so releasing it is posted back to the UI
                // thread.
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.destroyDrawingCache();
                        mView.setDrawingCacheEnabled(false);
                    }
                });

                // Recycling the copy does not affect the view's own cache, which the posted task
                // releases.
                BitmapUtils.recycleBitmap(mBitmap);
            }

            // Posted from the pool thread; ThreadMode.MAIN delivers it to onEventMainThread on the
            // main thread.
            EventBus.getDefault().post(result);
        }
    }
}
