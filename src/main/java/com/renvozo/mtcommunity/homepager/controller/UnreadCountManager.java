package com.renvozo.mtcommunity.homepager.controller;

import android.os.Handler;
import android.os.Looper;

/**
 * The one holder of the unread-count polls of the community pages, which run on the main looper;
 * signing out stops every pending poll.
 */
public final class UnreadCountManager {
    private static final UnreadCountManager INSTANCE = new UnreadCountManager();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private UnreadCountManager() {
    }

    public static UnreadCountManager getInstanceHolder() {
        return INSTANCE;
    }

    public void stopPolling() {
        handler.removeCallbacksAndMessages(null);
    }
}
