/*
 * Geometry helpers for touch handling: the spread, midpoint and angle of the first two pointers of
 * a MotionEvent, plus snapping an angle to the nearest right angle.
 */
package com.renvozo.util;

import android.graphics.PointF;
import android.view.MotionEvent;

public class TouchGeometry {
    public static float distance(float x, float y, float x2, float y2) {
        x -= y;
        y = x2 - y2;
        return (float) Math.sqrt((x * x) + (y * y));
    }

    public static float spacing(MotionEvent event) {
        // With fewer than two pointers getX(1) throws, and 1.0f is returned instead of a distance.
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt((x * x) + (y * y));
        } catch (Exception e) {
            return 1.0f;
        }
    }

    public static void midPoint(PointF point, MotionEvent event) {
        // On failure the point keeps its previous value.
        try {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2.0f, y / 2.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * atan2 gives degrees in -180..180 for the line from pointer 1 to pointer 0.
     */
    public static float rotationDegrees(MotionEvent event) {
        try {
            double delta_x = (double) (event.getX(0) - event.getX(1));
            double delta_y = (double) (event.getY(0) - event.getY(1));
            return (float) Math.toDegrees(Math.atan2(delta_y, delta_x));
        } catch (Exception e) {
            return 0.0f;
        }
    }

    public static float angleBetween(float x1, float y1, float x2, float y2) {
        try {
            double dx = (double) (x1 - x2);
            double dy = (double) (y1 - y2);
            return (float) Math.toDegrees(Math.atan2(dy, dx));
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * Returns the signed rotation to the nearest multiple of 90: 100 gives -10, -30 becomes 330
     * and gives 30, and 40 gives -40. NaN fails every test and gives 0.
     */
    public static float snapAngleToRightAngle(float angle) {
        if (angle < 0.0f) {
            angle += 360.0f;
        }
        if (angle < 45.0f) {
            return -angle;
        }
        if (angle >= 45.0f && angle < 135.0f) {
            return 90.0f - angle;
        }
        if (angle >= 135.0f && angle < 225.0f) {
            return 180.0f - angle;
        }
        if (angle >= 225.0f && angle < 315.0f) {
            return 270.0f - angle;
        }
        if (angle >= 315.0f) {
            return 360.0f - angle;
        }
        return 0.0f;
    }
}
