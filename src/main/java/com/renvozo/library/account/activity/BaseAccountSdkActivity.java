package com.renvozo.library.account.activity;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the account SDK's screens: toasts, a loading dialog, and strong references to the
 * callbacks and windows that requests hold only weakly, kept until the screen is destroyed.
 */
public class BaseAccountSdkActivity extends AppCompatActivity {

    private final List<Object> heldReferences = new ArrayList<>();
    private ProgressDialog loadingDialog;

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

    @Override
    protected void onDestroy() {
        q5();
        heldReferences.clear();
        super.onDestroy();
    }
}
