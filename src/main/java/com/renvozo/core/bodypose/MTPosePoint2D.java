package com.renvozo.core.bodypose;

/** One body-pose key point; (0, 0) where the point was not found. */
public class MTPosePoint2D {
    public float x;
    public float y;
}
