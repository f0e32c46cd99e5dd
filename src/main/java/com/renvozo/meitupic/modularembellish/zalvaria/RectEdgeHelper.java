/*
 * Finds which sides of an axis-aligned rectangle a cut involves and builds a point path from
 * reference point A around rectangle corners to reference point B. Callers set the rectangle with
 * setBounds and set the two reference points, two further points and a tie-break direction with
 * setPoints; they then pass computeEdgeFlags' result to buildSplitPath. Edges are bit flags (1
 * left, 2 top, 4 right, 8 bottom), and every on-edge test compares exactly against the stored
 * bounds.
 */
package com.renvozo.meitupic.modularembellish.zalvaria;

import android.graphics.PointF;

import logging.Logger2;

public class RectEdgeHelper {
    private float refAX;
    private float refAY;
    private float refBX;
    private float refBY;
    private float pointAX;
    private float pointAY;
    private float pointBY;
    private float pointBX;
    /**
     * Tie-break for buildSplitPath, consulted only when both edges next to ref A's region are
     * flagged.
     */
    private boolean clockwise = true;
    private float left = 0, top = 0, right = 0, bottom = 0;

    /**
     *
     * 1——left
     * 2——top
     * 4——right
     * 8——bottom
     */
    private int getPointRegion(float x, float y) {
        // Left is tested before right and top before bottom, so a zero-width or zero-height
        // rectangle reports only 1 or 2. A corner yields two adjacent bits, for example (left,
        // top) gives 3, and a point on no edge gives 0.
        int region = 0;

        if (x == left) {
            region |= 1;
        } else if (x == right) {
            region |= 4;
        }

        if (y == top) {
            region |= 2;
        } else if (y == bottom) {
            region |= 8;
        }

        return region;
    }

    /**
     * Takes two adjacent edge bits in either order and returns their shared corner, for example 1
     * and 8 give (left, bottom); any other pair, including 0 or opposite edges, logs and returns
     * null, which buildSplitPath stores as is.
     */
    private PointF getCornerVertex(int dir1, int dir2) {
        if ((dir1 == 8 && dir2 == 1) || (dir1 == 1 && dir2 == 8)) {
            return new PointF(left, bottom);
        }

        if ((dir1 == 1 && dir2 == 2) || (dir1 == 2 && dir2 == 1)) {
            return new PointF(left, top);
        }

        if ((dir1 == 2 && dir2 == 4) || (dir1 == 4 && dir2 == 2)) {
            return new PointF(right, top);
        }

        if ((dir1 == 4 && dir2 == 8) || (dir1 == 8 && dir2 == 4)) {
            return new PointF(right, bottom);
        }

        Logger2.e("RectLineSplitHelperF", "Get empty corner vertex!");
        return null;
    }

    /**
     * Base for buildSplitPath's point count: 0 flagged edges map to 4, 1 to 2, 2 to 1, and 3 or 4
     * to 0.
     */
    private static int mapSingleEdgeCode(int edgeCode) {
        int num = countEdges(edgeCode);
        if (num == 0) {
            return 4;
        }

        if (num == 1) {
            return 2;
        }

        if (num == 2) {
            return 1;
        }

        return 0;
    }

    /**
     * 使用切线中的两个点判断出矩形上与两个点相交的象限
     * @return 返回一个代码，用以代码的线与矩形的哪些边相交
     * |^^^^^2^^^^^|
     * |           |
     * |1         4|
     * |           |
     * |____8______|
     */
    public int computeEdgeFlags() {
        // Each point's flags combine the edges it lies on with its direction from its reference
        // point: greater x adds 4, smaller adds 1, greater y adds 8, smaller adds 2, and equal
        // coordinates add nothing.
        int upFlags = getPointRegion(pointAX, pointAY);

        if (pointAX > refAX) {
            upFlags |= 4;
        } else if (pointAX < refAX) {
            upFlags |= 1;
        }

        if (pointAY > refAY) {
            upFlags |= 8;
        } else if (pointAY < refAY) {
            upFlags |= 2;
        }

        int downFlags = getPointRegion(pointBX, pointBY);

        if (pointBX > refBX) {
            downFlags |= 4;
        } else if (pointBX < refBX) {
            downFlags |= 1;
        }

        if (pointBY > refBY) {
            downFlags |= 8;
        } else if (pointBY < refBY) {
            downFlags |= 2;
        }

        int flags = upFlags | downFlags;

        // 切角
        if (countEdges(flags) > 2) {
            // When more than two edges are flagged and point A sits exactly on a corner, ref A's
            // own edge bits are removed; point B is handled the same way.
            if (isCornerCut(getPointRegion(pointAX, pointAY))) {
                flags &= ~getPointRegion(refAX, refAY);
            }

            if (isCornerCut(getPointRegion(pointBX, pointBY))) {
                flags &= ~getPointRegion(refBX, refBY);
            }
        }

        return flags;
    }

