/*
 * Gives the page the user's access token, starting a login first when the page asks for it.
 * handleWork reads the auto flag into mAutoLogin. If the user is logged in, the token is posted at
 * once. If not, auto mode calls SDKCaller.callTokenInvalid and non-auto mode posts an empty
 * message. When a LoginResultEvent reaches handleEvent, the stored flag decides between posting
 * the token and loading the dispatch-update script.
 */
package com.renvozo.mtcpweb.jsbridge.command.common;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.mtcpweb.jsbridge.generator.CommonScriptFactory;
import com.renvozo.mtcpweb.manager.AccessTokenKeeper;
import com.renvozo.mtcpweb.manager.SDKCaller;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

/**
 * 用户登录
 */
public class LoginWebCommand extends JavascriptCommand {
    private final Fragment mFragment;
    /**
     * Set by each parameter callback and read by handleEvent. It stays false until parameters
     * arrive, so an earlier LoginResultEvent takes the dispatch-update path.
     */
    private boolean mAutoLogin = false;

    public LoginWebCommand(@NonNull Activity activity, @NonNull Fragment hostFragment, @NonNull CommonWebView commonWebView, @NonNull Uri uri) {
        super(activity, commonWebView, uri);
        mFragment = hostFragment;
    }

    /**
     * 直接登陆
     */
    private void login() {
        // Starts login by calling callTokenInvalid with code 0 and an empty message. In auto mode
        // the token is posted from handleEvent once a LoginResultEvent arrives.
        SDKCaller.callTokenInvalid(mActivity, 0, "");
    }

    /**
     * 加载更新分发脚本
     */
    private void loadDispatchEventUpdate() {
        String script = CommonScriptFactory.createUpdateDispatchScript();
        // An empty script is skipped, so load is never called with nothing to run.
        if (!TextUtils.isEmpty(script)) {
            load(script);
        }
    }

    @Override
    public void handleWork() {
        requestParams(new MTScript.MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                mAutoLogin = model.isAutoLogin();
                if (mAutoLogin) {
                    if (AccessTokenKeeper.isUserLogin()) {
                        //已经登录传token给web
                        load(getJSPostTokenStr(AccessTokenKeeper.getAccessToken()));
                    } else {
                        //没有登录拉起登录，返回token给web;
                        login();
                    }
                } else {
                    if (AccessTokenKeeper.isUserLogin()) {
                        //已经登录传token给web
                        load(getJSPostTokenStr(AccessTokenKeeper.getAccessToken()));
                    } else {
                        //没有登录返回空消息
                        load(getJsPostMessage(null));
                    }
                }
            }
        });
    }

    @Override
    public void handleEvent(@NonNull Object event) {
        if (event instanceof LoginResultEvent) {
            if (mAutoLogin) {
                // The token is read again here, so the value current after login is sent.
                load(getJSPostTokenStr(AccessTokenKeeper.getAccessToken()));
            } else {
                loadDispatchEventUpdate();
            }
        }
    }

    public static class Model implements UnProguard {

        /**
         * Only the exact string "1" turns on auto login; null, "0" or "true" all leave it off.
         */
        private static final String KEY_AUTO_LOGIN = "1";//用户没有登录的时候自动登录

        public String auto; //auto为1的时候表示刚进入的时候自动登录，否则不做处理

        public boolean isAutoLogin() {
            return KEY_AUTO_LOGIN.equals(auto);
        }
    }

    public static class LoginResultEvent implements UnProguard {

    }

    private String getJSPostTokenStr(String token) {
        HashMap<String, String> map = new HashMap<>();
        // The token is wrapped in single quotes before the map goes to getJsPostMessage. For
        // example, abc becomes 'abc', and a null token yields 'null'.
        map.put("access_token", "'" + token + "'");
        return getJsPostMessage(map);
    }
}
