/*
 * Mutable box for one int index, given at construction and writable through the public field.
 */
package com.renvozo.app.meitucamera.event;

public class IndexHolder {
    public int index;

    public IndexHolder(int index) {
        this.index = index;
    }
}