    /**
     * Worked case: with bounds 0,0,100,100, refA (0,50), refB (100,60) and flags 7, the base is 2
     * and each ref on a flagged edge adds one, giving 4. Top is flagged, so the walk goes to
     * bottom and yields (0,50), (0,100), (100,100), (100,60).
     */
    public PointF[] buildSplitPath(int edgeFlags) {
        int edgeNum = mapSingleEdgeCode(edgeFlags) + 2;

        PointF up = new PointF(refAX, refAY);
        int upRegion = getPointRegion(refAX, refAY);
        boolean isUpCornerCut = isCornerCut(upRegion);
        PointF down = new PointF(refBX, refBY);
        int downRegion = getPointRegion(refBX, refBY);
        boolean isDownCornerCut = isCornerCut(downRegion);

        // A reference point on a flagged edge but not on a corner adds one point; B's addition is
        // skipped when all four edges are flagged.
        if ((upRegion & edgeFlags) != 0 && !isUpCornerCut) {
            edgeNum++;
        }

        if ((downRegion & edgeFlags) != 0 && !isDownCornerCut && countEdges(edgeFlags) != 4) {
            edgeNum++;
        }

        int ccw = getNextCcwEdge(upRegion);
        int cw = getNextCwEdge(upRegion);
        // If the ccw neighbour of A's edge is unflagged, isCw is set and the walk steps with
        // getNextCcwEdge; if both neighbours are flagged, the clockwise field decides.
        boolean isCw = (ccw & edgeFlags) == 0;

        if (!isCw && (cw & edgeFlags) != 0) {
            isCw = clockwise;
        }

        int curr = isCw ? ccw : cw;
        PointF begin;

        // Starting from a corner, begin is the corner one step further along; otherwise it is the
        // corner between curr and the edge before it.
        if (isUpCornerCut) {
            int next = isCw ? getNextCcwEdge(curr) : getNextCwEdge(curr);
            begin = getCornerVertex(curr, next);
            curr = next;
        } else {
            int prev = isCw ? getNextCwEdge(curr) : getNextCcwEdge(curr);
            begin = getCornerVertex(prev, curr);
        }

        PointF[] split = null;

        // Totals outside 3 to 5 leave split null.
        if (edgeNum == 3) {
            split = new PointF[3];
            split[0] = up;
            split[1] = begin;
            split[2] = down;
        } else if (edgeNum == 4) {
            split = new PointF[4];
            split[0] = up;
            split[1] = begin;

            int next = isCw ? getNextCcwEdge(curr) : getNextCwEdge(curr);

            PointF corner = getCornerVertex(curr, next);

            split[2] = corner;
            split[3] = down;
        } else if (edgeNum == 5) {
            split = new PointF[5];
            split[0] = up;
            split[1] = begin;

            int next = isCw ? getNextCcwEdge(curr) : getNextCwEdge(curr);

            PointF corner = getCornerVertex(curr, next);

            split[2] = corner;

            curr = next;

            next = isCw ? getNextCcwEdge(curr) : getNextCwEdge(curr);

            corner = getCornerVertex(curr, next);

            split[3] = corner;
            split[4] = down;
        }

        return split;
    }

    /**
     * Call this together with setBounds before either computation; the points are not checked
     * against the bounds.
     */
    public void setPoints(float refAX, float refAY, float refBX, float refBY,
                          float pointAX, float pointAY, float pointBX, float pointBY,
                          boolean clockwise) {
        this.refAX = refAX;
        this.refAY = refAY;

        this.refBX = refBX;
        this.refBY = refBY;

        this.pointAX = pointAX;
        this.pointAY = pointAY;

        this.pointBX = pointBX;
        this.pointBY = pointBY;

        this.clockwise = clockwise;
    }

    public void setBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Steps left to bottom to right to top (1, 8, 4, 2); for a corner region it returns whichever
     * of the two edges that order reaches second, for example 3 gives 1, and 0 gives 0.
     */
    private int getNextCwEdge(int edgeFlag) {
        if ((edgeFlag & 1) != 0) {
            return (edgeFlag & 2) != 0 ? 1 : 8;
        } else if ((edgeFlag & 2) != 0) {
            return (edgeFlag & 4) != 0 ? 2 : 1;
        } else if ((edgeFlag & 4) != 0) {
            return (edgeFlag & 8) != 0 ? 4 : 2;
        } else if ((edgeFlag & 8) != 0) {
            return (edgeFlag & 1) != 0 ? 8 : 4;
        }

        return 0;
    }

    /**
     * Uses the reverse order (1, 2, 4, 8); corner 9 gives 1 and corner 3 gives 2.
     */
    private int getNextCcwEdge(int edgeFlag) {
        if ((edgeFlag & 1) != 0) {
            return (edgeFlag & 8) != 0 ? 1 : 2;
        } else if ((edgeFlag & 2) != 0) {
            return (edgeFlag & 1) != 0 ? 2 : 4;
        } else if ((edgeFlag & 4) != 0) {
            return (edgeFlag & 2) != 0 ? 4 : 8;
        } else if ((edgeFlag & 8) != 0) {
            return (edgeFlag & 4) != 0 ? 8 : 1;
        }

        return 0;
    }

    private static int countEdges(int flag) {
        int edgeNum = 0;

        if ((flag & 1) != 0) {
            edgeNum++;
        }

        if ((flag & 2) != 0) {
            edgeNum++;
        }

        if ((flag & 4) != 0) {
            edgeNum++;
        }

        if ((flag & 8) != 0) {
            edgeNum++;
        }

        return edgeNum;
    }

    /**
     * True when any two adjacent edge bits are set; for a value from getPointRegion this means the
     * point is exactly on a rectangle corner.
     */
    private boolean isCornerCut(int edgeFlags) {
        return ((edgeFlags & 1) != 0 && (edgeFlags & 2) != 0)
                || ((edgeFlags & 2) != 0 && (edgeFlags & 4) != 0)
                || ((edgeFlags & 4) != 0 && (edgeFlags & 8) != 0)
                || ((edgeFlags & 8) != 0 && (edgeFlags & 1) != 0);
    }
}
