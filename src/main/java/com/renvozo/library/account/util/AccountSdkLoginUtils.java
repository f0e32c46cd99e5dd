/*
 * Shows confirm dialogs and a forgot-password popup, and forwards show, dismiss and hide requests
 * to a DialogHost. The host supplies the activity and stores the current dialog and popup, so it
 * can close them later and so that a second popup is not opened while one is showing. The confirm
 * dialogs are built on the UI thread. On confirm they open a web page with the sid appended and
 * then finish the activity.
 */
package com.renvozo.library.account.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.renvozo.library.account.R;

import account.config.WindowAlphaUtils;
import dialog.CommonDialog;
import account.eventbus.AccountSdkFacade;

public class AccountSdkLoginUtils {

    /**
     * showLoading and showHost both map to onShowRequested, and dismissHost and dismissLoading
     * both map to onDismissRequested; the host alone decides what each one does.
     */
    public static void dismissHost(@NonNull DialogHost host) {
        host.onDismissRequested();
    }

    public static void showLoading(@NonNull DialogHost host) {
        host.onShowRequested();
    }

    public static void dismissLoading(@NonNull DialogHost host) {
        host.onDismissRequested();
    }

    public static void showHost(@NonNull DialogHost host) {
        host.onShowRequested();
    }

    /**
     * Routed to onHideRequested, a callback separate from onDismissRequested, which the host may
     * handle differently.
     */
    public static void dismissHostDialogs(@NonNull DialogHost host) {
        host.onHideRequested();
    }

    public static void showLogoutDialog(@NonNull final Activity activity,
                                        final String message,
                                        final String url,
                                        final String sid) {
        // The finishing check runs on the calling thread before posting, and the posted runnable
        // does not repeat it. Unlike showConfirmDialog, this dialog is not handed to a host.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new CommonDialog.Builder(activity)
                            .setCancelable(false)
                            .setMessage(message)
                            .setNegativeButton(activity.getResources().getString(R.string.accountsdk_cancel))
                            .setPositiveButton(activity.getResources().getString(R.string.accountsdk_sure))
                            .setButtonListener(new CommonDialog.ButtonListener() {
                                @Override
                                public void onConfirm() {
                                    // The url must already carry a query string, because the sid
                                    // is joined with an ampersand: "page?a=1" with sid "s1" opens
                                    // "page?a=1&sid=s1". With an empty url no page opens, but the
                                    // activity still finishes.
                                    if (!TextUtils.isEmpty(url)) {
                                        AccountSdkFacade.openWebView(activity, url + "&sid=" + sid);
                                    }
                                    activity.finish();
                                }

                                // Cancel takes no action of its own here and leaves the activity
                                // running.
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onDismiss() {

                                }
                            }).create().show();
                }
            });
        }

    }


    /**
     * 确认对话框
     *
     * @param host    主人
     * @param message 提示消息
     * @param url     打开的链接
     */
    public static void showConfirmDialog(@NonNull final DialogHost host, final String message, final String url, final String sid) {
        // Nothing is shown when the host has no activity or when that activity is finishing.
        final Activity activity = host.getActivity();
        if (activity != null) {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Other host dialogs are closed first so that only this one shows. After
                        // show it is stored through setDialog, which lets the host dismiss it
                        // later.
                        host.dismissAllDialogs();
                        CommonDialog dialog = new CommonDialog.Builder(activity)
                                .setCancelable(false)
                                .setMessage(message)
                                .setNegativeButton(activity.getResources().getString(R.string.accountsdk_cancel))
                                .setPositiveButton(activity.getResources().getString
                                        (R.string.accountsdk_sure))
                                .setButtonListener(new CommonDialog.ButtonListener() {
                                    @Override
                                    public void onConfirm() {
                                        if (!TextUtils.isEmpty(url)) {
                                            AccountSdkFacade.openWebView(activity, url + "&sid=" + sid);
                                        }
                                        activity.finish();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onDismiss() {

                                    }
                                }).create();
                        dialog.show();
                        host.setDialog(dialog);
                    }
                });

            }
        }

    }

    /**
     * 显示忘记密码弹窗
     *
     * @param host 主人
     * @param view 弹窗的参照物
     */
    @MainThread
    public static void showForgetPwdPopup(@NonNull final DialogHost host, View view, @NonNull final ForgetPwdListener listener) {
        // A popup that is still showing blocks a second one. A popup closed by an outside touch or
        // the back key stays stored in the host, but because the guard asks isShowing, it does not
        // block a new popup.
        PopupWindow popupWindow = host.getPopupWindow();
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                return;
            }
        }
        // The host must return an activity here, because it is used to inflate the layout without
        // a null check.
        View contentView = LayoutInflater.from(host.getActivity()).inflate(R.layout.accountsdk_login_forget_pwd_layout, null);
        TextView forgetEmailView = contentView.findViewById(R.id.tv_forget_email);
        TextView forgetPhoneView = contentView.findViewById(R.id.tv_forget_phone);

        final PopupWindow popupWindow1 = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow1.setAnimationStyle(R.style.accountsdk_popup_window_animation);
        // A background drawable, together with focusable and outside-touchable, lets a touch
        // outside the popup or the back key close it.
        popupWindow1.setBackgroundDrawable(new BitmapDrawable());
        popupWindow1.setFocusable(true);
        popupWindow1.setOutsideTouchable(true);
        popupWindow1.showAtLocation(view, Gravity.BOTTOM, 0, 0);

        // The alpha is set to 0.5 while the popup shows and set to 0.0 in the dismiss listener,
        // whatever path closes it.
        WindowAlphaUtils.setWindowAlpha(popupWindow1, 0.5f);

        popupWindow1.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowAlphaUtils.setWindowAlpha(popupWindow1, 0.0f);
            }
        });


        // Each of the three buttons dismisses the popup and clears the host's reference first. The
        // two forget options then pass the host's activity to the listener.
        TextView cancelTv = contentView.findViewById(R.id.tv_cancel);

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow1.dismiss();
                host.setPopupWindow(null);
            }
        });

        forgetEmailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow1.dismiss();
                host.setPopupWindow(null);
                listener.onForgetEmailClick(host.getActivity());
            }
        });

        forgetPhoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow1.dismiss();
                host.setPopupWindow(null);
                listener.onForgetPhoneClick(host.getActivity());
            }
        });

        host.setPopupWindow(popupWindow1);

    }

    public interface ForgetPwdListener {
        void onForgetEmailClick(Activity activity);

        void onForgetPhoneClick(Activity activity);
    }

    /**
     * Implemented by the screen that owns the dialogs. This class reads getActivity and
     * getPopupWindow and writes back through setDialog and setPopupWindow.
     */
    public interface DialogHost {
        PopupWindow getPopupWindow();

        void setPopupWindow(PopupWindow popupWindow);

        void setDialog(Dialog dialog);

        void onShowRequested();

        void onDismissRequested();

        void onHideRequested();

        Activity getActivity();

        void dismissAllDialogs();
    }
}
