/*
 * Builds clickable agreement text for the login, registration and quick-login screens and opens
 * the matching agreement page when a link is tapped. Each public show method builds a
 * SpannableString and sets it on the TextView. It also enables LinkMovementMethod with a
 * transparent highlight so the spans react to taps. Links are found by searching the final text
 * for each agreement name and wrapping it in a ColorClickableSpan; its colour and extra text can
 * come from server agreement data. On tap, the network is checked: offline shows a short toast on
 * the UI thread, otherwise a type number picks the page to open.
 */
package com.renvozo.library.account.util;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import login.agreement.OperatorAgreementTexts;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.bean.AccountSdkAgreementBean;
import account.config.DefaultSettings;
import account.config.KeyboardUtils;
import utils.NetworkUtils;
import account.eventbus.AccountSdkFacade;
import span.ColorClickableSpan;
import toast.ToastUtil;

public class AgreementTextHelper {

    /**
     * 移动、联通、电信设置用户协议文本
     */
    private static SpannableString buildQuickLoginSpannable(final Activity activity, final String platform) {
        // Two layouts, chosen by AccountSdkFacade.isStateValid(). When valid, the quick-login
        // agreement name is replaced with the general account agreement name and linked as type 0.
        // Otherwise the app's own agreement name (bean text index 1) replaces it and is linked as
        // type 3, or, if that text is empty, the original name stays and is linked as type 1. The
        // operator agreement is linked as type 2 in every case.
        final AccountSdkAgreementBean agreementBean = OperatorAgreementTexts.getAgreementBean();
        final boolean isStateValid = AccountSdkFacade.isStateValid();
        final String operatorAgreement = OperatorAgreementTexts.getAgreementText(activity, platform);
        if (isStateValid) {
            String rule = OperatorAgreementTexts.getPrivacyRuleText(activity, platform);
            String fakeRuleQuickAgreement = activity.getResources().getString(R.string.accountsdk_login_quick_meitu_agreement);
            String fakeRuleAgreement = activity.getResources().getString(R.string.accountsdk_login_agreement);
            // The replacement must happen before the SpannableString is built, so that span
            // offsets match the displayed text.
            rule = rule.replace(fakeRuleQuickAgreement, fakeRuleAgreement);
            SpannableString ssb = new SpannableString(rule);
            setQuickLoginSpan(agreementBean, activity, ssb, rule, fakeRuleAgreement, 0, platform);
            setQuickLoginSpan(agreementBean, activity, ssb, rule, operatorAgreement, 2, platform);
            return ssb;
        } else {
            // With a null agreementBean there is no app agreement text, so the default quick-login
            // name is kept.
            String appAgreement = null;
            if (agreementBean != null) {
                appAgreement = agreementBean.getAgreementText(activity, 1);
            }
            String rule = OperatorAgreementTexts.getPrivacyRuleText(activity, platform);
            String quickAgreement = activity.getResources().getString(R.string.accountsdk_login_quick_meitu_agreement);
            SpannableString ssb;
            if (!TextUtils.isEmpty(appAgreement)) {
                rule = rule.replace(quickAgreement, appAgreement);
                ssb = new SpannableString(rule);
                setQuickLoginSpan(agreementBean, activity, ssb, rule, appAgreement, 3, platform);
            } else {
                ssb = new SpannableString(rule);
                setQuickLoginSpan(agreementBean, activity, ssb, rule, quickAgreement, 1, platform);
            }
            setQuickLoginSpan(agreementBean, activity, ssb, rule, operatorAgreement, 2, platform);
            return ssb;
        }
    }

    /**
     * 生成注册页/登录页的协议文本
     *
     * @param isLogin true=登录；false=注册
     */
    private static SpannableString buildRuleSpannable(final Activity activity, final boolean isLogin) {
        // The account agreement name is always looked up and linked by its first occurrence (type
        // 1, not an app agreement). The app's own agreement (bean text index 0) is put into the
        // rule string and linked separately only when the state is not valid and that text is
        // non-empty.
        final AccountSdkAgreementBean agreementBean = OperatorAgreementTexts.getAgreementBean();
        final String accountAgreement = activity.getResources().getString(R.string.accountsdk_login_agreement);
        String appRuleAgreement = null;
        if (agreementBean != null) {
            appRuleAgreement = agreementBean.getAgreementText(activity, 0);
        }
        final boolean isStateValid = AccountSdkFacade.isStateValid();
        String rule;
        if (isStateValid) {
            if (isLogin) {
                rule = activity.getResources().getString(R.string.accountsdk_login_rule_agree);
            } else {
                rule = activity.getResources().getString(R.string.accountsdk_register_rule_agree);
            }
        } else {
            if (isLogin) {
                if (!TextUtils.isEmpty(appRuleAgreement)) {
                    rule = activity.getResources().getString(R.string.accountsdk_login_rule_agree_with_app, appRuleAgreement);
                } else {
                    rule = activity.getResources().getString(R.string.accountsdk_login_rule_agree);
                }
            } else {
                if (!TextUtils.isEmpty(appRuleAgreement)) {
                    rule = activity.getResources().getString(R.string.accountsdk_register_rule_agree_with_app, appRuleAgreement);
                } else {
                    rule = activity.getResources().getString(R.string.accountsdk_register_rule_agree);
                }
            }
        }
        SpannableString ssb = new SpannableString(rule);
        setRuleSpan(agreementBean, activity, ssb, rule, accountAgreement, 1,
                "https://account.example/agreement", false);
        // agreementBean is non-null here, because appRuleAgreement can only be non-empty when it
        // was read from the bean.
        if (!TextUtils.isEmpty(appRuleAgreement) && !isStateValid) {
            setRuleSpan(agreementBean, activity, ssb, rule, appRuleAgreement, 1,
                    agreementBean.getAgreementUrl(0), true);
        }
        return ssb;
    }

