/*
 * Starts downloads for three kinds of target (a single material, a sub-category or a collection
 * facade) after checking the network, and off Wi-Fi after a user confirmation. checkAndDownload is
 * the entry point: it sorts the target by type, rejects it with an error message when there is no
 * network, and then either queues it at once or stores it as pending and shows a two-button
 * dialog. Confirming saves a per-module preference in MaterialLimitConfig.tipsByModule and starts
 * the download. Once registered, the connectivity receiver downloads pending targets when the
 * device is connected again. Each download path tells the state listener first, then queues with
 * MaterialDownloadManager, then tells the result listener.
 */
package com.renvozo.meitupic.meltenor.selector;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.meltenor.core.baseentities.SubModule;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager;
import com.renvozo.meitupic.meltenor.core.entities.CameraSticker;

import java.util.ArrayList;
import java.util.List;

import app.material.MaterialDataControl;
import app.material.feedback.TipBar;
import app.material.observer.PrefOption;
import app.material.unlock.MaterialAdsDialogFragment;
import app.util3.AppTools;
import config.MaterialLimitConfig;
import utils.ToastUtils;
import utils.NetworkUtils;

public class MaterialDownloadController {

    /**
     * Once true, off-Wi-Fi requests skip the dialog. It is set by confirming the dialog, by
     * setConfirmed, or by the module's saved preference read in checkAndDownload, and only
     * setConfirmed can set it back to false.
     */
    private boolean confirmed = false;
    private CommonAlertDialog alertDialog = null;
    /**
     * Targets waiting on the non-Wi-Fi answer; the receiver downloads each non-null one and then
     * clears it.
     */
    private MaterialEntity pendingMaterial = null;
    private SubCategoryEntity pendingCategory = null;
    private MaterialCollectionFacade pendingFacade = null;
    private SubModule subModule = null;
    private DownloadStateListener stateListener;
    private DownloadResultListener resultListener;

    /**
     * On a connectivity change that leaves the device connected, closes any open dialog and
     * downloads the pending targets in the order material, sub-category, facade. The material is
     * passed with no activity, so its unlock dialog is never shown from here.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "android.net.conn.CONNECTIVITY_CHANGE")) {
                if (NetworkUtils.isNetworkConnected(BaseApplication.getApplication())) {
                    dismissAlert();
                    if (context != null) {
                        if (null != pendingMaterial) {
                            downloadMaterial(pendingMaterial, null);
                            pendingMaterial = null;
                        }
                        if (null != pendingCategory) {
                            downloadSubCategory(pendingCategory);
                            pendingCategory = null;
                        }
                        if (null != pendingFacade) {
                            downloadCollection(pendingFacade);
                            pendingFacade = null;
                        }
                    }
                }
            }
        }
    };

    private final IntentFilter networkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    /**
     * A null module leaves subModule null, which turns off both reading and saving the per-module
     * non-Wi-Fi preference.
     */
    public MaterialDownloadController(final SubModule s) {
        if (null != s) {
            subModule = s;
        }
    }

    private void downloadCollection(@NonNull final MaterialCollectionFacade facade) {
        if (null != stateListener) {
            stateListener.onMaterialCollectionChanged(facade);
        }
        // Only materials that pass filterDownloadable are queued, yet both listeners are still
        // told when none pass.
        MaterialDownloadManager.getInstance().addAll(filterDownloadable(facade.getSubCategoryEntity().getMaterials()));
        if (null != resultListener) {
            resultListener.onMaterialCollectionChanged(facade);
        }
    }

