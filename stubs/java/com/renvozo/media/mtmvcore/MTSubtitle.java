/*
 * Keeps a subtitle's text file, timing and look in fields that each setter overwrites; recycle
 * only marks the object, and no method here reads any value back.
 */
package com.renvozo.media.mtmvcore;

/**
 * Stand-in for a subtitle track of the native video engine (not part of this build): it keeps
 * the text, timing and look the app sets; nothing is drawn.
 */
public class MTSubtitle {
    private String textFile;
    private final String plistFile;
    private long startPos;
    private long duration;
    private boolean visible = true;
    private boolean textUseColor;
    private boolean textAlphaPremultiplied;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float alpha = 1f;
    private int flip;
    private int red;
    private int green;
    private int blue;
    private int textWidth;
    private int textHeight;
    private float centerX;
    private float centerY;
    private float rotateAngle;
    private boolean recycled;

    public MTSubtitle(String textFile, String plistFile, long startPos, long duration) {
        this.textFile = textFile;
        this.plistFile = plistFile;
        this.startPos = startPos;
        this.duration = duration;
    }

    public void updateText(String textFile) {
        this.textFile = textFile;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTextUseColor(boolean textUseColor) {
        this.textUseColor = textUseColor;
    }

    public void setTextAlphaPremultiplied(boolean premultiplied) {
        this.textAlphaPremultiplied = premultiplied;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setFlip(int flip) {
        this.flip = flip;
    }

    public void setTextColor(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public void setTextWidthAndHeight(int width, int height) {
        this.textWidth = width;
        this.textHeight = height;
    }

    public void setCenter(float centerX, float centerY) {
        this.centerX = centerX;
        this.centerY = centerY;
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void recycle() {
        recycled = true;
    }
}
