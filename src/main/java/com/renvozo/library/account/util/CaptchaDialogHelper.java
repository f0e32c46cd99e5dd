/*
 * Turns captcha error codes from the account API into a captcha flow. A background task downloads
 * the captcha image, then on the UI thread either puts the image into a captcha dialog that is
 * already showing or builds a new dialog. The dialog rejects a blank code before passing the code
 * and its ImageView to the caller's CaptchaSubmitListener. Its refresh button reruns the same load
 * into the dialog's own ImageView. Download and decode failures are only printed.
 */
package com.renvozo.library.account.util;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import api.AccountApi;
import dialog.CaptchaDialog;
import account.eventbus.AccountSdkFacade;
import ui.BitmapUtils;
import utils.ThreadUtils;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * 验证码弹窗辅助类
 */
public class CaptchaDialogHelper {

    /**
     * 处理接口返回的验证码相关错误码（目前有两个10114和24001）
     *
     * @param activity    当前上下文
     * @param metaCode    接口返回的错误码
     * @param msg         接口返回的错误信息
     * @param captchaImg  点击只加载验证码图片的刷新按钮，对应的ImageView
     * @param callback    用户提交验证码后的回调函数
     * @return            返回是否被本类处理，true - 处理错误码且处理后返回true；false - 未处理错误码
     */
    public static boolean handleCaptchaErrorCode(final BaseAccountSdkActivity activity, int metaCode, final String msg, @Nullable final ImageView captchaImg, final CaptchaSubmitListener callback) {
        // Returns false, leaving the error unhandled, when msg is null or empty; otherwise msg
        // becomes the captcha hint.
        if (TextUtils.isEmpty(String.valueOf(metaCode)) || TextUtils.isEmpty(msg)) return false;
        // Code 24001 also closes the host and toasts the message before loading, while 10114 loads
        // without a toast. Any other code returns false so the caller handles it.
        if (metaCode == 10114) {
            loadCaptchaAsync(activity, msg, captchaImg, callback);
            return true;
        } else if (metaCode == 24001) {
            hideLoadingAndShowError(activity, msg);
            loadCaptchaAsync(activity, msg, captchaImg, callback);
            return true;
        }
        return false;
    }