    /**
     * 设置一键登录协议
     *
     * @param activity  上下文环境
     * @param platform  运营商平台
     */
    public static void showQuickLoginAgreement(Activity activity, TextView agreementText, String platform) {
        SpannableString ssb = buildQuickLoginSpannable(activity, platform);
        agreementText.setText(ssb);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
    }

    /**
     * Uses the rule text variant returned by getRuleWithoutMeituText and links only the operator
     * agreement (type 2). No agreement bean is passed, so the default colour is used and no extra
     * text is set.
     */
    public static void showCmccAgreement(Activity activity, TextView agreementText, String platform) {
        String fakeRuleAgreement = OperatorAgreementTexts.getRuleWithoutMeituText(activity, platform);
        String operatorAgreement = OperatorAgreementTexts.getAgreementText(activity, platform);
        SpannableString ssb = new SpannableString(fakeRuleAgreement);
        setQuickLoginSpan(null, activity, ssb, fakeRuleAgreement, operatorAgreement, 2, platform);
        agreementText.setText(ssb);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
    }

    /**
     * 设置注册页/登录页的协议内容
     *
     * @param activity 上下文环境
     * @param isLogin  是否是登录页
     */
    public static void showRuleAgreement(Activity activity, TextView agreementText, boolean isLogin) {
        SpannableString ssb = buildRuleSpannable(activity, isLogin);
        agreementText.setText(ssb);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
    }

    /**
     * Its only caller is setRuleSpan, which passes its span index as type. For app agreements,
     * type 1 opens url when non-empty and sets DefaultSettings.sdkAgreementFull first, and type 2
     * opens a client page. Otherwise the fixed agreement or privacy page opens with language and
     * client id query parameters. Any other type only hides the keyboard.
     */
    private static void openAgreementPage(Activity activity, String extra, int type, String url, boolean isApp) {
        KeyboardUtils.hideKeyboard(activity);
        if (isApp) {
            if (type == 1) {
                if (!TextUtils.isEmpty(url)) {
                    DefaultSettings.sdkAgreementFull = true;
                    AccountSdkWebViewActivity.startWebPage(activity,
                            url,
                            extra,
                            -1);
                }
            } else if (type == 2) {
                AccountSdkWebViewActivity.startClientPage(activity,
                        AccountSdkFacade.getLoginClientId(),
                        "/index.html#/client/dispatch?action=service_agreement?hideBusiness=1",
                        "");
            }
        } else {
            // Example: language "en" and client id "123" give "?language=en&client_id=123"
            // appended to the page address.
            String url1 = "?language=" + AccountLanauageUtil.getLanguage() + "&client_id=" + AccountSdkFacade.getLoginClientId();
            if (type == 1) {
                AccountSdkWebViewActivity.startWebPage(activity,
                        "https://account.example/agreement" + url1,
                        extra,
                        -1);
            } else if (type == 2) {
                AccountSdkWebViewActivity.startWebPage(activity,
                        "https://account.example/privacy" + url1,
                        extra,
                        -1);
            }
        }
    }

