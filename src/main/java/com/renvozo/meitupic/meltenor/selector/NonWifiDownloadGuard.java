/*
 * Gates the download of a single material behind a network check and a per-module non-Wi-Fi
 * confirmation, then passes it to the subclass through startDownload. When a module is set, the
 * confirmation flag is read again from MaterialLimitConfig.tipsByModule on every call. The
 * dialog's confirm button saves a true value there.
 */
package com.renvozo.meitupic.meltenor.selector;

import android.app.Activity;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;

import app.material.feedback.TipBar;
import app.material.observer.PrefOption;
import app.util3.AppTools;
import config.MaterialLimitConfig;
import utils.ToastUtils;
import utils.NetworkUtils;

public abstract class NonWifiDownloadGuard {

    private boolean nonWifiConfirmed = false;
    private CommonAlertDialog alertDialog = null;
    private SubModule subModule = null;

    public NonWifiDownloadGuard(final SubModule s) {
        if (null != s) {
            subModule = s;
        }
    }

    /**
     * An online material whose status is not 2 needs a network; without one, the error goes to the
     * tip bar or to a toast and nothing downloads. A material with status 2 always goes straight
     * to startDownload, on Wi-Fi or not.
     */
    public void checkAndDownload(final Activity activity, final MaterialEntity material, final TipBar callback) {
        if (activity == null) {
            return;
        }
        if (material.isOnline() && material.getDownloadStatus() != 2) {
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                if (callback != null) {
                    callback.show(R.string.material_center_feedback_error_network);
                } else {
                    ToastUtils.showShort(activity.getString(R.string.material_center_feedback_error_network));
                }
                return;
            }
        }
        // With a module set, the saved preference decides the flag each time. With no module, the
        // flag keeps whatever the dialog last set.
        if (subModule != null) {
            final PrefOption<Boolean> value = MaterialLimitConfig.tipsByModule.get(subModule);
            if (value != null && value.getBoolean()) {
                nonWifiConfirmed = true;
            } else {
                nonWifiConfirmed = false;
            }
        }
        if (material.getDownloadStatus() != 2) {
            if (!NetworkUtils.isWifiConnected(BaseApplication.getApplication()) && !nonWifiConfirmed) {
                // An existing dialog is shown again rather than rebuilt, so its confirm button
                // still downloads the material passed to the call that built it.
                if (alertDialog == null) {
                    alertDialog = AppTools.showTwoButtonDialog(activity, activity.getString(R.string.network_alert), activity.getString(R.string.non_wifi_alert_try), activity.getString(R.string.continue_try), (dialog, which) -> {
                        nonWifiConfirmed = true;
                        if (null != subModule) {
                            MaterialLimitConfig.tipsByModule.put(subModule, new PrefOption<>("key_non_wifi_download_prefix" + subModule.name(), true));
                        }
                        alertDialog = null;
                        startDownload(material);
                        dialog.dismiss();
                    }, activity.getString(R.string.meitu_cancel), (dialog, which) -> {
                        alertDialog = null;
                        dialog.dismiss();
                    });
                } else {
                    alertDialog.show();
                }
            } else {
                startDownload(material);
            }
        } else {
            startDownload(material);
        }
    }

    /**
     * Does the actual download; it is called either directly or from the dialog's confirm button
     * once the checks pass.
     */
    public abstract void startDownload(final MaterialEntity material);

}
