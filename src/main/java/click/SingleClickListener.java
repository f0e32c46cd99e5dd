package click;

import android.os.SystemClock;
import android.view.View;

/** A click listener that ignores a second click within half a second of the first. */
public abstract class SingleClickListener implements View.OnClickListener {
    private static final long INTERVAL_MS = 500;
    private long lastClick;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick != 0 && now - lastClick < INTERVAL_MS) {
            return;
        }
        lastClick = now;
        onSingleClick(v);
    }

    protected abstract void onSingleClick(View v);
}
