package u8;

import android.os.Handler;
import android.os.Looper;

import com.renvozo.business.ads.core.StartupAdClient;

/**
 * The splash ad's load timer of one position: when its delay passes before the load finished and
 * the splash still waits on that position, the load counts as failed and the splash ends.
 */
public class CustomTimerTask implements Runnable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long delay;
    private String positionId;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    public void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, delay);
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (StartupAdClient.getInstance().isSamePositionId(positionId)) {
            StartupAdClient.getInstance().onLoadTaskFail();
        }
    }
}
