/*
 * Holds the session id and the launch session id in static fields. The session id is also saved in
 * SettingsPreference and reloaded from there. The launch id lives only in memory.
 */
package app.analytics2;

import android.text.TextUtils;

import app.settings.SettingsPreference;

import logging.Logger2;

/**
 * sessionId和launchSessionID的工具类
 */

public class EntityUtils {

    private static String sessionId;
    private static String launchSessionId;


    public static String getLaunchSessionId() {
        return launchSessionId;
    }

    /**
     * If the stored value is also empty, the empty value is cached here but still fails the check,
     * so every call re-reads preferences.
     */
    public static String getSessionId() {
        if (!TextUtils.isEmpty(sessionId)) {
            return sessionId;
        }
        sessionId = SettingsPreference.getInstance().getServerLocalIp();
        return sessionId;
    }

    public static void setLaunchSessionId(String launch_session_id) {
        if (Logger2.DEBUG) {
            Logger2.log("EntityUtils", "setLaunch_session_id(),  sLaunch_session_id:" + launch_session_id);
        }
        launchSessionId = launch_session_id;
    }

    /**
     * Empty input is ignored, so an existing id is never cleared.
     */
    public static void setSessionId(String localIp) {
        if (!TextUtils.isEmpty(localIp)) {
            sessionId = localIp;
            SettingsPreference.getInstance().saveServerLocalIp(sessionId);
        }
    }

}
