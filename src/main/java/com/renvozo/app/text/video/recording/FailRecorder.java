/*
 * Pairs a failure category with the throwable behind it. Both fields are set only in the
 * constructor.
 */
package com.renvozo.app.text.video.recording;

public class FailRecorder {

    private final FailType type;
    private final Throwable error;

    public FailRecorder(FailType type, Throwable error) {
        this.type = type;
        this.error = error;
    }

    public static enum FailType {
        NO_PERMISSION,
        UNKNOWN
    }
}
