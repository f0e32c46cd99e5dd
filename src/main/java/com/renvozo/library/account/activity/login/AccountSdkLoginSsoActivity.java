/*
 * Shows a single-sign-on login screen built from a stored SSO token: its JSON supplies an avatar
 * URL, a display name and an app name for the views. The SSO button asks FullScreenLoginUtil to
 * log in with that token, while the switch link opens the general login flow. onCreate sets the
 * layout, then initView parses the token, wires listeners and reports the page-open event. A parse
 * or URL failure is caught and printed, leaving the default views, and the listeners are still
 * attached because they come after the try block.
 */
package com.renvozo.library.account.activity.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.base.BaseAccountLoginRegisterActivity;
import com.renvozo.library.account.common.enums.SceneType;
import com.renvozo.library.account.widget.AccountSdkNewTopBar;

import account.config.AvatarImageLoader;
import account.api.StatisticsReporter;
import account.eventbus.AccountSdkFacade;

import app.login.AccountAppealHelper;
import app.login.FullScreenLoginUtil;
import app.login.LoginNavigator;

import java.net.URL;

import org.json.JSONObject;

public class AccountSdkLoginSsoActivity extends BaseAccountLoginRegisterActivity implements View.OnClickListener {

    private ImageView iconView;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen; no extras are passed.
     */
    public static void launchSsoLogin(Context context) {
        Intent intent = new Intent(context, AccountSdkLoginSsoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void initView() {

        AccountSdkNewTopBar topBar = (AccountSdkNewTopBar) findViewById(R.id.accountsdk_login_top_bar);
        iconView = (ImageView) findViewById(R.id.iv_login_pic);
        TextView nameView = (TextView) findViewById(R.id.tv_login_name);
        TextView msgView = (TextView) findViewById(R.id.tv_login_msg);
        Button ssoButton = (Button) findViewById(R.id.btn_login_sso);
        TextView otherLogin = (TextView) findViewById(R.id.tv_login_switch);


        try {
            // A malformed token throws into the catch, and the name and message are then left
            // unset; optString gives "" for a missing key, so each field below is applied only
            // when present.
            JSONObject sso = new JSONObject(FullScreenLoginUtil.getSsoAccessToken());
            String iconUrl = sso.optString("icon");
            if (!TextUtils.isEmpty(iconUrl)) {
                // A malformed icon URL also jumps to the catch, skipping the name and message
                // below.
                URL url = new URL(iconUrl);
                AvatarImageLoader.loadBitmap(url, new AvatarImageLoader.AvatarLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap, String url) {
                        // A failed load gives a null bitmap and keeps the default image.
                        if (bitmap != null) {
                            iconView.setImageDrawable(AvatarImageLoader.toDrawable(AccountSdkLoginSsoActivity.this,
                                    bitmap));
                        }
                    }
                });
            }

            String name = sso.optString("screen_name");
            if (!TextUtils.isEmpty(name)) {
                nameView.setText(name);
            }
            String appName = sso.optString("app_name");
            if (!TextUtils.isEmpty(appName)) {
                AccountSdkFacade.getAccountInfo();
                // The app name is wrapped in a coloured font tag and put into the format string
                // accountsdk_login_sso_msg, and Html.fromHtml renders that colour in the message.
                appName = "<font color=\"#4085FA\">"+appName+"</font>";
                msgView.setText(Html.fromHtml(String.format(getResources().getString(R.string.accountsdk_login_sso_msg),appName)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        topBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                        "5", "2", "C5A2L1S3");
                finish();
            }
        });
        ssoButton.setOnClickListener(this);
        otherLogin.setOnClickListener(this);

        // The page-open event is reported at the end of initView, after the listeners are set.
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                "5", "1", "C5A1L1");
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                "5", "2", "C5A2L1S3");
    }

    @Override
    public void onClick(View v) {
        // The SSO request is sent only when the network check passes; the switch link opens the
        // general login flow without finishing this screen.
        int id = v.getId();
        if (id == R.id.btn_login_sso) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                    "5", "2", "C5A2L1S1");
            if (AccountAppealHelper.checkNetwork(AccountSdkLoginSsoActivity.this, true)) {
                FullScreenLoginUtil.requestSsoLogin(SceneType.FULL_SCREEN, this, true);
            }

        } else if (id == R.id.tv_login_switch) {
            StatisticsReporter.reportEvent(SceneType.FULL_SCREEN,
                    "5", "2", "C5A2L1S2");
            LoginNavigator.startLogin(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_login_sso_activity);
        initView();
    }
}
