/*
 * A mutable pair of float coordinates compared by value. It has setters for one axis, both axes,
 * or a copy from another point.
 */
package com.renvozo.ibon.utils;

public class PointBean {
    private float pointX;
    private float pointY;

    public PointBean() {
    }

    public float getPointX() {
        return pointX;
    }

    public float getPointY() {
        return pointY;
    }

    public void set(float x, float y) {
        this.pointX = x;
        this.pointY = y;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    public PointBean(float pointX, float pointY) {
        this.pointX = pointX;
        this.pointY = pointY;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null || !(o instanceof PointBean)) {
            return false;
        }
        PointBean other = (PointBean)o;
        if(this == other) {
            return true;
        }

        // Uses exact float comparison, so a point holding NaN equals only itself, through the
        // identity check above.
        return getPointX() == other.getPointX() && getPointY() == other.getPointY();
    }

    public void set(PointBean other) {
        // A null source leaves this point unchanged.
        if (other == null) {
            return;
        }

        this.pointX = other.getPointX();
        this.pointY = other.getPointY();
    }
}
