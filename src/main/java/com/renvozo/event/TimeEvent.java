/*
 * Carries a timestamp from the constructor. fixedValue is always 0 and counter starts at 0.
 */
package com.renvozo.event;

public class TimeEvent {
    public final int fixedValue;
    public int counter;

    public long time;

    public TimeEvent(long current) {
        this.fixedValue = 0;
        this.counter = 0;
        time = current;
    }
}
