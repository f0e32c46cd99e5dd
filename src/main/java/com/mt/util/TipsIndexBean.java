package com.mt.util;

/**
 * Which page of the tips screen to show first.
 */
public class TipsIndexBean {
    public int index;
}
