/*
 * Turns successive touch points into brush segments whose widths vary, by smoothing the path with
 * quadratic Bézier curves. buildSegments is called once per touch point. Index 0 resets the width
 * and seeds the control point, and each later index predicts a new control point and samples the
 * curve between two midpoints. sampleSegment splits each curve into short pieces of densely
 * interpolated points and steps the width by at most 0.4 per piece. All of this state is static
 * and mutated on every call, so calls must arrive in order, for one stroke at a time.
 */
package app.brush;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class BrushStroke {

    /**
     * Both widths are public and mutable; sampleSegment clamps the running width to the range
     * between them.
     */
    public static float maxWidth = 15.935625f; // 笔最大宽度
    public static float minWidth = 7.9678125f; // 笔最小宽度
    /**
     * The running width carries over between sampleSegment calls, so each curve's width continues
     * from where the previous one ended.
     */
    private static float currentWidth; // 当前笔宽

    private static PointF controlPoint = new PointF(); // 贝塞尔曲线的控制点
    private static PointF midPoint = new PointF(); // 贝塞尔曲线的曲线中点

    private static PointF prevPoint = new PointF(); // 上一个点
    private static PointF tempPoint = new PointF(); // 首段采样用的辅助点

    public static List<StrokeSegment> buildSegments(PointF touchPoint, PointF lastTouchPoint, int pointIndex) {
        List<StrokeSegment> segments;
        if (pointIndex == 0) {
            currentWidth = maxWidth;
            // This is the angle pointing from touchPoint toward lastTouchPoint, so the control
            // point lies 10% of their distance along that line; for touch (0,0) and last (100,0)
            // it is (10,0).
            float straightAngle = (float) Math.atan2(lastTouchPoint.y - touchPoint.y, lastTouchPoint.x - touchPoint.x);
            controlPoint.x = (float) (touchPoint.x + 0.1f * Math.sqrt((touchPoint.x - lastTouchPoint.x) * (touchPoint.x - lastTouchPoint.x) + (touchPoint.y - lastTouchPoint.y) * (touchPoint.y - lastTouchPoint.y)) * Math.cos(straightAngle));
            controlPoint.y = (float) (touchPoint.y + 0.1f * Math.sqrt((touchPoint.x - lastTouchPoint.x) * (touchPoint.x - lastTouchPoint.x) + (touchPoint.y - lastTouchPoint.y) * (touchPoint.y - lastTouchPoint.y)) * Math.sin(straightAngle));

            prevPoint.x = touchPoint.x;
            prevPoint.y = touchPoint.y;

            // With the example above, midPoint is (5,0) and tempPoint is (2.5,0), so the first
            // curve is the straight run from (0,0) to (5,0).
            midPoint.x = 0.5f * (prevPoint.x + controlPoint.x);
            midPoint.y = 0.5f * (prevPoint.y + controlPoint.y);

            tempPoint.y = 0.5f * (prevPoint.y + midPoint.y);
            tempPoint.x = 0.5f * (prevPoint.x + midPoint.x);

            segments = sampleSegment(prevPoint, midPoint, tempPoint);
        } else {
            // Extrapolates from the last two control points plus the new touch; for A=(0,0),
            // B=(10,0), C=(20,0) it gives 10+4+3 = (17,0).
            PointF p = predictPoint(prevPoint, controlPoint, lastTouchPoint);
            PointF middle = new PointF();
            middle.x = 0.5f * (controlPoint.x + p.x);
            middle.y = 0.5f * (controlPoint.y + p.y);
            // The curve runs from the stored midpoint to the new middle, bending toward the
            // current control point.
            segments = sampleSegment(midPoint, middle, controlPoint);
            // The old control point becomes prevPoint and the predicted point takes its place, so
            // the next call continues from the midpoint computed just below.
            prevPoint = controlPoint;
            controlPoint = p;
            midPoint.x = (controlPoint.x + prevPoint.x) / 2;
            midPoint.y = (controlPoint.y + prevPoint.y) / 2;
        }
        return segments;
    }

    // 由三个点采样出笔画线段
    public static List<StrokeSegment> sampleSegment(PointF start,
                                               PointF control,
                                               PointF end) {
        // The Bézier expression used throughout is s²·start + 2st·end + t²·control, so the
        // argument named end acts as the curve's control point and control acts as its end point.
        float length = 0;
        float endLength = 0;

        // Approximates the curve length by summing the ten chords between t = 0, 0.1, …, 1.
        for (float i = 1, point = 0; i < 11; i++, point++) {
            float t1 = i / 10;
            float s1 = 1 - t1;
            float t0 = point / 10;
            float s0 = 1 - t0;
            float dy = s0 * (end.y * t0 + start.y * s0) + t0 * (control.y * t0 + end.y * s0)
                    - (s1 * (end.y * t1 + start.y * s1) + t1 * (control.y * t1 + end.y * s1));
            float dx = (end.x * t0 + start.x * s0) * s0 + (control.x * t0 + end.x * s0) * t0
                    - ((end.x * t1 + start.x * s1) * s1 + (control.x * t1 + end.x * s1) * t1);
            length += (float) Math.sqrt(dx * dx + dy * dy);
        }

        // Half the length, floored at 1, sets how many pieces the curve is cut into; a length of
        // 30 gives 15 pieces.
        endLength = length * 0.5f;

        if (endLength < 1.0f) {
            endLength = 1.0f;
        }

        int n = (int) (endLength);
        // The width moves toward the curve length, clamped below to ±0.4 per piece; length 30
        // against width 15.94 gives 0.94, clamped to 0.4, while a curve shorter than the current
        // width shrinks it.
        float size = (length - currentWidth) / n; // 每段笔宽变化量

        if (size > 0.4f) {
            size = 0.4f;
        }

        if (size < -0.4f) {
            size = -0.4f;
        }

        List<StrokeSegment> segments = new ArrayList<>();
        // j runs from 1 to n, so t1 reaches exactly 1 on the last piece and the pieces cover the
        // whole curve.
        for (float j = 1.0f, p = 0.0f; j <= endLength; j++, p++) {
            float t = p / n;
            float s = 1 - t;
            float t1 = j / n;
            float s1 = 1 - t1;

            // 画笔Segment
            List<PointF> points = new ArrayList<>();
            PointF sampleOne = new PointF();
            PointF sampleTwo = new PointF();
            sampleOne.x = (end.x * t + start.x * s) * s + (control.x * t + end.x * s) * t;
            sampleOne.y = s * (end.y * t + start.y * s) + t * (control.y * t + end.y * s);

            sampleTwo.x = (end.x * t1 + start.x * s1) * s1 + (control.x * t1 + end.x * s1) * t1;
            sampleTwo.y = s1 * (end.y * t1 + start.y * s1) + t1 * (control.y * t1 + end.y * s1);
            // This is one interpolated point per 0.4 px along the larger axis; a 2 px step gives 5
            // subdivisions.
            int pointCount = (int) Math.floor(Math.max(Math.abs(sampleTwo.x - sampleOne.x),
                    Math.abs(sampleTwo.y - sampleOne.y)) / 0.4f);

            // Pieces shorter than 0.4 px keep only their start point, so every segment has at
            // least one point.
            if (pointCount <= 0) {
                points.add(sampleOne);
            } else {
                float dx = (sampleTwo.x - sampleOne.x) / pointCount;
                float dy = (sampleTwo.y - sampleOne.y) / pointCount;

                // k starts at 1 and stops before pointCount, so neither sampleOne nor sampleTwo is
                // added; for pointCount 5 the list holds 4 points.
                for (int k = 1; k < pointCount; k++) {
                    PointF pointF = new PointF();
                    pointF.x = sampleOne.x + k * dx;
                    pointF.y = sampleOne.y + k * dy;
                    points.add(pointF);
                }
            }

            StrokeSegment segment = new StrokeSegment();
            segment.points = points;
            // The segment keeps the unclamped width, but the running width is clamped; at max
            // 15.935625 plus 0.4, the segment gets 16.335625 while the next piece starts again
            // from 15.935625.
            segment.width = currentWidth + size;
            currentWidth = segment.width;

            if (currentWidth > maxWidth) {
                currentWidth = maxWidth;
            }
            if (currentWidth < minWidth) {
                currentWidth = minWidth;
            }

            segments.add(segment);
            if (endLength < j + 1) {
                break;
            }
        }

        return segments;
    }

    //三点预测
    private static PointF predictPoint(PointF pA, PointF pB, PointF pC) {
        PointF pD = new PointF();
        // The next point is B plus 40% of the last step A→B plus 30% of the way from B to C.
        pD.x = pB.x + (pB.x - pA.x) * 0.4f + (pC.x - pB.x) * 0.3f;
        pD.y = pB.y + (pB.y - pA.y) * 0.4f + (pC.y - pB.y) * 0.3f;
        return pD;
    }

    /**
     * One piece of a stroke: its interpolated points, all drawn at the same width.
     */
    public static class StrokeSegment {
        public List<PointF> points;
        public float width;
    }
}
