package app.net.params;

import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Scrolls a list back to its top when its top bar is tapped twice. */
public class ScrollToTopHelper {

    /** Implemented by screens that scroll their list to the top on request. */
    public interface ExposeCallback {
        default void scrollToTop() {
            onScrollToTop();
        }

        default void onScrollToTop() {
        }
    }

    /** Two taps within this many milliseconds count as a double tap. */
    static final long DOUBLE_TAP_MS = 300;
    /** Lists further down than this jump close to the top first, then scroll smoothly. */
    private static final int SMOOTH_RANGE = 10;

    private long lastTap;

    public static ScrollToTopHelper create() {
        return new ScrollToTopHelper();
    }

    public ScrollToTopHelper bind(View topBar, final RecyclerView recyclerView) {
        if (topBar == null || recyclerView == null) {
            return this;
        }
        topBar.setOnClickListener(v -> {
            long now = SystemClock.uptimeMillis();
            if (now - lastTap <= DOUBLE_TAP_MS) {
                lastTap = 0;
                scrollToTop(recyclerView);
            } else {
                lastTap = now;
            }
        });
        return this;
    }

    public static void scrollToTop(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).findFirstVisibleItemPosition() > SMOOTH_RANGE) {
            recyclerView.scrollToPosition(SMOOTH_RANGE);
        }
        recyclerView.smoothScrollToPosition(0);
    }
}
