/*
 * Owns at most one model-download dialog for its host activity. showDownloadDialog builds the
 * dialog on first use and shows it, and dismissDownloadDialog closes it and drops the reference,
 * so the next show builds a fresh one with new texts and models.
 */
package com.renvozo.meitupic.modularembellish.zalvaria;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.meitupic.meltenor.module.ModuleEnum;

public class ModelDownloadController extends AbsUIController {
    private ModelDownloadDialog downloadDialog;

    public ModelDownloadController(@NonNull Activity hostActivity) {
        // The cast requires the host activity to implement UIControllerManager; otherwise
        // construction throws ClassCastException.
        super(hostActivity, (UIControllerManager) hostActivity);
    }

    /**
     * 关闭模型下载弹出层
     */
    public void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            // Clearing the field is what lets the next showDownloadDialog apply new arguments.
            downloadDialog = null;
        }
    }

    /**
     * 展示模型下载弹出层
     */
    public void showDownloadDialog(int tipResId,
                                   int downloadButtonResId,
                                   ModuleEnum[] models,
                                   @Nullable ModelDownloadDialog.DownloadDialogListener listener) {
        Activity secureActivity = getSecureContextForUI();
        // With no usable activity the request is dropped silently and no dialog is created.
        if (secureActivity == null) {
            return;
        }

        // Texts, models and listener are applied only when the dialog is built, so later calls
        // with other arguments reshow the first dialog unchanged until dismissDownloadDialog
        // clears it.
        if (downloadDialog == null) {
            downloadDialog = new ModelDownloadDialog(secureActivity);
            downloadDialog.setTexts(tipResId, downloadButtonResId);
            downloadDialog.setDownloadParams(models, listener);
            // Back can cancel the dialog, but a touch outside it cannot.
            downloadDialog.setCancelable(true);
            downloadDialog.setCanceledOnTouchOutside(false);
        }

        downloadDialog.show();
    }
}