    /**
     * With an activity and a material in unlock status, shows the ads dialog and downloads only
     * from its callback. The callback marks the threshold as passed, saves threshold status 1 for
     * CameraSticker materials, and calls this method again with a null activity so the dialog is
     * not shown twice. On that path the state listener is told on both calls.
     */
    private void downloadMaterial(@NonNull final MaterialEntity material, FragmentActivity activity) {
        if (null != stateListener) {
            stateListener.onMaterialChanged(material);
        }
        if (activity != null && material.isUnlockStatus()) {
            MaterialAdsDialogFragment.Launcher.showDialog(activity, material, 0L, () -> {
                material.setThresholdPass(true);
                if (material instanceof CameraSticker) {
                    MaterialDataControl.updateThresholdStatus(material.getMaterialId(), 1);
                }
                downloadMaterial(material, null);
            });
        } else {
            MaterialDownloadManager.getInstance().add(material);
            if (null != resultListener) {
                resultListener.onMaterialResult(material);
            }
        }
    }

    private void downloadSubCategory(@NonNull final SubCategoryEntity subCategory) {
        if (null != stateListener) {
            stateListener.onSubCategoryChanged(subCategory);
        }
        MaterialDownloadManager.getInstance().addAll(filterDownloadable(subCategory.getMaterials()));
        if (null != resultListener) {
            resultListener.onSubCategoryChanged(subCategory);
        }
    }

    /**
     * Keeps materials with status 0, 3 or -1 whose version range admits the app's version code:
     * strictly between min and max, or equal to both. With min 100 and max 200, code 150 passes
     * but 100 and 200 fail; with min and max both 150, only code 150 passes.
     */
    private List<MaterialEntity> filterDownloadable(@NonNull final List<MaterialEntity> materials) {
        final List<MaterialEntity> downloadable = new ArrayList<>();
        int status;
        int minVersion;
        int maxVersion;
        int versionCode;
        for (final MaterialEntity material : materials) {
            status = material.getDownloadStatus();
            minVersion = material.getMinVersion();
            maxVersion = material.getMaxVersion();
            versionCode = AppTools.getAppVersionCode(BaseApplication.getApplication());
            if (status == 0 || status == 3 || status == -1) {
                if (versionCode < maxVersion && versionCode > minVersion || versionCode == minVersion && versionCode == maxVersion) {
                    downloadable.add(material);
                }
            }
        }
        return downloadable;
    }

    /**
     * Handler for the confirm button. Marks the session as confirmed and saves a true preference
     * under the prefix plus the module name. It then clears all pending targets, so the receiver
     * won't start them again, and downloads the target captured when the dialog was built.
     */
    private void onNonWifiConfirmed(final boolean isMaterial, final Object target, Activity activity,
                                    final boolean isSubCategory, final DialogInterface dialog, final int which) {
        confirmed = true;
        if (null != subModule) {
            MaterialLimitConfig.tipsByModule.put(subModule, new PrefOption<>("key_non_wifi_download_prefix" + subModule.name(), true));
        }
        alertDialog = null;
        pendingMaterial = null;
        pendingCategory = null;
        pendingFacade = null;
        if (isMaterial) {
            downloadMaterial((MaterialEntity) target, (FragmentActivity) activity);
        } else if (isSubCategory) {
            downloadSubCategory((SubCategoryEntity) target);
        } else {
            downloadCollection((MaterialCollectionFacade) target);
        }
        dialog.dismiss();
    }

    /**
     * The pending sub-category and facade fields are left as they are; only the dialog reference
     * and the pending material are cleared.
     */
    private void onNonWifiCanceled(DialogInterface dialog, int which) {
        alertDialog = null;
        pendingMaterial = null;
        dialog.dismiss();
    }

