package com.renvozo.media.mtmvcore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a group of tracks on the native video engine's timeline (the engine is not part
 * of this build): its tracks, start, length, speed and volume.
 */
public class MTMVGroup {
    private static long nextHandle = 1;

    private final long handle;
    private final List<MTITrack> tracks = new ArrayList<>();
    private long startPos;
    private long duration;
    private float speed = 1f;
    private float volume = 1f;

    private MTMVGroup(long duration) {
        synchronized (MTMVGroup.class) {
            handle = nextHandle++;
        }
        this.duration = duration;
    }

    /** A new empty group of the length (both names are the engine's). */
    public static MTMVGroup a(long duration) {
        return new MTMVGroup(duration);
    }

    public static MTMVGroup b(long duration) {
        return new MTMVGroup(duration);
    }

    /** The engine's handle of the group, 0 for none. */
    public static long d(MTMVGroup group) {
        return group == null ? 0 : group.handle;
    }

    /** Adds a track to the group (the engine's name for addTrack). */
    public boolean c(MTITrack track) {
        return addTrack(track);
    }

    public boolean addTrack(MTITrack track) {
        if (track == null || tracks.contains(track)) {
            return false;
        }
        tracks.add(track);
        return true;
    }

    public MTITrack[] getTracks() {
        return tracks.toArray(new MTITrack[0]);
    }

    /** Lets go of the app's handle; the timeline holding the group keeps it (the engine's name). */
    public void e() {
    }

    /** Takes up the tracks' changes; the engine would re-read them here. */
    public void refresh() {
    }

    public void refreshTracks() {
    }

    public long getStartPos() {
        return startPos;
    }

    public void setStartPos(long startPos) {
        this.startPos = startPos;
    }

    /** The group's length at its speed. */
    public long getDuration() {
        return speed > 0 ? (long) (duration / speed) : duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }
}
