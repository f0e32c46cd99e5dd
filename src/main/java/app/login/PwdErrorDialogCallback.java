/*
 * Button handler for the password-error dialog. Confirm reports a statistics event and launches
 * SMS login with the activity and phone extra stored on the PwdErrorDialogRunnable; cancel and the
 * other button do nothing.
 */
package app.login;

import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.common.enums.SceneType;
import dialog.CommonDialog;
import account.api.StatisticsReporter;

class PwdErrorDialogCallback implements CommonDialog.ButtonListener {
    final PwdErrorDialogRunnable runnable;

    PwdErrorDialogCallback(PwdErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSureClick() {
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L2S1");
        AccountSdkLoginSmsActivity.launchSmsLogin(runnable.activity, runnable.extra);
    }

    @Override
    public void onCancelClick() {
    }

    @Override
    public void onOtherClick() {
    }
}
