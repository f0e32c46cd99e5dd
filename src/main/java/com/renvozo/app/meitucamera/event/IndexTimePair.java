/*
 * Mutable pair of an int index and a long timestamp, both public fields set by the constructor.
 */
package com.renvozo.app.meitucamera.event;

public class IndexTimePair {
    public int index;
    public long timestamp;

    public IndexTimePair(int index, long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
    }
}
