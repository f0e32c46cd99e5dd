/*
 * Debounces a request, then on the main thread shows an optional long toast and, if
 * AccountLoginHelper.isSkipAllowed() is true, logs out and opens the home screen from the logout
 * callback.
 */
package app.util4;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;

import clickutil.RapidActionGuard;
import toast.ToastUtil;

public class HomeNavigator {

    public static void scheduleHome(String message) {
        // Repeat calls within the 1000 window of RapidActionGuard return here, so neither the
        // toast nor the logout happens a second time.
        if (RapidActionGuard.isRapidActionWithin(1000)) {
            return;
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> clearSessionAndGoHome(message));
    }

    private static void launchHome() {
        Intent intent = new Intent();
        intent.setAction("com.renvozo.intent.action.GO_HOME");
        intent.setPackage(BaseApplication.getApplication().getPackageName());
        // NEW_TASK is needed because the Application context, not an Activity, starts this intent;
        // CLEAR_TOP with SINGLE_TOP reuses an existing home instance and clears what sits above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        BaseApplication.getApplication().startActivity(intent);
    }

    private static void clearSessionAndGoHome(String message) {
        if (!TextUtils.isEmpty(message)) {
            ToastUtil.showLongToast(message);
        }
        if (AccountLoginHelper.isSkipAllowed()) {
            AccountLoginHelper.logout(HomeNavigator::launchHome);
        }
    }

}
