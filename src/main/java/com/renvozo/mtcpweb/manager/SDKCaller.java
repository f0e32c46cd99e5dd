package com.renvozo.mtcpweb.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import account.eventbus.AccountSdkFacade;

/**
 * The web component's calls out to its host app. The web activities report their lifecycle here
 * for a host that follows it (this app follows none); a page that needs a login opens the
 * account SDK's login; schemes the component doesn't know go to the system (false).
 */
public class SDKCaller {

    public static void callActivityCreate(Activity activity, Bundle savedInstanceState) {
    }

    public static void callActivityStart(Activity activity) {
    }

    public static void callActivityResume(Activity activity) {
    }

    public static void callActivityPause(Activity activity) {
    }

    public static void callActivityStop(Activity activity) {
    }

    public static void callActivityDestroy(Activity activity) {
    }

    public static void callActivityNewIntent(Activity activity, Intent intent) {
    }

    public static void callActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public static void callActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /** The page's token is missing or refused: the user logs in again. */
    public static void callTokenInvalid(Activity activity, int code, String message) {
        if (activity != null) {
            AccountSdkFacade.startLogin(activity);
        }
    }

    /** The host has no location service: the page's request stays unanswered. */
    public static void callLocationScheme(Activity activity) {
    }

    /** The host has no user page for the web component. */
    public static void callUserPageScheme(Context context, String userId, Uri uri) {
    }

    /** @return true when the host handled the scheme; it handles none, so the system opens it */
    public static boolean callUnkownScheme(Context context, Uri uri) {
        return false;
    }
}
