/*
 * Shows a prompt asking the user to turn on notifications and, on confirm, opens the system
 * notification settings for the app. The nested helper decides when to show it: only while
 * notifications are off and while the version-keyed reminder allows, marking the version right
 * after showing.
 */
package com.renvozo.meitupic.meltenor.selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.dialog.SecureAlertDialog;
import com.renvozo.library.uxkit.util.codingUtil.VersionReminder;
import com.renvozo.mtxx.global.config.AppConfig;

import logging.Logger2;

/**
 * 打开通知的提示弹窗
 */
public class TurnOnNotificationDialog extends SecureAlertDialog implements View.OnClickListener {

    public TurnOnNotificationDialog(@NonNull Context context) {
        super(context, R.style.material_style_dialog);
        // Only an Activity becomes the owner; with any other context getOwnerActivity is null and
        // the confirm button does nothing.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
    }

    private void dismissDialog() {
        dismiss();
    }

    /**
     * 打开系统应用设置界面
     */
    public static void openNotificationSettings(@NonNull Activity activity) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String manufacturer = Build.MANUFACTURER;
            // Matches one device by manufacturer and product, which gets the app details page
            // instead of notification settings.
            boolean isM9 = manufacturer.equalsIgnoreCase("meitu") && Build.PRODUCT.equalsIgnoreCase("t9");
            // Above N_MR1, that is API 26 and later, the platform extra names the package; older
            // versions get the same action with package and uid passed as plain string extras.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && !isM9) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            } else if (!isM9) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            } else {
                // 该机型打开应用详情页
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
            }
            // If no activity handles the intent, the exception is caught and only logged.
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger2.e("TurnOnNotificationDialog", "can not open notification setting activity!");
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismissDialog();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_close) {
            dismissDialog();
        } else if (id == R.id.btn_notify_me) {
            Activity ownerActivity = getOwnerActivity();
            // Skips when the owner is missing, finishing or destroyed, leaving the dialog open;
            // otherwise settings open, the click event is reported and the dialog closes.
            if (ownerActivity != null && !ownerActivity.isFinishing()) {
                if (ownerActivity.isDestroyed()) {
                    return;
                }
                openNotificationSettings(ownerActivity);
                EventReporter.onEvent("push_windowclic");
                dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both buttons route to onClick on this dialog.
        setContentView(R.layout.modular_framework__turn_on_notification_dialog_layout);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_notify_me).setOnClickListener(this);
    }

    public static class NotificationPromptHelper {

        private TurnOnNotificationDialog dialog;
        private VersionReminder versionPref;

        public void showIfNeeded(@NonNull Activity activity) {
            // 若通知已经开启，则不弹窗提示
            if (NotificationManagerCompat.from(BaseApplication.getApplication()).areNotificationsEnabled()) {
                return;
            }

            // Built with the preference key and the current version code; markCurrentVersionShown
            // runs only after the dialog is shown and the event reported.
            versionPref = new VersionReminder("sp_key_turn_on_notification_dialog_shown_versions", String.valueOf(AppConfig.getInstance().getVersionCode()));
            if (versionPref.shouldRemind()) {
                dialog = new TurnOnNotificationDialog(activity);
                dialog.show();
                EventReporter.onEvent("push_windowshow", EventType.AUTO);
                // 标记当前版本弹出过开启通知的提示弹窗
                versionPref.markCurrentVersionShown();
            }
        }
    }
}