    /**
     * If the dialog exists but is not showing, the reference is kept.
     */
    public void dismissAlert() {
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Returns false for a null activity, for a null or unsupported target, or when there is no
     * network (after showing the error on the tip bar or as a toast). Returns true both when a
     * download starts and when the non-Wi-Fi dialog is shown instead.
     */
    public <T> boolean checkAndDownload(final Activity activity, T downloadTarget, final TipBar callback) {
        if (null == activity) {
            return false;
        }
        // An object that is both a MaterialEntity and a MaterialCollectionFacade is handled as a
        // facade, not as a single material.
        final boolean isMaterial = MaterialEntity.class.isInstance(downloadTarget) && !MaterialCollectionFacade.class.isInstance(downloadTarget);
        final boolean isSubCategory = SubCategoryEntity.class.isInstance(downloadTarget);
        final boolean isFacade = MaterialCollectionFacade.class.isInstance(downloadTarget);
        if (downloadTarget == null || (!isMaterial && !isSubCategory && !isFacade)) {
            return false;
        }
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            if (callback != null) {
                callback.show(R.string.material_center_feedback_error_network);
            } else {
                ToastUtils.showShort(activity.getString(R.string.material_center_feedback_error_network));
            }
            return false;
        }
        if (subModule != null) {
            final PrefOption<Boolean> value = MaterialLimitConfig.tipsByModule.get(subModule);
            // The saved preference can only turn confirmed on; a stored false leaves an earlier
            // true in place.
            confirmed = confirmed || (value != null && value.getBoolean());
        }
        // Any network type string other than "wifi" shows the dialog, unless the user has already
        // confirmed.
        if (!"wifi".equals(NetworkUtils.getNetworkType(activity)) && !confirmed) {
            if (isMaterial) {
                pendingMaterial = (MaterialEntity) downloadTarget;
            } else if (isSubCategory) {
                pendingCategory = (SubCategoryEntity) downloadTarget;
            } else {
                pendingFacade = (MaterialCollectionFacade) downloadTarget;
            }
            // A dialog left from an earlier request is dropped, so the new dialog carries the
            // callbacks of this target.
            if (alertDialog != null) {
                alertDialog.dismiss();
            }
            // The button lambdas capture this target and its type flags, so confirming downloads
            // this target even if the pending fields change later.
            alertDialog = AppTools.showTwoButtonDialog(activity, activity.getString(R.string.network_alert), activity.getString(R.string.non_wifi_alert), activity.getString(R.string.continue_download),
                    (dialog, which) -> onNonWifiConfirmed(isMaterial, downloadTarget, activity, isSubCategory, dialog, which),
                    activity.getString(R.string.meitu_cancel), (dialog, which) -> onNonWifiCanceled(dialog, which));
        } else {
            if (isMaterial) {
                // For a material target the activity is cast here, so it must be a
                // FragmentActivity.
                downloadMaterial((MaterialEntity) downloadTarget, (FragmentActivity)activity);
            } else if (isSubCategory) {
                downloadSubCategory((SubCategoryEntity) downloadTarget);
            } else {
                downloadCollection((MaterialCollectionFacade) downloadTarget);
            }
        }
        return true;
    }

    public void setConfirmed(final boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setResultListener(@Nullable final DownloadResultListener l) {
        resultListener = l;
    }

    public void setStateListener(@Nullable final DownloadStateListener l) {
        stateListener = l;
    }

    /**
     * Should be paired with unregisterNetworkReceiver on the same activity, so that pending
     * targets are retried only while it is registered.
     */
    public void registerNetworkReceiver(final Activity activity) {
        if (activity != null) {
            activity.registerReceiver(networkReceiver, networkFilter);
        }
    }

    /**
     * Closes any showing dialog first. Android's unregisterReceiver throws
     * IllegalArgumentException if the receiver was never registered.
     */
    public void unregisterNetworkReceiver(final Activity activity) {
        if (activity != null) {
            dismissAlert();
            activity.unregisterReceiver(networkReceiver);
        }
    }

    /**
     * Told before a target is queued, and for a material also before its unlock dialog.
     */
    public interface DownloadStateListener {
        void onMaterialChanged(@NonNull final MaterialEntity material);
        void onSubCategoryChanged(@NonNull final SubCategoryEntity subCategory);
        void onMaterialCollectionChanged(@NonNull final MaterialCollectionFacade facade);
    }

    /**
     * Told after the target has been handed to MaterialDownloadManager.
     */
    public interface DownloadResultListener {
        void onMaterialResult(@NonNull final MaterialEntity material);
        void onSubCategoryChanged(@NonNull final SubCategoryEntity subCategory);
        void onMaterialCollectionChanged(@NonNull final MaterialCollectionFacade facade);
    }

}
