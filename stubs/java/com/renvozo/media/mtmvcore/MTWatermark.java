package com.renvozo.media.mtmvcore;

/**
 * Stand-in for a watermark of the native video engine (the engine is not part of this build): it
 * keeps the image, timing and placement the app sets; nothing is drawn.
 */
public class MTWatermark {
    private String imagePath;
    private String configPath;
    private int width;
    private int height;
    private float centerX;
    private float centerY;
    private long startPos;
    private long duration;
    private boolean visible = true;
    private boolean alphaPremultiplied;

    private MTWatermark(String imagePath, int width, int height, String configPath) {
        this.imagePath = imagePath;
        this.width = width;
        this.height = height;
        this.configPath = configPath;
    }

    /** A mask watermark from an image file (the engine's name). */
    public static MTWatermark a(String imagePath) {
        return new MTWatermark(imagePath, 0, 0, null);
    }

    /** A watermark from an image of the size, with its settings file (the engine's name). */
    public static MTWatermark b(String imagePath, int width, int height, String configPath) {
        return new MTWatermark(imagePath, width, height, configPath);
    }

    public String getImagePath() {
        return imagePath;
    }

    public void updateTexture(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setWidthAndHeight(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCenter(float x, float y) {
        centerX = x;
        centerY = y;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAlphaPremultiplied(boolean premultiplied) {
        alphaPremultiplied = premultiplied;
    }

    public void release() {
    }
}