    /**
     * Both steps run inside runOnUiThread because they touch views, whatever thread calls this.
     */
    private static void hideLoadingAndShowError(final BaseAccountSdkActivity activity, final String errorMsg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountSdkLoginUtils.dismissHost(activity);
                activity.showToast(errorMsg);
            }
        });
    }

    /**
     * 异步加载验证码图片，用于需要提前刷新或者点击手动加载验证码后弹窗显示的情况
     *
     * @param activity      当前上下文
     * @param captchaHint   图片验证码提示语
     * @param captchaImg    点击只加载验证码图片的刷新按钮，对应的ImageView
     * @param listener      用户提交验证码后的回调函数
     */

    public static void loadCaptchaAsync(final BaseAccountSdkActivity activity, String captchaHint, ImageView captchaImg, @Nullable CaptchaSubmitListener listener) {
        // Hides the keyboard on the calling thread, then runs the download and the UI update in
        // CaptchaLoadTask on ThreadUtils' executor.
        activity.hideKeyboard();
        ThreadUtils.execute(new CaptchaLoadTask(activity, captchaHint, captchaImg, listener));
    }

    /**
     * Holds only weak references to the activity, listener and view, so a pending download does
     * not keep them reachable by itself. Each reference is read again after the download and
     * skipped when it is gone.
     */
    private static class CaptchaLoadTask implements Runnable {

        private final WeakReference<BaseAccountSdkActivity> activityRef;
        private final WeakReference<CaptchaSubmitListener> callbackRef;
        private final WeakReference<ImageView> viewRef;
        private final String captchaHint;

        CaptchaLoadTask(BaseAccountSdkActivity activity, String captchaHint, ImageView captchaImg, @Nullable CaptchaSubmitListener listener) {
            this.activityRef = new WeakReference<>(activity);
            this.callbackRef = new WeakReference<>(listener);
            this.viewRef = new WeakReference<>(captchaImg);
            this.captchaHint = captchaHint;

            activity.keepReference(this);
            activity.keepReference(listener);
            activity.keepReference(captchaImg);
        }

        @Override
        public void run() {
            try {
                com.renvozo.grace.http.c_2 captchaRequest = new com.renvozo.grace.http.c_2();
                captchaRequest.url(AccountSdkFacade.getClientSecret() + AccountApi.PATH_CAPTCHA);
                AccountApi.addCommonParams(captchaRequest, true, "", AccountApi.getCommonParams(), false);
                // This blocks until the body arrives. Any exception here or during decoding falls
                // to the catch below, which only prints it, so no dialog appears.
                final InputStream captchaStream = AccountApi.getHttpClient().execute(captchaRequest).getResponse().body().byteStream();
                final Bitmap captchaBitmap;
                try {
                    captchaBitmap = BitmapUtils.decodeStream(captchaStream);
                } finally {
                    // The stream is closed even when decoding throws.
                    captchaStream.close();
                }
                // Checked after the download because the activity may have finished in the
                // meantime.
                final BaseAccountSdkActivity activity = activityRef.get();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, since the activity can start finishing
                        // between posting and running.
                        if (!activity.isFinishing()) {
                            if (activity.isCaptchaDialogShowing()) { // 刷新验证码图片
                                ImageView captchaImg = viewRef.get();
                                if (captchaImg != null) {
                                    // A null bitmap from a failed decode, or a recycled one,
                                    // leaves the old image in place.
                                    if (captchaBitmap != null && !captchaBitmap.isRecycled()) {
                                        captchaImg.setImageBitmap(captchaBitmap);
                                    }
                                }
                            } else { // 显示验证码弹窗
                                // The listener may already have been collected. A null one is
                                // passed on, and submitting then only validates the code.
                                showCaptchaDialog(activity, captchaBitmap, captchaHint, callbackRef.get());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @MainThread
    private static void showCaptchaDialog(final BaseAccountSdkActivity activity, Bitmap bitmap, final String captchaHint, @Nullable final CaptchaSubmitListener listener) {
        if (activity == null || activity.isFinishing()) return;
        activity.hideKeyboard();
        if (activity.isFinishing()) return;

        // The dialog is not cancelable and not closed by outside touch, so only its own buttons
        // end it.
        Dialog dialog = new CaptchaDialog.Builder(activity)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setCaptchaBitmap(bitmap)
                .setHint(captchaHint)
                .setListener(new CaptchaDialog.Listener() {
                    @Override
                    public void onCancel() {
                        AccountSdkLoginUtils.dismissHost(activity);
                    }

                    @Override
                    public void onSubmit(String captchaCode, ImageView captchaImg) {
                        // A blank or whitespace-only code shows the verify-hint toast and is not
                        // passed on.
                        if (TextUtils.isEmpty(captchaCode.trim())) {
                            activity.showToast(activity.getResources().getString(R.string.accountsdk_login_verify_hit));
                        } else if (listener != null) {
                            listener.onCaptchaSubmit(captchaCode, captchaImg);
                        }
                    }

                    @Override
                    public void onRefresh(ImageView captcha) {
                        // Reloads into the dialog's own ImageView, which CaptchaLoadTask updates
                        // when isCaptchaDialogShowing reports an open dialog.
                        loadCaptchaAsync(activity, captchaHint, captcha, listener);
                    }
                })
                .create();
        dialog.show();
        // Handed to the activity after show. CaptchaLoadTask relies on isCaptchaDialogShowing to
        // choose between updating an open dialog and opening a new one.
        activity.setCaptchaDialog(dialog);
    }

    /**
     * 用户提交验证码后的回调，用于处理点击提交按钮后需要执行的操作，例如网络请求等
     */
    public interface CaptchaSubmitListener {
        /**
         * From the dialog, this is called only with a non-blank code, together with the dialog's
         * ImageView so the caller can refresh it.
         */
        void onCaptchaSubmit(String captcha, ImageView captchaImage);
    }
}
