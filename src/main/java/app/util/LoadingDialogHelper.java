/*
 * Keeps one shared progress dialog that is shown with a message and later dismissed.
 */
package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.renvozo.util.ContextUtils;

public class LoadingDialogHelper {
    private static ProgressDialog dialog;

    public static synchronized void showDialog(Context context, String msg) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.show();
    }

    public static synchronized void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                // Assumes the dialog's context is a ContextWrapper and dismisses only when its
                // base context is still valid. Any exception, such as a failed cast, is printed
                // and swallowed.
                Context dialogContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (ContextUtils.isContextValid(dialogContext)) {
                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
