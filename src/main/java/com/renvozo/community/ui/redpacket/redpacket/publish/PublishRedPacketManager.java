/*
 * Decides whether to offer the publish red-packet to a user and shows the opened-packet dialog,
 * keeping most of its state in the publish_red_packet preference table. checkUserState runs at
 * most once a day and is gated by the popup cycle; it asks the server whether the user may
 * publish, stores the answer as user_state and sets pendingOpen, which posts a
 * RedPacketStateEvent. fetchReceiveStatus records an earlier reward reported by the server, and
 * isRewardDue enforces a 24-hour gap between rewards. saveRedPacketBean stores the config JSON and
 * clears counters and user_state when a newer version arrives. The nested lifecycle observer shows
 * the dialog on resume when a sticky Metrics event is waiting.
 */
package com.renvozo.community.ui.redpacket.redpacket.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.gson.annotations.SerializedName;
import com.renvozo.community.ui.redpacket.redpacket.RedPacketOpenedDialog;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.InitBean;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.pug.core.PugLog;
import com.renvozo.schemetransfer.MTSchemeTransfer;
import ri.TimeUtils;

import java.lang.ref.WeakReference;

import app.abtest.AdConfig;
import app.bridge.ModuleBridge;
import app.database.CommunityDatabase;
import app.launch.HomeStyleHelper;
import app.network.ApiUrls;
import app.prefs.PreferenceUtils;
import json.JsonUtils;
import model.Metrics;
import model.RedPacketStateEvent;
import org.greenrobot.eventbus.EventBus;

public class PublishRedPacketManager implements LifecycleObserver {
    /**
     * Values stored under user_state: 0 means unknown and is the default read in
     * fetchReceiveStatus, 1 means eligible, and 2 means ineligible, as set from the is_send
     * response.
     */
    private static int userStateUnknown = 0;
    private static int userStateEligible = 1;
    private static int userStateIneligible = 2;
    /**
     * Written only by setPendingOpen, which also posts a state event; fetchReceiveStatus posts the
     * current value again.
     */
    private static boolean pendingOpen;
    private static InitBean.RedPacketBean redPacketBean;
    private static LifecycleObserverHolder lifecycleObserver = new LifecycleObserverHolder();
    /**
     * Read by LifecycleObserverHolder.onResume as the host activity for the opened dialog.
     */
    private static WeakReference<FragmentActivity> activityRef;

    public static boolean isRewardDue() {
        if (!AccountLoginHelper.isSkipAllowed()) {
            return false;
        }
        // A stored 0, as written by the version reset, makes the gap equal to the whole current
        // epoch time, so the reward counts as due.
        long lastGetRedPacketTime = PreferenceUtils.getLongNamed(BaseApplication.getApplication(), "publish_red_packet", "red_packet_last_get_timestamp_");
        long gapTime = System.currentTimeMillis() - lastGetRedPacketTime;
        // 86,400,000 ms is 24 hours; the gap must exceed it strictly.
        return gapTime > 24 * 60 * 60 * 1000L;
    }

