/*
 * Serializable 2D point with an optional name. Both set overloads change the point in place, and
 * equality looks only at the coordinates.
 */
package com.renvozo.bean;

import java.io.Serializable;

/**
 * 点信息的bean类
 */
public class PointBean implements Serializable {
    /**
     * 点X的坐标
     */
    private float pointX;
    /**
     * 点Y的坐标
     */
    private float pointY;
    /**
     * 点名称
     */
    private String pointName;

    public PointBean() {

    }

    public PointBean(float x, float y) {
        this.pointX = x;
        this.pointY = y;
    }

    public String getPointName() {
        return pointName;
    }

    public void setPointName(String pointName) {
        this.pointName = pointName;
    }

    public float getPointX() {
        return pointX;
    }

    public void setPointX(float pointX) {
        this.pointX = pointX;
    }

    public float getPointY() {
        return pointY;
    }

    public void setPointY(float pointY) {
        this.pointY = pointY;
    }

    /**
     * Changes only the coordinates; any name already set is kept.
     */
    public void set(float x, float y) {
        this.pointX = x;
        this.pointY = y;
    }

    /**
     * Two points are equal when X and Y each compare equal with ==, whatever their names. A NaN
     * coordinate therefore never matches, while 0.0 and -0.0 do.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PointBean)) {
            return false;
        }

        if (this == o) {
            return true;
        }
        PointBean pb2 = (PointBean) o;
        if (getPointX() == pb2.getPointX() && getPointY() == pb2.getPointY()) {
            return true;
        }
        return false;
    }

    /**
     * A null source leaves this point unchanged; otherwise the coordinates and the name are all
     * copied, unlike set(float, float).
     */
    public void set(PointBean p) {
        if (p == null) {
            return;
        }

        pointX = p.getPointX();
        pointY = p.getPointY();

        pointName = p.getPointName();
    }
}
