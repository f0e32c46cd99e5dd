/*
 * Lets the user frame a chosen image in a crop view and upload it, then opens a success screen or
 * shows a failure toast. launch turns a picked Uri into a file path and starts the screen.
 * onCreate decodes and sizes the bitmap. A confirm click saves the framed image and submits a
 * NetRunnable to the thread pool. The runnable gets or reuses a pin code, uploads the file,
 * requests the QR code and posts an UpLoadFileAndGetQRcode event, which onEventMainThread handles
 * on the UI thread. The mIsUploading flag ties both halves together, blocking a second upload and
 * discarding results nobody is waiting for.
 */
package com.renvozo.ibon;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvozo.ibon.bean.ServerDataPinCode;
import com.renvozo.ibon.bean.ServerResponse;
import com.renvozo.ibon.utils.CommonToast;
import com.renvozo.ibon.utils.CropImageView;
import com.renvozo.ibon.utils.SevenElevenOperationUtils;
import com.renvozo.ibon.utils.ThreadPoolUtils;
import com.renvozo.library.util.Debug.Debug;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ui.BitmapUtils;

import display.DensityUtils;

import prefs.PrefsHelper;

import utils.NetworkUtils;

public class UploadToServerAcitivity extends Activity implements View.OnClickListener {
    private static final String TAG = "UploadToServerAcitivity";
    /**
     * Read from the "imagePath" extra that launch writes; it can be null when the Uri could not be
     * resolved to a file path.
     */
    private String mImagePath;

    private ImageButton mBtnBack;
    private TextView mTvTips0;
    private TextView mTvTips1;
    private TextView mTvTips2;

    private Button mBtnConfirm;
    private CropImageView mCivContent;
    private RelativeLayout mRlIbonPaper;

    private View mEmptyView1;
    private View mEmptyView2;
    private View mEmptyView3;
    private View mEmptyView4;

    /**
     * Set once in onCreate from the decoded bitmap; while false, the confirm button does nothing.
     */
    private boolean mIsPictureAvailable;
    /**
     * True from a started upload until its result is handled or the screen is destroyed; it
     * rejects repeat clicks and makes late results be ignored.
     */
    private boolean mIsUploading;
    private Bitmap mBitmap;
    private ServerDataPinCode mServerDataPinCodeResponse;
    /**
     * Holds the pin code of the last failed attempt so the next NetRunnable can reuse it; a
     * successful upload clears it to null.
     */
    private ServerDataPinCode mServerDataPinCodeResponseReuse = null;
    /**
     * Kept only so the back key can cancel the pending upload task.
     */
    private Future future;

    /**
     * Each tip is read from the "mt_ibon_text" preferences under its own key and falls back to a
     * string resource when no value is stored; it must run after the tip TextViews are looked up
     * in onCreate.
     */
    private void InitData(){
        String ibonUploadTitle = "ibon_upload_title";
        String defaultTips0 = getString(R.string.seven_eleven_tip_0);
        String tips0 = PrefsHelper.getString("mt_ibon_text",ibonUploadTitle,defaultTips0);
        mTvTips0.setText(tips0);

        String ibonUploadSubtitle = "ibon_upload_subtitle";
        String defaultTips1 = getString(R.string.seven_eleven_tip_1);
        String tips1 = PrefsHelper.getString("mt_ibon_text",ibonUploadSubtitle,defaultTips1);
        mTvTips1.setText(tips1);

        String ibonUploadText0 = "ibon_upload_content";
        String defaultTips2= getString(R.string.seven_eleven_tip_2_2);
        String tips2 = PrefsHelper.getString("mt_ibon_text",ibonUploadText0,defaultTips2);
        mTvTips2.setText(tips2);

    }