    public static void checkUserState() {
        // The default cycle is 10 days, replaced by a positive popupCycle from the config. For
        // example, popupCycle 3 allows a check once 3 whole days have passed since the dialog last
        // showed.
        int limitDays = 10;
        InitBean.RedPacketBean redPacketBean = getRedPacketBean();
        if (redPacketBean != null && redPacketBean.getPopupCycle() > 0) {
            limitDays = redPacketBean.getPopupCycle();
        }
        // Returns when skipping is not allowed, when red-packet mode is 0 or negative, or when
        // fewer than limitDays whole days have passed.
        if (!AccountLoginHelper.isSkipAllowed() || AdConfig.Companion.getRedPacketMode() <= 0 || getDaysSinceLastShow() < limitDays) {
            return;
        }
        long lastCheckTime = PreferenceUtils.getLongNamed(BaseApplication.getApplication(), "publish_red_packet", "last_check_user_state_timestamp");
        long gapTime = System.currentTimeMillis() - lastCheckTime;
        // The server is asked at most once per 24 hours.
        if (gapTime < 24 * 60 * 60 * 1000) {
            return;
        }
        // The check time is saved before the request is sent, so a request that fails still waits
        // a day before the next try.
        PreferenceUtils.putLongNamed(BaseApplication.getApplication(), "publish_red_packet", "last_check_user_state_timestamp", TimeUtils.toTimestamp(System.currentTimeMillis()));
        // 调用服务器判断该用户是否允许发红包
        IsSendRequest isSendRequest = new IsSendRequest();
        isSendRequest.requestIsSend(new BaseResponseCallback<PublishStatusBean>() {
            // Only success is overridden here, so a failure leaves user_state and pendingOpen as
            // they were.
            @Override
            public void handleResponseSuccess(PublishStatusBean response, boolean isLocalCached) {
                if (response.isPublish == 1) {
                    PreferenceUtils.putIntNamed(BaseApplication.getApplication(), "publish_red_packet", "user_state", userStateEligible);
                    // Eligibility alone does not raise the flag. The time window and reward-gap
                    // checks in shouldShowPublishDialog must also pass; otherwise pendingOpen
                    // keeps its old value.
                    if (shouldShowPublishDialog()) {
                        setPendingOpen(true);
                    }
                } else {
                    PreferenceUtils.putIntNamed(BaseApplication.getApplication(), "publish_red_packet", "user_state", userStateIneligible);
                    setPendingOpen(false);
                }
            }
        });
    }

    public static String getPublishIcon2() {
        // Returns null when no config is stored or cached.
        if (getRedPacketBean() == null) {
            return null;
        }
        return getRedPacketBean().getPublishIcon();
    }

    public static String getPublishText2() {
        if (getRedPacketBean() == null) {
            return null;
        }
        return getRedPacketBean().getPublishText();
    }

    /**
     * The same lazy load as in the login helper, but from this table's own key.
     */
    private static InitBean.RedPacketBean getRedPacketBean() {
        if (redPacketBean == null) {
            Context context = BaseApplication.getApplication();
            String redPacketBeanString = PreferenceUtils.getStringNamedWithDefault(context.getApplicationContext(), "publish_red_packet", "sp_key_ef_packet_bean", "");
            if (TextUtils.isEmpty(redPacketBeanString)) {
                return null;
            }
            redPacketBean = JsonUtils.getGson().fromJson(redPacketBeanString, InitBean.RedPacketBean.class);
        }
        return redPacketBean;
    }

    public static int getDaysSinceLastShow() {
        long lastShoingTimeStamp = PreferenceUtils.getLongNamed(BaseApplication.getApplication(), "publish_red_packet", "last_showing_timestamp");
        PugLog.recordLevel0("publish_red", "dialog last showing time:" + lastShoingTimeStamp);
        long timeGap = System.currentTimeMillis() - lastShoingTimeStamp;
        // Whole days, rounded down: 47 hours gives 1. A reset timestamp of 0 gives a very large
        // count, so the popup-cycle check passes.
        return (int) (timeGap / (1000 * 60 * 60 * 24));
    }

    public static InitBean.TabMeConfig getTabMeConfig() {
        InitBean.RedPacketBean redPacketBean = getRedPacketBean();
        if (redPacketBean != null && redPacketBean.getTabMeConfig() != null) {
            return redPacketBean.getTabMeConfig();
        }
        return null;
    }

    private static boolean canPublishRedPacket() {
        // All three must hold, including red-packet mode exactly 1, while checkUserState only
        // needs a mode above 0.
        return HomeStyleHelper.shouldUseNewHomePage() && ModuleBridge.isNeedShowWallet() && AdConfig.Companion.getRedPacketMode() == 1;
    }

