package com.renvozo.business.ads.core.bean;

/** The part of an ad's content cut off at each edge, in pixels. */
public class ClipAreaBean extends BaseBean {
    private static final long serialVersionUID = 1L;

    public int top;
    public int left;
    public int bottom;
    public int right;

    public ClipAreaBean(int top, int left, int bottom, int right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
