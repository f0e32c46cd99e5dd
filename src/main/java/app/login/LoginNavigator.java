/*
 * Chooses which login screen to open from the latest saved history user, the quick-login phone
 * from QuickLogin, the caller's options and the client configuration. startLogin and goOtherLogin
 * handle full-screen routing, startHalfScreenLogin the half-screen screens, and startFallbackLogin
 * a route with no platform or email checks. The static lastHistoryUser is shared state.
 * startLogin, startFallbackLogin and most startHalfScreenLogin paths reload it from
 * AccountLocalStore, and goOtherLogin reads it afterwards for the saved email, so it must be
 * loaded before goOtherLogin runs.
 */
package app.login;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvozo.library.account.activity.login.AccountSdkLoginActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginEmailActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginHistoryActivity;
import com.renvozo.library.account.activity.login.AccountSdkLoginSmsActivity;
import com.renvozo.library.account.activity.screen.AccountSdkLoginScreenActivity;
import com.renvozo.library.account.activity.screen.AccountSdkLoginScreenSmsActivity;
import com.renvozo.library.account.activity.screen.AccountSdkPlatformLoginScreenActivity;
import com.renvozo.library.account.bean.AccountSdkClientConfigs;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.LoginSwitch;

import account.config.JsonUtils;
import account.eventbus.AccountSdkFacade;
import account.eventbus.LoginOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 登录导航
 *
 */
public class LoginNavigator {

    /**
     * Latest history user as loaded by the most recent routing call, or null when none is saved.
     * goOtherLogin reads it, so its value depends on which entry point ran last.
     */
    public static AccountSdkUserHistoryBean lastHistoryUser;

