/*
 * Builds and shows the non-cancelable password-error dialog with a fixed title, body, cancel label
 * and confirm label, and stores it in PhoneLogin.pwdErrorDialog. It must run on the UI thread;
 * PhoneLogin.showPwdErrorDialog posts it there. The activity and phone extra are package fields so
 * that PwdErrorDialogCallback can read them when confirm is tapped.
 */
package app.login;

import android.content.DialogInterface;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import dialog.CommonDialog;

final class PwdErrorDialogRunnable implements Runnable {
    final BaseAccountSdkActivity activity;
    final AccountSdkPhoneExtra extra;

        PwdErrorDialogRunnable(BaseAccountSdkActivity activity, AccountSdkPhoneExtra extra) {
            this.activity = activity;
            this.extra = extra;
        }

        @Override
        public void run() {
            PhoneLogin.pwdErrorDialog = new CommonDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(activity.getResources().getString(R.string.accountsdk_login_dialog_title))
                    .setContent(activity.getResources().getString(R.string.accountsdk_login_phone_error_pwd))
                    .setCancelText(activity.getResources().getString(R.string.accountsdk_cancel))
                    .setSureText(activity.getResources().getString(R.string.accountsdk_login_quick_dialog_sure))
                    .setButtonListener(new PwdErrorDialogCallback(this))
                    .build();
            // The static reference is reset to null however the dialog is closed, so it is
            // non-null only between build and dismissal.
            PhoneLogin.pwdErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    PhoneLogin.pwdErrorDialog = null;
                }
            });
            PhoneLogin.pwdErrorDialog.show();
        }
    }
