package recorder;

import android.app.Activity;
import android.os.Bundle;

import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.utils.ActivityUtils2;

/**
 * Keeps how the splash ad fared: whether the last one showed, how many times in a row an ad had to
 * be supplied again after a failed show, and how many splash ads were marked shown since the last
 * reset. Opens the splash page on a hot start.
 */
public final class ShowSuccessRecorder {
    private static final ShowSuccessRecorder INSTANCE = new ShowSuccessRecorder();

    private boolean showSuccess = true;
    private int supplyTimes;
    private int showCount;

    /** Told whether the hot-start splash page was opened. */
    public interface ShownListener {
        void onShown(boolean opened);
    }

    private ShowSuccessRecorder() {
    }

    public static ShowSuccessRecorder getInstance() {
        return INSTANCE;
    }

    /** A failed show counts one more supply; a successful one ends the run of supplies. */
    public synchronized void recordShowSuccess(boolean success) {
        showSuccess = success;
        supplyTimes = success ? 0 : supplyTimes + 1;
    }

    public synchronized void setShowSuccess(boolean success) {
        showSuccess = success;
    }

    public synchronized void markShow() {
        showCount++;
    }

    public synchronized int getShowCount() {
        return showCount;
    }

    public synchronized int getSupplyTimes() {
        return supplyTimes;
    }

    public synchronized void reset() {
        showCount = 0;
    }

    /** The cold start is over: the next splash is counted from zero. */
    public synchronized void handleColdStartFinished() {
        showCount = 0;
    }

    /** Every page closed: the next start is a new launch. */
    public synchronized void onDestroyed() {
        showSuccess = true;
        supplyTimes = 0;
        showCount = 0;
    }

    /** Opens the splash page over the activity when the startup ad was fetched beforehand. */
    public void showHotStartupAd(Activity activity, ShownListener listener) {
        boolean opened = activity != null && StartupAdClient.getInstance().isPreloadFetchSuccess();
        if (opened) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("bundle_cold_start_up", false);
            ActivityUtils2.startAdActivityFromActivity(activity, bundle);
        }
        if (listener != null) {
            listener.onShown(opened);
        }
    }
}
