/*
 * Stand-in for the maker's object detection library (native, not served by any registry): the
 * result of one animal detection on a frame. The detector stand-in finds no animal, so a result
 * holds the frame's image info and no entries.
 */
package com.renvozo.mtobjdetect;

public class MTAnimalData {
    /** The handle the native detector writes its result into; none here. */
    public final long nativeHandle = 0L;
    private int stride;
    private int width;
    private int height;
    private float top;
    private float left;
    private int format;
    private int[] ids = new int[0];
    private int[] labels = new int[0];
    private float[] scores = new float[0];
    private float[][] rects = new float[0][];
    private float[][] landmarks = new float[0][];

    public void setStride(int stride) {
        this.stride = stride;
    }

    /** The size and offset of the area the result refers to, and the frame's image format. */
    public void setImageInfo(int width, int height, float top, float left, int format) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.format = format;
    }

    /** The number of animals found. */
    public int b() {
        return ids.length;
    }

    /** The tracking id of animal i. */
    public int c(int i) {
        return ids[i];
    }

    /** The rect of animal i: left, top, right, bottom. */
    public float[] d(int i) {
        return rects[i];
    }

    /** The label of animal i (1 cat, 2 dog). */
    public int e(int i) {
        return labels[i];
    }

    /** The 2D landmarks of animal i. */
    public float[] f(int i) {
        return landmarks[i];
    }

    /** The score of animal i. */
    public float g(int i) {
        return scores[i];
    }
}
