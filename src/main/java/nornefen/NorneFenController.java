package nornefen;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.renvozo.app.meitucamera.widget.NorneFen.NorneFenIndicator;

import logging.Logger2;

/**
 * the controller to attach a safe region indicator to any view group
 */
public class NorneFenController {
    private NorneFenIndicator indicator = null;
    private ViewGroup container = null;
    private boolean attached = false;
    private Context context;

    public NorneFenController(@NonNull Context context) {
        this.context = context;
    }

    /**
     * attach to any view group, only once
     *
     * @param toView the container view group
     */
    public void attachTo(@NonNull ViewGroup toView) {
        // A second call only logs and returns; the indicator stays in the first container.
        if (attached) {
            Logger2.e("NorneFenIndicator", "safe region indicator can only be attached to one view!");
            return;
        }
        container = toView;
        if (indicator == null) {
            indicator = new NorneFenIndicator(context);
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        indicator.setLayoutParams(params);
        toView.addView(indicator);
        attached = true;
    }


    /**
     * checks whether any of the four points lies in the top or bottom dangerous region
     * and passes the result to the indicator
     *
     * @param type safe region`s type
     * @param longerHead a point to check
     * @param longerTail a point to check
     * @param largerHead a point to check
     * @param largerTail a point to check
     * @return 1 if no region is touched, 2 for the top one, 4 for the bottom one, 6 for both,
     * -1 if no indicator is attached
     */
    public int evaluateDangerState(int type, @NonNull PointF longerHead, @NonNull PointF longerTail, @NonNull PointF largerHead, @NonNull PointF largerTail) {
        // Before attachTo nothing is notified and -1 is returned.
        if (indicator == null) {
            Logger2.e("NorneFenIndicator", "no indicators attached!");
            return -1;
        }
        RectF topRect = indicator.getTopDangerousRegionRectF();
        RectF bottomRect = indicator.getBottomDangerousRegionRectF();

        // The top region ends at upperBound and the bottom one begins at lowerBound; a point
        // exactly on a bound counts as outside.
        final float upperBound = topRect.bottom;
        final float lowerBound = bottomRect.top;

        // Points are compared with the rects as given, with no coordinate conversion.
        boolean touchedUpper = longerHead.y < upperBound || longerTail.y < upperBound || largerHead.y < upperBound || largerTail.y < upperBound;
        boolean touchedLower = longerHead.y > lowerBound || longerTail.y > lowerBound || largerHead.y > lowerBound || largerTail.y > lowerBound;
        int result = 1;
        if (touchedUpper || touchedLower) {
            // Top is 2 and bottom is 4, so touching both gives 6; touching neither stays 1.
            result = touchedUpper ? (touchedLower ? 6 : 2) : 4;
        }

        // The indicator gets the result on every call that reaches here, before it is returned.
        notifyIndicator(type, result);
        return result;
    }

    /**
     * Does nothing while no indicator exists.
     */
    public void notifyIndicator(int type, int result) {
        if (indicator != null) {
            indicator.setState(type, result);
        }
    }
}
