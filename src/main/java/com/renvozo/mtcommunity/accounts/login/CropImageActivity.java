/*
 * Lets the user crop the image at "ori_path" into a square bitmap of outputSize pixels and returns
 * where the crop was saved. onCreate reads the size and paths, wires the toolbar and asks for
 * write-storage permission. When it is granted, ImageSaveTask shrinks the source to about 960x960
 * in the background and writes it to compressedPath. On the main thread loadPicture decodes that
 * file at the crop view's size and hands it to CropImageView. Activity touch events drive dragging
 * or zooming in that view through touchMode. Confirm writes the crop as a JPEG and returns both
 * paths; cancel returns RESULT_CANCELED.
 */
package com.renvozo.mtcommunity.accounts.login;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.renvozo.framework.R;
import com.renvozo.library.uxkit.context.SimplePermissionResultAdapter;
import com.renvozo.mtcommunity.common.base.CommonCommunityBaseActivity;

import app.media.DirUtils;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import logging.Logger2;
import constants.FileConstants;
import toast.ToastUtil;
import ui.BitmapUtils;

/**
 * 剪切图片
 *
 */
public class CropImageActivity extends CommonCommunityBaseActivity {

    /**
     * 10 while one finger drags, 11 once a second finger is down (zoom), and reset to 0 when a
     * zoom ends.
     */
    private int touchMode;
    private String oriPath = null;
    /**
     * One fixed file in the cache directory, overwritten on each run and also returned to the
     * caller.
     */
    private String compressedPath = FileConstants.CACHE_DIR + "/compressed.jpg";
    /**
     * Stays null until loadPicture runs, which is why the touch handler checks it before each
     * call.
     */
    private CropImageView cropImageView;

    /**
     * From the "save_path" extra. saveClippedBitmap replaces it with a default when it is empty
     * and clears it when a write fails.
     */
    private String savePath = null;

    /**
     * Both width and height of the cropped bitmap requested in onConfirmClick; 640 when not
     * supplied.
     */
    private int outputSize;

