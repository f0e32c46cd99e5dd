/*
 * Stand-in for the maker's AI detection engine (native, not served by any registry): one hand
 * found (score, bounds, key point, gesture id, pose key points).
 */
package com.renvozo.mtlab.MTAiInterface.MTHandModule;

import android.graphics.PointF;
import android.graphics.RectF;

public class MTHand {
    public float score;
    public RectF handBounds = new RectF();
    public PointF handPoint = new PointF();
    public int gesture;
    /** The hand's pose key points, null when pose detection did not run. */
    public PointF[] handPosePoints;
}
