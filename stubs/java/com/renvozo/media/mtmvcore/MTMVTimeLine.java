package com.renvozo.media.mtmvcore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the timeline of the native video engine (the engine is not part of this build):
 * the groups pushed one after another, subtitles, watermarks, background music and the look
 * settings the app sets. Its length is the sum of its groups'; nothing is rendered.
 */
public class MTMVTimeLine {
    private static long nextHandle = 1;

    private final long handle;
    private final List<MTMVGroup> groups = new ArrayList<>();
    private final List<MTSubtitle> subtitles = new ArrayList<>();
    private final List<MTWatermark> watermarks = new ArrayList<>();
    private MTMVTrack bgm;
    private int[] backgroundColor = {0, 0, 0};
    private float volume = 1f;
    private int audioFadeIn;
    private int audioFadeOut;
    private boolean beautyArea;
    private boolean beautyEnabled;
    private int beautyLevel;
    private boolean darkCornerEnabled;
    private float darkCornerAlpha;
    private String darkCornerFile;
    private boolean innerShaderEnabled;
    private final float[] innerShaderParams = new float[6];
    private boolean softFocusEnabled;
    private float softFocusBlur;
    private String softFocusMaskFile;
    private boolean released;

    public MTMVTimeLine() {
        synchronized (MTMVTimeLine.class) {
            handle = nextHandle++;
        }
    }

    /** Wraps a timeline the engine already holds under the handle, with the groups it gave it. */
    public MTMVTimeLine(long nativeTimeLine, boolean owned) {
        handle = nativeTimeLine;
        List<MTMVGroup> held = ENGINE_HELD.remove(nativeTimeLine);
        if (held != null) {
            for (MTMVGroup group : held) {
                pushBackGroup(group);
            }
        }
    }

    /** Timelines the engine's other parts (the effect engine) built, until the app wraps them. */
    private static final java.util.Map<Long, List<MTMVGroup>> ENGINE_HELD = new java.util.concurrent.ConcurrentHashMap<>();

    /** The engine's side of a timeline built natively: held under its handle for the app to wrap. */
    public static long hold(MTMVTimeLine timeLine) {
        ENGINE_HELD.put(timeLine.handle, new ArrayList<>(timeLine.groups));
        return timeLine.handle;
    }

    public long getNativeTimeLine() {
        return handle;
    }

    /** Appends the group after the ones already on the timeline. */
    public boolean pushBackGroup(MTMVGroup group) {
        if (group == null) {
            return false;
        }
        group.setStartPos(getDuration());
        groups.add(group);
        return true;
    }

    public MTMVGroup[] getGroups() {
        return groups.toArray(new MTMVGroup[0]);
    }

    public long getDuration() {
        long duration = 0;
        for (MTMVGroup group : groups) {
            duration += group.getDuration();
        }
        return duration;
    }

    public void addSubtitle(MTSubtitle subtitle) {
        if (subtitle != null && !subtitles.contains(subtitle)) {
            subtitles.add(subtitle);
        }
    }

    public void removeSubtitle(MTSubtitle subtitle) {
        subtitles.remove(subtitle);
    }

    public void addWatermark(MTWatermark watermark) {
        if (watermark != null && !watermarks.contains(watermark)) {
            watermarks.add(watermark);
        }
    }

    public void removeWatermark(MTWatermark watermark) {
        watermarks.remove(watermark);
    }

    public void setBgm(MTMVTrack track) {
        bgm = track;
    }

    public MTMVTrack getBgm() {
        return bgm;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setAudioFadeIn(int ms) {
        audioFadeIn = ms;
    }

    public void setAudioFadeOut(int ms) {
        audioFadeOut = ms;
    }

    public void setBeautyArea(boolean beautyArea) {
        this.beautyArea = beautyArea;
    }

    public void setEnableBeauty(boolean enable, int level) {
        beautyEnabled = enable;
        beautyLevel = level;
    }

    public void setEnableDarkCorner(boolean enable, float alpha) {
        darkCornerEnabled = enable;
        darkCornerAlpha = alpha;
    }

    public void setDarkCornerFile(String file, boolean fromAssets) {
        darkCornerFile = file;
    }

    public void setEnableInnerShader(boolean enable) {
        innerShaderEnabled = enable;
    }

    public void setInnerShaderParam(float a, float b, float c, float d, float e, float f) {
        float[] values = {a, b, c, d, e, f};
        System.arraycopy(values, 0, innerShaderParams, 0, values.length);
    }

    public void setEnableSoftFocus(boolean enable) {
        softFocusEnabled = enable;
    }

    public void setSoftFocusBlur(float blur) {
        softFocusBlur = blur;
    }

    public void setSoftFocusMaskFile(String file, boolean fromAssets) {
        softFocusMaskFile = file;
    }

    public void release() {
        released = true;
        groups.clear();
        subtitles.clear();
        watermarks.clear();
        bgm = null;
    }

    /** The colour the player clears to behind the canvas. */
    public void setBackgroundColor(int red, int green, int blue) {
        backgroundColor = new int[]{red, green, blue};
    }

    public int[] getBackgroundColor() {
        return backgroundColor;
    }

    private final List<MTITrack> vfxTracks = new ArrayList<>();

    /** Adds an effect track (music, effects) over the groups. */
    public void addVFXTrack(MTITrack track) {
        vfxTracks.add(track);
    }
}
