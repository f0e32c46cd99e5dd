/*
 * Works out which sides of a rectangular bound two anchor/point pairs involve, then builds a 3- to
 * 5-point polygon from the first anchor around the bound's corners to the second anchor. Sides are
 * bit flags: 1 left, 2 top, 4 right, 8 bottom. setBounds and setCorners must come first, then
 * computeEdgeFlags, whose result can be passed to buildVertices.
 */
package app.zalvaria;

import android.graphics.PointF;

import logging.Logger2;

/**
 * 边界位：1-左 2-上 4-右 8-下
 */
public class CropGridGeometry {

    private static final String TAG = "d0";

    private float anchorX;
    private float anchorY;

    private float anchorX2;
    private float anchorY2;

    private float pointX;
    private float pointY;

    private float point2X;
    private float point2Y;

    private boolean preferClockwise = true;

    private float left = 0f;
    private float top = 0f;

    private float right = 0f;
    private float bottom = 0f;

    /**
     * Returns the side bits the point sits on, using exact float equality. An interior point gives
     * 0, a point on one side gives one bit, and a corner gives two adjacent bits. Left is tested
     * before right and top before bottom.
     */
    private int pointRegion(final float pX, final float pY) {

        int vertex = 0;
        if (pX == left) {
            vertex |= 1;
        } else if (pX == right) {
            vertex |= 4;
        }
        if (pY == top) {
            vertex |= 2;
        } else if (pY == bottom) {
            vertex |= 8;
        }
        return vertex;
    }

    /**
     * Maps two adjacent side bits, in either order, to their shared corner. Any other pair, such
     * as left with right, is logged and yields null, which buildVertices then puts in its array.
     */
    private PointF cornerVertex(final int edge1, final int edge2) {

        final PointF vertex;
        if ((edge1 == 8 && edge2 == 1) || (edge1 == 1 && edge2 == 8)) {
            vertex = new PointF(left, bottom);
        } else if ((edge1 == 1 && edge2 == 2) || (edge1 == 2 && edge2 == 1)) {
            vertex = new PointF(left, top);
        } else if ((edge1 == 2 && edge2 == 4) || (edge1 == 4 && edge2 == 2)) {
            vertex = new PointF(right, top);
        } else if ((edge1 == 4 && edge2 == 8) || (edge1 == 8 && edge2 == 4)) {
            vertex = new PointF(right, bottom);
        } else {
            Logger2.e(TAG, "Get empty corner vertex!");
            vertex = null;
        }

        return vertex;
    }


    private static int countEdges(final int edges) {

        int count = 0;
        if ((edges & 1) != 0) {
            count++;
        }
        if ((edges & 2) != 0) {
            count++;
        }
        if ((edges & 4) != 0) {
            count++;
        }
        if ((edges & 8) != 0) {
            count++;
        }

        return count;
    }

    /**
     * True when the bits include two neighbouring sides, which is how a corner is recognised;
     * left+right (5) or top+bottom (10) alone give false.
     */
    private boolean hasAdjacentEdges(final int edges) {

        return ((edges & 1) != 0 && (edges & 2) != 0)
                || ((edges & 2) != 0 && (edges & 4) != 0)
                || ((edges & 4) != 0 && (edges & 8) != 0)
                || ((edges & 8) != 0 && (edges & 1) != 0);
    }

