/*
 * Holds one makeup state: five intensity levels, a label, five time values and a map from makeup
 * type to lists of integers, all set and read through plain accessors. copy() builds a new
 * snapshot with the same levels and a separate copy of the item map made by deepCopy. The copy's
 * label stays empty and all its times stay at 0.
 */
package com.renvozo.meitupic.modularbeautify.makeup;

import com.renvozo.ar.ARMakeupFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class MakeupSnapshot {
    private int blushLevel = 0;
    private int eyeshadowLevel = 0;
    private int lipstickLevel = 0;
    private int eyelinerLevel = 0;
    private int browLevel = 0;
    private String label = "";

    private long startTime;
    private long stepTime;
    private long pauseTime;
    private long endTime;
    private long totalTime;

    private HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> makeupItems;

    /**
     * Copies any Serializable object by writing it to a byte array with Java serialization and
     * reading it back, so everything reachable from obj must be serializable too. Any exception is
     * printed and the method returns null; a null obj also comes back as null.
     */
    public static <T extends Serializable> T deepCopy(T obj) {
        T cloneObj = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream obs = new ObjectOutputStream(out);
            obs.writeObject(obj);
            obs.close();
            ByteArrayInputStream ios = new ByteArrayInputStream(out.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(ios);
            cloneObj = (T) ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cloneObj;
    }

    /**
     * The copy's item lists come from the serialized copy, so changing them leaves this snapshot's
     * lists untouched. If deepCopy returns null, the copy simply has a null item map.
     */
    public MakeupSnapshot copy() {
        MakeupSnapshot snapshot = new MakeupSnapshot();
        snapshot.setMakeupItems(deepCopy(this.makeupItems));
        snapshot.setLipstickLevel(this.lipstickLevel);
        snapshot.setEyeshadowLevel(this.eyeshadowLevel);
        snapshot.setBlushLevel(this.blushLevel);
        snapshot.setEyelinerLevel(this.eyelinerLevel);
        snapshot.setBrowLevel(this.browLevel);
        return snapshot;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStepTime() {
        return stepTime;
    }

    public String getLabel() {
        return label;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> getMakeupItems() {
        return makeupItems;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public int getBrowLevel() {
        return browLevel;
    }

    public int getLipstickLevel() {
        return lipstickLevel;
    }

    public int getEyeshadowLevel() {
        return eyeshadowLevel;
    }

    public int getEyelinerLevel() {
        return eyelinerLevel;
    }

    public int getBlushLevel() {
        return blushLevel;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStepTime(long stepTime) {
        this.stepTime = stepTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setMakeupItems(HashMap<ARMakeupFilter.MakeupTypeEnum, List<Integer>> makeupItems) {
        this.makeupItems = makeupItems;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public void setBrowLevel(int browLevel) {
        this.browLevel = browLevel;
    }

    public void setLipstickLevel(int lipstickLevel) {
        this.lipstickLevel = lipstickLevel;
    }

    public void setEyeshadowLevel(int eyeshadowLevel) {
        this.eyeshadowLevel = eyeshadowLevel;
    }

    public void setEyelinerLevel(int eyelinerLevel) {
        this.eyelinerLevel = eyelinerLevel;
    }

    public void setBlushLevel(int blushLevel) {
        this.blushLevel = blushLevel;
    }

}