    public static boolean shouldShowPublishDialog() {
        if (!AccountLoginHelper.isSkipAllowed()) {
            return false;
        }
        int userState = PreferenceUtils.getIntNamed(BaseApplication.getApplication(), "publish_red_packet", "user_state");
        // Only eligible (1) continues; unknown or ineligible returns false.
        if (userState != userStateEligible || !canPublishRedPacket()) {
            return false;
        }
        InitBean.RedPacketBean redPacketBean = getRedPacketBean();
        if (redPacketBean == null || !redPacketBean.isMasterEnable()) {
            return false;
        }
        // The config start and end times are compared in seconds, and both ends are inclusive.
        long nowSeconds = System.currentTimeMillis() / 1000L;
        if (nowSeconds < redPacketBean.getStartTime() || nowSeconds > redPacketBean.getEndTime()) {
            return false;
        }
        return isRewardDue();
    }

    public static void jumpToTabMeConfig(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        InitBean.TabMeConfig redPacket = getTabMeConfig();
        if (redPacket != null && !TextUtils.isEmpty(redPacket.getJumpUrl())) {
            Uri jumpUri = Uri.parse(redPacket.getJumpUrl());
            // The same substring scheme test as in the login helper; a null scheme goes to the web
            // view.
            if (jumpUri.getScheme() != null && "mtec.mtxx".contains(jumpUri.getScheme())) {
                //自己的scheme，调用自己的scheme解析
                MTSchemeTransfer.getInstance().processUri(activity, jumpUri);
            } else {
                //其他scheme，通过webview打开
                Intent intent = new Intent();
                intent.setClass(activity, WebviewH5Activity.class);
                intent.putExtra("EXTRA_ONLINE_HTML_FILE", redPacket.getJumpUrl());
                activity.startActivity(intent);
            }
        }
    }

    private static void recordReceivedMoney(float money) {
        // Storing now as the last reward time restarts isRewardDue's 24-hour gap.
        PreferenceUtils.putLongNamed(BaseApplication.getApplication(), "publish_red_packet", "red_packet_last_get_timestamp_", TimeUtils.toTimestamp(System.currentTimeMillis()));
        PreferenceUtils.putFloatNamed(BaseApplication.getApplication(), "publish_red_packet", "red_packet_last_get_money_", money);
    }

    public static void setPendingOpen(boolean openDialog) {
        // Each call posts a new RedPacketStateEvent even when the value is unchanged, so listeners
        // read the state again.
        PublishRedPacketManager.pendingOpen = openDialog;
        EventBus.getDefault().post(new RedPacketStateEvent());
    }

    public static void saveRedPacketBean(InitBean.RedPacketBean bean) {
        // Unlike the login helper, any non-null bean is stored whatever its enable flag.
        redPacketBean = bean;
        if (bean == null) {
            PreferenceUtils.putStringNamed(BaseApplication.getApplication(), "publish_red_packet", "sp_key_ef_packet_bean", "");
        } else {
            SharedPreferences sp = PreferenceUtils.getPrefs(BaseApplication.getApplication(), "publish_red_packet");
            // Writes go through one editor, so the JSON and any reset are applied together.
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("sp_key_ef_packet_bean", JsonUtils.getGson().toJson(bean));
            //记录下服务器的版本号，如果服务器版本号比本地的新说明是新的红包任务
            int localVersion = PreferenceUtils.getIntNamedWithDefault(BaseApplication.getApplication(), "publish_red_packet", "red_packet_version", 0);
            // A newer version clears showing times, reward time and amount, and sets user_state
            // back to unknown, so fetchReceiveStatus runs again. The zeroed last_showing_timestamp
            // also lets checkUserState pass its day check.
            if (bean.getVersion() > localVersion) {
                //清空本地缓存的次数
                editor.putLong("last_showing_timestamp", 0);
                editor.putLong("tip_last_showing_timestamp", 0);
                editor.putInt("red_packet_version", bean.getVersion());
                editor.putLong("red_packet_last_get_timestamp_", 0);
                editor.putFloat("red_packet_last_get_money_", 0);
                editor.putInt("user_state", userStateUnknown);
            }
            editor.apply();
        }
    }

