/*
 * Immutable pair of an int count and a boolean flag. Note the constructor takes the count first.
 */
package com.renvozo.app.meitucamera.event;

public class CountFlagState {
    private boolean flag;
    private int count;

    public CountFlagState(int count, boolean flag) {
        this.flag = flag;
        this.count = count;
    }

    /**
     * 返回count
     *
     * @return {@link CountFlagState#count}
     */
    public int getCount() {
        return count;
    }

    /**
     * 返回Flag
     *
     * @return {@link CountFlagState#flag}
     */
    public boolean getFlag() {
        return flag;
    }
}
