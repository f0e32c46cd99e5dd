package com.renvozo.meitupic.modularembellish.MvMagicPhoto;

import android.graphics.PointF;

/**
 * Both points start at the origin and are public mutable fields.
 */
public class PointPairHolder {
    public PointF startPoint = new PointF(0, 0);

    public PointF endPoint = new PointF(0, 0);

    public PointPairHolder() {
    }
}
