/*
 * Carries one public int state, and the static fields name the values 1, 2 and 3.
 */
package com.renvozo.event;

public class StatusEvent {
    public int state;

    public StatusEvent(int state) {
        this.state = state;
    }

    public static int STATE_ONE = 1;
    public static int STATE_TWO = 2;
    public static int BEAUTY_EDIT = 3;
}
