/*
 * Gates an image for a cloud filter feature that depends on faces. After a network check on the
 * calling thread, work moves to a background executor: a ratio check, face detection, a
 * required-face check for every category except 3100, a face-size check for 3100 only, and a
 * multi-face check when the current category disallows several faces. Failures log an analytics
 * reason and post a toast and, except for the network case, a callback cancel to the UI thread. A
 * multi-face image may be offered a switch to an alternate category, which rewrites the shared
 * ZaldeMexConfig category id before the agreement dialog and delivery.
 */
package com.renvozo.album2.util;

import android.content.DialogInterface;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.framework.R;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.context.PermissionCompatActivity;
import com.renvozo.meitupic.zaldemex.ZaldeMexDialog;
import com.renvozo.util.AiCloudAgreementDialog;

import java.util.ArrayList;

import app.async.BackgroundExecutor;
import cloud.evvelor.ZaldeMexAnalytics;
import cloud.evvelor.ZaldeMexConfig;
import cloud.evvelor.PhotoRatioChecker;
import app.bridge.ZaldeMexBridge;
import utils.NetworkUtils;

/**
 * 处理滤镜云端功能的检测入口等相关逻辑
 */
public class ZaldeMexFaceChecker {
    private PermissionCompatActivity activity;
    /**
     * Built on the first multi-face image that has an alternate category, then reused for every
     * later one.
     */
    private ZaldeMexDialog zaldeMexDialog;
    private FaceDetectCallback multiFaceCallback;
    private NativeBitmap multiFaceBitmap;
    private MTFaceData multiFaceFaceData;

    public ZaldeMexFaceChecker(PermissionCompatActivity activity) {
        this.activity = activity;
    }

    public void processImage(final NativeBitmap data, final FaceDetectCallback callback) {

        // Offline calls return before any background work and never cancel the callback.
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            activity.securelyRunOnUiThread(new Runnable() {
                @Override public void run() {
                    showNetworkError();
                }
            });
            return;
        }

