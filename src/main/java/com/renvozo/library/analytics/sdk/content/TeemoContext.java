package com.renvozo.library.analytics.sdk.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.analytics.sdk.contract.Gid;
import com.renvozo.library.analytics.sdk.observer.param.ActivityParamCollector;
import com.renvozo.library.analytics.sdk.storage.StorageManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * State of the analytics SDK once it is set up: the application, the settings of Teemo.Config,
 * the switches and privacy controls that the user allowed, and the device's analytics id (gid).
 */
public final class TeemoContext {

    /** Answers a call of another process through the analytics provider. */
    public interface IContentProviderPlugin {
        Bundle call(TeemoContext context, @NonNull String method, @Nullable String arg, @Nullable Bundle extras);
    }

    private static final String PREFS = "teemo_context";
    private static volatile TeemoContext instance;
    private static volatile boolean allowAutoFetchLocation;

    private final Application application;
    private final Set<Switcher> switches = EnumSet.noneOf(Switcher.class);
    private final Set<PrivacyControl> privacyControls = EnumSet.noneOf(PrivacyControl.class);
    private final Map<String, IContentProviderPlugin> plugins = new HashMap<>();
    private boolean testEnvironment;
    private String appKey;
    private String abSdkAesKey;
    private String abSdkUrl;
    private int abSdkAesVersion;
    private StorageManager storageManager;
    private final ActivityParamCollector activityParamCollector = new ActivityParamCollector();

    private TeemoContext(Application application) {
        this.application = application;
    }

    /** The context of the SDK, or null before Teemo.setup(...).start(). */
    public static TeemoContext instance() {
        return instance;
    }

    /** Called once by Teemo.Config.start(). */
    public static synchronized TeemoContext create(Application application) {
        instance = new TeemoContext(application);
        return instance;
    }

    public static void setAllowAutoFetchLocation(boolean allow) {
        allowAutoFetchLocation = allow;
    }

    public static boolean isAllowAutoFetchLocation() {
        return allowAutoFetchLocation;
    }

    public Context getContext() {
        return application;
    }

    public boolean isTestEnvironment() {
        return testEnvironment;
    }

    public void setTestEnvironment(boolean testEnvironment) {
        this.testEnvironment = testEnvironment;
    }

    /** Debug builds upload each event at once. */
    public boolean isImmediateDebugMode() {
        return testEnvironment;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAbSdkAesKey() {
        return abSdkAesKey;
    }

    public String getAbSdkUrl() {
        return abSdkUrl;
    }

    /** How a sensitive value is sent; no value is hashed unless the app asks for it. */
    public SensitiveDataControl getSensitiveDataControl(SensitiveData data) {
        return SensitiveDataControl.DEFAULT;
    }

    public byte getAbSdkAesVersion() {
        return (byte) abSdkAesVersion;
    }

    public boolean isMainProcess() {
        return true;
    }

    /** Whether the device is in a GDPR region, where nothing is collected. */
    public boolean isInGDPR() {
        return false;
    }

    public synchronized void setSwitch(Switcher switcher, boolean on) {
        if (on) {
            switches.add(switcher);
        } else {
            switches.remove(switcher);
        }
    }

    public synchronized boolean isSwitchOn(Switcher switcher) {
        return switches.contains(switcher);
    }

    public synchronized void setPrivacyControl(PrivacyControl control, boolean on) {
        if (on) {
            privacyControls.add(control);
        } else {
            privacyControls.remove(control);
        }
    }

    public synchronized boolean isPrivacyControllOn(PrivacyControl control) {
        return privacyControls.contains(control);
    }

    public synchronized void register(String method, IContentProviderPlugin plugin) {
        plugins.put(method, plugin);
    }

    /** Runs the plugin registered for method, or answers null when there is none. */
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        IContentProviderPlugin plugin;
        synchronized (this) {
            plugin = plugins.get(method);
        }
        return plugin == null ? null : plugin.call(this, method, arg, extras);
    }

    /**
     * The device's analytics id: made once, kept in the app's preferences. Null while the user
     * has not allowed the gid (PrivacyControl.C_GID).
     */
    public String getGid() {
        if (!isPrivacyControllOn(PrivacyControl.C_GID)) {
            return null;
        }
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (this) {
            String gid = prefs.getString("gid", null);
            if (gid == null) {
                gid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("gid", gid).apply();
            }
            return gid;
        }
    }

    public synchronized StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = new StorageManager(application);
        }
        return storageManager;
    }

    /** Names the pages that the automatic page recorder records. */
    public ActivityParamCollector getActivityParamCollector() {
        return activityParamCollector;
    }

    /** The gid of getGid(), as a model with its status. */
    public Gid.GidProvider getGidProvider() {
        return (context, refresh) -> new Gid.GidModel(context.getGid());
    }
}
