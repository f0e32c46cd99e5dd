package recorder;

import android.app.Activity;
import android.text.TextUtils;

import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.callback.MtbStartupAdCallback;

import java.util.List;

import app.settings.SettingsManager;
import utils.CollectionUtils;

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

    /**
     * Starts the splash ad of a hot start over the activity, on the first startup position of the
     * ad settings; the listener hears whether the splash page opened.
     */
    public void showHotStartupAd(Activity activity, ShownListener listener) {
        List<String> positions = SettingsManager.getStartupPreloadPositionIds();
        if (activity == null || CollectionUtils.isEmpty(positions) || TextUtils.isEmpty(positions.get(0))) {
            if (listener != null) {
                listener.onShown(false);
            }
            return;
        }
        StartupAdClient.getInstance().startAdActivity(activity, positions.get(0), null, false, new MtbStartupAdCallback() {
            @Override
            public void onStartupAdStartSuccess() {
                if (listener != null) {
                    listener.onShown(true);
                }
            }

            @Override
            public void onStartupAdStartFail() {
                if (listener != null) {
                    listener.onShown(false);
                }
            }
        });
    }
}
