/*
 * Makes sure that each bubble, font and filter named by a PickerInfoBean is stored locally, then
 * tells the listener. pullDataIfNeed first asks the server for any records missing from the local
 * database and saves them. In both the success and failure paths it then calls
 * startDownloadPickerMaterial. That method puts each online entity not yet downloaded into a
 * shared map keyed by id and may ask for confirmation on mobile data, blocking the caller until
 * the user answers. It then starts the downloads. Two EventBus handlers on the main thread remove
 * ids as their status reaches downloaded or failed, and the map becoming empty triggers
 * onComplete. Cancelling from either dialog sets a flag that stops later work and calls onCancel.
 */
package com.renvozo.album2.picker;

import android.app.Activity;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.meltenor.core.baseentities.Category;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.fonts.entity.FontEntity;
import com.renvozo.meitupic.meltenor.core.redirect.LoadingDialog;
import com.renvozo.meitupic.meltenor.selector.MaterialDownloadController;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.util.ActivityStateUtils;

import app.material.dialog.UpdateVersionDialogManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.util3.AppTools;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import app.material.MaterialDataControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.prefs.PreferenceUtils;

import app.async.BackgroundExecutor;

import download2.DownloadTaskManager;

import com.renvozo.debug.Logger;

import utils.NetworkUtils;

public class PickerDownloadManager {
    private static final String TAG = "PickerDownloadManager";

    /**
     * Preference key; the mobile-data dialog appears only while this is true (true by default).
     * Pressing continue stores false, so later runs on mobile data no longer ask.
     */
    private static final String SP_KEY_SHOW_WIFI_DIALOG_PICKER = "show_wifi_dialog_picker";
    private Activity mActivity;
    private LoadingDialog mWaitingDialog;

    /**
     * Pending downloads keyed by material id or font id. It is filled by
     * startDownloadPickerMaterial and emptied by the main-thread event handlers. Hashtable
     * synchronizes each access, because the two sides can run on different threads.
     */
    private Hashtable<Long, Object> mPickerDownloadList = new Hashtable<>();
    /**
     * Set by either cancel path and never reset, so after a cancel this instance starts no more
     * downloads.
     */
    private boolean mIsCancel = false;
    /**
     * Becomes true when any entity is missing or rejected by the version check, is refused by the
     * controller, or reports a failed download. It is never reset, so callers read it after
     * onComplete to see whether the whole run succeeded.
     */
    public boolean isDownloadFail = false;
    private OnDownloadComplete mListener;
    /**
     * Created only when something is queued, and set back to null, after unregistering its network
     * receiver, once the queue empties or the user cancels.
     */
    MaterialDownloadController mMaterialDownloadController;

