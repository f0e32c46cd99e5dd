/*
 * Static helpers that route login requests, keep the signed-in uid and skip state in preferences,
 * push profile data to the account SDK and tear down user data on logout. The login entry points
 * all end in loginGated or showLoginFlow, which either open AccountsInfoActivity in create mode or
 * fill the shared LoginRequest and start the SDK login screen. The current uid lives under
 * key_of_current_uid in the XX_KEY_HAS_CREATE store. saveCurrentUid writes it, and getCurrentUid,
 * saveBirthday and the user lookups read it. logout clears the SDK session on the calling thread
 * and then runs the rest of the cleanup through BackgroundExecutor. Integer action types and
 * request codes become report labels through getActionLabel and getFromSourceLabel.
 */
package com.renvozo.mtcommunity.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.renvozo.account.AccountCallback;
import com.renvozo.account.AccountEvent;
import com.renvozo.analyticswrapper.FeedEventReporter;
import com.renvozo.common.AppLocalConfig;
import com.renvozo.framework.R;
import com.renvozo.gdpr.GdprUtils;
import com.renvozo.libmtsns.Facebook.PlatformFacebook;
import com.renvozo.libmtsns.SinaWeibo.PlatformSinaWeibo;
import com.renvozo.libmtsns.Tencent.PlatformTencent;
import com.renvozo.libmtsns.Weixin.PlatformWeixin;
import com.renvozo.libmtsns.framwork.i.SharePlatform2;
import com.renvozo.library.account.bean.AccountSdkLoginDataBean;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.open.PlatformToken;
import com.renvozo.library.account.open.UI;
import com.renvozo.library.account.open.UserMessage;
import com.renvozo.library.analytics.AnalyticsAgent;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtcommunity.accounts.login.AccountsInfoActivity;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtwallet.MTWalletSDK;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.util.ImageThumbnailUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.abtest.AbTestManager;
import account.eventbus.AccountSdkFacade;
import account.eventbus.LoginOptions;
import app.async.BackgroundExecutor;
import app.bridge.ZaldeMexBridge;
import app.bridge.CommunityLauncher;
import app.bridge.ModuleBridge;
import app.database.CommunityDatabase;
import events.EventCenter;
import logging.Logger2;
import community2.PositionHolder;
import pelnora.PelnoRaLog;
import app.prefs.PreferenceUtils;
import location.AccountHelper;
import location.CountryLocator;
import prefs.PrefsHelper;
import analytics.report.StatisticsManager;
import tencent.TencentAuthStore;
import userinfo.UserInfoCache;
import weibo.auth.WeiboAuthStore;
import weixin.WeixinAuthStore;

/**
 * 账号相关的辅助类
 */
public class AccountLoginHelper {

    /**
     * Shorthand for startAccountInfoCreate with action type 0, activeId -1 and no stages. Action
     * type 0 has no case in getActionLabel, so it is reported with the default label.
     */
    public static void startAccountCreate(Context context, int accountRequestCode, String requestTag) {
        startAccountInfoCreate(context, accountRequestCode, requestTag, 0, -1L, null);
    }

    public static void startAccountInfoCreate(Context context, int accountRequestCode, String requestTag, int actionType, long activeId, String stages) {
        // The "account_fil" event is reported before the activity starts. The request code and
        // action type pass through getFromSourceLabel and getActionLabel, so an unknown code is
        // still reported, with the default label.
        FeedEventReporter.onAccountEvent("account_fil", getFromSourceLabel(accountRequestCode), getActionLabel(actionType), activeId, stages);

        Intent intent = new Intent(context, AccountsInfoActivity.class);
        //非Activity的Context启动Activity需要加FLAG_ACTIVITY_NEW_TASK这个标签
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // startAccountEdit sends "tag_edit" under the same "current_tag" key. The remaining extras
        // carry the caller's action type, request code and tag into AccountsInfoActivity.
        intent.putExtra("current_tag", "tag_create");
        intent.putExtra("KEY_ACTIVITY_TYPE", actionType);
        intent.putExtra("account_request_code", accountRequestCode);
        intent.putExtra("request_tag", requestTag);
        context.startActivity(intent);
    }

