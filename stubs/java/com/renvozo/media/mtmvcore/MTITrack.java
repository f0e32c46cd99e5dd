package com.renvozo.media.mtmvcore;

import java.util.Map;

/**
 * Stand-in for a track of the native video engine (the engine is not part of this build): it
 * keeps the source, timing, placement and sound the app sets; nothing is decoded or drawn.
 */
public class MTITrack {

    /** A frame effect the engine would run on each frame of the track. */
    public interface VFXFuncCallback {
        boolean func(int srcTexture, int dstTexture, int width, int height, Object buffer, Map<String, String> params);
    }

    /** Hook the engine would call before a frame is filtered. */
    public interface before_fl_image {
    }

    /** Hook the engine would call after a frame is filtered. */
    public interface after_fl_image {
    }

    private static long nextHandle = 1;

    private final long handle;
    protected final String source;
    protected long startPos;
    protected long duration;
    protected long sourceStart;
    private float volume = 1f;
    private boolean repeat;
    private int scaleType;
    private float centerX;
    private float centerY;
    private float width;
    private float height;
    private int flip;
    private float rotateAngle;
    /** The part of the source shown, as fractions of its size: u across, v up. */
    private final float[] uv = {0f, 1f, 0f, 1f};
    private before_fl_image beforeImage;
    private after_fl_image afterImage;
    private VFXFuncCallback vfxCallback;
    private boolean released;

    protected MTITrack(String source, long startPos, long duration, long sourceStart) {
        synchronized (MTITrack.class) {
            handle = nextHandle++;
        }
        this.source = source;
        this.startPos = startPos;
        this.duration = duration;
        this.sourceStart = sourceStart;
    }

    /** The engine's handle of the track, 0 for none. */
    public static long getCPtr(MTITrack track) {
        return track == null ? 0 : track.handle;
    }

    public String getSource() {
        return source;
    }

    public long getDuration() {
        return duration;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    private float[] maskBox;
    private int maskFillMode;
    private int[] backgroundColor;

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void setWidthAndHeight(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    /** The box the picture is cut to on the canvas, and how the rest is filled (1 colour, 2 blur). */
    public void setMaskBox(float left, float top, float right, float bottom, int fillMode) {
        maskBox = new float[]{left, top, right, bottom};
        maskFillMode = fillMode;
    }

    /** The colour the canvas shows round the picture (-1 each: blurred picture). */
    public void setBackgroundColor(int red, int green, int blue) {
        backgroundColor = new int[]{red, green, blue};
    }

    public int[] getBackgroundColor() {
        return backgroundColor;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Mirrors the picture: 1 across, 0 not. */
    public void setFlip(int flip) {
        this.flip = flip;
    }

    public int getFlip() {
        return flip;
    }

    /** Turns the picture clockwise by the angle, in degrees. */
    public void setRotateAngle(float angle) {
        rotateAngle = angle;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    /** Shows only the source's part from u0 to u1 across and v0 to v1 up (0..1 each). */
    public void setUV(float u0, float u1, float v0, float v1) {
        uv[0] = u0;
        uv[1] = u1;
        uv[2] = v0;
        uv[3] = v1;
    }

    public void set_before_fl_image(before_fl_image hook) {
        beforeImage = hook;
    }

    public void set_after_fl_image(after_fl_image hook) {
        afterImage = hook;
    }

    public void setVFXFuncA(VFXFuncCallback callback) {
        vfxCallback = callback;
    }

    /** Lets go of the app's handle; a group or timeline holding the track keeps it. */
    public void release() {
        released = true;
    }

    private int audioTimescaleMode;

    /** How the sound follows a speed change (1: its pitch is kept); the engine would use it while playing. */
    public void setAudioTimescaleMode(int mode) {
        audioTimescaleMode = mode;
    }

    /** Where the track starts on the timeline, in ms. */
    public long getStartPos() {
        return startPos;
    }
}