    /***
     * 申请写存储权限
     */
    private void requestStoragePermission() {
        // Loading starts only from the grant callback, so if the permission is refused no picture
        // is loaded.
        checkPermission(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new SimplePermissionResultAdapter() {
            @Override
            public void onAllGranted(@NonNull String[] permissions) {
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new ImageSaveTask(CropImageActivity.this).execute(oriPath);
                }
            }
        });
    }

    /**
     * 初始化标题栏按钮
     */
    private void initToolbarButtons() {
        ((ImageButton) findViewById(R.id.btn_toolbar_right_navi)).setOnClickListener(this::onConfirmClick);
        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(this::onCancelClick);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        ((ImageButton) findViewById(R.id.btn_toolbar_right_navi)).setImageResource(R.drawable.ic_top_enter);

        // 640 is used both when there are no extras and when "outputSize" is absent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            outputSize = bundle.getInt("outputSize", 640);
        } else {
            outputSize = 640;
        }

        savePath = getIntent().getStringExtra("save_path");
        oriPath = getIntent().getStringExtra("ori_path");

        initToolbarButtons();
        // Called last, so oriPath and outputSize are set before the task can read them.
        requestStoragePermission();
    }

    /**
     * Holds the activity only weakly, and each callback returns early once it has been collected,
     * so a closed screen is not kept alive or updated.
     */
    private static class ImageSaveTask extends AsyncTask<String, Integer, Boolean> {

        WeakReference<CropImageActivity> activityRef;

        String filePath;

        /**
         * Runs on the calling thread, so the progress indicator is already showing before execute
         * starts the background work.
         */
        ImageSaveTask(CropImageActivity activity) {
            activity.showProcessing();
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final CropImageActivity cropImageActivity = activityRef.get();
            if (cropImageActivity == null) {
                return false;
            }
            filePath = params[0];
            // 先对图片进行压缩并写入临时文件
            final Bitmap bitmap = BitmapUtils.decodeSampled(filePath, 960, 960);
            if (BitmapUtils.isAvailable(bitmap)) {
                // The cache directory is created before writing, since saveBitmap targets a fixed
                // path inside it.
                DirUtils.createDir(FileConstants.CACHE_DIR);
                return BitmapUtils.saveBitmap(bitmap, cropImageActivity.compressedPath, Bitmap.CompressFormat.JPEG);
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            final CropImageActivity cropImageActivity = activityRef.get();
            if (cropImageActivity == null) {
                return;
            }

            // A failure while hiding progress is only logged, so loading still goes ahead.
            try {
                cropImageActivity.hideProgress();
            } catch (final Exception e) {
                Logger2.printException(e);
            }
            if (result) {
                cropImageActivity.loadPicture(cropImageActivity.compressedPath);
            } else {
                ToastUtil.showResToast(R.string.fail2loadpic_error);
            }
        }
    }

    private void loadPicture(String path2Bitmap) {
        File imgFile = new File(path2Bitmap);
        if (imgFile.exists()) {
            cropImageView = findViewById(R.id.cimgview);
            // The view's current pixel size sets both the decode target and the image area given
            // to initImage.
            int w = cropImageView.getWidth();
            int h = cropImageView.getHeight();
            final Bitmap bm = CropImageActivity.decodeSampledBitmap(imgFile.getAbsolutePath(), w, h);
            // Views at least 720px wide get the large overlay drawable; narrower ones get the
            // regular one.
            if (w >= 720) {
                findViewById(R.id.imgView_foreground).setBackgroundResource(R.drawable.mm_capture_large);
            } else {
                findViewById(R.id.imgView_foreground).setBackgroundResource(R.drawable.mm_capture);
            }
            // An undecodable file closes the screen without a toast, unlike the missing-file
            // branch below.
            if (bm == null) {
                finish();
            } else {
                cropImageView.initImage(CropImageActivity.this, w, h, bm, 1.0f);
            }
        } else {
            ToastUtil.showResToast(R.string.fail2loadpic_error);
            finish();
        }
    }

    /***
     * 解压按照要求大小裁剪的图片
     *
     */
    public static Bitmap decodeSampledBitmap(String filePath, float reqWidth, float reqHeight) {
        // A bounds-only pass reads the size first. The sample size then comes from the longer
        // side, truncated to an int and never below 1. For example, 1920x1080 into a 720 wide
        // target gives 1920/720 = 2.67, so 2, and a 1080x1920 source with reqHeight 1280 gives
        // 1.5, so 1. The decoded bitmap can therefore be larger than requested.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        int sampleSize = 1;
        /*inSampleSize计算*/
        float srcWidth = options.outWidth ;
        float srcHeight = options.outHeight ;
        if (srcWidth >= srcHeight && srcWidth > reqWidth) {//优先按照宽度进行压缩
            sampleSize = (int) (srcWidth /reqWidth);
        } else if (srcWidth < srcHeight && srcHeight > reqHeight) {//如果高度大的话根据高度压缩
            sampleSize = (int) (srcHeight /reqHeight);
        }
        options.inSampleSize = sampleSize > 0 ? sampleSize : 1;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // Only the 90, 180 and 270 degree tags cause a rotation; mirrored, normal and
            // undefined orientations leave the bitmap as decoded.
            int rotateNum = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            int rotate = 0;
            switch (rotateNum) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
            if (rotate != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // The rotated copy replaces the decoded bitmap, so width and height swap for 90
                // and 270.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            Logger2.printException(e);
        }
        return bitmap;
    }

    /**
     * Any exception, including the IOException raised for a null path, ends with a toast and
     * RESULT_CANCELED with an empty intent.
     */
    private void onConfirmClick(View view) {
        try {
            final String savedPath = saveClippedBitmap(
                    cropImageView.getCroppedBitmap(outputSize, outputSize));
            if (savedPath == null) {
                throw new IOException("Cropped image could not be written");
            }
            Intent intent = new Intent();
            intent.putExtra("save_path", savedPath);
            // The compressed copy path is returned along with the crop path.
            intent.putExtra("compressed_path", compressedPath);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            ToastUtil.showResToast(R.string.error_crop_avatar);
            setResult(RESULT_CANCELED, new Intent());
            finish();
            Logger2.printException(e);
        }
    }

    private void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * An empty save path falls back to clip.jpg in the cache directory.
     */
    private String saveClippedBitmap(final Bitmap bitmap) {
        if (TextUtils.isEmpty(savePath)) {
            savePath = FileConstants.CACHE_DIR + "/clip.jpg";
        }
        final boolean result = BitmapUtils.saveBitmap(bitmap, savePath, Bitmap.CompressFormat.JPEG);
        // On a failed write this returns null. The next attempt falls back to clip.jpg.
        if (!result) {
            savePath = null;
        }
        return savePath;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down starts drag mode, and a second pointer switches to zoom. Up ends whichever gesture
        // is active and resets only after a zoom. A move in drag mode is consumed, while a zoom
        // move still reaches super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (cropImageView != null) {
                    touchMode = 10;
                    cropImageView.onFirstPointerDown(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (cropImageView != null) {
                    if (touchMode == 11) {
                        cropImageView.onZoomEnd();
                        touchMode = 0;
                    } else if (touchMode == 10) {
                        cropImageView.onDragEnd();
                    }
                }

                break;
            // This constant matches the pointer with index 1 going down, which is the second
            // finger.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                if (cropImageView != null) {
                    cropImageView.onSecondPointerDown(event);
                    touchMode = 11;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (cropImageView != null) {
                    if (touchMode == 11) {
                        cropImageView.onZoomMove(event);
                    }
                    if (touchMode == 10) {
                        cropImageView.onDragMove(event);
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