    /**
     * Marks the last occurrence of key in text; if key is absent, no span is set. The colour comes
     * from bean colour index 1 when non-zero, and the extra text from the bean's quick-login
     * agreement info. Both are read once, when the span is built, while page addresses are
     * resolved on each tap.
     */
    private static void setQuickLoginSpan(@Nullable final AccountSdkAgreementBean agreementBean, final Activity activity, SpannableString ssb, String text, final String key, final int type, final String platform) {
        // Example: key "Terms" in "Terms and Terms of X" gives start 10 and end 15, so the later
        // occurrence is linked.
        int start = text.lastIndexOf(key);
        int end = text.lastIndexOf(key) + key.length();
        if (start < 0)
            return;
        if (AccountSdkLog.getLevel() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.debug("setCMCCSpanString:" + start + " | " + end);
        }
        int color = activity.getResources().getColor(R.color.account_color_4085fa);
        String extra = null;
        if (agreementBean != null) {
            int colorFromServer = agreementBean.getAgreementColor(1);
            if (colorFromServer != 0) {
                color = colorFromServer;
            }
            AccountSdkAgreementBean.AgreementInfo agreementInfo = agreementBean.getQuickLoginAgreement();
            if (agreementInfo != null) {
                extra = agreementInfo.getExtra();
            }
        }
        final String text1 = extra;
        ColorClickableSpan span = new ColorClickableSpan(color, new ColorClickableSpan.ClickListener<ColorClickableSpan>() {
            @Override
            public void onClick(View widget, ColorClickableSpan colorClickableSpan) {
                if (NetworkUtils.isNetworkAvailable(activity)) {
                    KeyboardUtils.hideKeyboard(activity);

                    // Type 0 opens the account agreement page, 1 a client page, 2 the operator's
                    // page for platform, and 3 the app agreement URL. An empty URL for type 2 or 3
                    // opens nothing.
                    switch (type) {
                        case 0:
                            String url = "https://account.example/agreement"
                                    + "?language=" + AccountLanauageUtil.getLanguage()
                                    + "&client_id=" + AccountSdkFacade.getLoginClientId();
                            AccountSdkWebViewActivity.startWebPage(activity,
                                    url,
                                    text1,
                                    -1);
                            break;
                        case 1:
                            AccountSdkWebViewActivity.startClientPage(activity,
                                    AccountSdkFacade.getLoginClientId(),
                                    "/index.html#/client/dispatch?action=service_agreement",
                                    "");
                            break;
                        case 2:
                            String privacyUrl = OperatorAgreementTexts.getAgreementUrl(platform);
                            if (!TextUtils.isEmpty(privacyUrl)) {
                                AccountSdkWebViewActivity.startWebPage(activity,
                                        privacyUrl,
                                        text1,
                                        -1);
                            }
                            break;
                        case 3:
                            if (agreementBean != null) {
                                String appAgreementUrl = agreementBean.getAgreementUrl(1);
                                if (!TextUtils.isEmpty(appAgreementUrl)) {
                                    AccountSdkWebViewActivity.startWebPage(activity,
                                            appAgreementUrl,
                                            text1,
                                            -1);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // runOnUiThread keeps the toast on the main thread, running it immediately if
                    // the click is already on that thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.showToastWithDuration(activity.getResources().getString(R.string.accountsdk_error_network), Toast.LENGTH_SHORT);
                        }
                    });
                }
            }
        });
        ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Index 1 links the first occurrence of key. Index 2 links the last key.length() characters of
     * text without comparing them to key; for example, text length 20 and key length 5 give
     * 15..20. Any other index leaves start at -1, so the link is skipped and the attempt is
     * logged.
     */
    private static void setRuleSpan(@Nullable final AccountSdkAgreementBean agreementBean, final Activity activity, SpannableString ssb, String text, final String key, int index, final String url, final boolean isApp) {
        int start = -1;
        int end = -1;
        // 1：按首次出现位置匹配；2：匹配文本末尾
        if (index == 1) {
            start = text.indexOf(key);
            end = key.length() + start;
        } else if (index == 2) {
            end = text.length();
            start = end - key.length();
        }
        // A missing key under index 1 gives start -1, with end equal to key.length() - 1, and
        // falls through to the debug log below.
        if (start > -1 && end > -1) {
            try {
                int color = activity.getResources().getColor(R.color.account_color_4085fa);
                String extra = null;
                if (agreementBean != null) {
                    // Uses colour index 0 and the default agreement info, whereas the quick-login
                    // spans read index 1 and the quick-login info.
                    int colorFromServer = agreementBean.getAgreementColor(0);
                    if (colorFromServer != 0) {
                        color = colorFromServer;
                    }
                    AccountSdkAgreementBean.AgreementInfo agreementInfo = agreementBean.getDefaultAgreement();
                    if (agreementInfo != null) {
                        extra = agreementInfo.getExtra();
                    }
                }
                final String text1 = extra;
                ssb.setSpan(new ColorClickableSpan(
                        color, new ColorClickableSpan.ClickListener<ColorClickableSpan>() {
                    @Override
                    public void onClick(View widget, ColorClickableSpan colorClickableSpan) {
                        if (NetworkUtils.isNetworkAvailable(activity)) {
                            // The span's index also serves as the page type for openAgreementPage.
                            openAgreementPage(activity, text1, index, url, isApp);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToastWithDuration(activity.getResources().getString(R.string.accountsdk_error_network), Toast.LENGTH_SHORT);
                                }
                            });
                        }
                    }}), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Throwable e) {
                // Any failure while building or attaching this span is printed, and the text is
                // left without a link for this key.
                e.printStackTrace();
            }
        } else {
            AccountSdkLog.debug("setSpanString failed ! start=" + start + ",end=" + end +",rule=" + text + ",key=" + key + ",type=" + index);
        }
    }
}