    private static void showPublishOpenedDialog(FragmentActivity fragmentActivity, int page, float money) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return;
        }
        // The avatar comes from the local user record and is null when no record is found.
        UserBean userBean = CommunityDatabase.getInstance().findUserByUid(AccountLoginHelper.getCurrentUid());

        String tag = "PUBLISH_RED_PACKET_OPENED";
        RedPacketOpenedDialog dialog = (RedPacketOpenedDialog) fragmentActivity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null) {
            // The page, the amount as text, the fixed value 2 and the avatar are passed as given.
            dialog = RedPacketOpenedDialog.newInstance(page, String.valueOf(money),
                    2, userBean != null ? userBean.getAvatar_url() : null);
        }
        // A dialog that is already added is left showing instead of being shown twice.
        if (dialog.isAdded()) {
            return;
        }
        dialog.show(fragmentActivity.getSupportFragmentManager(), tag);
    }

    public static void fetchReceiveStatus() {
        // Returns when skipping is not allowed or red-packet mode is 0; unlike checkUserState, a
        // negative mode still continues.
        if (!AccountLoginHelper.isSkipAllowed() || AdConfig.Companion.getRedPacketMode() == 0) {
            return;
        }
        // Runs only while user_state is unknown, that is, before the first eligibility answer or
        // after a version reset.
        if (PreferenceUtils.getIntNamedWithDefault(BaseApplication.getApplication(), "publish_red_packet", "user_state", 0) == userStateUnknown) {
            // 调用服务器判断该用户是否领取过奖励金
            ReceiveStatusRequest request = new ReceiveStatusRequest();
            request.requestReceiveStatus(new BaseResponseCallback<ReceiveStatusBean>() {
                @Override
                public void handleResponseSuccess(ReceiveStatusBean response, boolean isLocalCached) {
                    // Cached responses are not recorded, so only a fresh server answer moves the
                    // reward timestamp.
                    if (response.isReceive == 1 && !isLocalCached) {
                        recordReceivedMoney(response.receiveAmount);
                    }

                    // When the reward is due, the stored time is set to 0 and the current
                    // pendingOpen is posted again so listeners refresh.
                    if (isRewardDue()) {
                        PreferenceUtils.putLongNamed(BaseApplication.getApplication(), "publish_red_packet", "red_packet_last_get_timestamp_", 0);
                        setPendingOpen(pendingOpen);
                    }
                }
            });
        }
    }

    public static class PublishStatusBean {
        /**
         * Gson maps is_publish; only 1 marks the user as eligible.
         */
        @SerializedName("is_publish")
        int isPublish;
    }

    public static class ReceiveStatusBean {
        @SerializedName("is_receive")
        int isReceive;
        /**
         * The reported amount is stored as the last reward money when is_receive is 1.
         */
        @SerializedName("receive_amount")
        float receiveAmount;
    }

    private static class ReceiveStatusRequest extends BaseApi {
        void requestReceiveStatus(BaseResponseCallback<ReceiveStatusBean> callback) {
            HttpRequest2 request = new HttpRequest2();
            request.url(ApiUrls.getApiUrl() + "red/envelope/getIsReceive.json");
            GET(request, callback);
        }
    }

    private static class IsSendRequest extends BaseApi {
        void requestIsSend(BaseResponseCallback<PublishStatusBean> callback) {
            HttpRequest2 request = new HttpRequest2();
            request.url(ApiUrls.getApiUrl() + "red/envelope/is_send_red_envelope.json");
            GET(request, callback);
        }
    }

    private static class LifecycleObserverHolder implements LifecycleObserver {
        private static boolean resumed;

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            resumed = false;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            resumed = true;
            // A sticky Metrics event stays until it is removed. Removing it before showing makes
            // each event open the dialog at most once.
            Metrics metrics = EventBus.getDefault().getStickyEvent(Metrics.class);
            if (metrics != null) {
                EventBus.getDefault().removeStickyEvent(metrics);
                if (activityRef != null) {
                    // metrics.count becomes the page and metrics.scale the amount shown; a
                    // collected activity is handled by the null check in showPublishOpenedDialog.
                    showPublishOpenedDialog(activityRef.get(), metrics.count, metrics.scale);
                }
            }
        }
    }
}
