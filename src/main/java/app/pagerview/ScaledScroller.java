/*
 * A Scroller that multiplies each startScroll duration by a settable scale, truncating the result
 * to an int. For example, scale 2 turns a 250 ms scroll into 500 ms.
 */
package app.pagerview;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScaledScroller extends Scroller {
    private double scale = 1;

    public ScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, (int) (duration * scale));
    }
}
