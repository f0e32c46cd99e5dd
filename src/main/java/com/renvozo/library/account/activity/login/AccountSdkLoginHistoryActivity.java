/*
 * Shows the most recent login-history user (avatar, nickname and last login platform) and lets
 * them log in again with that platform, switch to quick login, or clear the history. onCreate
 * reads the phone extra and calls initView, which loads the history record, fills the views and
 * stores the platform in lastPlatform. onClick then uses lastPlatform and phoneExtra. Leaving
 * through the top-bar back button or the back key goes through goBack, which finishes the screen
 * and posts LoginHistoryBackEvent; clearing history finishes without posting it.
 */
package com.renvozo.library.account.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.library.account.R;
import com.renvozo.library.account.bean.AccountSdkPhoneExtra;
import com.renvozo.library.account.bean.AccountSdkPlatform;
import com.renvozo.library.account.bean.AccountSdkUserHistoryBean;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.util.AccountLocalStore;
import com.renvozo.library.account.widget.AccountHighLightTextView;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;

import account.eventbus.AccountSdkFacade;

import app.model2.LoginHistoryBackEvent;

import java.net.URL;

import app.login.AccountAppealHelper;
import app.login.QuickLogin;

import org.json.JSONObject;

import org.greenrobot.eventbus.EventBus;

import account.api.StatisticsReporter;

import account.config.AvatarImageLoader;
import account.config.JsonUtils;

public class AccountSdkLoginHistoryActivity extends AccountSdkLoginBaseActivity implements View.OnClickListener {

    private AccountSdkPhoneExtra phoneExtra;

    private String lastPlatform = "";

    private ImageView avatarView;

