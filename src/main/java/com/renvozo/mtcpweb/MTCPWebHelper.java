/*
 * Static, process-wide holder for the web SDK's settings: application context, client id, locale,
 * gid and channel. Both init methods store the context and register a new WebProcessImpl with
 * MTSchemeTransfer under the "mtui" tag; only the two-argument form sets the client id. Getters
 * return null or 0 until the matching setter has run, and nothing here synchronizes access.
 */
package com.renvozo.mtcpweb;

import android.content.Context;

import com.renvozo.mtcpweb.manager.AccessTokenKeeper;
import com.renvozo.schemetransfer.MTSchemeTransfer;

/**
 * web SDK接入类
 *
 */
public class MTCPWebHelper {
    public static final String SDK_CLIENT_ID = "";

    /**
     * scheme标识
     */
    public static final String SCHEME_TAG = "mtui";

    public static Context applicationContext;
    private static String appClientId;
    private static int userLocale;
    private static String gid;
    private static String channel;

    public static String getAppClientId() {
        return appClientId;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getGid() {
        return gid;
    }

    public static int getUserLocale() {
        return userLocale;
    }

    /**
     * Same as init(Context) but also stores sdkClientId before the scheme handler is registered.
     */
    public static void init(Context application, String sdkClientId) {
        applicationContext = application;
        setAppClientId(sdkClientId);
        MTSchemeTransfer.getInstance().registerComponet(SCHEME_TAG, new WebProcessImpl());
    }

    /**
     * Leaves appClientId unchanged, so it stays null unless setAppClientId was called.
     */
    public static void init(Context application) {
        applicationContext = application;
        MTSchemeTransfer.getInstance().registerComponet(SCHEME_TAG, new WebProcessImpl());
    }

    /**
     * The token is not stored here; AccessTokenKeeper owns it.
     */
    public static void setAccessToken(String token) {
        AccessTokenKeeper.setAccessToken(token);
    }

    public static void setAppClientId(String clientId) {
        appClientId = clientId;
    }

    public static void setChannel(String channel) {
        MTCPWebHelper.channel = channel;
    }

    public static void setGid(String gid) {
        MTCPWebHelper.gid = gid;
    }

    public static void setUserLocale(int userLocale) {
        MTCPWebHelper.userLocale = userLocale;
    }
}
