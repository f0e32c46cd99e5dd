package com.renvozo.library.account.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import account.config.KeyboardUtils;

import com.renvozo.library.account.util.AccountSdkLoginUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the account SDK's screens: toasts, a loading dialog, and strong references to the
 * callbacks and windows that requests hold only weakly, kept until the screen is destroyed.
 */
public class BaseAccountSdkActivity extends AppCompatActivity implements AccountSdkLoginUtils.DialogHost {

    private static long lastClickTime;

    private final List<Object> heldReferences = new ArrayList<>();

    /** True when this call comes less than 500 ms after the last call that returned false. */
    public static boolean isFastClick() {
        return isFastClick(500L);
    }

    /** True when this call comes less than interval ms after the last call that returned false. */
    public static synchronized boolean isFastClick(long interval) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < interval) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
    private ProgressDialog loadingDialog;
    private PopupWindow popupWindow;
    private Dialog dialog;
    private Dialog captchaDialog;

    public void showToast(String message) {
        if (!isFinishing()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    /** Shows message as a short toast. */
    public void I5(String message) {
        showToast(message);
    }

    /** Shows the string resId as a short toast. */
    public void E5(int resId) {
        showToast(resId);
    }

    /** Shows message as a long toast. */
    public void G5(String message) {
        if (!isFinishing()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /** Keeps a strong reference to reference until y5 drops it or the screen is destroyed. */
    public void w5(Object reference) {
        if (reference != null && !heldReferences.contains(reference)) {
            heldReferences.add(reference);
        }
    }

    public void holdReference(Object reference) {
        w5(reference);
    }

    public void keepReference(Object reference) {
        w5(reference);
    }

    public void retainReference(Object reference) {
        w5(reference);
    }

    public void registerReleasable(Object reference) {
        w5(reference);
    }

    public void addBinding(Object reference) {
        w5(reference);
    }

    public void track(Object reference) {
        w5(reference);
    }

    /** Drops a reference that w5 kept. */
    public void y5(Object reference) {
        heldReferences.remove(reference);
    }

    public void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    /** Dismisses the loading dialog, if one shows. */
    public void q5() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // ---- DialogHost: the popup and dialog this screen shows now ----

    @Override
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    @Override
    public void setPopupWindow(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    @Override
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /** Shows the loading dialog. */
    @Override
    public void onShowRequested() {
        showLoadingDialog();
    }

    /** Dismisses the loading dialog. */
    @Override
    public void onDismissRequested() {
        q5();
    }

    /** Dismisses the popup and the dialog. */
    @Override
    public void onHideRequested() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        popupWindow = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void dismissAllDialogs() {
        onHideRequested();
        q5();
    }

    public void dismissLoading() {
        q5();
    }

    public void hideLoading() {
        q5();
    }

    public void dismissProgress() {
        q5();
    }

    /** A request this screen waited for has answered: the loading dialog goes. */
    public void onRequestHandled() {
        q5();
    }

    public void showError(String message) {
        showToast(message);
    }

    public void showErrorHint(String message) {
        showToast(message);
    }

    public void showErrorMessage(String message) {
        showToast(message);
    }

    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(this);
    }

    /** The captcha dialog showing now, kept so a refresh replaces its image instead of stacking dialogs. */
    public void setCaptchaDialog(Dialog captchaDialog) {
        this.captchaDialog = captchaDialog;
    }

    public boolean isCaptchaDialogShowing() {
        return captchaDialog != null && captchaDialog.isShowing();
    }

    /** A tap on the shade around a half-screen sheet closes the screen. */
    public void onShadowClicked() {
        finish();
    }

    @Override
    protected void onDestroy() {
        dismissAllDialogs();
        if (captchaDialog != null && captchaDialog.isShowing()) {
            captchaDialog.dismiss();
        }
        captchaDialog = null;
        heldReferences.clear();
        super.onDestroy();
    }
}
