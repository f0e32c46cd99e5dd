/*
 * Pairs a label with a list of points, can rescale those points into a bounding box's unit frame,
 * and prints them as space-separated coordinates.
 */
package com.renvozo.library.cloudbeautify.bean;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

public class PointGroup {

    private String label;
    private List<PointF> points;

    public PointGroup(String label, List<PointF> points) {
        this.label = label;
        this.points = points;
    }

    /**
     * Points are changed in place: each becomes its offset from the box's top-left corner divided
     * by the box size. For example, (150, 300) in a box from (100, 200) to (300, 400) becomes
     * (0.25, 0.5).
     */
    public void normalize(final RectF bound) {
        float offsetX = bound.left;
        float offsetY = bound.top;
        float width = bound.right - bound.left;
        float height = bound.bottom - bound.top;
        for (PointF point : points) {
            point.set((point.x - offsetX) / width, (point.y - offsetY) / height);
        }
    }


    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // A null or empty list gives null rather than an empty string; otherwise the output reads
        // x1 y1 x2 y2, and null points are skipped.
        if (points == null || points.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (int j = 0; j < points.size(); j++) {
            PointF p = points.get(j);
            if (p != null) {
                if (j > 0) {
                    builder.append(" ");
                }
                builder.append(p.x);
                builder.append(" ");
                builder.append(p.y);
            }
        }
        return builder.toString();
    }
}
