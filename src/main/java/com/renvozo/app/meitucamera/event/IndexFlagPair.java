/*
 * Pairs an int index with a boolean flag, both set only by the constructor.
 */
package com.renvozo.app.meitucamera.event;

public class IndexFlagPair {
    private int index;
    private boolean flag;

    public IndexFlagPair(int index, boolean flag) {
        this.index = index;
        this.flag = flag;
    }
}
