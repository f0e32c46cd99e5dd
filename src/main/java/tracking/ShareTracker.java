package tracking;

import logging.Logger2;

/**
 * Notes how a share SDK came up: whether it registered and whether its platform is supported.
 */
public final class ShareTracker {

    private ShareTracker() {
    }

    public static void report(boolean registered, boolean supported) {
        Logger2.info("ShareTracker", "share sdk registered: " + registered + ", supported: " + supported);
    }
}
