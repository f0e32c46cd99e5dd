package com.renvozo.library.uxkit.dialog;

import android.app.Activity;

/**
 * 对话框的工具
 */
public final class DialogUtils {

    /** The loading dialog shown last; one shows at a time. */
    private static CommonProgressDialog loading;

    /** Shows an indeterminate loading dialog with the message over the activity. */
    public static void showLoading(Activity activity, String message) {
        dismissLoading();
        loading = new CommonProgressDialog(activity);
        loading.setCancelable(false);
        loading.setMessage(message);
        loading.show();
    }

    public static void dismissLoading() {
        if (loading != null) {
            loading.dismiss();
            loading = null;
        }
    }
}