    /**
     * 发起登陆请求
     */
    public static void loginFrom(Activity activity, int accountRequestCode, String requestTag) {
        // Always asks for the login tip, with addTip set to true.
        loginWithTip(activity, accountRequestCode, requestTag, true);
    }

    public static void loginWithTip(Activity activity, int accountRequestCode, String requestTag, boolean addTip) {
        loginGated(activity, accountRequestCode, requestTag, addTip, false);
    }

    public static void loginGated(Activity activity, int accountRequestCode, String requestTag, boolean addTip, boolean isStat) {
        if (GdprUtils.isInGdprRegion()) {
            Logger2.log(GdprUtils.TAG, "GDPR配置生效，所有账号功能都关闭");
            return;
        }
        // isAccountEnabled and isSkipAllowed both return true as written. This condition is
        // therefore false, and the member center is opened instead of the create screen.
        if (isAccountEnabled() && !isSkipAllowed()) {
            startAccountCreate(activity, accountRequestCode, requestTag);
        } else {
            ModuleBridge.startMemberCenterActivity(activity);
        }
    }

    public static void loginWithRequestCode(Activity activity, int accountRequestCode) {
        // Uses "default_tag", a login tip and action type 0, which has no title case in
        // showLoginFlow.
        loginWithOptions(activity, accountRequestCode, "default_tag", true, 0);
    }

