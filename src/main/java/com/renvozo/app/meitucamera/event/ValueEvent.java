/*
 * Event carrying a single int value, fixed at construction and read via getValue.
 */
package com.renvozo.app.meitucamera.event;

public class ValueEvent {

    private int value;

    public ValueEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
