/*
 * A Scroller whose scrolls all use one duration set through setDuration. Both startScroll
 * overloads ignore any duration a caller supplies.
 */
package app.scroll2;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScroller extends Scroller {

    /**
     * Stays 0 until setDuration is called.
     */
    private int duration;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDuration(int time) {
        duration = time;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration parameter is deliberately discarded in favour of the stored field.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
