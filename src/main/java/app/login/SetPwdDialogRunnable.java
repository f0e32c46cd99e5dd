/*
 * Reports a statistics event, then builds and shows a non-cancelable three-button dialog whose
 * body is the server message. It stores the dialog in PhoneLogin.setPwdDialog and clears that on
 * dismiss. It must run on the UI thread; PhoneLogin.showSetPwdDialog posts it there. The fields
 * are package-visible so SetPwdDialogCallback can read the activity and the phone extra when a
 * button is tapped.
 */
package app.login;

import android.content.DialogInterface;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.common.enums.SceneType;
import account.api.StatisticsReporter;
import dialog.CommonDialog;

final class SetPwdDialogRunnable implements Runnable {
    final BaseAccountSdkActivity activity;
    final String message;
    final AccountSdkPhoneExtra extra;

    SetPwdDialogRunnable(BaseAccountSdkActivity activity, String message, AccountSdkPhoneExtra extra) {
        this.activity = activity;
        this.message = message;
        this.extra = extra;
    }

    @Override
    public void run() {
        // Reported each time the dialog is about to be built, before any button is tapped.
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "1", "C3A1L2");
        PhoneLogin.setPwdDialog = new CommonDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(activity.getResources().getString(R.string.accountsdk_login_dialog_title))
                .setContent(message)
                .setCancelText(activity.getResources().getString(R.string.accountsdk_cancel))
                .setOtherText(activity.getResources().getString(R.string.accountsdk_login_phone_set_pwd))
                .setSureText(activity.getResources().getString(R.string.accountsdk_login_quick_dialog_sure))
                .setButtonListener(new SetPwdDialogCallback(this))
                .build();
        // The static reference is reset to null however the dialog is closed.
        PhoneLogin.setPwdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                PhoneLogin.setPwdDialog = null;
            }
        });
        PhoneLogin.setPwdDialog.show();
    }
}
