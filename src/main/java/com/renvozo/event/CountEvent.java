/*
 * Carries a count fixed at construction, readable only through getCount.
 */
package com.renvozo.event;

public class CountEvent {
    private int retryCount = 0;
    private int count;


    public CountEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