    public PickerDownloadManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must not run on the UI thread when the mobile-data dialog can appear. It waits on a latch
     * that only the dialog's buttons, which run on the UI thread, count down. formula_info must be
     * non-null.
     */
    private void startDownloadPickerMaterial(final PickerInfoBean pickerInfoBean) {
        if (mIsCancel) {
            return;
        }

        if (pickerInfoBean != null) {
            for (MaterialBean materialBean : pickerInfoBean.getFormula_info().getBubble()) {
                MaterialEntity materialEntity = MaterialDataControl.queryMaterialEntity(Category.getCategory(materialBean.getCategory_id()),
                        materialBean.getMaterial_id());
                // A false result marks the run as failed and skips this bubble entirely, including
                // its text-piece fonts.
                if (!UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                    isDownloadFail = true;
                    Logger.log(TAG, "get bubble:" + materialBean.getMaterial_id() + " from database fail");
                    continue;
                }
                // status 2: already downloaded
                if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2) {
                    mPickerDownloadList.put(materialBean.getMaterial_id(), materialEntity);
                }
                for (TextPiece textPiece : materialBean.getText_pieces()) {
                    // Text pieces whose font id is -1 need no font download.
                    if (textPiece.getFont_id() == -1L) {
                        continue;
                    }
                    FontEntity fontEntity = MaterialDataControl.queryFontEntity(textPiece.getFont_id());
                    // Unlike bubbles and filters, a font with no database record is skipped
                    // without setting isDownloadFail.
                    if (fontEntity != null && fontEntity.isOnline() && fontEntity.getDownloadStatus() != 2) {
                        mPickerDownloadList.put(fontEntity.getFontId(), fontEntity);
                    }
                }
            }
            // Filters follow the same rules as bubbles but have no fonts.
            for (FilterBean filterBean : pickerInfoBean.getFormula_info().getFilter()) {
                MaterialEntity materialEntity = MaterialDataControl.queryMaterialEntity(Category.getCategory(filterBean.getCategory_id()),
                        filterBean.getMaterial_id());
                if (!UpdateVersionDialogManager.checkVersionRange(materialEntity)) {
                    isDownloadFail = true;
                    Logger.log(TAG, "get filter:" + filterBean.getMaterial_id() + " from database fail");
                    continue;
                }
                if (materialEntity.isOnline() && materialEntity.getDownloadStatus() != 2) {
                    mPickerDownloadList.put(filterBean.getMaterial_id(), materialEntity);
                }
            }
            // The prompt appears only when all of these hold: the activity is alive, something is
            // queued, a network is available, it is not Wi-Fi, and the preference is still true.
            // With no network there is no prompt, and the download step below is still attempted.
            if (ActivityStateUtils.isActivityAlive(mActivity)) {
                if (mPickerDownloadList.size() > 0) {
                    if (NetworkUtils.isNetworkAvailable(mActivity)) {
                        if (!NetworkUtils.isWifi(BaseApplication.getApplication()) &&
                                PreferenceUtils.getBoolean(BaseApplication.getApplication(), SP_KEY_SHOW_WIFI_DIALOG_PICKER, true)) {
                            // wait until the user has answered the non-wifi dialog
                            final CountDownLatch latch = new CountDownLatch(1);
                            // The dialog is built on the UI thread. Both buttons count the latch
                            // down, so the waiting thread resumes either way. Cancel first sets
                            // mIsCancel and calls onCancel, so the check right after the wait
                            // stops the run. setCancelable(false) blocks back-key dismissal, which
                            // would skip both buttons and leave the latch waiting.
                            mActivity.runOnUiThread(() -> AppTools.showTwoButtonDialog(
                                    mActivity, mActivity.getString(R.string.network_alert), mActivity.getString(R.string.non_wifi_alert),
                                    mActivity.getString(R.string.continue_download), (dialog, which) -> {
                                        latch.countDown();
                                        PreferenceUtils.putBoolean(BaseApplication.getApplication(), SP_KEY_SHOW_WIFI_DIALOG_PICKER, false);
                                        dialog.dismiss();
                                    }, mActivity.getString(R.string.meitu_cancel), (dialog, which) -> {
                                        hideWaitingDialog();
                                        mIsCancel = true;
                                        if (mListener != null) {
                                            mListener.onCancel();
                                        }
                                        dialog.dismiss();
                                        latch.countDown();
                                    }).setCancelable(false));
                            // An interrupt ends the wait early, and the run goes on as if the user
                            // had pressed continue.
                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            if (mIsCancel) {
                return;
            }
            // The controller and its network receiver exist only when there is something to
            // download. Every path that empties or abandons the queue unregisters the receiver.
            if (mPickerDownloadList.size() > 0) {
                mMaterialDownloadController = new MaterialDownloadController(null);
                mMaterialDownloadController.setConfirmed(true);
                mMaterialDownloadController.registerNetworkReceiver(mActivity);
            }
            // Registers before any download starts, so completion events for fast downloads are
            // not missed. The check prevents a second registration, which EventBus rejects.
            if (!EventBus.getDefault().isRegistered(PickerDownloadManager.this)) {
                EventBus.getDefault().register(PickerDownloadManager.this);
            }
            // Loops over a copy of the keys, because entries are removed both here and by the
            // event handlers while the loop runs.
            for (Long materialId : new HashSet<>(mPickerDownloadList.keySet())) {
                Object object = mPickerDownloadList.get(materialId);
                if (object instanceof MaterialEntity) {
                    if (mMaterialDownloadController != null) {
                        ((MaterialEntity) object).setThresholdPass(true);
                        // An entry the controller refuses is removed and the run is marked failed.
                        // Otherwise it would stay in the queue forever and onComplete would never
                        // be called.
                        if (!mMaterialDownloadController.checkAndDownload(mActivity, object, null)) {
                            isDownloadFail = true;
                            mPickerDownloadList.remove(materialId);
                        }
                    }
                } else if (object instanceof FontEntity) {
                    // The font is queued with the shared download manager, and its result arrives
                    // through the FontEntity event handler.
                    DownloadTaskManager.getInstance().add((FontEntity) object);
                }
            }

            // Nothing is pending, either because nothing needed downloading or because every entry
            // was refused. The run finishes at once, and onComplete is called on this calling
            // thread, not on the background executor the event handlers use.
            if (mPickerDownloadList.size() == 0) {
                EventBus.getDefault().unregister(PickerDownloadManager.this);
                if (mMaterialDownloadController != null) {
                    mMaterialDownloadController.unregisterNetworkReceiver(mActivity);
                    mMaterialDownloadController = null;
                }
                if (mListener != null) {
                    mListener.onComplete();
                }
            }
        }
    }

    public void hideWaitingDialog() {
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * Called on the main thread for every MaterialEntity event while registered. Status 2
     * (downloaded) removes the id. Status 3 (failed) removes it and marks the run failed. Other
     * statuses change nothing. Example: with pending {101, 7}, a status 2 event for 101 leaves one
     * entry. A later status 3 event for font 7 empties the map, sets isDownloadFail, and triggers
     * the finish steps.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MaterialEntity materialEntity) {
        if (materialEntity != null) {
            // status 2: downloaded, status 3: download failed
            if (materialEntity.getDownloadStatus() == 2) {
                if (mPickerDownloadList.get(materialEntity.getMaterialId()) != null) {
                    mPickerDownloadList.remove(materialEntity.getMaterialId());
                }
            } else if (materialEntity.getDownloadStatus() == 3) {
                mPickerDownloadList.remove(materialEntity.getMaterialId());
                isDownloadFail = true;
            }
            if (mPickerDownloadList.size() == 0) {
                EventBus.getDefault().unregister(PickerDownloadManager.this);
                if (mMaterialDownloadController != null) {
                    mMaterialDownloadController.unregisterNetworkReceiver(mActivity);
                    mMaterialDownloadController = null;
                }
                if (mListener != null) {
                    // onComplete is posted to a background thread even though this handler runs on
                    // the main thread. Listeners must switch threads themselves before touching
                    // UI.
                    BackgroundExecutor.execute(() -> mListener.onComplete());
                }
            }
        }
    }

    /**
     * Joins, with commas, the material ids of bubbles and filters that have no database record and
     * the font ids of text pieces that have none. It also joins the distinct subcategory ids of
     * missing stickers. Example: missing bubbles 11 and 12, a missing font 5 and a missing filter
     * 20 give "11,12,5,20". When both strings are empty, no request is made.
     */
    public void pullDataIfNeed(final PickerInfoBean pickerInfoBean) {
        StringBuilder materialIdBuilder = new StringBuilder();
        StringBuilder subcategoryIdBuilder = new StringBuilder();
        List<MaterialBean> bubble = pickerInfoBean.getFormula_info().getBubble();
        List<FilterBean> filters = pickerInfoBean.getFormula_info().getFilter();
        // Removes duplicates only among subcategory ids; material and font ids can repeat in the
        // request.
        HashSet<Long> hashSet = new HashSet<>();
        for (MaterialBean materialBean : bubble) {
            MaterialEntity materialEntity = MaterialDataControl.queryMaterialEntity(Category.getCategory(materialBean.getCategory_id()), materialBean.getMaterial_id());
            if (materialEntity == null) {
                if (materialBean.getCategory_id() == Category.STICKER.getCategoryId() &&
                        materialBean.getSubcategory_id() != 1012100L) {
                    if (hashSet.add(materialBean.getSubcategory_id())) {
                        subcategoryIdBuilder.append(materialBean.getSubcategory_id());
                        subcategoryIdBuilder.append(",");
                    }
                }
                materialIdBuilder.append(materialBean.getMaterial_id());
                materialIdBuilder.append(",");
            }
            for (TextPiece textPiece : materialBean.getText_pieces()) {
                // A font id of -1 is never requested, even though no record exists for it.
                if (MaterialDataControl.queryFontEntity(textPiece.getFont_id()) == null &&
                        textPiece.getFont_id() != -1L) {
                    materialIdBuilder.append(textPiece.getFont_id());
                    materialIdBuilder.append(",");
                }
            }
        }
        for (FilterBean filterBean : filters) {
            MaterialEntity materialEntity = MaterialDataControl.queryMaterialEntity(Category.getCategory(filterBean.getCategory_id()), filterBean.getMaterial_id());
            if (materialEntity == null) {
                materialIdBuilder.append(filterBean.getMaterial_id());
                materialIdBuilder.append(",");
            }
        }
        // Drops the trailing comma left by the append loop.
        if (materialIdBuilder.length() > 0) {
            materialIdBuilder.deleteCharAt(materialIdBuilder.length() - 1);
        }
        if (subcategoryIdBuilder.length() > 0) {
            subcategoryIdBuilder.deleteCharAt(subcategoryIdBuilder.length() - 1);
        }
        if (materialIdBuilder.length() > 0 || subcategoryIdBuilder.length() > 0) {
            PickerMaterialAPI pickerMaterialAPI = new PickerMaterialAPI();
            pickerMaterialAPI.getPickerMaterial(materialIdBuilder.toString(), subcategoryIdBuilder.toString()
                    , new BaseResponseCallback<String>() {
                        @Override
                        public void handleResponseFailure(ResponseBean errorResponse) {
                            super.handleResponseFailure(errorResponse);
                            Logger.log(TAG, "get picker material info fail");
                            startDownloadPickerMaterial(pickerInfoBean);
                        }

                        @Override
                        public void handleResponseSuccess(String data, boolean isFromCache) {
                            super.handleResponseSuccess(data, isFromCache);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // save data
                                JSONArray jsonArray = jsonObject.optJSONArray("items");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    MaterialDataControl.updateMelteNorData(true, false, -1L, jsonArray.getString(i));
                                }
                                MaterialDataControl.saveFonts(jsonObject.getString("fonts"));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            startDownloadPickerMaterial(pickerInfoBean);
                        }
                    });
        } else {
            startDownloadPickerMaterial(pickerInfoBean);
        }
    }

    public void setListener(OnDownloadComplete listener) {
        mListener = listener;
    }

    /**
     * The dialog is built once and then reused. Touching outside does not dismiss it, but the back
     * key cancels it. Cancelling notifies the listener, unregisters from EventBus and the network
     * receiver, and sets mIsCancel so a later startDownloadPickerMaterial call returns at once.
     */
    public void showWaitingDialog() {
        if (mWaitingDialog == null) {
            mWaitingDialog = new LoadingDialog(mActivity);
            mWaitingDialog.setCanceledOnTouchOutside(false);

            mWaitingDialog.setCancelable(true);
            mWaitingDialog.setTitle(R.string.meitu_camera__loading_picker_text);
            mWaitingDialog.setOnCancelListener(dialog -> {
                mWaitingDialog.cancel();
                if (mListener != null) {
                    mListener.onCancel();
                }
                if (EventBus.getDefault().isRegistered(PickerDownloadManager.this)) {
                    EventBus.getDefault().unregister(PickerDownloadManager.this);
                }
                if (mMaterialDownloadController != null) {
                    mMaterialDownloadController.unregisterNetworkReceiver(mActivity);
                    mMaterialDownloadController = null;
                }
                mIsCancel = true;
            });
        }
        mWaitingDialog.show();
    }

    /**
     * Same logic as the MaterialEntity handler, keyed by font id. Status 2 removes the id, status
     * 3 removes it and marks the run failed, and an empty map finishes the run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FontEntity fontEntity) {
        if (fontEntity != null) {
            if (fontEntity.getDownloadStatus() == 2) {
                if (mPickerDownloadList.get(fontEntity.getFontId()) != null) {
                    mPickerDownloadList.remove(fontEntity.getFontId());
                }
            } else if (fontEntity.getDownloadStatus() == 3) {
                mPickerDownloadList.remove(fontEntity.getFontId());
                isDownloadFail = true;
            }
            if (mPickerDownloadList.size() == 0) {
                EventBus.getDefault().unregister(PickerDownloadManager.this);
                if (mMaterialDownloadController != null) {
                    mMaterialDownloadController.unregisterNetworkReceiver(mActivity);
                    mMaterialDownloadController = null;
                }
                if (mListener != null) {
                    BackgroundExecutor.execute(() -> mListener.onComplete());
                }
            }
        }
    }

    /**
     * onComplete arrives on the calling thread when nothing was pending, and otherwise on a
     * background thread. onCancel arrives on the UI thread, from a dialog button or from
     * cancelling the waiting dialog.
     */
    public interface OnDownloadComplete {
        void onComplete();

        void onCancel();
    }

}
