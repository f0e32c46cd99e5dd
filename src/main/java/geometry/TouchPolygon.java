package geometry;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon for hit tests of touches: built point by point, then closed; contains() uses the
 * even-odd rule (ray casting).
 */
public class TouchPolygon {

    private final List<PointF> points;

    private TouchPolygon(List<PointF> points) {
        this.points = points;
    }

    /** True when point lies inside the closed polygon; an unclosed or degenerate one holds nothing. */
    public boolean contains(PointF point) {
        int n = points.size();
        if (n < 3) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            PointF a = points.get(i);
            PointF b = points.get(j);
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {
        private final List<PointF> points = new ArrayList<>();
        private boolean closed = false;

        public Builder addPoint(PointF point) {
            if (!closed) {
                points.add(point);
            }
            return this;
        }

        public Builder close() {
            closed = true;
            return this;
        }

        /** The polygon; one that wasn't closed contains no point. */
        public TouchPolygon build() {
            return new TouchPolygon(closed ? new ArrayList<>(points) : new ArrayList<PointF>());
        }
    }
}
