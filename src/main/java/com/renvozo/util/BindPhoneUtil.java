/*
 * Decides whether an action may go ahead based on the user's phone binding, and shows the needed
 * prompt. checkBindPhoneFull calls the callback at once when the account JSON carries a phone. It
 * shows a mandatory dialog when the must-bind preference or forceShowDialog is set. Otherwise it
 * shows a skippable suggestion once per flag bit, recording the shown bits in a per-account
 * preference mask. The dialog listeners from this package carry the activity and callback forward,
 * so onBindPhoneReady runs after binding, after a skip, or straight away.
 */
package com.renvozo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import account.eventbus.AccountSdkFacade;
import app.prefs.PreferenceUtils;
import com.renvozo.debug.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ConstUpperCase")
public class BindPhoneUtil {

    /**
     * 缓存的用户是否已绑定手机号
     */
    private static Boolean sIsUserBindPhone = null;

    /**
     * True only when every bit of flag is already set in the stored mask: with stored 0b0101, flag
     * 0b0100 gives true, while flag 0b0110 masks to 0b0100 and gives false; flag 0 is always true.
     * The key ends with the account id, so each account keeps its own mask.
     */
    private static boolean hasShownSuggestDialog(int flag) {
        String KEY_SHOW_SUGGEST_BIND_PHONE_NUM_DIALOG =
                "key_show_suggest_bind_phone_dialog_flag" + AccountSdkFacade.getIdEx();

        int showFlag =
                PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_SHOW_SUGGEST_BIND_PHONE_NUM_DIALOG,
                        0) & flag;
        return flag == showFlag;
    }

    public static void checkBindPhone(final Activity activity, final int flag,
            @NonNull final BindPhoneCallback callback) {
        checkBindPhoneOnce(activity, flag, callback, false);
    }

    /**
     * @param useCachedData 未使用，始终按 false 继续检查
     */
    public static void checkBindPhoneOnce(final Activity activity, final int flag,
            final @NonNull BindPhoneCallback callback, final boolean useCachedData) {
        // forceShowDialog is passed as false, so here the mandatory dialog appears only when the
        // must-bind preference is set.
        checkBindPhoneFull(activity, flag, callback, false, false);
    }

    /**
     * @param useCachedData 是否使用缓存的绑定页面数据
     * @param forceShowDialog 是否直接弹出绑定的窗口
     */
    public static void checkBindPhoneFull(final Activity activity, final int flag,
            final @NonNull BindPhoneCallback callback, final boolean useCachedData, final boolean forceShowDialog) {
        // Nothing is shown or called for a missing or closing activity, so the callback is dropped
        // in that case.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (isUserBindPhone()) {
            callback.onBindPhoneReady();
        } else if (isMustBindPhoneNum() || forceShowDialog) {// 手机端没绑定，需要强制绑定
            showBindPhoneDialog(activity, new ActivityBindListener(activity, useCachedData, callback));
        } else {
            if (hasShownSuggestDialog(flag)) {
                callback.onBindPhoneReady();
            } else {
                final ActivityBindWithCancelListener listener =
                        new ActivityBindWithCancelListener(activity, useCachedData, callback);
                showTemporaryBindDialog(activity, listener);
                // The bits are recorded as soon as the dialog is requested, before any answer, so
                // dismissing it or leaving the screen still keeps it from coming back for this
                // flag.
                markSuggestDialogShown(flag);
            }
        }
    }

    /**
     * 是否强制绑定手机
     */
    public static boolean isMustBindPhoneNum() {
        // Reads the app-wide must-bind switch, which is false unless setMustBindPhoneNum stored
        // true.
        boolean isMustBind =
                PreferenceUtils.getBoolean(BaseApplication.getApplication(), "key_must_bind_phone", false);
        Logger.debug("BindPhoneNumUtil", "isMustBindPhoneNum: " + isMustBind);
        return isMustBind;
    }

    /**
     * 用户是否真实绑定了手机号码
     */
    public static boolean isUserBindPhone() {
        Logger.debug("BindPhoneNumUtil", "isUserBindPhone: sIsUserBindPhone=" + sIsUserBindPhone);
        // The answer is computed once and kept in sIsUserBindPhone; nothing in this class resets
        // it, so later calls return the cached value even if the account changes.
        if (sIsUserBindPhone == null) {
            // Starting as false means that empty account data or a JSON parse error leaves the
            // user counted as unbound.
            sIsUserBindPhone = false;
            String userInfo = AccountSdkFacade.getUserEx();
            if (!TextUtils.isEmpty(userInfo)) {
                try {
                    JSONObject jsonObject = new JSONObject(userInfo);
                    // optString yields an empty string for a missing phone key, so only a
                    // non-empty phone counts as bound.
                    if (!TextUtils.isEmpty(jsonObject.optString("phone"))) {
                        sIsUserBindPhone = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.debug("BindPhoneNumUtil", "isUserBindPhone: 重新获取用户是否绑定手机 sIsUserBindPhone=" + sIsUserBindPhone);
            }
        }
        return sIsUserBindPhone;
    }

    /**
     * @param setPhoneDialog 是否需要设置绑定窗口
     */
    public static void setMustBindPhoneNum(boolean setPhoneDialog) {
        Logger.debug("BindPhoneNumUtil", "setMustBindPhoneNum: must=" + setPhoneDialog);
        PreferenceUtils
                .putBoolean(BaseApplication.getApplication(), "key_must_bind_phone", setPhoneDialog);
    }

    /**
     * 显示强制绑定窗口
     */
    public static void showBindPhoneDialog(Context context, @NonNull final BindDialogListener listener) {
        if (context == null) {
            return;
        }

        // The dialog can be cancelled by a back press but not by touching outside it. A back press
        // goes through the cancel listener set below, while each button dismisses the dialog
        // before calling the listener.
        final CommonAlertDialog dialog = new CommonAlertDialog.Builder(context)
                .setNegativeButton(R.string.cancel, (dialog1, which) -> onBindNegativeClick(listener, dialog1,
                        which)).setPositiveButton(R.string.meitu_community_bind_phone_num_immediately,
                        (dialog12, which) -> onBindPositiveClick(listener, dialog12, which)).setCancelable(true)
                        .setCanceledOnTouchOutside(false).setMessage(R.string.meitu_community_bind_phone_num_tip)
                        .setTitle(R.string.meitu_community_bind_phone).create();
        dialog.setOnCancelListener((dialog13) -> onBindCancel(listener, dialog13));
        dialog.show();
    }

    private static void onBindCancel(BindDialogListener listener, DialogInterface dialog) {
        listener.onCancel();
    }

    private static void onBindPositiveClick(BindDialogListener listener, DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.onConfirm();
    }

    private static void onBindNegativeClick(BindDialogListener listener, DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.onCancel();
    }

    /**
     * 显示可暂时跳过的窗口
     */
    private static void showTemporaryBindDialog(Context context, final @NonNull BindDialogListener listener) {
        if (context == null) {
            return;
        }

        // Same button and cancel wiring as showBindPhoneDialog, but the negative label offers a
        // temporary skip and no title is set.
        final CommonAlertDialog dialog = new CommonAlertDialog.Builder(context)
                .setNegativeButton(R.string.meitu_community_bind_phone_num_temporarily,
                        (dialog1, which) -> onTemporaryNegativeClick(listener, dialog1, which))
                .setPositiveButton(R.string.meitu_community_bind_phone_num_immediately,
                        (dialog12, which) -> onTemporaryPositiveClick(listener, dialog12, which)).setCancelable(true)
                        .setCanceledOnTouchOutside(false).setMessage(R.string.meitu_community_bind_phone_num_tip)
                        .create();
        dialog.setOnCancelListener((dialog13) -> onTemporaryCancel(listener, dialog13));
        // 在 Pixel 2 XL 上延迟 1 秒再显示对话框
        if (Build.BRAND.equalsIgnoreCase("google") && Build.MODEL.equalsIgnoreCase("Pixel 2 XL")) {
            // new Handler() binds to the calling thread's looper, so on this path the method must
            // be called from a thread that has a looper, normally the main thread.
            new Handler().postDelayed(() -> showDialog(dialog), 1000);
        } else {
            dialog.show();
        }
    }

    private static void showDialog(CommonAlertDialog dialog) {
        dialog.show();
    }

    private static void onTemporaryCancel(BindDialogListener listener, DialogInterface dialog) {
        listener.onCancel();
    }

    private static void onTemporaryPositiveClick(BindDialogListener listener, DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.onConfirm();
    }

    private static void onTemporaryNegativeClick(BindDialogListener listener, DialogInterface dialog, int which) {
        dialog.dismiss();
        listener.onCancel();
    }

    /**
     * ORs flag into the stored per-account mask: stored 0b0001 with flag 0b0100 is saved as
     * 0b0101.
     */
    private static void markSuggestDialogShown(int flag) {
        String KEY_SHOW_SUGGEST_BIND_PHONE_NUM_DIALOG =
                "key_show_suggest_bind_phone_dialog_flag" + AccountSdkFacade.getIdEx();
        int showFlag =
                PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), KEY_SHOW_SUGGEST_BIND_PHONE_NUM_DIALOG,
                        0) | flag;
        PreferenceUtils
                .putInt(BaseApplication.getApplication(), KEY_SHOW_SUGGEST_BIND_PHONE_NUM_DIALOG, showFlag);
    }

    public interface BindPhoneCallback {
        /**
         * 绑定手机后回调<br>
         * 或已绑定过手机直接调用
         */
        void onBindPhoneReady();
    }

    /**
     * Implemented by ActivityBindListener and ActivityBindWithCancelListener; both dialogs here
     * call onCancel for the negative button and for a back-press cancel.
     */
    @SuppressLint("AbstractClassName")
    public interface BindDialogListener {
        /**
         * 点击确认按钮的回调
         */
        void onConfirm();

        /**
         * 点击取消按钮的回调
         */
        void onCancel();
    }
}