    private static int vertexCountFor(final int edges) {

        switch (countEdges(edges)) {
            case 0:
                return 4;
            case 1:
                return 2;
            case 2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * The first point contributes the sides it lies on, plus its direction from the first anchor:
     * right of it sets 4, left 1, larger y 8, smaller y 2. The second pair is scored the same way
     * and OR-ed in. Example with bounds 0,0,100,100, anchor (0,50) and point (100,0): the point is
     * on top and right (6) and lies right of and above the anchor (4|2), giving 6.
     */
    public int computeEdgeFlags() {

        int edges = 0;
        edges |= pointRegion(pointX, pointY);
        if (pointX > anchorX) {
            edges |= 4;
        } else if (pointX < anchorX) {
            edges |= 1;
        }
        if (pointY > anchorY) {
            edges |= 8;
        } else if (pointY < anchorY) {
            edges |= 2;
        }

        int anchorEdges = 0;
        anchorEdges |= pointRegion(point2X, point2Y);
        if (point2X > anchorX2) {
            anchorEdges |= 4;
        } else if (point2X < anchorX2) {
            anchorEdges |= 1;
        }
        if (point2Y > anchorY2) {
            anchorEdges |= 8;
        } else if (point2Y < anchorY2) {
            anchorEdges |= 2;
        }

        edges |= anchorEdges;

        // With more than two sides flagged and a point on a corner, the matching anchor's own side
        // bits are cleared.
        if (countEdges(edges) > 2) {
            //如果是角点，需要排除掉锚点的角点，则角模式不会移动到锚点所在的角点
            if (hasAdjacentEdges(pointRegion(pointX, pointY))) {
                edges &= ~pointRegion(anchorX, anchorY);
            }
            if (hasAdjacentEdges(pointRegion(point2X, point2Y))) {
                edges &= ~pointRegion(anchorX2, anchorY2);
            }
        }
        return edges;
    }

    /**
     * For one side bit, returns the next side in the order left, bottom, right, top. For a corner
     * it returns one of its two sides: left+top gives left, bottom+left gives bottom. The first
     * set bit, checked left, top, right, bottom, decides; 0 gives 0.
     */
    private int nextCornerClockwise(final int edge) {
        if ((edge & 1) != 0) {
            return (edge & 2) != 0 ? 1 : 8;
        }
        if ((edge & 2) != 0) {
            return (edge & 4) != 0 ? 2 : 1;
        }
        if ((edge & 4) != 0) {
            return (edge & 8) != 0 ? 4 : 2;
        }
        if ((edge & 8) != 0) {
            return (edge & 1) != 0 ? 8 : 4;
        }
        return 0;
    }

    /**
     * Same scheme in the other direction (left, top, right, bottom); for a corner it returns the
     * other side of the pair, e.g. left+top gives top.
     */
    private int nextCornerCounter(final int edge) {
        if ((edge & 1) != 0) {
            return (edge & 8) != 0 ? 1 : 2;
        }
        if ((edge & 2) != 0) {
            return (edge & 1) != 0 ? 2 : 4;
        }
        if ((edge & 4) != 0) {
            return (edge & 2) != 0 ? 4 : 8;
        }
        if ((edge & 8) != 0) {
            return (edge & 4) != 0 ? 8 : 1;
        }
        return 0;
    }

    /**
     * Example with bounds 0,0,100,100, anchors (0,50) and (50,100), and edges 6: two flagged sides
     * give one corner plus the two anchors, so size is 3. Neither anchor side (1 and 8) is
     * flagged. From left, the clockwise neighbour is 8 and the counter neighbour is 2. Since 8 is
     * unflagged, counterClockwise is false, middleEdge is 8 and the opposite side is 1, giving
     * (0,50),(0,100),(50,100).
     */
    public PointF[] buildVertices(int edges) {
        final int vertexCount = vertexCountFor(edges);
        int size = vertexCount + 2;

        //anchor可能是不在边界上，特殊处理
        final PointF anchor = new PointF(anchorX, anchorY);
        int anchorVertex = pointRegion(anchorX, anchorY);
        boolean anchorHasAdjacentEdges = hasAdjacentEdges(anchorVertex);
        final PointF anchor2 = new PointF(anchorX2, anchorY2);
        int anchor2Vertex = pointRegion(anchorX2, anchorY2);
        boolean anchor2HasAdjacentEdges = hasAdjacentEdges(anchor2Vertex);

        // anchor 在边界上且不是角点时，多一个顶点
        if ((anchorVertex & edges) != 0 && !anchorHasAdjacentEdges) {
            size++;
        }

        // anchor2 在边界上且不是角点时，多一个顶点
        if ((anchor2Vertex & edges) != 0 && !anchor2HasAdjacentEdges && countEdges(edges) != 4) {
            size++;
        }

        PointF firstCorner;
        boolean counterClockwise;
        int middleEdge;

        int clockWiseEdge = nextCornerClockwise(anchorVertex);
        int counterClockWiseEdge = nextCornerCounter(anchorVertex);

        // The walk heads toward a neighbour side not flagged in edges. Only when both neighbours
        // are flagged is preferClockwise copied into counterClockwise as is.
        if ((counterClockWiseEdge & edges) == 0) {
            counterClockwise = true;
        } else if ((edges & clockWiseEdge) == 0) {
            counterClockwise = false;
        } else {
            counterClockwise = preferClockwise;
        }

        middleEdge = counterClockwise ? counterClockWiseEdge : clockWiseEdge;
        // A corner anchor starts at the corner one step further along and advances middleEdge.
        // Otherwise the first corner lies between middleEdge and the side before it.
        if (anchorHasAdjacentEdges) {
            final int nextEdge;
            if (counterClockwise) {
                nextEdge = nextCornerCounter(middleEdge);
            } else {
                nextEdge = nextCornerClockwise(middleEdge);
            }
            firstCorner = cornerVertex(middleEdge, nextEdge);
            middleEdge = nextEdge;
        } else {
            final int oppositeEdge;
            if (counterClockwise) {
                oppositeEdge = nextCornerClockwise(middleEdge);
            } else {
                oppositeEdge = nextCornerCounter(middleEdge);
            }
            firstCorner = cornerVertex(oppositeEdge, middleEdge);
        }

        final PointF[] vertices;
        if (size == 3) {
            vertices = new PointF[]{anchor, firstCorner, anchor2};
        } else if (size == 4) {
            final int edge2;
            if (counterClockwise) {
                edge2 = nextCornerCounter(middleEdge);
            } else {
                edge2 = nextCornerClockwise(middleEdge);
            }
            final PointF secondCorner = cornerVertex(middleEdge, edge2);
            vertices = new PointF[]{anchor, firstCorner, secondCorner, anchor2};
        } else if (size == 5) {
            final int edge2;
            if (counterClockwise) {
                edge2 = nextCornerCounter(middleEdge);
            } else {
                edge2 = nextCornerClockwise(middleEdge);
            }
            final PointF secondCorner = cornerVertex(middleEdge, edge2);
            final int edge3;
            if (counterClockwise) {
                edge3 = nextCornerCounter(edge2);
            } else {
                edge3 = nextCornerClockwise(edge2);
            }
            final PointF thirdCorner = cornerVertex(edge2, edge3);
            vertices = new PointF[]{anchor, firstCorner, secondCorner, thirdCorner, anchor2};
        } else {
            vertices = null;
        }
        return vertices;
    }

    public void setBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;

        this.right = right;
        this.bottom = bottom;
    }

    public void setCorners(float anchorX, float anchorY, float anchorX2, float anchorY2
            , float pointX, float pointY, float point2X, float point2Y, boolean preferClockwise) {

        this.anchorX = anchorX;
        this.anchorY = anchorY;

        this.anchorX2 = anchorX2;
        this.anchorY2 = anchorY2;

        this.pointX = pointX;
        this.pointY = pointY;

        this.point2X = point2X;
        this.point2Y = point2Y;

        this.preferClockwise = preferClockwise;
    }
}
