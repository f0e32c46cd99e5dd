package bm;

import android.app.Activity;

/**
 * The UI side of the material selector: runs work on the UI thread, gives its activity, and hears
 * its visibility changed.
 */
public interface MaterialDataListener {

    void runOnUiThread(Runnable action);

    Activity getActivitySafe();

    boolean onVisibilityChanged(boolean isVisible);
}
