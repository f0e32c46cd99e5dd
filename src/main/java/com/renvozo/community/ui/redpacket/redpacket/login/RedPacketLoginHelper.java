/*
 * Drives the login red-packet flow. A RedPacketBean, cached in memory and mirrored as Gson JSON in
 * preferences, supplies a jump link, and a request to the receive-money endpoint opens the packet.
 * openRedPacketJump sends the link either to the in-app scheme handler or to a web view activity.
 * requestOpenRedPacket holds the activity weakly, fills in a missing avatar from the local user
 * database, and after a one-second delay shows either an already-received toast or the opened
 * dialog. saveRedPacketBean rewrites the stored JSON and resets the display counters when the
 * server version is newer than the stored one.
 */
package com.renvozo.community.ui.redpacket.redpacket.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.renvozo.community.ui.redpacket.redpacket.RedPacketOpenedDialog;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.mtcommunity.R;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.InitBean;
import com.renvozo.mtcommunity.common.bean.RedPackedOpenInfo;
import com.renvozo.mtcommunity.common.bean.UserBean;
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean;
import com.renvozo.mtcommunity.common.network.api.impl.BaseApi;
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.schemetransfer.MTSchemeTransfer;

import app.database.CommunityDatabase;
import app.network.ApiUrls;
import app.prefs.PreferenceUtils;
import clickutil.RapidActionGuard;
import json.JsonUtils;
import toast.ToastUtil;

import java.lang.ref.WeakReference;

public class RedPacketLoginHelper {

    /**
     * Null means either not loaded yet or nothing stored, so getRedPacketBean tries the preference
     * read again on each call until it gets a value.
     */
    private static InitBean.RedPacketBean redPacketBean;

    private static InitBean.RedPacketBean getRedPacketBean() {
        if (redPacketBean == null) {
            Context context = BaseApplication.getApplication();
            String redPacketBeanString = PreferenceUtils.getStringNamedWithDefault(context.getApplicationContext(), "SP_KEY_TABLE_NAME", "SP_KEY_RED_PACKET_BEAN", "");
            // An empty string (the default) means no enabled bean was saved. Returning null leaves
            // the cache unset, so the next call reads preferences again.
            if (TextUtils.isEmpty(redPacketBeanString)) {
                return null;
            }
            redPacketBean = JsonUtils.getGson().fromJson(redPacketBeanString, InitBean.RedPacketBean.class);
        }
        return redPacketBean;
    }

