package com.renvozo.library.media.core;

/**
 * How a clip's speed varies: not at all, one standard speed, or a speed curve.
 */
public enum VarySpeedEnum {
    NONE, STANDARD, CURVE
}