    /**
     * Returns null for a null Uri or an unknown scheme. A Uri with no scheme or the file scheme
     * yields its path directly. A content Uri is queried for the DATA column of its first row, and
     * yields null when the cursor is null, has no rows or lacks that column.
     */
    public static String getRealFilePath(final Context context, final Uri uri) {
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().
                    query(uri, new String[] { MediaStore.Images.ImageColumns.DATA },
                            null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // The cursor is closed whether or not a row was read; a null cursor is simply
                // skipped.
                cursor.close();
            }
        }
        return data;
    }

    private void goBackToAlbum() {
        finish();
    }

    /**
     * The back button just finishes. For confirm, the checks run in order: crop view present, crop
     * view allows upload, network available (the only check that shows a toast), picture decoded.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ibon_back_button) {
            this.goBackToAlbum();
        } else if (v.getId() == R.id.btn_upload_confirm) {
            if (mCivContent == null) {
                return;
            }

            if (!mCivContent.isCanUpload()) {
                return;
            }

            if(!NetworkUtils.isNetworkAvailable(this)){
                CommonToast.show(R.string.seven_eleven_upload_net_problem);
                return;
            }

            if (!mIsPictureAvailable) {
                return;
            }

            this.uploadPictureToIbon();
        }
    }

    /**
     * Does nothing for a null Intent. Otherwise it starts the screen even when getRealFilePath
     * returns null, leaving onCreate to handle the missing path.
     */
    public static void launch(Activity activity, Intent data){
        if(data==null){
            return;
        }
        Uri mImageCaptureUri = data.getData();
        String imagePath = getRealFilePath(activity, mImageCaptureUri);
        Bundle bundle = new Bundle();
        bundle.putString("imagePath",imagePath);
        Intent intent = new Intent(activity,UploadToServerAcitivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.upload_image_to_ibon_activity);

        Bundle eventBundle = this.getIntent().getExtras();
        // Without extras there is no image path, so the screen closes before any view or EventBus
        // setup.
        if (eventBundle == null) {
            this.finish();
            return;
        }

        mImagePath = eventBundle.getString("imagePath");
        mCivContent = (CropImageView) this.findViewById(R.id.civ_picture_content);
        mRlIbonPaper = (RelativeLayout) this.findViewById(R.id.rl_ibon_paper);
        mBtnConfirm = (Button) this.findViewById(R.id.btn_upload_confirm);
        mBtnConfirm.setOnClickListener(this);

        mBtnBack = (ImageButton) this.findViewById(R.id.btn_ibon_back_button);
        mBtnBack.setOnClickListener(this);

        mEmptyView1 = findViewById(R.id.empty_view_1);
        mEmptyView2 = findViewById(R.id.empty_view_2);
        mEmptyView3 = findViewById(R.id.empty_view_3);
        mEmptyView4 = findViewById(R.id.empty_view_4);

        mTvTips0 = (TextView)findViewById(R.id.tv_ibon_tip0);
        mTvTips1 = (TextView)findViewById(R.id.tv_ibon_tip1);
        mTvTips2 = (TextView)findViewById(R.id.tv_ibon_tip2);

        // Only the 1500 limit on either dimension matters. For example, 3000x2000 exceeds it and
        // is decoded scaled to fit 1500x1500, while 1200x1500 exceeds neither and is decoded
        // as-is.
        int[]  size = BitmapUtils.getImageSize(mImagePath);

        // Large pictures are scaled down to at most 1500x1500 when decoding
        if ( size[0] > 1500 ||  size[1] > 1500) {
            mBitmap = BitmapUtils.loadScaledBitmap(mImagePath, 1500, 1500);
        }else{
            mBitmap = BitmapUtils.loadBitmap(mImagePath);
        }

        // An undecodable image still leaves the screen open with its layout unchanged; only the
        // toast and the flag report it.
        if (!BitmapUtils.isAvailable(mBitmap)) {
            mIsPictureAvailable = false;
            CommonToast.show(R.string.seven_eleven_picture_unavailable);
        } else {
            mIsPictureAvailable = true;
            ViewGroup.LayoutParams layoutParams = mRlIbonPaper.getLayoutParams();
            ViewGroup.LayoutParams layoutParams1 = mCivContent.getLayoutParams();
            Debug.i(TAG, "bmp h:w" + mBitmap.getHeight() + " " + mBitmap.getWidth());

            // Portrait layout is chosen only when the height exceeds the width by at least 2
            // pixels. A 1000x1002 bitmap takes this branch, while 1000x1001 and square images use
            // the landscape sizes below.
            if (mBitmap.getHeight() - mBitmap.getWidth() > 1) {
                layoutParams.height = DensityUtils.dip2px(MYConfig.getApplication(), 348);
                layoutParams.width = DensityUtils.dip2px(MYConfig.getApplication(), 231);
                layoutParams1.height = DensityUtils.dip2px(MYConfig.getApplication(), 335);
                layoutParams1.width = DensityUtils.dip2px(MYConfig.getApplication(), 218);
                mRlIbonPaper.setLayoutParams(layoutParams);
                mCivContent.setLayoutParams(layoutParams1);

            } else {
                // The four spacer views are shown only in the landscape layout; the portrait
                // branch leaves their visibility as the layout file sets it.
                mEmptyView1.setVisibility(View.VISIBLE);
                mEmptyView2.setVisibility(View.VISIBLE);
                mEmptyView3.setVisibility(View.VISIBLE);
                mEmptyView4.setVisibility(View.VISIBLE);

                layoutParams.height = DensityUtils.dip2px(MYConfig.getApplication(), 221);
                layoutParams.width = DensityUtils.dip2px(MYConfig.getApplication(), 323);
                layoutParams1.height = DensityUtils.dip2px(MYConfig.getApplication(), 208);
                layoutParams1.width = DensityUtils.dip2px(MYConfig.getApplication(), 315);
                mRlIbonPaper.setLayoutParams(layoutParams);
                mCivContent.setLayoutParams(layoutParams1);

            }
            mCivContent.setIsFitViewCenter(true);
            mCivContent.setBitmap(mBitmap,false);
        }
        // This hint toast appears even when the picture failed to decode.
        CommonToast.show("雙指可縮放及移動圖片哦", Gravity.BOTTOM, DensityUtils.dip2px(MYConfig.getApplication(),150));
        InitData();

        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Holds the activity only weakly, so a queued upload does not keep a closed screen in memory.
     * It posts its result only if the activity is still reachable when the work ends.
     */
    private static class NetRunnable implements Runnable {
        private WeakReference<Activity> mActivityRef;
        private ServerDataPinCode mServerDataPinCodeResused;
        private String mPicturePath;

        public NetRunnable(Activity activity, String path,ServerDataPinCode serverDataPinCodeResused) {
            mActivityRef = new WeakReference<Activity>(activity);
            mPicturePath = path;
            mServerDataPinCodeResused = serverDataPinCodeResused;
        }

        // A previous pin code is reused only while its deadline lies in the future
        private boolean isPinCodeShouldReused(){
            // The deadline string is parsed as epoch milliseconds and compared with the current
            // time. A null or empty pin code or deadline, or a string that fails to parse, means a
            // fresh pin code is requested.
            if(mServerDataPinCodeResused == null || TextUtils.isEmpty(mServerDataPinCodeResused.getPincode()) || TextUtils.isEmpty(mServerDataPinCodeResused.getDeadline())){
                return false;
            }
            try {
                long deadLineMM = Long.parseLong(mServerDataPinCodeResused.getDeadline());
                long cureentMM = System.currentTimeMillis();
                if (deadLineMM > cureentMM) {
                    return true;
                }else {
                    return false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void run() {
            UpLoadFileAndGetQRcode response = new UpLoadFileAndGetQRcode();
            ServerResponse<ServerDataPinCode> serverDataPinCodeResponse = null;
            if(!isPinCodeShouldReused()){
                serverDataPinCodeResponse = SevenElevenOperationUtils.getPinCodeFromOurServerSync();
            }else{
                // A reused pin code is wrapped in a new response so the rest of run treats both
                // sources the same way.
                serverDataPinCodeResponse = new ServerResponse<>();
                serverDataPinCodeResponse.setData(mServerDataPinCodeResused);
            }
            // The pin code is recorded even if a later step fails, which is what lets the activity
            // keep it for reuse on the next attempt.
            response.mServerDataPinCode = (serverDataPinCodeResponse == null) ? null : serverDataPinCodeResponse.getData();

            if (serverDataPinCodeResponse != null && serverDataPinCodeResponse.isSuccess()) {
                if (SevenElevenOperationUtils.uploadPictureFileSync(serverDataPinCodeResponse.getData(), mPicturePath)) {
                    if (SevenElevenOperationUtils.getQRCode(serverDataPinCodeResponse.getData().getPincode())) {
                        response.isSuccess = true;
                    }
                }
            }

            // The event reaches onEventMainThread through the default EventBus; isSuccess stays
            // false unless all three steps succeed.
            if (mActivityRef != null && mActivityRef.get() != null) {
                EventBus.getDefault().post(response);
            }
        }
    }

    /**
     * The re-entry guard comes first so a second click shows a toast instead of starting a second
     * task. The busy state (button text, crop view status) is set before the image is saved and
     * restored if no file was written.
     */
    private void uploadPictureToIbon() {
        if (mIsUploading) {
            CommonToast.show(R.string.seven_eleven_is_uploading);
            return;
        }
        mIsUploading = true;
        mBtnConfirm.setText(this.getResources().getString(R.string.seven_eleven_is_uploading_1));
        mCivContent.setStatus(true);
        String imagePath = mCivContent.saveImageToSdCard();

        if ( !BitmapUtils.fileExists(imagePath)) {
            mIsUploading = false;
            mBtnConfirm.setText(this.getResources().getString(R.string.seven_eleven_confirm_upload));
            mCivContent.setStatus(false);
            return;
        }
        // Passes the pin code kept from a failed attempt, or null, which lets the runnable decide
        // whether to reuse it.
        future = ThreadPoolUtils.runAsync2(new NetRunnable(this, imagePath,mServerDataPinCodeResponseReuse));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Confirm clicks are ignored while the screen is not in the foreground; onResume enables
        // the button again.
        mBtnConfirm.setEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBtnConfirm.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes onEventMainThread ignore any result that still arrives; the
        // bitmap is recycled only after the screen is being torn down.
        mIsUploading = false;
        BitmapUtils.recycle(mBitmap);
        EventBus.getDefault().unregister(this);
    }

    /**
     * The only event type this screen sends and receives; isSuccess is true only when the upload
     * and the QR code request both succeeded.
     */
    private static class UpLoadFileAndGetQRcode {
        public boolean isSuccess = false;
        public ServerDataPinCode mServerDataPinCode;
    }

    @Subscribe(threadMode =  ThreadMode.MAIN)
    public void onEventMainThread(UpLoadFileAndGetQRcode UpLoadFileAndGetQRcode) {
        if(isFinishing() || !mIsUploading){
            return;
        }
        mIsUploading = false;
        mBtnConfirm.setText(this.getResources().getString(R.string.seven_eleven_confirm_upload));
        mCivContent.setStatus(false);
        mServerDataPinCodeResponse = UpLoadFileAndGetQRcode==null?null:UpLoadFileAndGetQRcode.mServerDataPinCode;
        // The pin code is kept for reuse by default; only the success branch below clears it, so a
        // retry after failure can skip requesting a new one.
        mServerDataPinCodeResponseReuse =  mServerDataPinCodeResponse;
        if (UpLoadFileAndGetQRcode != null && UpLoadFileAndGetQRcode.isSuccess && mServerDataPinCodeResponse!=null) {
            //success
            mServerDataPinCodeResponseReuse =  null;
            Intent intent = new Intent(UploadToServerAcitivity.this, UploadPictureSuccessActivity.class);
            // The success screen receives the pin code, the free count and the free-print flag
            // from the same ServerDataPinCode.
            intent.putExtra("KEY_PIN_CODE", mServerDataPinCodeResponse.getPincode());
            intent.putExtra("KEY_FREE_NUM", mServerDataPinCodeResponse.getFree_num());
            intent.putExtra("KEY_PRINT_FREE", mServerDataPinCodeResponse.is_free());
            startActivity(intent);
        } else {
            //failed
            Debug.debug(TAG, "图片上传失败");
            if(NetworkUtils.isNetworkAvailable(UploadToServerAcitivity.this)) {
                CommonToast.show(R.string.seven_eleven_upload_failed_net_problem);
            }else{
                CommonToast.show(R.string.seven_eleven_upload_failed_net_problem);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(future != null && !future.isCancelled()){
                future.cancel(true);
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