    /**
     * The extras bundle is attached only for a non-null extra. FLAG_ACTIVITY_NEW_TASK lets callers
     * start this screen from a non-Activity context.
     */
    public static void start(Context context, @Nullable AccountSdkPhoneExtra extra) {
        Intent starter = new Intent(context, AccountSdkLoginHistoryActivity.class);
        if (extra != null) {
            Bundle bundle = new Bundle();
            AccountSdkPhoneExtra.setExtra(bundle, extra);
            starter.putExtras(bundle);
        }
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    public void goBack() {
        // finish() does not stop execution, so the event below is still posted after the screen is
        // marked finishing.
        finish();
        //通知登录历史页已关闭
        EventBus.getDefault().post(new LoginHistoryBackEvent());
    }

    /**
     * Requires a non-null platform. QQ and WECHAT use their own login methods, while SINA,
     * FACEBOOK and GOOGLE go through checkNetworkAndLogin. Any other value does nothing.
     */
    public void loginWithPlatform(String platform) {
        if (platform.equals(AccountSdkPlatform.QQ.getValue())) {
            loginWithQq();
        } else if (platform.equals(AccountSdkPlatform.SINA.getValue())) {
            checkNetworkAndLogin(AccountSdkPlatform.SINA);
        } else if (platform.equals(AccountSdkPlatform.WECHAT.getValue())) {
            loginWithWechat();
        } else if (platform.equals(AccountSdkPlatform.FACEBOOK.getValue())) {
            checkNetworkAndLogin(AccountSdkPlatform.FACEBOOK);
        } else if (platform.equals(AccountSdkPlatform.GOOGLE.getValue())) {
            checkNetworkAndLogin(AccountSdkPlatform.GOOGLE);
        }
    }

    public void initView() {
        AccountSdkNewTopBar accountsdkLoginTopBar = findViewById(R.id.accountsdk_login_top_bar);
        avatarView = findViewById(R.id.iv_login_history_pic);
        final TextView nameView = findViewById(R.id.tv_login_history_name);
        TextView msgView = findViewById(R.id.tv_login_history_msg);
        Button loginButton = findViewById(R.id.btn_login_history);
        TextView switchView = findViewById(R.id.tv_login_history_switch);
        AccountHighLightTextView clearView = findViewById(R.id.tv_login_history_clear);
        // load lastBean
        AccountSdkUserHistoryBean lastBean = AccountLocalStore.getLatestHistoryUser();
        // With no history there is nothing to show, so the screen closes at once and returns
        // before any click listeners are attached.
        if (lastBean == null) {
            goBack();
            return;
        } else {
            // The bean is serialized and parsed back so its fields can be read by JSON key.
            String beanJson = JsonUtils.toJson(lastBean);
            try {
                JSONObject lastUserJson = new JSONObject(beanJson);
                //头像
                final String avatarUrlStr = lastUserJson.isNull("avatar") ? null : lastUserJson.optString("avatar");
                if (!TextUtils.isEmpty(avatarUrlStr)) {
                    // A malformed URL throws here and jumps to the catch. The nickname and
                    // platform are then never read, lastPlatform stays "", and the login button
                    // does nothing.
                    URL avatarUrl = new URL(avatarUrlStr);
                    // Loading is asynchronous; the callback only sets a drawable when a bitmap
                    // arrives, so a failed load leaves the layout's default image.
                    AvatarImageLoader.load(avatarUrl, new AvatarImageLoader.AvatarLoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap, String url) {
                            if (bitmap != null) {
                                avatarView.setImageDrawable(AvatarImageLoader.toDrawable(AccountSdkLoginHistoryActivity.this, bitmap));
                            }
                        }
                    });
                }
                //昵称
                String username = lastUserJson.isNull("screen_name") ? null : lastUserJson.optString("screen_name");
                if (!TextUtils.isEmpty(username)) {
                    nameView.setText(username);
                }
                //上次登录方式
                lastPlatform = lastUserJson.isNull("platform") ? null : lastUserJson.optString("platform");
                if (!TextUtils.isEmpty(lastPlatform)) {
                    String lastPlatformName = lastPlatform;
                    // Only WECHAT and SINA get localized names; any other platform is shown as its
                    // raw value.
                    if (AccountSdkPlatform.WECHAT.getValue().equals(lastPlatform)) {
                        lastPlatformName = getResources().getString(R.string.accountsdk_login_weixin);
                    } else if (AccountSdkPlatform.SINA.getValue().equals(lastPlatform)) {
                        lastPlatformName = getResources().getString(R.string.accountsdk_login_sina);
                    }
                    AccountSdkFacade.getAccountInfo();
                    final String PLATFORM_TAG_PREFIX = "<font color=\"#4085FA\">";
                    final String PLATFORM_TAG_SUFFIX = "</font>";
                    StringBuilder lastPlatformNameBuilder = new StringBuilder(PLATFORM_TAG_PREFIX);
                    lastPlatformNameBuilder.append(lastPlatformName).append(PLATFORM_TAG_SUFFIX);
                    // The name is wrapped in a colored font tag, substituted for the %s in the
                    // message string and rendered with Html.fromHtml.
                    msgView.setText(Html.fromHtml(String.format(getResources().getString(R.string.accountsdk_login_history_msg), lastPlatformNameBuilder.toString())));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        accountsdkLoginTopBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "6", "2", "C6A2L1S6");
                goBack();
            }
        });

        loginButton.setOnClickListener(this);
        switchView.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_login_history) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "6", "2", "C6A2L1S1");
            // The network check runs before the platform test. With no stored platform, a click
            // only reports and checks the network.
            if (AccountAppealHelper.checkNetwork(this, true)) {
                if (!TextUtils.isEmpty(lastPlatform)) {
                    loginWithPlatform(lastPlatform);
                }
            }
        } else if (i == R.id.tv_login_history_switch) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "6", "2", "C6A2L1S2");
            // Quick login is started on top while this screen stays open.
            QuickLogin.startLogin(this, phoneExtra);
        } else if (i == R.id.tv_login_history_clear) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "6", "2", "C6A2L1S3");
            // After clearing, this screen calls finish() directly instead of goBack, so no
            // LoginHistoryBackEvent is posted on this path.
            AccountLocalStore.clearLoginHistory();
            QuickLogin.startLogin(this, phoneExtra);
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "6", "1", "C6A1L1");
        setContentView(R.layout.accountsdk_login_history_activity);
        // Read before initView; the value is held for the switch and clear actions in onClick.
        phoneExtra = AccountSdkPhoneExtra.getPhoneExtra(getIntent());
        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN, "6", "2", "C6A2L1S4");
            goBack();
            // Returning true consumes the back key, so the default handling never runs and goBack
            // alone closes the screen and posts the event.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
