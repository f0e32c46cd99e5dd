package com.renvozo.library.analytics;

/** Told when an analytics session (the app in the foreground) starts and ends. */
public interface SessionListener {
    void onSessionStarted(String sessionId);

    void onSessionEnded(String sessionId);
}
