/*
 * Starts account appeals and builds appeal links for the account web flow. The click entry points
 * read the static email, phone and phoneCountryCode fields, so callers must fill them before
 * onAppealClick runs. Each appeal path appends the known contact details to a redirect query
 * string and hands it to AccountSdkFacade.startForgetPassword, while the build methods return a
 * hash route that callers open themselves.
 */
package app.login;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.BaseAccountSdkActivity;
import com.renvozo.library.account.util.AccountSdkLoginUtils;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.application.BaseApplication;

import java.util.regex.Pattern;

import app.account.webh5.H5Signer;
import utils.NetworkUtils;
import account.eventbus.AccountSdkFacade;

/**
 * 账号申诉
 */
public class AccountAppealHelper {
    /**
     * Process-wide contact details read by sendEmailAppeal and sendPhoneAppeal; an empty value
     * just leaves its parameter out of the redirect.
     */
    public static String email = "";
    public static String phone = "";
    public static String phoneCountryCode = "86";

    public static int mode = 0;

    static boolean isValidEmail(String email) {
        String check = "^[0-9A-Za-z][\\.\\-_0-9A-Za-z]*@[0-9A-Za-z]+(?:\\.[0-9A-Za-z]+)+$";
        return Pattern.matches(check, email);
    }

    static void appealByEmail(Activity activity) {
        sendEmailAppeal(activity);
    }

    static void appealByPhone(Activity activity) {
        sendPhoneAppeal(activity);
    }

    /**
     * Returns false when offline. showToast only chooses which of two activity methods gets the
     * network error: a resolved string or its resource id.
     */
    public static boolean checkNetwork(BaseAccountSdkActivity activity, boolean showToast) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            if (showToast) {
                activity.I5(activity.getResources().getString(R.string.accountsdk_error_network));
            } else {
                activity.E5(R.string.accountsdk_error_network);
            }
            return false;
        }
        return true;
    }

    /**
     * The mode parameter, not the static field, decides: 1 opens the forget-password popup so the
     * user picks email or phone, and any other value goes straight to a phone appeal.
     */
    public static void onAppealClick(@NonNull AccountSdkLoginUtils.DialogHost dialogHost, View anchorView, int mode) {
        if (mode == 1) {
            AccountSdkLoginUtils.showForgetPwdPopup(dialogHost, anchorView, new AccountSdkLoginUtils.ForgetPwdListener() {
                @Override
                public void onForgetEmailClick(Activity activity) {
                    AccountAppealHelper.appealByEmail(activity);
                }

                @Override
                public void onForgetPhoneClick(Activity activity) {
                    AccountAppealHelper.appealByPhone(activity);
                }
            });
        } else {
            sendPhoneAppeal(dialogHost.getActivity());
        }
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    /**
     * key must not be null because of toLowerCase. The lowercased key, the not-logged-in token and
     * a fixed version string are joined and signed twice, so the same key signs differently once
     * the token changes.
     */
    public static String generateSign(String key) {
        return H5Signer.sign(H5Signer.sign(
                key.toLowerCase() + AccountTokenStore.getUnloginToken(BaseApplication.getApplication()) + "3.1.2.2"
        ));
    }

    /**
     * 邮箱申诉
     */
    public static String buildEmailAppealUrl(String accountEmail) {
        String act = "account_appeal";
        String appealBy = "2";//  2:邮箱
        String appealScene = "13";
        if (!TextUtils.isEmpty(accountEmail)) {
            return "#/client/dispatch?action=" + act + "&appeal_by=" + appealBy + "&appeal_scene=" + appealScene + "&email=" + accountEmail;
        } else {
            return "#/client/dispatch?action=" + act + "&appeal_by=" + appealBy + "&appeal_scene=" + appealScene;
        }
    }

    /**
     * 手机号申诉
     */
    public static String buildPhoneAppealUrl(String accountPhoneCC, String accountPhone) {
        String act = "account_appeal";
        String appealBy = "1";//  1:手机号
        String appealScene = "13";
        // Phone and code are added only together; if either is empty both are left out, as with
        // the empty strings that ThirdLoginHelper passes.
        if (!TextUtils.isEmpty(accountPhoneCC) && !TextUtils.isEmpty(accountPhone)) {
            return "#/client/dispatch?action=" + act + "&appeal_by=" + appealBy + "&appeal_scene=" + appealScene + "&phone=" + accountPhone + "&phone_cc=" + accountPhoneCC;
        } else {
            return "#/client/dispatch?action=" + act + "&appeal_by=" + appealBy + "&appeal_scene=" + appealScene;
        }
    }

    /**
     * 邮箱申诉
     */
    private static void sendEmailAppeal(Activity activity) {
        StringBuilder redirectParam = new StringBuilder();
        redirectParam.append("&appeal_by=").append(2);
        if (!TextUtils.isEmpty(email)) {
            redirectParam.append("&email=").append(email);
        }
        AccountSdkFacade.startForgetPassword(activity, redirectParam.toString());
    }

    /**
     * 手机号申诉
     */
    private static void sendPhoneAppeal(Activity activity) {
        StringBuilder redirectParam = new StringBuilder();
        redirectParam.append("&appeal_by=").append(1);
        // Phone and phone_cc are appended independently here, and phoneCountryCode starts as "86":
        // an empty phone gives "&appeal_by=1&phone_cc=86".
        if (!TextUtils.isEmpty(phone)) {
            redirectParam.append("&phone=").append(phone);
        }
        if (!TextUtils.isEmpty(phoneCountryCode)) {
            redirectParam.append("&phone_cc=").append(phoneCountryCode);
        }
        AccountSdkFacade.startForgetPassword(activity, redirectParam.toString());
    }
}
