package com.renvozo.mtcommunity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvozo.library.account.bean.AccountSdkLoginConnectBean;
import com.renvozo.library.account.util.AccountTokenStore;
import com.renvozo.library.application.BaseApplication;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import account.eventbus.AccountSdkFacade;
import app.net.params.CommonParams;
import appserver.AppServer;
import appserver.ServerRedirect;

/** Test rule: the server stand-in up, Wi-Fi on, and a community user signed in with a token of its own. */
public class SignedInCommunity extends ExternalResource {
    public AppServer server;
    private final String token;

    public SignedInCommunity(String token) {
        this.token = token;
    }

    @Override
    protected void before() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        // Robolectric's device has no ANDROID_ID and an unnamed network; every request's common
        // parameters carry both.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c01d2e3b4a5");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // as CommunityServer: the app config reads the version again, from this test's App (an earlier test's startup
        // task, run on after that test ended, may have found no package and kept none)
        ReflectionHelpers.setStaticField(com.renvozo.mtxx.global.config.AppConfig.class, "initialized", false);
        CommonParams.initStatics();
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        if (token != null) {
            AccountSdkLoginConnectBean bean = new AccountSdkLoginConnectBean();
            bean.setAccess_token(token);
            AccountTokenStore.saveLoginConnect(bean, AccountSdkFacade.getLoginClientId());
        }
    }

    @Override
    protected void after() {
        AccountTokenStore.clearAccountData();
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /** POST of a form to a private album API path (albumservice.example/api/) as the signed-in user; the reply's data. */
    public JsonObject album(String path, String form) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL("https://albumservice.example/api/" + path).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Access-Token", token);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader reply = new InputStreamReader(post.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reply).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** POST of a form to a community API path (service.example/api/) as the user of token; the reply's data. */
    public JsonObject api(String path, String token, String form) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL("https://service.example/api/" + path).openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Access-Token", token);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.setDoOutput(true);
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader reply = new InputStreamReader(post.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reply).getAsJsonObject().getAsJsonObject("data");
        }
    }

    /** Runs the main looper until done holds (replies come back on worker threads), 4 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
