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
import com.renvozo.mtcommunity.accounts.AccountLoginHelper;
import com.renvozo.mtcommunity.common.bean.UserBean;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import account.eventbus.AccountSdkFacade;
import app.database.CommunityDatabase;
import app.net.params.CommonParams;
import appserver.AppServer;
import appserver.ServerRedirect;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Test rule: the community server stand-in for one test, with calls to it as other users make them. */
public class CommunityServer extends ExternalResource {
    private static final String API = "https://service.example/api/";
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(ServerRedirect.interceptor()).build();
    private AppServer server;

    @Override
    protected void before() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseApplication.setApplication(app);
        // requests carry the device id and the network's name in their common parameters
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f2a9c01d2e3b4a6");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        // the app config reads the version again, from this test's App: an earlier test's App, whose startup
        // task ran on after that test ended, may have found no package and kept none (no request is then sent)
        ReflectionHelpers.setStaticField(com.renvozo.mtxx.global.config.AppConfig.class, "initialized", false);
        // the public folders (DCIM: the album) lie in this test's folder: Robolectric makes their root on first use
        // (also getExternalFilesDir's), and an earlier test's thread that asked after that test's reset made it in
        // the earlier test's folder, whose files this test would then see
        ShadowEnvironment.setExternalStoragePublicDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files"));
        CommonParams.initStatics();
        // each test has a new app data folder: the community database opens anew in it
        java.lang.reflect.Field database = CommunityDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        database.set(null, null);
        // upload tokens an earlier test's server signed are void on this one
        ((Map<?, ?>) ReflectionHelpers.getField(token.TokenCache.getInstance(), "tokens")).clear();
        server = AppServer.start(0);
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
    }

    @Override
    protected void after() {
        AccountTokenStore.clearAccountData();
        System.clearProperty(ServerRedirect.PROPERTY);
        server.stop();
    }

    /** GET of an API path as the user of token; the whole envelope. */
    public JsonObject get(String path, String token) throws IOException {
        return call(new Request.Builder().url(API + path), token);
    }

    /** Whether a GET of the path as the user of token answers data whose field is n (a number, or an array of n items). */
    public boolean has(String path, String token, String field, int n) {
        try {
            com.google.gson.JsonElement value = get(path, token).getAsJsonObject("data").get(field);
            return value != null && (value.isJsonArray() ? value.getAsJsonArray().size() : value.getAsInt()) == n;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** POST of a form to an API path as the user of token; the whole envelope. */
    public JsonObject post(String path, String token, Map<String, String> form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        form.forEach(body::add);
        return call(new Request.Builder().url(API + path).post(body.build()), token);
    }

    private JsonObject call(Request.Builder request, String token) throws IOException {
        if (token != null) {
            request.header("Access-Token", token);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** A user with this name on the server; its uid. */
    public long user(String token, String name) throws IOException {
        return post("account/update.json", token, Map.of("screen_name", name)).getAsJsonObject("data").get("uid").getAsLong();
    }

    /** The app signed in as the user of token (as the login leaves it); its uid. */
    public long signIn(String token, String name) throws IOException {
        long uid = user(token, name);
        AccountSdkLoginConnectBean login = new AccountSdkLoginConnectBean();
        login.setAccess_token(token);
        AccountTokenStore.saveLoginConnect(login, AccountSdkFacade.getLoginClientId());
        AccountLoginHelper.saveCurrentUid(uid, true);
        UserBean user = new UserBean();
        user.setUid(uid);
        user.setScreen_name(name);
        user.setGender("f");
        user.setAvatar_url("https://photocdn.example/" + uid + ".jpg");
        CommunityDatabase.getInstance().cacheUser(user);
        return uid;
    }

    /** A one-image feed posted by the user of token; its id. */
    public String feed(String token, String text) throws IOException {
        return feed(token, text, "0");
    }

    /** A one-image feed posted by the user of token from the given publish source (12: a real shot); its id. */
    public String feed(String token, String text, String source) throws IOException {
        return post("feed/create.json", token, Map.of("text", text, "source", source,
                "medias", "[{\"url\":\"https://photocdn.example/lake.jpg\",\"width\":300,\"height\":400}]"))
                .getAsJsonObject("data").get("feed_id").getAsString();
    }

    /** A one-image feed posted by the user of token with more of the publish's fields (music_id, location, the media's tags...); the reply's data. */
    public JsonObject feedWith(String token, String text, Map<String, String> fields, String mediaTags) throws IOException {
        Map<String, String> form = new java.util.HashMap<>(fields);
        form.put("text", text);
        form.put("medias", "[{\"url\":\"https://photocdn.example/lake.jpg\",\"width\":300,\"height\":400"
                + (mediaTags == null ? "" : ",\"tags\":" + new com.google.gson.JsonPrimitive(mediaTags)) + "}]");
        return post("feed/create.json", token, form).getAsJsonObject("data");
    }

    /** Whether a shown text view of the activity's window (laid out on a 720x1280 screen) contains text. */
    public static boolean shows(android.app.Activity activity, String text) {
        android.view.View root = activity.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(720, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1280, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return shows(root, text);
    }

    /** The shown text view under root whose text is text, else null. */
    public static android.view.View find(android.view.View root, String text) {
        if (root.isShown() && root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(android.view.View view, String text) {
        if (view.isShown() && view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until done holds (requests answer on other threads), at most 5 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
