/*
 * Lists camera lifecycle stages, each tagged with an integer sequence code that enumOf maps back
 * to its constant.
 */
package com.renvozo.app.meitucamera.event;

public enum CameraEvent {
    BEFORE_OPEN_CAMERA(0),
    AFTER_OPEN_CAMERA(1),
    BEFORE_START_PREVIEW(2),
    AFTER_START_PREVIEW(3),
    PREVIEW_STARTED(4),
    BEFORE_STOP_PREVIEW(5),
    AFTER_STOP_PREVIEW(6),
    BEFORE_CLOSE_CAMERA(7),
    AFTER_CLOSE_CAMERA(8),
    BEFORE_CHANGE_RATIO(9),
    AFTER_CHANGE_RATIO(10),
    AFTER_AR_EFFECT_APPLIED(11);

    int sequenceInt;

    CameraEvent(int sequenceInt) {
        this.sequenceInt = sequenceInt;
    }

    /**
     * Scans values() in order and returns the first match. An unknown code such as 99 falls back
     * to BEFORE_OPEN_CAMERA rather than null.
     */
    public static CameraEvent enumOf(int code) {
        for (CameraEvent item : values()) {
            if (item.getSequenceInt() == code) {
                return item;
            }
        }
        return BEFORE_OPEN_CAMERA;
    }

    public int getSequenceInt() {
        return this.sequenceInt;
    }
}
