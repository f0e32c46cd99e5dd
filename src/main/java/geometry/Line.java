package geometry;

import android.graphics.PointF;

/**
 * The straight line through two points; slope() is dy/dx (infinite for a vertical line).
 */
public class Line {

    private final PointF start;
    private final PointF end;

    public Line(PointF start, PointF end) {
        this.start = start;
        this.end = end;
    }

    public float slope() {
        return (end.y - start.y) / (end.x - start.x);
    }
}
