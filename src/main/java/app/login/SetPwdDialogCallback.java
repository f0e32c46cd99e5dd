/*
 * Button handler for the set-password dialog. Confirm reports an event and launches SMS login. The
 * other button reports a second event and opens password setup, either for the known phone or,
 * with no phone, through the generic setup. Cancel does nothing.
 */
package app.login;

import android.text.TextUtils;

import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.common.enums.SceneType;
import account.api.StatisticsReporter;
import account.eventbus.AccountSdkFacade;
import dialog.CommonDialog;

class SetPwdDialogCallback implements CommonDialog.ButtonListener {

    final SetPwdDialogRunnable runnable;

    SetPwdDialogCallback(SetPwdDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onSureClick() {
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L2S1");
        AccountSdkLoginSmsActivity.launchSmsLogin(runnable.activity, runnable.extra);
    }

    @Override
    public void onOtherClick() {
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "3", "2", "C3A2L2S2");
        // A null extra or an empty phone falls back to the generic set-password entry without any
        // phone parameters.
        if (runnable.extra == null || TextUtils.isEmpty(runnable.extra.getPhoneNumber())) {
            AccountSdkFacade.startSetPassword(runnable.activity);
        } else {
            // Builds a query fragment such as "phone=12345678901&phone_cc=86"; without an area
            // code it stays "phone=12345678901".
            String param = "phone=" + runnable.extra.getPhoneNumber();
            if (!TextUtils.isEmpty(runnable.extra.getAreaCode())) {
                param += "&phone_cc=" + runnable.extra.getAreaCode();
            }
            AccountSdkFacade.openSetPasswordPage(runnable.activity, param);
        }
    }

    @Override
    public void onCancelClick() {
    }
}
