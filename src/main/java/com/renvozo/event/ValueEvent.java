/*
 * Carries one public, mutable int value that the constructor sets.
 */
package com.renvozo.event;

public class ValueEvent {

    public int value;

    public ValueEvent(int value) {
        this.value = value;
    }
}