        // Everything after this runs on the executor thread, including a direct onFaceDetected
        // call when no dialog is needed.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                detectFaces(callback, data);
            }
        });
    }

    private void detectFaces(FaceDetectCallback callback, NativeBitmap data) {
        final MTFaceData faceData;
        // A null bitmap ends the check silently: the callback gets neither a result nor a cancel.
        if (data == null) {
            return;
        }

        if (!PhotoRatioChecker.isRatioAllowed(data.getWidth(), data.getHeight())) {
            activity.securelyRunOnUiThread(new Runnable() {
                @Override public void run() {
                    showPicSizeError(callback);
                }
            });
            return;
        }
        // For category 3100 the result may be null or hold no faces and the check still goes on.
        faceData = FaceManagerReflector.detectFace(data, MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);

        // 3100 类别不要求检测到人脸
        if (ZaldeMexConfig.CategoryState.categoryId != 3100) {
            if (faceData == null || faceData.getFaceCounts() < 1) {
                activity.securelyRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNoFaceError(callback);
                    }
                });
                return;
            }
        }

        // For 3100 a false result means checkFaceSize has already posted the cancel, so only the
        // toast is posted here.
        if (!checkFaceSize(ZaldeMexConfig.CategoryState.categoryId, faceData, callback)) {
            activity.securelyRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFaceTooLargeError();
                }
            });
            return;
        }

        // The null guard is needed because 3100 can reach this point without face data; one face
        // or none skips this branch.
        if (faceData != null && faceData.getFaceCounts() > 1) {
            if (!ZaldeMexConfig.CategoryState.multiFace) {
                activity.securelyRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMultiFaceDialog(callback, data, faceData);
                    }
                });
                return;
            }
        }
        if (AiCloudAgreementDialog.shouldShowCloudAgreement(activity)) {
            activity.securelyRunOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(callback, data, faceData);
                }
            });
        } else {
            callback.onFaceDetected(data, faceData);
        }
    }


    private void showConfirmDialog(final FaceDetectCallback callback,
            final NativeBitmap data,
            final MTFaceData faceData) {
        AiCloudAgreementDialog
                .showCloudAgreementDialog(activity, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        onConfirmFinish(dialog, which);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        applyResultOnConfirm(callback, data, faceData, dialog, which);
                    }
                });
    }

    private static void applyResultOnConfirm(final FaceDetectCallback callback,
            final NativeBitmap data,
            final MTFaceData faceData,
            DialogInterface dialog,
            int id) {
        callback.onFaceDetected(data, faceData);
    }

    private void onConfirmFinish(DialogInterface dialog, int i) {
        activity.finish();
    }

    private void showMultiFaceDialog(final FaceDetectCallback callback,
            final NativeBitmap data,
            final MTFaceData faceData) {

        // Cancel is sent before either prompt, so the callback is already cancelled if the user
        // later picks the alternate category.
        ZaldeMexAnalytics.logPicCenterFail("多人脸");
        callback.cancel();
        if (TextUtils.isEmpty(ZaldeMexConfig.MultiFaceInfo.name)) {//没有多人脸类型时只对外提示
            try {
                Toast.makeText(activity, R.string.only_one_face, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {

            }
        } else {
            // The dialog is built once per checker; its listener reads the callback, bitmap and
            // face data of the latest multi-face image.
            multiFaceCallback = callback;
            multiFaceBitmap = data;
            multiFaceFaceData = faceData;
            // The content and button texts are formatted from MultiFaceInfo.name only when the
            // dialog is first built.
            if (zaldeMexDialog == null) {
                zaldeMexDialog = new ZaldeMexDialog(activity,
                        String.format(activity.getString(R.string.cloud_evvelor_multi_face_content),
                                ZaldeMexConfig.MultiFaceInfo.name),
                        String.format(activity.getString(R.string.cloud_evvelor_multi_face_button),
                                ZaldeMexConfig.MultiFaceInfo.name),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reads the fields at click time, so a press acts on the latest
                                // multi-face request rather than the one that built the dialog.
                                onMultiFaceConfirm(multiFaceCallback, multiFaceBitmap,
                                        multiFaceFaceData, view);
                            }
                        });
                // Closing without choosing only logs the current and alternate category ids; the
                // callback was cancelled before the dialog showed.
                zaldeMexDialog.setCancelListener(new ZaldeMexDialog.CancelListener() {
                    @Override public void onCancel() {
                        logFaceSelection();
                    }
                });
            }
            zaldeMexDialog.show();
        }
    }

    private void onMultiFaceConfirm(final FaceDetectCallback callback,
            final NativeBitmap data,
            final MTFaceData faceData,
            View view) {
        zaldeMexDialog.dismiss();
        // This repeat cancel comes before any onFaceDetected below, so the callback sees a cancel
        // before a result.
        callback.cancel();
        // Logged before the overwrite so both the old and the new category id are recorded.
        ZaldeMexAnalytics.logFacesToOther(ZaldeMexConfig.CategoryState.categoryId,
                ZaldeMexConfig.MultiFaceInfo.categoryId);
        // Shared state: later detectFaces calls use this id, so switching to 3100 drops the face
        // requirement and adds the size check.
        ZaldeMexConfig.CategoryState.categoryId = ZaldeMexConfig.MultiFaceInfo.categoryId;
        ZaldeMexBridge.requestUserCount();
        // No UI-thread posting is needed here because a view click listener already runs on the
        // main thread.
        if (AiCloudAgreementDialog.shouldShowCloudAgreement(activity)) {
            AiCloudAgreementDialog
                    .showCloudAgreementDialog(activity, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            onCancelFinish(dialog, which);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            applyResultOnCancel(callback, data, faceData, dialog, which);
                        }
                    });
        } else {
            // Face checks are not rerun for the new category; the earlier multi-face detection
            // result is passed as is.
            callback.onFaceDetected(data, faceData);
        }
    }

    private void onCancelFinish(DialogInterface dialog, int which) {
        activity.finish();
    }

    private static void applyResultOnCancel(final FaceDetectCallback callback,
            final NativeBitmap data,
            final MTFaceData faceData,
            DialogInterface dialog,
            int id) {
        callback.onFaceDetected(data, faceData);
    }

    private static void logFaceSelection() {
        ZaldeMexAnalytics.logFacesToOtherCancel(ZaldeMexConfig.CategoryState.categoryId,
                ZaldeMexConfig.MultiFaceInfo.categoryId);
    }

    /**
     * No cancel here because checkFaceSize has already posted one for the same failure.
     */
    private void showFaceTooLargeError() {
        ZaldeMexAnalytics.logPicCenterFail("人脸过大");
        try {
            Toast.makeText(activity, R.string.meitu_cloud__emoji_face_small, Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {

        }
    }

    /**
     * Reached for every category except 3100 when detection returns null or zero faces.
     */
    private void showNoFaceError(final FaceDetectCallback callback) {

        ZaldeMexAnalytics.logPicCenterFail("无人脸");
        callback.cancel();
        try {
            Toast.makeText(activity, R.string.no_face, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    private void showPicSizeError(final FaceDetectCallback callback) {
        ZaldeMexAnalytics.logPicCenterFail("图片尺寸");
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

    /**
     * Returns true for any category but 3100, and for 3100 without face rects; otherwise one rect
     * of width 0.8 or more fails, so rects 0.5 and 0.85 fail while 0.5 and 0.79 pass.
     */
    private boolean checkFaceSize(int categoryId, MTFaceData data, FaceDetectCallback callback) {

        // 仅 3100 类别检查人脸是否过大
        if (categoryId != 3100) {
            return true;
        }

        ArrayList<RectF> faces = data == null ? null : data.getFaceRects();
        if (faces != null) {
            for (RectF rectF : faces) {
                if (rectF.width() >= 0.8f) {
                    // The cancel is posted once, since the loop returns at the first oversized
                    // face.
                    activity.securelyRunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.cancel();
                        }
                    });

                    return false;
                }
            }
        }
        return true;
    }

}
