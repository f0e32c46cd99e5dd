package com.renvozo.media.encoder;

import android.util.Log;

import util.Checks;

/**
 * The base class for a media muxer.
 */
public abstract class Muxer {

    public enum FORMAT {
        MPEG4,
        HLS
    }

    protected String outputPath;

    /**
     * The format this muxer handles.
     */
    protected FORMAT format;

    protected long[] trackTimestamps;

    /** The number of tracks this muxer has */
    private final int trackCount;

    protected int audioTrack = 0;

    protected int videoTrack = 0;

    protected long lastTimestamp = -1;

    /**
     * Constructors for a muxer.
     *
     * @param format The format of the muxer.
     */
    protected Muxer(String outputPath, FORMAT format, int trackCount) {
        // Logged before the path is checked, so a path that is rejected still appears in the log.
        Log.i("Muxer", "Created muxer for output: " + outputPath);
        this.outputPath = Checks.check(outputPath);
        this.format = format;
        lastTimestamp = -1;
        this.trackCount = trackCount;
        // One timestamp slot per track, so trackCount fixes the array length. A negative count
        // throws NegativeArraySizeException here.
        this.trackTimestamps = new long[trackCount];

        // the java compiler will initialize the java array to 0 by default.
        // java编译器会将数组的默认值赋值为0
        for (int i = 0; i < trackTimestamps.length; i++) {
            trackTimestamps[i] = 0L;
        }
    }

    /**
     * @return the output path of this muxer
     */
    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Releases this muxer and all associated resources. After calling this method, the muxer object should not be used anymore.
     */
    public void release() {
    }

}
