/*
 * Hosts one fragment container that switches between create, edit and user-info fragments by
 * string tag, and reports the account outcome as an AccountEvent posted through EventDispatcher.
 * onCreate copies the request code, request tag and activity extras into fields, then opens the
 * fragment named by "current_tag", or "tag_show" when there is none. Create and edit fragments
 * call back through onCheckFinished, which either opens the attention-recommend screen or calls
 * finishWithResult. finishWithResult stamps each event with the stored request fields and then
 * either finishes or falls back to the user-info fragment. Back presses are handled per fragment
 * type, and a granted permission for request code 354 starts the camera.
 */
package com.renvozo.mtcommunity.accounts.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.account.AccountEvent;
import com.renvozo.framework.R;
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.accounts.setting.PickPopupWindow;
import com.renvozo.mtcommunity.common.base.CommonCommunityBaseActivity;
import com.renvozo.mtxx.global.config.AppConfig;

import app.community.UserInfoFragment;
import events.EventDispatcher;
import app.bridge.CommunityLauncher;
import toast.ToastUtil;

public class AccountsInfoActivity extends CommonCommunityBaseActivity implements BaseProfileInfoFragment.OnCheckFinishedListener {
    private AccountEditFragment editFragment;
    private ImproveCreateFragment createFragment;
    private UserInfoFragment showFragment;
    /**
     * Defaults to -1 and is replaced from "account_request_code". It is copied into every posted
     * AccountEvent so listeners can match the event to their request.
     */
    protected int requestCode = -1;
    /**
     * Overwritten in onCreate by getStringExtra, so it is null when the caller omits
     * "request_tag".
     */
    protected String requestTag = "default_tag";
    protected String statisticsFrom;
    protected int activityType = 0;
    protected long activityId;
    private String activityPopup;

    /**
     * With created true and testing enabled, the recommend screen opens with the current uid and
     * the activity finishes without posting an event; otherwise this goes through
     * finishWithResult. Passing false gives code 3, which keeps the screen open on the user-info
     * fragment when testing is off.
     */
    @Override
    public void onCheckFinished(final boolean created) {
        if (created) {
            if (AppConfig.isTestingEnabled()) {
                long uid = AccountLoginHelper.getCurrentUid();
                CommunityLauncher.openAttentionRecommend(this, uid, requestCode, requestTag, activityType);
                finish();
            } else {
                finishWithResult(0);
            }
        } else {
            finishWithResult(3);
        }
    }

    /**
     * Always passes uid 0, so a user-info fragment opened this way gets show_uid 0.
     */
    public void showTag(String tag) {
        switchFragment(tag, null, 0L);
    }

    /**
     * Create and edit fragments are built once and reused. The user-info fragment is removed and
     * rebuilt on every call so its "show_uid" argument carries the uid passed now. A tag that
     * matches no case changes nothing.
     */
    public void switchFragment(String tag, String account, final long uid) {
        switch (tag) {
            case "tag_create":
                if (createFragment == null) {
                    createFragment = new ImproveCreateFragment();
                }
                switchFragment(R.id.frame_layout, createFragment, "tag_create");
                break;
            case "tag_edit":
                if (editFragment == null) {
                    editFragment = new AccountEditFragment();
                }
                switchFragment(R.id.frame_layout, editFragment, "tag_edit");
                break;
            case "tag_show":
                if (showFragment != null) {
                    removeFragment(showFragment);
                }
                showFragment = new UserInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putLong("show_uid", uid);
                showFragment.setArguments(bundle);
                switchFragment(R.id.frame_layout, showFragment, "tag_show");
                break;
        }
    }

    public long getActivityId() {
        return activityId;
    }

    public int getActivityType() {
        return activityType;
    }

    public String getActivityPopup() {
        return activityPopup;
    }

    public int getRequestCode2() {
        return requestCode;
    }

    /**
     * The event is posted before any finish, with the request code, tag and activity type. Only
     * code 0 shows the success toast, and only code 3 with testing off keeps the activity alive by
     * switching to the user-info fragment.
     */
    protected void finishWithResult(final int resultCode) {
        if (resultCode == 0) {
            ToastUtil.showShortToast(getString(R.string.login_success));
        }
        AccountEvent loginEvent = new AccountEvent(resultCode);
        loginEvent.setRequest(requestCode, requestTag);
        loginEvent.setActivityType(getActivityType());
        EventDispatcher.getInstance().post(loginEvent);
        if (resultCode != 3) {
            finish();
        } else {
            if (AppConfig.isTestingEnabled()) {
                finish();
            } else {
                showTag("tag_show");
            }
        }
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    /**
     * 拦截BACK事件
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so every exit from this screen goes through one of
        // the branches below.
        if (currentFragment != null) {
            // 创建用户fragment
            if (currentFragment instanceof ImproveCreateFragment) {
                if (AccountLoginHelper.isAccountEnabled()) {
                    //已经登录成功才能按back完善个人资料
                    finishWithResult(4);

                } else {
                    // Cancel event code 2 carries the request fields but not the activity type,
                    // and it is posted before finish.
                    AccountEvent cancelEvent = new AccountEvent(2);
                    cancelEvent.setRequest(requestCode, requestTag);
                    EventDispatcher.getInstance().post(cancelEvent);
                    finish();
                }
            } else if (currentFragment instanceof AccountEditFragment) {
                ((AccountEditFragment) currentFragment).handleBackPressed();
            } else if (currentFragment instanceof UserInfoFragment) {
                finish();
            } else {
                // For any other fragment, the stored uid is reset to 0 and the session cleared
                // before closing.
                AccountLoginHelper.saveCurrentUid(0L, false);
                AccountLoginHelper.clearUserSession();
                finish();
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final Intent intent = getIntent();
        String tag = intent.getStringExtra("current_tag");
        statisticsFrom = intent.getStringExtra("statistics_register_from");
        requestCode = intent.getIntExtra("account_request_code", -1);
        requestTag = intent.getStringExtra("request_tag");
        activityType = intent.getIntExtra("KEY_ACTIVITY_TYPE", 0);
        activityId = intent.getLongExtra("KEY_ACTIVITY_ID", -1L);
        activityPopup = intent.getStringExtra("KEY_ACTIVITY_POPUP");
        if (!TextUtils.isEmpty(tag)) {
            // "show_uid" falls back to the logged-in uid, so a tag without an explicit uid shows
            // the current user.
            final long uid = intent.getLongExtra("show_uid", AccountLoginHelper.getCurrentUid());
            switchFragment(tag, null, uid);
        } else {
            showTag("tag_show");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty results and other request codes are ignored; only the first grant result is
        // checked.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        if (requestCode != 354) {
            return;
        }
        final int result = grantResults[0];
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The camera opens only when a usable activity is returned; with null the grant is
            // dropped.
            final Activity activity = getSecureContextForUI();
            if (activity == null) {
                return;
            }
            PickPopupWindow.startCamera(activity);
        }
    }
}
