/*
 * Keeps at most one progress dialog reference: showing a new dialog first dismisses the previous
 * one, and dismissing always drops the reference. Failures in either step are printed and not
 * rethrown.
 */
package utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.renvozo.util.ContextUtils;

/**
 * 进度框
 */

public class ProgressDialogHelper {

    private ProgressDialog progressDialog;

    public void showProgress(Context context, String msg) {
        try {
            // A second call dismisses the first dialog before replacing the reference.
            dismissProgress();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(msg);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()
                    && ContextUtils.isContextAlive(((ContextWrapper) progressDialog.getContext()).getBaseContext())) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
