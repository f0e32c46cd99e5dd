/*
 * Gates an image for a plain cloud feature that runs no face detection. It requires network access
 * first, then PhotoRatioChecker.isRatioBelow with limit 6.0, then the cloud agreement dialog when
 * one is still needed, and finally hands the bitmap to the callback with null face data. Each
 * failure logs an analytics reason and shows a toast on the UI thread. In the agreement dialog,
 * the first listener finishes the activity and the second delivers the bitmap.
 */
package com.renvozo.album2.util;

import android.content.DialogInterface;
import android.widget.Toast;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.util.AiCloudAgreementDialog;

import cloud.evvelor.ZaldeMexAnalytics;
import cloud.evvelor.PhotoRatioChecker;
import utils.NetworkUtils;

/**
 * 处理普通功能的检测入口等相关逻辑
 */
public class PlainImageChecker {
    private PermissionCompatActivity activity;

    public PlainImageChecker(PermissionCompatActivity activity) {
        this.activity = activity;
    }

    public void processImage(final NativeBitmap data, final FaceDetectCallback callback) {

        // Network is checked first, so an offline call skips the ratio check and, unlike the size
        // failure, does not cancel the callback.
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            activity.securelyRunOnUiThread(new Runnable() {
                @Override public void run() {
                    showNetworkError();
                }
            });
            return;
        }

        if (!PhotoRatioChecker.isRatioBelow(data.getWidth(), data.getHeight(), 6.0)) {
            activity.securelyRunOnUiThread(new Runnable() {
                @Override public void run() {
                    showPicSizeError(callback);
                }
            });
            return;
        }
        // When no dialog is needed the callback runs on the calling thread; otherwise it runs
        // later from the dialog listener on the UI thread.
        checkNetworkAndApply(callback, data);
    }

    /**
     * 需要时先弹出云端协议弹窗，否则直接回调
     * @param callback 检测完成的回调
     */
    private void checkNetworkAndApply(final FaceDetectCallback callback,
            final NativeBitmap data) {
        if (AiCloudAgreementDialog.shouldShowCloudAgreement(activity)) {
            activity.securelyRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(callback, data);
                }
            });
        } else {
            callback.onFaceDetected(data, null);
        }
    }

    private void showConfirmDialog(final FaceDetectCallback callback,
            final NativeBitmap data) {
        AiCloudAgreementDialog
                .showCloudAgreementDialog(activity, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        onConfirmFinish(dialog, which);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        applyResultOnConfirm(callback, data, dialog, which);
                    }
                });
    }

    /**
     * Dialog and button index are ignored; the result is the same bitmap with no face data.
     */
    private static void applyResultOnConfirm(final FaceDetectCallback callback,
            final NativeBitmap data,
            DialogInterface dialog,
            int id) {
        callback.onFaceDetected(data, null);
    }

    /**
     * Finishing the activity here leaves the callback with neither a result nor a cancel.
     */
    private void onConfirmFinish(DialogInterface dialog, int i) {
        activity.finish();
    }

    private void showPicSizeError(final FaceDetectCallback callback) {
        ZaldeMexAnalytics.logPicCenterFail("图片尺寸");
        // Cancel is sent before the toast, so the caller is told even if the toast throws and the
        // exception is swallowed.
        callback.cancel();
        try {
            Toast.makeText(activity, R.string.cloud_evvelor_error_pic_size, Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {

        }
    }

    private void showNetworkError() {
        ZaldeMexAnalytics.logPicCenterFail("网络失败");
        try {
            Toast.makeText(activity, R.string.feedback_error_network, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }
}
