/*
 * Shows a one-tap SSO login screen whose avatar, nickname and app name come from the JSON string
 * returned by FullScreenLoginUtil.getSsoAccessToken. The avatar loads asynchronously and is drawn
 * as a circle, while the other two fields are set at once. Close finishes the screen. The switch
 * link finishes it and opens the half-screen login. The main button starts the SSO login request
 * after a network check.
 */
package com.renvozo.library.account.activity.screen;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import account.config.AvatarImageLoader;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.base.BaseAccountLoginRegisterActivity;
import com.renvozo.library.account.activity.PageTracking;
import com.renvozo.library.account.common.enums.SceneType;

import app.login.AccountAppealHelper;
import app.login.FullScreenLoginUtil;
import app.login.LoginNavigator;

import java.net.URL;

import org.json.JSONObject;

@PageTracking
public class AccountSdkLoginScreenSsoActivity extends BaseAccountLoginRegisterActivity implements View.OnClickListener {

    /**
     * Kept as a field so the asynchronous avatar callback can still reach it after initView
     * returns.
     */
    private ImageView loginPicView;

    public void initView() {
        ImageView close = (ImageView) findViewById(R.id.iv_login_close);
        TextView logo = (TextView) findViewById(R.id.tv_login_title);
        loginPicView = (ImageView) findViewById(R.id.iv_login_pic);
        TextView name = (TextView) findViewById(R.id.tv_login_name);
        TextView switchText = (TextView) findViewById(R.id.tv_login_switch);
        TextView button = (Button) findViewById(R.id.btn_login_sso);

        close.setOnClickListener(this);
        switchText.setOnClickListener(this);
        button.setOnClickListener(this);

        // Any failure, such as a token that is not valid JSON or an icon that is not a valid URL,
        // is printed and skipped, and the fields not yet filled keep their layout text. optString
        // gives an empty string for missing keys, so the isEmpty checks skip absent values.
        try {
            String ssoAccessToken = FullScreenLoginUtil.getSsoAccessToken();
            JSONObject jsonObject = new JSONObject(ssoAccessToken);
            String icon = jsonObject.optString("icon");
            if (!TextUtils.isEmpty(icon)) {
                AvatarImageLoader.load(new URL(icon), new AvatarImageLoader.AvatarLoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bitmap, String url) {
                        // A null bitmap leaves the default picture in place.
                        if (bitmap != null) {
                            Drawable drawable = AvatarImageLoader.createCircleDrawable(AccountSdkLoginScreenSsoActivity.this, bitmap);
                            loginPicView.setImageDrawable(drawable);
                        }
                    }
                });
            }

            String nickname = jsonObject.optString("screen_name");
            if (!TextUtils.isEmpty(nickname)) {
                name.setText(nickname);
            }

            String appname = jsonObject.optString("app_name");
            if (!TextUtils.isEmpty(appname)) {
                // The app name is wrapped in a font color tag, formatted into the string resource
                // and parsed with Html.fromHtml, so only the name is colored.
                String format = getResources().getString(R.string.accountsdk_login_sso_msg);
                logo.setText(Html.fromHtml(String.format(format, "<font color=\"#4085FA\">" + appname + "</font>")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_login_close) {
            finish();
        } else if (i == R.id.tv_login_switch) {
            // Finishes this screen and opens the half-screen login in its place, passing 2 and no
            // extra.
            finish();
            LoginNavigator.startHalfScreenLogin(this, 2, null);
        } else if (i == R.id.btn_login_sso) {
            // The request goes out only when the network check passes; this call passes false as
            // the check's second argument, where the register screen passes true.
            if (AccountAppealHelper.checkNetwork(this, false)) {
                FullScreenLoginUtil.requestSsoLogin(SceneType.HALF_SCREEN, this, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountsdk_login_screen_sso_activity);
        initView();
    }

}
