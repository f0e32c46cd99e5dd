/*
 * Shows one of two blocking dialogs on the camera screen. With no program list, a plain alert
 * shows a message resource; with a list, a dialog shows each program's name, and tapping one opens
 * a settings web page for it. showDialogsDelayed posts showDialogs 200 ms later. showDialogs
 * returns without change when the saved camera permission flag is false, the activity is gone or
 * finishing, or either dialog is already showing. Each dialog is built once and reused until
 * dismissDialogs dismisses it and clears it. Back in either dialog exits the camera.
 */
package app.camera.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.CameraFragment;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.widget.CommonPermissionDialog;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.uxkit.dialog.CommonAlertDialog;
import com.renvozo.pug.core.PugLog;

import java.util.List;

import camera.effect.CameraPrefs;

/**
 * 系统功能权限弹框。
 *
 */
public class CameraPermissionDialogs {

    private CameraFragment fragment;
    private ActivityCamera activity;
    /**
     * Built the first time the alert is needed and reused after that, so its message comes from
     * the call that built it until dismissDialogs clears it.
     */
    private CommonAlertDialog alertDialog;
    /**
     * Built only when null, so its items and the list its click handler captured come from the
     * call that built it until dismissDialogs clears it.
     */
    private CommonPermissionDialog permissionDialog;

    public CameraPermissionDialogs(CameraFragment cameraFragment) {
        fragment = cameraFragment;
        // The host activity must be an ActivityCamera or this cast throws.
        activity = (ActivityCamera) cameraFragment.getHostActivity();
    }

    /**
     * 警告弹框的按键实现方法。
     */
    private boolean onAlertKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        // Back consumes the key and leaves the camera. Any other key, or a null activity, returns
        // false so the dialog keeps its normal key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (activity != null) {
                activity.exitCamera();
                return true;
            }
        }

        return false;
    }

    /**
     * 打开该功能所对应的手机权限界面。
     *
     * @param programs 功能列表
     * @param index    功能所在列表的索引
     */
    private void openPermissionPage(List<MTCamera.SecurityProgram> programs, int index) {
        // An index at or past the end is ignored. A negative index makes get throw, and that is
        // caught and logged below.
        if (index < programs.size()) {
            try {
                MTCamera.SecurityProgram securityProgram = programs.get(index);
                // The program's type forms the path, and "#" plus its version code is appended
                // unless the code is -1.
                String url = "https://settings.example/api/setting/" + securityProgram.getType();

                if (securityProgram.getVersionCode() != -1) {
                    url = url + "#" + securityProgram.getVersionCode();
                }

                PugLog.recordLevel4("FragmentCamera", ">>>permission url = " + url);

                Intent intent = new Intent("com.renvozo.intent.mtxx.view.commonwebview");
                intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
                intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", false);
                // If no activity handles the action, startActivity throws
                // ActivityNotFoundException, which is logged below.
                activity.startActivity(intent);
            } catch (Exception e) {
                PugLog.recordThrowable("FragmentCamera", e);
            }
        }
    }

    /**
     * 手机权限弹框的按键实现方法。
     */
    private boolean onPermissionKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (activity != null) {
                activity.exitCamera();
                return true;
            }
        }
        return false;
    }

    /**
     * 显示授权弹框，对于系统功能问题弹功能给授权弹框，
     * 对于系统权限的问题，弹手机权限的弹框。
     *
     * @param securityProgramList 手机权限列表
     * @param alertRid            系统功能开启时弹框显示的提示语的资源id
     */
    private void showDialogs(List<MTCamera.SecurityProgram> securityProgramList, int alertRid) {

        // The checks run in this order each time, so no dialog shows while the saved permission
        // flag is false or while another of these dialogs is up.
        if (!CameraPrefs.getInstance().hasCameraPermission()) {
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }


        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }

        // A null list selects the plain alert with the given message; otherwise the permission
        // list is shown and alertRid is unused.
        if (securityProgramList == null) {
            if (alertDialog == null) {
                CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(activity);
                alertDialog = builder.setTitle(R.string.meitu_camera__selfie_set_permission)
                        .setMessage(alertRid)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setPositiveButton(R.string.meitu_camera__common_ok, CameraPermissionDialogs::onOkClicked)
                        .createWithStyle(1);

                alertDialog.setOnKeyListener(this::onAlertKey);
            }

            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }

        } else {
            // Item labels are the programs' names, in list order, so a tapped position is also an
            // index into securityProgramList.
            int n = securityProgramList.size();
            String[] items = new String[n];
            for (int i = 0; i < n; i++) {
                items[i] = securityProgramList.get(i).getName();
            }

            if (permissionDialog == null) {
                permissionDialog = new CommonPermissionDialog.Builder(activity)
                        .setMessage(R.string.meitu_camera__selfie_set_permission_tip1_1)
                        .setItems(items)
                        .setOnItemClickListener(i -> openPermissionPage(securityProgramList, i))
                        .create();
                permissionDialog.setOnKeyListener(this::onPermissionKey);
            }

            if (!permissionDialog.isShowing()) {
                permissionDialog.show();
            }
        }
    }

    /**
     * 关闭弹框
     */
    public void dismissDialogs() {
        // Both references are set to null so the next show builds fresh dialogs with the new
        // arguments.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        permissionDialog = null;
    }

    /**
     * 延时显示此弹框。
     */
    public void showDialogsDelayed(List<MTCamera.SecurityProgram> securityProgramList, int alertRid) {
        // Nothing is posted if the fragment has no view. The posted call checks the activity and
        // dialog state again when it runs 200 ms later.
        View view = fragment.getView();
        if (view != null) {
            view.postDelayed(() -> showDialogs(securityProgramList, alertRid), 200L);
        }
    }


    private static void onOkClicked(DialogInterface dialog, int which) {
    }
}