    /**
     * 跳转到【账号信息】页面
     */
    public static void startAccountEdit(Activity activity) {
        // No FLAG_ACTIVITY_NEW_TASK is added here, because the caller always supplies an Activity
        // context.
        Intent intent = new Intent();
        intent.putExtra("current_tag", "tag_edit");
        intent.setClass(activity, AccountsInfoActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 同步userbean给sdk
     */
    public static void syncUserInfo(UserBean bean) {
        // A null bean sends nothing to the account SDK, so the SDK keeps its previous user
        // message.
        if (bean == null) {
            return;
        }
        //更新用户信息
        UserMessage userMessage = new UserMessage();
        userMessage.setUid(String.valueOf(bean.getUid()));
        // The avatar URL is replaced by its thumbnail URL with size argument 80. The numeric ids
        // below are sent to the SDK as decimal strings.
        userMessage.setAvatar(ImageThumbnailUtils.getThumbnailUrl(bean.getAvatar_url(), 80));
        userMessage.setScreen_name(bean.getScreen_name());
        userMessage.setCity(String.valueOf(bean.getCity_id()));
        userMessage.setProvince(String.valueOf(bean.getProvince_id()));
        userMessage.setCountry(String.valueOf(bean.getCountry_id()));
        userMessage.setGender(bean.getGender());
        // The bean's birthday is in seconds, and Date expects milliseconds, hence the
        // multiplication by 1000. For example, 86400 becomes 86,400,000 ms, one day after the
        // epoch, before it is formatted as year-month-day.
        userMessage.setBirthday(new SimpleDateFormat("yyyy-MM-dd").format(new Date(bean.getBirthday() * 1000L)));
        AccountSdkFacade.saveUserMessage(userMessage);
    }

    public static void incrementSkipOrder() {
        // The order defaults to 0 when never stored. A stored order of 2 is rewritten as 3,
        // together with the current time.
        int skipOrder = PreferenceUtils.getIntWithDefault(BaseApplication.getApplication(), "KEY_OF_SKIP_ORDER", 0);
        saveSkipState(System.currentTimeMillis(), skipOrder + 1);
    }

    /**
     * Time and order are always written as a pair. clearSkipState writes -1 and 0, and
     * incrementSkipOrder writes now and order plus one.
     */
    private static void saveSkipState(long time, int order) {
        PreferenceUtils.putLong2(BaseApplication.getApplication(), "KEY_OF_SKIP_TIME", time);
        PreferenceUtils.putInt2(BaseApplication.getApplication(), "KEY_OF_SKIP_ORDER", order);
    }

    public static void saveBirthday(long birthday) {
        long uid = getCurrentUid();
        // A uid of 0 means no current user, so the birthday is not stored at all.
        if (uid == 0) {
            return;
        }
        // The key is per user, so uid 42 gives "user_birthday42". Birthdays of different accounts
        // on one device do not overwrite each other.
        final String TAG = "user_birthday" + String.valueOf(uid);
        PrefsHelper.putLong("XX_KEY_HAS_CREATE", TAG, birthday);
    }

    public static boolean isUsRegion() {
        final int matchChina = AccountHelper.matchCountryCode(1);
        // Any result other than -1 decides directly: true only when it equals 1. Only -1 falls
        // through to the saved country code.
        if (matchChina != -1) {
            return matchChina == 1;
        }

        //匹配失败时，读取保存的国家码判断
        final String countryCode = AccountHelper.getSavedCountryCode();
        if (TextUtils.isEmpty(countryCode)) {
            //如果国家码为空，就更新一下
            new CountryLocator().refreshIfDue();
            // Returns false for this call even when a refresh is started. A refreshed code can
            // only affect later calls.
            return false;
        }
        // Locale.US.getCountry() is "US", so only that exact saved code yields true.
        return Locale.US.getCountry().equals(countryCode);
    }

    /**
     * 清空账号sdk session key
     */
    public static void clearUserSession() {
        AccountSdkFacade.clearSession();
        // Clearing the analytics user id as well keeps later analytics events from carrying the
        // old user's id.
        AnalyticsAgent.setUserId(null);
    }

    /**
     * 获取账号sdk session key
     */
    public static String getSessionKey() {
        return AccountSdkFacade.getAccessToken();
    }

    /**
     * SharePlatform转换为AccountSdkPlatform
     */
    public static AccountSdkPlatform toAccountSdkPlatform(SharePlatform2 platform) {
        // Returns null both for a null platform and for any subclass not matched below.
        AccountSdkPlatform accountSdkPlatform = null;
        if (platform == null) {
            return null;
        }
        if (platform instanceof PlatformTencent) {
            accountSdkPlatform = AccountSdkPlatform.QQ;
        } else if (platform instanceof PlatformSinaWeibo) {
            accountSdkPlatform = AccountSdkPlatform.SINA;
        } else if (platform instanceof PlatformWeixin) {
            accountSdkPlatform = AccountSdkPlatform.WECHAT;
        } else if (platform instanceof PlatformFacebook) {
            accountSdkPlatform = AccountSdkPlatform.FACEBOOK;
        }
        return accountSdkPlatform;
    }

    /**
     * 获取在线uid的缓存
     */
    public static long getCachedUid() {
        String idEx = AccountSdkFacade.getIdEx();
        // A null or empty id falls back to "0", giving 0. A non-numeric id makes Long.valueOf
        // throw NumberFormatException.
        if (TextUtils.isEmpty(idEx)) {
            idEx = String.valueOf(0L);
        }
        return Long.valueOf(idEx);
    }

    public static String getActionLabel(int actionType) {
        // Codes 9 and 27 share one label. Codes with no case here return the default label,
        // including 1, 11, 12, 14, 19 and 22, which do have login titles in showLoginFlow.
        switch (actionType) {
            case 2:
                return "关注作者";
            case 3:
                return "评论";
            case 4:
                return "点赞";
            case 5:
                return "发布";
            case 6:
                return "私信";
            case 7:
                return "拉黑";
            case 9:
                return "点关注tab页";
            case 10:
                return "举报";
            case 13:
                return "收藏";
            case 15:
                return "首页登陆气泡";
            case 17:
                return "下载";
            case 18:
                return "使用同款";
            case 20:
                return "红包";
            case 21:
                return "旧首页关注tab页";
            case 26:
                return "私人相册";
            case 27:
                return "点关注tab页";
            case 28:
                return "关注tab页关注作者";
            case 29:
                return "通用弹窗";
            case 30:
                return "通用挂件";
            case 31:
                return "通用首页角标";
            case 32:
                return "我页面通用活动入口";
            default:
                return "其他";
        }
    }

    public static String getAccountName() {
        return AccountSdkFacade.getLoginClientId();
    }

    public static UserBean getCurrentUserBean() {
        // Since isSkipAllowed returns true, this currently behaves like loadCurrentUser: a
        // database lookup by getCurrentUid.
        if (isSkipAllowed()) {
            long currentAccountUid = AccountLoginHelper.getCurrentUid();
            return CommunityDatabase.getInstance().getUserById(currentAccountUid);
        } else {
            return null;
        }
    }

    /**
     * 构建当前非空sharePlatform的token
     */
    public static PlatformToken buildPlatformToken(Context context, SharePlatform2 sharePlatform) {
        // A null platform gives null. A non-null platform of an unmatched subclass gets a token
        // with nothing set, unlike toAccountSdkPlatform, which returns null for it.
        if (sharePlatform == null) {
            return null;
        }
        PlatformToken token = new PlatformToken();
        if (sharePlatform instanceof PlatformTencent) {
            // Only the Tencent branch sets an expiry and only the Weibo branch a refresh token.
            // The other two carry just an access token.
            token.setAccessToken(TencentAuthStore.getAccessToken(context));
            token.setExpiresIn(TencentAuthStore.getExpiresIn(context));
        } else if (sharePlatform instanceof PlatformSinaWeibo) {
            token.setAccessToken(WeiboAuthStore.readAccessToken(context));
            token.setRefreshToken(WeiboAuthStore.readRefreshToken(context));
        } else if (sharePlatform instanceof PlatformWeixin) {
            token.setAccessToken(WeixinAuthStore.getAccessToken(context));
        } else if (sharePlatform instanceof PlatformFacebook) {
            token.setAccessToken(UserInfoCache.getAccessToken(context));
        }
        return token;
    }

    public static boolean isSupportedType(int platform) {
        return false;
    }

    public static boolean isAccountEnabled() {
        return true;
    }

    public static boolean isSkipAllowed() {
        return true;
    }

    public static long getCurrentUid() {
        // Reads the value written by saveCurrentUid. It is 0 when never set and after logout,
        // which stores 0.
        return PrefsHelper.getLong("XX_KEY_HAS_CREATE", "key_of_current_uid", 0L);
    }

    public static UserBean loadCurrentUser() {
        final long uid = getCurrentUid();
        // Unlike getCurrentUserBean, there is no isSkipAllowed gate here.
        return CommunityDatabase.getInstance().getUserById(uid);
    }

    public static String getCurrentScreenName() {
        final UserBean userBean = getCurrentUserBean();
        // Null when no user bean is found, rather than an empty name.
        return userBean != null ? userBean.getScreen_name() : null;
    }

    private static void performLogout(AccountCallback callback) {
        // Runs inside logout's background task, after the SDK session has already been cleared.
        // The skip state is reset to time -1 and order 0.
        clearSkipState();
        //停止照片上传服务
        CommunityLauncher.stopUploadService(BaseApplication.getApplication());
        // Storing uid 0 without push unbinds the push uid. From here on, getCurrentUid reports no
        // user for the remaining cleanup and for event subscribers.
        saveCurrentUid(0, false);
        ModuleBridge.logoutUser();
        //清空数据库中的聊天消息
        CommunityDatabase.getInstance().clearChatMsgs();
        //清空数据库中的聊天列表
        CommunityDatabase.getInstance().clearConversations();
        //清空数据库中的添加好友的用户列表
        CommunityDatabase.getInstance().clearSearchUsers();

        // clearAll runs after the three targeted clears of chat messages, conversations and search
        // users.
        CommunityDatabase.getInstance().clearAll();

        // 清理支付信息
        if (!AppConfig.isGoogleChannel()) {
            MTWalletSDK.setAccessToken("");
            PelnoRaLog.setUid("");
        }

        //刷新实验
        AbTestManager.refreshExperiments();
        //重置实验
        AbTestManager.resetExperiments();

        PreferenceUtils.putBoolean3(BaseApplication.getApplication(), "wallet_message", false);

        EventCenter.getInstance().post(new PositionHolder(99));
        //更新云滤镜uid
        ZaldeMexBridge.updateUid(null, null);
        // AccountEvent(2) is posted only after local data, preferences and experiments have been
        // reset. Subscribers reacting to it therefore see the logged-out state.
        EventCenter.getInstance().post(new AccountEvent(2));

        // The callback is optional. It runs inside the task handed to BackgroundExecutor, not on
        // logout's calling thread.
        if (callback != null) {
            callback.onLogoutFinished();
        }
    }

    /**
     * 注销
     */
    public static void logout(AccountCallback callback) {
        // The session and analytics user id are cleared before logout returns. Database and
        // preference cleanup happen later, so callers should wait for onLogoutFinished before
        // relying on them.
        clearUserSession();
        BackgroundExecutor.execute(() -> performLogout(callback));
    }

    /**
     * 清空用户跳过状态
     */
    public static void clearSkipState() {
        // Time -1 with order 0 marks the skip state as cleared.
        saveSkipState(-1, 0);
    }

    public static void saveCurrentUid(long uid, final boolean usePush) {
        // Push is bound only when usePush is true and the uid is positive. Every other combination
        // unbinds.
        if (usePush && uid > 0) {
            ModuleBridge.bindUid(uid);
        } else {
            ModuleBridge.unbindUid();
        }
        // When usePush is false, 0 is stored whatever uid was passed, so getCurrentUid then
        // reports no user.
        PrefsHelper.putLong("XX_KEY_HAS_CREATE", "key_of_current_uid", usePush ? uid : 0);
        // Writes a flag keyed by the uid's decimal string. saveCurrentUid(42, true) stores 42 and
        // "42" → true, while logout's (0, false) stores 0 and "0" → false.
        PrefsHelper.putBoolean("XX_KEY_HAS_CREATE", String.valueOf(uid), usePush);
    }

    public static void loginWithDefaultTag(Activity activity, int actionType) {
        // Request code 25 maps to the community label in getFromSourceLabel.
        loginWithOptions(activity, 25, "default_tag", true, actionType);
    }

    public static void loginWithTag(Activity activity, int requestCode, String requestTag, int actionType) {
        loginWithOptions(activity, requestCode, requestTag, true, actionType);
    }

    public static void loginWithExtras(Activity activity, int actionType, String requestTag, long activeId, String stages) {
        // Also uses request code 25, and passes the caller's activeId and stages through to
        // reporting.
        showLoginFlow(activity, 25, requestTag, true, actionType, activeId, stages);
    }

    public static void loginWithOptions(Activity activity, int requestCode, String requestTag, boolean addTip, int actionType) {
        // Fills in activeId -1 and null stages, the same defaults startAccountCreate uses.
        showLoginFlow(activity, requestCode, requestTag, addTip, actionType, -1, null);
    }

    public static void showLoginFlow(Activity activity, int requestCode, String requestTag, boolean addTip, int actionType, long activeId, String stages) {
        // A null activity does nothing: no event is reported and LoginRequest is left unchanged.
        if (activity == null) {
            return;
        }
        // Same condition as in loginGated. As written it is false, so the SDK login branch below
        // runs.
        if (isAccountEnabled() && !isSkipAllowed()) {
            AccountLoginHelper.startAccountInfoCreate(activity, requestCode, requestTag, actionType, activeId, stages);
        } else {
            if (AppConfig.isTestingEnabled()) {
                // Only builds with testing enabled send this event, with the raw action type as
                // "from".
                JsonObject object = new JsonObject();
                object.addProperty("from", actionType);
                StatisticsManager.getInstance().onEvent("account/login", object);
            }
            FeedEventReporter.onAccountEvent("account_loginup", getFromSourceLabel(requestCode), getActionLabel(actionType), activeId, stages);

            // getInstance returns a shared request object. Each call overwrites its tag, code,
            // type, activity and activity fields, so only the most recent login request is kept.
            LoginRequest loginRequest = LoginRequest.getInstance();
            loginRequest.setRequestTag(requestTag);
            loginRequest.setRequestCode(requestCode);
            loginRequest.setActivicyType(actionType);
            loginRequest.setActivity(activity);
            loginRequest.activityId = activeId;
            loginRequest.activityPopup = stages;
            // The registration check keeps repeated logins from registering the same object with
            // EventCenter twice.
            if (!EventCenter.getInstance().isRegistered(loginRequest)) {
                EventCenter.getInstance().register(loginRequest);
            }
            final String countryCode = AccountHelper.getSavedCountryCode();
            // The environment flag is set only when a saved country code exists. Otherwise
            // whatever value was set earlier stays in effect.
            if (!TextUtils.isEmpty(countryCode)) {
                boolean isCN = Locale.CHINA.getCountry().equals(countryCode);
                //获取环境配置项
                int env = AppLocalConfig.environment_account.getConfigOptionIndex();
                // A positive env overrides the country: env 2 gives false and env 1 gives true.
                // With env 0, country code "CN" gives false and any other code gives true.
                AccountSdkFacade.setEnvironmentFlag(!(env > 0 ? env == 2 : isCN));
            }
            // The SDK login-type flag is turned into 1 or 0 and used as the data bean's type.
            int account_platform_flag = AccountSdkFacade.isLoginTypeFlag() ? 1 : 0;
            //是否显示登录对话框
            if (addTip) {
                AccountSdkLoginDataBean accountSdkLoginDataBean = new AccountSdkLoginDataBean();
                accountSdkLoginDataBean.setType(account_platform_flag);
                accountSdkLoginDataBean.setTickColor(0xFFFD4965);
                // Action types without a case here, such as 0 or 15, leave the title unset on the
                // bean.
                switch (actionType) {
                    case 1:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_see_notice));
                        break;
                    case 2:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_follow));
                        break;
                    case 3:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_comment));
                        break;
                    case 4:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_like));
                        break;
                    case 5:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_publish));
                        break;
                    case 6:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_privatechat));
                        break;
                    case 7:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_black_list));
                        break;
                    case 9:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_see_follow_feed));
                        break;
                    case 10:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_report));
                        break;
                    case 11:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_manage_account));
                        break;
                    case 12:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_security));
                        break;
                    case 13:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_account_login_to_favorites));
                        break;
                    case 14:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.treasure_get_login_first));
                        break;
                    case 17:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_material_center_filter_login));
                        break;
                    case 18:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_community_login_to_use_same_effects));
                        break;
                    case 19:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_community_login_to_check_fans_num));
                        break;
                    case 22:
                        accountSdkLoginDataBean.setTitle(BaseApplication.getApplication().getString(R.string.meitu_community_prepublish_login_publish_tip));
                        break;
                    default:
                        break;
                }
                // The half-screen login is started with the bean carrying the type, tick color and
                // any title chosen above.
                AccountSdkFacade.startLoginWithOptions(activity, new LoginOptions(UI.HALF_SCREEN).setLoginDataBean(accountSdkLoginDataBean));
            } else {
                // Without a tip, the SDK's plain login is started and no data bean is built.
                AccountSdkFacade.startLogin(activity);
            }
        }
    }

    public static String getFromSourceLabel(int from) {
        // Code 25, used by loginWithDefaultTag and loginWithExtras, and -1 share the community
        // label. Codes not listed return the default label.
        switch (from) {
            case -1:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
            case 25:
            case 26:
            case 36:
                return "社区";
            case 8:
            case 9:
            case 20:
            case 32:
                return "设置页";
            case 11:
            case 12:
                return "美图定制";
            case 16:
            case 17:
            case 18:
            case 37:
                return "云特效";
            case 19:
                return "谷歌会员";
            case 21:
                return "h5活动";
            case 22:
                return "美妆";
            case 23:
                return "涂鸦笔";
            case 24:
                return "修容笔";
            case 27:
                return "新用户激励抓娃娃";
            case 28:
                return "互娱";
            case 29:
                return "钱包";
            case 33:
                return "相机脸型";
            case 34:
                return "滤镜";
            case 35:
                return "蒙奇奇";
            case 38:
                return "美颜档案";
            case 39:
                return "增高塑形 ";
            case 40:
                return "关注";
            case 41:
                return "个人Logo";
            case 42:
                return "视频拼图";
            case 43:
                return "魔法照片";
            case 44:
                return "视频美化";
            case 45:
                return "抠图";
            default:
                return "其他";
        }
    }
}
