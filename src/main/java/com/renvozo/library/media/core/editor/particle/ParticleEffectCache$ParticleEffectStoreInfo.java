/*
 * Holds the saved state of one recorded particle effect: its store file, material directory, width
 * and height, start position and duration, centre point and speed. Every field has a plain getter
 * and setter with no checks, and the class is written and read back through Java serialization.
 */
package com.renvozo.library.media.core.editor.particle;

import java.io.Serializable;

/**
 * 粒子录制数据
 */
public class ParticleEffectCache$ParticleEffectStoreInfo implements Serializable {

    /**
     * Java serialization compares this fixed value when reading. Changing it makes instances
     * serialized earlier fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -8338235306700249902L;

    private String effectStoreFile;

    private String effectMaterialDir;

    private int width;

    private int height;

    private long startPos;

    private long duration;

    private float centerX;

    private float centerY;

    private float speed;

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public long getDuration() {
        return duration;
    }

    public String getEffectMaterialDir() {
        return effectMaterialDir;
    }

    public String getEffectStoreFile() {
        return effectStoreFile;
    }

    public int getHeight() {
        return height;
    }

    public float getSpeed() {
        return speed;
    }

    public long getStartPos() {
        return startPos;
    }

    public int getWidth() {
        return width;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setEffectMaterialDir(String effectMaterialDir) {
        this.effectMaterialDir = effectMaterialDir;
    }

    public void setEffectStoreFile(String effectStoreFile) {
        this.effectStoreFile = effectStoreFile;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
