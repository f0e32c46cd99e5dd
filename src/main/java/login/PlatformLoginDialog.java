/*
 * Half-screen login fragment that shows one main platform icon, either the last used platform or
 * the first configured one, with at most three other configured platforms beside it, and sends a
 * tap on any of them to the matching login flow. onViewCreated finds the views and then calls
 * showLastLoginPlatform, which reads the stored last platform and the icon config, parses the
 * configured codes with getLoginHistoryPlatforms and fills the views through showOtherPlatforms.
 * Each platform view carries its AccountSdkPlatform as a tag and shares platformClickListener,
 * which switches on that tag. Phone logins move to a quick-login or SMS page through the navigator
 * when there is one, and otherwise start an activity and finish the host.
 */
package login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import account.api.StatisticsReporter;
import account.config.AvatarImageLoader;
import utils.NetworkUtils;
import display.DensityUtils;
import account.eventbus.AccountSdkFacade;
import account.web.BaseAccountFragment;
import app.login.LoginIconGrid;
import app.login.QuickLogin;
import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.screen.AccountSdkLoginScreenActivity;
import com.renvozo.library.account.activity.screen.AccountSdkLoginScreenSmsActivity;
import com.renvozo.library.account.bean.AccountSdkConfigBean;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.account.util.AgreementTextHelper;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.account.util.DeviceIdProvider;
import com.renvozo.library.account.widget.AccountHalfScreenTitleView;
import com.renvozo.library.account.yy.MTYYSDK;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

public class PlatformLoginDialog extends BaseAccountFragment {

    /**
     * These view fields are null until onViewCreated finds them, so showLastLoginPlatform and
     * showOtherPlatforms only work after that point.
     */
    private TextView nickNameView;
    private TextView loginFlagView;
    private LinearLayout otherPlatformsLayout;
    private AccountHalfScreenTitleView titleView;
    private ImageView avatarView;

