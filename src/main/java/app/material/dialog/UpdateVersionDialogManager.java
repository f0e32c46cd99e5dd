/*
 * Shows a non-cancelable alert asking the user to update, and runs the update request that
 * follows. Confirming installs this object as the push-update listener and asks PushUpdateHelper
 * for update data, unless a request is already outstanding, the activity is no longer valid or the
 * network is down. The helper's result callbacks are posted to the handler, so startUpdate and
 * resetUpdating run on the thread that built the manager. The `updating` flag is shared by the
 * confirm, cancel and result paths to block duplicate requests. The activity and the dialog are
 * held weakly, and the dialog is rebuilt lazily whenever it has been collected.
 */
package app.material.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.renvozo.framework.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.meitupic.framework.pushagent.helper.PushUpdateHelper;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity;
import com.renvozo.meitupic.meltenor.core.baseentities.tables.SubCategoryEntity;
import com.renvozo.meitupic.meltenor.selector.MaterialCollectionFacade;
import com.renvozo.pug.core.PugLog;
import com.renvozo.pushagent.bean.UpdateData;
import com.renvozo.util.ActivityStateUtils;

import java.lang.ref.WeakReference;

import appflag.AppFlagHelper;
import utils.NetworkUtils;
import toast.ToastUtil;

/**
 * 素材版本更新提示对话框的控制器
 */
public class UpdateVersionDialogManager implements PushUpdateHelper.PushUpdateListener {

    /**
     * 应用的appFlag
     */
    public static final int appFlag = AppFlagHelper.getAppFlag(BaseApplication.getApplication());
    
    /**
     * Held weakly so the manager does not keep the activity alive; each use reads it again and
     * checks it before acting.
     */
    private WeakReference<Activity> activityRef;
    /** 是否正在升级中*/
    private boolean updating = false;
    
    /**
     * Weak as well, so the dialog may be collected between shows; ensureDialog treats a cleared
     * reference like a missing one and builds a new dialog.
     */
    private WeakReference<CommonAlertDialog> dialogRef;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the manager must be
     * created on a thread that has one, normally the UI thread.
     */
    private Handler handler = new Handler();

    public UpdateVersionDialogManager(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }
    
    /**
     * 检查素材的版本范围.
     *
     * @return material为null时返回false, 否则返回true
     */
    public static boolean checkVersionRange(final MaterialEntity material) {
        if (material == null) {
            return false;
        }
        // The result depends only on the null check: both the facade branch and the plain branch
        // return true.
        if(material instanceof MaterialCollectionFacade){
            final SubCategoryEntity entity = ((MaterialCollectionFacade)material).getSubCategoryEntity();
            entity.getMinVersion();
            entity.getMaxVersion();
            return true;
        }
        material.getMinVersion();
        material.getMaxVersion();
        return true;
    }
    
    /**
     * Builds the dialog only when there is none yet or it was collected. If the activity is
     * already gone it returns without building, and showDialog then shows nothing.
     */
    private void ensureDialog() {
        if (dialogRef == null || dialogRef.get() == null) {
            Context context = activityRef.get();
            if (context == null) {
                return;
            }
            Dialog dialog = new CommonAlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(context.getResources()
                            .getString(R.string.material_center__update_version_dialog_content))
                    .setCanceledOnTouchOutside(false)
                    .setPositiveButton(context.getResources()
                            .getString(R.string.material_version_tip_update_now), this::onUpdateConfirmed)
                    .setNegativeButton(R.string.meitu_cancel, this::onUpdateCancelled)
                    .create();
            dialogRef = new WeakReference<>((CommonAlertDialog) dialog);
            // The dismiss and key listeners are static method references, so they capture no
            // manager instance; only the two button handlers refer back to this object.
            dialog.setOnDismissListener(UpdateVersionDialogManager::onDialogDismissed);
            dialog.setOnKeyListener(UpdateVersionDialogManager::onDialogKey);
        }
    }
    
    /**
     * Ignores taps while a request is pending. The flag is cleared only by a cancel, a received
     * result or a push error.
     */
    private void onUpdateConfirmed(DialogInterface dialog, int which) {
        if (updating) {
            return;
        }
        // Registration happens before the activity and network checks, so the listener stays
        // installed even when one of those checks returns early.
        registerUpdateListener();
        if (!ActivityStateUtils.isActivityValid(activityRef.get())) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.material_center_feedback_error_network);
            return;
        }
        // Set before the request goes out, so a second tap that arrives before the helper answers
        // is dropped by the guard above.
        updating = true;
        //请求更新数据
        PushUpdateHelper.getInstance().requestUpdateData();
    }
    
    /**
     * Removes the listener and clears the flag, so a late result from an earlier request no longer
     * reaches this manager.
     */
    private void onUpdateCancelled(DialogInterface dialog, int which) {
        // 取消接受监听
        unregisterUpdateListener();
        updating = false;
        dialog.dismiss();
    }
    
    private static void onDialogDismissed(DialogInterface dialog) {
        PugLog.recordLevel1("UpdateVersionDialogManager", "onUpdateVersionDialogDismiss");
    }
    
    /**
     * Back only dismisses the dialog and consumes the key. It does not run onUpdateCancelled, so
     * the listener and the flag keep their current values.
     */
    private static boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            return true;
        }
        return false;
    }
    
    /**
     * 处理收到的更新数据
     */
    private void startUpdate(UpdateData data) {
        // Cleared before the activity check, so a result that arrives after the activity is gone
        // still lets a later confirm send a new request.
        updating = false; // 收到结果后重置更新状态
        final Activity activity = activityRef.get();
        if (!ActivityStateUtils.isActivityValid(activity)) {
            return;
        }
        PushUpdateHelper.handleUpdate(data, activity);
    }
    
    private void resetUpdating() {
        updating = false;
    }
    
    @Override
    public void onUpdateDataReceived(UpdateData data) {
        PugLog.recordLevel1("UpdateVersionDialogManager", "onUpdateControllerHasUpdate");
        // The result is handed to the handler's thread rather than handled on the thread that
        // calls back.
        handler.post(() -> startUpdate(data));
    }
    
    @Override
    public void onPushError(int errCode) {
        PugLog.recordLevel1("UpdateVersionDialogManager", "onUpdateControllerRequestError: " + errCode);
        handler.post(this::resetUpdating);
    }

    /**
     * 注册版本升级监听
     */
    public void registerUpdateListener() {
        // Installs this manager through the helper's static setter; unregisterUpdateListener
        // passes null to the same setter.
        PushUpdateHelper.setPushListener(this);
    }
    
    /**
     * 展示对话框
     */
    public void showDialog() {
        // ensureDialog may leave no dialog when the activity is gone, so the reference is checked
        // again before showing.
        ensureDialog();
        if (dialogRef != null && dialogRef.get() != null) {
            dialogRef.get().show();
        }
    }
    
    /**
     * 反注册版本升级监听
     */
    public void unregisterUpdateListener() {
        PushUpdateHelper.setPushListener(null);
    }
}
