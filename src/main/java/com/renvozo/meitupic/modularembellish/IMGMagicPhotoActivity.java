package com.renvozo.meitupic.modularembellish;

import androidx.appcompat.app.AppCompatActivity;

import com.renvozo.library.uxkit.dialog.CommonProgressDialog;

/**
 * The magic-photo editor, the screen that hosts the photo-template selector. Only what the
 * selector calls is here: a loading dialog while a template's music downloads.
 */
public class IMGMagicPhotoActivity extends AppCompatActivity {

    private CommonProgressDialog loadingDialog;

    public void showLoading() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new CommonProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