    public static void openRedPacketJump(FragmentActivity fragmentActivity) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return;
        }

        InitBean.RedPacketBean redPacket = getRedPacketBean();
        if (redPacket != null && !TextUtils.isEmpty(redPacket.getJumpUrl())) {
            Uri jumpUri = Uri.parse(redPacket.getJumpUrl());
            // contains is a substring test against the literal, so a scheme matches whenever it
            // appears anywhere inside that text, not only when it is equal. A null scheme always
            // goes to the web view.
            if (jumpUri.getScheme() != null && "mtec.mtxx".contains(jumpUri.getScheme())) {
                //自己的scheme，调用自己的scheme解析
                MTSchemeTransfer.getInstance().processUri(fragmentActivity, jumpUri);
            } else {
                //其他scheme，通过webview打开
                Intent intent = new Intent();
                intent.setClass(fragmentActivity, WebviewH5Activity.class);
                // The raw URL string is passed as the page the web view loads.
                intent.putExtra("EXTRA_ONLINE_HTML_FILE", redPacket.getJumpUrl());
                fragmentActivity.startActivity(intent);
            }
        }
    }

    public static void requestOpenRedPacket(FragmentActivity fragmentActivity, int page) {
        // Returns early when the guard reports a repeat within 2000 ms, so no second request is
        // sent.
        if (RapidActionGuard.isRapidTapWithin(2000)) {
            return;
        }
        // The weak reference lets the activity be collected while the request is in flight. Each
        // callback step checks it again for null and for finishing.
        WeakReference<FragmentActivity> activityRef = new WeakReference<>(fragmentActivity);

        ReceiveMoneyRequest receiveMoneyRequest = new ReceiveMoneyRequest();
        receiveMoneyRequest.requestReceiveMoney(new BaseResponseCallback<RedPackedOpenInfo>() {
            @Override
            public void handleResponseSuccess(RedPackedOpenInfo responseBean, boolean isLocalCached) {
                // A collected or finishing activity drops the response silently, with no toast and
                // no dialog.
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    if (TextUtils.isEmpty(responseBean.getAvatar_url())) {
                        //没有头像时，从数据库取当前用户的头像
                        UserBean userBean = CommunityDatabase.getInstance().findUserByUid(AccountLoginHelper.getCurrentUid());
                        if (userBean != null) {
                            responseBean.setAvatar_url(userBean.getAvatar_url());
                        }
                    }
                    //延迟1秒打开
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // The outer delay is 1000 ms, and the already-received toast waits another
                    // 1000 ms, so it appears about two seconds after the response.
                    handler.postDelayed(() -> {
                        if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                            // A packet already received (is_receive 1) or a zero amount shows the
                            // toast instead of the dialog. For example, money 0 with is_receive 0
                            // still gets the toast.
                            if (responseBean.getIs_receive() == 1 || responseBean.getMoney() == 0) {
                                handler.postDelayed(() -> showAlreadyReceived(), 1000);
                            } else {
                                showOpenedDialog(activityRef.get(), responseBean, page);
                            }
                        }
                    }, 1000);
                }

            }

            private void showAlreadyReceived() {
                ToastUtil.showResToast(R.string.red_packet_has_already_received);
            }

            @Override
            public void handleResponseFailure(ResponseBean errorResponse) {
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    // The toast is posted through runOnUiThread, so it runs on the main thread
                    // whichever thread delivers the failure.
                    activityRef.get().runOnUiThread(() -> showErrorMessage(errorResponse));
                }
            }

            private void showErrorMessage(ResponseBean errorResponse) {
                // A null response or an empty message falls back to the generic network-error
                // string; otherwise the server's own text is shown.
                if (errorResponse == null || TextUtils.isEmpty(errorResponse.getMsg())) {
                    ToastUtil.showResToast(R.string.feedback_error_network);
                } else {
                    //根据服务器返回文案提示
                    ToastUtil.showShortToast(errorResponse.getMsg());
                }
            }
        });
    }

    public static void saveRedPacketBean(InitBean.RedPacketBean bean) {
        // The memory cache is set even for a disabled bean. getRedPacketBean therefore keeps
        // returning that bean until a later save or a fresh process, although the stored string is
        // empty.
        redPacketBean = bean;
        // A null or disabled bean is stored as an empty string, which getRedPacketBean treats as
        // nothing stored.
        if (bean == null || !bean.isEnable()) {
            PreferenceUtils.putStringNamed(BaseApplication.getApplication(), "SP_KEY_TABLE_NAME", "SP_KEY_RED_PACKET_BEAN", "");
        } else {
            PreferenceUtils.putStringNamed(BaseApplication.getApplication(), "SP_KEY_TABLE_NAME", "SP_KEY_RED_PACKET_BEAN", JsonUtils.getGson().toJson(bean));
            //记录下服务器的版本号，如果服务器版本号比本地的新说明是新的红包任务
            int localVersion = PreferenceUtils.getIntNamedWithDefault(BaseApplication.getApplication(), "SP_KEY_TABLE_NAME", "red_packet_version", 0);
            // The stored version defaults to 0. The first enabled bean with version 1 resets the
            // counters and stores 1; a later save that still has version 1 leaves them alone.
            if (bean.getVersion() > localVersion) {
                //清空本地缓存的次数
                PreferenceUtils.putIntNamed(BaseApplication.getApplication(), "SP_KEY_TABLE_NAME", "SP_KEY_SHOWING_DAYS", 0);
                PreferenceUtils.putIntNamed(BaseApplication.getApplication(), "SP_KEY_TABLE_NAME", "SP_KEY_SHOWING_TIMES_TODAY", 0);
                PreferenceUtils.putLongNamed(BaseApplication.getApplication(), "SP_KEY_TABLE_NAME", "SP_KEY_LAST_SHOWING_TIMESTAMP", 0L);
                // Writing the new version makes the reset happen once for each server version.
                PreferenceUtils.putIntNamed(BaseApplication.getApplication(), "SP_KEY_TABLE_NAME", "red_packet_version", bean.getVersion());
            }
        }
    }

    private static void showOpenedDialog(FragmentActivity fragmentActivity, RedPackedOpenInfo response, int page) {
        if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
            String tag = "LOGIN_RED_PACKET_OPENED";
            // A dialog already registered under the tag is reused rather than stacked, and only
            // its page is updated.
            RedPacketOpenedDialog dialog = (RedPacketOpenedDialog) fragmentActivity.getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog == null) {
                dialog = RedPacketOpenedDialog.newInstanceWithPage(response.getExpireTime(), String.valueOf(response.getMoney()), response.getAvatar_url(), page);
            } else {
                dialog.setShowingPage(page);
            }
            // A dialog that is already added stays as it is instead of being shown a second time.
            if (dialog.isAdded()) {
                return;
            }
            dialog.show(fragmentActivity.getSupportFragmentManager(), tag);
        }
    }

    private static class ReceiveMoneyRequest extends BaseApi {
        /**
         * Sends a GET to the receive_money endpoint; the callback receives the parsed
         * RedPackedOpenInfo or the error response.
         */
        void requestReceiveMoney(BaseResponseCallback<RedPackedOpenInfo> callback) {
            HttpRequest2 request = new HttpRequest2();
            request.url(ApiUrls.getApiUrl() + "activity/receive_money.json");
            GET(request, callback);
        }
    }
}
