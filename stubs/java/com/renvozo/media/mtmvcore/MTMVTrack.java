package com.renvozo.media.mtmvcore;

/**
 * Stand-in for a video or music track of the native video engine (the engine is not part of this
 * build): it keeps the file, span, speed, orientation and volume changes the app sets.
 */
public class MTMVTrack extends MTITrack {
    private float speed = 1f;
    private int rotateAngle;
    private boolean speedEffect;

    protected MTMVTrack(String source, long startPos, long duration, long sourceStart) {
        super(source, startPos, duration, sourceStart);
    }

    public static MTMVTrack CreateVideoTrack(String path, long startPos, long duration, long sourceStart) {
        return new MTMVTrack(path, startPos, duration, sourceStart);
    }

    public static MTMVTrack CreateMusicTrack(String path, long startPos, long duration, long sourceStart) {
        return new MTMVTrack(path, startPos, duration, sourceStart);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    /** The speed the track plays at the time: its own speed, as no ramp is played here. */
    public double getEffectSpeed(long time) {
        return speed;
    }

    /** The position in the source file that the track plays at the time, at its own speed. */
    public long getFilePosition(long time) {
        return sourceStart + (long) (time * speed);
    }

    /** The track's time at which the position in the source file plays: getFilePosition undone. */
    public long getEffectClock(long filePosition) {
        return (long) ((filePosition - sourceStart) / speed);
    }

    public void setContentRotateAngle(int angle) {
        rotateAngle = angle;
    }


    public void setWidthAndHeight(int width, int height) {
        super.setWidthAndHeight(width, height);
    }

    /** A speed ramp from the time on; the engine would apply it while playing. */
    public void addLinearSpeedParam(long time, int from, int to, float speed) {
        speedEffect = true;
    }

    public void addSinSpeedParam(long time, long period, float amplitude, float speed) {
        speedEffect = true;
    }

    public void clearSpeedEffect() {
        speedEffect = false;
    }

    public void setVolumeAtTime(float volume, long time) {
        setVolume(volume);
    }

    /**
     * Sets the volume the ramp ends at; the engine would fade to it over the span. False for a span
     * that is not one.
     */
    public boolean setVolumeRampFromStartVolume(float startVolume, float endVolume, long start, long duration) {
        if (start < 0 || duration <= 0) {
            return false;
        }
        setVolume(endVolume);
        return true;
    }
}
