/*
 * Names the eight places a patch can sit on a frame border, numbered 0 to 7 clockwise from the
 * left edge, plus NOT_SPECIFIED at -1; each carries an integer and a string code, and both enumOf
 * lookups fall back to NOT_SPECIFIED when nothing matches.
 */
package com.renvozo.meitupic.meltenor.core.frame.simple_frame;

public enum BorderPosition {

    NOT_SPECIFIED(-1, "not_specified"),
    LEFT_EDGE(0, "left"), LEFT_TOP_CORNER(1, "leftTop"),
    TOP_EDGE(2, "top"),RIGHT_TOP_CORNER(3, "rightTop"),
    RIGHT_EDGE(4, "right"), RIGHT_BOTTOM_CORNER(5, "rightBottom"),
    BOTTOM_EDGE(6, "bottom"), LEFT_BOTTOM_CORNER(7, "leftBottom");

    /**
     * Counts NOT_SPECIFIED too, so it is 9, not the 8 real positions.
     */
    public final static int POSITION_AMOUNT = BorderPosition.values().length;
    public final static int FIRST = LEFT_EDGE.positionInt;
    /**
     * Reads the last declared constant, LEFT_BOTTOM_CORNER, giving 7, so it depends on that
     * constant staying last.
     */
    public final static int LAST = BorderPosition.values()[BorderPosition.values().length-1].positionInt;

    final int positionInt;
    final String positionStr;

    BorderPosition(int positionInt, String positionStr) {
        this.positionInt = positionInt;
        this.positionStr = positionStr;
    }

    public static
    BorderPosition enumOf(int positionInt) {
        for (BorderPosition position : BorderPosition.values()) {
            if (position.getPositionInt() == positionInt) {
                return position;
            }
        }
        return NOT_SPECIFIED;

    }

    public static
    BorderPosition enumOf(String positionStr) {
        for (BorderPosition position : BorderPosition.values()) {
            if(position.getPositionStr().equals(positionStr))
                return position;
        }
        return NOT_SPECIFIED;
    }

    public
    int getPositionInt() {
        return positionInt;
    }

    public
    String getPositionStr() {
        return positionStr;
    }

    public
    boolean isOnCorner() {
        return positionInt == LEFT_TOP_CORNER.positionInt
                || positionInt == RIGHT_TOP_CORNER.positionInt
                || positionInt == RIGHT_BOTTOM_CORNER.positionInt
                || positionInt == LEFT_BOTTOM_CORNER.positionInt;
    }

    public
    boolean isOnEdge() {
        // Leaves true only for the four edge constants.
        if (isOnCorner()|| positionInt == NOT_SPECIFIED.positionInt)
            return false;
        return true;
    }
}
