/*
 * Runs operator-based one-tap login. getQuickLoginPhone and preGetPhone2 gate on GDPR, abroad mode
 * and the detected operator, and getQuickLoginPhone also on the quick-login switch, before asking
 * the operator's provider for anything. startLogin chooses between the quick login screen, email
 * login and SMS login. quickLogin fetches an operator token through the matching provider;
 * requestQuickLoginToken exchanges it at the access-token endpoint, and QuickLoginCallback handles
 * the reply. Each non-success reply releases the provider through QuickLoginFactory.release and
 * posts a ReadOnlyText on EventBus. quickLoginFailCount is static and is only incremented in this
 * class, so failures add up across attempts.
 */
package app.login;

import com.renvozo.grace.http.HttpRequest2;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.renvozo.grace.http.c_2;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginEmailActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.bean.AccountSdkLoginResponseBean;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.open.MobileOperator;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.gdprsdk.GDPRManager;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.MobileOperatorHelper;
import dialog.CommonDialog;
import org.greenrobot.eventbus.EventBus;
import app.model2.ReadOnlyText;
import app.net.download.StringResponseHandler;
import account.PlatformSupportCache;
import account.api.StatisticsReporter;
import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import quicklogin.operator.CmccParams;
import quicklogin.operator.CtccParams;
import quicklogin.operator.LegacyParams;
import quicklogin.operator.QuickLoginFactory;
import quicklogin.operator.TokenCallback;
import api.AccountApi;
import utils.NetworkUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickLogin {

    /**
     * Operator names read once from MobileOperator; quickLogin compares its mno string against
     * these to pick a provider.
     */
    public static final String cmccName = MobileOperator.CMCC.getOperatorName();
    public static final String ctccName = MobileOperator.CTCC.getOperatorName();
    public static final String cuccName = MobileOperator.CUCC.getOperatorName();
    /**
     * Shared by all attempts; from the third failure on, handleQuickLoginFailure switches from the
     * plain error to the dialog or the "more" message.
     */
    public static int quickLoginFailCount = 0;

    /**
     * Masks the given number and compares it with the masked phone from the provider. Characters
     * at index 3 to 6 become "****", e.g. "12345678901" becomes "123****8901". An empty value on
     * either side gives false.
     */
    public static boolean isSamePhone(Context context, String phoneNumber) {
        final String tmpPhone = getQuickLoginPhone(context);
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(tmpPhone)) {
            return false;
        }

        StringBuilder phoneNum = new StringBuilder(phoneNumber);
        phoneNum.replace(3, 7, "****");
        return phoneNum.toString().equals(tmpPhone);
    }

    /**
     * Runs on the UI thread. With from == 0, the first two failures (count 1 and 2) show the
     * quick-login error through I5 and later ones open the SMS-login dialog. Any other from uses
     * G5 with the plain error for the first two and the "more" text after that.
     */
    private static void handleQuickLoginFailure(final BaseAccountSdkActivity activity, final int from, final AccountSdkPhoneExtra extra) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runNoOp();
                AccountSdkLoginUtils.dismissHost(activity);
                quickLoginFailCount++;
                if (from == 0) {
                    if (quickLoginFailCount < 3) {
                        activity.I5(activity.getResources().getString(R.string.accountsdk_login_quick_error));
                    } else {
                        showQuickLoginDialog(activity, extra);
                    }
                } else {
                    if (quickLoginFailCount < 3) {
                        activity.G5(activity.getResources().getString(R.string.accountsdk_login_quick_error));
                    } else {
                        activity.G5(activity.getResources().getString(R.string.accountsdk_login_quick_error_more));
                    }
                }
            }
        });
    }

    /**
     * Returns "" when GDPR applies, the app is abroad, quick login is off, or no operator is
     * detected. Otherwise it returns the provider's getToken2 value, which isSamePhone treats as
     * the masked phone.
     */
    @NonNull
    public static String getQuickLoginPhone(Context context) {
        final boolean isEu = GDPRManager.isInGdpr(BaseApplication.getApplication());
        final boolean isAbroad = AccountSdkFacade.isAbroad();
        final boolean isQuickOpen = AccountSdkFacade.isQuickLoginEnabled();

        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.d("getQuickLoginPhone start !Condition check => eu=" + isEu + ",abroad=" + isAbroad + ",quickLogin=" + isQuickOpen);
        }

        if (isEu || isAbroad || !isQuickOpen) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.f("Skip use quick login ");
            }
            return "";

        } else {

            MobileOperator mno = MobileOperatorHelper.getMobileOperator(context);
            if (mno == null) {
                if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                    AccountSdkLog.f("Skip use quick login ! operator is null ");
                }
                return "";
            }

            return QuickLoginFactory.getProvider(mno).getToken2();
        }
    }

    /**
     * Returns without any UI when mno is empty or checkNetwork fails. An operator name that
     * matches none of the three dismisses the host just shown. Each token callback forwards the
     * operator passed by the provider and the params as a map.
     */
    public static void quickLogin(
            final BaseAccountSdkActivity activity,
            @Nullable final String mno,
            final int from,
            @Nullable final AccountSdkPhoneExtra extra
    ) {
        if (TextUtils.isEmpty(mno) || (!AccountAppealHelper.checkNetwork(activity, true))) {
            return;
        }

        AccountSdkLoginUtils.showHost(activity);

        if (cmccName.equals(mno)) {
            TokenCallback<CmccParams> callBack = new TokenCallback<CmccParams>() {
                @Override
                public void onTokenFetched(MobileOperator operator, CmccParams cmccParams) {
                    requestQuickLoginToken(activity, from, operator, cmccParams.toMap(), extra);
                }
            };

            QuickLoginFactory.getProvider(MobileOperator.CMCC).fetchToken(activity.getApplicationContext(), callBack);

        } else if (ctccName.equals(mno)) {
            AccountSdkLoginUtils.showHost(activity);

            TokenCallback<CtccParams> callBack = new TokenCallback<CtccParams>() {
                @Override
                public void onTokenFetched(MobileOperator operator, CtccParams ctccParams) {
                    requestQuickLoginToken(activity, from, operator, ctccParams.toMap(), extra);
                }
            };
            QuickLoginFactory.getProvider(MobileOperator.CTCC).fetchToken(activity.getApplicationContext(), callBack);

        } else if (cuccName.equals(mno)) {
            AccountSdkLoginUtils.showHost(activity);

            TokenCallback<LegacyParams> callBack = new TokenCallback<LegacyParams>() {
                @Override
                public void onTokenFetched(MobileOperator operator, LegacyParams legacyParams) {
                    requestQuickLoginToken(activity,
                            from,
                            operator,
                            legacyParams.toMap(),
                            extra);
                }
            };
            QuickLoginFactory.getProvider(MobileOperator.CUCC).fetchToken(activity.getApplicationContext(), callBack);
        } else {
            AccountSdkLoginUtils.dismissHost(activity);
        }
    }

    /**
     * Opens the quick login screen only when the provider has a phone, GDPR does not apply, and
     * the candidate phone matches. Without an extra phone, the masked value itself is compared:
     * masking "123****8901" again leaves it unchanged, so the match holds. Otherwise the email
     * screen is used abroad and SMS login at home.
     */
    public static void startLogin(Activity activity, @Nullable AccountSdkPhoneExtra extra) {
        final String mQuickLoginPhone = getQuickLoginPhone(activity.getApplicationContext());
        if (!TextUtils.isEmpty(mQuickLoginPhone)) {
            String phoneFromQuick = mQuickLoginPhone;
            if (extra != null && !TextUtils.isEmpty(extra.getPhoneNumber())) {
                phoneFromQuick = extra.getPhoneNumber();
            }
            if (!GDPRManager.isInGdpr(BaseApplication.getApplication())) {
                if (isSamePhone(activity.getApplicationContext(), phoneFromQuick)) {
                    AccountSdkLoginActivity.launch(activity, mQuickLoginPhone, extra);
                    return;
                }
            }
        }
        if (AccountSdkFacade.isAbroad()) {
            AccountSdkLoginEmailActivity.launch(activity, extra);
        } else {
            AccountSdkLoginSmsActivity.launchSmsLogin(activity, extra);
        }
    }

    /**
     * A null or empty param map, or a finishing activity, ends with the host dismissed; the error
     * text is shown only when the activity is not finishing.
     */
    private static void requestQuickLoginToken(
            final BaseAccountSdkActivity activity,
            final int from,
            final MobileOperator mno,
            Map<String, String> param,
            @Nullable final AccountSdkPhoneExtra extra
    ) {
        if (param == null || param.isEmpty() || activity.isFinishing()) {
            AccountSdkLoginUtils.dismissHost(activity);
            if (!activity.isFinishing()) {
                activity.G5(activity.getResources().getString(R.string.accountsdk_login_request_error));
            }
            return;
        }

        c_2 request = new c_2();
        request.url(AccountSdkFacade.getApiHost() + AccountApi.ACCESS_TOKEN_PATH);
        HashMap<String, String> requestParam = AccountApi.getCommonParams();
        requestParam.put("client_secret", AccountSdkFacade.getClientSecret());
        requestParam.put("grant_type", "phone_login_by_operators");
        requestParam.put("platform", mno.getOperatorName());
        // Added after the common params and the operator name, so operator keys with the same name
        // overwrite those values.
        requestParam.putAll(param);
        AccountApi.attachParams(request, false, "", requestParam, false);
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            // Only the parameter names are logged; the values hold the client secret and operator tokens
            AccountSdkLog.a(">>> Quick Login >> " + requestParam.keySet().toString());
        }
        AccountApi.getHttpClient().enqueue(request, new QuickLoginCallback(activity, from, mno.getOperatorName(), extra));
    }

    /**
     * Every gate returns quietly. At least one of the cmcc, ctcc and jiguang platforms must be
     * supported, the GDPR check and isAbroad must be false, the operator must be known and the network
     * up. Only then does the provider prefetch.
     */
    public static void preGetPhone2(Context context) {
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.d("preGetPhone start...");
        }

        if (!PlatformSupportCache.isCmccSupported()
                && !PlatformSupportCache.isCtccSupported()
                && !PlatformSupportCache.isJiguangSupported()) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.d("preGetPhone fail ! not support cmcc=" + PlatformSupportCache.isCmccSupported()
                        + ",ctcc=" + PlatformSupportCache.isCtccSupported()
                        + ",jiguang=" + PlatformSupportCache.isJiguangSupported());
            }
            return;
        }
        if (GDPRManager.isInGdpr(BaseApplication.getApplication()) || AccountSdkFacade.isAbroad()) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.d("preGetPhone fail ! eu?" + GDPRManager.isInGdpr(BaseApplication.getApplication())
                        + ",abroad?" + AccountSdkFacade.isAbroad());
            }
            return;
        }
        MobileOperator mno = MobileOperatorHelper.getMobileOperator(context);
        if (mno == null) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.f("AccountSdkLoginQuickUtil#preGetPhone() -> operator is null ");
            }
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.f(" preGetPhone fail ! network error ");
            }
            return;
        }

        QuickLoginFactory.getProvider(mno).prepare(context);
    }

    /**
     * Built and shown at once with no reference kept; confirm goes to SMS login, and the dialog
     * cannot be dismissed by back or outside touch.
     */
    private static void showQuickLoginDialog(final Activity activity, final AccountSdkPhoneExtra extra) {
        new CommonDialog.Builder(activity)
            .setCancelable(false)
            .setTitle(activity.getResources().getString(R.string.accountsdk_login_dialog_title))
            .setContent(activity.getResources()
                .getString(R.string.accountsdk_login_quick_dialog_content))
            .setCancelText(activity.getResources().getString(R.string.accountsdk_cancel))
            .setSureText(activity.getResources()
                .getString(R.string.accountsdk_login_quick_dialog_sure))
            .setButtonListener(new CommonDialog.ButtonListener() {
                @Override
                public void onSureClick() {
                    AccountSdkLoginSmsActivity.launchSmsLogin(activity, extra);
                }

                @Override
                public void onCancelClick() {
                }

                @Override
                public void onOtherClick() {
                }
            })
            .build()
            .show();
    }

    /**
     * screenMode holds the caller's from value. It picks the failure UI in
     * handleQuickLoginFailure, and 1 marks the statistics scene as HALF_SCREEN.
     */
    private static class QuickLoginCallback extends StringResponseHandler {
        private final WeakReference<BaseAccountSdkActivity> activityRef;
        private final int screenMode;
        private final String operatorName;
        @Nullable
        private final AccountSdkPhoneExtra extra;

        QuickLoginCallback(
                BaseAccountSdkActivity activity,
                int from,
                String operatorName,
                @Nullable AccountSdkPhoneExtra extra
        ) {
            this.activityRef = new WeakReference<>(activity);
            this.screenMode = from;
            this.operatorName = operatorName;
            this.extra = extra;
            activity.w5(this);
        }

        /**
         * The provider is released even when the activity is gone; the failure is counted only for
         * an active activity.
         */
        @Override
        public void onException(HttpRequest2 httpRequest, Exception e) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                e.printStackTrace();
                AccountSdkLog.a(">>> Quick Login Result >> " + e.getMessage());
            }

            QuickLoginFactory.release();

            final BaseAccountSdkActivity activity = activityRef.get();
            boolean active = activity != null && !activity.isFinishing();
            if (!active) {
                return;
            }
            AccountSdkLoginUtils.dismissHost(activity);
            handleQuickLoginFailure(activity, screenMode, extra);
        }

        /**
         * Parsing happens only for status 200; any other status posts an empty ReadOnlyText,
         * releases the provider and counts a failure.
         */
        @Override
        public void onResponse(int statusCode, Map<String, List<String>> map, String response) {
            final BaseAccountSdkActivity activity = activityRef.get();
            boolean active = activity != null && !activity.isFinishing();
            if (active) {
                AccountSdkLoginUtils.dismissHost(activity);
            }

            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a(">>> Quick Login Result >> " + response);
            }

            boolean success = statusCode == HttpURLConnection.HTTP_OK;
            if (success) {
                try {
                    AccountSdkLoginResponseBean loginResponseBean = JsonUtils.fromJson(response, AccountSdkLoginResponseBean.class);
                    // A null bean is handled like a failed request, including a counted failure.
                    if (loginResponseBean == null) {
                        EventBus.getDefault().post(new ReadOnlyText(""));
                        QuickLoginFactory.release();
                        if (active) {
                            handleQuickLoginFailure(activity, screenMode, extra);
                        }
                        return;
                    }
                    AccountSdkLoginResponseBean.MetaBean metaBean = loginResponseBean.getMeta();
                    // On success the provider is not released. handleLoginSuccess runs even when
                    // the activity is inactive, and the reported event depends on whether the
                    // response marks a registration.
                    if (metaBean != null && metaBean.getCode() == 0) {
                        // 登录成功
                        String loginData = JsonUtils.toJson(loginResponseBean.getResponse());
                        LoginSuccessUtil.handleLoginSuccess(activity, 1, operatorName,
                            loginData, false);
                        SceneType sceneType = SceneType.FULL_SCREEN;
                        if (screenMode == 1) {
                            sceneType = SceneType.HALF_SCREEN;
                        }
                        if (loginResponseBean.getResponse().isRegister_process()) {
                            StatisticsReporter.reportEventWithValue(sceneType, "11", "3",
                                    "C11A3L1", operatorName);
                        } else {
                            StatisticsReporter.reportEventWithValue(sceneType, "10", "3",
                                    "C10A3L1",
                                    operatorName);
                        }
                    } else if (metaBean != null && metaBean.getCode() == 40719 && !TextUtils.isEmpty(metaBean.getMsg())) {
                        EventBus.getDefault().post(new ReadOnlyText(metaBean.getMsg()));
                        QuickLoginFactory.release();
                        if (active) {
                            AccountSdkLoginUtils.showConfirmDialog(activity, metaBean.getMsg(), AccountAppealHelper.buildPhoneAppealUrl("", ""), metaBean.getSid());
                        }
                    } else if (metaBean != null && !TextUtils.isEmpty(metaBean.getMsg())) {
                        EventBus.getDefault().post(new ReadOnlyText(metaBean.getMsg()));
                        QuickLoginFactory.release();
                        if (active) {
                            activity.I5(metaBean.getMsg());
                        }
                    } else {
                        // code or msg null
                        EventBus.getDefault().post(new ReadOnlyText(""));
                        QuickLoginFactory.release();
                        if (active) {
                            handleQuickLoginFailure(activity, screenMode, extra);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new ReadOnlyText(e.getMessage()));
                    QuickLoginFactory.release();
                    if (active) {
                        handleQuickLoginFailure(activity, screenMode, extra);
                    }
                }
            } else {
                EventBus.getDefault().post(new ReadOnlyText(""));
                QuickLoginFactory.release();
                if (active) {
                    handleQuickLoginFailure(activity, screenMode, extra);
                }
            }
        }
    }

    /**
     * Calls an empty method, so it has no effect; handleQuickLoginFailure calls it first.
     */
    static void runNoOp() {
        noOp();
    }

    private static void noOp() {

    }
}