    /**
     * The main avatar and every row added by showOtherPlatforms share this listener. The platform
     * comes from the tag set by bindPlatformClick, so a view without an AccountSdkPlatform tag is
     * ignored.
     */
    private View.OnClickListener platformClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns early when isFastClick(500) reports a repeat click, so a double tap cannot
            // start two logins.
            if (isFastClick(500)) {
                return;
            }
            if (v.getTag() instanceof AccountSdkPlatform) {
                AccountSdkPlatform platform = (AccountSdkPlatform) v.getTag();
                if (com.renvozo.library.account.util.AccountSdkLog.getDebugLevel() != com.renvozo.library.account.util.AccountSdkLog.DebugLevel.NONE) {
                    AccountSdkLog.log("Click Platform " + platform);
                }
                // SINA, FACEBOOK and GOOGLE report their event here after loginWithPlatform. QQ,
                // WeChat and phone report inside their own helpers. SMS and PHONE_PASSWORD share
                // the phone flow, and any platform not listed does nothing.
                switch (platform) {
                    case SINA:
                        loginWithPlatform(AccountSdkPlatform.SINA);
                        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L3");
                        break;
                    case QQ:
                        loginWithQq();
                        break;
                    case FACEBOOK:
                        loginWithPlatform(AccountSdkPlatform.FACEBOOK);
                        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L4");
                        break;
                    case SMS:
                    case PHONE_PASSWORD:
                        loginWithPhone();
                        break;
                    case WECHAT:
                        loginWithWechat();
                        break;
                    case GOOGLE:
                        loginWithPlatform(AccountSdkPlatform.GOOGLE);
                        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L5");
                        break;
                    case YY_LIVE:
                        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L13");
                        loginWithYy();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports the half-screen display event each time the fragment is created, including when
        // it is recreated.
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "1", "C2A1L0");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.accountsdk_platform_login_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginFlagView = (TextView) view.findViewById(R.id.tv_login_platform_flag);
        nickNameView = (TextView) view.findViewById(R.id.tv_nick_name);
        titleView = (AccountHalfScreenTitleView) view.findViewById(R.id.title_view);
        // The close button reports its event and then finishes the whole host activity through
        // close().
        titleView.setOnCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L8");
                close();
            }
        });
        avatarView = (ImageView) view.findViewById(R.id.iv_last_login_platform);
        otherPlatformsLayout = (LinearLayout) view.findViewById(R.id.other_platforms);

        TextView agreement = (TextView) view.findViewById(R.id.tv_login_agreement);
        AgreementTextHelper.showRuleAgreement(getHostActivity(), agreement, true);

        // This must run after the lookups above, because it writes to nickNameView, loginFlagView,
        // avatarView and otherPlatformsLayout.
        showLastLoginPlatform();
    }

    private void close() {
        getHostActivity().finish();
    }

    /**
     * Linear search over the enum values in which the first platform with a matching code wins. It
     * returns null when no code matches, and callers then skip the code or give up.
     */
    private AccountSdkPlatform findPlatformByCode(int value) {
        AccountSdkPlatform[] values = AccountSdkPlatform.values();
        for (AccountSdkPlatform platform : values) {
            if (platform.getCode() == value) {
                return platform;
            }
        }
        return null;
    }

    /**
     * Starts from platform.getValue() and overrides it with fixed Latin names or localized strings
     * for the listed platforms. PHONE_PASSWORD and any platform not listed keep getValue(), which
     * may be empty.
     */
    private String getPlatformName(AccountSdkPlatform platform) {
        String name = platform.getValue();
        if (AccountSdkPlatform.GOOGLE == platform) {
            name = "Google";
        } else if (AccountSdkPlatform.FACEBOOK == platform) {
            name = "Facebook";
        } else if (AccountSdkPlatform.WECHAT == platform) {
            name = getResources().getString(R.string.accountsdk_login_weixin);
        } else if (AccountSdkPlatform.QQ == platform) {
            name = "QQ";
        } else if (AccountSdkPlatform.SINA == platform) {
            name = getResources().getString(R.string.accountsdk_login_sina);
        } else if (AccountSdkPlatform.YY_LIVE == platform) {
            name = getResources().getString(R.string.accountsdk_platform_yy_live);
        } else if (AccountSdkPlatform.SMS == platform) {
            name = getResources().getString(R.string.accountsdk_platform_sms);
        }
        return name;
    }

    /**
     * Reads the configured code list: the en list when isPlatformFlagB() is true, otherwise zh.
     * "a,b,c" gives an array sorted by weight from the same language. A single all-digit code
     * gives a one-element array; unknown codes in a list are skipped. Returns null for an empty
     * value, a non-numeric single value, an unknown single code or a list with no known code.
     */
    @Nullable
    private AccountSdkPlatform[] getLoginHistoryPlatforms(AccountSdkConfigBean.IconInfo iconInfo) {
        boolean flagB = AccountSdkFacade.isPlatformFlagB();
        String platformCodes;
        if (flagB) {
            platformCodes = iconInfo.page_ex_login_history.en;
        } else {
            platformCodes = iconInfo.page_ex_login_history.zh;
        }
        if (!TextUtils.isEmpty(platformCodes)) {
            if (platformCodes.contains(",")) {
                String[] arr = platformCodes.split(",");
                AccountSdkPlatform[] result = new AccountSdkPlatform[arr.length];
                int found = 0;
                for (int i = 0; i < arr.length; i++) {
                    // A piece that is not a plain integer, such as the empty middle piece of
                    // "1,,2" or " 2" with its space, makes parseInt throw NumberFormatException,
                    // and the exception is not caught here.
                    AccountSdkPlatform platform = findPlatformByCode(Integer.parseInt(arr[i]));
                    if (platform != null) {
                        // found packs the known platforms at the front. For three codes where only
                        // the second is unknown, result is [first, third, null] with found 2, and
                        // copyOf below trims the null off.
                        result[found++] = platform;
                    }
                }
                if (found == 0) {
                    return null;
                }
                result = Arrays.copyOf(result, found);
                // Sorts by ascending weight, so a platform with weight 2 comes before one with
                // weight 5 (compare returns 5 - 2 = 3 for the reverse pair). Arrays.sort on
                // objects is stable, so equal weights keep their config order.
                Arrays.sort(result, new Comparator<AccountSdkPlatform>() {
                    @Override
                    public int compare(AccountSdkPlatform o1, AccountSdkPlatform o2) {
                        int w1, w2;
                        if (flagB) {
                            w1 = o1.getWeight().getEn();
                            w2 = o2.getWeight().getEn();
                        } else {
                            w1 = o1.getWeight().getZh();
                            w2 = o2.getWeight().getZh();
                        }
                        return w1 - w2;
                    }
                });
                return result;
            } else if (platformCodes.matches("\\d*")) {
                AccountSdkPlatform platform = findPlatformByCode(Integer.parseInt(platformCodes));
                if (platform != null) {
                    return new AccountSdkPlatform[]{platform};
                }
            }
        }
        return null;
    }

    private void showLastLoginPlatform() {
        AccountSdkPlatform lastplatform = AccountLocalStore.getAvailablePlatform(AccountSdkFacade
                .getClientConfigs());
        if (com.renvozo.library.account.util.AccountSdkLog.getDebugLevel() != com.renvozo.library.account.util.AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.print("lastPlatform :" + lastplatform);
        }

        // Falls back to the default icon info when the filtered one has no page_ex_login_history,
        // because getLoginHistoryPlatforms reads that field directly.
        AccountSdkConfigBean.IconInfo iconInfo = LoginIconGrid.getFilteredIconInfo();
        if (iconInfo.page_ex_login_history == null) {
            iconInfo = LoginIconGrid.getDefaultIconInfo();
        }
        AccountSdkPlatform[] platforms = getLoginHistoryPlatforms(iconInfo);
        // With no usable configured platform, the method stops and the inflated layout stays as it
        // is, with no main icon, name or rows bound.
        if (platforms == null) {
            return;
        }

        if (lastplatform == null) {
            // There is no history, so the first configured platform becomes the main icon and its
            // name is shown. The icon info argument is only read when the array is null, which it
            // is not here.
            showOtherPlatforms(LoginIconGrid.getDefaultIconInfo(), platforms, null);
            nickNameView.setText(getPlatformName(platforms[0]));
        } else {
            setHistoryTitle();
            AccountSdkUserHistoryBean user = AccountLocalStore.getLatestHistoryUser();
            final FragmentActivity activity = getHostActivity();
            if (user != null) {
                // The size is passed in pixels, converted from 14dp, so it scales with screen
                // density.
                nickNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtils.dp2pxFloat(14.0F));
                nickNameView.setTextColor(activity.getResources().getColor(R.color.color333333));
                nickNameView.setText(user.getScreen_name());
                if (!TextUtils.isEmpty(user.getAvatar())) {
                    Context appContext = activity.getApplicationContext();
                    try {
                        // new URL throws MalformedURLException for an avatar string that is not a
                        // valid URL. That exception is caught below and only printed, so
                        // avatarView keeps the platform icon set by showOtherPlatforms.
                        AvatarImageLoader.loadBitmap(new URL(user.getAvatar()),
                                new AvatarImageLoader.AvatarLoadCallback() {
                                    @Override
                                    public void onAvatarLoaded(Bitmap bitmap, String avatarUrl) {
                                        // Skips the update when the bitmap failed to load, the
                                        // view field is gone or the host is finishing, because the
                                        // callback can arrive after the page has closed.
                                        if (bitmap != null && avatarView != null && !activity.isFinishing()) {
                                            avatarView.setImageDrawable(AvatarImageLoader.createDrawable(appContext, bitmap));
                                        }
                                    }
                                });
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
            }
            String platformName = getPlatformName(lastplatform);
            // The history tip is shown only for a non-empty name. Otherwise loginFlagView keeps
            // the visibility from the layout.
            if (!TextUtils.isEmpty(platformName)) {
                loginFlagView.setText(activity.getResources().getString(R.string.accountsdk_history_login_tips, platformName));
                loginFlagView.setVisibility(View.VISIBLE);
            }
            // The last used platform becomes the main icon even when it is not in the configured
            // list. When it is in the list, it is left out of the rows.
            showOtherPlatforms(iconInfo, platforms, lastplatform);
        }
    }

    /**
     * Arguments are always set, even when empty, and a non-null extra is stored under
     * "PhoneExtra". loginWithPhone later passes getArguments() to
     * AccountSdkPhoneExtra.getPhoneExtra.
     */
    public static PlatformLoginDialog newInstance(@Nullable AccountSdkPhoneExtra phoneExtra) {
        PlatformLoginDialog platformLoginDialog = new PlatformLoginDialog();
        Bundle args = new Bundle();
        if (phoneExtra != null) {
            args.putParcelable("PhoneExtra", phoneExtra);
        }
        platformLoginDialog.setArguments(args);
        return platformLoginDialog;
    }

    private void loginWithPlatform(AccountSdkPlatform platform) {
        // Without a network connection the platform request is not sent, and only a toast is
        // shown.
        if (NetworkUtils.isNetworkAvailable(getHostActivity())) {
            AccountSdkFacade.requestPlatformLogin(getHostActivity(), platform);
        } else {
            showToast(R.string.accountsdk_error_network);
        }
    }

    private void loginWithPhone() {
        Activity activity = getHostActivity();

        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L6");
        AccountSdkPhoneExtra phoneExtra = AccountSdkPhoneExtra.getPhoneExtra(getArguments());
        FragmentNavigator navigator = getNavigator();
        if (navigator != null) {
            // A non-empty quick-login phone chooses the operator quick-login page, and otherwise
            // the SMS page opens with mode 0.
            if (!TextUtils.isEmpty(QuickLogin.getQuickLoginPhone(activity))) {
                QuickLoginDialog loginDialog = QuickLoginDialog.newInstance(phoneExtra);
                navigator.switchFragment(this, loginDialog);
            } else {
                PhoneSmsLoginFragment loginFragment = PhoneSmsLoginFragment.newInstance(0, phoneExtra);
                navigator.switchFragment(this, loginFragment);
            }
        } else {
            if (!TextUtils.isEmpty(QuickLogin.getQuickLoginPhone(activity))) {
                AccountSdkLoginScreenActivity.start(activity, phoneExtra);
            } else {
                AccountSdkLoginScreenSmsActivity.start(activity, 0, phoneExtra);
            }
            // In the activity path the host is finished, so the half-screen page does not remain
            // under the new login screen.
            activity.finish();
        }
    }

    private void loginWithQq() {
        // Checks for the QQ app by package name. The statistics event below is reported whether or
        // not the app is installed.
        if (!DeviceIdProvider
                .isAppInstalled("com.tencent.mobileqq")) {
            showToast(R.string.accountsdk_login_qq_uninstalled);
        } else {
            loginWithPlatform(AccountSdkPlatform.QQ);
        }
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L2");
    }

    private void loginWithYy() {
        MTYYSDK.login(getHostActivity(), null);
    }

    /**
     * Both steps are needed, because platformClickListener finds the platform only through the
     * view's tag.
     */
    private static void bindPlatformClick(View.OnClickListener onClickListener, AccountSdkPlatform platform, View view) {
        view.setTag(platform);
        view.setOnClickListener(onClickListener);
    }

    private void loginWithWechat() {
        // Checks for the WeChat app by package name. The event below is reported whether or not
        // the app is installed.
        if (!DeviceIdProvider
                .isAppInstalled("com.tencent.mm")) {
            showToast(R.string.accountsdk_login_wechat_uninstalled);
        } else {
            loginWithPlatform(AccountSdkPlatform.WECHAT);
        }
        StatisticsReporter.reportEvent(SceneType.HALF_SCREEN, "2", "2", "C2A2L1");
    }

    private void setHistoryTitle() {
        titleView.setTitle(getHostActivity().getResources().getString(R.string.accountsdk_login_history_title));
    }

    private void showOtherPlatforms(AccountSdkConfigBean.IconInfo iconInfo, @Nullable AccountSdkPlatform[] lastPlatforms, @Nullable AccountSdkPlatform currentPlatform) {
        // A null array is rebuilt from iconInfo, and if that also yields nothing, no icon or rows
        // are drawn.
        if (lastPlatforms == null) {
            lastPlatforms = getLoginHistoryPlatforms(iconInfo);
        }
        if (lastPlatforms == null) {
            return;
        }
        FragmentActivity activity = getHostActivity();
        // Without an explicit current platform, the first entry of the weight-sorted list becomes
        // the main icon.
        if (currentPlatform == null) {
            currentPlatform = lastPlatforms[0];
        }

        setPlatformIcon(currentPlatform, avatarView);
        bindPlatformClick(platformClickListener, currentPlatform, avatarView);
        // Clears rows left by an earlier call so that repeated calls do not pile up duplicates.
        if (otherPlatformsLayout.getChildCount() > 0) {
            otherPlatformsLayout.removeAllViews();
        }

        // The cap counts the current platform when it is in the list. For [A, B, C, D] with
        // current B, the cap is 3: A is added, B is skipped, then C and D are added and the loop
        // breaks. For [A, B] with current A, the cap is 2 but only B is added.
        int max_show_count = Math.min(3, lastPlatforms.length);
        int count = 0;
        for (AccountSdkPlatform platform : lastPlatforms) {
            if (platform == currentPlatform) {
                continue;
            }
            View otherPlatformView = View.inflate(activity, R.layout.accountsdk_platform_item, null);
            TextView platformName = (TextView) otherPlatformView
                    .findViewById(R.id.tv_platform_name);
            ImageView platformLogo = (ImageView) otherPlatformView
                    .findViewById(R.id.iv_platform_logo);
            platformName.setText(getPlatformName(platform));
            setPlatformIcon(platform, platformLogo);
            bindPlatformClick(platformClickListener, platform, otherPlatformView);
            otherPlatformsLayout.addView(otherPlatformView);
            // The margin is set after addView because a view inflated with a null root has no
            // layout params until the LinearLayout assigns its own, which extend
            // MarginLayoutParams. Every row after the first gets a 64dp left margin.
            if (count > 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) otherPlatformView.getLayoutParams();
                layoutParams.leftMargin = DensityUtils.dp2px(64.0F);
                otherPlatformView.setLayoutParams(layoutParams);
            }

            if (++count >= max_show_count) {
                break;
            }
        }
    }

    /**
     * A platform not covered by any branch leaves the ImageView's current image unchanged.
     */
    private static void setPlatformIcon(AccountSdkPlatform platform, ImageView view) {
        if (AccountSdkPlatform.WECHAT == platform) {
            view.setImageResource(R.drawable.accountsdk_login_wechat_ic);
        } else if (AccountSdkPlatform.QQ == platform) {
            view.setImageResource(R.drawable.accountsdk_login_qq_ic);
        } else if (AccountSdkPlatform.SINA == platform) {
            view.setImageResource(R.drawable.accountsdk_login_sina_ic);
        } else if (AccountSdkPlatform.FACEBOOK == platform) {
            view.setImageResource(R.drawable.accountsdk_login_facebook_ic);
        } else if (AccountSdkPlatform.GOOGLE == platform) {
            view.setImageResource(R.drawable.accountsdk_login_google_ic);
        } else if (AccountSdkPlatform.SMS == platform) {
            view.setImageResource(R.drawable.accountsdk_login_sms_ic);
        } else if (AccountSdkPlatform.PHONE_PASSWORD == platform) {
            view.setImageResource(R.drawable.accountsdk_login_phone_ic);
        } else if (AccountSdkPlatform.YY_LIVE == platform) {
            view.setImageResource(R.drawable.accountsdk_login_yy_live);
        }
    }
}
