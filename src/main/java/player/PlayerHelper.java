package player;

import android.os.SystemClock;

/**
 * The app-wide record of video player switches: a screen that brings another player to the front
 * tells it, and the time of the last switch is kept.
 */
public class PlayerHelper {
    private static final PlayerHelper INSTANCE = new PlayerHelper();
    private long lastSwitchTime;

    private PlayerHelper() {
    }

    public static PlayerHelper getInstance() {
        return INSTANCE;
    }

    /** Records that the visible player has just changed. */
    public void update() {
        lastSwitchTime = SystemClock.uptimeMillis();
    }
}
