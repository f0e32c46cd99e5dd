/*
 * Carries one boolean, set once in the constructor and then final.
 */
package com.renvozo.event;

public class FlagEvent {

    public final boolean flag;

    public FlagEvent(boolean flag) {
        this.flag = flag;
    }
}