    /**
     * Full-screen entry point. It opens the login history screen when the latest history user
     * signed in with a hidden third-party platform, and otherwise delegates to goOtherLogin. Only
     * the first LoginOptions is used; a null or empty varargs array passes null.
     */
    public static void startLogin(Context context, LoginOptions... list) {
        lastHistoryUser = AccountLocalStore.getLatestHistoryUser();
        if (lastHistoryUser != null) {
            String userHistoryBeanStr = JsonUtils.toJson(lastHistoryUser);
            String hisTel = lastHistoryUser.getPhone();
            // Set before any routing. When no history user exists the field is not touched and
            // keeps whatever value it had.
            AccountAppealHelper.email = lastHistoryUser.getEmail();
            String platform = lastHistoryUser.getPlatform();
            if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.d("fullScreenLogin -> mHistoryUsers: " + userHistoryBeanStr);
            }
            AccountSdkPhoneExtra phoneExtra = null;
            if (!TextUtils.isEmpty(hisTel)) {
                phoneExtra = new AccountSdkPhoneExtra(lastHistoryUser.getPhone_cc(), hisTel);
            }
            AccountSdkClientConfigs configs = AccountSdkFacade.getClientConfigs();

            // 如果平台隐藏了，则直接进登录记录页面
            if (!TextUtils.isEmpty(userHistoryBeanStr) && isPlatformHidden(platform, configs)) {
                AccountSdkLoginHistoryActivity.start(context, phoneExtra);
            } else {
                goOtherLogin(context, phoneExtra, list != null && list.length > 0 ? list[0] : null);
            }
        } else {
            goOtherLogin(context, null, list != null && list.length > 0 ? list[0] : null);
        }
    }

    /**
     * Runs when a quick-login phone exists. Quick login opens if login is not disabled and the
     * phone being judged matches; otherwise SMS login opens. With no quick-login phone, SMS is
     * chosen when a phone is known, or when email login is disabled and there is no saved email;
     * email login otherwise. Example: no quick-login phone, null phoneExtra, email disabled, empty
     * history email gives SMS login with a null extra.
     */
    private static void goOtherLogin(Context context, @Nullable AccountSdkPhoneExtra phoneExtra, @Nullable LoginOptions loginOptions) {
        String quickLoginPhone = QuickLogin.getQuickLoginPhone(context);

        if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE)
            AccountSdkLog.d("goOther() => quickLoginPhone is : " + quickLoginPhone + ",loginBuilder=" + loginOptions);
        if (!TextUtils.isEmpty(quickLoginPhone)) {

            // Defaults to the quick-login phone itself, so isSamePhone compares that phone with
            // itself unless both phone sources below are present.
            String tel2judge = quickLoginPhone;

            // The override needs a number in both phoneExtra and the caller's options, but only
            // phoneExtra's number is then compared.
            if (phoneExtra != null && !TextUtils.isEmpty(phoneExtra.getPhoneNumber()) && loginOptions != null && loginOptions.getPhoneExtra() != null && !TextUtils.isEmpty(loginOptions.getPhoneExtra().getPhoneNumber())) {
                // 如果传递了手机号，则判断是否同一个手机号，如果是则进入一键登录，反之进入验证码登录页面
                tel2judge = phoneExtra.getPhoneNumber();
            }
            if (!LoginSwitch.isLoginDisabled() && QuickLogin.isSamePhone(context, tel2judge))
                AccountSdkLoginActivity.launch(context, quickLoginPhone, phoneExtra);
            else
                AccountSdkLoginSmsActivity.launchSmsLogin(context, phoneExtra);
        } else {
            // Reads the shared static field rather than a parameter, so it reflects whichever
            // caller last assigned it.
            String hisEmail = (LoginNavigator.lastHistoryUser != null ? LoginNavigator.lastHistoryUser.getEmail() : null);
            if (phoneExtra != null && !TextUtils.isEmpty(phoneExtra.getPhoneNumber())) {
                AccountSdkLoginSmsActivity.launchSmsLogin(context, phoneExtra);
            } else if (!AccountSdkFacade.isEmailLoginEnabled() && TextUtils.isEmpty(hisEmail)) {
                AccountSdkLoginSmsActivity.launchSmsLogin(context, phoneExtra);
            } else {
                // Reached when email login is enabled or a saved email exists.
                AccountSdkLoginEmailActivity.launch(context, phoneExtra);
            }
        }
    }

    /**
     * Half-screen entry point; it does nothing when loginOptions is null. The PHONE scene uses the
     * caller's phone first, then the history phone. A match from QuickLogin.isSamePhone opens the
     * quick screen; otherwise the SMS screen opens, and fromType is forwarded only to that SMS
     * screen. Every other scene routes by history user: hidden platform, then phone, then email,
     * then the platform screen.
     */
    public static void startHalfScreenLogin(Context context, int fromType, @Nullable LoginOptions loginOptions) {
        if (loginOptions != null) {

            switch (loginOptions.getLoginScene()) {
                case PHONE:
                AccountSdkPhoneExtra phoneExtra = loginOptions.getPhoneExtra();
                if (phoneExtra != null && !TextUtils.isEmpty(phoneExtra.getPhoneNumber())) {
                    // The caller's number takes precedence, and history is not loaded on this
                    // path, so lastHistoryUser keeps its earlier value.
                    if (QuickLogin.isSamePhone(context, phoneExtra.getPhoneNumber())) {
                        AccountSdkLoginScreenActivity.start(context, phoneExtra);
                    } else {
                        AccountSdkLoginScreenSmsActivity.start(context, fromType, phoneExtra);
                    }
                } else {
                    lastHistoryUser = AccountLocalStore.getLatestHistoryUser();
                    if (lastHistoryUser != null) {
                        String hisTel = lastHistoryUser.getPhone();
                        AccountSdkPhoneExtra accountSdkPhoneExtra = new AccountSdkPhoneExtra(lastHistoryUser.getPhone_cc(), hisTel);
                        if (!TextUtils.isEmpty(hisTel)) {
                            if (QuickLogin.isSamePhone(context, hisTel))
                                AccountSdkLoginScreenActivity.start(context, accountSdkPhoneExtra);
                            else
                                AccountSdkLoginScreenSmsActivity.start(context, fromType, accountSdkPhoneExtra);
                        } else {
                            AccountSdkLoginScreenSmsActivity.start(context, fromType, null);
                        }
                    } else {
                        AccountSdkLoginScreenSmsActivity.start(context, fromType, null);
                    }
                }
                break;
                default:
                // For scenes other than PHONE, a hidden platform takes precedence over any saved
                // phone or email.
                lastHistoryUser = AccountLocalStore.getLatestHistoryUser();

                if (lastHistoryUser != null) {
                    String userHistoryBeanStr = JsonUtils.toJson(lastHistoryUser);

                    if (AccountSdkLog.getDebugLevel() != AccountSdkLog.DebugLevel.NONE)
                        AccountSdkLog.log("halfScreenLogin -> mHistoryUsers: " + userHistoryBeanStr);

                    String hisTel = lastHistoryUser.getPhone();
                    String hisEmail = lastHistoryUser.getEmail();
                    String platform = lastHistoryUser.getPlatform();
                    // Built even when hisTel is empty, so the platform and email screens may
                    // receive an extra whose number is empty.
                    AccountSdkPhoneExtra accountSdkPhoneExtra = new AccountSdkPhoneExtra(lastHistoryUser.getPhone_cc(), hisTel);

                    AccountSdkClientConfigs configs = AccountSdkFacade.getClientConfigs();

                    // 如果平台隐藏了
                    if (isPlatformHidden(platform, configs)) {
                        AccountSdkPlatformLoginScreenActivity.start(context, accountSdkPhoneExtra);
                        // Returns early so that the phone and email checks are skipped for
                        // hidden-platform users.
                        return;
                    }

                    if (!TextUtils.isEmpty(hisTel)) {
                        if (QuickLogin.isSamePhone(context, hisTel))
                            AccountSdkLoginScreenActivity.start(context, accountSdkPhoneExtra);
                        else
                            AccountSdkLoginScreenSmsActivity.start(context, fromType, accountSdkPhoneExtra);
                    } else if (TextUtils.isEmpty(hisEmail) && !AccountSdkFacade.isEmailLoginEnabled()) {
                        AccountSdkPlatformLoginScreenActivity.start(context, accountSdkPhoneExtra);
                    } else {
                        AccountSdkLoginEmailActivity.launch(context, accountSdkPhoneExtra);
                    }
                } else {
                    AccountSdkPlatformLoginScreenActivity.start(context, null);
                }
            }

        }
    }

    /**
     * 判断平台是否被隐藏
     */
    private static boolean isPlatformHidden(String platform, AccountSdkClientConfigs configs) {
        // Only the five listed platforms can be hidden; any other value, including null, gives
        // false. For these five, the platform stays visible only if its value is among the
        // configured platforms, with YY_LIVE added when getEnable_yy is false. Example: platform
        // is the WECHAT value, the configured list is [QQ] and the flag is true; the set holds
        // only the QQ value, so the result is true.
        if (AccountSdkPlatform.WECHAT.getValue().equals(platform) ||
                AccountSdkPlatform.SINA.getValue().equals(platform) ||
                AccountSdkPlatform.QQ.getValue().equals(platform) ||
                AccountSdkPlatform.FACEBOOK.getValue().equals(platform)||
                AccountSdkPlatform.GOOGLE.getValue().equals(platform)) {

            //获取入参平台配置
            List<AccountSdkPlatform> accountSdkPlatforms = AccountSdkFacade.getPlatforms();
            boolean isConfigPlatformEnable = configs.getEnable_yy();
            //只要接口没关闭对应平台,则根据入参为准
            if (accountSdkPlatforms == null || accountSdkPlatforms.isEmpty()) {
                //如果接口关闭了对应平台配置,则哪怕设置支持对应平台,也要关闭
                if (!isConfigPlatformEnable) {
                    // A new list is needed because the configured one is null or empty; it then
                    // holds only YY_LIVE.
                    accountSdkPlatforms= new ArrayList<>();
                    accountSdkPlatforms.add(AccountSdkPlatform.YY_LIVE);
                }
            } else {
                //如果检测到用户传参支持对应平台,最终接口配置未开启,则也是不展示
                if (!isConfigPlatformEnable && !accountSdkPlatforms.contains(AccountSdkPlatform.YY_LIVE)) {
                    // Adds to the list returned by getPlatforms. The contains check keeps YY_LIVE
                    // from being added twice.
                    accountSdkPlatforms.add(AccountSdkPlatform.YY_LIVE);
                }
            }
            if(accountSdkPlatforms!=null && !accountSdkPlatforms.isEmpty()){
                Set<String> enableWXList = new HashSet<String>();
                for(AccountSdkPlatform everyPlatform :accountSdkPlatforms){
                    enableWXList.add(everyPlatform.getValue());
                }
                return !enableWXList.contains(platform);
            }else {
                // Reached only when the configured list was null or empty and the flag was true,
                // so none of the five platforms is offered.
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Package-private route with no history screen and no platform check. Quick login comes first
     * when available, enabled and matching. Otherwise SMS login opens, prefilled with the caller's
     * phone, or with the history phone when the caller gave none.
     */
    static void startFallbackLogin(Context context, @Nullable AccountSdkPhoneExtra phoneExtra) {
        String quickLoginPhone = QuickLogin.getQuickLoginPhone(context);
        if (!TextUtils.isEmpty(quickLoginPhone)) {
            String tel2judge = quickLoginPhone;
            // Unlike goOtherLogin, a number from the caller alone is enough to replace the
            // quick-login phone as the value being judged.
            if (phoneExtra != null && !TextUtils.isEmpty(phoneExtra.getPhoneNumber())) {
                // 如果传递了手机号，则判断是否同一个手机号，如果是则进入一键登录，反之进入验证码登录页面
                tel2judge = phoneExtra.getPhoneNumber();
            }
            if (!LoginSwitch.isLoginDisabled() && QuickLogin.isSamePhone(context, tel2judge)) {
                AccountSdkLoginActivity.launch(context, quickLoginPhone, phoneExtra);
                return;
            }
        }
        lastHistoryUser = AccountLocalStore.getLatestHistoryUser();
        // History is used only when the caller passed no usable number.
        if (lastHistoryUser != null && (phoneExtra == null || TextUtils.isEmpty(phoneExtra.getPhoneNumber()))) {
            String hisTel = lastHistoryUser.getPhone();
            if (!TextUtils.isEmpty(hisTel)) {
                AccountSdkLoginSmsActivity.launchSmsLogin(context,
                        new AccountSdkPhoneExtra(lastHistoryUser.getPhone_cc(), hisTel));
            } else {
                AccountSdkLoginSmsActivity.launchSmsLogin(context, null);
            }
        } else {
            AccountSdkLoginSmsActivity.launchSmsLogin(context, phoneExtra);
        }
    }
}
